/*
 * Robolectric tests for the client list SeleClientes. They cover searching and filtering, creating
 * a client through its dialog, the client card ClienteFicha, deleting, and starting an order for
 * an occasional client. Each test starts Main through Datos.iniciar and opens the list the way
 * Main's button does. It then drives views, menus and dialogs, and checks the record-count label,
 * the code shown in a row, and rows read back from General.db. After any step that posts work to
 * the main looper, the helpers call idle, so listeners and list reloads have run before a check.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralsadex.lib.RegSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

    /**
     * Robolectric keeps posted main-thread work queued until the looper is idled. Running it here
     * lets text watchers, spinner listeners and list reloads finish before assertions.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Opens the client list from Main, as its button does. */
    static SeleClientes abrir(Main main) {
        main.findViewById(R.id.btnClientes).performClick();
        // Clicking the button only records an intent. getNextStartedActivity takes the next
        // recorded intent off the shadow's queue, and setup drives the new activity through
        // create, start and resume.
        return Robolectric.buildActivity(SeleClientes.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets the text and idles, so a search that runs on text change has already reloaded the list
     * when this returns.
     */
    static void escribir(android.app.Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
        idle();
    }

    /**
     * Selects the last item whose RegSpinner key equals key; with no match the selection is left
     * as it was. Every adapter item must be a RegSpinner or the cast fails.
     */
    static void elegir(SeleClientes a, int id, String key) {
        Spinner sp = a.findViewById(id);
        for (int i = 0; i < sp.getCount(); i++)
            if (((RegSpinner) sp.getItemAtPosition(i)).key.equals(key)) sp.setSelection(i);
        idle();
    }

    static String registros(SeleClientes a) { return ((TextView) a.findViewById(R.id.etRegC)).getText().toString(); }

    static String codigo(SeleClientes a, int pos) {
        ListView lv = a.findViewById(R.id.lvGridC);
        // getView with a null convertView inflates a fresh row for position pos, so the code can
        // be read without the list having been laid out.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.it_codigo)).getText().toString();
    }

    /** Taps the only listed row and picks a context-menu item. */
    static void opcion(SeleClientes a, int item) {
        ListView lv = a.findViewById(R.id.lvGridC);
        // The tapped row is what the later context item acts on, so the tests first narrow the
        // list until the wanted client sits at position 0.
        lv.performItemClick(null, 0, 0);
        // The menu item is built from the bare id and passed straight to onContextItemSelected,
        // without a long press or a shown context menu.
        a.onContextItemSelected(new RoboMenuItem(item));
        idle();
    }

    static String mensaje() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static void campo(AlertDialog d, int id, String texto) { ((EditText) d.findViewById(id)).setText(texto); }

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows;
     * the cursor is closed before returning.
     */
    static String valor(String sql) {
        Cursor c = General.db.rawQuery(sql, null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    @Test
    public void buscaYFiltra() {
        Main main = Datos.iniciar();
        // Adds a fourth client, C004, in zone 2 and list 2 with estado N, so each filter below
        // removes a different set of rows from the four.
        Datos.fila("gva14", "cod_client", "C004", "razon_soci", "CLIENTE CUATRO", "domicilio", "CALLE 4", "cuit", "20444444445",
                "cod_zona", "2", "nombre_zon", "NORTE", "nro_lista", "2", "estado", "N");
        SeleClientes a = abrir(main);
        assertEquals("Registros: 4", registros(a));
        // The search ignores case: lowercase uno finds CLIENTE UNO and nothing else.
        escribir(a, R.id.edBuscarC, "uno");
        assertEquals("Registros: 1", registros(a));
        assertEquals("C001", codigo(a, 0));
        escribir(a, R.id.edBuscarC, "");
        // Zone 2 holds C002 and C004. Adding list 2 then leaves C004 alone, since C002 is on list
        // 1.
        elegir(a, R.id.cboZonaC, "2");
        assertEquals("Registros: 2", registros(a));
        elegir(a, R.id.cboListaC, "2");
        assertEquals("C004", codigo(a, 0));
        assertEquals("Registros: 1", registros(a));
        elegir(a, R.id.cboZonaC, "<pl>");
        elegir(a, R.id.cboListaC, "<pl>");
        // The counts 3 and 1 match the split by estado: the three loaded clients have an empty
        // estado and C004 has N.
        elegir(a, R.id.cboVer, "1");
        assertEquals("Registros: 3", registros(a));
        elegir(a, R.id.cboVer, "2");
        assertEquals("Registros: 1", registros(a));
        elegir(a, R.id.cboVer, "0");
        // menu_orden_2 switches the searched column. 2033 then matches only C003, whose cuit
        // 20333333334 is the only one beginning with those digits.
        shadowOf(a).clickMenuItem(R.id.menu_orden_2);
        escribir(a, R.id.edBuscarC, "2033");
        assertEquals("C003", codigo(a, 0));
        assertEquals("Registros: 1", registros(a));
        // Under menu_orden_3 the text pueblo finds C002, the only client whose localidad is
        // PUEBLO.
        shadowOf(a).clickMenuItem(R.id.menu_orden_3);
        escribir(a, R.id.edBuscarC, "pueblo");
        assertEquals("C002", codigo(a, 0));
        assertEquals("Registros: 1", registros(a));
    }

    @Test
    public void nuevoCliente() {
        SeleClientes a = abrir(Datos.iniciar());
        // Setting the flag after the list is already open is enough for action_new to show the
        // new-client dialog.
        General.param.cliente_nuevo = 1;
        shadowOf(a).clickMenuItem(R.id.action_new);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        campo(d, R.id.edNombre, "CLIENTE NUEVO");
        campo(d, R.id.edDomicilio, "CALLE 9");
        campo(d, R.id.edCUIT, "20555555556");
        d.findViewById(R.id.accept).performClick();
        idle();
        // The generated code is not fixed in advance, so the row is found by the unique CUIT typed
        // above and only the code's length is checked.
        String cod = valor("select cod_client from gva14 where cuit = '20555555556'");
        assertEquals(8, cod.length());
        // The seller V01 is the cod_vended that Datos.iniciar puts in the parameters, and estado N
        // is written for the new client.
        assertEquals("N V01 CLIENTE NUEVO CALLE 9", valor("select estado || ' ' || cod_vended || ' ' || razon_soci || ' ' || domicilio"
                + " from gva14 where cuit = '20555555556'"));
        // After saving, the list shows a single row, and that row is the new client.
        assertEquals("Registros: 1", registros(a));
        assertEquals(cod, codigo(a, 0));
    }

    @Test
    public void nuevoClienteRechazaDatosInvalidos() {
        SeleClientes a = abrir(Datos.iniciar());
        General.param.cliente_nuevo = 1;
        shadowOf(a).clickMenuItem(R.id.action_new);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The checks run in a fixed order: name, then address, then CUIT. Each failing accept
        // shows its message and leaves the dialog open.
        d.findViewById(R.id.accept).performClick();
        assertEquals("Nombre inválido", mensaje());
        campo(d, R.id.edNombre, "OTRO");
        d.findViewById(R.id.accept).performClick();
        assertEquals("Domicilio inválido", mensaje());
        campo(d, R.id.edDomicilio, "CALLE 9");
        d.findViewById(R.id.accept).performClick();
        assertEquals("CUIT/Documento inválido", mensaje());
        // 20111111112 is C001's CUIT, so a well-formed but repeated number is refused as well, and
        // gva14 still holds only the three loaded clients.
        campo(d, R.id.edCUIT, "20111111112");
        d.findViewById(R.id.accept).performClick();
        assertEquals("CUIT/Documento ya existe.", mensaje());
        assertTrue(d.isShowing());
        assertEquals("3", valor("select count(*) from gva14"));
    }

    @Test
    public void fichaGrabaFaxYNotas() {
        SeleClientes a = abrir(Datos.iniciar());
        escribir(a, R.id.edBuscarC, "UNO");
        // Context item 6 opens ClienteFicha for the tapped row.
        opcion(a, 6);
        ClienteFicha f = Robolectric.buildActivity(ClienteFicha.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("CLIENTE UNO", ((TextView) f.findViewById(R.id.it_nombre)).getText().toString());
        assertEquals("C001", f.txtCodigo.getText().toString());
        assertEquals("[1] LISTA UNO", f.txtLista.getText().toString());
        // 10000.00 equals C001's cupo_credi; no saldo_cc is loaded for C001.
        assertEquals("10000.00", f.txtDisponible.getText().toString());
        ((TabLayout) f.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        ((EditText) f.findViewById(R.id.ed_obs)).setText("LLAMAR ANTES");
        f.edFax.setText("4444-2222");
        // Saving writes the fax to telefono_2 and the notes to observaciones, changes C001's empty
        // estado to M, and finishes the card.
        shadowOf(f).clickMenuItem(R.id.action_save);
        assertTrue(f.isFinishing());
        assertEquals("4444-2222 LLAMAR ANTES M", valor("select telefono_2 || ' ' || observaciones || ' ' || estado from gva14 where cod_client = 'C001'"));
    }

    /** A new client keeps estado N when its card is saved, so it is still exported as new. */
    @Test
    public void fichaDeClienteNuevoSigueNuevo() {
        Main main = Datos.iniciar();
        Datos.fila("gva14", "cod_client", "C005", "razon_soci", "CLIENTE LOCAL", "estado", "N");
        SeleClientes a = abrir(main);
        escribir(a, R.id.edBuscarC, "LOCAL");
        opcion(a, 6);
        ClienteFicha f = Robolectric.buildActivity(ClienteFicha.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Saving the card unchanged must leave N as it is, whereas in fichaGrabaFaxYNotas an empty
        // estado became M.
        shadowOf(f).clickMenuItem(R.id.action_save);
        assertEquals("N", valor("select estado from gva14 where cod_client = 'C005'"));
    }

    /** A quote in the search text finds nothing instead of failing; the search column is kept on leaving. */
    @Test
    public void comillaYColumnaGuardada() {
        Main main = Datos.iniciar();
        main.findViewById(R.id.btnClientes).performClick();
        ActivityController<SeleClientes> c = Robolectric.buildActivity(SeleClientes.class, shadowOf(main).getNextStartedActivity()).setup();
        escribir(c.get(), R.id.edBuscarC, "O'B");
        assertEquals("Registros: 0", registros(c.get()));
        shadowOf(c.get()).clickMenuItem(R.id.menu_orden_2);
        // After pause, stop and destroy, col_cliente in the param row with id_param 1 holds 2,
        // matching the menu_orden_2 choice.
        c.pause().stop().destroy();
        assertEquals("2", valor("select col_cliente from param where id_param = 1"));
    }

    @Test
    public void borraClienteNuevo() {
        Main main = Datos.iniciar();
        // A client with estado N and no documents is one that context item 7 removes.
        Datos.fila("gva14", "cod_client", "C005", "razon_soci", "CLIENTE LOCAL", "estado", "N");
        SeleClientes a = abrir(main);
        escribir(a, R.id.edBuscarC, "LOCAL");
        // Item 7 deletes without any dialog being confirmed, and the list reloads to zero rows.
        opcion(a, 7);
        assertEquals("0", valor("select count(*) from gva14 where cod_client = 'C005'"));
        assertEquals("Registros: 0", registros(a));
    }

    @Test
    public void noBorraClienteConComprobantes() {
        Main main = Datos.iniciar();
        Datos.fila("gva14", "cod_client", "C005", "razon_soci", "CLIENTE LOCAL", "estado", "N");
        // A gva21 row for C005 is enough to block the delete. The client row stays and a message
        // names the client.
        Datos.fila("gva21", "nro_pedido", "1", "cod_client", "C005", "t_comp", "PED");
        SeleClientes a = abrir(main);
        escribir(a, R.id.edBuscarC, "LOCAL");
        opcion(a, 7);
        assertEquals("El cliente CLIENTE LOCAL tiene comprobantes asociados\nNo se puede borrar", mensaje());
        assertEquals("1", valor("select count(*) from gva14 where cod_client = 'C005'"));
    }

    @Test
    public void pedidoClienteOcasional() throws Exception {
        SeleClientes a = abrir(Datos.iniciar());
        // With ocacional set, context item 1 asks for the occasional client's own data; the order
        // is then saved under client code 000000 with those details.
        General.param.ocacional = 1;
        escribir(a, R.id.edBuscarC, "UNO");
        opcion(a, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The apostrophe in the name checks that quoted text reaches gva21 as typed.
        campo(d, R.id.edNombre, "JUAN D'ANGELO");
        campo(d, R.id.edDomicilio, "SAN MARTIN 10");
        campo(d, R.id.edCPostal, "6700");
        campo(d, R.id.edLocalidad, "LUJAN");
        campo(d, R.id.edCUIT, "20999999990");
        campo(d, R.id.edTelefono, "555-1234");
        d.findViewById(R.id.accept).performClick();
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        Pedido p = Robolectric.buildActivity(Pedido.class, i).setup().get();
        // action_camera starts an activity for a result. Feeding back SCAN_RESULT A001 adds that
        // article, as if it had been scanned.
        shadowOf(p).clickMenuItem(R.id.action_camera);
        Intent scan = shadowOf(p).getNextStartedActivityForResult().intent;
        shadowOf(p).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A001"));
        AlertDialog agregado = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Se agregó ARTICULO UNO", mensaje());
        // The wait allows at most 200 rounds of 50 ms, about 10 s, idling each time, before saving
        // goes ahead.
        for (int t = 0; t < 200 && agregado.isShowing(); t++) { // closed by its own timer after 1 s
            Thread.sleep(50);
            idle();
        }
        shadowOf(p).clickMenuItem(R.id.action_save);
        // The header holds the typed name, address, postcode, locality, CUIT and phone, and it
        // joins to a single A001 line.
        assertEquals("JUAN D'ANGELO|SAN MARTIN 10|6700|LUJAN|20999999990|555-1234|A001", valor("select razon_soci || '|' || domicilio"
                + " || '|' || c_postal || '|' || localidad || '|' || n_cuit || '|' || telefono_1 || '|' || cod_articu"
                + " from gva21 inner join gva03 on gva03.nro_pedido = gva21.nro_pedido where cod_client = '000000'"));
    }

    @Test
    public void ocasionalNoHabilitado() {
        SeleClientes a = abrir(Datos.iniciar());
        escribir(a, R.id.edBuscarC, "UNO");
        opcion(a, 1);
        // Here ocacional is left as Datos.iniciar leaves it, and item 1 only shows this message.
        assertEquals("Opción no habilitada.", mensaje());
    }
}
