/*
 * Lists stored receipt headers from recibo_enc, joined to the gva14 client table and filtered by
 * three spinners for status, date and client. Every spinner change runs mostrarDatos, which
 * rebuilds the SQL and its argument list, replaces the Cursor and the adapter, and updates the
 * record count. A long press on a row opens a context menu to print, export to PDF or delete.
 * Deletion first asks for the general password through General.getClaveGeneral, and the handler's
 * reply leads to borrarDatos, which uses the uuid and tipo_borrado chosen in the menu.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.RegSpinner;
import com.ralsadex.lib.Utiles;
import com.ralsadex.lib.Utils;

import java.util.ArrayList;

public class CobranzaConsulta extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Each pair is a label then a key; mostrarDatos parses the key as an int, where 0 and 1 add a
     * status filter and -1 matches no case, so every status is shown.
     */
    String opcion_estado[][] = {{"Pendientes", "0"}, {"Exportados", "1"}, {"Todos", "-1"}};

    TextView etRegistros;
    Spinner  cboEstado, cboFecha, cboCliente;

    /**
     * The open Cursor behind the adapter; it is closed before each new query and in onDestroy.
     */
    Cursor result;
    NTCustomAdapterVerRecibo selectedAdapter;
    ListView lvGrilla;

    String sql;

    // ------------------
    String uuid;
    /**
     * Set by the context menu to BORRAR_REGISTRO or BORRAR_TODOS and read when the deletion is
     * confirmed; it stays -1 until a delete is chosen.
     */
    int tipo_borrado = -1;


    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
    }

    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cobranza_consulta);
        Utiles.setActivityTitle(this, "Consulta Cobranza");

        cboEstado = (Spinner) findViewById(R.id.cboEstadoRec);
        cboFecha = (Spinner) findViewById(R.id.cboFechaRec);
        cboCliente = (Spinner) findViewById(R.id.cboClienteRec);

        Utils.fillSpinner(cboEstado, opcion_estado);

        sql = "select DISTINCT fecha, fecha from recibo_enc order by fecha";
        Utils.fillSpinner(cboFecha, sql, "<TODOS>");

        sql = "select DISTINCT recibo_enc.cod_client, gva14.razon_soci from recibo_enc  " +
                " left join gva14 on recibo_enc.cod_client = gva14.cod_client order by recibo_enc.cod_client";
        Utils.fillSpinner(cboCliente, sql, "<TODOS>");

        // Label con Número Registros
        etRegistros = (TextView)findViewById(R.id.etRegCR);
        LinearLayout pnGrilla = (LinearLayout)findViewById(R.id.pnGrillaCR);
        pnGrilla.setWillNotDraw(false);

        // ListView
        lvGrilla = (ListView) findViewById(R.id.lvGridCR);
        // Tapping a row only highlights it; the context menu actions read that highlighted
        // position back from the adapter.
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });

        // ContextMenu
        registerForContextMenu(lvGrilla);
        // No spinner listeners are set yet at this point; mostrarDatos attaches them at its end.
        mostrarDatos();
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        result.close();
        super.onDestroy();
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //--------------------------------------------------------------------------------------------------------------------
    public void mostrarDatos() {

        // se quitan los eventos mientras se cargan los datos
        cboEstado.setOnItemSelectedListener(null);
        cboFecha.setOnItemSelectedListener(null);
        cboCliente.setOnItemSelectedListener(null);

        // The keys are read while the listeners are off, so no selection event can start a nested
        // reload in the middle of this one.
        int nEstado = Utiles.getInt(((RegSpinner) cboEstado.getSelectedItem()).key);
        String codfecha = ((RegSpinner) cboFecha.getSelectedItem()).key;
        String codcliente = ((RegSpinner) cboCliente.getSelectedItem()).key;

        // The base query always excludes client code '000000'; each filter below is appended as
        // another "and" condition.
        sql = "select recibo_enc.*, gva14.razon_soci, gva14.domicilio, gva14.domicilio, gva14.localidad " +
                " from recibo_enc  " +
                " left join gva14 on recibo_enc.cod_client = gva14.cod_client " +
                " where recibo_enc.cod_client <> '000000' ";

        String filtro = "";
        // Values go into args in the same order as their ? placeholders are appended, so positions
        // match in rawQuery. For example, choosing both a date and a client gives two
        // placeholders, with args holding the date and then the client.
        ArrayList<String> args = new ArrayList<>();

        // Status uses literal values in the SQL; a key of -1 or any other number adds no
        // condition. IFNULL counts a null estado as 0, so such rows appear under Pendientes.
        switch (nEstado) {
            case 0:
                filtro = filtro + "  and IFNULL(recibo_enc.estado,0) = 0";
                break;
            case 1:
                filtro = filtro + "  and IFNULL(recibo_enc.estado,0) = 1";
                break;
        }

        // Date and client are compared with the literal "<pl>" key; any other key becomes a bound
        // argument rather than text inside the SQL.
        if (!codfecha.equals("<pl>")){
            filtro = filtro + " and recibo_enc.fecha = ?";
            args.add(codfecha);
        }
        if (!codcliente.equals("<pl>")){
            filtro = filtro + " and recibo_enc.cod_client = ?";
            args.add(codcliente);
        }

        sql = sql + filtro;

        sql = sql + " order by recibo_enc.fecha, recibo_enc.t_comp, recibo_enc.n_comp, recibo_enc.cod_client";

        // The old Cursor is closed before the new query replaces it, and setAdapter then swaps out
        // the adapter that was reading it.
        if (result != null) result.close();
        result = General.db.rawQuery(sql, args.toArray(new String[0]));
        result.moveToFirst();

        selectedAdapter = new NTCustomAdapterVerRecibo(this, result);
        lvGrilla.setAdapter(selectedAdapter);

        etRegistros.setText("Registros: " + result.getCount());

        // se agrega los Eventos
        cboEstado.setOnItemSelectedListener(this);
        cboFecha.setOnItemSelectedListener(this);
        cboCliente.setOnItemSelectedListener(this);
    }


    // ---------- ---------- ---------- ---------- ---------- ---------- ----------
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A change in any of the three spinners triggers a full reload that uses all current
        // filter values.
        if (parent == cboEstado || parent == cboFecha || parent == cboCliente){ mostrarDatos(); }
    }
    // ---------- ---------- ---------- ---------- ---------- ---------- ----------
    public void onNothingSelected(AdapterView<?> parent) {
    }

    //--------------------------------------------------------------------------------------------------------------------
    final private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // This handler is passed to General.getClaveGeneral from onContextItemSelected;
            // borrarDatos then uses the uuid and tipo_borrado set there.
            if (msg.what == General.CLAVE_GENERAL_CORRECTA) {
                borrarDatos();
            }
        }
    };
    //--------------------------------------------------------------------------------------------------------------------
    // Borrar Todos
    public void borrarDatos() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Mensaje")
                .setMessage("¿Borra " + (uuid.equals("") ? "Todos" : "Recibo") + "?")
                .setNegativeButton("Si", new DialogInterface.OnClickListener() { // boton negativo
                    // Deletion runs from the button labelled Si; the list is then queried again,
                    // so removed receipts disappear and the cursor is replaced.
                    public void onClick(DialogInterface dialog, int which) {

                        // --- eliminar datos ---
                        General.borrarRecibos(tipo_borrado, uuid);
                        mostrarDatos();
                    }})
                .setPositiveButton("No", null)
                .show();
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the grid gets this menu. The long-pressed row becomes the highlighted one, so
        // onContextItemSelected can read it back through getSelectedPosition.
        if (v.getId()==R.id.lvGridCR) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedAdapter.setSelectedPosition(info.position);

            // The adapter returns the Cursor itself as the item. razon_soci comes through a left
            // join, so it is null when the receipt's client has no gva14 row.
            Cursor select = (Cursor) selectedAdapter.getItem(info.position);
            if (select!=null) {
                menu.setHeaderTitle("Recibo de " + select.getString(select.getColumnIndex("razon_soci")));
            }
            // Menu item ids are the array indexes 0 to n-1, which the switch in
            // onContextItemSelected matches.
            String menuItems[] = getResources().getStringArray(R.array.menu_consulta_cobranza);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuItemIndex = item.getItemId();
        int position = selectedAdapter.getSelectedPosition();

        // ----------------------------------------------------------------------------
        uuid = "";
        if (position != -1) {
            Cursor select = (Cursor) selectedAdapter.getItem(position);
            if (select != null) {
                uuid = select.getString(select.getColumnIndex("uuid"));
            }
        }
        if (uuid.equals("")) {
            return true;
        } // si no existe uuid no deja hacer nada

        // ----------------------------------------------------------------------------
        switch (menuItemIndex)  {
            case 0: // Imprimir

                General.imprimirRecibo(uuid, this);
                break;
            case 1: // PDF

                General.pdfRecibo(uuid, this);
                break;
            case 2:  // Borrar recibo

                // Deletion waits for the password check. The handler calls borrarDatos only on
                // CLAVE_GENERAL_CORRECTA, and uuid and tipo_borrado stay in fields until then.
                tipo_borrado = General.BORRAR_REGISTRO;
                General.getClaveGeneral(CobranzaConsulta.this.handler, CobranzaConsulta.this);
                break;
            case 3: // Borrar todos

                tipo_borrado = General.BORRAR_TODOS;
                // Cleared after the guard has passed, so borrarDatos asks about all receipts and
                // borrarRecibos receives an empty uuid.
                uuid = "";
                General.getClaveGeneral(CobranzaConsulta.this.handler, CobranzaConsulta.this);
                break;
        }
        return true;
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
