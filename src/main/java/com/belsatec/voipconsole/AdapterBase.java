package com.belsatec.voipconsole;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The <code>AdapterBase</code> is the base class for the list adapters.  Each row of the
 * list is an <code>ArrayList</code> of column strings.  The list is not copied: the owning
 * activity fills the same object and then notifies the adapter.
 */
public abstract class AdapterBase extends BaseAdapter {

	/**
	 * The activity that owns the list.  Subclasses use it to inflate their rows.
	 */
	protected Activity activity = null;
	/**
	 * The rows shown, one list of columns per row.
	 */
	protected ArrayList<ArrayList<String>> list = null;
	/**
	 * The column that ViewActivity.setGray writes the gray mark into.
	 */
	protected int grayIndex = 2;
	/**
	 * With <code>true</code> the gray mark is a text colour (a decimal ARGB string, empty for the
	 * default colour).  With <code>false</code> it is the flag "1" (gray) or "0".
	 */
	protected boolean grayColorType = true;
	/**
	 * Colour for the secondary line (the column after grayIndex) of a grayed row.  0 leaves that
	 * column as it is.
	 */
	public int secondaryGray = 0;

	public AdapterBase(Activity activity, ArrayList<ArrayList<String>> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
