/*
 * Uploads pending orders, receipts and follow-up (CRM) records stored in the local database to a
 * server over TCP. onCreate builds the connection selector and buttons, and iniciarPantalla
 * enables each button only when there are pending rows and the configured seller code exists. A
 * click takes the server and port from the selected connection and sets the shared
 * General.sincronizando_datos flag. It then shows a progress dialog and starts a worker thread.
 * The worker posts numbered messages to handler to change the dialog text, and ends with message
 * 0, which shows the accumulated info text and reruns iniciarPantalla, clearing the flag.
 */
package com.ralsadex.mobpedidos;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPedidos extends AppCompatActivity implements View.OnClickListener {

    Button btnSyncPedidos, btnSyncRecibos, btnSyncCRM;
    Spinner spConexion;

    EditText etLog;
    /**
     * info collects one result line per export and is shown in etLog when the worker finishes;
     * errores collects error text but nothing on this screen displays it; sql holds the last query
     * run.
     */
    String info, sql, errores;
    ProgressDialog dialog;
    /**
     * Filled from the server's parameters by getDatos; receipts are only exported when it equals
     * 1, and iniciarPantalla resets it to 0.
     */
    int cobranza;

    /**
     * These three are recomputed from the spinner at the start of every click and are then read by
     * the worker thread.
     */
    boolean conexion_local = true;
    String server_name = "";
    int server_port = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_pedidos);

        Utiles.setActivityTitle(this, "Exportar Datos");

        spConexion = findViewById(R.id.cboConexion);
        List<RegSpinner> items = new ArrayList<>();
        items.add(new RegSpinner("Conexion Local", "LOCAL"));
        // The remote entry is only offered when both a remote server name and a positive remote
        // port are configured; otherwise the spinner holds just the local entry.
        if(!General.param.servidor_remoto.equals("") && General.param.puerto_remoto > 0){
            items.add(new RegSpinner("Conexion Remota", "REMOTO"));
        }
        ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter(spConexion.getContext(), android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spConexion.setAdapter(dataAdapter);
        spConexion.setSelection(0);

        btnSyncPedidos = (Button) this.findViewById(R.id.btnSyncPedidos);
        btnSyncPedidos.setOnClickListener(this);
        btnSyncRecibos = (Button) this.findViewById(R.id.btnSyncRecibos);
        btnSyncRecibos.setOnClickListener(this);
        btnSyncCRM = (Button) this.findViewById(R.id.btnSyncCRM);
        btnSyncCRM.setOnClickListener(this);
        // The CRM button is hidden, yet iniciarPantalla still enables or disables it.
        btnSyncCRM.setVisibility(View.GONE);

        etLog = (EditText) this.findViewById(R.id.etLogSyncPedidos);
        etLog.setEnabled(false);
        etLog.setFocusable(false);
        etLog.setText("");

        // Locking the orientation keeps a rotation from recreating the activity, so the running
        // worker and its dialog stay tied to this instance.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        iniciarPantalla();
    }

    /**
     * Runs on creation and again after every export through handler message 0, so button states
     * always reflect what is still pending.
     */
    public void iniciarPantalla() {
        // Escape single quotes so the vendor code cannot break out of the SQL literal
        int cant_vendedores = Utils.maxCodigo("select count(*) as TT from gva23 where cod_vended = '" + String.valueOf(General.param.cod_vended).replace("'", "''") + "'");
        // A seller code with no gva23 row counts as invalid, and then every export button is
        // disabled.
        boolean validadoOK = cant_vendedores > 0;
        if(!validadoOK) Utiles.showMessage(this, "Código de Vendedor inválido: " + General.param.cod_vended + " - Revisar Parámetros");

        // Orders can be sent when there are orders with estado 0 or customers in state N or M, so
        // new or modified customers alone are enough.
        btnSyncPedidos.setEnabled(
            (Utils.maxCodigo("select count(*) as tt from gva21 where estado = 0") > 0
            || Utils.maxCodigo("select count(*) as tt from gva14 where estado in ('N', 'M') ") > 0)
            && validadoOK
        );

        btnSyncRecibos.setEnabled(Utils.maxCodigo("select count(*) as tt from recibo_enc where estado = 0") > 0 && validadoOK);

        cobranza = 0;
        btnSyncCRM.setEnabled(Utils.maxCodigo("select count(*) as tt from seguimiento")  > 0 && validadoOK);

        // Clearing the flag here, which handler only reaches after the worker finishes, keeps a
        // new export from starting while one is running.
        General.sincronizando_datos = false;
    }

    @Override
    public void onClick(View v) {

        conexion_local = ((RegSpinner)spConexion.getSelectedItem()).key.equals("LOCAL");
        if(conexion_local){
            server_name = General.param.servidor;
            server_port = General.param.puerto;
        }else{
            server_name = General.param.servidor_remoto;
            server_port = General.param.puerto_remoto;
        }

        if (v == btnSyncPedidos) {
            // Ignores the click while another export is running.
            if(General.sincronizando_datos) return;
            General.sincronizando_datos = true;

            info = ""; errores = "";
            dialog = new ProgressDialog(SyncPedidos.this);
            dialog.setCancelable(false);
            dialog.setMessage("Exportar");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            // A max of 0 leaves the bar empty until an export method sets it to 100.
            dialog.setMax(0);
            dialog.show();

            new Thread() {
                public void run() {
                    handler.sendEmptyMessage(101);
                    exportarPedidos();
                    // The dialog is closed before message 0, so the log text appears once the
                    // dialog is gone.
                    dialog.cancel();
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
        if (v == btnSyncRecibos) {
            if(General.sincronizando_datos) return;
            General.sincronizando_datos = true;

            info = ""; errores = "";
            dialog = new ProgressDialog(SyncPedidos.this);
            dialog.setCancelable(false);
            dialog.setMessage("Exportar");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMax(0);
            dialog.show();

            new Thread() {
                public void run() {
                    handler.sendEmptyMessage(100);
                    // Server parameters are fetched first; receipts are sent only if that fetch
                    // succeeds and cobranza is 1, otherwise no result line is added and the log
                    // stays empty.
                    if(getDatos() && cobranza == 1) {
                        handler.sendEmptyMessage(102);
                        exportarRecibos();
                    }
                    dialog.cancel();
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
        if (v == btnSyncCRM) {
            if(General.sincronizando_datos) return;
            General.sincronizando_datos = true;

            info = ""; errores = "";
            dialog = new ProgressDialog(SyncPedidos.this);
            dialog.setCancelable(false);
            dialog.setMessage("Exportar");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMax(0);
            dialog.show();

            new Thread() {
                public void run() {
                    handler.sendEmptyMessage(100);
                    // Unlike receipts, CRM export only needs the parameter fetch to succeed and
                    // does not depend on cobranza.
                    if(getDatos()) {
                        handler.sendEmptyMessage(103);
                        exportarCRM();
                    }
                    dialog.cancel();
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps message codes from the worker threads to dialog text: 100 validating, 101 orders, 102
     * receipts, 103 CRM, 104 customers; 0 ends the export.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    etLog.setText(info);
                    iniciarPantalla();
                    break;
                case 100:
                    dialog.setMessage("Validando Registro ...");
                    break;
                case 101:
                    dialog.setMessage("Exportando Comprobantes ...");
                    break;
                case 102:
                    dialog.setMessage("Exportando Recibos ...");
                    break;
                case 103:
                    dialog.setMessage("Exportando CRM ...");
                    break;
                case 104:
                    dialog.setMessage("Exportando Clientes ...");
                    break;
            }
            return true;
        }
    });

    private void exportarPedidos() {
        try {
            dialog.setMax(100);
            dialog.setProgress(0);

            // The pending order numbers are cast to integers for their range; for pending numbers
            // 15, 16 and 20 the range passed on is 15 to 20.
            int nro_pedido_min = Utils.maxCodigo("select min(CAST(nro_pedido as integer)) as TT from gva21 where estado = 0");
            int nro_pedido_max = Utils.maxCodigo("select max(CAST(nro_pedido as integer)) as TT from gva21 where estado = 0");

            ExportarPedidos exportar = new ExportarPedidos(this);
            // Only a true or false result comes back, so the log reports just success or failure.
            if(exportar.grabarDatos(nro_pedido_min, nro_pedido_max, server_name, server_port))
                info += "Sincronización Pedidos/Remitos [Correcta]\n";
            else
                info += "Sincronización Pedidos/Remitos [Incorrecta]\n";

        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            errores += "Actualización Pedidos - Error: " + trace + " \n";
            info += "Sincronización Pedidos/Remitos [Incorrecta]\n";
        }
    }


    private void exportarRecibos() {
        try {
            dialog.setMax(100);
            dialog.setProgress(0);

            // Ordering headers by uuid and details by uuid and renglon keeps each receipt's lines
            // grouped under the same key as its header.
            sql = "select * from recibo_enc where estado = 0 order by uuid";
            Cursor ds_enc = General.db.rawQuery(sql, null);
            dialog.setProgress(25);
            sql = "select * from recibo_det where estado = 0 order by uuid, renglon";
            Cursor ds_det = General.db.rawQuery(sql, null);
            dialog.setProgress(50);

            // With no pending headers nothing is sent and no result line is logged.
            if(ds_enc.getCount() > 0){
                TCPConn conn = new TCPConn(server_name, server_port, this);
                if(conn.IsOpen) {
                    // The exchange is a GRABAR_RECIBO request, a DATOS_RECIBO reply, two encrypted
                    // XML payloads (headers, then details), and a RECIBO_OK reply; any other reply
                    // leaves estado at 0, so the same rows are sent again next time.
                    if (conn.sendMsg(Utils.getMsgJSON("GRABAR_RECIBO", "", Main.rd.android_id, this))) {
                        if(conn.readMsg().equals("DATOS_RECIBO")) {
                            Tea cifrado = new Tea("1234567890123456".getBytes());
                            conn.sendMsg(cifrado.encrypt(Utils.TableToXML(ds_enc, "recibo_enc").getBytes()));
                            dialog.setProgress(75);
                            conn.sendMsg(cifrado.encrypt(Utils.TableToXML(ds_det, "recibo_det").getBytes()));
                            dialog.setProgress(100);

                            if(conn.readMsg().equals("RECIBO_OK")){
                                // When mantiene_comp is 0 the receipts are deleted; otherwise they
                                // are marked estado 1, which drops them from both queries and from
                                // the button count.
                                if(General.param.mantiene_comp == 0)
                                    General.borrarRecibos(General.BORRAR_TODOS, "");
                                else{
                                    General.db.execSQL("update recibo_enc set estado = 1 where estado = 0");
                                    General.db.execSQL("update recibo_det set estado = 1 where estado = 0");
                                }
                                info += "Sincronización Recibos [Correcta]\n";
                            }else{
                                info += "Sincronización Recibos [Incorrecta]\n";
                            }
                        }
                    }
                    // The connection is only closed when it opened; a failed open logs nothing.
                    conn.close();
                }
            }
            ds_enc.close();
            ds_det.close();
            dialog.setProgress(0);
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            errores += "Actualización Recibos - Error: " + trace + " \n";
            info += "Sincronización Recibos [Incorrecta]\n";
        }
    }

    private void exportarCRM() {
        try {
            dialog.setMax(100);
            dialog.setProgress(0);

            // All seguimiento rows are sent whatever their state, not only new ones.
            sql = "select * from seguimiento order by cod_seguimiento";
            Cursor ds_enc = General.db.rawQuery(sql, null);
            dialog.setProgress(25);
            sql = "select * from seguimiento_cliente order by cod_seguimiento, cod_client";
            Cursor ds_det = General.db.rawQuery(sql, null);
            dialog.setProgress(50);

            if(ds_enc.getCount() > 0){
                TCPConn conn = new TCPConn(server_name, server_port, this);
                if(conn.IsOpen) {
                    // Same exchange as receipts, using the GRABAR_CRM request and the DATOS_CRM
                    // and CRM_OK replies.
                    if (conn.sendMsg(Utils.getMsgJSON("GRABAR_CRM", "", Main.rd.android_id, this))) {
                        if(conn.readMsg().equals("DATOS_CRM")){
                            Tea cifrado = new Tea("1234567890123456".getBytes());
                            conn.sendMsg(cifrado.encrypt(Utils.TableToXML(ds_enc, "seguimiento").getBytes()));
                            dialog.setProgress(75);
                            conn.sendMsg(cifrado.encrypt(Utils.TableToXML(ds_det, "seguimiento_cliente").getBytes()));
                            dialog.setProgress(100);

                            if(conn.readMsg().equals("CRM_OK")){
                                // Only closed follow-ups are removed after success, so open ones
                                // are sent again on the next export.
                                General.db.execSQL("delete from seguimiento where cerrado = 1");
                                // Removes client links left without a parent follow-up after the
                                // delete above.
                                General.db.execSQL("delete from seguimiento_cliente where cod_seguimiento not in (select cod_seguimiento from seguimiento)");
                                info += "Sincronización CRM [Correcta]\n";
                            }else{
                                info += "Sincronización CRM [Incorrecta]\n";
                            }
                        }
                    }
                    conn.close();
                }
            }
            ds_enc.close();
            ds_det.close();
            dialog.setProgress(0);
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            errores += "Actualización CRM - Error: " + trace + " \n";
            info += "Sincronización CRM [Incorrecta]\n";
        }
    }

    /**
     * Asks the server for its parameters and copies cobranza from them; returns false on failure
     * or exception.
     */
    private boolean getDatos() {
        boolean resp = false;
        try {
            if(SyncBase.getDatosServidorJSON(server_name, server_port, this)){
                cobranza = SyncBase.remote_param.cobranza;
                resp = true;
            }
        } catch (Exception e) {
            // Assigns rather than appends, so earlier error text is replaced.
            errores = "Error Datos: " + e.getMessage() + " \n";
        }
        return resp;
    }

    /**
     * Copies each column of the cursor's current row into jo under its column name: integers
     * through getInt, floats through getFloat, and every other type, including null, through
     * getString. If a put throws, the error is logged and jo keeps the columns already added.
     */
    public void AddDatasetToJSON(Cursor ds, JSONObject jo){
        try {
            for (int i = 0; i < ds.getColumnCount(); i++) {
                String val_label = ds.getColumnName(i);
                switch (ds.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        jo.put(val_label, ds.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        jo.put(val_label, ds.getFloat(i));
                        break;
                    default:
                        jo.put(val_label, ds.getString(i));
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("MAIN", "AddDatasetToJSON: " + e.getMessage());
        }
    }
    /**
     * Builds a JSON array with one object per row of the query; a query with no rows gives "[]",
     * and any exception gives an empty string.
     */
    public String DatasetToJSON(String sql) {
        try {
            JSONArray ja = new JSONArray();
            Cursor ds = General.db.rawQuery(sql, null);
            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // does not run.
            ds.moveToFirst();
            while (!ds.isAfterLast()) {
                JSONObject jo = new JSONObject();
                AddDatasetToJSON(ds, jo);
                ja.put(jo);
                ds.moveToNext();
            }
            ds.close();
            return ja.toString();
        } catch (Exception e) {
            Log.e("MAIN", "DatasetToJSON: " + e.getMessage());
            return "";
        }
    }

    private void exportarJSON() {

        try {

            JSONObject jo = new JSONObject();
             jo.put("fecha", "");


        } catch (Exception e) {
            Log.e("MAIN", "DatasetToJSON: " + e.getMessage());
        }
    }
}
