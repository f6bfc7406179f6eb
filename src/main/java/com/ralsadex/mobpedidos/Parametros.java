/*
 * Settings screen that loads the shared `General.param` values into its widgets on creation and
 * writes the edited values back when the save menu item is chosen. It can test the local or remote
 * TCP server, find a local server by UDP broadcast, and send a test to a network printer. The
 * network work runs on background threads. Those threads report to the UI through `handler` with
 * codes 0–3, passing the server name and port in the `server_name` and `server_port` fields. A
 * menu item also exports a database backup, asking for storage permission first where the platform
 * requires it.
 */
package com.ralsadex.mobpedidos;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;

public class Parametros  extends AppCompatActivity implements View.OnClickListener {
    Button btnTestLocal, btnTestRemoto, btnFindLocal, btnTestPrinterIP;
    CheckBox opSyncPedidos;
    Spinner spVendedor, spPrinter;
    EditText edFecha, edServidor, edPuerto, edServidorRemoto, edPuertoRemoto, edPrinterIP;
    String sql;
    Context context=null;
    /**
     * Written by `testConexion` before its thread starts, or by the discovery thread before it
     * posts code 2; `handler` reads these to build its messages and fill the local server fields.
     */
    String server_name = "";
    int server_port = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.param);

        Utiles.setActivityTitle(this, "Parámetros");

        this.context=this;

        btnTestLocal = (Button) findViewById(R.id.btnTestLocal);
        btnTestLocal.setOnClickListener(this);

        btnTestRemoto = (Button) findViewById(R.id.btnTestRemoto);
        btnTestRemoto.setOnClickListener(this);

        btnFindLocal = (Button) findViewById(R.id.btnFindLocal);
        btnFindLocal.setOnClickListener(this);

        btnTestPrinterIP = (Button) findViewById(R.id.btnTestPrinterIP);
        btnTestPrinterIP.setOnClickListener(this);

        spVendedor = (Spinner) this.findViewById(R.id.cboVendedor);

        // The spinner key is `cod_vended` and the label is "[code] name", so the saved
        // `General.param.cod_vended` can be matched back by key.
        Utils.fillSpinner(spVendedor, "select cod_vended,  '[' || cod_vended || '] ' || nombre_ven as nombre_ven from gva23 order by cod_vended", "Seleccione Vendedor ...");
        Utils.setSpinner(spVendedor, General.param.cod_vended);

        spPrinter = (Spinner) this.findViewById(R.id.cboPrinter);
        // Each row is {label, key}: key "0" has an empty label and key "1" names the one model,
        // matching the `printer_model` stored in `General.param`.
        String[][] opPrinter = {{"", "0"},
                {"Voxlink BT Printer", "1"}};
        Utils.fillSpinner(spPrinter, opPrinter);
        Utils.setSpinner(spPrinter, General.param.printer_model);

        edPrinterIP = (EditText) findViewById(R.id.edPrinterIP);

        edServidor = (EditText) findViewById(R.id.edServidorTCP);

        edPuerto = (EditText) findViewById(R.id.edPuertoTCP);
        edPuerto.setInputType(InputType.TYPE_CLASS_NUMBER);

        edFecha = (EditText) findViewById(R.id.edFechaActualiza);

        edServidorRemoto = (EditText) findViewById(R.id.edServidorTCPRemoto);

        edPuertoRemoto = (EditText) findViewById(R.id.edPuertoTCPRemoto);
        edPuertoRemoto.setInputType(InputType.TYPE_CLASS_NUMBER);

        opSyncPedidos = (CheckBox) findViewById(R.id.opSynPedidos);

        edServidor.setText(General.param.servidor);
        edPuerto.setText(Integer.toString(General.param.puerto));
        // The date is stored in SQL form and shown converted; `grabarDatos` converts the edited
        // text back with `Utiles.getFechaToFechaSQL`.
        edFecha.setText(Utiles.getFechaSQLToFecha(General.param.fecha_actualiza));
        // The stored flag is an int, and only the value 1 ticks the box; `grabarDatos` writes back
        // 1 or 0.
        opSyncPedidos.setChecked(General.param.sync_pedidos_auto==1?true:false);
        edServidorRemoto.setText(General.param.servidor_remoto);
        edPuertoRemoto.setText(Integer.toString(General.param.puerto_remoto));
        edPrinterIP.setText(General.param.printer_ip);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against each of the four buttons, and the port
        // text is turned into an int with `Utiles.getInt`.
        if (v == btnTestLocal) {
            testConexion(edServidor.getText().toString(), Utiles.getInt(edPuerto.getText().toString()));
        }

        if (v == btnTestRemoto) {
            testConexion(edServidorRemoto.getText().toString(), Utiles.getInt(edPuertoRemoto.getText().toString()));
        }

        if (v == btnFindLocal) {
            findServer();
        }

        if (v == btnTestPrinterIP) {
            // The test always uses port 9100, the same fixed port that `grabarDatos` saves as
            // `printer_port`.
            PrinterESCNetwork printer = new PrinterESCNetwork(edPrinterIP.getText().toString(), 9100, context);
            printer.test();
        }
    }

    /**
     * Built when the activity is constructed, so callbacks run on the UI thread. Code 0 means the
     * connection failed and 1 means the test succeeded. Code 2 copies a discovered server into the
     * local fields, and 3 means discovery failed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0: Utiles.showMessage(context, "Error al conectar con Servidor "+server_name);
                    break;
                case 1: Utiles.showMessage(context, "Conexion con Servidor "+server_name+" Correcta");
                    break;
                // The discovered server only fills the fields; nothing reaches `General.param`
                // until the user saves.
                case 2: edServidor.setText(server_name);
                        edPuerto.setText(Integer.toString(server_port));
                    break;
                case 3: Utiles.showMessage(context, "Servidor no encontrado");
                    break;

            }
            return true;
        }
    });


    private void testConexion(final String servidor, final int puerto) {
        // Stored in fields before the thread starts, so the messages for codes 0 and 1 can name
        // the server that was tested.
        this.server_name = servidor;
        this.server_port = puerto;

        Thread t = new Thread() {
            public void run() {
                try
                {
                    TCPConn tcpc = new TCPConn(server_name, server_port, context);

                    if (tcpc.IsOpen) {
                        if (tcpc.sendMsg(Utils.getMsgJSON("PRUEBA_SERVIDOR", "", "", context))) {
                            String msg  = tcpc.readMsg();
                            // Code 1 is posted only when the reply text is exactly
                            // `PRUEBA_SERVIDOR_OK`; a failed send or any other reply posts nothing
                            // and just closes the connection.
                            if (msg.equals("PRUEBA_SERVIDOR_OK")) {
                                handler.sendEmptyMessage(1);
                            }
                        }
                        tcpc.close();
                    }
                    else {
                        handler.sendEmptyMessage(0);
                    }

                }
                catch (Exception e)
                {
                    // Any exception in the exchange is reported as a failed connection, code 0.
                    handler.sendEmptyMessage(0);
                }


            }
        };
        t.start();
    }

    private void findServer() {
        Thread t = new Thread() {
            public void run() {
                // try-with-resources closes the socket on every path, including a timeout.
                try (DatagramSocket socket = new DatagramSocket())
                {
                        String msg = Utils.getMsgJSON("FIND_SERVER", "", "", context);
                        byte[] buf = msg.getBytes();

                        socket.setBroadcast(true);
                        // `receive` waits at most 10000 ms for a reply and then throws
                        // `SocketTimeoutException`, which the catch block reports as code 3.
                        socket.setSoTimeout(10000);

                        DatagramPacket packet = new DatagramPacket(
                                buf,
                                buf.length,
                                Utiles.getBroadcastAddress(context),
                                29999);

                        socket.send(packet);

                        // Only the first 1024 bytes of a reply datagram are kept; a longer reply
                        // is truncated before the JSON is parsed.
                        byte[] rbuf = new byte[1024];

                        DatagramPacket rpacket = new DatagramPacket(
                               rbuf,
                                rbuf.length);

                        socket.receive(rpacket);

                        // Only the received length is decoded, so unused buffer bytes are not part
                        // of the JSON text.
                        String r = new String(rpacket.getData(), 0, rpacket.getLength());

                        JSONObject jobj = new JSONObject(r);

                        // Only the first reply is examined; a `comando` other than
                        // `FIND_SERVER_OK` posts no message, so the screen stays unchanged.
                        if (jobj.getString("comando").equals("FIND_SERVER_OK")){
                            server_name = jobj.getString("ip");
                            // The port arrives as a JSON string and is converted with
                            // `Utiles.getInt` before being shown by code 2.
                            server_port =  Utiles.getInt(jobj.getString("port"));
                            handler.sendEmptyMessage(2);
                        }
                }
                catch (Exception e)
                {
                    Utils.debug("Parametros", "Error Broadcast: "+e.getMessage());
                    handler.sendEmptyMessage(3);
                }


            }
        };
        t.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // PERMISSIONS_WRITE is the request code used by exportDatabase; once the user grants the permission,
            // the export runs again.
            case General.PERMISSIONS_WRITE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportDatabase();
                }
                return;
            }
        }
    }

    private void exportDatabase() {
        // On API 23 and later, without the storage permission, it only asks for it. The export
        // then runs from `onRequestPermissionsResult` if the permission is granted. Otherwise it
        // exports at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, General.PERMISSIONS_WRITE);
        } else {
            // The success message appears only when `Utiles.exportDB` returns true.
            if (Utiles.exportDB(this.getDatabasePath("ntmobpedidos").toString(), "ntmobpedidos"))
                Utiles.showMessage(this, "Se generó correctamente el backtup de la base de datos");
        }
    }

    /**
     * Copies every widget into `General.param` and persists it. It returns false when
     * `grabarParametros` fails, which keeps the screen open.
     */
    private boolean grabarDatos() {

        if (spVendedor.getSelectedItem() != null ) {
            General.param.cod_vended = ((RegSpinner) spVendedor.getSelectedItem()).key;
            // A selected key of `<pl>` is stored as an empty seller code, the same as having no
            // selection.
            if (General.param.cod_vended.equals("<pl>"))
                General.param.cod_vended = "";
        }
        else
            General.param.cod_vended ="";

        General.param.servidor = edServidor.getText().toString();
        General.param.puerto = Utiles.getInt(edPuerto.getText().toString());
        General.param.fecha_actualiza = Utiles.getFechaToFechaSQL(edFecha.getText().toString());
        General.param.sync_pedidos_auto = opSyncPedidos.isChecked()?1:0;
        General.param.servidor_remoto = edServidorRemoto.getText().toString();
        General.param.puerto_remoto = Utiles.getInt(edPuertoRemoto.getText().toString());
        General.param.printer_model = ((RegSpinner) spPrinter.getSelectedItem()).key;
        General.param.printer_ip = edPrinterIP.getText().toString();
        // The printer port is not editable and is always saved as 9100, matching the test button.
        General.param.printer_port = 9100;

        if (!General.param.grabarParametros())
            return false;

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.param_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                // The screen closes only after a successful save, so a failed write leaves the
                // user's edits on screen.
                if (grabarDatos())
                    finish();
                break;
            case R.id.action_back:
                // The back action exports a backup of the database
                exportDatabase();
        }

        return true;
    }


}
