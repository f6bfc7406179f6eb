/*
 * Exports pending orders over a TCPConn. First comes a handshake: server data through SyncBase,
 * then a GRABAR_PEDIDO request answered by DATOS_PEDIDO. Next, five table dumps go out as XML,
 * each encrypted with Tea, in a fixed order. Only after the server replies PEDIDO_OK does it
 * record General.last_comp, delete or mark the exported rows according to
 * General.param.mantiene_comp, and clear the client flags. The instance holds only the Context;
 * the database and parameters come from General.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;

import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utils;

/**
 * Sends the pending orders (gva21 estado 0) of a number range, with their lines, formulas and
 * signatures, and the new or modified clients (gva14 estado N or M) to the server.
 */
public class ExportarPedidos {

    static final String TAG = "ExportarPedidos";

    private final Context context;

    public ExportarPedidos(Context context) {
        this.context = context;
    }

    /** Automatic export of one saved order to the local server. */
    public boolean grabarDatos(int nro_pedido) {
        // A range whose lower and upper bounds are both this order, sent to General.param.servidor
        // and puerto.
        return grabarDatos(nro_pedido, nro_pedido, General.param.servidor, General.param.puerto);
    }

    public boolean grabarDatos(int nro_pedido_min, int nro_pedido_max, String server_name, int server_port) {
        boolean r = false;
        String[] rango = {String.valueOf(nro_pedido_min), String.valueOf(nro_pedido_max)};
        // Every query below embeds this subquery, so only orders still at estado 0 are sent.
        // Orders already marked 1 are skipped. CAST compares the numbers as integers. For example,
        // min 5 and max 7 select whichever of orders 5, 6 and 7 are still pending.
        String pedidos = "select nro_pedido from gva21 where estado = 0 and CAST(nro_pedido as integer) between ? and ?";
        String[] sql = {
                "select * from gva14 where estado in ('N', 'M') order by cod_client",
                "select * from gva21 where nro_pedido in (" + pedidos + ") order by nro_pedido",
                "select * from gva03 where nro_pedido in (" + pedidos + ") order by nro_pedido, n_renglon",
                "select * from gva45 where n_comp in (" + pedidos + ") order by n_comp, n_renglon",
                "select * from gva21_da where nro_pedido in (" + pedidos + ") order by nro_pedido"};
        // tablas[i] names the dump of sql[i], so both arrays must keep the same order.
        String[] tablas = {"gva14", "gva21", "gva03", "gva45", "gva21_da"};

        TCPConn conn = new TCPConn(server_name, server_port, context);
        try {
            // The && chain stops at the first step that fails. In that case nothing is sent or
            // changed locally, and the method returns false.
            if (conn.IsOpen && SyncBase.getDatosServidorJSON(conn, context)
                    && conn.sendMsg(Utils.getMsgJSON("GRABAR_PEDIDO", "", Main.rd.android_id, context))
                    && conn.readMsg().equals("DATOS_PEDIDO")) {
                Tea cifrado = new Tea("1234567890123456".getBytes());
                for (int i = 0; i < sql.length; i++) {
                    // The gva14 query has no placeholders and gets null arguments. Each of the
                    // others binds min and max into its subquery.
                    Cursor ds = General.db.rawQuery(sql[i], i == 0 ? null : rango);
                    conn.sendMsg(cifrado.encrypt(Utils.TableToXML(ds, tablas[i]).getBytes()));
                    ds.close();
                }

                // Local rows change only after this acknowledgement. Any other reply leaves them
                // as they were, so the same orders are sent again on the next export.
                if (conn.readMsg().equals("PEDIDO_OK")) {
                    // This runs before the deletes below. It takes the highest-numbered exported
                    // order and uses its n_comp, or its nro_pedido when n_comp is empty.
                    Cursor ds = General.db.rawQuery("select nro_pedido, n_comp from gva21 where nro_pedido in (" + pedidos + ") order by nro_pedido", rango);
                    if (ds.moveToLast())
                        General.last_comp = ds.getString(1).equals("") ? ds.getString(0) : ds.getString(1);
                    ds.close();

                    if (General.param.mantiene_comp == 0) {
                        // The child tables are deleted before gva21 because each subquery reads
                        // gva21. Deleting gva21 first would leave the later deletes matching
                        // nothing.
                        General.db.execSQL("delete from gva03 where nro_pedido in (" + pedidos + ")", rango);
                        General.db.execSQL("delete from gva45 where n_comp in (" + pedidos + ")", rango);
                        General.db.execSQL("delete from gva21_da where nro_pedido in (" + pedidos + ")", rango);
                        General.db.execSQL("delete from gva21 where nro_pedido in (" + pedidos + ")", rango);
                    } else {
                        General.db.execSQL("update gva03 set estado = 1 where nro_pedido in (" + pedidos + ")", rango);
                        General.db.execSQL("update gva45 set estado = 1 where n_comp in (" + pedidos + ")", rango);
                        General.db.execSQL("update gva21 set estado = 1 where nro_pedido in (" + pedidos + ")", rango);
                    }
                    // All new and modified clients were sent, whatever the order range, so every
                    // flag is cleared.
                    General.db.execSQL("update gva14 set estado = '' where estado in ('N', 'M')");
                    r = true;
                }
            }
        } catch (Exception e) {
            Utils.debug(TAG, "Error: " + e.getMessage());
        }
        // The connection is closed after success, failure or a caught exception alike.
        if (conn.IsOpen)
            conn.close();

        return r;
    }
}
