package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the CRM campaigns (seguimiento rows) from a shared cursor.
 */
public class NTCustomAdapterCRM extends BaseAdapter {

	private final Cursor result;
	private final LayoutInflater mInflater;
	private int selectedPos = -1;

	public NTCustomAdapterCRM(Context context, Cursor sql_result) {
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
			rowView = mInflater.inflate(R.layout.row_view_crm, null);

			holder = new ViewHolder();
			holder.txtCodigo = (TextView) rowView.findViewById(R.id.crm_codigo);
			holder.txtFecha = (TextView) rowView.findViewById(R.id.crm_fecha);
			holder.txtObs = (TextView) rowView.findViewById(R.id.crm_obs);
			holder.txtEstado = (TextView) rowView.findViewById(R.id.crm_estado);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		result.moveToPosition(position);
		holder.txtCodigo.setText("CRM: " + result.getString(result.getColumnIndex("cod_seguimiento")));
		holder.txtFecha.setText("Fecha: " + result.getString(result.getColumnIndex("fecha")));
		holder.txtObs.setText(result.getString(result.getColumnIndex("observacion")));
		holder.txtEstado.setText(result.getInt(result.getColumnIndex("cerrado")) == 1 ? "Cerrado" : "Abierto");
		rowView.setBackgroundColor(selectedPos == position ? General.bgcolor_focus : General.bgcolor_normal);

		return rowView;
	}

	static class ViewHolder
	{
		TextView txtCodigo;
		TextView txtFecha;
		TextView txtObs;
		TextView txtEstado;
	}
}
