package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

/**
 * Lists the CRM campaigns (seguimiento rows) from a shared cursor.
 */
public class NTCustomAdapterCRM extends NTCustomAdapter {

	public NTCustomAdapterCRM(Context context, Cursor sql_result) {
		super(context, sql_result, R.layout.row_view_crm);
	}

	@Override
	void mostrar(View rowView, Cursor result) {
		((TextView) rowView.findViewById(R.id.crm_codigo)).setText("CRM: " + result.getString(result.getColumnIndex("cod_seguimiento")));
		((TextView) rowView.findViewById(R.id.crm_fecha)).setText("Fecha: " + result.getString(result.getColumnIndex("fecha")));
		((TextView) rowView.findViewById(R.id.crm_obs)).setText(result.getString(result.getColumnIndex("observacion")));
		((TextView) rowView.findViewById(R.id.crm_estado)).setText(result.getInt(result.getColumnIndex("cerrado")) == 1 ? "Cerrado" : "Abierto");
	}
}
