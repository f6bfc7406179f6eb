/*
 * Holds the app's local settings as fields and moves them to and from the single row with id_param
 * 1 of the SQLite table param, reached through General.db. Creating the object reads nothing, so
 * fields keep their initializer values until leerParametros runs. leerParametros loads that row,
 * or, if the table has no such row, sets defaults and calls grabarParametros to create it.
 * grabarParametros replaces the whole table with one row built from the current fields, and
 * updateParametros rewrites only the two column settings. clave_parametros is stored as a blob
 * passed through Tea with a fixed key, and toString dumps the fields as JSON.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

public class LocalParam {

    /**
     * Written into the version column on every save; it is not read back by leerParametros.
     */
    public final int version_interna = 59;
    public final int version_build = 231017;
    //
    String servidor_remoto;
    int puerto_remoto;
    public String cod_vended;
    public String servidor;
    public int puerto;
    private String usuario;
    /**
     * Marked transient, like clave_parametros and context, so Gson leaves it out of the toString
     * output.
     */
    private transient String clave;
    /**
     * Kept in memory as plain text; only the stored blob is passed through Tea, decrypted on read
     * and encrypted on save.
     */
    transient String clave_parametros;
    int familia;
    String fecha_actualiza;
    int col_cliente = 0;
    int col_articulo = 0;

    int copias_pedido = 1;
    int copias_remito = 1;
    int copias_cotizacion = 1;

    String typ_pedido;
    String typ_remito;
    String typ_recibo;
    String typ_cotizacion;

    int sync_pedidos_auto = 0;
    int precio_con_iva = 0;
    int valida_limite_credito_pedido = 0;
    int recibo_a_cuenta = 0;
    int lista_precio_cliente = 0;

    // decimales_tot : decimales totales
    // decimales_imp : decimales totales de importe
    // decimales_cnt : decimales para las cantidades

    int decimales_tot = 0;
    int decimales_imp = 0;
    int decimales_cnt = 0;

    int lista_precio = 0;
    int copias_recibo = 1;
    int ocacional = 0;
    /**
     * Read from the database as a string; a null column value is replaced by this same "0" on
     * load.
     */
    String printer_model = "0";

    /**
     * Written into the SQL by string concatenation, so a value of 1.0 appears in the statement as
     * the text 1.0.
     */
    double cotiza = 1.0;
    int cotizacion = 0;
    int mantiene_comp = 0;
    String printer_ip = "";
    int printer_port = 0;               // port directo del printer
    int cliente_nuevo = 0;
    int recibo_edita_fecha = 0;
    int control_stock_negativo_pedido = 0;

    String cuenta_fondo1_desc = "";
    String cuenta_fondo2_desc = "";

    int kit = 0;
    int exige_firma = 0;

    String listas_vendedor = "";

    static final String TAG = "LocalParam";

    /**
     * Used only to show an error message when saving fails before the transaction starts.
     */
    private final transient Context context;

    LocalParam(Context c) {
        context = c;
    }

    /**
     * Only the first row the query returns is used; the cursor is closed after either branch.
     */
    public void leerParametros() {
        Cursor cr;

        cr = General.db.rawQuery("select * from param where id_param = 1", null);

        if (cr.moveToNext()) {
            cod_vended = cr.getString(cr.getColumnIndex("cod_vended"));
            servidor = cr.getString(cr.getColumnIndex("servidor"));
            puerto = cr.getInt(cr.getColumnIndex("puerto"));
            usuario = cr.getString(cr.getColumnIndex("usuario"));
            clave = cr.getString(cr.getColumnIndex("clave"));
            familia = cr.getInt(cr.getColumnIndex("familia"));
            col_articulo = cr.getInt(cr.getColumnIndex("col_articulo"));
            col_cliente = cr.getInt(cr.getColumnIndex("col_cliente"));
            fecha_actualiza = cr.getString(cr.getColumnIndex("fecha_actualiza"));
            // Any value that is not exactly eight characters long, such as a six-character string
            // or null, falls back to the same default the empty-table branch uses.
            if (fecha_actualiza == null || fecha_actualiza.length() != 8) {
                fecha_actualiza = "19000101";
            }
            precio_con_iva = cr.getInt(cr.getColumnIndex("precio_con_iva"));
            cotiza = cr.getDouble(cr.getColumnIndex("cotiza"));
            typ_pedido = cr.getString(cr.getColumnIndex("typ"));
            typ_remito = cr.getString(cr.getColumnIndex("typ_remito"));
            copias_pedido = cr.getInt(cr.getColumnIndex("copias_pedido"));
            copias_remito = cr.getInt(cr.getColumnIndex("copias_remito"));
            sync_pedidos_auto = cr.getInt(cr.getColumnIndex("sync_pedidos_auto"));

            decimales_tot = cr.getInt(cr.getColumnIndex("decimales_tot"));
            decimales_imp = cr.getInt(cr.getColumnIndex("decimales_imp"));
            decimales_cnt = cr.getInt(cr.getColumnIndex("decimales_cnt"));

            lista_precio = cr.getInt(cr.getColumnIndex("lista_precio"));
            typ_recibo = cr.getString(cr.getColumnIndex("typ_recibo"));
            copias_recibo = cr.getInt(cr.getColumnIndex("copias_recibo"));
            servidor_remoto = cr.getString(cr.getColumnIndex("servidor_remoto"));
            puerto_remoto = cr.getInt(cr.getColumnIndex("puerto_remoto"));
            ocacional = cr.getInt(cr.getColumnIndex("ocacional"));
            printer_model = cr.getString(cr.getColumnIndex("printer_model"));
            if (printer_model == null)
                printer_model = "0";

            valida_limite_credito_pedido = cr.getInt(cr.getColumnIndex("valida_limite_credito_pedido"));
            recibo_a_cuenta = cr.getInt(cr.getColumnIndex("recibo_a_cuenta"));
            lista_precio_cliente = cr.getInt(cr.getColumnIndex("lista_precio_cliente"));
            listas_vendedor = cr.getString(cr.getColumnIndex("listas_vendedor"));
            typ_cotizacion = cr.getString(cr.getColumnIndex("typ_cotizacion"));
            copias_cotizacion = cr.getInt(cr.getColumnIndex("copias_cotizacion"));
            cotizacion = cr.getInt(cr.getColumnIndex("cotizacion"));
            mantiene_comp = cr.getInt(cr.getColumnIndex("mantiene_comp"));
            kit = cr.getInt(cr.getColumnIndex("kit"));
            exige_firma = cr.getInt(cr.getColumnIndex("exige_firma"));
            printer_ip = cr.getString(cr.getColumnIndex("printer_ip"));
            printer_port = cr.getInt(cr.getColumnIndex("printer_port"));
            cliente_nuevo = cr.getInt(cr.getColumnIndex("cliente_nuevo"));
            recibo_edita_fecha = cr.getInt(cr.getColumnIndex("recibo_edita_fecha"));
            control_stock_negativo_pedido = cr.getInt(cr.getColumnIndex("control_stock_negativo_pedido"));

            cuenta_fondo1_desc = cr.getString(cr.getColumnIndex("cuenta_fondo1_desc"));
            cuenta_fondo2_desc = cr.getString(cr.getColumnIndex("cuenta_fondo2_desc"));
            // Empty descriptions from the database are replaced by the same labels the empty-table
            // branch sets, so the screens always have a label to show.
            if (cuenta_fondo1_desc.equals(""))
                cuenta_fondo1_desc = "Cta. Fondo1";
            if (cuenta_fondo2_desc.equals(""))
                cuenta_fondo2_desc = "Cta. Fondo2";

// leo clave de parámetros
            clave_parametros = "";
            // Any exception here, for example from a missing blob or a failing decrypt, is only
            // logged, and every other field read above keeps its value.
            try {
                byte[] key = "1234567890123456".getBytes();
                Tea tea = new Tea(key);
                byte[] encrypted = cr.getBlob(cr.getColumnIndex("clave_parametros"));
                byte[] decrypted = tea.decrypt(encrypted);
                // trim removes surrounding whitespace from the decrypted text before it is kept.
                clave_parametros = new String(decrypted).trim();
            } catch (Exception ex) {
                Utils.debug(TAG, "Error al leer clave parámetros: " + ex.getMessage());
            }
            if (clave_parametros == null)
                clave_parametros = "";


        } else {
            // No row was found, so defaults are set here. Fields not listed, such as typ_pedido or
            // lista_precio, keep their current values, and null strings among them are saved as
            // empty strings by grabarParametros.
            cod_vended = "";
            servidor = "";
            puerto = 0;
            usuario = "android";
            clave = "1234";
            familia = 0;
            col_articulo = 0;
            col_cliente = 0;
            clave_parametros = "";
            fecha_actualiza = "19000101";
            sync_pedidos_auto = 0;
            // Unlike the field initializers, which are 0, a first run uses two decimals for
            // totals, amounts and quantities.
            decimales_tot = 2;
            decimales_imp = 2;
            decimales_cnt = 2;
            servidor_remoto = "";
            ocacional = 0;
            printer_model = "0";
            valida_limite_credito_pedido = 0;
            recibo_a_cuenta = 0;
            lista_precio_cliente = 0;
            listas_vendedor = "";
            typ_cotizacion = "";
            copias_cotizacion = 0;
            cotizacion = 0;
            mantiene_comp = 0;
            kit = 0;
            exige_firma = 0;

            printer_ip = "";
            printer_port = 0;

            cuenta_fondo1_desc = "Cta. Fondo1";
            cuenta_fondo2_desc = "Cta. Fondo2";
            cliente_nuevo = 0;
            recibo_edita_fecha = 0;
            control_stock_negativo_pedido = 0;

            // Writes the defaults so that the next call to leerParametros finds row 1. The boolean
            // result is ignored here.
            grabarParametros();
        }
        cr.close();
    }

    /**
     * Writes only col_cliente and col_articulo into the existing row. Other field changes are not
     * stored until grabarParametros runs. If row 1 does not exist yet, nothing is written.
     */
    public void updateParametros(){
        // Both values are ints formatted with %d, so they can be placed straight into the SQL.
        String sql = String.format("update param set col_cliente = %d, col_articulo = %d where id_param = 1", col_cliente, col_articulo);
        General.db.execSQL(sql);
    }



    /**
     * Returns true only when the insert is committed. An error inside the transaction is logged
     * and returns false. An error before it is logged and also shown to the user.
     */
    public boolean grabarParametros() {
        boolean exito = false;

        // encripto clave de parámetros
        byte[] key = "1234567890123456".getBytes();

        try {
            // When clave_parametros is empty, its raw bytes (a zero-length array) are stored
            // without encryption. A null value throws here and goes to the outer catch.
            byte[] encrypted = clave_parametros.getBytes();
            if (!clave_parametros.equals("")) {
                Tea tea = new Tea(key);
                encrypted = tea.encrypt(clave_parametros.getBytes());
            }
            // The delete and the insert share one transaction, so if the insert fails,
            // endTransaction rolls back the delete and the previous row stays in place.
            General.db.beginTransaction();
            try {

                // Clearing the table first keeps param at exactly one row, always with id_param 1.
                General.db.execSQL("delete from param");

                // Numeric fields are concatenated into the text. Strings and the blob use ?
                // placeholders, and articulo_simple is always stored as 1.
                String sql = "insert into param ( " +
                        "id_param, " +
                        "cod_vended, " +
                        "servidor, " +
                        "puerto, " +
                        "servidor_remoto, " +
                        "puerto_remoto, " +
                        "usuario, " +
                        "clave, " +
                        "familia, " +
                        "version, " +
                        "col_cliente, " +
                        " col_articulo, " +
                        "articulo_simple, " +
                        "fecha_actualiza, " +
                        "precio_con_iva, " +
                        "cotiza, " +
                        "copias_pedido, " +
                        "copias_remito, " +
                        " typ, " +
                        "typ_remito, " +
                        "sync_pedidos_auto, " +
                        "decimales_tot, " +
                        "decimales_imp, " +
                        "decimales_cnt, " +
                        "lista_precio, " +
                        "typ_recibo, " +
                        "copias_recibo, " +
                        "ocacional, " +
                        "printer_model, " +
                        " valida_limite_credito_pedido, " +
                        "recibo_a_cuenta, " +
                        "lista_precio_cliente, " +
                        "listas_vendedor, " +
                        "typ_cotizacion, " +
                        "copias_cotizacion, " +
                        " cotizacion, " +
                        "mantiene_comp, " +
                        "kit, " +
                        "exige_firma, " +
                        "printer_ip, " +
                        "printer_port, " +
                        "cuenta_fondo1_desc, " +
                        "cuenta_fondo2_desc, " +
                        "cliente_nuevo, " +
                        " recibo_edita_fecha, " +
                        "control_stock_negativo_pedido, " +
                        "clave_parametros ) " +
                        "values ( " +
                        " 1 , " +
                        "? , " +
                        "? , " +
                        puerto + " , " +
                        "? , " +
                        puerto_remoto + " , " +
                        "? , " +
                        "? , " +
                        familia + " , " +
                        version_interna + " , " +
                        col_cliente + " , " +
                        col_articulo + " , " +
                        "1 , " +
                        "? , " +
                        precio_con_iva + " , " +
                        cotiza + " , " +
                        copias_pedido + " , " +
                        copias_remito + " , " +
                        "? , " +
                        "? , " +
                        sync_pedidos_auto + " , " +
                        decimales_tot + " , " +
                        decimales_imp + " , " +
                        decimales_cnt + " , " +
                        lista_precio + " , " +
                        "? , " +
                        copias_recibo + " , " +
                        ocacional + " , " +
                        "? , " +
                        valida_limite_credito_pedido + " , " +
                        recibo_a_cuenta + " , " +
                        lista_precio_cliente + " , " +
                        "? , " +
                        "? , " +
                        copias_cotizacion + " , " +
                        cotizacion + " , " +
                        mantiene_comp + " , " +
                        kit + " , " +
                        exige_firma + " , " +
                        "? , " +
                        printer_port + " , " +
                        "? , " +
                        "? , " +
                        cliente_nuevo + " , " +
                        recibo_edita_fecha + " , " +
                        control_stock_negativo_pedido + " , " +
                        " ? ) ";


                SQLiteStatement stmt = General.db.compileStatement(sql);

                stmt.clearBindings();
                // textos en el orden de los parámetros de la sentencia
                String[] textos = { cod_vended, servidor, servidor_remoto, usuario, clave, fecha_actualiza,
                        typ_pedido, typ_remito, typ_recibo, printer_model, listas_vendedor, typ_cotizacion,
                        printer_ip, cuenta_fondo1_desc, cuenta_fondo2_desc };
                // Null strings are bound as empty strings, because bindString does not accept
                // null.
                for (int i = 0; i < textos.length; i++)
                    stmt.bindString(i + 1, textos[i] == null ? "" : textos[i]);
                // The blob takes the last placeholder, number 16, which is the clave_parametros
                // column.
                stmt.bindBlob(textos.length + 1, encrypted);
                stmt.executeInsert();
                stmt.close();

                // Must come before endTransaction in the finally block, or the delete and insert
                // are rolled back.
                General.db.setTransactionSuccessful();
                exito = true;
            } catch (Exception ex) {
                Utils.debug(TAG, "Error al grabar parámetros: " + ex.getMessage());
                exito = false;

            } finally {
                General.db.endTransaction();
            }
        } catch (Exception ex) {
            Utils.debug(TAG, "Error al grabar parámetros: " + ex.getMessage());
            Utiles.showMessage(context, "Error al grabar parámetros: " + ex.getMessage());
        }

        return exito;
    }

    @Override
    public String toString() {
        // The result is pretty-printed JSON of the object's fields, less the transient context and
        // passwords.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Gson skips transient fields by default, so clave, clave_parametros and context do not
        // appear, while the private usuario field is included.
        return gson.toJson(this);
    }

}
