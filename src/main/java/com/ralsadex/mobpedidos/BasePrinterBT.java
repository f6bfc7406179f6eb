/*
 * Connects to a Bluetooth printer by opening an RFCOMM socket to a device address on a background
 * thread. A progress dialog is shown while connecting, and the result comes back through a Handler
 * as a toast. mBluetoothSocket is the shared connection that isConnected checks and close
 * releases. test and both print methods have empty bodies here.
 */
package com.ralsadex.mobpedidos;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

 class BasePrinterBT {
    static final String TAG = "PRINTER_BT";
    private static final int MESSAGE_BT = 0;
    private static final int MESSAGE_BT_ERROR = 1;
    /**
     * The standard Serial Port Profile UUID, used to request the device's serial service.
     */
    private final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public Context context;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set on the connect thread; null before any connect, and after a failed connect it still
     * refers to the closed socket.
     */
    BluetoothSocket mBluetoothSocket = null;
    private BluetoothDevice mBluetoothDevice;
    private ProgressDialog mBluetoothConnectProgressDialog;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * results posted from the connect thread are handled there; the dialog is dismissed before the
     * toast.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_BT) {
                mBluetoothConnectProgressDialog.dismiss();
                Toast.makeText(context,"Impresora Conectada",Toast.LENGTH_LONG).show();
            } else if (msg.what == MESSAGE_BT_ERROR) {
                mBluetoothConnectProgressDialog.dismiss();
                Toast.makeText(context,"No se pudo conectar la impresora",Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, which isBluetoothEnabled turns
     * into false through its catch.
     */
    BasePrinterBT(Context context) {
        this.context = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    boolean isBluetoothEnabled() {
        try {
            return (this.mBluetoothAdapter.isEnabled());
        } catch (Exception e) {
            Log.e(TAG,"error close: "+e.getMessage());
            return(false);
        }
    }

    /**
     * An invalid address is ignored with no dialog. For a valid one, the dialog is created before
     * the thread starts because the handler dismisses it when the thread reports back; the method
     * returns at once and the outcome arrives later.
     */
    void connect(String address) {
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            this.mBluetoothDevice = this.mBluetoothAdapter.getRemoteDevice(address);
            // A socket from an earlier connect is closed before the new one replaces it.
            close();
            mBluetoothConnectProgressDialog = ProgressDialog.show(context, "Conectando...",this.mBluetoothDevice.getName() + " : " + this.mBluetoothDevice.getAddress(), true, false);
            Thread mBluetoothConnectThread = new Thread() {
                @Override
                public void run() {
                    try {
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
                        // Discovery is cancelled first because an ongoing discovery slows down a
                        // connection attempt.
                        mBluetoothAdapter.cancelDiscovery();
                        mBluetoothSocket.connect();
                        handler.sendEmptyMessage(MESSAGE_BT);
                    } catch (Exception e) {
                        // The failed socket is closed, so isConnected reports false for it.
                        closeSocket(mBluetoothSocket);
                        Log.e(TAG,"error write: "+e.getMessage());
                        handler.sendEmptyMessage(MESSAGE_BT_ERROR);
                    }
                }
            };
            mBluetoothConnectThread.start();
        }
    }

    public void close() {
        try {
            if (mBluetoothSocket != null) {
                closeSocket(mBluetoothSocket);
            }
        } catch (Exception e) {
            Log.e(TAG,"error close: "+e.getMessage());
        }
    }

    public void test() {

    }

    public void print(String msg, int copias) {

    }
    public void print(String msg, int copias, byte [] imagen) {

    }

    /**
     * True only when a socket exists and reports itself connected.
     */
    boolean isConnected() {
        try {
            if (this.mBluetoothSocket!=null) {
                if (this.mBluetoothSocket.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"error isConnected: "+e.getMessage());
        }
        return false;
    }

    /**
     * Close errors are logged, not rethrown, so close and the connect failure path can call this
     * without their own handling.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            if (nOpenSocket != null)
                nOpenSocket.close();
        } catch (IOException ex) {
            Log.e(TAG,"error closeSocket: "+ex.getMessage());
        }
    }
}
