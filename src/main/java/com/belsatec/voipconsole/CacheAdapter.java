/*
 * Draws the cache screen's rows in two layouts, a divider for the total and a three-column row for
 * the folder and hint rows. getItemViewType chooses the layout from the row's entry count, getView
 * reuses the holder kept in a recycled view's tag, and isEnabled makes only the rows naming a
 * folder tappable.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the cache screen. A folder row is [description, file count, size, folder, ""]; the hint
 * row has the same five entries with only the size column filled. A row with fewer than 3 entries
 * is the grand total, drawn as a divider.
 */
public class CacheAdapter extends AdapterBase {

	public CacheAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
		super(activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderCache holderCache = null;
		ViewHolderTotal holderTotal = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		ArrayList<String> data = list.get(position);

		// ListView recycles a view only into a row of the same type, so the holder cast from the
		// tag always matches this layout.
		if(getItemViewType(position) == 0) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_date, null);
				holderTotal = new ViewHolderTotal();
				holderTotal.textTotal = (TextView) convertView.findViewById(R.id.textCallDate);
				holderTotal.textTotal.setTextColor(Values.dividerTextColor);
				holderTotal.textTotal.setBackgroundColor(Values.dividerColor);
				convertView.setTag(holderTotal);
			}
			else {
				holderTotal = (ViewHolderTotal) convertView.getTag();
			}
			// Only the first entry is shown, so a total row may hold one or two entries.
			holderTotal.textTotal.setText(data.get(0));
		}
		else {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_cache, null);
				holderCache = new ViewHolderCache();
				holderCache.textName = (TextView) convertView.findViewById(R.id.textCacheName);
				holderCache.textCount = (TextView) convertView.findViewById(R.id.textCacheCount);
				holderCache.textSize = (TextView) convertView.findViewById(R.id.textCacheSize);
				convertView.setTag(holderCache);
			}
			else {
				holderCache = (ViewHolderCache) convertView.getTag();
			}
			// Type 1 means at least 3 entries, so get(2) cannot go out of range here.
			holderCache.textName.setText(data.get(0));
			holderCache.textCount.setText(data.get(1));
			holderCache.textSize.setText(data.get(2));
			holderCache.textName.setTextColor(Values.textColor);
			holderCache.textCount.setTextColor(Values.textColorGreen);
			holderCache.textSize.setTextColor(Values.textColorCyan);
		}
		return convertView;
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public int getItemViewType(int position) {
		// For example, a one-entry total row gives 0 and a five-entry folder row gives 1.
		if(list.get(position).size() < 3) return 0;
		return 1;
	}

	// ----------------------------------------------------------------------------------------------------------------
	public int getViewTypeCount() {
		// This must match the two values getItemViewType returns, or ListView could hand a view of
		// one layout to a row of the other.
		return 2;
	}

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Only folder rows can be tapped: the total and hint rows have no folder to clear.
	 */
	@Override
	public boolean isEnabled(int position) {
		ArrayList<String> data = list.get(position);
		// The size test runs first, so a short row never reaches get(3), and the hint row's empty
		// folder entry fails the length test.
		return data.size() > 3 && data.get(3).length() > 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row.
		return false;
	}

	// ----------------------------------------------------------------------------------------------------------------

	private class ViewHolderCache {
		TextView textName;
		TextView textCount;
		TextView textSize;
	}

	private class ViewHolderTotal {
		TextView textTotal;
	}

}
