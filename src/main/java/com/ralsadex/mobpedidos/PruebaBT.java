/*
 * Bluetooth test screen that connects to a paired printer and sends it a sample ticket. The Scan
 * button gets the default adapter, asks to turn it on if needed, and opens DeviceListActivity for
 * a device. The chosen address comes back through onActivityResult, which starts a thread running
 * run() to open the socket while a progress dialog is shown. mHandler then reports the outcome on
 * the UI thread. Scan must run before any connect, because it is the only place mBluetoothAdapter
 * is assigned, and both onActivityResult and run() read that field.
 */
package com.ralsadex.mobpedidos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralsadex.lib.UnicodeFormatter;
import com.ralsadex.lib.Utils;
import com.ralsadex.zj.PrinterCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

public class PruebaBT extends Activity implements Runnable {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in run().
     */
    private final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    Button mPrint, mDisc, mScan;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mBluetoothDevice;
    /**
     * Written by the connect thread in run() and read by the print thread and the close paths. It
     * is null until the first connect attempt.
     */
    private BluetoothSocket mBluetoothSocket;
    private ProgressDialog mBluetoothConnectProgressDialog;

    private static final int REQUEST_CONNECT_DEVICE = 1;    //获取结果码
    private static final int REQUEST_ENABLE_BT = 2;
    protected static final String TAG = "PruebaBT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pruebabt);


        mScan = (Button) findViewById(R.id.Scan);
        mScan.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Three outcomes: with no adapter a toast is shown, a disabled adapter
                        // triggers the system enable request (continued under REQUEST_ENABLE_BT),
                        // and an enabled one goes straight to the device list.
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter == null) {
                            Toast.makeText(PruebaBT.this, "No existe Bluetooth", Toast.LENGTH_LONG).show();
                        } else if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

                        } else {
                            ListPairedDevices();
                            Intent connectIntent = new Intent(PruebaBT.this,
                                    DeviceListActivity.class);
                            startActivityForResult(connectIntent,
                                    REQUEST_CONNECT_DEVICE);
                        }
                    }
                });


        mPrint = (Button) findViewById(R.id.mPrint);
        mPrint.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Writes happen off the UI thread. If no connect has run yet,
                        // mBluetoothSocket is null and the resulting exception is caught and only
                        // logged.
                        new Thread() {
                            public void run() {
                                try {
                                    OutputStream os = mBluetoothSocket.getOutputStream();
                                    // The heading and the body use the same "GBK" charset but
                                    // different formatting arguments, followed by a cut and a
                                    // printer init command.
                                    os.write(PrinterCommand.POS_Print_Text("Congratulations!\n\n", "GBK", 0, 1, 1, 0));
                                    os.write(PrinterCommand.POS_Print_Text("You have sucessfully created communications between your device and our bluetooth printer.\n\n", "GBK", 0, 0, 0, 0));
                                    os.write(PrinterCommand.POS_Set_Cut(1));
                                    os.write(PrinterCommand.POS_Set_PrtInit());

                                } catch (Exception e) {
                                    Log.e(PruebaBT.TAG, "error write: " + e.getMessage());
                                }
                            }
                        }.start();
                    }
                });

        mDisc = (Button) findViewById(R.id.dis);
        mDisc.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only turns the adapter off; the socket field is left as it is until
                        // onDestroy or back.
                        if (mBluetoothAdapter != null)
                            mBluetoothAdapter.disable();
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the connection before finishing, so leaving with back reports RESULT_CANCELED and
        // leaves no socket open. Close errors are ignored.
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // DeviceListActivity returns the chosen device's address under the
                    // "DeviceAddress" extra.
                    Bundle mExtra = data.getExtras();
                    String mDeviceAddress = mExtra.getString("DeviceAddress");
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    // The dialog is indeterminate and non-cancelable. Only mHandler dismisses it,
                    // after the connect succeeds or fails.
                    mBluetoothConnectProgressDialog = ProgressDialog.show(this,
                            "Connecting...", mBluetoothDevice.getName() + " : "
                                    + mBluetoothDevice.getAddress(), true, false);
                    // connect() blocks, so it runs on a separate thread through run(). A socket
                    // from an earlier connect is closed first.
                    closeSocket(mBluetoothSocket);
                    Thread mBluetoothConnectThread = new Thread(this);
                    mBluetoothConnectThread.start();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // After the user accepts the enable request, the flow continues exactly as in
                    // the Scan button's enabled branch.
                    ListPairedDevices();
                    Intent connectIntent = new Intent(PruebaBT.this,
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent,
                            REQUEST_CONNECT_DEVICE);
                } else {
                    // Reached when the user declines to turn Bluetooth on; no device list is
                    // opened.
                    Toast.makeText(this, "Message", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Only logs each bonded device's name and address. It returns nothing, and the device list is
     * picked in DeviceListActivity.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Utils.debug(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }


    @Override
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice
                    .createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled first because a running discovery slows down the connection.
            mBluetoothAdapter.cancelDiscovery();
            // connect() blocks until the link is up or throws IOException. Either way, exactly one
            // message reaches mHandler.
            mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            // A failed socket is closed and the field keeps pointing at it, so a later print on it
            // fails and is only logged.
            closeSocket(mBluetoothSocket);
            mHandler.sendEmptyMessage(1);
            return;
        }
    }

    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            if (nOpenSocket != null)
                nOpenSocket.close();
        } catch (IOException ex) {
        }
    }


    /**
     * The handler takes the looper of the thread that builds the activity, so handleMessage runs
     * on the UI thread. Message 0 means the connect succeeded, 1 that it failed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(PruebaBT.this, msg.what == 0 ? "DeviceConnected" : "DeviceNotConnected", Toast.LENGTH_LONG).show();

        }
    };

    /**
     * ByteBuffer writes big-endian, so b[3] is the lowest byte. For 300 (0x0000012C) it prints 00
     * 00 01 2C and returns 0x2C. Higher bytes are dropped.
     */
    public static byte intToByteArray(int value) {

        byte[] b = ByteBuffer.allocate(4).putInt(value).array();
        for (int k = 0; k < b.length; k++) {
            System.out.println("Selva  [" + k + "] = " + "0x" + UnicodeFormatter.byteToHex(b[k]));
        }
        return b[3];

    }

    /**
     * Converts the value to a short and returns its two bytes high first. For 0x1234 the result is
     * {0x12, 0x34}, and 70000 (0x11170) becomes {0x11, 0x70}. flip() does not change what array()
     * returns.
     */
    public byte[] sel(int val) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort((short) val);
        buffer.flip();
        return buffer.array();
    }
}
