package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

/** CRM campaigns (CRMSele, from Main) and their visit lists (CRM). */
@RunWith(RobolectricTestRunner.class)
public class CRMTest {

    Main main;

    /** Main → CRM (the tracking types PENDIENTE, VISITADO, VENTA come with the database). */
    CRMSele abrirSele() {
        main = Datos.iniciar();
        while (shadowOf(main).getNextStartedActivity() != null) ; // Main's location permission request
        main.findViewById(R.id.btnCRM).performClick();
        return Robolectric.buildActivity(CRMSele.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** New campaign from the add button; the visit list it opens. */
    CRM nuevo() {
        CRMSele s = abrirSele();
        s.findViewById(R.id.btnAddCRM).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(CRM.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(CRM.class, i).setup().get();
    }

    static void tocar(android.app.Activity a, int fila) {
        shadowOf((ListView) a.findViewById(R.id.lvGridCRM)).performItemClick(fila);
    }

    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void boton(int cual) {
        dialogo().getButton(cual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensaje() {
        return shadowOf(dialogo()).getMessage().toString();
    }

    static String valor(String sql) {
        return Utils.getDescripcion(sql);
    }

    /** New campaign holds every client; observation, type change, bulk change and header save. */
    @Test
    public void nuevaCampanaYSusClientes() {
        CRM crm = nuevo();
        assertEquals("0", valor("select cerrado from seguimiento where cod_seguimiento = 1"));
        assertEquals(3, ((ListView) crm.findViewById(R.id.lvGridCRM)).getCount());
        assertEquals("3", valor("select count(*) from seguimiento_cliente where desc_tipo_seguimiento = 'PENDIENTE'"));

        tocar(crm, 0);
        crm.onContextItemSelected(new RoboMenuItem(0));
        ((EditText) dialogo().findViewById(R.id.edObservacion)).setText("LLAMAR");
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("LLAMAR", valor("select observacion from seguimiento_cliente where cod_client = 'C001'"));

        tocar(crm, 1);
        crm.onContextItemSelected(new RoboMenuItem(2));
        assertEquals("VISITADO", valor("select desc_tipo_seguimiento from seguimiento_cliente where cod_client = 'C002'"));

        // bulk: VENTA for zone 1 only (C001 and C003)
        crm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_crm));
        ((Spinner) dialogo().findViewById(R.id.cboTipoCRM)).setSelection(2);
        ((Spinner) dialogo().findViewById(R.id.cboZonaCRM)).setSelection(1);
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("C001,C003", valor("select group_concat(cod_client) from (select cod_client from seguimiento_cliente"
                + " where desc_tipo_seguimiento = 'VENTA' order by cod_client)"));

        ((EditText) crm.findViewById(R.id.edObsCRM)).setText("RUTA CENTRO");
        crm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grabar));
        assertTrue(crm.isFinishing());
        assertEquals("RUTA CENTRO", valor("select observacion from seguimiento where cod_seguimiento = 1"));
    }

    /** "Ingresar Comprobante" on a visit starts an order for that client. */
    @Test
    public void pedidoDesdeLaVisita() {
        CRM crm = nuevo();
        tocar(crm, 1);
        crm.onContextItemSelected(new RoboMenuItem(88888));
        Intent i = shadowOf(crm).getNextStartedActivity();
        assertEquals(Pedido.class.getName(), i.getComponent().getClassName());
        assertEquals("C002", General.cod_client);
        assertEquals(0, General.remito);
        assertFalse(Robolectric.buildActivity(Pedido.class, i).setup().get().isFinishing());
    }

    /** Close, state filter, a closed campaign refuses edit and delete, reopen, delete. */
    @Test
    public void cerrarReabrirYBorrar() {
        CRMSele s = abrirSele();
        Datos.fila("seguimiento", "cod_seguimiento", "1", "cod_vended", "V01", "fecha", "01/03/2025", "observacion", "CRM UNO");
        Datos.fila("seguimiento_cliente", "cod_seguimiento", "1", "cod_client", "C001", "desc_tipo_seguimiento", "PENDIENTE");
        s.mostrarDatos();
        TextView reg = s.findViewById(R.id.etRegCRM);
        assertEquals("Registros: 1", reg.getText().toString());

        tocar(s, 0);
        s.onContextItemSelected(new RoboMenuItem(2));
        assertEquals("1", valor("select cerrado from seguimiento"));
        ((Spinner) s.findViewById(R.id.cboEstadoCRM)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registros: 0", reg.getText().toString());
        ((Spinner) s.findViewById(R.id.cboEstadoCRM)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registros: 1", reg.getText().toString());

        tocar(s, 0);
        s.onContextItemSelected(new RoboMenuItem(0));
        assertEquals("CRM Cerrado. No se puede editar", mensaje());
        assertNull(shadowOf(s).getNextStartedActivity());
        s.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("CRM Cerrado. No se puede borrar", mensaje());

        s.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("0", valor("select cerrado from seguimiento"));
        ((Spinner) s.findViewById(R.id.cboEstadoCRM)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        tocar(s, 0);
        s.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(CRM.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        s.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("¿Borra CRM?", mensaje());
        boton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", valor("select (select count(*) from seguimiento) + (select count(*) from seguimiento_cliente)"));
        assertEquals("Registros: 0", reg.getText().toString());
    }
}
