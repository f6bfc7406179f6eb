/*
 * Imports master data from a server over a TCP connection into the local SQLite database. Tapping
 * the sync button picks the local or remote server from the spinner and starts a worker thread.
 * That thread opens a TCPConn, loads server parameters with getDatos and, only if they are saved,
 * runs grabarDatos, which imports each table in a fixed order through grabarDatosJSON. With the
 * offline checkbox ticked, each table is instead downloaded to a temp file and queued in tmpfiles,
 * and grabarTmp writes those files to the database after the connection is closed. The worker
 * reports through the shared strings dlg_titulo, info and errores, which the handler shows on the
 * UI thread; collected errors are sent back to the server at the end.
 */
package com.ralsadex.mobpedidos;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public
class Sync extends AppCompatActivity implements View.OnClickListener {

    static final String TAG = "SYNC";

    /**
     * Accumulates error text with stack traces across a run; if non-empty when the worker
     * finishes, it is sent to the server through SyncBase.sendErrores.
     */
    String errores;
    ProgressDialog dialog;
    EditText etLog;

    Button btnSync;

    CheckBox opOffLine;
    Spinner spConexion;

    /**
     * User-facing result lines, one per table or check, reset at the start of each run and shown
     * in etLog when the handler gets UPDATE_INFO.
     */
    String info;
    String server_name = "";

    /**
     * Message codes the worker thread posts to handler; they are kept apart from
     * General.CLAVE_GENERAL_CORRECTA, which the same handler receives.
     */
    static final int UPDATE_INFO = 1001;
    static final int UPDATE_DLG_TITLE = 1002;

    /**
     * Written by the worker thread just before it posts UPDATE_DLG_TITLE, so the handler shows the
     * latest step text.
     */
    String dlg_titulo = "";
    /**
     * These voucher counters, like the other fields down to zonas, are filled from
     * SyncBase.remote_param in getDatos.
     */
    int talonario_comp;
    int proximo_comp;
    int talonario_remito;
    int proximo_remito;
    int talonario_recibo;
    /**
     * Starts as "0", and getDatos puts "0" back whenever the server sends an empty value.
     */
    String talonarios_recibo = "0";
    int proximo_recibo;
    int talonario_cotizacion;
    int proximo_cotizacion;
    /**
     * Set by getDatos; when it is 1, grabarDatos also imports the ctacte table.
     */
    int cobranza;
    int inhabilitado;
    int crm;
    String deposito;
    String unidad_medida_2;

    /**
     * One connection shared by getDatos and every import method during a run; created and closed
     * inside the worker thread.
     */
    TCPConn tcp;
    boolean conexion_local = true;

    int server_port = 0;

    String campo_formula_cantidad, cod_perfil_ventas, campo_dias_ctacte, zonas;

    int cliente_vendedor;

    String tabla_gva14;
    String tabla_sta11;
    Context context;

    /**
     * Tables downloaded in offline mode and waiting for grabarTmp; cleared at the start of each
     * run so files from an earlier run are not written again.
     */
    ArrayList<Table> tmpfiles = new ArrayList<>();

