/*
 * Shows client follow-up records from a database cursor, one list row per cursor row, with client
 * code and name, follow-up type, observation, address, zone and phone. getView moves the shared
 * cursor to the requested position before reading columns, so both getView and getItem change
 * where the cursor points. The highlighted row is held in selectedPos, and setSelectedPosition
 * redraws the list so the focus background moves to it.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NTCustomAdapterCRM_Cl extends BaseAdapter {
	
	/**
	 * Cursor supplied by the caller; it must hold every column read in getView, and getCount
	 * requires it to be non-null.
	 */
	private final Cursor result;
	private final LayoutInflater mInflater;
	/**
	 * -1 means no row is selected; since positions start at 0, it matches no row in getView.
	 */
	private int selectedPos = -1;
	
	

	public NTCustomAdapterCRM_Cl(Context context, Cursor sql_result) {
	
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
		// Returns the cursor itself moved to the row, not a copy, so it stays on that row only
		// until something else moves it, such as the next getView.
		if(result != null)
		{
			result.moveToPosition(position);
			return result;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so an id only holds for the current cursor contents.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView=convertView;
		
		// Only a new row inflates the layout and looks up its child views; a recycled row gets
		// them back from the holder kept in its tag.
		if (rowView == null) 
		{
			rowView = mInflater.inflate(R.layout.row_view_crm_cl, null);

			holder = new ViewHolder();
			
			holder.txtNombre = (TextView) rowView.findViewById(R.id.it_nombre_crm);
			holder.txtCRM = (TextView) rowView.findViewById(R.id.it_crm);
			holder.txtObservacion = (TextView) rowView.findViewById(R.id.it_obs);
			holder.txtDomicilio = (TextView) rowView.findViewById(R.id.it_domicilio_crm);
			holder.txtZona = (TextView) rowView.findViewById(R.id.it_zona_crm);
			holder.txtTelefono = (TextView) rowView.findViewById(R.id.it_telefono_crm);
			holder.imgEstado = (ImageView) rowView.findViewById(R.id.it_foto_crm);
		
			rowView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		if(result != null)
		{
			String domicilio;
			String obs;
			
			result.moveToPosition(position);
			domicilio = result.getString(result.getColumnIndex("domicilio")) + " "
					+ result.getString(result.getColumnIndex("localidad")) + " "
					+ result.getString(result.getColumnIndex("nombre_pro"));
			
			// Builds the code in brackets followed by the name, e.g. cod_client "120" and
			// razon_soci "North Depot" give "[120] North Depot".
			holder.txtNombre.setText("["+result.getString(result.getColumnIndex("cod_client"))+"] " + result.getString(result.getColumnIndex("razon_soci")));
			holder.txtCRM.setText(result.getString(result.getColumnIndex("desc_tipo_seguimiento")));

			obs = result.getString(result.getColumnIndex("observacion"));
			// A null observation becomes empty text, so the label reads just "Obs.: ".
			if(obs == null)
				obs="";
			holder.txtObservacion.setText("Obs.: " + obs);
			
			holder.txtDomicilio.setText(domicilio);
			holder.txtZona.setText("Zona: ["+ result.getString(result.getColumnIndex("cod_zona")) + "] "  +result.getString(result.getColumnIndex("nombre_zon")));
			holder.txtTelefono.setText(result.getString(result.getColumnIndex("telefono_1")));
			holder.imgEstado.setImageResource(R.mipmap.cliente_4848_blue);
		}
		else
		{
			holder.txtNombre.setText("");
			holder.txtCRM.setText("");
			holder.txtObservacion.setText("");
			holder.txtDomicilio.setText("");
			holder.txtZona.setText("");
			holder.txtTelefono.setText("");
			holder.imgEstado.setImageDrawable(null);
		}
		
		// Both branches set the background because a recycled row may still carry the colour of
		// the row it showed before.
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
		TextView txtCRM;
		TextView txtObservacion; 
		TextView txtDomicilio;
		TextView txtZona; 
		TextView txtTelefono;
		ImageView imgEstado;
		
		
		public void setNormalColor()
		{
		}
		
		public void setFocusColor()
		{
		}
		
	}
}
