package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemListAdapter extends AdapterBase {

	public ItemListAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
		super(activity, list);
	}

	/**
	 * Each row holds the name and secondary text. Optional entries 2 and 3 are text colours as
	 * decimal int strings, for example "-65536" for 0xFFFF0000. An empty string means the default
	 * colour, and non-numeric text throws NumberFormatException.
	 */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();

		final ArrayList<String> item = list.get(index);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_item_list, null);

			holder = new ViewHolder();
			holder.textName = (TextView) convertView.findViewById(R.id.textItemListName);
			holder.textSecondary = (TextView) convertView.findViewById(R.id.textItemListSecondary);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Basic fields for all items:
		holder.textName.setText(item.get(0));
		holder.textSecondary.setText(item.get(1));
		
		// If text color defined, we use it:
		if (item.size() > 2 && item.get(2).length() > 0) {
			
			// Both branches set a colour on every call, because a recycled row would otherwise
			// keep the colour of an earlier item.
			int color = Integer.parseInt(item.get(2));
			holder.textName.setTextColor(color);
		}
		else {
			
			// Otherwise show it in the default color for the adapter:
			holder.textName.setTextColor(Values.textColor);
		}
		
		// If bottom text color defined, we use it:
		if (item.size() > 3 && item.get(3).length() > 0) {
			
			int color = Integer.parseInt(item.get(3));
			holder.textSecondary.setTextColor(color);
		}
		else {
			
			// Otherwise show it in the default color for the adapter:
			holder.textSecondary.setTextColor(Values.textColorGreen);
		}

		return (convertView);
	}

	private class ViewHolder {
		TextView textName;
		TextView textSecondary;
	}
}