    /**
     * Created during field setup on the UI thread, so these updates run on that thread even when
     * the worker thread posts them.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_INFO:
                    // After a run, shows the full log and calls iniciarPantalla, which also clears
                    // General.sincronizando_datos and repeats the pending-voucher warning.
                    etLog.setText(info);
                    iniciarPantalla();
                    break;

                case UPDATE_DLG_TITLE:
                    dialog.setMessage(dlg_titulo);
                    // Progress is set back to zero for each new step; the import methods then set
                    // their own maximum.
                    dialog.setProgress(0);
                    dialog.setMax(0);
                    break;

                // Posted by General.getClaveGeneral, started from the options menu, once the
                // general password is accepted; it opens the parameters screen.
                case General.CLAVE_GENERAL_CORRECTA:
                    startActivity(new Intent(context, Parametros.class));
                    break;
            }
            return true;
        }
    });

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_v2);

        Utiles.setActivityTitle(this, "Importar Datos");

        context = this;


        // The spinner's keys decide which server syncDatos uses: "LOCAL" picks servidor/puerto and
        // any other key picks the remote pair.
        spConexion = findViewById(R.id.cboConexion);
        List<RegSpinner> lConexion = new ArrayList<>();
        lConexion.add(new RegSpinner("Conexion Local", "LOCAL"));
        // The remote choice is only offered when a remote server name is set and its port is above
        // zero; local is always entry 0 and is selected by default.
        if (!General.param.servidor_remoto.equals("") && General.param.puerto_remoto > 0) {
            lConexion.add(new RegSpinner("Conexion Remota", "REMOTO"));
        }
        ArrayAdapter<RegSpinner> adapterPR = new ArrayAdapter<RegSpinner>(spConexion.getContext(), android.R.layout.simple_spinner_item, lConexion);
        adapterPR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spConexion.setAdapter(adapterPR);
        spConexion.setSelection(0);


        btnSync = findViewById(R.id.btnSync);
        btnSync.setOnClickListener(this);

        etLog = findViewById(R.id.etLogSync);
        etLog.setFocusable(false);
        etLog.setText("");

        opOffLine = findViewById(R.id.opOffLine);

        // Locking orientation keeps the activity from being recreated on rotation while the worker
        // thread still uses its dialog and views.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        iniciarPantalla();
    }

    public
    void iniciarPantalla() {

        dlg_titulo = "";

        // Clears the busy flag, so when called from UPDATE_INFO it also ends a run whose
        // connection never opened.
        General.sincronizando_datos = false;
        // Same check grabarDatos uses before reloading gva43: any gva21 or recibo_enc row with
        // estado 0 blocks the talonario import, so the user is warned up front.
        if ((Utils.maxCodigo("select count(*) as TT from gva21 where estado = 0") > 0)
                || (Utils.maxCodigo("select count(*) as tt from recibo_enc where estado = 0") > 0)) {
            Utiles.showMessage(this, "Existen comprobantes sin exportar. NO se sincronizaran Talonarios.");
        }
    }

    @Override
    public
    void onClick(View v) {
        if (v == btnSync) {
            // Ignores taps while a run is in progress; syncDatos repeats the check.
            if (General.sincronizando_datos)
                return;

            Sync.this.syncDatos();
        }
    }

    @Override
    protected
    void onResume() {
        super.onResume();
    }

    private
    void syncDatos() {

        if (General.sincronizando_datos)
            return;

        // Set on the UI thread before the worker starts, so a second tap returns early even before
        // the thread runs.
        General.sincronizando_datos = true;

        RegSpinner conexion = (RegSpinner) spConexion.getSelectedItem();

        conexion_local = conexion.key.equals("LOCAL");
        if (conexion_local) {
            server_name = General.param.servidor;
            server_port = General.param.puerto;
        } else {
            server_name = General.param.servidor_remoto;
            server_port = General.param.puerto_remoto;
        }

        info = "";
        errores = "";

        dialog = new ProgressDialog(Sync.this);
        // The dialog cannot be dismissed; only the worker's dialog.cancel() closes it.
        dialog.setCancelable(false);
        dialog.setMessage("Importar");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();

        Thread sync = new Thread() {
            public
            void run() {

                tmpfiles.clear();

                dlg_titulo = "Conectando con Servidor ...";
                handler.sendEmptyMessage(UPDATE_DLG_TITLE);

                tcp = new TCPConn(server_name, server_port, context);
                // If the connection fails, nothing is imported and only the temp-file, error and
                // final steps below run.
                if (tcp.IsOpen) {

                    dlg_titulo = "Validando Registro ...";
                    handler.sendEmptyMessage(UPDATE_DLG_TITLE);

                    // Tables are imported only when getDatos saved the server parameters, because
                    // grabarDatos depends on remote_param and on fields such as cobranza set
                    // there.
                    if (getDatos()) {
                        dlg_titulo = "Importando datos ...";
                        handler.sendEmptyMessage(UPDATE_DLG_TITLE);

                        grabarDatos();
                    }

                    General.sincronizando_datos = false;
                    tcp.close();
                }

                // Offline downloads are written only after the TCP connection has been closed;
                // each table is then written from its temp file.
                if (tmpfiles.size() > 0) {
                    if (grabarTmp()){
                        Utils.debug(TAG, "Grabar TMP OK");
                    }
                }
                General.setPerfil();

                // Errors are sent over a new connection to the same server, whether or not the
                // import connection opened.
                if (!errores.equals(""))
                    SyncBase.sendErrores(server_name, server_port, errores, context);


                dialog.cancel();

                handler.sendEmptyMessage(UPDATE_INFO);
            }

        };
        sync.start();

        // Runs right after the thread starts, while info is still empty, so it clears the log; the
        // final text arrives with UPDATE_INFO.
        etLog.setText(info);
    }

    /**
     * Imports the tables in a fixed order, each replacing its local contents. Seller-bound data
     * (clients, account, articles, kits, prices) loads only when the seller check passes: if the
     * server sends cod_vended, the local one must equal it (server "12", local "12" passes, local
     * "7" fails); if the server sends none, the local one must be non-empty. Lists, conditions,
     * families, transports, depots and the rest load either way.
     */
    private void grabarDatos() {

        try  {

            // Vendedor
            grabarDatosJSON("Vendedores", "gva23", "/vendedores");

            // VALIDA VERDADERO
            if (!SyncBase.remote_param.cod_vended.equals("") ? General.param.cod_vended.equals(SyncBase.remote_param.cod_vended) : !General.param.cod_vended.equals("")) {

                // Clientes
                String sq = "select count(*) as tt from gva14 where estado in ('N', 'M') ";
                // Clients are reloaded only when no local gva14 row has estado 'N' or 'M', since
                // the reload deletes every row of the table first.
                if (Utils.maxCodigo(sq) == 0){
                    grabarDatosJSON("Clientes", "gva14", "/clientes");
                }else{
                    info += "Incorrecto Clientes.\n Existen Clientes Nuevos y/o Modificados\n Debe Exportarlos antes de sincronizar\n";
                }

                // cobranza comes from the server parameters read in getDatos.
                if(cobranza == 1) {
                    grabarDatosJSON("Cuenta Corriente", "ctacte", "/cuenta_corriente");
                }

                // Artículos
                grabarDatosJSON("Artículos", "sta11", "/articulos");

                // Kit
                grabarDatosJSON("Kit", "sta03", "/articulos_kit");

                // Precios
                grabarDatosJSON("Precios", "gva17", "/precios");
            } else {
                // Only the seller-bound tables are skipped; the imports below still run.
                info += "Vendedor Inválido o sin Parametrizar." +
                        "\n Debe parametrizar Vendedor y luego volver a sincronizar.\n";
            }

            // Listas
            grabarDatosJSON("Listas", "gva10", "/listas_precios");

            // Condicion de Ventas
            grabarDatosJSON("Condición Venta", "gva01", "/condicion_ventas");

            // Condicion de Ventas - Renglones Dto
            grabarDatosJSON("Condición Venta - Renglones", "gva01_det", "/renglon_condicion_venta");

            // Familias y Grupos
            grabarDatosJSON("Familias y Grupos", "sta29", "/familia_grupos");

            // Transporte
            grabarDatosJSON("Transporte", "gva24", "/transportes");

            // Depositos
            grabarDatosJSON("Depósitos", "sta22", "/depositos");

            // Perfil ventas
            grabarDatosJSON("Perfil Ventas", "gva51", "/perfil_ventas");

            String sq = "select count(*) as TT from gva21 where estado = 0";
            String sq2 = "select count(*) as tt from recibo_enc where estado = 0";

            // Talonarios are reloaded only with no gva21 or recibo_enc rows at estado 0, the same
            // check iniciarPantalla warns about.
            if (Utils.maxCodigo(sq) == 0 && Utils.maxCodigo(sq2) == 0) {
                // Talonarios
                grabarDatosJSON("Talonarios", "gva43", "/talonarios");

                // Each talonario sent with the server parameters sets proximo on the gva43 row
                // with the same comprob and talonario.
                if (SyncBase.remote_param.talonarios != null) {
                    for (int i=0; i < SyncBase.remote_param.talonarios.size(); i++){
                        sq = "update gva43 set proximo = ? where comprob = ?  and talonario = ?";

                        General.db.execSQL(sq, new Object[]{
                                SyncBase.remote_param.talonarios.get(i).proximo,
                                SyncBase.remote_param.talonarios.get(i).comprob,
                                SyncBase.remote_param.talonarios.get(i).talonario});
                    }
                }

            } else {
                info += "Talonarios [Error] \nExisten Comprobantes Pendientes de Exportar\n";
            }

            // Provincia
            grabarDatosJSON("Provincias", "gva18", "/provincias");

            // Zonas
            grabarDatosJSON("Zonas", "gva05", "/zonas");

            // Saldo Stock
            grabarDatosJSON("Saldo Stock", "sta19", "/saldos_stock");

        } catch (Exception ee) {
            // Each grabarDatosJSON call catches its own errors, so this catch only covers the
            // count queries and the gva43 updates; tables already imported stay in place.
            Utils.debug(TAG, Log.getStackTraceString(ee));
        }
    }

