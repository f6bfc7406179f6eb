/*
 * Order lookup screen that lists rows of `gva21` joined with customer data from `gva14`. The list
 * is filtered by the state, date and customer spinners, and a summary line shows the total and the
 * number of documents. `mostrarDatos` rebuilds the query, cursor, adapter and summary. It runs on
 * creation, on any spinner change, after returning from the order editor and after a deletion. A
 * long press opens a context menu whose actions read the selected row from the shared cursor
 * `result`, using the position kept in the adapter, and hand order numbers to other screens
 * through `General` fields.
 */
package com.ralsadex.mobpedidos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

public class PedidoConsulta extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Passed with the edit and copy launches; `onActivityResult` refreshes the list when a request
     * with this code returns, whatever the result code.
     */
    static final int PEDIDO_REQUEST = 0;  // The request code

    Spinner cboEstado, cboFecha, cboCliente;

    TextView etRegistros;
    /**
     * The list's cursor, owned here: it is closed before `mostrarDatos` replaces it and again in
     * `onDestroy`.
     */
    Cursor result;
    String sql;
    NTCustomAdapterVerPedido selectedAdapter;
    ListView lvGrilla;

    /**
     * Key "0" filters pending rows (state 0 or null) and "1" filters exported rows (state 1). Key
     * "-1" matches neither test in `mostrarDatos`, so it adds no state filter.
     */
    String[][] opcion_estado = {{"Pendientes", "0"},
            {"Exportados", "1"},
            {"Todos", "-1"}
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pedido_consulta);

        Utiles.setActivityTitle(this, "Consulta");

        cboEstado = (Spinner) this.findViewById(R.id.cboEstado);
        cboFecha = (Spinner) this.findViewById(R.id.cboFecha);
        cboCliente = (Spinner) this.findViewById(R.id.cboCliente);
        etRegistros = (TextView) this.findViewById(R.id.etRegCP);

        Utils.fillSpinner(cboEstado, opcion_estado);

        // The date column is selected twice so that the spinner key and label are both the date,
        // and the key can be compared directly with `fecha_pedi`.
        sql = "select DISTINCT fecha_pedi, fecha_pedi from gva21 order by fecha_pedi";
        Utils.fillSpinner(cboFecha, sql, "<TODOS>");

        // For client '000000' the name comes from the order row itself; every other client's name
        // comes from `gva14`.
        sql = "select DISTINCT gva21.cod_client, case when gva21.cod_client = '000000' then gva21.razon_soci else gva14.razon_soci end as razon_soci from gva21 " +
                "  left join gva14 on gva21.cod_client = gva14.cod_client order by gva21.cod_client";
        Utils.fillSpinner(cboCliente, sql, "<TODOS>");

        LinearLayout ll = (LinearLayout) this.findViewById(R.id.pnGrillaCP);
        ll.setWillNotDraw(false);


        lvGrilla = (ListView) this.findViewById(R.id.lvGridCP);
        // A tap only marks the row as selected; actions on it are reached through the context menu
        // registered in `mostrarDatos`.
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });

        mostrarDatos();


    }


    public void onDestroy() {
        result.close();
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == PEDIDO_REQUEST) {
            mostrarDatos();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void mostrarDatos() {

        // Listeners are detached during the rebuild and reattached at the end, so a selection
        // event raised meanwhile does not start a nested refresh.
        cboEstado.setOnItemSelectedListener(null);
        cboFecha.setOnItemSelectedListener(null);
        cboCliente.setOnItemSelectedListener(null);

        int op_estado = Utiles.getInt(((RegSpinner) cboEstado.getSelectedItem()).key);
        String op_fecha = ((RegSpinner) cboFecha.getSelectedItem()).key;
        String op_cliente = ((RegSpinner) cboCliente.getSelectedItem()).key;

        // Order number '0' is always excluded. Client '000000' takes its name and address from the
        // order row, and other clients take them from `gva14`, with 'sin_nombre' when no customer
        // matches.
        sql = "select gva21.fecha_pedi, gva21.nro_pedido, gva21.cod_client, "+
                " case when gva21.cod_client = '000000' then gva21.razon_soci else IFNULL(gva14.razon_soci,'sin_nombre') end  as razon_soci,  "+
                " case when gva21.cod_client = '000000' then gva21.domicilio else gva14.domicilio end  as domicilio,  "+
                " gva21.total_pedi, gva21.remito, gva21.t_comp, gva21.n_comp, gva21.talon_ped, gva21.cotizacion, gva21.estado, gva21.cod_vended from gva21 "+
                " left join gva14 on gva21.cod_client = gva14.cod_client where gva21.nro_pedido <> '0'";


        // The same filter text is appended to both the list query and the total query, so the
        // total covers exactly the listed rows.
        String filtros = "";
        if (op_estado == 0) {
            // `IFNULL` counts a null state as 0, so orders with no state appear as pending.
            filtros += "  and IFNULL(gva21.estado,0) = 0";
        }

        if (op_estado == 1) {
            filtros += "  and IFNULL(gva21.estado,0) = 1";
        }

        if (! op_fecha.equals("<pl>")) {
            // Single quotes are doubled before the value is placed in the SQL text; for example a
            // key of ab'c becomes 'ab''c'.
            filtros += " and gva21.fecha_pedi = '"+ op_fecha.replace("'", "''")+"'";
        }

        if (! op_cliente.equals("<pl>")) {
            filtros += " and gva21.cod_client = '"+ op_cliente.replace("'", "''")+"'";
        }

        sql += filtros;

        // Sorting numerically puts order "10" after "9"; a text sort would place it before "2".
        sql += " order by CAST(gva21.nro_pedido as integer)";

        // The old cursor is closed before the new one replaces it, and the adapter built next
        // reads from the new cursor.
        if (result != null) result.close();
        result = General.db.rawQuery(sql, null);

        selectedAdapter = new NTCustomAdapterVerPedido(this, result);
        lvGrilla.setAdapter(selectedAdapter);

        registerForContextMenu(lvGrilla);

        sql = "select sum(total_pedi) as TT from gva21 where gva21.nro_pedido <> '0' "+filtros;

        double total = Utils.maxCurCodigo(sql);
        // The count comes from the new cursor, and the total is formatted with
        // `General.param.decimales_tot` decimals.
        etRegistros.setText("Total: "+ Utiles.FormatoMoneda(total, General.param.decimales_tot)+" | Cantidad Comprobantes: " + result.getCount());

        cboEstado.setOnItemSelectedListener(this);
        cboFecha.setOnItemSelectedListener(this);
        cboCliente.setOnItemSelectedListener(this);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoParam) {

        if (view.getId() == R.id.lvGridCP) {

            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoParam;

            // The long-pressed row becomes the selection, so `onContextItemSelected` acts on that
            // row.
            selectedAdapter.setSelectedPosition(menuInfo.position);
            int pos = selectedAdapter.getSelectedPosition();
            if (pos != -1) {

                result.moveToPosition(pos);

                // The header reads "REMITO: " when `remito` is 1 and "PEDIDO: " otherwise. It is
                // followed by `n_comp` when that is non-empty, or by `nro_pedido` when it is
                // empty.
                String titulo_descri = result.getInt(result.getColumnIndex("remito"))==1?"REMITO: ":"PEDIDO: ";
                if (!result.getString(result.getColumnIndex("n_comp")).equals("")) {
                    titulo_descri += result.getString(result.getColumnIndex("n_comp"));
                }
                else {
                    titulo_descri += result.getString(result.getColumnIndex("nro_pedido"));
                }
                menu.setHeaderTitle("Comprobante "+titulo_descri);
            }


            // Each item's id is its index in the string array, so the order of
            // `menu_consulta_pedido` must match the cases in `onContextItemSelected`.
            String[] menuItems = getResources().getStringArray(R.array.menu_consulta_pedido);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }

        }

    }

    public boolean onContextItemSelected(final MenuItem item) {
        int menuItemIndex = item.getItemId();

        // With no selected row, the order number stays 0 and the client stays empty, and edit and
        // copy skip their launch because they require a number above 0.
        int nro_pedido = 0;
        String codigo_cliente = "";

        int pos = selectedAdapter.getSelectedPosition();
        if (pos != -1) {
            result.moveToPosition(pos);
            // `nro_pedido` is read as text and parsed, so it must hold a plain integer.
            nro_pedido = Integer.parseInt(result.getString(result.getColumnIndex("nro_pedido")));
            codigo_cliente = result.getString(result.getColumnIndex("cod_client"));
        }

        switch (menuItemIndex) {
            case 0: // Ver Pedido
                General.nro_pedido = nro_pedido;
                Intent verPedido = new Intent(this, PedidoVer.class);
                startActivity(verPedido);
                break;
            case 1: // Editar Pedido
                // Only pending orders (state 0) can be edited; copying below has no state check.
                if (result.getInt(result.getColumnIndex("estado")) == 0) {
                    if (nro_pedido > 0) {
                        // The launch happens only if `General.setDatosCliente` accepts the client.
                        // The order number and the `copiar_pedido` flag in `General` tell `Pedido`
                        // which order to load and whether to load it as a copy.
                        if (General.setDatosCliente(codigo_cliente)) {
                            General.nro_pedido = nro_pedido;
                            General.copiar_pedido=false;
                            Intent editarPedido = new Intent(this, Pedido.class);
                            startActivityForResult(editarPedido, PEDIDO_REQUEST);
                        }
                    }
                }
                break;

            case 2: // Copiar Pedido
                if (nro_pedido > 0) {
                    if (General.setDatosCliente(codigo_cliente)) {
                        General.nro_pedido = nro_pedido;
                        General.copiar_pedido=true;
                        Intent copiarPedido = new Intent(this, Pedido.class);
                        startActivityForResult(copiarPedido, PEDIDO_REQUEST);
                    }
                }
                break;
            case 3: // Imprimir Pedido
                General.imprimirPedido(nro_pedido, this);
                break;
            case 4: // Visualizar PDF Pedido
                General.pdfPedido(nro_pedido, this);
                break;
            case 5: // Borrar Pedido
                final int nro_pedido_borrar = nro_pedido;
                // The deletion is wired to the button labelled "Si"; the one labelled "No" has no
                // action and only closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle("Mensaje")
                        .setMessage("¿Borra Comprobante " + nro_pedido + " ?")
                        .setNegativeButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The header row is removed only when remito = 0. The gva03, gva45
                                // and gva21_da rows for the number are removed only once the header
                                // is gone. gva45 is matched through the numeric value of n_comp.
                                General.db.execSQL("delete from gva21 where remito = 0 and nro_pedido = "+nro_pedido_borrar);
                                General.db.execSQL("delete from gva03 where nro_pedido = "+nro_pedido_borrar + " and nro_pedido not in ( select nro_pedido from gva21 ) ");
                                // `n_comp` is compared by its integer value, so for example
                                // '00000012' matches order 12.
                                General.db.execSQL("delete from gva45 where t_comp in ('PED', 'FAC', 'REM', 'COT') and CAST(n_comp as integer) = "+nro_pedido_borrar + " and CAST(n_comp as integer) not in ( select nro_pedido from gva21 ) ");
                                General.db.execSQL("delete from gva21_da where nro_pedido = "+nro_pedido_borrar + " and nro_pedido not in ( select nro_pedido from gva21 ) ");
                                mostrarDatos();

                            }
                        }).setPositiveButton("No", null);
                dialog.show();
                break;
            case 6: // Borrar todos los Pedidos
                // The dialog appears only when the current list has rows. The statements ignore
                // the active filters: every header with `remito` = 0 is deleted, not just the
                // listed ones.
                if (result.getCount() > 0) {
                    dialog = new AlertDialog.Builder(this)
                            .setTitle("Mensaje")
                            .setMessage("¿Borra Todos los Comprobantes ?")
                            .setNegativeButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    General.db.execSQL("delete from gva21 where remito = 0");
                                    General.db.execSQL("delete from gva03 where nro_pedido not in ( select nro_pedido from gva21 ) ");
                                    // Every `gva45` row of type PED, FAC or COT is removed here,
                                    // whichever order it belongs to.
                                    General.db.execSQL("delete from gva45 where t_comp in ('PED', 'FAC', 'COT')");
                                    General.db.execSQL("delete from gva21_da where nro_pedido not in ( select nro_pedido from gva21 ) ");
                                    mostrarDatos();

                                }
                            }).setPositiveButton("No", null);
                    dialog.show();

                }
                break;
        }


        return true;
    }

    /**
     * A change in any of the three filter spinners rebuilds the list.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent==cboEstado || parent==cboFecha || parent==cboCliente) {
            mostrarDatos();
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

}
