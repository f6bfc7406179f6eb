/*
 * Tests Pedido, the screen used for orders, remitos and quotations, in Robolectric. The static
 * helpers drive it as a user would. desdeCliente opens it from SeleClientes' context menu, agregar
 * picks an article in SeleArticulos with a real tap, and renglon edits lines through their context
 * menu and value dialog. The tests then read General.db through sql. Every test starts from
 * Datos.iniciar, and several change General.param flags before opening a screen.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

    /** Datos.iniciar, with the location permission granted so Main starts no permission request. */
    static Main iniciar() {
        // With the permission granted, Main starts no permission request, so the intent queues
        // hold only the screens the tests open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Datos.iniciar();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensaje() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog has been shown.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static String sql(String q) {
        // Rows end with ';' and columns are joined by '|'.
        android.database.Cursor c = General.db.rawQuery(q, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                sb.append(i > 0 ? "|" : "").append(c.getType(i) == android.database.Cursor.FIELD_TYPE_FLOAT
                        ? String.format(java.util.Locale.US, "%.2f", c.getDouble(i)) : c.getString(i));
            sb.append(";");
        }
        c.close();
        return sb.toString();
    }

    /** The client's menu of SeleClientes: searches the name, taps the row, picks the item. */
    static Pedido desdeCliente(String nombre, int opcion) {
        SeleClientes sc = Robolectric.buildActivity(SeleClientes.class).setup().get();
        ((EditText) sc.findViewById(R.id.edBuscarC)).setText(nombre);
        ListView lv = sc.findViewById(R.id.lvGridC);
        // Tapping row 0 selects the first client found, and the menu item then acts on that
        // client.
        lv.performItemClick(null, 0, 0);
        sc.onContextItemSelected(new RoboMenuItem(opcion));
        Intent i = shadowOf(sc).getNextStartedActivity();
        assertEquals(Pedido.class.getName(), i.getComponent().getClassName());
        Pedido p = Robolectric.buildActivity(Pedido.class, i).setup().get();
        idle();
        return p;
    }

    /** btnAddA opens SeleArticulos; the row is found by its name and tapped, the quantity typed, add pressed. */
    static void agregar(Pedido p, String articulo, String cantidad) {
        p.findViewById(R.id.btnAddA).performClick();
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(SeleArticulos.class.getName(), i.getComponent().getClassName());
        SeleArticulos sa = Robolectric.buildActivity(SeleArticulos.class, i).setup().get();
        idle();
        ((EditText) sa.findViewById(R.id.edBuscarAS)).setText(articulo);
        idle();
        ListView lv = sa.findViewById(R.id.lvGridAS);
        // The list gets a 480x800 size and a layout so it has child views. A touch at (10,10) then
        // lands on the first row.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Moves the looper clock 500 ms ahead so the delayed handling of the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((EditText) sa.findViewById(R.id.edCantidadAS)).setText(cantidad);
        sa.findViewById(R.id.btnSelAS).performClick();
        idle();
    }

    static AlertDialog dialogo() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Context menu of a line: taps the row, then picks the item; a value dialog gets its text and "Hecho". */
    static void renglon(Pedido p, int fila, int opcion, String valor) {
        ((ListView) p.findViewById(R.id.lvGridP)).performItemClick(null, fila, 0);
        p.onContextItemSelected(new RoboMenuItem(opcion));
        if (valor == null) return;
        AlertDialog d = dialogo();
        ((EditText) d.findViewById(R.id.edDlgCantidad)).setText(valor);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The lines the order's list shows. */
    static int lineas(Pedido p) {
        return ((ListView) p.findViewById(R.id.lvGridP)).getAdapter().getCount();
    }

    /** An order from the client's menu: header, an article with a formula, save with its number. */
    @Test
    public void pedidoDesdeElMenuDelCliente() {
        iniciar();
        // The saved position in gva21_da comes from this point.
        Main.loc_point = new LatLng(-34.5, -58.25);
        General.db.execSQL("update gva14 set porc_desc = 10 where cod_client = 'C002'");
        Pedido p = desdeCliente("CLIENTE DOS", 0);
        assertEquals("[C002] CLIENTE DOS", texto(p, R.id.etNombre));
        assertEquals("10.00", texto(p, R.id.edDescuento));
        assertEquals("PEDIDO", p.getTitle().toString());
        // The formula 2*3 gives a quantity of 6 and is kept as text in gva45. 6 at 100 is 600,
        // less 10% is 540, and 540 plus 21% is 653.40.
        agregar(p, "ARTICULO UNO", "2*3");
        ((EditText) p.findViewById(R.id.edDlgL1)).setText("ENTREGAR MAÑANA");
        // every instalment of condition 2 is listed, not only the last
        assertEquals("1 x 326.70\n1 x 326.70", texto(p, R.id.etCondVta));
        shadowOf(p).clickMenuItem(R.id.action_save);
        // The first PED number. gva43's proximo moves from 1 to 2.
        assertEquals("Se grabó PEDIDO X000100000001", mensaje());
        assertEquals("C002|2|PED|X000100000001|653.40|10.00|ENTREGAR MAÑANA|1;",
                sql("select cod_client, cond_vta, t_comp, n_comp, total_pedi, porc_desc, leyenda_1, cod_sucurs from gva21"));
        assertEquals("A001|6.00|100.00;", sql("select cod_articu, cant_pedid, precio from gva03"));
        assertEquals("2*3;", sql("select desc from gva45"));
        // latitude and longitude each in its own column
        assertEquals("-34.50|-58.25;", sql("select latitud, longitud from gva21_da"));
        assertEquals("2;", sql("select proximo from gva43 where comprob = 'PED'"));
        // The screen empties its lines after saving.
        assertEquals(0, lineas(p));
    }

    /** Saving with no lines is refused and nothing is written or numbered. */
    @Test
    public void grabarSinArticulosNoGraba() {
        iniciar();
        Pedido p = desdeCliente("CLIENTE UNO", 0);
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals("No hay artículos cargados", mensaje());
        assertEquals("", sql("select * from gva21"));
        // A refused save does not use up a number.
        assertEquals("1;", sql("select proximo from gva43 where comprob = 'PED'"));
    }

    /** Each check of the save, in its order: condition, date, seller, debt, credit limit; a disabled client. */
    @Test
    public void grabarControlaCondicionFechaVendedorDeudaYLimite() {
        iniciar();
        // Condition 0 is added and shown first in the spinner, so selection 0 picks it.
        Datos.fila("gva01", "cond_vta", "0", "desc_cond", "SIN CONDICION");
        // A profile row is inserted and loaded with General.setPerfil before the order opens.
        Datos.fila("gva51", "cod_perfil", "1");
        General.setPerfil();
        Pedido p = desdeCliente("CLIENTE DOS", 0);
        agregar(p, "ARTICULO UNO", "6");
        Spinner cond = p.findViewById(R.id.cboCondVta);
        cond.setSelection(0);
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals("Condición de Venta Inválida", mensaje());
        // Position 2 holds a valid condition.
        cond.setSelection(2);
        EditText fecha = p.findViewById(R.id.edFecha);
        String hoy = fecha.getText().toString();
        // February 31 does not exist.
        fecha.setText("31/02/2024");
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals("Fecha Inválida", mensaje());
        fecha.setText(hoy);
        // V99 is not in the sellers table.
        General.param.cod_vended = "V99";
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals("Código de Vendedor inválido: V99", mensaje());
        General.param.cod_vended = "V01";
        // A 10-day credit term, plus an invoice due in 2020 that still has a balance of 10, makes
        // the client's debt overdue.
        General.db.execSQL("update gva14 set dias_ctacte = 10 where cod_client = 'C002'");
        Datos.fila("ctacte", "cod_client", "C002", "t_comp", "FAC", "n_comp", "A000100000009",
                "fecha_vto", "2020-01-01 00:00:00", "importe_vt", "10", "saldo", "10");
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals("Cliente con Deuda Pendiente. Se permite solo Contado", mensaje());
        // Clears the term for every client so the debt check passes and the credit limit is
        // checked next.
        General.db.execSQL("update gva14 set dias_ctacte = 0");
        General.param.valida_limite_credito_pedido = 1;
        shadowOf(p).clickMenuItem(R.id.action_save);
        // With 500.00 available, six units at 100 plus tax go over the limit.
        assertEquals("El total del pedido supera el límite de crédito del cliente"
                + "\nLímite de Crédito: 500.00\nDisponible: 500.00", mensaje());
        // None of the refused saves wrote a header.
        assertEquals("", sql("select * from gva21"));
        // a disabled client opens with no client and cannot be saved
        Pedido p3 = desdeCliente("CLIENTE TRES", 0);
        assertEquals("[] ", texto(p3, R.id.etNombre));
        shadowOf(p3).clickMenuItem(R.id.action_save);
        assertEquals("Código de cliente inválido", mensaje());
    }

    /** A line's price, quantity and discount are edited, its unit changed; another line is deleted. */
    @Test
    public void renglonesSeEditanYBorran() {
        iniciar();
        // A001 is sold in boxes of 12 units.
        General.db.execSQL("update sta11 set unidad_ve = 'CJ', equivale_v = 12 where cod_articu = 'A001'");
        Pedido p = desdeCliente("CLIENTE UNO", 0);
        agregar(p, "ARTICULO UNO", "2");
        agregar(p, "ARTICULO DOS", "1");
        renglon(p, 0, 0, "90");
        renglon(p, 0, 1, "3");
        renglon(p, 0, 2, "10");
        // 3 boxes are 36 units at 90, which is 3240. Less 10% that is 2916, plus 50 for the second
        // article makes 2966, and with 21% added the total is 3588.86.
        assertEquals(true, texto(p, R.id.etTotal).endsWith("Total: 3588.86"));  // 3 CJ of 12 at 90 less 10%, 1 at 50
        // Item 3 switches the line to single units: 3 at 90 is 270, less 10% is 243, and with 21%
        // added it is 294.03.
        renglon(p, 0, 3, null);
        // Item 4 deletes the second article's line.
        renglon(p, 1, 4, null);
        assertEquals(1, lineas(p));
        assertEquals(true, texto(p, R.id.etTotal).endsWith("Total: 294.03"));   // 3 UN
        shadowOf(p).clickMenuItem(R.id.action_save);
        // After the switch, the line's equivalence is 1 and its unit is P.
        assertEquals("A001|3.00|1.00|90.00|10.00|P;",
                sql("select cod_articu, cant_pedid, can_equi_v, precio, descuento, unidad_medida_seleccionada from gva03"));
    }

    /** A quantity typed with a decimal comma counts as that decimal. */
    @Test
    public void cantidadConComaDecimal() {
        iniciar();
        Pedido p = desdeCliente("CLIENTE UNO", 0);
        agregar(p, "ARTICULO UNO", "1");
        renglon(p, 0, 1, "1,5");
        // The comma is read as a decimal point: 1.5 at 100 is 150, and 150 plus 21% is 181.50.
        assertEquals(true, texto(p, R.id.etTotal).endsWith("Total: 181.50"));   // 1.5 at 100 plus 21%
    }

    /** A scanned barcode adds its article; a kit by its barcode brings its components. */
    @Test
    public void escaneoAgregaKitConSusComponentes() {
        iniciar();
        // Turns on kit handling and gives K001 a barcode.
        General.param.kit = 1;
        General.db.execSQL("update sta11 set cod_barra = '7790009' where cod_articu = 'K001'");
        Pedido p = desdeCliente("CLIENTE UNO", 0);
        shadowOf(p).clickMenuItem(R.id.action_camera);
        Intent scan = shadowOf(p).getNextStartedActivityForResult().intent;
        // A cancelled scan only shows a toast.
        shadowOf(p).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
        shadowOf(p).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7790009"));
        idle();
        shadowOf(p).clickMenuItem(R.id.action_save);
        // The kit line has rengl_padr 0. Its components A001 x2 and A002 x1 carry K001 as their
        // kit and rengl_padr 1.
        assertEquals("K001|1.00|K001|0;A001|2.00|K001|1;A002|1.00|K001|1;",
                sql("select cod_articu, cant_pedid, cod_articu_kit, rengl_padr from gva03 order by n_renglon"));
    }

    /** Stock: an order over the deposit's stock asks; a remito over stock or over the talonario's lines adds nothing. */
    @Test
    public void controlesDeStock() {
        iniciar();
        // Turns on the stock check, which asks before adding a quantity above the stock.
        General.param.control_stock_negativo_pedido = 1;
        Pedido p = desdeCliente("CLIENTE UNO", 0);
        agregar(p, "ARTICULO UNO", "15");
        AlertDialog d = dialogo();
        assertEquals("No hay existencias para este artículo ¿Confirma?", String.valueOf(shadowOf(d).getMessage()));
        // The negative answer adds nothing.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, lineas(p));
        agregar(p, "ARTICULO UNO", "15");
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lineas(p));
        // The order is closed before the remito test starts.
        p.finish();

        // The REM series allows one line per document.
        General.db.execSQL("update gva43 set renglones = 1 where comprob = 'REM'");
        Pedido r = desdeCliente("CLIENTE UNO", 2);
        // 60 units are more than the stock, so a remito adds no line.
        agregar(r, "ARTICULO DOS", "60");
        assertEquals(0, lineas(r));
        agregar(r, "ARTICULO DOS", "5");
        // The second line is refused by the one-line limit.
        agregar(r, "ARTICULO UNO", "1");
        assertEquals(1, lineas(r));
    }

    /** A remito with a required signature: cancelling refuses, a drawn signature saves it. */
    @Test
    public void remitoConFirma() {
        iniciar();
        // Remitos now require a signature before they save.
        General.param.exige_firma = 1;
        Pedido r = desdeCliente("CLIENTE UNO", 2);
        assertEquals("REMITO", r.getTitle().toString());
        agregar(r, "ARTICULO DOS", "5");
        shadowOf(r).clickMenuItem(R.id.action_save);
        // Cancelling the signature dialog refuses the save.
        dialogo().findViewById(R.id.cancel).performClick();
        assertEquals("Firma Incorrecta.\nDebe ingresar su firma", mensaje());
        shadowOf(r).clickMenuItem(R.id.action_save);
        AlertDialog d = dialogo();
        View dv = d.findViewById(R.id.dv);
        // The drawing view gets a 300x200 size so the stroke below falls inside it.
        dv.layout(0, 0, 300, 200);
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence draws one stroke.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 60, 0));
        d.findViewById(R.id.accept).performClick();
        idle();
        assertEquals("1|REM|R000100000001|1;", sql("select remito, t_comp, n_comp, cod_sucurs from gva21"));
        // A signature longer than 100 bytes is stored.
        assertEquals("1;", sql("select count(*) from gva21_da where length(firma) > 100"));
    }

    /** The quotation, behind the licence option: started as the menu would once it is enabled. */
    @Test
    public void cotizacion() {
        Main main = iniciar();
        SeleClientes sc = Robolectric.buildActivity(SeleClientes.class).setup().get();
        ((ListView) sc.findViewById(R.id.lvGridC)).performItemClick(null, 0, 0);
        // Item 3, the quotation, is refused by the licence.
        sc.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("Opción no habilitada en licencia.", mensaje());
        // Starts the quotation for C001 the way the menu does once the option is enabled.
        General.ingresoComprobante(main, "C001", 0, 1);
        Pedido c = Robolectric.buildActivity(Pedido.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("COTIZACION", c.getTitle().toString());
        agregar(c, "ARTICULO UNO", "1");
        shadowOf(c).clickMenuItem(R.id.action_save);
        assertEquals("Se grabó COTIZACION C000100000001", mensaje());
        // One article at 100 plus 21% gives a total of 121.00.
        assertEquals("1|0|COT|121.00;", sql("select cotizacion, remito, t_comp, total_pedi from gva21"));
    }
}
