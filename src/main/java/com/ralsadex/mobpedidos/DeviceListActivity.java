/*
 * Lets the user pick one of the phone's paired Bluetooth devices and returns its MAC address to
 * the caller. onCreate presets RESULT_CANCELED and fills the list from getBondedDevices through
 * DeviceCustomAdapter. A row tap replaces the result with RESULT_OK and a DeviceAddress extra,
 * then finishes. Leaving any other way, or having no Bluetooth adapter, leaves the caller with the
 * cancelled result.
 */
package com.ralsadex.mobpedidos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

// ==========================================================================
public class DeviceListActivity extends BaseActivity {
	 
	//--------------------------------------------------------------------------------------------------------------------
    protected static final String TAG = "TAG";

    //--------------------------------------------------------------------------------------------------------------------
    // Member fields
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created only when at least one device is paired; with none it stays null and no adapter is
     * set, so there are no rows to tap.
     */
    private ArrayList<TmpDevice> devices;
    //--------------------------------------------------------------------------------------------------------------------
    // Listener
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id){

            // Cancel discovery
            mBluetoothAdapter.cancelDiscovery();

            // position indexes the same list the adapter shows, so the tapped row maps to its own
            // device.
            if (devices.size()>0){
	            TmpDevice device = devices.get(position);
				String address = device.mac;
	
	            // Create the result Intent and include the MAC address
	            Bundle bundle = new Bundle();
				// The caller reads the address under this key.
				bundle.putString("DeviceAddress", address);
	
	            Intent intent = new Intent();
	            intent.putExtras(bundle);
	
	            // Set result and finish this Activity
	            setResult(Activity.RESULT_OK, intent);
	            finish();
            }
        }
    };

    //--------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedVal){
        super.onCreateEx(savedVal,R.layout.device_list,"Dispositivos");
        // Set before anything can stop early, so pressing Back or returning without Bluetooth
        // reports a cancellation.
        setResult(Activity.RESULT_CANCELED);

        // Find and set up the ListView for paired devices
        ListView listPairedDevices = (ListView)findViewById(R.id.paired_devices);
        listPairedDevices.setOnItemClickListener(mDeviceClickListener);

        // Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Without a Bluetooth adapter the list stays empty and the activity stays open with
            // the cancelled result.
            return;
        }

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the list
        if (pairedDevices.size() > 0) {
        	
        	devices = new ArrayList<DeviceListActivity.TmpDevice>();
            for (BluetoothDevice device : pairedDevices) {
                
				TmpDevice tmp = new TmpDevice();
				tmp.name = device.getName();
				tmp.mac  = device.getAddress();

				devices.add(tmp);
            }

			DeviceCustomAdapter adapter = new DeviceCustomAdapter(this,devices);
			listPairedDevices.setAdapter(adapter);
        }
    }
    
    //--------------------------------------------------------------------------------------------------------------------
    class TmpDevice {
		/**
		 * A plain holder copied from each BluetoothDevice, so the adapter works without Bluetooth
		 * types.
		 */
		String name, mac;
    }

    //--------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            // Cancelled only when an adapter was found in onCreate, since the field stays null
            // otherwise.
            mBluetoothAdapter.cancelDiscovery();
        }
    }
}
