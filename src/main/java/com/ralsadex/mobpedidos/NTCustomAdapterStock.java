/*
 * Lists stock rows from a MatrixCursor, each showing the deposit code and name, the stock quantity
 * and the committed quantity. getView moves the cursor to the requested position before reading
 * it, and the row whose index equals selectedPos gets the focus background. setSelectedPosition
 * redraws the list so the highlight follows the new value.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

public class NTCustomAdapterStock extends BaseAdapter {
	
	private final MatrixCursor result;
	private final LayoutInflater mInflater;
	private final Context context;
	private int selectedPos = -1;
	
	

	public NTCustomAdapterStock(Context ctx, MatrixCursor sql_result) {
	
		result = sql_result;
		this.context = ctx;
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
		// A null cursor yields a count of 0, so the list asks for no rows.
		if(result != null)
			return result.getCount();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Only moves the cursor to the row; the returned true carries no data, so a caller reads
		// the values from the same cursor afterwards.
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
			rowView = mInflater.inflate(R.layout.custom_row_view_stock, null);

			holder = new ViewHolder();
			
			holder.txtDeposito = (TextView) rowView.findViewById(R.id.et_deposito);
			holder.txtStock = (TextView) rowView.findViewById(R.id.et_stock);
			holder.txtCantComp = (TextView) rowView.findViewById(R.id.et_cant_comp);
		
			rowView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		if(result != null)
		{
			
			result.moveToPosition(position);
			// The deposit label reads as code in brackets then name, e.g. cod_deposi "01" and
			// nombre_suc "Central" give "[01] Central".
			holder.txtDeposito.setText("[" + result.getString(result.getColumnIndex("cod_deposi")) +"] " + result.getString(result.getColumnIndex("nombre_suc")));
			// Both quantities are passed to Utiles.FormatoMoneda with 2 as the decimal count.
			holder.txtStock.setText("Stock: "  + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("cant_stock")), 2));
			holder.txtCantComp.setText("Comprometido: " + Utiles.FormatoMoneda(result.getDouble(result.getColumnIndex("cant_comp")), 2));
		}
		else
		{
			holder.txtDeposito.setText("");
			holder.txtStock.setText("");
			holder.txtCantComp.setText("");
		}
		
		// Both branches set the background because a recycled row keeps whatever colour its
		// previous position left.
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
		TextView txtDeposito; 
		TextView txtStock; 
		TextView txtCantComp;
		
		
		public void setNormalColor()
		{
		}
		
		public void setFocusColor()
		{
		}
		
	}
}
