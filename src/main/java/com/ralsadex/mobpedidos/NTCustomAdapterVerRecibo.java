package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

/**
 * Lists the saved receipts (recibo_enc rows with the client name) from a shared cursor.
 */
public class NTCustomAdapterVerRecibo extends NTCustomAdapter {

	public NTCustomAdapterVerRecibo(Context context, Cursor sql_result) {
		super(context, sql_result, R.layout.custom_row_view_ver_recibo);
	}

	@Override
	void mostrar(View rowView, Cursor result) {
		((TextView) rowView.findViewById(R.id.rc_numero)).setText("RECIBO " + result.getString(result.getColumnIndex("n_comp")) + " - " + (result.getInt(result.getColumnIndex("estado")) == 0 ? "Pendiente" : "Exportado"));
		((TextView) rowView.findViewById(R.id.rc_fecha)).setText(" Fecha: " + result.getString(result.getColumnIndex("fecha")));
		((TextView) rowView.findViewById(R.id.rc_cliente)).setText(" Cliente: [" + result.getString(result.getColumnIndex("cod_client")) + "] " + result.getString(result.getColumnIndex("razon_soci")));
		((TextView) rowView.findViewById(R.id.rc_total)).setText("TOTAL: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("efectivo")) + result.getDouble(result.getColumnIndex("cheque")) + result.getDouble(result.getColumnIndex("cuenta_fondo1")) + result.getDouble(result.getColumnIndex("cuenta_fondo2")), General.param.decimales_tot));
	}
}
