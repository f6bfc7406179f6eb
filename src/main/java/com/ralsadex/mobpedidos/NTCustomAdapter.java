package com.ralsadex.mobpedidos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shared part of NTCustomAdapterAr, NTCustomAdapterCRM and NTCustomAdapterVerRecibo: one row
 * layout per row of a shared cursor, with the selected row highlighted.
 */
public abstract class NTCustomAdapter extends BaseAdapter {

	private final Cursor result;
	private final LayoutInflater mInflater;
	private final int layout;
	private int selectedPos = -1;

	NTCustomAdapter(Context context, Cursor sql_result, int layout) {
		result = sql_result;
		mInflater = LayoutInflater.from(context);
		this.layout = layout;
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

	/** Fills the row's views from the cursor, already moved to that row. */
	abstract void mostrar(View rowView, Cursor result);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView == null ? mInflater.inflate(layout, null) : convertView;
		result.moveToPosition(position);
		mostrar(rowView, result);
		rowView.setBackgroundColor(selectedPos == position ? General.bgcolor_focus : General.bgcolor_normal);
		return rowView;
	}
}
