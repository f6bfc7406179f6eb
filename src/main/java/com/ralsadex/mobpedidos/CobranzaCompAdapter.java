/*
 * Adapts a list of Cobranza.TempData vouchers to a ListView, with one row per entry showing
 * voucher, due date, amount and balance, plus a CheckBox. The list is held by reference, so each
 * CheckBox toggle writes straight into the caller's TempData objects. After each toggle the
 * registered DataCustomListener is told, so the owner can recompute whatever depends on the marks.
 * One highlighted row is kept in selectedPos; setting it redraws the list, and getView paints that
 * row with the focus colours.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

import java.util.ArrayList;

// ==========================================================================
public class CobranzaCompAdapter extends BaseAdapter {

	// ------------------------------------------------------------------------
	public interface DataCustomListener {
		/**
		 * Called with no arguments after a CheckBox click has flipped an item's mark, so the
		 * listener must read the list itself to learn what changed.
		 */
		public void onDataChanged();
	}
	// ------------------------------------------------------------------------
	private DataCustomListener listener;
	/**
	 * Shared with the caller, not copied: marks set here are seen by the caller, and items the
	 * caller adds appear after notifyDataSetChanged.
	 */
	private final ArrayList<Cobranza.TempData> result;
	private final LayoutInflater mInflater;

	// ------------------------------------------------------------------------
	public CobranzaCompAdapter(Context c, ArrayList<Cobranza.TempData> r) {
	    // -1 means no row is highlighted, since no row position can equal it in getView.
	    selectedPos = -1;
	    result = r; 
	    mInflater = LayoutInflater.from(c);
	    listener = null;
	}

	// ------------------------------------------------------------------------
	public void setCustomObjectListener(DataCustomListener listener) {
	    this.listener = listener;
	}

    // ------------------------------------------------------------------------
    private int selectedPos = -1;
    /**
     * Stores the highlighted row and calls notifyDataSetChanged, so every visible row is rebound
     * and the old highlight is repainted in normal colours.
     */
    public void setSelectedPosition(int pos){
        selectedPos = pos;
        notifyDataSetChanged();
    }

    //------------------------------------------------------------------------
    public int getSelectedPosition(){
        // An empty list always reports -1 even if a position was stored earlier, so callers can
        // test for -1 alone before calling getItem.
        if (result.size()>0) {
            return selectedPos;
        } else {
            return -1;
        }
    }
    // ------------------------------------------------------------------------
	public int getCount() {
	    return result.size();
	}

	// ------------------------------------------------------------------------
	public Object getItem(int position) {
	    if (result != null)
	        return result.get(position);
	    return null;
	}

	// ------------------------------------------------------------------------
	public long getItemId(int position) {
	    return position;
	}

	// ------------------------------------------------------------------------
	public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	
	    // Rows are recycled: the layout is inflated and its views looked up once, then the
	    // ViewHolder travels in the view's tag.
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.cobranza_comp_item, null);
	        holder = new ViewHolder();
	
	        holder.txtComprobante = (TextView) convertView.findViewById(R.id.it_comp);
	        holder.txtFecha = (TextView) convertView.findViewById(R.id.it_vto);
	        holder.txtImporte = (TextView) convertView.findViewById(R.id.it_importe);
	        holder.txtSaldo = (TextView) convertView.findViewById(R.id.it_saldo);
	
	        holder.opSele = (CheckBox) convertView.findViewById(R.id.checkBox1);
	        // The listener is attached once per inflated row and finds its item through the
	        // CheckBox tag, which is reset on every bind, so a recycled row toggles the item it
	        // currently shows.
	        holder.opSele.setOnClickListener(new ToggleCheckedOnClickListener());
	        
	        convertView.setTag(holder);
	    }
	    else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	
	    Cobranza.TempData d = (Cobranza.TempData)getItem(position);
	    // Set on every bind, before the checked state, so a click acts on this position's item
	    // rather than on the one the recycled row showed before.
	    holder.opSele.setTag(d);
	
	    if (result != null) {

	    	holder.txtComprobante.setText("Comprobante: " + result.get(position).getComprobante());
	    	holder.txtFecha.setText("Fecha Vencimiento: " + result.get(position).fecha_vto);
	    	holder.txtImporte.setText("Importe: " + Utiles.FormatoMoneda(result.get(position).importe_vt, General.param.decimales_tot));
	    	holder.txtSaldo.setText("Saldo: " + Utiles.FormatoMoneda(result.get(position).saldo, General.param.decimales_tot));
	    	// setChecked does not fire the OnClickListener, so rebinding a row never flips a mark
	    	// or notifies the listener.
	    	holder.opSele.setChecked(result.get(position).getChecked());
	    }
	    else {
	    	holder.txtComprobante.setText("");
	    	holder.txtFecha.setText("");
	    	holder.txtImporte.setText("");
	    	holder.txtSaldo.setText("");
	    	holder.opSele.setChecked(false);
	    }
	    // Text colours and background are set in both branches because a recycled row may still
	    // carry the other state.
	    if (selectedPos == position){
	    	holder.setFocusColor();
	        convertView.setBackgroundColor(General.bgcolor_focus);
	    }
	    else {
	    	holder.setNormalColor();
	        convertView.setBackgroundColor(Color.WHITE);
	    }
	
	    return convertView;
	}

	// ------------------------------------------------------------------------
	static class ViewHolder {
		TextView txtComprobante;
		TextView txtFecha;
		TextView txtImporte;
		TextView txtSaldo;
		
		CheckBox opSele;

	    /**
	     * Comprobante and saldo take colour 1, fecha and importe take colour 2; setFocusColor
	     * keeps the same pairing with the focus colours.
	     */
	    public void setNormalColor(){
	    	txtComprobante.setTextColor(General.color_normal_1);
	    	txtFecha.setTextColor(General.color_normal_2);
	    	txtImporte.setTextColor(General.color_normal_2);
	    	txtSaldo.setTextColor(General.color_normal_1);
	    }
	    public void setFocusColor(){
	    	txtComprobante.setTextColor(General.color_focus_1);
	    	txtFecha.setTextColor(General.color_focus_2);
	    	txtImporte.setTextColor(General.color_focus_2);
	    	txtSaldo.setTextColor(General.color_focus_1);
	    }
	}

	// ------------------------------------------------------------------------
	// Alterna la marca del comprobante asociado al CheckBox
	class ToggleCheckedOnClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View view) {
            Cobranza.TempData sel = (Cobranza.TempData) view.getTag();
            // Flips the mark on the shared TempData itself and then notifies; the CheckBox already
            // shows the new state from the click, so no redraw is requested.
            sel.setChecked(! sel.getChecked());
        	if(listener != null) {
        		listener.onDataChanged();
        	}
    }   }
}