    /**
     * Offline variant of grabarDatosJSON. It sends an SQL_JSON_TEMP request and expects
     * "SQL_JSON_TEMP_OK", then a header message, then the table body read by tcp.readMsgTmp. The
     * header is queued in tmpfiles with the table name for grabarTmp, which reads temp_<tabla>.txt
     * with one JSON row per line. It returns true even when the connection is closed or the reply
     * differs; only an exception gives false.
     */
    boolean grabarDatosTmpJSON(String titulo, String tabla, String endPoint){
        try {
            dlg_titulo = "Importando " + titulo;
            dialog.setMax(0);
            dialog.setProgress(0);

            handler.sendEmptyMessage(UPDATE_DLG_TITLE);

            String msg;

            if (tcp.IsOpen) {
                msg = Utils.getMsgJSON("SQL_JSON_TEMP", endPoint, Main.rd.android_id, context);
                if (tcp.sendMsg(msg)) {
                    msg = tcp.readMsg();
                    if (msg.equals("SQL_JSON_TEMP_OK")) {
                        msg = tcp.readMsg();
                        if (tcp.readMsgTmp(tabla)) {
                            tmpfiles.add(new Table(titulo, tabla, msg));
                        } else {
                            Utils.debug(TAG, "readMsgTmp ERROR");
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            errores += "Actualización " + titulo + " - Error Grabar Datos JSON: " + trace + "\n" + endPoint + "\n";
            info += "Actualización " + titulo + " Incorrecta\n";

            Utils.debug("Error connection", trace);
            return false;
        }
    }

    /**
     * Writes every queued offline table. Each header gives RecordCount, used as the progress
     * maximum, and the Columns list; each line of the temp file becomes one inserted row.
     */
    boolean grabarTmp(){
        try{

            for (int k = 0; k < tmpfiles.size(); k++) {

                Table t = tmpfiles.get(k);

                dlg_titulo = "Grabando " + t.titulo;
                handler.sendEmptyMessage(UPDATE_DLG_TITLE);

                JSONObject json;
                JSONArray Cols ;
                String valor;

                json = new JSONObject(t.cabecera);
                int RecordCount = json.getInt("RecordCount");

                dialog.setMax(RecordCount);
                dialog.setProgress(0);

                Cols = json.getJSONArray("Columns");

                File file  = new File(getFilesDir(), "temp_" + t.tabla + ".txt");

                // The delete runs inside the transaction, so a failed row ends it without
                // setTransactionSuccessful and the table's old rows are kept.
                General.db.beginTransaction();
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                    General.db.delete(t.tabla, null, null);

                    String line;
                    int i = 0;
                    while ((line=br.readLine())!=null){
                        dialog.setProgress(i++);

                        JSONObject row = new JSONObject(line);

                        // COLUMNS
                        ContentValues c = new ContentValues();
                        for (int ii = 0; ii < Cols.length(); ii++) {
                            JSONObject columna = Cols.getJSONObject(ii);

                            String DisplayName = columna.getString("DisplayName");
                            String FieldNo = columna.getString("FieldNo");
                            String DataType = columna.getString("DataType");

                            // Blob columns hold Base64 text and are stored as decoded bytes; any
                            // other value is stored as a string, and a field missing from the row
                            // is stored as "".
                            if (DataType.equals("blob")) {
                                byte[] data = Base64.decode(row.getString(FieldNo), Base64.DEFAULT);
                                c.put(DisplayName, data);
                            } else {
                                valor = "";
                                try {
                                    valor = row.getString(FieldNo);
                                } catch (Exception e1) {
                                }
                                c.put(DisplayName, valor);
                            }
                        }
                        General.db.insert(t.tabla, null, c);

                    }
                    General.db.setTransactionSuccessful();
                    info += "Correcto " + t.titulo + " [ " + RecordCount + " ]\n";

                } catch(Exception ex){
                    String trace = Log.getStackTraceString(ex);
                    errores += "Actualización " + t.titulo + " - Error Grabar Datos: " + trace + "\n";
                    info += "Actualización " + t.titulo + " Incorrecta\n";
                    Utils.debug(TAG, trace);
                } finally {
                    General.db.endTransaction();
                }

                // The temp file is deleted whether the table was written or not.
                file.delete();
            }

            // Returns false only when something outside the per-table try fails, such as a bad
            // header; the tables after it are then not written.
            dialog.setProgress(0);
            return true;

        }catch(Exception e){
            Utils.debug("Error connection", Log.getStackTraceString(e) );
        }

        return false;
    }

    /**
     * Online import of one table. It sends SYNC_ENDPOINT with the endpoint, reads a header holding
     * RecordCount, Rows4Page and Columns, then reads page messages, each with a "rows" array,
     * until "SQL_JSON_END". All rows are inserted in one transaction after the table is emptied.
     * With the offline checkbox ticked, the work goes to grabarDatosTmpJSON.
     */
    boolean grabarDatosJSON(String titulo, String tabla, String endPoint) {

        if (opOffLine.isChecked()) {
            return grabarDatosTmpJSON(titulo, tabla, endPoint);
        }

        try {

            dlg_titulo = "Importando " + titulo;
            handler.sendEmptyMessage(UPDATE_DLG_TITLE);

            String msg;
            String valor;
            int RecordCount = 0;

            JSONArray rows;
            JSONObject json;
            JSONArray Cols;

            if (tcp.IsOpen) {
                msg = Utils.getMsgJSON("SYNC_ENDPOINT", endPoint, Main.rd.android_id, context);

                if (tcp.sendMsg(msg)) {
                    msg = tcp.readMsg();

                    json = new JSONObject(msg);

                    RecordCount = json.getInt("RecordCount");
                    int Rows4Page = json.getInt("Rows4Page");
                    // Page count is the record count divided by rows per page, rounded up: 250
                    // records at 100 per page give ceil(2.5) = 3 pages for the progress bar.
                    int Pages = (int) Math.ceil((double) RecordCount / Rows4Page);

                    dialog.setMax(Pages);
                    dialog.setProgress(0);

                    Cols = json.getJSONArray("Columns");

                    // Deleting and inserting share one transaction; if any step throws, the catch
                    // ends it without success and the previous rows stay.
                    General.db.beginTransaction();
                    General.db.delete(tabla, null, null);

                    int pagina = 0;
                    while (true) {
                        msg = tcp.readMsg();

                        // The end marker is checked before parsing, since it is not JSON.
                        if (msg.equals("SQL_JSON_END"))
                            break;

                        dialog.setProgress(pagina++);
                        json = new JSONObject(msg);
                        rows = json.getJSONArray("rows");

                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);

                            // COLUMNS
                            ContentValues c = new ContentValues();
                            for (int ii = 0; ii < Cols.length(); ii++) {
                                JSONObject columna = Cols.getJSONObject(ii);

                                String DisplayName = columna.getString("DisplayName");
                                // A column's row field defaults to its DisplayName and is replaced
                                // by FieldNo only when the header gives a non-null FieldNo (isNull
                                // is also true for a missing key).
                                String FieldNo = columna.getString("DisplayName");

                                if (!columna.isNull("FieldNo"))
                                    FieldNo = columna.getString("FieldNo");

                                String DataType = columna.getString("DataType");

                                if (DataType.equals("blob")) {
                                    byte[] data = Base64.decode(row.getString(FieldNo), Base64.DEFAULT);
                                    c.put(DisplayName, data);
                                } else {
                                    valor = "";
                                    try {
                                        // A field missing from the row is stored as "".
                                        valor = row.getString(FieldNo);
                                    } catch (Exception e) {
                                    }
                                    c.put(DisplayName, valor);

                                }
                            }
                            General.db.insert(tabla, null, c);
                        }
                    }
                    General.db.setTransactionSuccessful();
                    General.db.endTransaction();
                }
            }
            // RecordCount stays 0 when the connection is closed or the request cannot be sent, so
            // the log then shows the table with [ 0 ].
            info += titulo + " [ " + RecordCount + " ]\n";
            dialog.setProgress(0);

            return true;
        } catch (Exception e) {
            // Ends an open transaction without marking success, rolling back the delete and any
            // inserted rows.
            if (General.db.inTransaction())
                General.db.endTransaction();
            String trace = Log.getStackTraceString(e);
            errores += "Actualización " + titulo + " - Error Grabar Datos JSON: " + trace + "\n" + endPoint + "\n";
            info += "Actualización " + titulo + " Incorrecta\n";

            Utils.debug("Error connection", trace);
            return false;
        }
    }

    /**
     * Asks the server for its parameters through SyncBase, copies them into General.param and into
     * this activity's fields, and saves them. It returns the result of grabarParametros, or false
     * when the server fetch fails or anything throws, including a null string that gets trimmed
     * below.
     */
    private boolean getDatos() {

        boolean r = false;

        try {

            if (SyncBase.getDatosServidorJSON(tcp, context)){
                General.param.familia = SyncBase.remote_param.familia;
                General.param.precio_con_iva = SyncBase.remote_param.precio_con_iva;
                General.param.cotiza = SyncBase.remote_param.cotiza;
                General.param.typ_pedido = SyncBase.remote_param.typ;
                General.param.typ_remito = SyncBase.remote_param.typ_remito;
                General.param.typ_recibo = SyncBase.remote_param.typ_recibo;
                General.param.copias_pedido = SyncBase.remote_param.copias_pedido;
                General.param.copias_remito = SyncBase.remote_param.copias_remito;
                General.param.copias_recibo = SyncBase.remote_param.copias_recibo;
                General.param.lista_precio = SyncBase.remote_param.lista_precio;
                General.param.decimales_tot = SyncBase.remote_param.decimales_tot;
                General.param.decimales_imp = SyncBase.remote_param.decimales_imp;
                General.param.decimales_cnt = SyncBase.remote_param.decimales_cnt;
                General.param.ocacional = SyncBase.remote_param.ocacional;

                General.param.valida_limite_credito_pedido = SyncBase.remote_param.valida_limite_credito_pedido;

                General.param.recibo_a_cuenta = SyncBase.remote_param.recibo_a_cuenta;

                General.param.lista_precio_cliente = SyncBase.remote_param.lista_precio_cliente;

                General.param.listas_vendedor = SyncBase.remote_param.listas;
                General.param.typ_cotizacion = SyncBase.remote_param.typ_cotizacion;
                General.param.copias_cotizacion = SyncBase.remote_param.copias_cotizacion;
                General.param.cotizacion = SyncBase.remote_param.cotizacion;
                General.param.mantiene_comp = SyncBase.remote_param.mantiene_comp;
                General.param.kit = SyncBase.remote_param.kit;
                General.param.exige_firma = SyncBase.remote_param.exige_firma;
                General.param.cuenta_fondo1_desc = SyncBase.remote_param.cuenta_fondo1_desc;
                General.param.cuenta_fondo2_desc = SyncBase.remote_param.cuenta_fondo2_desc;

                General.param.cliente_nuevo = SyncBase.remote_param.cliente_nuevo;
                General.param.recibo_edita_fecha = SyncBase.remote_param.recibo_edita_fecha;
                General.param.control_stock_negativo_pedido = SyncBase.remote_param.control_stock_negativo_pedido;

                deposito = SyncBase.remote_param.deposito;
                cliente_vendedor = SyncBase.remote_param.cliente_vendedor;

                tabla_gva14 = SyncBase.remote_param.tabla_gva14;
                tabla_sta11 = SyncBase.remote_param.tabla_sta11;

                cobranza = SyncBase.remote_param.cobranza;

                crm = SyncBase.remote_param.crm;

                inhabilitado = SyncBase.remote_param.inhabilitado;

                unidad_medida_2 = SyncBase.remote_param.unidad_medida_2;

                // trim on a null value throws, which the outer catch turns into a false result.
                campo_formula_cantidad = SyncBase.remote_param.campo_formula_cantidad.trim();

                cod_perfil_ventas = SyncBase.remote_param.cod_perfil_ventas.trim();

                campo_dias_ctacte = SyncBase.remote_param.campo_dias_ctacte;

                zonas = SyncBase.remote_param.zonas;

                talonario_remito = SyncBase.remote_param.talonario_remito;
                proximo_remito = SyncBase.remote_param.proximo_remito;

                talonario_recibo = SyncBase.remote_param.talonario_recibo;

                talonarios_recibo = SyncBase.remote_param.talonarios_recibo;
                // An empty list of receipt talonarios is stored as "0".
                if (talonarios_recibo.equals(""))
                    talonarios_recibo = "0";

                proximo_recibo = SyncBase.remote_param.proximo_recibo;

                talonario_comp = SyncBase.remote_param.talonario_comp;
                proximo_comp = SyncBase.remote_param.proximo_comp;

                talonario_cotizacion = SyncBase.remote_param.talonario_cotizacion;
                proximo_cotizacion = SyncBase.remote_param.proximo_cotizacion;

                // Clave de parametros recibida cifrada en hexadecimal
                if (!SyncBase.remote_param.clave_parametros.equals("")){
                    // The password arrives as hex text and is decrypted with Tea using the same
                    // fixed 16-byte key that SyncBase.sendErrores uses.
                    byte[] clave_cifrada = Utiles.hexToByteArray(SyncBase.remote_param.clave_parametros);
                    byte key[] =  "1234567890123456".getBytes();
                    byte[] clave_descifrada = new Tea(key).decrypt(clave_cifrada);

                    String newKey = new String (clave_descifrada);
                    // trim drops leading and trailing characters up to a space, which includes any
                    // zero bytes left in the decrypted block.
                    General.param.clave_parametros = newKey.trim();
                }else{
                    General.param.clave_parametros = "";
                }

                // Imagen de fondo de cotizacion recibida en Base64
                if (!SyncBase.remote_param.fondo_cotizacion.equals("")) {

                    // The quote background arrives as Base64 image data; it is decoded, re-encoded
                    // as a PNG and saved as fondo_cotizacion.png through Utiles.ByteToTmpFile.
                    byte[] imageAsBytes = Base64.decode(SyncBase.remote_param.fondo_cotizacion, Base64.DEFAULT);
                    if(imageAsBytes != null) {
                        try {
                            // decodeByteArray returns null for data it cannot decode, so compress
                            // then throws and the catch logs it without failing the parameter
                            // load.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            Utiles.ByteToTmpFile(stream, "fondo_cotizacion.png", context);
                        } catch(Exception e) {
                            Log.e("BMP", e.getMessage());
                        }
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                // Stamps the update as an eight-digit year, month and day string using the device
                // clock.
                General.param.fecha_actualiza = sdf.format(new Date());

                // Saving the parameters decides whether syncDatos goes on to import the tables.
                r = General.param.grabarParametros();
            }
        } catch (Exception e) {
            Utils.debug("Error connection", "" + e.getMessage() );
            return false;
        }

        return r;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sync_menu, menu);
        return true;
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {

        // Handle click on the menu
        int id = item.getItemId();

        // The parameters screen is only opened after the general password check, which answers
        // through handler with CLAVE_GENERAL_CORRECTA.
        if (id == R.id.menu_param) {
            General.getClaveGeneral(handler, this);
        }

        return true;
    }

    /**
     * One offline download waiting to be written: the title used in messages, the table name
     * (which also names the temp file) and the header JSON read from the server.
     */
    static class Table {
        String titulo;
        String tabla;
        String cabecera;

        Table(String titulo, String tabla, String cabecera) {
            this.titulo = titulo;
            this.tabla = tabla;
            this.cabecera = cabecera;
        }
    }
}
