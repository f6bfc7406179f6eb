/*
 * Lists saved orders from a database cursor, each row showing a document title, date, a block with
 * number, pad, state and seller, the client and the total. getView moves the cursor to the row,
 * derives the title and the shown number from the remito, cotizacion, n_comp and t_comp columns,
 * then colours text and background by whether the row is the selected one. In this list the
 * ViewHolder also swaps text colours between a normal and a focus palette.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

public class NTCustomAdapterVerPedido extends BaseAdapter {
	
	/**
	 * Must be non-null for getCount, and must hold every column read in getView.
	 */
	private final Cursor result;
	private final LayoutInflater mInflater;
	private int selectedPos = -1;
	
	public NTCustomAdapterVerPedido(Context context, Cursor sql_result) {
	
		result = sql_result;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setSelectedPosition(int pos){
		selectedPos = pos;
		// notify the adapter that the data set has changed. 
		// this means that getView(int, View, ViewGroup) 
		// will be called for each item in the list
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition(){
		//pass along the selected position
		return selectedPos;
	}
	
	@Override
	public int getCount() {
		return result.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Only repositions the cursor; the true it returns carries no row data.
		if(result != null)
		{
			result.moveToPosition(position);
			return true;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView=convertView;
		
		if (rowView == null) 
		{
			rowView = mInflater.inflate(R.layout.custom_row_view_ver_pedido, null);

			holder = new ViewHolder();
			
			holder.txtDescripcion = (TextView) rowView.findViewById(R.id.et_descripcion);
			holder.txtFecha = (TextView) rowView.findViewById(R.id.et_fecha);
			holder.txtNumero = (TextView) rowView.findViewById(R.id.et_numero);
			holder.txtCliente = (TextView) rowView.findViewById(R.id.et_cliente);
			holder.txtTotal = (TextView) rowView.findViewById(R.id.et_total);
			
			rowView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		if(result != null)
		{
			String titulo, numero;
			
			result.moveToPosition(position);
			// Later checks win: cotizacion 1 overrides remito 1, and a FAC voucher overrides both;
			// e.g. remito 1, cotizacion 1 and an empty n_comp give COTIZACION.
			titulo = "PEDIDO";
			if(1 == result.getInt(result.getColumnIndex("remito")))
			{
				titulo = "REMITO";
			}
			if(1 == result.getInt(result.getColumnIndex("cotizacion")))
			{
				titulo = "COTIZACION";
			}
			numero = result.getString(result.getColumnIndex("nro_pedido"));
			// once a voucher number exists it replaces the order number
			if(!result.getString(result.getColumnIndex("n_comp")).equals(""))
			{
				// Only a FAC voucher type changes the title; others keep the title from the flags
				// while still showing the voucher number, e.g. remito 1, n_comp "A-15" and t_comp
				// "REM" show REMITO with number A-15.
				if(result.getString(result.getColumnIndex("t_comp")).equals("FAC"))
					titulo = "COMPROBANTE";
				numero = result.getString(result.getColumnIndex("n_comp"));
			}
			
			holder.txtDescripcion.setText(titulo);
			holder.txtFecha.setText(" Fecha: " + result.getString(result.getColumnIndex("fecha_pedi")));
			// An estado of 0 shows "Pendiente" and any other value shows "Exportado".
			holder.txtNumero.setText(" Número: " + numero + "\n Talonario: "+ result.getString(result.getColumnIndex("talon_ped")) + "\n Estado: "+ (result.getInt(result.getColumnIndex("estado")) == 0 ? "Pendiente" : "Exportado" ) +"\n Vendedor: "+ result.getString(result.getColumnIndex("cod_vended")) );
			holder.txtCliente.setText(" Cliente: ["+result.getString(result.getColumnIndex("cod_client")) + "] "
										+ result.getString(result.getColumnIndex("razon_soci")));
			// The total is shown with the global decimales_tot decimals.
			holder.txtTotal.setText("TOTAL: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("total_pedi")), General.param.decimales_tot));
		}
		else
		{
			holder.txtDescripcion.setText("");
			holder.txtFecha.setText("");
			holder.txtNumero.setText("");
			holder.txtCliente.setText("");
			holder.txtTotal.setText("");
		}
		
		// Text colours and background are set in both branches, since a recycled row keeps the
		// colours of the position it last showed.
		if (selectedPos == position){
			holder.setFocusColor();
			
			rowView.setBackgroundColor(General.bgcolor_focus);
        }
        else{
        	holder.setNormalColor();
        	
        	rowView.setBackgroundColor(General.bgcolor_normal);
        }
		
		return rowView;
	}

	static class ViewHolder 
	{
		TextView txtDescripcion; 
		TextView txtFecha; 
		TextView txtNumero;
		TextView txtCliente;
		TextView txtTotal;
		
		
		/**
		 * Palette colour 1 goes to title, client and total and colour 2 to date and number block;
		 * setFocusColor applies the same split with the focus colours.
		 */
		public void setNormalColor()
		{
			txtDescripcion.setTextColor(General.color_normal_1);
			txtFecha.setTextColor(General.color_normal_2);
			txtNumero.setTextColor(General.color_normal_2);
			txtCliente.setTextColor(General.color_normal_1);
			txtTotal.setTextColor(General.color_normal_1);
		}
		
		public void setFocusColor()
		{
			txtDescripcion.setTextColor(General.color_focus_1);
			txtFecha.setTextColor(General.color_focus_2);
			txtNumero.setTextColor(General.color_focus_2);
			txtCliente.setTextColor(General.color_focus_1);
			txtTotal.setTextColor(General.color_focus_1);
		}
	}
}
