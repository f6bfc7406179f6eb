/*
 * Wraps one blocking TCP socket with a small framing protocol, so calls must run off the Android
 * main thread. Outgoing text is the string's bytes plus CRLF, and byte arrays are preceded by
 * their length as a decimal CRLF line. Incoming frames instead start with a 4-byte big-endian
 * length read by readInt, followed by that many bytes, which readMsg and the temp-file readers
 * gunzip. IsOpen is true only between a successful connect and close. Every send or read returns
 * false or "" when the connection is closed or I/O fails.
 */
package com.ralsadex.lib;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

public class TCPConn {

    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private final String TAG = "TCPConn";
    private final Context context;

    public boolean IsOpen = false;

    /**
     * Connects immediately; on IOException it only logs, and IsOpen stays false.
     */
    public TCPConn(String serverName, int port, Context context){
        this.context = context;

        try {
            this.socket = new Socket(serverName, port);
            this.output = new DataOutputStream(socket.getOutputStream());
            this.input  = new DataInputStream(socket.getInputStream());
            this.IsOpen = true;
        }
        catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public boolean sendMsg (String msg){
        if (IsOpen){
            try {
                // getBytes uses the platform default charset.
                this.output.write(msg.getBytes());
                this.output.write("\r\n".getBytes());
                return true;
            }catch (IOException e) {
                Log.e(TAG,"Error sendMsg: " + e.getMessage());
            }
        }
        return false;
    }

    public boolean sendMsg (byte[] msg){

        if (IsOpen){
            try {
                //"envia cantidad de datos a continuacion"
                sendMsg(Integer.toString( msg.length));

                this.output.write(msg);

                return true;
            }catch (IOException e) {
                Log.e(TAG,"Error sendMsg: " + e.getMessage());
            }
        }
        return false;
    }

    public String readRawMsg(){
        if (IsOpen){
            try {
                // Example: the header bytes 00 00 01 2C give size 300; readFully then blocks until
                // all 300 bytes arrive or throws at end of stream.
                int size = this.input.readInt();
                byte[] data = new byte[size];
                this.input.readFully(data);
                return new String(data);
            }catch (Exception e) {
                Log.e(TAG, "Error readRawMsg: " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Same framing as readRawMsg, but the payload must be gzip data; it is inflated and decoded
     * with the default charset.
     */
    public String readMsg() {
        if (IsOpen){
            try {
                int size = this.input.readInt();
                byte[] data_input = new byte[size];
                this.input.readFully(data_input);

                ByteArrayInputStream byteStream = new ByteArrayInputStream(data_input);

                //descompress
                GZIPInputStream gZIPInputStream = new GZIPInputStream(byteStream);

                int tam_buffer = 8192;//tamaño del buffer
                byte[] temp = new byte[tam_buffer];

                ByteArrayOutputStream descomprimido = new ByteArrayOutputStream();

                int res;
                // read returns -1 at the end of the gzip data; smaller counts are appended as they
                // come.
                do {
                    res = gZIPInputStream.read(temp, 0, tam_buffer);
                    if (res !=-1){
                        descomprimido.write(temp, 0, res);
                    }
                }while (res != -1);

                byte[] datos_descomprimidos = descomprimido.toByteArray();
                gZIPInputStream.close();
                descomprimido.close();// libera los datos

                return new String(datos_descomprimidos);
            }catch (Exception e) {
                Log.e(TAG, "Error readMsg: "+ e.getMessage());
            }
        }
        return "";
    }

    /**
     * Like readMsg, but hands the inflated bytes to Utiles.ByteToTmpFile under the name "temp_" +
     * tabla + ".txt" (for example, tabla "clientes" gives temp_clientes.txt) and returns that
     * call's result.
     */
    public boolean readMsgTmp(String tabla){
        if (IsOpen) {
            try {
                int size = this.input.readInt();

                byte[] data_input = new byte[size];
                this.input.readFully(data_input);

                ByteArrayInputStream byteStream = new ByteArrayInputStream(data_input);

                //descompress
                GZIPInputStream gZIPInputStream = new GZIPInputStream(byteStream);

                int tam_buffer = 8192;//tamaño del buffer
                byte[] temp = new byte[tam_buffer];

                ByteArrayOutputStream descomprimido = new ByteArrayOutputStream();

                int res;

                do {
                    res = gZIPInputStream.read(temp, 0, tam_buffer);
                    if (res != -1) {
                        descomprimido.write(temp, 0, res);
                    }
                } while (res != -1);

                boolean okByteStream;
                okByteStream = Utiles.ByteToTmpFile(descomprimido, "temp_" + tabla + ".txt", context);

                gZIPInputStream.close();
                descomprimido.close();// libera los datos

                return okByteStream;
            } catch (Exception e) {
                Log.e(TAG, "Error readMsg: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Reads the frame in chunks of at most 1024 bytes instead of readFully, then inflates and
     * stores it like readMsgTmp.
     */
    public boolean readMsgTmpOLD(String tabla){
        if (IsOpen) {
            try {
                int size = this.input.readInt();
                Log.e(TAG, "size to read: "+ size);

                byte[] buf = new byte[1024];
                int res = 0;
                ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
                while (res != -1 && comprimido.size() < size) {
                    // Example: size 2500 reads 1024, 1024, then 452 bytes, so no bytes from a
                    // following frame are consumed.
                    res = this.input.read(buf, 0, Math.min(buf.length, size - comprimido.size()));
                    if (res != -1) {
                        Log.e(TAG, "size: "+ res);
                        comprimido.write(buf, 0, res);
                    }
                }

                //descompress
                GZIPInputStream gZIPInputStream = new GZIPInputStream(new ByteArrayInputStream(comprimido.toByteArray()));

                int tam_buffer = 1024;//tamaño del buffer
                byte[] temp = new byte[tam_buffer];

                ByteArrayOutputStream descomprimido = new ByteArrayOutputStream();

                do {
                    res = gZIPInputStream.read(temp, 0, tam_buffer);
                    if (res != -1) {
                        descomprimido.write(temp, 0, res);
                    }
                } while (res != -1);

                boolean okByteStream;
                okByteStream = Utiles.ByteToTmpFile(descomprimido, "temp_" + tabla + ".txt", context);

                gZIPInputStream.close();
                descomprimido.close();// libera los datos

                return okByteStream;
            } catch (Exception e) {
                Log.e(TAG, "Error readMsg: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * IsOpen is cleared only if closing succeeds; later sends and reads then return false or "".
     */
    public void close(){
        try {
            if (this.socket != null)
                this.socket.close();
            IsOpen = false;
        }
        catch (IOException ex) {
            Log.e(TAG, "Error close: "+ ex.getMessage());
        }
    }
}
