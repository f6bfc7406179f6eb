package com.ralsadex.mobpedidos;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.EscPrinterServer;

/** Printing (Bluetooth, network ESC printer, file), PDF and the signature that goes with them. */
@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String DETALLE = "\r\nCLIENTE @RS\r\nNOTA @L1\r\n@NORMAL\r\n@DETALLE:1\r\n@DE\r\nCANT @CN\r\nPP @PP"
            + "\r\n@FINDETALLE\r\nTOTAL @TP";
    /** GS v 0 with 48 bytes x 150 rows: the raw/firma frame (384x150) that carries the signature. */
    static final String GS_V0 = "\u001Dv0\u00000\u0000\u0096\u0000", CORTE = "\u001DVB\u0000";

    Main main;
    File docs;

    @Before
    public void iniciar() {
        main = Datos.iniciar();
        LocalParam p = General.param;
        p.typ_pedido = "@TITULO\r\nPEDIDO @NP" + DETALLE;
        p.typ_remito = "@TITULO\r\nREMITO @NP" + DETALLE;
        p.typ_cotizacion = "@TITULO\r\nCOTIZACION @NP" + DETALLE;
        p.typ_recibo = "RECIBO @NR\r\nCLIENTE @RS\r\n@DETALLE:1\r\n@NC\r\nSALDO @SA\r\n@FINDETALLE\r\nTOTAL @TT";
        p.copias_pedido = p.copias_remito = p.copias_cotizacion = p.copias_recibo = 1;
        docs = main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        shadowOf(main).clearNextStartedActivities(); // Main's location permission request
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter(); // on, with one paired printer
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
    }

    /** Order nro for C001: 2 x A001 at 100 less 10%, with an accented note. */
    static void pedido(int nro, int remito, int cotizacion) {
        Datos.fila("gva21", "nro_pedido", "" + nro, "cod_client", "C001", "cod_vended", "V01", "cond_vta", "1",
                "fecha_pedi", "01/12/2026", "hora", "10:00:00", "n_lista", "1", "remito", "" + remito,
                "cotizacion", "" + cotizacion, "t_comp", "PED", "n_comp", "X00010000000" + nro, "leyenda_1", "Entregá mañana");
        Datos.fila("gva03", "nro_pedido", "" + nro, "n_renglon", "1", "cod_articu", "A001", "cant_pedid", "2",
                "can_equi_v", "1", "precio", "100", "descuento", "10");
    }

    /** Receipt R1 of C001: 300 cash for the balance of FAC A000100000002. */
    static void recibo() {
        Datos.fila("recibo_enc", "uuid", "R1", "cod_vended", "V01", "cod_client", "C001", "fecha", "01/12/2026",
                "n_comp", "X000100000001", "efectivo", "300");
        Datos.fila("recibo_det", "uuid", "R1", "renglon", "1", "t_comp", "FAC", "n_comp", "A000100000002",
                "fecha_vto", "01/02/2026", "importe_vt", "500", "saldo", "300");
    }

    /** Stores a signature (the raw/firma frame as PNG) for the order. */
    void firma(int nro) throws Exception {
        try (InputStream in = main.getResources().openRawResource(R.raw.firma)) {
            Datos.fila("gva21_da", "nro_pedido", "" + nro, "firma", Base64.encodeToString(in.readAllBytes(), Base64.DEFAULT));
        }
    }

    /** PedidoConsulta: clicks the row and picks the context option (3 print, 4 PDF). */
    static void menuPedido(int fila, int opcion) {
        PedidoConsulta pc = Robolectric.buildActivity(PedidoConsulta.class).setup().get();
        shadowOf((ListView) pc.findViewById(R.id.lvGridCP)).performItemClick(fila);
        pc.onContextItemSelected(new RoboMenuItem(opcion));
    }

    /** CobranzaConsulta: clicks the first receipt and picks the context option (0 print, 1 PDF). */
    static void menuRecibo(int opcion) {
        CobranzaConsulta cc = Robolectric.buildActivity(CobranzaConsulta.class).setup().get();
        shadowOf((ListView) cc.findViewById(R.id.lvGridCR)).performItemClick(0);
        cc.onContextItemSelected(new RoboMenuItem(opcion));
    }

    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 200 && !listo.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(listo.getAsBoolean());
    }

    static String leer(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    /** What the app writes to a Bluetooth socket (the shadow socket takes a PipedOutputStream). */
    static class Recibido extends PipedOutputStream {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        @Override public synchronized void write(int x) { b.write(x); }

        @Override public synchronized void write(byte[] d, int o, int n) { b.write(d, o, n); }

        synchronized String texto() { return new String(b.toByteArray(), ISO_8859_1); }
    }

    /** DeviceListActivity lists the paired printer and returns it when its row is clicked. */
    static Intent elegirImpresora(Activity quien) {
        Intent i = shadowOf(quien).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), i.getComponent().getClassName());
        DeviceListActivity dl = Robolectric.buildActivity(DeviceListActivity.class, i).setup().get();
        shadowOf((ListView) dl.findViewById(R.id.paired_devices)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(dl).getResultCode());
        return shadowOf(dl).getResultIntent();
    }

    /** Main's "Conectar impresora": picks the printer and waits for "Impresora Conectada". */
    Recibido conectarBT() throws Exception {
        General.param.printer_model = "1";
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_conectar));
        Intent elegido = elegirImpresora(main);
        shadowOf(main).receiveResult(new Intent(main, DeviceListActivity.class), Activity.RESULT_OK, elegido);
        esperar(() -> "Impresora Conectada".equals(ShadowToast.getTextOfLatestToast()));
        Recibido r = new Recibido();
        shadowOf(General.printer_bt.mBluetoothSocket).setOutputStream(r);
        return r;
    }

    @Test
    public void imprimePedidoYReciboPorBluetooth() throws Exception {
        Recibido bt = conectarBT();
        pedido(1, 0, 0);
        firma(1);
        menuPedido(0, 3);
        esperar(() -> bt.texto().endsWith("\n\n") && bt.texto().contains(GS_V0));
        String t = bt.texto();
        assertTrue(t, t.startsWith("\u001B@\u001Bt\u0010")); // code table 16, WPC1252
        assertTrue(t, t.contains("PEDIDO X000100000001\nCLIENTE CLIENTE UNO\nNOTA Entregá mañana\n"));
        assertTrue(t, t.contains("ARTICULO UNO\nCANT 2.00\n"));
        assertTrue(t, t.indexOf(GS_V0) > t.indexOf("TOTAL 217.80"));

        recibo();
        menuRecibo(0);
        esperar(() -> bt.texto().contains("TOTAL 300.00\n"));
        assertTrue(bt.texto().contains("RECIBO X000100000001\nCLIENTE CLIENTE UNO\nA000100000002\nSALDO 300.00\n"));
    }

    /** The signature of one order is not printed again under the next document. */
    @Test
    public void laFirmaNoPasaAlSiguienteComprobante() throws Exception {
        Recibido bt = conectarBT();
        pedido(1, 0, 0);
        firma(1);
        recibo();
        menuPedido(0, 3);
        esperar(() -> bt.texto().contains(GS_V0) && bt.texto().endsWith("\n\n"));
        int fin = bt.texto().length();
        menuRecibo(0);
        esperar(() -> bt.texto().contains("TOTAL 300.00\n") && bt.texto().endsWith("\n\n"));
        assertFalse(bt.texto().substring(fin).contains(GS_V0));
    }

    @Test
    public void pruebaBTConectaEImprime() throws Exception {
        PruebaBT p = Robolectric.buildActivity(PruebaBT.class).setup().get();
        p.findViewById(R.id.Scan).performClick();
        Intent elegido = elegirImpresora(p);
        shadowOf(p).receiveResult(new Intent(p, DeviceListActivity.class), Activity.RESULT_OK, elegido);
        esperar(() -> "DeviceConnected".equals(ShadowToast.getTextOfLatestToast()));
        Recibido r = new Recibido();
        BluetoothSocket s = ReflectionHelpers.getField(p, "mBluetoothSocket");
        shadowOf(s).setOutputStream(r);
        p.findViewById(R.id.mPrint).performClick();
        esperar(() -> r.texto().endsWith("\u001DVB\u0001\u001B@"));
        assertTrue(r.texto().contains("Congratulations!"));
        assertArrayEquals(new byte[]{0x01, 0x2C}, p.sel(300));
    }

    /** With the printer off the connect fails; the "Connecting..." dialog closes and says so. */
    @Test
    public void conexionFallidaCierraElDialogo() throws Exception {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        d.createRfcommSocketToServiceRecord(null).close(); // the shadow's one socket: connect() now fails
        PruebaBT p = Robolectric.buildActivity(PruebaBT.class).setup().get();
        p.findViewById(R.id.Scan).performClick();
        shadowOf(p).receiveResult(new Intent(p, DeviceListActivity.class), Activity.RESULT_OK, elegirImpresora(p));
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("DeviceNotConnected", ShadowToast.getTextOfLatestToast());

        General.param.printer_model = "1";
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_conectar));
        shadowOf(main).receiveResult(new Intent(main, DeviceListActivity.class), Activity.RESULT_OK, elegirImpresora(main));
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No se pudo conectar la impresora", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pruebaBTSinBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PruebaBT p = Robolectric.buildActivity(PruebaBT.class).setup().get();
        p.findViewById(R.id.Scan).performClick();
        assertEquals("No existe Bluetooth", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void imprimeEnLaImpresoraDeRed() throws Exception {
        File f = tmp.newFile();
        EscPrinterServer srv = EscPrinterServer.start(0, f.toPath());
        try {
            General.param.printer_ip = "127.0.0.1";
            General.param.printer_port = srv.port();
            General.param.copias_pedido = 2;
            pedido(1, 0, 0);
            menuPedido(0, 3);
            esperar(() -> leer(f).split(CORTE, -1).length == 3);
            String[] copias = leer(f).split(CORTE, -1);
            for (int i = 0; i < 2; i++) {
                assertTrue(copias[i], copias[i].startsWith("\u001B@\u001Bt\u0010")); // code table 16, WPC1252
                assertTrue(copias[i], copias[i].contains("PEDIDO X000100000001\nCLIENTE CLIENTE UNO\nNOTA Entregá mañana\n"));
            }
        } finally {
            srv.stop();
        }
    }

    @Test
    public void parametrosPruebaLaImpresoraDeRed() throws Exception {
        File f = tmp.newFile();
        EscPrinterServer srv = EscPrinterServer.start(9100, f.toPath());
        try {
            Parametros p = Robolectric.buildActivity(Parametros.class).setup().get();
            ((EditText) p.findViewById(R.id.edPrinterIP)).setText("127.0.0.1");
            p.findViewById(R.id.btnTestPrinterIP).performClick();
            esperar(() -> leer(f).endsWith(CORTE));
            assertTrue(leer(f).contains("Felicitaciones\n\n"));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void sinImpresoraGrabaArchivos() throws Exception {
        General.param.copias_remito = 2;
        pedido(1, 0, 0);
        pedido(2, 1, 0);
        pedido(3, 0, 1);
        recibo();
        for (int i = 0; i < 3; i++) menuPedido(i, 3);
        menuRecibo(0);
        assertTrue(leer(new File(docs, "pedido_1.txt")).startsWith("\u001B&k2S@TITULO\nPEDIDO X000100000001\n"));
        String remito = leer(new File(docs, "remito_2.txt"));
        assertTrue(remito, remito.startsWith("\u001B&k2S@TITULO\nREMITO X000100000002\n"));
        assertEquals(2, remito.split("REMITO").length - 1);
        assertTrue(leer(new File(docs, "cotiza_3.txt")).contains("COTIZACION X000100000003\n"));
        assertTrue(leer(new File(docs, "recibo_R1.txt")).startsWith("\u001B&k2SRECIBO X000100000001\n"));
    }

    /** An earlier word that starts like a placeholder (@RSOCIAL) no longer hides @RS after it. */
    @Test
    public void claveTrasPalabraConSuPrincipio() {
        General.param.typ_pedido = "@RSOCIAL: @RS";
        pedido(1, 0, 0);
        menuPedido(0, 3);
        assertEquals("\u001B&k2S@RSOCIAL: CLIENTE UNO\n", leer(new File(docs, "pedido_1.txt")));
    }

    /** Printing with no order selected (number 0, an empty body) writes nothing. */
    @Test
    public void sinPedidoNoImprime() {
        pedido(1, 0, 0);
        PedidoConsulta pc = Robolectric.buildActivity(PedidoConsulta.class).setup().get();
        pc.onContextItemSelected(new RoboMenuItem(3));
        assertEquals(0, docs.list().length);
    }

    @Test
    public void pdfDeCotizacionYRecibo() throws Exception {
        try (InputStream in = main.getResources().openRawResource(R.raw.firma)) {
            Files.write(new File(main.getFilesDir(), "fondo_cotizacion.png").toPath(), in.readAllBytes());
        }
        pedido(1, 0, 1);
        recibo();
        menuPedido(0, 4);
        menuRecibo(1);
        String cot = leer(new File(docs, "cotiza_1.pdf"));
        assertTrue(cot, cot.startsWith("[pagina 1]\n[imagen 384x150]\nCOTIZACION X000100000001\nCLIENTE CLIENTE UNO\n"));
        assertFalse(cot, cot.contains("@NORMAL"));
        assertTrue(leer(new File(docs, "recibo_R1.pdf")).contains("RECIBO X000100000001\nCLIENTE CLIENTE UNO\n"));
    }

    /** Pedido with exige_firma: the drawn signature is stored in gva21_da and reaches the PDF. */
    @Test
    public void firmaDelPedido() throws Exception {
        pedidoAFirmar();
        View dv = ShadowDialog.getLatestDialog().findViewById(R.id.dv);
        dv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 80, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 150, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        byte[] png = Base64.decode(com.ralsadex.lib.Utils.getDescripcion("select firma from gva21_da"), Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3, ISO_8859_1));
        menuPedido(0, 4);
        assertTrue(leer(new File(docs, "pedido_1.pdf")).contains("[imagen " + dv.getWidth() + "x" + dv.getHeight() + "]"));
    }

    /** Accepting without drawing gives "Firma Incorrecta" and saves nothing. */
    @Test
    public void firmaVacia() throws Exception {
        pedidoAFirmar();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firma Incorrecta.\nDebe ingresar su firma", shadowOf(d).getMessage().toString());
        assertEquals(0, com.ralsadex.lib.Utils.maxCodigo("select count(*) from gva21"));
    }

    /** SeleClientes' path to a new order for C001 with one A001 (scanned), then Guardar with exige_firma. */
    Pedido pedidoAFirmar() {
        General.param.exige_firma = 1;
        General.ingresoComprobante(main, "C001", 0, 0);
        Pedido ped = Robolectric.buildActivity(Pedido.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Pedido.ControlStockNegativo(ped, "A001", 1, "1.0", false, "", 0);
        ped.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return ped;
    }

    /** Receipt @SA with decimales_tot, double unit with zero equivalence, @PP with taxes. */
    @Test
    public void importesDelCuerpoImpreso() {
        General.param.decimales_cnt = 0;
        pedido(1, 0, 0);
        General.db.execSQL("update sta11 set lleva_doble_unidad_medida = 1 where cod_articu = 'A002'");
        Datos.fila("gva03", "nro_pedido", "1", "n_renglon", "2", "cod_articu", "A002", "cant_pedid", "3",
                "can_equi_v", "1", "precio", "50");
        recibo();
        menuPedido(0, 3);
        menuRecibo(0);
        String ped = leer(new File(docs, "pedido_1.txt"));
        assertTrue(ped, ped.contains("ARTICULO UNO\nCANT 2  \nPP 108.90\n"));
        assertTrue(ped, ped.contains("ARTICULO DOS\nCANT 3  \nPP 60.50\n"));
        assertTrue(leer(new File(docs, "recibo_R1.txt")).contains("SALDO 300.00\n"));
    }
}
