/*
 * Shows the lines of an order kept in memory as an ArrayList of Pedido.TempData, one row per
 * element, with description, code, extra text, unit price, two quantity fields, discount and
 * total. getView reads the element at the requested position straight from the list, which is the
 * caller's list and not a copy. Selection is held in selectedPos and drawn as a focus background,
 * and getSelectedPosition reports -1 whenever the list is empty.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

import java.util.ArrayList;

public class NTCustomAdapterPe extends BaseAdapter {
	
	/**
	 * The caller's list itself, so lines added or removed there change what getCount and getView
	 * see after the adapter is told the data changed.
	 */
	private final ArrayList<Pedido.TempData> result;
	private final LayoutInflater mInflater;
	private int selectedPos = -1;
	
	public NTCustomAdapterPe(Context context, ArrayList<Pedido.TempData> lineas) {
	
		result = lineas;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setSelectedPosition(int pos){
		selectedPos = pos;
		// notify the adapter that the data set has changed. 
		// this means that getView(int, View, ViewGroup) 
		// will be called for each item in the list
		notifyDataSetChanged();
	}
	
	/**
	 * Returns -1 for an empty list even when a position was set earlier, e.g. after every line was
	 * removed; otherwise it returns the stored value, which may itself be -1.
	 */
	public int getSelectedPosition(){
		//pass along the selected position
		if(result.size() > 0) 
			return selectedPos;
		else
			return -1;
	}
	
	@Override
	public int getCount() {
		return result.size();
	}

	@Override
	public Object getItem(int position) {
		if(result != null)
		{
			// Returns the element itself; ArrayList.get throws IndexOutOfBoundsException for a
			// position outside 0 to size-1.
			return result.get(position);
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
		
		// Only a new row inflates the layout and looks up its views; a recycled row reuses the
		// holder stored in its tag.
		if (rowView == null) 
		{
			rowView = mInflater.inflate(R.layout.custom_row_view_pe, null);

			holder = new ViewHolder();
			
			holder.txtDescripcion = (TextView) rowView.findViewById(R.id.pi_descripcion);
			holder.txtCodigo = (TextView) rowView.findViewById(R.id.pi_codigo);
			holder.txtAdicional = (TextView) rowView.findViewById(R.id.pi_adicional);
			holder.txtPrecio = (TextView) rowView.findViewById(R.id.pi_precio);
			holder.txtCantidad = (TextView) rowView.findViewById(R.id.pi_cantidad);
			holder.txtDescuento = (TextView) rowView.findViewById(R.id.pi_descuento);
			holder.txtPrecioDesc = (TextView) rowView.findViewById(R.id.pi_precio_descuento);
			holder.txtTotal = (TextView) rowView.findViewById(R.id.pi_total);
			holder.txtCantidad2 = (TextView) rowView.findViewById(R.id.pi_cantidad_2);
			
			rowView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
			if(result != null)
			{
				holder.txtDescripcion.setText(result.get(position).descripcion);
				holder.txtCodigo.setText(result.get(position).codigo);
				holder.txtAdicional.setText(result.get(position).adicional);
				// The unit price uses the line's own decimales, the discount always 2 and the
				// total the global decimales_tot, so one row can mix decimal counts.
				holder.txtPrecio.setText("P. Unitario: " + Utiles.FormatoMoneda(result.get(position).precio, result.get(position).decimales));
				// Both quantity texts go through Html.fromHtml, so the bold label and any markup
				// returned by getCantidadToString show as styling; the boolean chooses the variant
				// for each field.
				holder.txtCantidad.setText(Html.fromHtml("<b>Cantidad:</b> " + result.get(position).getCantidadToString(true)));
				holder.txtCantidad2.setText(Html.fromHtml(result.get(position).getCantidadToString(false)));
				holder.txtDescuento.setText("% Descuento: " + Utiles.FormatoMoneda(result.get(position).descuento, 2));
				// The discounted-price field is left empty on every filled row.
				holder.txtPrecioDesc.setText("");
				holder.txtTotal.setText("TOTAL: " + Utiles.FormatoMoneda(result.get(position).total, General.param.decimales_tot));
			}
			else
			{
				holder.txtDescripcion.setText("");
				holder.txtCodigo.setText("");
				holder.txtAdicional.setText("");
				holder.txtPrecio.setText("");
				holder.txtCantidad.setText("");
				holder.txtDescuento.setText("");
				holder.txtPrecioDesc.setText("");
				holder.txtTotal.setText("");
				holder.txtCantidad2.setText("");
			}
		
		// Both branches set the background, since a recycled row may still carry the previous
		// row's highlight.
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
		TextView txtCodigo;
		TextView txtDescripcion;
		TextView txtAdicional;
		TextView txtPrecio;
		TextView txtCantidad;
		TextView txtDescuento;
		TextView txtPrecioDesc;
		TextView txtTotal;
		TextView txtCantidad2;
		
		public void setNormalColor()
		{
		}
		
		public void setFocusColor()
		{
		}
	}

}
