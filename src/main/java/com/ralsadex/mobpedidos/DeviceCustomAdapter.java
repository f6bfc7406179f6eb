/*
 * Shows DeviceListActivity.TmpDevice entries in a ListView, one row per device with its name and
 * MAC address. Rows are recycled through a ViewHolder kept in the view's tag. One highlighted row
 * is stored in selectedPos and painted with the focus background, and every other row gets the
 * normal background.
 */
package com.ralsadex.mobpedidos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// ==========================================================================
class DeviceCustomAdapter extends BaseAdapter {

    private final ArrayList<DeviceListActivity.TmpDevice> result;
    private final LayoutInflater mInflater;

    // ------------------------------------------------------------------------
    DeviceCustomAdapter(Context c, ArrayList<DeviceListActivity.TmpDevice> r) {
        selectedPos = -1;
        result = r; 
        mInflater = LayoutInflater.from(c);
    }

    /**
     * -1 means nothing is highlighted; the constructor resets it to the same value.
     */
    private int selectedPos = -1;	
    /**
     * Triggers a redraw, so the previous highlight is cleared and the new row is painted.
     */
    public void setSelectedPosition(int pos){
      selectedPos = pos;		  
      // inform the view of this change
      notifyDataSetChanged();
    }

    //------------------------------------------------------------------------
    public int getSelectedPosition(){
      // An empty list reports -1 regardless of the stored position, so -1 alone tells callers
      // there is nothing to read.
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

        // Views are looked up once per inflated row and then taken from the tag on reuse.
        if (convertView == null ) {
          convertView = mInflater.inflate(R.layout.row_view_devices, null);
          holder = new ViewHolder();

          holder.txtName = (TextView) convertView.findViewById(R.id.it_name);
          holder.txtMac  = (TextView) convertView.findViewById(R.id.it_mac); 

          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        if (result != null) {
            holder.txtName.setText(result.get(position).name);
            holder.txtMac.setText(result.get(position).mac);
        } else {
            holder.txtName.setText("");
            holder.txtMac.setText("");
        }
        // The background is set in both branches because a recycled row may still carry the other
        // colour.
        if (selectedPos == position){
            convertView.setBackgroundColor(General.bgcolor_focus);
        } else {
            convertView.setBackgroundColor(General.bgcolor_normal);
        }
        return convertView;
    }
	
    // ------------------------------------------------------------------------
    static class ViewHolder {
      TextView txtName;
      TextView txtMac;
    }
}
