/*
 * Robolectric tests for receipts. Cobranza is reached from a client's context menu: vouchers are
 * checked, cash and cheque entered and the receipt saved. CobranzaConsulta is reached from Main
 * and lists, filters and deletes saved receipts. The helpers call onOptionsItemSelected or
 * onContextItemSelected directly, then idle the main looper. Results are read from dialog messages
 * and from counts over recibo_enc, recibo_det and gva43. The vouchers offered are the two C001
 * rows Datos loads into ctacte, with saldo 1000 and 300. The consulta tests insert their own
 * receipts first.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.lib.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Receipts: Cobranza from a client's menu, and CobranzaConsulta from Main. */
@RunWith(RobolectricTestRunner.class)
public class CobranzaTest {

    /**
     * Shared by every abrir call within one test, so the app starts once per test. JUnit makes a
     * new instance for each test, so it starts out null, and consulta replaces it.
     */
    Main main;

    /** Main → Clientes → tap the client's row → context item 4 "Cobranza"; null if nothing opens. */
    Cobranza abrir(String cliente) {
        if (main == null) {
            main = Datos.iniciar();
            while (shadowOf(main).getNextStartedActivity() != null) ; // Main's location permission request
        }
        main.findViewById(R.id.btnClientes).performClick();
        SeleClientes sc = Robolectric.buildActivity(SeleClientes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = sc.findViewById(R.id.lvGridC);
        for (int i = 0; i < lv.getCount(); i++) {
            Cursor k = (Cursor) lv.getItemAtPosition(i);
            // Rows are cursor-backed. A row whose cod_client equals cliente is clicked, and if
            // none matches, no row is clicked before item 4.
            if (k.getString(k.getColumnIndex("cod_client")).equals(cliente)) shadowOf(lv).performItemClick(i);
        }
        sc.onContextItemSelected(new RoboMenuItem(4));
        // peek leaves the intent queued. Null means item 4 started nothing, as happens for the
        // disabled client C003.
        if (shadowOf(sc).peekNextStartedActivity() == null) return null;
        return Robolectric.buildActivity(Cobranza.class, shadowOf(sc).getNextStartedActivity()).setup().get();
    }

    static void marcar(Cobranza c, int fila) {
        ListView lv = c.findViewById(R.id.lvComp);
        // getChildAt counts on-screen child views, so fila equals the list position only while the
        // list shows its first row at the top.
        lv.getChildAt(fila).findViewById(R.id.checkBox1).performClick();
    }

    static void menu(android.app.Activity a, int id) {
        // The handler is called directly rather than through the action bar, and the looper is
        // idled after it.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void boton(int cual) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(cual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    static void texto(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static int cuenta(String sql) {
        // The tests read one-number query results, both counts and the next counter value, through
        // Utils.maxCodigo.
        return Utils.maxCodigo(sql);
    }

    /** Pick a voucher, type cash and cheque and a legend, save: header, detail and counter are written. */
    @Test
    public void grabaRecibo() {
        Cobranza c = abrir("C001");
        // Row 0 is the voucher with saldo 1000, so 600 cash plus 400 cheque leaves a difference of
        // 0.00.
        marcar(c, 0);
        menu(c, R.id.action_next);
        texto(c, R.id.edEfectivo, "600");
        texto(c, R.id.edCheque, "400");
        assertEquals("Dif.: 0.00", ((TextView) c.findViewById(R.id.et_dif)).getText().toString());
        // A second next moves to the screen where edDlgL1 takes the legend before saving.
        menu(c, R.id.action_next);
        texto(c, R.id.edDlgL1, "LEYENDA");
        menu(c, R.id.action_save);
        assertEquals("Se Grabo Recibo Cobranza Correctamente ", mensaje());
        boton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(c.isFinishing());

        Cursor r = General.db.rawQuery("select cod_client, n_comp, efectivo, cheque, leyenda_1, estado from recibo_enc", null);
        assertTrue(r.moveToFirst());
        // X000100000001 is the REC counter's tipo X, sucursal 0001 and proximo 1 put together, and
        // estado starts at 0.
        assertEquals("C001|X000100000001|600.0|400.0|LEYENDA|0", r.getString(0) + "|" + r.getString(1) + "|"
                + r.getDouble(2) + "|" + r.getDouble(3) + "|" + r.getString(4) + "|" + r.getInt(5));
        assertEquals(1, r.getCount());
        r.close();
        assertEquals(1, cuenta("select count(*) from recibo_det where n_comp = 'A000100000001' and renglon = 1"));
        assertEquals(1, cuenta("select count(*) from recibo_det"));
        // Using the number advances the REC counter from 1 to 2.
        assertEquals(2, cuenta("select proximo from gva43 where comprob = 'REC'"));
    }

    /** No voucher: next refuses; no values: save refuses; with recibo_a_cuenta a receipt needs no voucher. */
    @Test
    public void reciboSinComprobanteOSinValores() {
        Cobranza c = abrir("C001");
        menu(c, R.id.action_next);
        assertEquals("Seleccione un comprobante por favor", mensaje());
        // With no voucher checked, the pager stays on its first page, index 0.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) c.findViewById(R.id.pager)).getCurrentItem());

        // Row 1 is the voucher with saldo 300. Passing both pages with nothing typed reaches save,
        // which refuses and writes no header.
        marcar(c, 1);
        menu(c, R.id.action_next);
        menu(c, R.id.action_next);
        menu(c, R.id.action_save);
        assertEquals("Falta ingresar Efectivo y/o Cheque", mensaje());
        assertEquals(0, cuenta("select count(*) from recibo_enc"));

        // With recibo_a_cuenta set, C002, which has no ctacte rows, gets a receipt with no
        // voucher, and no recibo_det row is written. The Main started by the first abrir is
        // reused.
        General.param.recibo_a_cuenta = 1;
        c = abrir("C002");
        menu(c, R.id.action_next);
        texto(c, R.id.edEfectivo, "50");
        menu(c, R.id.action_next);
        menu(c, R.id.action_save);
        assertEquals(1, cuenta("select count(*) from recibo_enc where cod_client = 'C002' and efectivo = 50"));
        assertEquals(0, cuenta("select count(*) from recibo_det"));
    }

    /** F1 adds the difference to what is typed (total 1000, 100 typed → 1000, not 900). */
    @Test
    public void botonDiferenciaSumaAlValorActual() {
        Cobranza c = abrir("C001");
        marcar(c, 0);
        menu(c, R.id.action_next);
        texto(c, R.id.edEfectivo, "100");
        c.findViewById(R.id.btnF1).performClick();
        assertEquals("1000.00", ((EditText) c.findViewById(R.id.edEfectivo)).getText().toString());
        assertEquals("Dif.: 0.00", ((TextView) c.findViewById(R.id.et_dif)).getText().toString());
    }

    /** A disabled client opens no receipt; a future date saves nothing; a voucher on a pending receipt is not offered again. */
    @Test
    public void reglasDeCobranza() {
        // C003 is loaded with inhabilitado 1, so item 4 starts nothing and abrir returns null.
        assertNull(abrir("C003"));

        Cobranza c = abrir("C001");
        marcar(c, 1);
        menu(c, R.id.action_next);
        texto(c, R.id.edEfectivo, "300");
        // A date far ahead makes save write nothing. The same screen saves once the field is
        // cleared.
        texto(c, R.id.edFecha, "01/01/2999");
        menu(c, R.id.action_next);
        menu(c, R.id.action_save);
        assertEquals(0, cuenta("select count(*) from recibo_enc"));
        // An empty date is accepted, and the detail row names voucher A000100000002.
        texto(c, R.id.edFecha, "");
        menu(c, R.id.action_save);
        assertEquals(1, cuenta("select count(*) from recibo_det where n_comp = 'A000100000002'"));

        // Reopening C001 offers one voucher of the two; the other is already on the receipt saved
        // above.
        c = abrir("C001");
        assertEquals(1, ((ListView) c.findViewById(R.id.lvComp)).getCount());
    }

    /**
     * Writes one header and one detail line that share a uuid. The header's n_comp is the uuid,
     * the detail's voucher number is F followed by it, and efectivo is fixed at 10.
     */
    void recibo(String uuid, String cliente, String fecha, String estado) {
        Datos.fila("recibo_enc", "uuid", uuid, "cod_client", cliente, "fecha", fecha, "n_comp", uuid, "efectivo", "10", "estado", estado);
        Datos.fila("recibo_det", "uuid", uuid, "renglon", "1", "t_comp", "FAC", "n_comp", "F" + uuid, "estado", estado);
    }

    CobranzaConsulta consulta() {
        // Starts a fresh Main, replacing the field, then inserts three receipts. U1 and U2 have
        // estado 0, for C001 and C002. U3 has estado 1, for C001, dated like U2.
        main = Datos.iniciar();
        recibo("U1", "C001", "01/03/2025", "0");
        recibo("U2", "C002", "02/03/2025", "0");
        recibo("U3", "C001", "02/03/2025", "1");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.btnRecibos).performClick();
        return Robolectric.buildActivity(CobranzaConsulta.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static String registros(CobranzaConsulta cc) {
        return ((TextView) cc.findViewById(R.id.etRegCR)).getText().toString();
    }

    static void elegir(CobranzaConsulta cc, int spinner, int pos) {
        ((Spinner) cc.findViewById(spinner)).setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** State, date and client filters narrow the list. */
    @Test
    public void consultaFiltra() {
        CobranzaConsulta cc = consulta();
        // The first count of 2 agrees with the two receipts at estado 0. Position 1 of
        // cboEstadoRec leaves one row, and position 2 shows all three.
        assertEquals("Registros: 2", registros(cc));
        elegir(cc, R.id.cboEstadoRec, 1);
        assertEquals("Registros: 1", registros(cc));
        elegir(cc, R.id.cboEstadoRec, 2);
        assertEquals("Registros: 3", registros(cc));
        // Position 2 of cboFechaRec leaves 2, the two receipts that share U2's date. Adding a
        // client filter leaves 1, since each client has one of those two.
        elegir(cc, R.id.cboFechaRec, 2);
        assertEquals("Registros: 2", registros(cc));
        elegir(cc, R.id.cboClienteRec, 1);
        assertEquals("Registros: 1", registros(cc));
    }

    static void clave(String clave) {
        // Types the password into the latest dialog and presses its positive button.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edDlgClave)).setText(clave);
        boton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Delete one and all behind the parameters password; a wrong password deletes nothing. */
    @Test
    public void consultaBorraConClave() {
        CobranzaConsulta cc = consulta();
        // The password is set after the list is open and still governs the delete.
        General.param.clave_parametros = "1234";
        ListView lv = cc.findViewById(R.id.lvGridCR);
        shadowOf(lv).performItemClick(0);
        // Item 2 deletes the tapped receipt; the wrong password stops it before any confirmation
        // is shown.
        cc.onContextItemSelected(new RoboMenuItem(2));
        clave("999");
        assertEquals("Clave incorrecta", mensaje());
        assertEquals(3, cuenta("select count(*) from recibo_enc"));

        // The row tapped earlier is still the target, so the item is picked again without another
        // tap.
        cc.onContextItemSelected(new RoboMenuItem(2));
        clave("1234");
        assertEquals("¿Borra Recibo?", mensaje());
        // The test confirms with BUTTON_NEGATIVE, the button that carries out the delete in this
        // dialog.
        boton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, cuenta("select count(*) from recibo_enc where uuid = 'U1'") + cuenta("select count(*) from recibo_det where uuid = 'U1'"));
        // U1's header and detail are gone, the two other detail rows stay, and the list now shows
        // one row.
        assertEquals(2, cuenta("select count(*) from recibo_det"));
        assertEquals("Registros: 1", registros(cc));

        shadowOf(lv).performItemClick(0);
        // Item 3 empties both tables, including U3, which the list does not show.
        cc.onContextItemSelected(new RoboMenuItem(3));
        clave("1234");
        assertEquals("¿Borra Todos?", mensaje());
        boton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, cuenta("select count(*) from recibo_enc") + cuenta("select count(*) from recibo_det"));
        assertEquals("Registros: 0", registros(cc));
    }
}
