/*
 * Holds the app's shared state in static fields and builds, prints and exports its sales
 * documents. open() puts the writable SQLite database into db and applies pending update scripts,
 * and the queries written here all run on that db. Order and receipt texts are built by filling a
 * Typs template taken from param with database rows. Each text then goes to a Bluetooth printer, a
 * network printer, a text file or a PDF. Several steps pass data through statics rather than
 * arguments: setDatosCliente fills the current-client fields, getCuotas refills cuotas for
 * getStrPedido, and getFirma and the print methods write firma. Dialog results reach callers as
 * Handler messages carrying the codes declared here.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralsadex.lib.CustomDrawingView;
import com.ralsadex.lib.DatabaseHelper;
import com.ralsadex.lib.NTCursor;
import com.ralsadex.lib.Typs;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class General {

    static final String TAG = "GENERAL";

    /** Variables generales del programa
     *
     */

    public final static int PERMISSIONS_READ = 101;
    public final static int PERMISSIONS_WRITE = 102;
    /**
     * The single shared database handle. open() and restaurarBaseDatos() assign it and close()
     * closes it. Methods that run SQL read it at call time, so they need open() to have run first.
     */
    public static  SQLiteDatabase db;
    /**
     * Supplies the templates, printer settings, copy counts, decimal places and price-list rules
     * read below. It is read and told to reread its parameters here, but never assigned here.
     */
    public static LocalParam param;
    /**
     * Used only when param.printer_model is "1" and it reports a connection; it is not created
     * here.
     */
    public static BasePrinterBT printer_bt;

    /**
     * The focus and normal text pairs hold the same colours; only bgcolor_focus and bgcolor_normal
     * differ.
     */
    static int color_focus_1 = Color.BLACK;
    static int color_focus_2 = Color.DKGRAY;

    static int color_normal_1 = Color.BLACK;
    static int color_normal_2 = Color.DKGRAY;

    static int bgcolor_focus = Color.parseColor("#e3f2fd");
    static int bgcolor_normal =Color.parseColor("#FEFEFE");



    /**
     * Set by setPerfil(). setDatosCliente reads perfil only when usar_perfil is true.
     */
    static boolean  usar_perfil = false;
    static NTCursor perfil = null;

    /** Variables y constantes para captura de códigos de barras */
    public final static  int RC_BARCODE_CAPTURE = 9001;

    /**
     * Current client, filled by setDatosCliente from gva14. domicilio holds the address and the
     * locality joined by a space.
     */
    static  String  cod_client;
    static  String  razon_soci;
    static  String  domicilio;
    static  int     lista_cliente;
    static  int     cond_vta;

    static  String  cod_articu;
    static  String  descripcio;

    static boolean  sincronizando_datos;
    static String   errores_conn = "";

    static  String last_comp = "";

    /**
     * Values for the tipo argument of borrarRecibos. Any value other than BORRAR_TODOS deletes a
     * single receipt.
     */
    public final static int BORRAR_TODOS = 0;
    public final static int BORRAR_REGISTRO = 1;


    static int cod_seguimiento = 0;
    static int stock_positivo = 0;

    /**
     * Document being entered. ingresoComprobante sets remito and cotizacion from its arguments and
     * resets nro_pedido to 0; clearVariablesGlobales puts remito and cotizacion back to 0.
     */
    static  int     nro_pedido;
    static  int     remito;
    static  int     cotizacion;
    static  String  cod_deposi = "";
    static  boolean copiar_pedido;



    public final static int PEDIDO_OK = 2000;
    public final static int PEDIDO_ERROR = 2010;

    public final static int CLIENTE_HABITUAL = 2030;
    public final static int CLIENTE_OCACIONAL = 2020;

    /**
     * One shared ClienteOCA instance; clear() resets it to defaults instead of a new object being
     * allocated.
     */
    static ClienteOCA gva38 = new ClienteOCA();

    /**
     * Data entered for an occasional client. tipo_doc holds a numeric code taken from the second
     * column of tipo_doc_array, and lista_precio holds a list number.
     */
    public static class ClienteOCA {
        String razon_soci;
        String domicilio;
        String c_postal;
        String localidad;
        String cod_provin;
        String e_mail;
        String n_cuit;
        String iva_l;
        String iva_d;
        String telefono_1;
        String telefono_2;
        int tipo_doc;
        int lista_precio;
        String cod_zona;

        /**
         * Label and code pairs. The code is stored as text, so it must be parsed before it can be
         * compared with the int tipo_doc.
         */
        String[][] tipo_doc_array = {
                {"CUIT","80"},
                {"CUIL","86"},
                {"Extranjero","88"},
                {"LE","89"},
                {"LC","90"},
                {"Pasaporte","94"},
                {"DNI","96"},
                {"Cons. Final","99"}
        };

        /**
         * Label and code pairs for the VAT categories, with codes 0 to 3 stored as text.
         */
        String[][] categoria_iva = {
                {"Consumidor Final","0"},
                {"Responsable Inscripto","1"},
                {"Monotributo","2"},
                {"Exento","3"}
        };

        public ClienteOCA(){
            tipo_doc = 96;
            lista_precio = 0;
            // A new instance starts with the same values clear() gives, so a fresh object and a
            // cleared one hold identical data.
            clear();
        }

        /**
         * Resets every data field to empty text, except the defaults: iva_l "S", iva_d "N",
         * tipo_doc 96 (the DNI row of tipo_doc_array) and lista_precio 0.
         */
        public void clear(){
            razon_soci = "";
            domicilio = "";
            c_postal = "";
            localidad = "";
            cod_provin = "";
            e_mail = "";
            n_cuit = "";
            iva_l = "S";
            iva_d = "N";
            telefono_1 = "";
            telefono_2 = "";
            tipo_doc = 96;
            lista_precio = 0;
            cod_zona = "";
        }
    }

    /**
     * Signature image bytes shared by several methods. getFirma stores the drawing here, and
     * imprimirPedido and pdfPedido replace it with the decoded copy stored for the order before
     * they print.
     */
    static byte[] firma = null;

    /**
     * Installments of the last order processed. getCuotas creates a new list on each call and
     * getStrPedido reads it right after.
     */
    static ArrayList<Cuota> cuotas;

    /** Codigos de mensajes enviados al handler
     *
     */
    public final static int CLAVE_GENERAL_CORRECTA = 10001;
    public final static int CLAVE_GENERAL_ERROR = 10002;

    /**
     * Sent by getFirma: FIRMA_OK only when a drawing was saved, FIRMA_ERROR on a null drawing or
     * on Cancel.
     */
    public final static int FIRMA_OK = 3000;
    public final static int FIRMA_ERROR = 3001;

    /**
     * The helper's writable database replaces db, then pending update scripts are applied before
     * any caller queries it.
     */
    public static void open(Context context){
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        verificarBase(context);
    }

    /**
     * The profile cursor is closed before the database it reads from. db and perfil keep their
     * references, so open() and setPerfil() are needed again before further use.
     */
    public static void close(){
        if(perfil!=null) perfil.close();
        db.close();
    }

    /**
     * Runs on every open(), so General.param must already be loaded. Each raw resource
     * actualizacion_N is applied in turn, from the stored version + 1 up to param.version_interna. For
     * example, with the base at 3 and version_interna at 5, actualizacion_4 runs and then actualizacion_5,
     * and the stored version becomes 5.
     */
    public static void verificarBase(Context context) {
        // The whole version query is passed to maxCodigo, and its result is taken as the script
        // version already applied to the database.
        int version_base = Utils.maxCodigo("select version from param");
        Utils.debug(TAG,"Version Interna: " + General.param.version_interna);
        Utils.debug(TAG,"Version Base: " + version_base);

        try {
            if (version_base < General.param.version_interna) {
                // Scripts run in ascending order, one per version, so script i can rely on every
                // earlier script having run.
                for(int i=version_base+1;i <= General.param.version_interna;i++) {
                    String nameFile = "actualizacion_"+ i;

                    // Resource names are built at run time, so a script must be named exactly
                    // actualizacion_ followed by its version number in res/raw.
                    int resID = context.getResources().getIdentifier(nameFile, "raw",context.getPackageName());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resID)));
                    String sql = "";
                    // The transaction opens before any statement of this script runs, so the
                    // version update below commits or rolls back together with those statements.
                    db.beginTransaction();
                    while ((sql = reader.readLine()) != null) {
                        if (sql.length() > 0 && !sql.startsWith("/*")) {
                            db.execSQL(sql);
                        }
                    }
                    reader.close();
                    db.execSQL("update param set version = ?", new Object[]{i});
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }

                // Each script runs in its own transaction with its version, so a failing script
                // leaves none of its statements applied and the version at the last whole script;
                // the next open starts again from that script. Any exception, including a missing
                // resource, stops the run there.
                db.execSQL("update param set version = " + General.param.version_interna);
            }
        }catch (Exception ex){
            // Ending the transaction without setTransactionSuccessful rolls back the failing
            // script. The error is only logged, so open() returns normally with the database at
            // the last committed version.
            if (db.inTransaction()) db.endTransaction();
            Utils.debug(TAG,"Error al verificar base: " + ex.getMessage());
        }
    }

    /**
     * Only the first row of gva51 is used. usar_perfil is true only when that row exists, and its
     * cursor stays open inside perfil until close() or the next setPerfil, which closes it first.
     */
    public static void setPerfil(){
        usar_perfil = false;
        String sql = "select * from gva51";
        if(perfil!=null) perfil.close();
        Cursor c = db.rawQuery(sql,null);
        if(c.moveToNext()){
            usar_perfil = true;
            perfil = new NTCursor(c);
        }else{
            c.close();
        }

    }

    /**
     * Resets the per-document globals and sets lista_cliente to -1. razon_soci, domicilio,
     * cond_vta and nro_pedido keep their values.
     */
    public static void clearVariablesGlobales(){
        lista_cliente = -1;
        cod_client = "";
        stock_positivo = 0;
        remito = 0;
        cotizacion = 0;
    }

    public static void getClaveGeneral(final Handler handler, final Context context){
        // A null or empty password skips the dialog and sends CLAVE_GENERAL_CORRECTA at once.
        if(General.param.clave_parametros==null||General.param.clave_parametros.equals("")) {
            handler.sendEmptyMessage(General.CLAVE_GENERAL_CORRECTA);
            return;
        }

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View mView = layoutInflaterAndroid.inflate(R.layout.dlgclave, null);

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
        alertDialogBuilderUserInput.setView(mView);
        final EditText userInput = (EditText) mView.findViewById(R.id.edDlgClave);

        userInput.setText("");
        // Not cancelable, so the back key and touches outside do not close it. The Cancel button
        // does close it but sends no message, so in that case the handler receives nothing.
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogBox, int id) {
                        String clave = userInput.getText().toString();
                        // Exact, case-sensitive comparison with the stored password. A wrong entry
                        // shows a message and sends CLAVE_GENERAL_ERROR.
                        if(clave.equals(General.param.clave_parametros)) {
                            handler.sendEmptyMessage(General.CLAVE_GENERAL_CORRECTA);
                        }else {
                            Utiles.showMessage(context, "Clave incorrecta");
                            handler.sendEmptyMessage(General.CLAVE_GENERAL_ERROR);
                        }
                    }
                })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                dialogBox.cancel();
                            }
                        });

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Builds the printable text of one order from its gva21 row, with the client and price list.
     * Table 1 gets one row per gva03 line with prices and taxes, the header gets the totals, and
     * table 2 gets one row per installment. Returns the Typs output, or "" when the order row is
     * missing or any step throws.
     */
    public static String getStrPedido(int pedido){

        Typs typ = new Typs();
        Cursor datos = null;

        try {
            // The left joins keep the order even when its client or price list row is missing;
            // those columns then come back null.
            String strsql = "select gva21.fecha_pedi, gva21.nro_pedido, gva21.cod_client,  gva14.razon_soci, gva14.domicilio, gva14.localidad, " +
                    "gva14.telefono_1, gva14.telefono_2, gva14.nro_lista, " +
                    " gva21.cond_vta, gva21.total_pedi, gva10.incluy_iva, gva21.remito, gva21.t_comp, gva21.n_comp, gva21.hora, " +
                    " gva21.leyenda_1, gva21.leyenda_2, gva21.leyenda_3, gva21.leyenda_4, gva21.leyenda_5, gva21.cotizacion, " +
                    " gva14.cod_zona, gva14.nombre_zon, gva14.cuit, gva10.incluy_imp, gva21.porc_desc" +
                    " from gva21 " +
                    " left join gva14 on gva21.cod_client = gva14.cod_client " +
                    " left join gva10 on gva10.nro_de_lis = gva21.n_lista" +
                    " where gva21.nro_pedido = " + pedido +
                    " order by gva21.nro_pedido";

            datos = General.db.rawQuery(strsql, null);

            if (datos.moveToNext()) {

                // Chooses the template. cotizacion is checked after remito, so an order flagged as
                // both uses the quotation template.
                String typ_comprobante = General.param.typ_pedido;

                int remito = datos.getInt(datos.getColumnIndex("remito"));
                if (remito == 1) {
                    typ_comprobante = General.param.typ_remito;
                }

                int cotizacion = datos.getInt(datos.getColumnIndex("cotizacion"));
                if (cotizacion == 1) {
                    typ_comprobante = General.param.typ_cotizacion;
                }

                // Templates are split on CRLF only, so a template stored with bare LF line breaks
                // becomes a single line.
                String[] lineas_typ = typ_comprobante.split("\r\n");
                for (int i = 0; i < lineas_typ.length; i++) {
                    typ.addLine(lineas_typ[i]);
                }

                int incluy_iva = datos.getInt(datos.getColumnIndex("incluy_iva"));
                int incluy_imp = datos.getInt(datos.getColumnIndex("incluy_imp"));
                double por_des = datos.getDouble(datos.getColumnIndex("porc_desc"));

                // An empty n_comp falls back to the internal order number for @NP.
                String n_comp = datos.getString(datos.getColumnIndex("n_comp"));
                if (n_comp.equals("")) {
                    n_comp = datos.getString(datos.getColumnIndex("nro_pedido"));
                }

                // cond_vta selects both the printed sale condition and the installment plan built
                // by getCuotas.
                int cond_vta = datos.getInt(datos.getColumnIndex("cond_vta"));

                // Kept as text because getCuotas parses it as dd/MM/yyyy to compute the due dates.
                String fecha_pedi = datos.getString(datos.getColumnIndex("fecha_pedi"));

                typ.addValue("@NP", n_comp);
                typ.addValue("@FP", fecha_pedi);
                typ.addValue("@HO", datos.getString(datos.getColumnIndex("hora")));
                typ.addValue("@NV", General.param.cod_vended);
                typ.addValue("@NL", datos.getString(datos.getColumnIndex("nro_lista")));
                typ.addValue("@CC", datos.getString(datos.getColumnIndex("cod_client")));
                typ.addValue("@RS", datos.getString(datos.getColumnIndex("razon_soci")));
                typ.addValue("@DM", datos.getString(datos.getColumnIndex("domicilio")));
                typ.addValue("@CP", "");
                typ.addValue("@LO", datos.getString(datos.getColumnIndex("localidad")));
                typ.addValue("@FN", datos.getString(datos.getColumnIndex("telefono_1")));
                typ.addValue("@FX", datos.getString(datos.getColumnIndex("telefono_2")));

                typ.addValue("@L1", datos.getString(datos.getColumnIndex("leyenda_1")));
                typ.addValue("@L2", datos.getString(datos.getColumnIndex("leyenda_2")));
                typ.addValue("@L3", datos.getString(datos.getColumnIndex("leyenda_3")));
                typ.addValue("@L4", datos.getString(datos.getColumnIndex("leyenda_4")));
                typ.addValue("@L5", datos.getString(datos.getColumnIndex("leyenda_5")));

                String strcv = "select desc_cond from gva01 where cond_vta = " + cond_vta;
                typ.addValue("@DC", Integer.toString(cond_vta));
                typ.addValue("@CV", Utils.getDescripcion(strcv));
                // @SF and @SH are the device's date and time when printing, unlike @FP and @HO,
                // which come from the order.
                typ.addValue("@SF", Utiles.getCurrentDate());
                typ.addValue("@SH", Utiles.getCurrentHour());
                typ.addValue("@CZ", datos.getString(datos.getColumnIndex("cod_zona")));
                typ.addValue("@DZ", datos.getString(datos.getColumnIndex("nombre_zon")));
                typ.addValue("@CU", datos.getString(datos.getColumnIndex("cuit")));

                // Closed before datos is reused for the detail query, so the finally block only
                // has the last cursor to close.
                datos.close();

                double total_iva = 0;
                double total_ii = 0;
                double subtotal_pedido = 0;

                double total_pedido = 0;
                int renglon = 0;

                // Articles missing from sta11 print as sin_descripcion, and the IFNULLs treat them
                // as articles without a second unit of measure.
                strsql = "select gva03.cod_articu, IFNULL(sta11.descripcio,'sin_descripcion') as descripcio, " +
                        " sta11.desc_adic, sta11.porc_iva, sta11.porc_ii, " +
                        " gva03.precio, gva03.cant_pedid, gva03.can_equi_v, gva03.descuento, " +
                        " IFNULL(sta11.lleva_doble_unidad_medida,0) as lleva_doble_unidad_medida, IFNULL(sta11.equivalencia_stock_2,0) as equivalencia_stock_2" +
                        " from gva03 " +
                        " left join sta11 on gva03.cod_articu = sta11.cod_articu" +
                        " where gva03.nro_pedido = " + pedido +
                        " order by gva03.n_renglon";

                datos = General.db.rawQuery(strsql, null);

                datos.moveToFirst();

                while (datos.isAfterLast() == false) {

                    // can_equiv turns the stored quantity into selling units, and articles with a
                    // second unit also scale it by equivalencia_stock_2. Example: cant_pedid 24,
                    // can_equi_v 1 and equivalencia_stock_2 12 give can_equiv 12 and cantidad 2.
                    double can_equiv = datos.getDouble(datos.getColumnIndex("can_equi_v"));
                    if (datos.getInt(datos.getColumnIndex("lleva_doble_unidad_medida")) != 0 && datos.getDouble(datos.getColumnIndex("equivalencia_stock_2")) > 0) {
                        can_equiv = can_equiv * datos.getDouble(datos.getColumnIndex("equivalencia_stock_2"));
                    }

                    double cantidad = datos.getDouble(datos.getColumnIndex("cant_pedid")) / can_equiv;
                    double descuento = datos.getDouble(datos.getColumnIndex("descuento"));
                    double precio = datos.getDouble(datos.getColumnIndex("precio"));

                    // Tax rates are stored as percentages, so 21 becomes 0.21.
                    double iva = datos.getDouble(datos.getColumnIndex("porc_iva")) / 100;
                    double ii = datos.getDouble(datos.getColumnIndex("porc_ii")) / 100;

                    double sum_iva = 0;
                    // Only the taxes the price list says are included in its prices are removed
                    // from precio. Example: precio 121 with incluy_iva 1, porc_iva 21 and no
                    // internal tax gives sum_iva 0.21 and neto_unitario 100.
                    if (incluy_iva == 1) {
                        sum_iva = iva;
                    }

                    if (incluy_imp == 1) {
                        sum_iva = sum_iva + ii;
                    }

                    double neto_unitario = precio / (1 + sum_iva);

                    Log.e("MAIN", "porc_iva: " + iva);
                    Log.e("MAIN", "porc_ii: " + ii);
                    Log.e("MAIN", "Neto: " + neto_unitario);

                    // The line discount applies to the net price: 100 with descuento 10 becomes
                    // 90.
                    neto_unitario = neto_unitario * (1 - descuento / 100);

                    // cantidad * can_equiv gives back cant_pedid. With the numbers above, the line
                    // net is 2 * 90 * 12 = 2160.
                    double total_fila = cantidad * neto_unitario * can_equiv;

                    Log.e("MAIN", "total_fila(1): " + total_fila);

                    // The subtotal adds each line before the order discount porc_desc; only the
                    // later totals use that discount. With porc_desc 5, the 2160 line becomes
                    // 2052.
                    subtotal_pedido = subtotal_pedido + total_fila;
                    total_fila = total_fila * (1 - por_des / 100);

                    Log.e("MAIN", "total_fila(2): " + total_fila);

                    // Taxes are always added on the discounted net, whatever the incluy flags say.
                    // Example: 2052 at 21% gives 430.92, so total_pedido grows by 2482.92.
                    double imp_iva = total_fila * iva;
                    double imp_ii = total_fila * ii;

                    Log.e("MAIN", "iva: " + imp_iva);
                    Log.e("MAIN", "ii: " + imp_ii);

                    total_iva = total_iva + imp_iva;
                    total_ii = total_ii + imp_ii;

                    total_pedido += total_fila + imp_iva + imp_ii;

                    // The net price with every tax added, less the line discount. Example: 121
                    // with IVA included at 21% and 10% discount gives 108.9.
                    double precio_unitario_con_imp = precio / (1 + sum_iva);
                    precio_unitario_con_imp = precio_unitario_con_imp * (1 + iva + ii) * (1 - descuento / 100);

                    // The shown unit price is the stored one. The exception is precio_con_iva set
                    // with a list that excludes IVA, where IVA is added: 100 at 21% shows 121.
                    double precio_mostrar = datos.getDouble(datos.getColumnIndex("precio"));
                    if (General.param.precio_con_iva == 1) {
                        if (incluy_iva == 0) {
                            precio_mostrar = datos.getDouble(datos.getColumnIndex("precio")) * (1 + datos.getDouble(datos.getColumnIndex("porc_iva")) / 100);
                        }
                    }

                    // tabla 1: renglones del comprobante
                    typ.addValue(1, renglon, "@CA", datos.getString(datos.getColumnIndex("cod_articu")));
                    typ.addValue(1, renglon, "@DE", datos.getString(datos.getColumnIndex("descripcio")));
                    typ.addValue(1, renglon, "@DA", datos.getString(datos.getColumnIndex("desc_adic")));
                    typ.addValue(1, renglon, "@CN", Utiles.FormatoMoneda(cantidad, General.param.decimales_cnt));
                    typ.addValue(1, renglon, "@MI", Utiles.FormatoMoneda(precio_mostrar, General.param.decimales_tot));
                    typ.addValue(1, renglon, "@PP", Utiles.FormatoMoneda(precio_unitario_con_imp, General.param.decimales_tot));
                    typ.addValue(1, renglon, "@PR", Utiles.FormatoMoneda(neto_unitario, General.param.decimales_tot));
                    typ.addValue(1, renglon, "@PD", Utiles.FormatoMoneda(descuento, 2));
                    // @IM uses the displayed price with the line discount but not the order
                    // discount. Example: 121 less 10% for 24 units gives 2613.6.
                    typ.addValue(1, renglon, "@IM", Utiles.FormatoMoneda((1 - descuento / 100) * precio_mostrar * cantidad * can_equiv, General.param.decimales_tot));

                    datos.moveToNext();
                    renglon++;
                }

                datos.close();

                typ.addValue("@T8", Utiles.FormatoMoneda(total_iva, General.param.decimales_tot));
                typ.addValue("@TI", Utiles.FormatoMoneda(total_ii, General.param.decimales_tot));
                typ.addValue("@SP", Utiles.FormatoMoneda(subtotal_pedido, General.param.decimales_tot));
                typ.addValue("@TP", Utiles.FormatoMoneda(total_pedido, General.param.decimales_tot));

                // Installments are computed on the final total including taxes. They fill the
                // shared cuotas list, which is read right below.
                int nro_cuotas = getCuotas(cond_vta, total_pedido, fecha_pedi);

                typ.addValue("@CS", Integer.toString(nro_cuotas));

                // The first installment is also exposed as @VC1 and @IC1, outside table 2.
                if (nro_cuotas > 0) {
                    typ.addValue("@VC1", cuotas.get(0).fecha);
                    typ.addValue("@IC1", Utiles.FormatoMoneda(cuotas.get(0).importe, General.param.decimales_tot));
                    // tabla 2: cuotas
                    for (int x = 0; x < cuotas.size(); x++) {
                        typ.addValue(2, x, "@VC", cuotas.get(x).fecha);
                        typ.addValue(2, x, "@IC", Utiles.FormatoMoneda(cuotas.get(x).importe, General.param.decimales_tot));
                    }
                }

                return typ.printTyp();

            }

        } catch (Exception e) {
            Utils.debug(TAG,e.toString());
        } finally {
            if (datos != null) datos.close();
        }

        return "";
    }

    /**
     * Prints an order through the first available output. That is a connected Bluetooth printer
     * when printer_model is "1", otherwise a network printer when printer_ip and printer_port are
     * set, otherwise a text file written with the copy count. An order whose text is empty prints
     * nothing, and any exception is only logged.
     */
    public static void imprimirPedido(int pedido, Context context){

        try {

            String body_pedido = getStrPedido(pedido);

            if (!body_pedido.equals("")) {

                int cant_copias = General.param.copias_pedido;
                String filename = "pedido_" + pedido + ".txt";

                // The copy count and file name follow the document type. The quotation check runs
                // second, so it wins when both flags are set.
                String strexiste = "select count(*) as TT from gva21 where remito = 1 and gva21.nro_pedido = " + pedido;
                if (Utils.maxCodigo(strexiste) > 0) {
                    cant_copias = General.param.copias_remito;
                    filename = "remito_" + pedido + ".txt";
                }

                strexiste = "select count(*) as TT from gva21 where cotizacion = 1 and gva21.nro_pedido = " + pedido;
                if (Utils.maxCodigo(strexiste) > 0) {
                    cant_copias = General.param.copias_cotizacion;
                    filename = "cotiza_" + pedido + ".txt";
                }

                if (General.param.printer_model.equals("1")) {
                    if (General.printer_bt.isConnected()) {
                        General.firma = null;
                        // The stored signature is Base64 text; when that text is empty, firma
                        // stays null and the document prints without a signature. firma is
                        // overwritten here, replacing any signature captured earlier by getFirma.
                        String encoded_firma = Utils.getDescripcion("select firma from gva21_da where nro_pedido = " + pedido);
                        if (!encoded_firma.equals("")) {
                            General.firma = Base64.decode(encoded_firma, Base64.DEFAULT);
                        }

                        if(General.firma!=null){
                            General.printer_bt.print(body_pedido, cant_copias,General.firma);
                        }else {
                            General.printer_bt.print(body_pedido, cant_copias);
                        }

                        return;
                    }
                }

                // Reached when the Bluetooth route is not chosen or not connected. An empty
                // address or a port of 0 or less skips to the file output.
                if (!General.param.printer_ip.equals("") && General.param.printer_port > 0) {
                    General.firma = null;
                    String encoded_firma = Utils.getDescripcion("select firma from gva21_da where nro_pedido = " + pedido);
                    if (!encoded_firma.equals("")) {
                        General.firma = Base64.decode(encoded_firma, Base64.DEFAULT);
                    }

                    PrinterESCNetwork p = new PrinterESCNetwork(General.param.printer_ip, General.param.printer_port, context);

                    if (General.firma != null) {
                        p.print(body_pedido, cant_copias,General.firma);
                    } else {
                        p.print(body_pedido, cant_copias);
                    }

                    return;
                }

                // The file output gets a fixed escape prefix before the body; the Bluetooth and
                // network outputs receive the body without it.
                body_pedido = "\u001B&k2S" + body_pedido;
                Utiles.writeToSDFile(body_pedido, filename, cant_copias, context);

            }

        }catch (Exception e){
            Utils.debug(TAG,e.toString());
        }
    }

    /**
     * One installment: its running number across all detail rows, its amount, and its due date as
     * dd/MM/yyyy text.
     */
    static class Cuota{
        int numero = 0;
        double importe = 0.0;
        String fecha = "";
    }

    /**
     * The open database is closed before its file is replaced. It is then reopened and run through
     * verificarBase so an older backup is brought up to the current version, and the parameters
     * are reread from it. The database is reopened even when the restore fails; the result says
     * whether the backup was copied.
     */
    public static boolean restaurarBaseDatos(String path_backup_db, Context context){

        db.close();
        String path_db_actual = context.getDatabasePath("ntmobpedidos").toString();
        boolean restaurada = Utiles.restoreDB(path_db_actual,path_backup_db);
        if(restaurada) Utils.debug(TAG,"Se restauró correctamente el backtup de la base de datos");

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        verificarBase(context);

        General.param.leerParametros();
        return restaurada;
    }

    /**
     * Builds the printable receipt from its recibo_enc header with the client's data, the four
     * payment amounts and their sum. Table 1 gets one row per cancelled document from recibo_det.
     * Returns "" when no header matches uuid or when a step throws.
     */
    public static String getStrRecibo(String uuid){
        Typs typ = new Typs();
        Cursor datos = null;

        try {
            String strsql = "select recibo_enc.*, gva14.razon_soci, gva14.domicilio, gva14.domicilio, gva14.localidad, " +
                    "gva14.telefono_1, gva14.telefono_2 " +
                    " from recibo_enc " +
                    " left join gva14 on recibo_enc.cod_client = gva14.cod_client" +
                    " where recibo_enc.uuid = ?";

            datos = General.db.rawQuery(strsql, new String[]{String.valueOf(uuid)});
            if (datos.moveToNext()) {

                String[] lineas_typ = General.param.typ_recibo.split("\r\n");
                for (int i = 0; i < lineas_typ.length; i++) {
                    typ.addLine(lineas_typ[i]);
                }

                typ.addValue("@NR", datos.getString(datos.getColumnIndex("n_comp")));
                typ.addValue("@FP", datos.getString(datos.getColumnIndex("fecha")));
                typ.addValue("@NV", General.param.cod_vended);
                typ.addValue("@CC", datos.getString(datos.getColumnIndex("cod_client")));
                typ.addValue("@RS", datos.getString(datos.getColumnIndex("razon_soci")));
                typ.addValue("@DM", datos.getString(datos.getColumnIndex("domicilio")));
                typ.addValue("@CP", "");
                typ.addValue("@LO", datos.getString(datos.getColumnIndex("localidad")));
                typ.addValue("@OB", datos.getString(datos.getColumnIndex("observacion")));
                typ.addValue("@FN", datos.getString(datos.getColumnIndex("telefono_1")));
                typ.addValue("@FX", datos.getString(datos.getColumnIndex("telefono_2")));

                typ.addValue("@L1", datos.getString(datos.getColumnIndex("leyenda_1")));
                typ.addValue("@L2", datos.getString(datos.getColumnIndex("leyenda_2")));
                typ.addValue("@L3", datos.getString(datos.getColumnIndex("leyenda_3")));
                typ.addValue("@L4", datos.getString(datos.getColumnIndex("leyenda_4")));
                typ.addValue("@L5", datos.getString(datos.getColumnIndex("leyenda_5")));

                double efectivo = datos.getDouble(datos.getColumnIndex("efectivo"));
                double cheque = datos.getDouble(datos.getColumnIndex("cheque"));
                double fondo1 = datos.getDouble(datos.getColumnIndex("cuenta_fondo1"));
                double fondo2 = datos.getDouble(datos.getColumnIndex("cuenta_fondo2"));
                // The receipt total is the sum of the four payment columns: 100 in cash, 50 by
                // cheque and 25 in fondo2 give 175.
                double total_rec = efectivo + cheque + fondo1 + fondo2;

                typ.addValue("@EF", Utiles.FormatoMoneda(efectivo, General.param.decimales_tot));
                typ.addValue("@CH", Utiles.FormatoMoneda(cheque, General.param.decimales_tot));
                typ.addValue("@F1", Utiles.FormatoMoneda(fondo1, General.param.decimales_tot));
                typ.addValue("@F2", Utiles.FormatoMoneda(fondo2, General.param.decimales_tot));
                typ.addValue("@TT", Utiles.FormatoMoneda(total_rec, General.param.decimales_tot));

                datos.close();

                // Detail rows are read in renglon order and numbered from 0 in table 1, whatever
                // their stored renglon is.
                strsql = "select * from recibo_det where uuid = ? order by renglon";

                datos = General.db.rawQuery(strsql, new String[]{String.valueOf(uuid)});
                datos.moveToFirst();
                int renglon = 0;
                // tabla 1: comprobantes cancelados
                while (datos.isAfterLast() == false) {
                    double saldo = datos.getDouble(datos.getColumnIndex("saldo"));
                    typ.addValue(1, renglon, "@TC", datos.getString(datos.getColumnIndex("t_comp")));
                    typ.addValue(1, renglon, "@NC", datos.getString(datos.getColumnIndex("n_comp")));
                    typ.addValue(1, renglon, "@VT", datos.getString(datos.getColumnIndex("fecha_vto")));
                    typ.addValue(1, renglon, "@SA", Utiles.FormatoMoneda(saldo, General.param.decimales_tot));
                    renglon++;
                    datos.moveToNext();
                }

                datos.close();
                return typ.printTyp();

            }

        }catch (Exception e){
            Utils.debug(TAG,e.toString());
        } finally {
            if (datos != null) datos.close();
        }

        return "";
    }

    /**
     * Receipts go to the Bluetooth printer when printer_model is "1" and it is connected,
     * otherwise to a text file. There is no network route here and no signature.
     */
    public static void imprimirRecibo(String uuid, Context context){
        try {
            int cant_copias = General.param.copias_recibo;
            String filename = "recibo_" + uuid + ".txt";

            String body_recibo = getStrRecibo(uuid);

            if (General.param.printer_model.equals("1")) {
                if (General.printer_bt.isConnected()) {
                    General.printer_bt.print(body_recibo, cant_copias);
                    return;
                }
            }

            body_recibo = "\u001B&k2S" + body_recibo;
            Utiles.writeToSDFile(body_recibo, filename, cant_copias, context);

        }catch (Exception e){
            Utils.debug(TAG,e.toString());
        }
    }

    /**
     * Builds the order text and turns it into a PDF with the stored signature, if any. The file
     * name and background are chosen by document type.
     */
    public static void pdfPedido(int pedido, Context context){

        String body_pedido = getStrPedido(pedido);

        String[] lineas_pdf = body_pedido.split("\n");
        String body_pdf = "";
        for(int i=0;i<lineas_pdf.length;i++){
            String linea = lineas_pdf[i];
            // Lines made only of @NORMAL, @NEGRITA or @TITULO are dropped; a marker that shares
            // its line with other text stays.
            if(!linea.equals("@NORMAL") && !linea.equals("@NEGRITA") && !linea.equals("@TITULO")){
                body_pdf = body_pdf  + linea + "\n";
            }
        }

        body_pdf = body_pdf.trim();

        String filename = "pedido_" + pedido + ".pdf";
        String background = "";

        // As in imprimirPedido, the quotation check runs last. Only quotations get a background
        // image.
        String strexiste = "select count(*) as TT from gva21 where remito = 1 and gva21.nro_pedido = " + pedido;
        if(Utils.maxCodigo(strexiste)>0){
            filename =  "remito_" + pedido + ".pdf";
        }

        strexiste = "select count(*) as TT from gva21 where cotizacion = 1 and gva21.nro_pedido = " + pedido;
        if(Utils.maxCodigo(strexiste)>0){
            filename =  "cotiza_" + pedido + ".pdf";
            background = "fondo_cotizacion.png";
        }

        General.firma = null;
        String encoded_firma = Utils.getDescripcion("select firma from gva21_da where nro_pedido = " + pedido);
        if(!encoded_firma.equals("")){
            General.firma = Base64.decode(encoded_firma, Base64.DEFAULT);
        }

        Utiles.makePDF(body_pdf,filename,background,General.firma,context);

    }

    /**
     * Receipts become a PDF named by uuid, with no background and no signature; a failure is only
     * logged.
     */
    public static void pdfRecibo(String uuid, Context context){

        try {
            String str_recibo = getStrRecibo(uuid);
            String filename = "recibo_" + uuid + ".pdf";
            String background = "";

            Utiles.makePDF(str_recibo,filename,background,null,context);
        }catch (Exception e){
            Utils.debug(TAG,e.toString());
        }
    }

    /**
     * Loads a client into the shared current-client fields and picks the price list. It always
     * returns true, even when the client is missing or disabled; the name fields then stay empty
     * and cond_vta keeps its previous value.
     */
    public static boolean setDatosCliente(String cod_cliente){

        General.cod_client = "";
        General.razon_soci = "";
        General.domicilio = "";
        General.lista_cliente = 0;

        /** LECTURA LOCAL
         *
         */
        String strsql = "select * from gva14 where cod_client = ?";
        // cod_cliente is bound as a parameter, and only the first matching row is read.
        Cursor datosclie = db.rawQuery(strsql,new String[]{String.valueOf(cod_cliente)});
        // los clientes inhabilitados no cargan sus datos
        if(datosclie.moveToNext() && datosclie.getInt(datosclie.getColumnIndex("inhabilitado")) != 1){
            General.cod_client = datosclie.getString(datosclie.getColumnIndex("cod_client"));
            General.razon_soci = datosclie.getString(datosclie.getColumnIndex("razon_soci"));
            General.domicilio = datosclie.getString(datosclie.getColumnIndex("domicilio")) + " " +
                    datosclie.getString(datosclie.getColumnIndex("localidad"));
            General.lista_cliente = datosclie.getInt(datosclie.getColumnIndex("nro_lista"));
            General.cond_vta = datosclie.getInt(datosclie.getColumnIndex("cond_vta"));

            // A profile whose cond_def is "O" replaces the client's sale condition with the
            // profile's d_cond_ven.
            if(usar_perfil &&  General.perfil.getString("cond_def").equals("O")){
                General.cond_vta = General.perfil.getInt("d_cond_ven");
            }
        }
        datosclie.close();

        // Price list choice, for a client on list 3 and param.lista_precio 5. With
        // lista_precio_cliente 0 the order uses list 5; otherwise it keeps list 3. A client with
        // list 0, or no client loaded, falls back to list 5.
        if(General.param.lista_precio > 0 && General.param.lista_precio_cliente == 0){
            General.lista_cliente = General.param.lista_precio;
        }

        if(General.lista_cliente == 0){
            General.lista_cliente = General.param.lista_precio;
        }

        return true;
    }

    /**
     * Starts a new document for a client. It loads the client, stores the remito and cotizacion
     * flags, resets nro_pedido to 0 and opens the Pedido screen. setDatosCliente returns true in
     * every case, so the screen opens even for an unknown client.
     */
    public static void ingresoComprobante(Context context, String cod_cliente, int remito, int cotizacion){
        //PEDIDO
        boolean result = setDatosCliente(cod_cliente);
        if(result) {
            General.remito = remito;
            General.cotizacion = cotizacion;
            General.nro_pedido = 0;
            context.startActivity(new Intent(context, Pedido.class));
        }
    }

    /**
     * Splits total_pedido into installments from the gva01_det rows of one sale condition. Returns
     * how many installments were made, or 0 if anything throws.
     */
    static int getCuotas(int cond_vta,double total_pedido, String fecha_pedi) {
        // A new list replaces cuotas on each call, so a condition with no detail rows leaves it
        // empty and returns 0.
        cuotas = new ArrayList<Cuota>();
        try{
            Calendar calendario = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

            String sql = "select * " +
                    " from gva01_det" +
                    " where cond_vta = " + cond_vta +
                    " order by n_renglon, a_vencer";
            Cursor cursor_det = General.db.rawQuery(sql, null);
            cursor_det.moveToFirst();

            int nro_cuota = 1;

            while (!cursor_det.isAfterLast()) {
                int a_vencer = cursor_det.getInt(cursor_det.getColumnIndex("a_vencer"));
                double porc_monto = cursor_det.getDouble(cursor_det.getColumnIndex("porc_monto"));
                int cant_cuota = cursor_det.getInt(cursor_det.getColumnIndex("cant_cuota"));
                // Each row gives porc_monto percent of the total, shared equally by its cant_cuota
                // installments. Example: 100 percent in 3 installments of a 300 total gives 100
                // each.
                double imp_cuotas = ((porc_monto / cant_cuota) / 100) * total_pedido;

                // The date restarts from fecha_pedi for every detail row, while nro_cuota keeps
                // counting across rows. fecha_pedi must be in dd/MM/yyyy.
                Date date_vencim = dateFormat.parse(fecha_pedi);

                for (int x = 1; x <= cant_cuota; x++) {
                    // Each installment adds a_vencer days to the previous due date. With a_vencer
                    // 30 and three installments, they fall due 30, 60 and 90 days after
                    // fecha_pedi.
                    calendario.setTime(date_vencim);
                    calendario.add(Calendar.DATE, a_vencer);
                    date_vencim = calendario.getTime();

                    Cuota c = new Cuota();
                    c.importe = imp_cuotas;
                    c.numero = nro_cuota;
                    c.fecha = dateFormat.format(date_vencim);
                    cuotas.add(c);
                    nro_cuota = nro_cuota + 1;
                }

                cursor_det.moveToNext();
            }

            cursor_det.close();

            return cuotas.size();

        } catch (Exception e) {
            Utils.debug(TAG,"error getCuotas: " + e.toString());
            return 0;
        }
    }

    /**
     * Header and detail rows are deleted by separate statements with no transaction. BORRAR_TODOS
     * empties both tables; any other tipo deletes only the rows for uuid.
     */
    public static void borrarRecibos(int tipo, String uuid){
        if(tipo==BORRAR_TODOS){
            db.execSQL("delete from recibo_enc");
            db.execSQL("delete from recibo_det");
        }else{
            db.execSQL("delete from recibo_enc where uuid = ?", new Object[]{uuid});
            db.execSQL("delete from recibo_det where uuid = ?", new Object[]{uuid});
        }
    }

    /**
     * Shows a signature pad and reports through the handler. firma is cleared first, so after
     * FIRMA_ERROR it is null and after FIRMA_OK it holds the saved drawing.
     */
    public static void getFirma(final Handler handler, final Context context){
        General.firma = null;

        /** Elementos del layout */
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View mView = layoutInflaterAndroid.inflate(R.layout.dlg_finger_paint, null);

        /** Crear un alertdialog */
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(mView);
        alertDialogBuilder.setTitle("Ingrese su Firma");

        // The dialog is created before the listeners so that they can dismiss it. It stays
        // cancelable, and closing it with the back key sends no message.
        final AlertDialog alertDialog= alertDialogBuilder.create();
        final CustomDrawingView dv = (CustomDrawingView) mView.findViewById(R.id.dv);
        Button btClear = (Button)mView.findViewById(R.id.clear);
        Button btAccept = (Button)mView.findViewById(R.id.accept);
        Button btCancel = (Button)mView.findViewById(R.id.cancel);

        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing only wipes the pad; the dialog stays open.
                dv.clearDrawing();
            }
        });

        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                General.firma = dv.saveDrawing();
                if(General.firma!=null){
                    handler.sendEmptyMessage(General.FIRMA_OK);
                }else {
                    handler.sendEmptyMessage(General.FIRMA_ERROR);
                }
                alertDialog.dismiss();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(General.FIRMA_ERROR);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

}
