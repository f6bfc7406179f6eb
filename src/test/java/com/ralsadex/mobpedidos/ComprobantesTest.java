/*
 * Robolectric tests for saved orders and remitos. PedidoConsulta lists them with filters and a
 * running total, opens one in PedidoVer, edits, copies and deletes them, and refuses to edit an
 * exported one. Each test starts the app through PedidoTest.iniciar, writes documents straight
 * into the tables with comprobante, and opens the list. It then picks rows and context items and
 * checks the summary label, the dialogs and rows read back through PedidoTest.sql. Edit and copy
 * start Pedido for a result, and the test hands that result back to the list itself.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saved documents: PedidoConsulta and PedidoVer. */
@RunWith(RobolectricTestRunner.class)
public class ComprobantesTest {

    /** A saved document (header, one line of A001, signature row, formula text) as Pedido writes it. */
    static void comprobante(String nro, String cliente, int remito, int estado, String fecha, String total, String nComp) {
        // remito 1 makes a REM document on talonario 2, and any other value a PED on talonario 1.
        String tComp = remito == 1 ? "REM" : "PED";
        Datos.fila("gva21", "nro_pedido", nro, "cod_client", cliente, "cod_vended", "V01", "cond_vta", "1",
                "fecha_pedi", fecha, "n_lista", "1", "remito", "" + remito, "cotizacion", "0", "cod_sucurs", "1",
                "talon_ped", remito == 1 ? "2" : "1", "t_comp", tComp, "n_comp", nComp, "total_pedi", total,
                "estado", "" + estado);
        // Every document gets the same single line: two units of A001 at a saved price of 80.
        Datos.fila("gva03", "nro_pedido", nro, "n_renglon", "1", "cod_articu", "A001", "cant_pedid", "2",
                "can_equi_v", "1", "precio", "80");
        Datos.fila("gva21_da", "nro_pedido", nro, "firma", "");
        // gva45 is keyed by the type and the internal number nro, not by nComp.
        Datos.fila("gva45", "t_comp", tComp, "n_comp", nro, "n_renglon", "1", "desc", "1+1");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PedidoConsulta consulta() {
        // Built without an intent and idled, so the first list load has run before any check.
        PedidoConsulta pc = Robolectric.buildActivity(PedidoConsulta.class).setup().get();
        idle();
        return pc;
    }

    static String texto(Activity a, int id) {
        return PedidoTest.texto(a, id);
    }

    static String sql(String q) {
        // The expected strings below show rows ended by ';' and columns joined by '|'.
        return PedidoTest.sql(q);
    }

    /** Taps the row, then picks the context item. */
    static void menu(PedidoConsulta pc, int fila, int opcion) {
        ((ListView) pc.findViewById(R.id.lvGridCP)).performItemClick(null, fila, 0);
        // The row click is what item opcion acts on. fila counts from the top of the current,
        // filtered list.
        pc.onContextItemSelected(new RoboMenuItem(opcion));
        idle();
    }

    static void elegir(PedidoConsulta pc, int spinner, int pos) {
        ((Spinner) pc.findViewById(spinner)).setSelection(pos);
        idle();
    }

    /** The filters narrow the list and its total; a row shows its total and seller; a remito is viewed. */
    @Test
    public void consultaFiltraTotalizaYMuestra() {
        PedidoTest.iniciar();
        // Document 1 is a PED at estado 0 totalling 12345678.91. Document 2 is a REM at estado 1
        // for 50, on a later date.
        comprobante("1", "C001", 0, 0, "01/03/2025", "12345678.91", "X000100000001");
        comprobante("2", "C002", 1, 1, "02/03/2025", "50", "R000100000001");
        PedidoConsulta pc = consulta();
        // At first only document 1, the one at estado 0, is counted.
        assertEquals("Total: 12345678.91 | Cantidad Comprobantes: 1", texto(pc, R.id.etRegCP));
        ListView lv = pc.findViewById(R.id.lvGridCP);
        // The list is measured and laid out at 480 by 800 so that it creates child rows for
        // getChildAt to return.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        View fila = lv.getChildAt(0);
        // the total as a double and the seller code as text
        assertEquals("TOTAL: 12345678.91", ((TextView) fila.findViewById(R.id.et_total)).getText().toString());
        assertEquals(true, ((TextView) fila.findViewById(R.id.et_numero)).getText().toString().endsWith("Vendedor: V01"));
        elegir(pc, R.id.cboEstado, 2);
        // Position 2 of cboEstado counts both documents: 12345678.91 plus 50 is 12345728.91.
        assertEquals("Total: 12345728.91 | Cantidad Comprobantes: 2", texto(pc, R.id.etRegCP));
        elegir(pc, R.id.cboFecha, 2);
        // The date filter leaves only document 2. Client position 1 then leaves none, and position
        // 2 brings back C002's remito, which item 0 opens in PedidoVer.
        assertEquals("Total: 50.00 | Cantidad Comprobantes: 1", texto(pc, R.id.etRegCP));
        elegir(pc, R.id.cboCliente, 1);
        assertEquals("Total: 0.00 | Cantidad Comprobantes: 0", texto(pc, R.id.etRegCP));
        elegir(pc, R.id.cboCliente, 2);

        menu(pc, 0, 0);
        PedidoVer v = Robolectric.buildActivity(PedidoVer.class, shadowOf(pc).getNextStartedActivity()).setup().get();
        // a numbered remito stays a Remito
        assertEquals("Remito: R000100000001\nTalonario: 2\nLista : 1\nFecha: 02/03/2025\nCliente: [C002] CLIENTE DOS",
                texto(v, R.id.etInfoVP));
        assertEquals("Total: 50.00", texto(v, R.id.etTotalVP));
        // Cantidad 2.00 is the line's cant_pedid of 2.
        assertEquals("Cantidad: 2.00", texto(v, R.id.etCantidadVP));
        assertEquals(1, ((ListView) v.findViewById(R.id.lvGridPV)).getAdapter().getCount());
    }

    /** Edit keeps the number and the saved price; a copy gets the next number and the list's price. */
    @Test
    public void editarYCopiar() {
        PedidoTest.iniciar();
        // 193.6 agrees with 2 units at 80 plus A001's porc_iva of 21: 160 times 1.21.
        comprobante("1", "C001", 0, 0, "01/03/2025", "193.6", "X000100000001");
        // Setting the PED counter to 2 gives the copy the number X000100000002.
        General.db.execSQL("update gva43 set proximo = 2 where comprob = 'PED'");
        PedidoConsulta pc = consulta();

        // Item 1 edits: Pedido is started for a result on the existing document.
        menu(pc, 0, 1);
        ShadowActivity.IntentForResult editar = shadowOf(pc).getNextStartedActivityForResult();
        ActivityController<Pedido> ec = Robolectric.buildActivity(Pedido.class, editar.intent).setup();
        ec.recreate(); // a rotation keeps the one line, not a second copy of it
        Pedido e = ec.get();
        assertEquals(1, PedidoTest.lineas(e));
        assertEquals(true, texto(e, R.id.etTotal).endsWith("Total: 193.60"));
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertEquals("Se grabó PEDIDO X000100000001", PedidoTest.mensaje());
        // Handing back RESULT_CANCELED completes the round trip for the edit before the next item
        // is picked.
        shadowOf(pc).receiveResult(editar.intent, Activity.RESULT_CANCELED, null);

        // Item 2 copies. The copy takes list 1's price of 100 for A001, so 2 times 100 times 1.21
        // gives 242.00.
        menu(pc, 0, 2);
        ShadowActivity.IntentForResult copiar = shadowOf(pc).getNextStartedActivityForResult();
        Pedido c = Robolectric.buildActivity(Pedido.class, copiar.intent).setup().get();
        assertEquals(true, texto(c, R.id.etTotal).endsWith("Total: 242.00"));
        shadowOf(c).clickMenuItem(R.id.action_save);
        assertEquals("Se grabó PEDIDO X000100000002", PedidoTest.mensaje());
        shadowOf(pc).receiveResult(copiar.intent, Activity.RESULT_CANCELED, null);
        idle();

        // The edited document keeps price 80 and its number, the copy has price 100 and the next
        // number, and the summary adds 193.60 and 242.00 to give 435.60.
        assertEquals("1|X000100000001|80.00;2|X000100000002|100.00;",
                sql("select gva21.nro_pedido, n_comp, precio from gva21 join gva03 using (nro_pedido) order by 1"));
        assertEquals("Total: 435.60 | Cantidad Comprobantes: 2", texto(pc, R.id.etRegCP));
    }

    /** Delete one takes a document with its lines; a remito is kept whole; delete all keeps remitos. */
    @Test
    public void borrarUnoYTodos() {
        PedidoTest.iniciar();
        // Three documents: 1 is a PED for C001 totalling 10, 2 a REM for C002 totalling 20, and 3
        // a PED for C002 totalling 30.
        comprobante("1", "C001", 0, 0, "01/03/2025", "10", "X000100000001");
        comprobante("2", "C002", 1, 0, "01/03/2025", "20", "R000100000001");
        comprobante("3", "C002", 0, 0, "01/03/2025", "30", "X000100000002");
        PedidoConsulta pc = consulta();

        // Row 1 is document 2, the remito, as the confirmation text shows. Confirming with
        // BUTTON_NEGATIVE still leaves it in place.
        menu(pc, 1, 5);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Borra Comprobante 2 ?", String.valueOf(shadowOf(d).getMessage()));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Row 0 is document 1. Its rows are removed from gva21, gva03, gva21_da and gva45.
        menu(pc, 0, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2;3;", sql("select nro_pedido from gva21 order by 1"));
        assertEquals("2;3;", sql("select nro_pedido from gva03 order by 1"));
        assertEquals("2;3;", sql("select nro_pedido from gva21_da order by 1"));
        assertEquals("REM|2;PED|3;", sql("select t_comp, n_comp from gva45 order by 2"));

        // Item 6 deletes all: document 3 goes, the remito stays, and the total falls to its 20.00.
        menu(pc, 0, 6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2;", sql("select nro_pedido from gva21"));
        assertEquals("2;", sql("select nro_pedido from gva03"));
        assertEquals("Total: 20.00 | Cantidad Comprobantes: 1", texto(pc, R.id.etRegCP));
    }

    /** An exported document is not opened for editing. */
    @Test
    public void exportadoNoSeEdita() {
        PedidoTest.iniciar();
        comprobante("1", "C001", 0, 1, "01/03/2025", "10", "X000100000001");
        PedidoConsulta pc = consulta();
        // The estado 1 document appears in the list only after position 1 of cboEstado is chosen.
        elegir(pc, R.id.cboEstado, 1);
        menu(pc, 0, 1);
        // Item 1 starts no activity, and the document row is left in place.
        assertNull(shadowOf(pc).getNextStartedActivity());
        assertEquals("1;", sql("select nro_pedido from gva21"));
    }
}
