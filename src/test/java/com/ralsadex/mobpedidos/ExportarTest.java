/*
 * Checks the export screen, the auto-send after saving an order, and every server job when the
 * server is down, all against one stub sync server that the tests share. setUp obtains the server
 * through SyncTest.servidor and fixes the device id. Each test follows the same steps. It resets
 * data with Datos.iniciar, points the app at a port and registers, seeds pending rows with pedido
 * or recibo, clicks through exportar, then checks local tables with cuenta and server rows with
 * enServidor. servidorCaido instead points at a port that was freed just before, so nothing
 * listens on it.
 */
package com.ralsadex.mobpedidos;

import static com.ralsadex.mobpedidos.SyncTest.ID;
import static com.ralsadex.mobpedidos.SyncTest.abrir;
import static com.ralsadex.mobpedidos.SyncTest.apuntar;
import static com.ralsadex.mobpedidos.SyncTest.cuenta;
import static com.ralsadex.mobpedidos.SyncTest.esperar;
import static com.ralsadex.mobpedidos.SyncTest.mostrado;
import static com.ralsadex.mobpedidos.SyncTest.registrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import stubs.SyncServer;

/** Exportar (orders, new clients, receipts), the auto-send after saving an order, and every server job with the server down. */
@RunWith(RobolectricTestRunner.class)
public class ExportarTest {

