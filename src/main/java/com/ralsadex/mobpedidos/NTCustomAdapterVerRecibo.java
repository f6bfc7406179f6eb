package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

/**
 * Lists the saved receipts (recibo_enc rows with the client name) from a shared cursor.
 */
public class NTCustomAdapterVerRecibo extends BaseAdapter {

	private final Cursor result;
	private final LayoutInflater mInflater;
	private int selectedPos = -1;

	public NTCustomAdapterVerRecibo(Context context, Cursor sql_result) {
		result = sql_result;
		mInflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int pos){
		selectedPos = pos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition(){
		return selectedPos;
	}

	@Override
	public int getCount() {
		return result.getCount();
	}

	/** Returns the cursor moved to that row. */
	@Override
	public Object getItem(int position) {
		result.moveToPosition(position);
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null)
		{
			rowView = mInflater.inflate(R.layout.custom_row_view_ver_recibo, null);

			holder = new ViewHolder();
			holder.txtNumero = (TextView) rowView.findViewById(R.id.rc_numero);
			holder.txtFecha = (TextView) rowView.findViewById(R.id.rc_fecha);
			holder.txtCliente = (TextView) rowView.findViewById(R.id.rc_cliente);
			holder.txtTotal = (TextView) rowView.findViewById(R.id.rc_total);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		result.moveToPosition(position);
		holder.txtNumero.setText("RECIBO " + result.getString(result.getColumnIndex("n_comp")) + " - " + (result.getInt(result.getColumnIndex("estado")) == 0 ? "Pendiente" : "Exportado"));
		holder.txtFecha.setText(" Fecha: " + result.getString(result.getColumnIndex("fecha")));
		holder.txtCliente.setText(" Cliente: [" + result.getString(result.getColumnIndex("cod_client")) + "] " + result.getString(result.getColumnIndex("razon_soci")));
		holder.txtTotal.setText("TOTAL: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("efectivo")) + result.getDouble(result.getColumnIndex("cheque")) + result.getDouble(result.getColumnIndex("cuenta_fondo1")) + result.getDouble(result.getColumnIndex("cuenta_fondo2")), General.param.decimales_tot));
		rowView.setBackgroundColor(selectedPos == position ? General.bgcolor_focus : General.bgcolor_normal);

		return rowView;
	}

	static class ViewHolder
	{
		TextView txtNumero;
		TextView txtFecha;
		TextView txtCliente;
		TextView txtTotal;
	}
}
