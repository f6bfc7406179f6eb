/*
 * Lists clients from a database cursor, showing name, client code, tax id and address on each row,
 * with an icon picked from the client's status columns. getView positions the shared cursor on the
 * requested row before reading it, and getItem returns that same cursor moved to its position. The
 * selected index lives in selectedPos, and setSelectedPosition redraws the list so getView paints
 * the focus background on that row and the normal background on all others.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class NTCustomAdapterCl extends BaseAdapter {
	
	private final Cursor result;
	private final LayoutInflater mInflater;
	/**
	 * -1 means no row is selected, since positions start at 0.
	 */
	private int selectedPos = -1;
	
	

	public NTCustomAdapterCl(Context context, Cursor sql_result) {
	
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
		// Hands back the shared cursor moved to the row rather than a copy of the row; it stays
		// there only until another call moves it.
		if(result != null)
		{
			result.moveToPosition(position);
			return result;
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
		
		// New rows inflate the layout and cache their child views in a holder stored as the tag;
		// recycled rows reuse that holder.
		if (rowView == null) 
		{
			rowView = mInflater.inflate(R.layout.custom_row_view_cl, null);

			holder = new ViewHolder();
			
			holder.txtNombre = (TextView) rowView.findViewById(R.id.it_nombre);
			holder.txtCodigo = (TextView) rowView.findViewById(R.id.it_codigo);
			holder.txtCUIT = (TextView) rowView.findViewById(R.id.it_cuit);
			holder.txtDomicilio = (TextView) rowView.findViewById(R.id.it_domicilio);
			holder.imgEstado = (ImageView) rowView.findViewById(R.id.it_foto);
			holder.opSele = (CheckBox) rowView.findViewById(R.id.checkBox1);
			// The check box in this layout is hidden on every row this adapter builds.
			holder.opSele.setVisibility(View.GONE);
		
			rowView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		if(result != null)
		{
			String domicilio;
			
			result.moveToPosition(position);
			// The address line joins the domicilio, localidad and nombre_pro columns with single
			// spaces.
			domicilio = result.getString(result.getColumnIndex("domicilio")) + " "
					+ result.getString(result.getColumnIndex("localidad")) + " "
					+ result.getString(result.getColumnIndex("nombre_pro"));
			
			holder.txtNombre.setText(result.getString(result.getColumnIndex("razon_soci")));
			holder.txtCodigo.setText(result.getString(result.getColumnIndex("cod_client")));
			holder.txtCUIT.setText(result.getString(result.getColumnIndex("cuit")));
			holder.txtDomicilio.setText(domicilio);
			// Icon priority: inhabilitado 1 gives grey, otherwise a positive saldo_cc gives red,
			// otherwise blue; e.g. inhabilitado 0 and saldo_cc 150.5 give red.
			int nResIcono = R.mipmap.cliente_4848_blue;
			if(result.getInt(result.getColumnIndex("inhabilitado")) == 1)
				nResIcono = R.mipmap.cliente_4848_grey;
			else if(result.getDouble(result.getColumnIndex("saldo_cc")) > 0)
				nResIcono = R.mipmap.cliente_4848_red;

			// an explicit color marker in "bmp" overrides the status icon
			try {
				// A bmp marker replaces the status icon, e.g. "@VERDE" turns a red icon green; if
				// bmp is null, equals throws and the empty catch keeps the icon picked above.
				if(result.getString(result.getColumnIndex("bmp")).equals("@VERDE"))
					nResIcono = R.mipmap.cliente_verde_48x48;
				if(result.getString(result.getColumnIndex("bmp")).equals("@AMARILLO"))
					nResIcono = R.mipmap.cliente_amarillo_48x48;
				if(result.getString(result.getColumnIndex("bmp")).equals("@ROJO"))
					nResIcono = R.mipmap.cliente_rojo_48x48;
				if(result.getString(result.getColumnIndex("bmp")).equals("@AZUL"))
					nResIcono = R.mipmap.cliente_4848_blue;
			}
			catch (Exception e)
			{

			}

			holder.imgEstado.setImageResource(nResIcono);
		}
		else
		{
			// With no cursor, the text fields are blanked and the image is removed.
			holder.txtNombre.setText("");
			holder.txtCodigo.setText("");
			holder.txtDomicilio.setText("");
			holder.imgEstado.setImageDrawable(null);
		}
		
		// Both branches set the background because a recycled row may still show the highlight of
		// the row it held before.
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
		TextView txtNombre; 
		TextView txtCodigo; 
		TextView txtDomicilio;
		TextView txtCUIT;
		ImageView imgEstado;
		CheckBox opSele;
		
		
		public void setNormalColor()
		{
		}
		
		public void setFocusColor()
		{
		}
		
	}
}
