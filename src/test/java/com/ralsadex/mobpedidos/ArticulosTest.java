package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.lib.RegSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticulosTest {

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Opens the price list from Main, as its button does. */
    static SeleArticulos abrir(Main main) {
        main.findViewById(R.id.btnArticulos).performClick();
        return Robolectric.buildActivity(SeleArticulos.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void elegir(SeleArticulos a, int id, String key) {
        Spinner sp = a.findViewById(id);
        for (int i = 0; i < sp.getCount(); i++)
            if (((RegSpinner) sp.getItemAtPosition(i)).key.equals(key)) sp.setSelection(i);
        idle();
    }

    static String registros(SeleArticulos a) { return ((TextView) a.findViewById(R.id.etRegAS)).getText().toString(); }

    static String ver(SeleArticulos a, int pos, int id) {
        ListView lv = a.findViewById(R.id.lvGridAS);
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    /** Scans a code with the screen's barcode button. */
    static void escanear(SeleArticulos a, String codigo) {
        a.findViewById(R.id.btnCodebar).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
        idle();
    }

    @Test
    public void listaDePreciosConFiltros() {
        Main main = Datos.iniciar();
        Datos.fila("gva10", "nro_de_lis", "2", "nombre_lis", "LISTA DOS", "decimales", "2");
        Datos.fila("gva17", "cod_articu", "A001", "nro_de_lis", "2", "precio", "90");
        SeleArticulos a = abrir(main);
        assertEquals(View.VISIBLE, a.findViewById(R.id.grupoDeposito).getVisibility());
        assertEquals("Registros: 4", registros(a));
        elegir(a, R.id.cboListaC, "2");
        assertEquals("Registros: 1", registros(a));
        assertEquals("Precio: 90.00", ver(a, 0, R.id.ar_precio));
        elegir(a, R.id.cboListaC, "1");
        assertEquals("Registros: 3", registros(a));
        elegir(a, R.id.cboGrupoAS, "K");
        assertEquals("Registros: 1", registros(a));
        assertEquals("K001", ver(a, 0, R.id.ar_codigo));
        elegir(a, R.id.cboGrupoAS, "A");
        assertEquals("Registros: 2", registros(a));
        assertEquals("A001", ver(a, 1, R.id.ar_codigo));
        assertEquals("Saldo: 10.00", ver(a, 1, R.id.ar_saldo));
        elegir(a, R.id.cboDeposito, "2");
        assertEquals("Saldo: 5.00", ver(a, 1, R.id.ar_saldo));
        a.onContextItemSelected(new RoboMenuItem(5));
        ((EditText) a.findViewById(R.id.edBuscarAS)).setText("7790002");
        assertEquals("Registros: 1", registros(a));
        assertEquals("A002", ver(a, 0, R.id.ar_codigo));
    }

    @Test
    public void sinClienteNoAgrega() {
        SeleArticulos a = abrir(Datos.iniciar());
        escanear(a, "A001");
        assertEquals(1, a.selectedAdapter.getSelectedPosition());
        a.findViewById(R.id.btnSelAS).performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A recreated screen (a rotation) lists again, opens the stock query and closes. */
    @Test
    public void pantallaRecreada() {
        Main main = Datos.iniciar();
        main.findViewById(R.id.btnArticulos).performClick();
        ActivityController<SeleArticulos> c = Robolectric.buildActivity(SeleArticulos.class,
                shadowOf(main).getNextStartedActivity()).setup();
        c.recreate();
        SeleArticulos a = c.get();
        assertEquals("Registros: 3", registros(a));
        escanear(a, "A001");
        a.findViewById(R.id.btnStockAS).performClick();
        assertEquals(ConsultaStock.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        c.destroy();
    }

    /** A scanned code in lower case still finds the article. */
    @Test
    public void escaneoEnMinusculas() {
        SeleArticulos a = abrir(Datos.iniciar());
        escanear(a, "a001");
        assertEquals(1, a.selectedAdapter.getSelectedPosition());
        assertEquals("A001", ver(a, 1, R.id.ar_codigo));
    }

    /** With prices shown with IVA, exported orders still count against stock. */
    @Test
    public void saldoConIvaCuentaPedidosExportados() {
        Main main = Datos.iniciar();
        General.param.precio_con_iva = 1;
        Datos.fila("gva21", "nro_pedido", "1", "cod_client", "C001", "t_comp", "PED", "estado", "1");
        Datos.fila("gva03", "nro_pedido", "1", "n_renglon", "1", "cod_articu", "A001", "cant_pedid", "3");
        SeleArticulos a = abrir(main);
        assertEquals("A001", ver(a, 1, R.id.ar_codigo));
        assertEquals("Precio: 121.00", ver(a, 1, R.id.ar_precio));
        assertEquals("Saldo: 7.00", ver(a, 1, R.id.ar_saldo));
    }
}
