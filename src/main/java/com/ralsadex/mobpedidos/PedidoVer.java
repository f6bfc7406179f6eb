/*
 * Shows one stored order, chosen by General.nro_pedido, as header text, a total, a quantity sum
 * and a list of lines. onCreate binds the views and calls mostrarDatos. mostrarDatos reads the
 * header row from gva21 with its client and price list, then reads the lines from gva03 joined
 * with sta11. It builds Pedido.TempData rows for NTCustomAdapterPe and adds up their quantities.
 * The single result field holds whichever cursor is open, so each query closes the previous one
 * before replacing it, and onDestroy closes the last.
 */
package com.ralsadex.mobpedidos;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.Utiles;

import java.util.ArrayList;

public class PedidoVer  extends AppCompatActivity implements View.OnClickListener {

    /**
     * etInfo gets the multi-line header, etTotal the stored order total and etCantidad the sum of
     * line quantities.
     */
    TextView etInfo, etTotal, etCantidad;
    ListView lvGrilla;
    NTCustomAdapterPe selectedAdapter;
    ArrayList<Pedido.TempData> rsData;
    String sql;
    /**
     * Cursor of the latest query; mostrarDatos reassigns it for each query and onDestroy closes
     * it.
     */
    Cursor result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pedido_ver);
        Utiles.setActivityTitle(PedidoVer.this,"Detalle");

        etInfo=(TextView)findViewById(R.id.etInfoVP);
        etTotal=(TextView)findViewById(R.id.etTotalVP);
        etCantidad=(TextView)findViewById(R.id.etCantidadVP);

        lvGrilla=(ListView)findViewById(R.id.lvGridPV);
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedAdapter is created in mostrarDatos only when the header row exists; a
                // tap only marks the highlighted row in it.
                selectedAdapter.setSelectedPosition(position);
            }
        });

        mostrarDatos();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy(){
        // Releases the cursor left in result; onCreate always assigns one through mostrarDatos.
        result.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    public void mostrarDatos()
    {
        // Closes a cursor from an earlier call; on the first call result is null and the exception
        // is ignored.
        try{result.close();}catch (Exception ex){}

        // The client name comes from gva21 itself for code '000000', otherwise from gva14, falling
        // back to 'sin_nombre' when no gva14 row matches. gva10 supplies incluy_iva and decimales
        // for the order's price list.
        sql="select gva21.fecha_pedi, gva21.nro_pedido, gva21.cod_client, " +
                "  case when gva21.cod_client = '000000' then gva21.razon_soci " +
                "else" +
                " IFNULL(gva14.razon_soci,'sin_nombre') end as razon_soci,  " +
                " gva21.total_pedi, gva10.incluy_iva, gva21.remito, gva10.decimales, " +
                "gva21.t_comp, gva21.n_comp, gva21.n_lista, gva21.talon_ped, gva21.cotizacion" +
                " from gva21 " +
                " left join gva14 on gva21.cod_client = gva14.cod_client " +
                " left join gva10 on gva10.nro_de_lis = gva21.n_lista" +
                " where gva21.nro_pedido = "+ General.nro_pedido+
                " order by "+
                "gva21.nro_pedido";
        result=General.db.rawQuery(sql, null);
        // Only the first row is used; with no matching order nothing is filled in and the list
        // gets no adapter.
        if (result.moveToNext())
        {
            String nroPedido=result.getString(result.getColumnIndex("nro_pedido"));
            int remito= result.getInt(result.getColumnIndex("remito"));
            // Label precedence: the base label is Remito or Pedido, and a non-empty n_comp swaps
            // the number for n_comp. The label becomes Comprobante only when t_comp is FAC, and
            // cotizacion = 1 overrides all of them. For example remito 1, n_comp "A0001" and
            // t_comp "FAC" show "Comprobante: A0001".
            String tipo_doc=(remito==1)?"Remito":"Pedido";
            if (!result.getString(result.getColumnIndex("n_comp")).equals(""))
            {
                // an invoice voucher is shown as "Comprobante"; any other keeps its label
                if (result.getString(result.getColumnIndex("t_comp")).equals("FAC")) tipo_doc="Comprobante";
                nroPedido=result.getString(result.getColumnIndex("n_comp"));
            }

            tipo_doc=(result.getInt(result.getColumnIndex("cotizacion"))==1)?"Cotización":tipo_doc;

            String talonario=result.getString(result.getColumnIndex("talon_ped"));
            String lista=result.getString(result.getColumnIndex("n_lista"));
            String fecha=result.getString(result.getColumnIndex("fecha_pedi"));
            // The opening bracket is added in the text below, giving e.g. "[000123] name".
            String cliente=result.getString(result.getColumnIndex("cod_client"))
            +"] "+ result.getString(result.getColumnIndex("razon_soci"));

            etInfo.setText(tipo_doc+": "+nroPedido
                    + "\nTalonario: "+ talonario
                    + "\nLista : "+ lista
                    + "\nFecha: " + fecha
                    +"\nCliente: [" + cliente

            );

            // The total shown is the stored total_pedi, not a sum of the lines below.
            etTotal.setText("Total: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("total_pedi")), General.param.decimales_tot));

            int incluyeIva= result.getInt(result.getColumnIndex("incluy_iva"));
            int decim= result.getInt(result.getColumnIndex("decimales"));
            // incluy_iva and decimales are read first because the cursor is closed here and the
            // field is reused for the lines query.
            result.close();

            rsData = new ArrayList<Pedido.TempData>();
            // cantidad is cant_pedid divided by can_equi_v. The IFNULL defaults make a missing
            // unit selection count as 'V' and a missing double-unit flag as 0. The inner join
            // drops lines whose article is not in sta11.
            sql="select gva03.cod_articu, " +
                "IFNULL(sta11.descripcio,'sin_descripcion') as descripcio," +
                " sta11.desc_adic, sta11.porc_iva, sta11.porc_ii, " +
                " gva03.can_equi_v, sta11.unidad_ve, gva03.precio, gva03.cant_pedid, gva03.descuento, " +
                " ( gva03.cant_pedid / gva03.can_equi_v ) as cantidad, " +
                " sta11.unidad_2, sta11.equivalencia_2, " +
                " IFNULL(sta11.lleva_doble_unidad_medida,0) as lleva_doble_unidad_medida, " +
                "IFNULL(sta11.equivalencia_stock_2,0) as equivalencia_stock_2, " +
                " IFNULL(gva03.unidad_medida_seleccionada,'V') as unidad_medida_seleccionada, " +
                "sta11.unidad_med" +
                " from gva03 " +
                " inner join sta11 on gva03.cod_articu = sta11.cod_articu" +
                " where gva03.nro_pedido = " + General.nro_pedido +
                " order by gva03.n_renglon";
            result = General.db.rawQuery(sql, null);

            double precio, precio_d, cantidad, total;
            double totalCantidad=0;

            // With no lines, moveToFirst fails and isAfterLast is true, so the loop is skipped and
            // the list and quantity stay empty and zero.
            result.moveToFirst();
            while (!result.isAfterLast()) {
                precio = result.getDouble(result.getColumnIndex("precio"));
                // VAT is added only when prices are shown with VAT and the list excludes it.
                // Example: precio 100 and porc_iva 21 give 121; descuento 10 then gives precio_d
                // 108.9, and cant_pedid 2 gives total 217.8.
                if (General.param.precio_con_iva == 1) {
                    if (incluyeIva==0) {
                        precio = result.getDouble(result.getColumnIndex("precio")) * (1 + (result.getDouble(result.getColumnIndex("porc_iva")) / 100));
                    }
                }
                precio_d = precio * (1 - (result.getDouble(result.getColumnIndex("descuento")) / 100));
                cantidad= result.getDouble(result.getColumnIndex("cant_pedid"));
                // total uses cant_pedid, while the row's displayed cantidad is the converted
                // quantity from the query.
                total = cantidad * precio_d;

                Pedido.TempData tempData = new Pedido.TempData();
                tempData.codigo = result.getString(result.getColumnIndex("cod_articu"));
                tempData.descripcion = result.getString(result.getColumnIndex("descripcio"));
                tempData.adicional=result.getString(result.getColumnIndex("desc_adic"));
                tempData.precio_lista = result.getDouble(result.getColumnIndex("precio"));
                tempData.precio = precio;
                tempData.cantidad = result.getDouble(result.getColumnIndex("cantidad"));
                tempData.descuento = result.getDouble(result.getColumnIndex("descuento"));
                tempData.precio_descuento = precio_d;
                tempData.total = total;
                tempData.porc_iva = 0;
                tempData.porc_ii = 0;
                tempData.equivale_v = result.getDouble(result.getColumnIndex("can_equi_v"));
                tempData.unidad_ve = result.getString(result.getColumnIndex("unidad_ve"));
                tempData.decimales = decim;
                tempData.equivalencia_2 = result.getDouble(result.getColumnIndex("equivalencia_2"));
                tempData.unidad_2 = result.getString(result.getColumnIndex("unidad_2"));
                tempData.lleva_doble_unidad_medida = result.getInt(result.getColumnIndex("lleva_doble_unidad_medida"));
                tempData.equivalencia_stock_2 = result.getDouble(result.getColumnIndex("equivalencia_stock_2"));

                // Double-unit articles are converted again; for example cantidad 12 with
                // equivalencia_stock_2 4 becomes 3. A zero or missing equivalence leaves the
                // quantity unchanged and avoids a division by zero.
                if ((tempData.lleva_doble_unidad_medida == 1) && (tempData.equivalencia_stock_2 > 0))
                    tempData.cantidad = tempData.cantidad / tempData.equivalencia_stock_2;

                tempData.unidad_med = result.getString(result.getColumnIndex("unidad_med"));
                // 'V' picks the sales unit; any other value picks unidad_med.
                if (result.getString(result.getColumnIndex("unidad_medida_seleccionada")).equals("V"))
                    tempData.unidad_pan = tempData.unidad_ve;
                else
                    tempData.unidad_pan = tempData.unidad_med;

                rsData.add(tempData);

                // The sum uses the quantity after the double-unit conversion.
                totalCantidad=totalCantidad+tempData.cantidad;

                result.moveToNext();
            }
            result.close();

            selectedAdapter = new NTCustomAdapterPe(PedidoVer.this, rsData);
            lvGrilla.setAdapter(selectedAdapter);


            // Formatted with the money formatter, but using the quantity decimals setting.
            etCantidad.setText("Cantidad: " + Utiles.FormatoMoneda(totalCantidad, General.param.decimales_cnt));

        }

    }


}