    /**
     * Static so one instance survives from test to test; setUp hands the previous instance back to
     * SyncTest.servidor.
     */
    private static SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = SyncTest.servidor(server, -1, "ExportarTest");
        // The device id must equal ID because enServidor filters server rows by device_id = ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ID);
    }

    @AfterClass
    public static void tearDown() {
        // Runs once after the whole class and uses the same name that setUp passed to
        // SyncTest.servidor.
        SyncTest.detener("ExportarTest");
    }

    /** Pending orders and a new client reach the server; mantiene_comp 1 marks them exported, 0 deletes the orders. */
    @Test
    public void exportarPedidosYClientes() {
        Main main = Datos.iniciar();
        // apuntar must come before registrar, which talks to the server at the port set here.
        apuntar(server.port());
        registrar(main, server);
        pedido("1", "X000100000007");
        Datos.fila("gva14", "cod_client", "N0000001", "razon_soci", "CLIENTE NUEVO", "estado", "N");
        // With 1 the exported rows stay on the device and are marked with estado 1, as checked in
        // the assertions below.
        General.param.mantiene_comp = 1;
        SyncPedidos sp = abrir(main, R.id.btnExportar, SyncPedidos.class);
        TextView log = sp.findViewById(R.id.etLogSyncPedidos);

        exportar(sp, R.id.btnSyncPedidos);
        assertEquals("Sincronización Pedidos/Remitos [Correcta]\n", log.getText().toString());
        assertEquals(1, cuenta("select estado from gva21 where nro_pedido = 1"));
        assertEquals(1, cuenta("select count(*) from gva03 where nro_pedido = 1 and estado = 1"));
        // The new client's estado flag is cleared once it has been sent, so no gva14 row keeps a
        // non-empty estado.
        assertEquals(0, cuenta("select count(*) from gva14 where estado <> ''"));
        assertEquals("X000100000007", enServidor("rx_gva21", "nro_pedido", "1").get("n_comp"));
        assertEquals("A001", enServidor("rx_gva03", "nro_pedido", "1").get("cod_articu"));
        assertEquals("CLIENTE NUEVO", enServidor("rx_gva14", "cod_client", "N0000001").get("razon_soci"));
        // last_comp holds the n_comp of the order just exported.
        assertEquals("X000100000007", General.last_comp);

        pedido("2", "X000100000008");
        General.param.mantiene_comp = 0;
        // Called before the second click because exportar asserts that the button is enabled.
        sp.iniciarPantalla();
        exportar(sp, R.id.btnSyncPedidos);
        assertEquals("Sincronización Pedidos/Remitos [Correcta]\n", log.getText().toString());
        assertEquals(0, cuenta("select count(*) from gva21 where nro_pedido = 2"));
        // With mantiene_comp 0 the header, lines and gva21_da row of the exported order are all
        // gone, while order 1 from the first round stays (next line).
        assertEquals(0, cuenta("select count(*) from gva03 where nro_pedido = 2") + cuenta("select count(*) from gva21_da where nro_pedido = 2"));
        assertEquals(1, cuenta("select count(*) from gva21 where nro_pedido = 1"));
        assertEquals("X000100000008", enServidor("rx_gva21", "nro_pedido", "2").get("n_comp"));
    }

    /** Saving an order with sync_pedidos_auto sends it and says so with its number (General.last_comp). */
    @Test
    public void autoEnvioAlGrabar() {
        Main main = Datos.iniciar();
        apuntar(server.port());
        registrar(main, server);
        // With 1, saving the order sends it at once; no order was seeded, so its number is the
        // first, X000100000001.
        General.param.sync_pedidos_auto = 1;
        grabarPedido(main);
        esperar(() -> mostrado("Se sincronizó correctamente PEDIDO Nº X000100000001"));
        assertEquals("X000100000001", General.last_comp);
        assertEquals("C001", enServidor("rx_gva21", "n_comp", "X000100000001").get("cod_client"));
    }

    /** Pending receipts reach the server; mantiene_comp 1 marks them exported, 0 deletes them. */
    @Test
    public void exportarRecibos() {
        Main main = Datos.iniciar();
        apuntar(server.port());
        registrar(main, server);
        recibo("R-1");
        General.param.mantiene_comp = 1;
        SyncPedidos sp = abrir(main, R.id.btnExportar, SyncPedidos.class);
        TextView log = sp.findViewById(R.id.etLogSyncPedidos);

        exportar(sp, R.id.btnSyncRecibos);
        assertEquals("Sincronización Recibos [Correcta]\n", log.getText().toString());
        // One header plus one detail row, each marked with estado 1, gives 2.
        assertEquals(2, cuenta("select count(*) from recibo_enc where estado = 1") + cuenta("select count(*) from recibo_det where estado = 1"));
        assertEquals("X000100000001", enServidor("rx_recibo_enc", "uuid", "R-1").get("n_comp"));
        assertEquals("A000100000002", enServidor("rx_recibo_det", "uuid", "R-1").get("n_comp"));

        recibo("R-2");
        General.param.mantiene_comp = 0;
        sp.iniciarPantalla();
        exportar(sp, R.id.btnSyncRecibos);
        assertEquals("Sincronización Recibos [Correcta]\n", log.getText().toString());
        // With mantiene_comp 0 both receipts are deleted, including R-1, which was only marked
        // before.
        assertEquals(0, cuenta("select count(*) from recibo_enc") + cuenta("select count(*) from recibo_det"));
        assertEquals("C001", enServidor("rx_recibo_enc", "uuid", "R-2").get("cod_client"));
    }

    /** With nothing listening, each screen shows what its code shows. */
    @Test
    public void servidorCaido() throws Exception {
        int muerto;
        // Binding port 0 gets a free port from the OS; closing the socket leaves that port with no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) {
            muerto = s.getLocalPort();
        }
        Main main = Datos.iniciar();
        apuntar(muerto);
        new com.ralsadex.lib.TCPConn("127.0.0.1", muerto, main).close(); // never opened: closes quietly

        // Find-server waits 10 s for a UDP reply: start it first, check it last.
        Parametros par = abrir(main, R.id.btnParametros, Parametros.class);
        // Called before the find-server click, which starts the 10 s UDP wait noted above.
        SyncTest.wifiLocal();
        par.findViewById(R.id.btnFindLocal).performClick();
        par.findViewById(R.id.btnTestLocal).performClick();
        esperar(() -> mostrado("Error al conectar con Servidor 127.0.0.1"));

        shadowOf(main).clickMenuItem(R.id.action_registrar);
        esperar(() -> mostrado("Error al registrar el dispositivo"));

        Sync sync = abrir(main, R.id.btnImportar, Sync.class);
        SyncTest.importar(sync);
        // Import with the server down leaves the log empty and keeps the seeded client C001.
        assertEquals("", ((TextView) sync.findViewById(R.id.etLogSync)).getText().toString());
        assertEquals(1, cuenta("select count(*) from gva14 where cod_client = 'C001'"));

        pedido("1", "X000100000007");
        recibo("R-1");
        SyncPedidos sp = abrir(main, R.id.btnExportar, SyncPedidos.class);
        TextView log = sp.findViewById(R.id.etLogSyncPedidos);
        exportar(sp, R.id.btnSyncPedidos);
        // Orders report [Incorrecta], while receipts leave the log empty; the next check shows
        // both stayed pending (estado 0, so 1 + 1 = 2).
        assertEquals("Sincronización Pedidos/Remitos [Incorrecta]\n", log.getText().toString());
        exportar(sp, R.id.btnSyncRecibos);
        assertEquals("", log.getText().toString());
        assertEquals(2, cuenta("select count(*) from gva21 where estado = 0") + cuenta("select count(*) from recibo_enc where estado = 0"));

        General.param.sync_pedidos_auto = 1;
        grabarPedido(main);
        // The failed auto-send still keeps the order on the device.
        esperar(() -> mostrado("Error al sincronizar.\nSe grabó PEDIDO localmente"));

        // ConsultaStock takes the article from General.cod_articu, so it is set before the screen
        // is built.
        General.cod_articu = "A001";
        ConsultaStock cs = Robolectric.buildActivity(ConsultaStock.class).setup().get();
        cs.findViewById(R.id.btnConsultaStock).performClick();

        esperar(() -> mostrado("Servidor no encontrado"));
        // When the server is not found, no adapter is set on the grid and the total stays empty.
        assertNull(((ListView) cs.findViewById(R.id.lvGridST)).getAdapter());
        assertEquals("", ((TextView) cs.findViewById(R.id.etTotalST)).getText().toString());
    }

    /** A client order started as SeleClientes does, one line added as SeleArticulos does, saved from the menu. */
    private static void grabarPedido(Main main) {
        // Starts the Pedido activity for C001; its intent is taken from the shadow's next started
        // activity.
        General.ingresoComprobante(main, "C001", 0, 0);
        Pedido ped = Robolectric.buildActivity(Pedido.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Pedido.ControlStockNegativo(ped, "A001", 1, "1", false, "", 0);
        shadowOf(ped).clickMenuItem(R.id.action_save);
    }

    private static void exportar(SyncPedidos sp, int boton) {
        Button b = sp.findViewById(boton);
        // A disabled button would make the click do nothing and the wait return at once, so its
        // state is asserted first.
        assertTrue(b.isEnabled());
        b.performClick();
        esperar(() -> !General.sincronizando_datos); // reset by the screen once the export thread reports
    }

    private static void pedido(String nro, String nComp) {
        // estado "0" marks the order as pending; the n_comp passed in is what the server row must
        // carry after export.
        Datos.fila("gva21", "nro_pedido", nro, "cod_client", "C001", "cod_vended", "V01", "cond_vta", "1", "fecha_pedi", "01/06/2026",
                "talon_ped", "1", "t_comp", "PED", "n_comp", nComp, "total_pedi", "121", "estado", "0");
        Datos.fila("gva03", "nro_pedido", nro, "n_renglon", "1", "cod_articu", "A001", "cant_pedid", "1", "precio", "100", "estado", "0");
        // An empty signature row is seeded so that deletion can be checked in gva21_da as well as
        // gva03.
        Datos.fila("gva21_da", "nro_pedido", nro, "firma", "");
    }

    private static void recibo(String uuid) {
        // Header and one detail, both with estado 0; each test gives them its own uuid so that
        // server rows can be told apart.
        Datos.fila("recibo_enc", "uuid", uuid, "cod_vended", "V01", "cod_client", "C001", "fecha", "01/06/2026", "talonario", "4",
                "n_comp", "X000100000001", "efectivo", "300", "estado", "0");
        Datos.fila("recibo_det", "uuid", uuid, "renglon", "1", "t_comp", "FAC", "n_comp", "A000100000002", "saldo", "300", "estado", "0");
    }

    private static Map<String, String> enServidor(String tabla, String clave, String valor) {
        // The column name is quoted and the values are bound; only rows sent by this device (ID)
        // are returned.
        List<Map<String, String>> r = server.query("select * from " + tabla + " where device_id = ? and \"" + clave + "\" = ?", ID, valor);
        // Exactly one row must match; the message names the table and value when it fails.
        assertEquals(tabla + " " + valor, 1, r.size());
        return r.get(0);
    }
}
