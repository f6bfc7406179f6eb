/*
 * Tests device registration, data import, the stock query and Parámetros' server buttons against a
 * SyncServer started once for the class on a random TCP port, with UDP 29999 for discovery. setUp
 * sets ANDROID_ID so the server knows the device. apuntar points General.param at the server. Work
 * runs on worker threads that post to the main looper, so esperar idles the looper until a
 * condition holds. The static helpers are also used by ExportarTest.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lib.TCPConn;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import stubs.SyncServer;

/** Registration, import, stock query and Parámetros' server buttons against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Written as ANDROID_ID in setUp. The server keeps the device's status and secret under this
     * value.
     */
    static final String ID = "0a1b2c3d4e5f6071";
    /**
     * Static, so one server serves every test in the class.
     */
    private static SyncServer server;

    @Before
    public void setUp() throws Exception {
        // servidor returns the running server on later calls.
        server = servidor(server, 29999, "SyncTest");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ID);
    }

    @AfterClass
    public static void tearDown() {
        detener("SyncTest");
    }

    /** P1 issues a secret; a wrong typed secret is refused and asked again; the right one registers. */
    @Test
    public void registro() {
        Main main = Datos.iniciar();
        apuntar(server.port());
        shadowOf(main).clickMenuItem(R.id.action_registrar);
        // null accepts any registration dialog that is showing.
        AlertDialog dlg = dialogoClave(null);
        String secreto = server.secretFor(ID);
        assertNotNull(secreto);

        // A wrong secret leaves the device pending and brings up a new dialog, different from dlg.
        teclear(dlg, secreto + "X");
        AlertDialog otra = dialogoClave(dlg);
        assertEquals("pending", estado());
        assertNotEquals(secreto, server.secretFor(ID)); // P1 again: a new secret

        teclear(otra, server.secretFor(ID));
        esperar(() -> mostrado("Dispositivo registrado"));
        assertEquals("active", estado());
    }

    /** Importar is refused while unregistered; once registered it fills the tables, the parameters and the profile. */
    @Test
    public void importar() {
        Main main = Datos.iniciar();
        apuntar(server.port());
        Sync sync = abrir(main, R.id.btnImportar, Sync.class);
        TextView log = sync.findViewById(R.id.etLogSync);

        importar(sync);
        // Before registration the import writes no log and keeps the existing data, so seed client
        // C001 stays.
        assertEquals("", log.getText().toString());
        assertEquals(1, cuenta("select count(*) from gva14 where cod_client = 'C001'"));
        assertEquals("", General.param.clave_parametros);

        registrar(main, server);
        importar(sync);
        String txt = log.getText().toString();
        // The counts come from the server's seed data.
        assertTrue(txt, txt.contains("Clientes [ 4 ]") && txt.contains("Artículos [ 6 ]") && txt.contains("Saldo Stock [ 10 ]"));
        assertFalse(txt, txt.contains("Incorrect"));
        // C001 is gone, so the import replaced the table's rows.
        assertEquals(0, cuenta("select count(*) from gva14 where cod_client = 'C001'"));
        assertEquals(1, cuenta("select count(*) from gva14 where cod_client = 'C0004' and inhabilitado = 1"));
        assertEquals(2, cuenta("select count(*) from ctacte where cod_client = 'C0001'"));
        assertEquals(101, cuenta("select proximo from gva43 where comprob = 'PED'"));
        // The imported profile is in use without restarting the app.
        assertTrue(General.usar_perfil); // the imported profile, with no restart
        assertEquals("T01", General.perfil.getString("d_transpor"));
        // Reading the stored row confirms the values were saved, not only held in memory.
        General.param.leerParametros(); // what was saved
        assertEquals("1234", General.param.clave_parametros);
        assertEquals(1, General.param.mantiene_comp);
        assertEquals("1,2", General.param.listas_vendedor);
        assertEquals("TRANSFERENCIA", General.param.cuenta_fondo1_desc);
    }

    /** A table that fails to import shows in the log, and the errors go to the server (ERROR_SYNC). */
    @Test
    public void erroresDeImportacion() {
        Main main = Datos.iniciar();
        apuntar(server.port());
        registrar(main, server);
        // With the table dropped, that table's import fails.
        General.db.execSQL("drop table sta29");
        Sync sync = abrir(main, R.id.btnImportar, Sync.class);
        importar(sync);
        assertTrue(sync.info, sync.info.contains("Incorrecta"));
        // The errors reach the server from a worker thread, so the test waits for the row to
        // appear.
        esperar(() -> server.query("select texto from rx_errors where device_id = ?", ID).size() > 0);
        assertTrue(server.query("select texto from rx_errors where device_id = ?", ID).get(0).get("texto").contains("no such table: sta29"));
    }

    /** A transfer cut after its header, and an offline temp file with a line that is not JSON, keep the table and free the database. */
    @Test
    public void importacionCortada() throws Exception {
        Datos.iniciar();
        // The import button is not used here, so the fields grabarDatosJSON and grabarTmp use are
        // set by hand.
        Sync sync = Robolectric.buildActivity(Sync.class).setup().get();
        sync.dialog = new ProgressDialog(sync);
        sync.info = "";
        sync.errores = "";
        // The header announces one record, but no row is ever sent.
        String cabecera = "{\"RecordCount\":1,\"Rows4Page\":500,\"Columns\":[{\"DisplayName\":\"cod_zona\",\"FieldNo\":\"cod_zona\",\"DataType\":\"varchar\"}]}";
        // A loopback socket on a free port, with a backlog of 1, serves one connection.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    while (s.getInputStream().read() != '\n') ; // SYNC_ENDPOINT
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
                        z.write(cabecera.getBytes());
                    }
                    // A 4-byte big-endian length, then the gzip of the header only. The socket
                    // then closes.
                    new DataOutputStream(s.getOutputStream()).writeInt(gz.size());
                    gz.writeTo(s.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            sync.tcp = new TCPConn("127.0.0.1", peer.getLocalPort(), sync);
            assertFalse(sync.grabarDatosJSON("Zonas", "gva05", "/zonas"));
        }
        // The failed import leaves no open transaction, and gva05 keeps its 2 rows.
        assertFalse(General.db.inTransaction());
        assertEquals(2, cuenta("select count(*) from gva05"));

        sync.info = "";
        // One valid JSON line, then a line "x" that is not JSON.
        Files.write(new File(sync.getFilesDir(), "temp_gva05.txt").toPath(), "{\"cod_zona\":\"9\"}\nx\n".getBytes());
        // Adding the table to tmpfiles makes grabarTmp process its temp file.
        sync.tmpfiles.add(new Sync.Table("Zonas", "gva05", cabecera));
        sync.grabarTmp();
        assertFalse(General.db.inTransaction());
        assertEquals(2, cuenta("select count(*) from gva05"));
        // info holds exactly one failure line.
        assertEquals("Actualización Zonas Incorrecta\n", sync.info);
    }

    /** SeleArticulos' stock button opens ConsultaStock, which lists the article's deposits from the server. */
    @Test
    public void consultaStock() {
        Main main = Datos.iniciar();
        apuntar(server.port());
        SeleArticulos sele = abrir(main, R.id.btnArticulos, SeleArticulos.class);
        // Scans the result cursor and selects A001's row.
        for (int i = 0; i < sele.result.getCount(); i++) {
            sele.result.moveToPosition(i);
            if (sele.result.getString(sele.result.getColumnIndex("cod_articu")).equals("A001")) sele.selectedAdapter.setSelectedPosition(i);
        }
        ConsultaStock cs = abrir(sele, R.id.btnStockAS, ConsultaStock.class);
        assertEquals("Codigo: A001", ((TextView) cs.findViewById(R.id.etCodigoST)).getText().toString());

        cs.findViewById(R.id.btnConsultaStock).performClick();
        ListView lista = cs.findViewById(R.id.lvGridST);
        // The adapter is set once the server's answer arrives on a worker thread.
        esperar(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getAdapter().getCount());
        TextView dep = lista.getAdapter().getView(1, null, lista).findViewById(R.id.et_deposito);
        assertEquals("[02] DEPOSITO NORTE", dep.getText().toString());
        // The total of both deposits.
        assertEquals("Total Stock: 150.00", ((TextView) cs.findViewById(R.id.etTotalST)).getText().toString());
    }

    /** Parámetros: find-server fills the local server fields by UDP; test-connection then reports success. */
    @Test
    public void parametrosBuscarYProbar() {
        Main main = Datos.iniciar();
        Parametros par = abrir(main, R.id.btnParametros, Parametros.class);
        // Points the broadcast address at loopback, where the server listens on UDP 29999.
        wifiLocal();
        par.findViewById(R.id.btnFindLocal).performClick();
        EditText puerto = par.findViewById(R.id.edPuertoTCP);
        esperar(() -> puerto.getText().toString().equals(String.valueOf(server.port())));
        assertEquals("127.0.0.1", ((EditText) par.findViewById(R.id.edServidorTCP)).getText().toString());

        par.findViewById(R.id.btnTestLocal).performClick();
        esperar(() -> mostrado("Conexion con Servidor 127.0.0.1 Correcta"));

        // An empty port makes the connection test fail.
        puerto.setText(""); // no port: the test reports an error
        par.findViewById(R.id.btnTestLocal).performClick();
        esperar(() -> mostrado("Error al conectar con Servidor 127.0.0.1"));
    }

    // ------------------------------------------------------------------ shared with ExportarTest

    /** The class's server, started on first use; @AfterClass (outside the sandbox) stops it through a JDK Runnable. */
    static SyncServer servidor(SyncServer actual, int udp, String clase) throws Exception {
        if (actual != null) return actual;
        SyncServer s = SyncServer.start(0, udp, "stubs/server-seed.sql");
        // The key includes the class name, so each test class stops only its own server.
        System.getProperties().put("stop." + clase, (Runnable) s::stop);
        return s;
    }

    static void detener(String clase) {
        // Removing the key makes a second call do nothing.
        Runnable stop = (Runnable) System.getProperties().remove("stop." + clase);
        if (stop != null) stop.run();
    }

    static void apuntar(int puerto) {
        General.param.servidor = "127.0.0.1";
        General.param.puerto = puerto;
    }

    /** Utiles.getBroadcastAddress resolves to 127.0.0.1 (DHCP ip 127.0.0.1 little-endian, netmask all ones). */
    static void wifiLocal() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Registers as a user does: menu Registrar, P1, the server's secret typed in the dialog, P2. */
    static void registrar(Main main, SyncServer s) {
        shadowOf(main).clickMenuItem(R.id.action_registrar);
        teclear(dialogoClave(null), s.secretFor(ID));
        esperar(() -> mostrado("Dispositivo registrado"));
    }

    /** The registration dialog (dlgreg) once shown, other than the one given. */
    static AlertDialog dialogoClave(AlertDialog anterior) {
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A new dialog that is showing and has ed_Clave is the registration dialog.
            return d != null && d != anterior && d.isShowing() && d.findViewById(R.id.ed_Clave) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void teclear(AlertDialog dlg, String clave) {
        ((EditText) dlg.findViewById(R.id.ed_Clave)).setText(clave);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void importar(Sync sync) {
        sync.findViewById(R.id.btnSync).performClick();
        TextView log = sync.findViewById(R.id.etLogSync);
        // Done when the progress dialog has closed and the log shows the final info.
        esperar(() -> !sync.dialog.isShowing() && log.getText().toString().equals(sync.info));
    }

    static String estado() {
        // get(0) throws when the server has no row for ID.
        return server.query("select status from devices where android_id = ?", ID).get(0).get("status");
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T abrir(Activity desde, int boton, Class<T> pantalla) {
        desde.findViewById(boton).performClick();
        idle();
        Intent i = shadowOf(desde).getNextStartedActivity();
        assertEquals(pantalla.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(pantalla, i).setup().get();
    }

    static boolean mostrado(String mensaje) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", which no call here looks for.
            if (d instanceof AlertDialog && mensaje.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }

    static int cuenta(String sql) {
        return com.ralsadex.lib.Utils.maxCodigo(sql);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post to it); fails after ~12 s. */
    static void esperar(BooleanSupplier cond) {
        // 240 rounds of 50 ms is about 12 s.
        for (int i = 0; i < 240; i++) {
            idle();
            if (cond.getAsBoolean()) {
                // Idles once more so work posted by the last step runs before the caller checks.
                idle();
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
