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
 * Lists articles from a shared cursor with description, code, price and stock balance.
 */
public class NTCustomAdapterAr extends BaseAdapter {

	private final Cursor result;
	private final LayoutInflater mInflater;
	private int selectedPos = -1;

	public NTCustomAdapterAr(Context context, Cursor sql_result) {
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
			rowView = mInflater.inflate(R.layout.custom_row_view_ar, null);

			holder = new ViewHolder();
			holder.txtDescripcion = (TextView) rowView.findViewById(R.id.ar_descripcion);
			holder.txtCodigo = (TextView) rowView.findViewById(R.id.ar_codigo);
			holder.txtPrecio = (TextView) rowView.findViewById(R.id.ar_precio);
			holder.txtSaldo = (TextView) rowView.findViewById(R.id.ar_saldo);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		result.moveToPosition(position);
		holder.txtDescripcion.setText(result.getString(result.getColumnIndex("descripcio")));
		holder.txtCodigo.setText(result.getString(result.getColumnIndex("cod_articu")));
		holder.txtPrecio.setText("Precio: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("precio")), result.getInt(result.getColumnIndex("decimales"))));
		holder.txtSaldo.setText("Saldo: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("saldo")), General.param.decimales_cnt));
		rowView.setBackgroundColor(selectedPos == position ? General.bgcolor_focus : General.bgcolor_normal);

		return rowView;
	}

	static class ViewHolder
	{
		TextView txtDescripcion;
		TextView txtCodigo;
		TextView txtPrecio;
		TextView txtSaldo;
	}
}
