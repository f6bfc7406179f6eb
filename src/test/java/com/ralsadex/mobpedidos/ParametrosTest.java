/*
 * Tests the Parámetros screen opened from Main. iniciar starts Main and drains its pending
 * intents, so abrir only sees the Parámetros intent or null. One test saves fields and reads them
 * back through a fresh LocalParam. Another checks the first-start values and the JSON text. A
 * third checks the password gate that replaces the screen with a dialog. The last makes a backup
 * from Parámetros, changes data and parameters, and restores from Main.
 */
package com.ralsadex.mobpedidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralsadex.lib.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Parámetros from Main: save and read back, the password gate, backup and Main's restore. */
@RunWith(RobolectricTestRunner.class)
public class ParametrosTest {

    /**
     * Set by iniciar, which every test calls before using abrir.
     */
    Main main;

    Main iniciar() {
        main = Datos.iniciar();
        while (shadowOf(main).getNextStartedActivity() != null) ; // Main's location permission request
        return main;
    }

    /** Main's Parámetros button; null when no screen opens. */
    Parametros abrir() {
        main.findViewById(R.id.btnParametros).performClick();
        // Runs work posted by the click. When a password is set, a dialog is shown instead and no
        // intent is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(main).getNextStartedActivity();
        return i == null ? null : Robolectric.buildActivity(Parametros.class, i).setup().get();
    }

    static void texto(Parametros p, int id, String s) {
        ((EditText) p.findViewById(id)).setText(s);
    }

    static String mensaje() {
        // Reads the newest AlertDialog and throws if none has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Seller, printer, servers, ports, date and auto-send are saved to the param row. */
    @Test
    public void grabaYReleeParametros() {
        iniciar();
        // The seller is cleared, so a saved V01 can only come from the spinner's position 1.
        General.param.cod_vended = "";
        Parametros p = abrir();
        ((Spinner) p.findViewById(R.id.cboVendedor)).setSelection(1);
        ((Spinner) p.findViewById(R.id.cboPrinter)).setSelection(1);
        texto(p, R.id.edPrinterIP, "127.0.0.1");
        texto(p, R.id.edServidorTCP, "127.0.0.1");
        texto(p, R.id.edPuertoTCP, "3000");
        texto(p, R.id.edServidorTCPRemoto, "127.0.0.2");
        texto(p, R.id.edPuertoTCPRemoto, "3001");
        // Entered as dd/MM/yyyy. It is saved as 20250315 and shown again in the typed form.
        texto(p, R.id.edFechaActualiza, "15/03/2025");
        ((CheckBox) p.findViewById(R.id.opSynPedidos)).setChecked(true);
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(p.isFinishing());

        // A new LocalParam reads the stored row, so the check does not depend on General.param in
        // memory.
        LocalParam leido = new LocalParam(main);
        leido.leerParametros();
        // Printer port 9100 is not typed in this test. The final 1 comes from the auto-send
        // checkbox.
        assertEquals("V01|1|127.0.0.1|9100|127.0.0.1|3000|127.0.0.2|3001|20250315|1",
                leido.cod_vended + "|" + leido.printer_model + "|" + leido.printer_ip + "|" + leido.printer_port + "|"
                        + leido.servidor + "|" + leido.puerto + "|" + leido.servidor_remoto + "|" + leido.puerto_remoto + "|"
                        + leido.fecha_actualiza + "|" + leido.sync_pedidos_auto);
        assertEquals("15/03/2025", ((EditText) abrir().findViewById(R.id.edFechaActualiza)).getText().toString());
    }

    /** The first start saves empty document types, and the settings print as JSON without the context or passwords. */
    @Test
    public void primerInicioYTexto() {
        iniciar();
        String json = General.param.toString();
        assertTrue(json.contains("\"cod_vended\": \"V01\""));
        // No key or value in the JSON may contain "clave".
        assertFalse(json.contains("clave"));
        General.param.leerParametros();
        // Three empty document types join to "||".
        assertEquals("||", General.param.typ_pedido + "|" + General.param.typ_remito + "|" + General.param.typ_recibo);
    }

    static void clave(String clave) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edDlgClave)).setText(clave);
        // Presses the password dialog's positive button and runs its posted work.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With clave_parametros set (stored encrypted and read back), a wrong password opens nothing. */
    @Test
    public void claveDeParametros() {
        iniciar();
        General.param.clave_parametros = "ABC";
        General.param.grabarParametros();
        // Cleared before reading, so a value of ABC can only come from storage.
        General.param.clave_parametros = "";
        General.param.leerParametros();
        assertEquals("ABC", General.param.clave_parametros);

        // A password is set, so the button shows a dialog and abrir returns null.
        assertNull(abrir());
        clave("XYZ");
        assertEquals("Clave incorrecta", mensaje());
        assertNull(shadowOf(main).getNextStartedActivity());

        assertNull(abrir());
        clave("ABC");
        assertEquals(Parametros.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Restore with no backup says so; backup from Parámetros, then data and parameters change; Main's restore brings them back. */
    @Test
    public void backupYRestaurar() {
        iniciar();
        // Granted so backup and restore reach their file work.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_restaurar));
        assertEquals("No existe backup de la base de datos para restaurar", mensaje());
        // The test data holds three clients.
        assertEquals(3, Utils.maxCodigo("select count(*) from gva14"));
        Parametros p = abrir();
        texto(p, R.id.edServidorTCP, "127.0.0.1");
        // Saved before the backup, so the restore can be checked for bringing servidor back.
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        p = abrir();
        // action_back makes the backup, as the message below shows.
        p.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertEquals("Se generó correctamente el backtup de la base de datos", mensaje());

        // Clients and servidor are changed after the backup, so the restore has to bring them
        // back.
        General.db.execSQL("delete from gva14");
        General.param.servidor = "";
        General.param.grabarParametros();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_restaurar));
        assertEquals("Base de datos restaurada", mensaje());
        assertEquals(3, Utils.maxCodigo("select count(*) from gva14"));
        // The restore also reloads General.param in memory.
        assertEquals("127.0.0.1", General.param.servidor);
    }
}
