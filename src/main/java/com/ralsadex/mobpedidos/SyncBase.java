/*
 * Static helpers for the server handshake used during sync: fetching the server parameters into
 * remote_param and sending a sync error log. Both send a JSON request through TCPConn and read the
 * reply; the error log goes out encrypted with Tea. Failures are logged or ignored rather than
 * thrown.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;

import com.google.gson.Gson;
import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utils;

import java.nio.charset.StandardCharsets;

public class SyncBase {

    static final String TAG = "SyncBase";

    /**
     * Parameters from the last successful parse; Sync reads them after getDatosServidorJSON
     * returns true. A failed parse leaves the previous value in place.
     */
    static RemoteParam remote_param;

    /**
     * Overload that opens its own connection and closes it afterwards.
     */
    public static boolean getDatosServidorJSON(String server_name, int server_port, Context context){

        TCPConn tcp = new TCPConn(server_name, server_port, context);

        boolean r = getDatosServidorJSON(tcp, context);
        if (tcp.IsOpen)
            tcp.close();

        return r;
    }

    public static boolean getDatosServidorJSON(TCPConn tcp, Context context){
        boolean r = false;
        String msg;

        try {
            if (tcp.IsOpen) {

                msg = Utils.getMsgJSON("DATOS_SERVIDOR_JSON", Main.rd.android_id,
                        Main.rd.android_id, context);

                if (tcp.sendMsg(msg)) {

                    // The registration check runs after the request is sent and before the reply
                    // is read; if it fails, the method returns false and remote_param is left as
                    // it was.
                    if (!Main.rd.validarRegistro(tcp))
                        return false;

                    msg = tcp.readMsg();

                    try {
                        Gson gson = new Gson();
                        remote_param = gson.fromJson(msg, RemoteParam.class);
                        // Only a reply whose comando is "DATOS_SERVIDOR_JSON_OK" counts as
                        // success; a missing comando throws and is caught, leaving the result
                        // false.
                        r = remote_param.comando.equals("DATOS_SERVIDOR_JSON_OK");
                    } catch (Exception ee) {
                        Utils.debug("SYNC", "GSON Error: " + ee.getMessage());
                    }
                }
            }
        } catch (Exception ee) {
            Utils.debug("SYNC", "Error: " + ee.getMessage());
        }

        return r;
    }

    public static void sendErrores(String server_name, int server_port, String errlog, Context context) {

        try {
            TCPConn tcp = new TCPConn(server_name, server_port, context);

            if (tcp.IsOpen) {
                String msg = Utils.getMsgJSON("ERROR_SYNC", "", Main.rd.android_id, context);
                if (tcp.sendMsg(msg)) {
                    msg = tcp.readMsg();
                    // The log is sent only after the server answers "DATOS_ERROR_SYNC"; it is
                    // encoded as ISO-8859-1 and encrypted with the same fixed key that
                    // Sync.getDatos uses. Any failure is ignored.
                    if (msg.equals("DATOS_ERROR_SYNC")) {
                        byte key[] =  "1234567890123456".getBytes();
                        Tea tea = new Tea(key);

                        byte[] encrypt = tea.encrypt(errlog.getBytes(StandardCharsets.ISO_8859_1));

                        tcp.sendMsg(encrypt);
                    }
                }
                tcp.close();
            }
        } catch (Exception e) {
        }
    }


}
