package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

/**
 * Lists articles from a shared cursor with description, code, price and stock balance.
 */
public class NTCustomAdapterAr extends NTCustomAdapter {

	public NTCustomAdapterAr(Context context, Cursor sql_result) {
		super(context, sql_result, R.layout.custom_row_view_ar);
	}

	@Override
	void mostrar(View rowView, Cursor result) {
		((TextView) rowView.findViewById(R.id.ar_descripcion)).setText(result.getString(result.getColumnIndex("descripcio")));
		((TextView) rowView.findViewById(R.id.ar_codigo)).setText(result.getString(result.getColumnIndex("cod_articu")));
		((TextView) rowView.findViewById(R.id.ar_precio)).setText("Precio: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("precio")), result.getInt(result.getColumnIndex("decimales"))));
		((TextView) rowView.findViewById(R.id.ar_saldo)).setText("Saldo: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("saldo")), General.param.decimales_cnt));
	}
}
