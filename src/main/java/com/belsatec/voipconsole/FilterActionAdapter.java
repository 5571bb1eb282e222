/*
 * Binds each row of a list of string lists to a filter action row view, reusing inflated views
 * through a ViewHolder kept as the view's tag. Each row gives the name at index 0, a text colour
 * as a decimal integer at 1, a link code at 2, a bracket flag at 3 and the in/out text at 4.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterActionAdapter extends AdapterBase {
	private class ViewHolder {
		TextView textName;
		TextView textInOut;
		TextView textSecondary;
	}

	public FilterActionAdapter(Activity act, ArrayList<ArrayList<String>> list) {
		super(act, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_filter_action, null);
			holder = new ViewHolder();
			holder.textName = (TextView) convertView
					.findViewById(R.id.textActionName);
			holder.textInOut = (TextView) convertView
					.findViewById(R.id.textActionInOut);
			holder.textInOut.setTextColor(Values.textColorGray);
			holder.textName.setTextColor(Values.textColor);
			holder.textSecondary = (TextView) convertView
					.findViewById(R.id.textActionSecondary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Codes "0", "1" and "2" become Contact, Filter and Action, and any other code shows
		// Secondary. When index 3 is "1", the label is passed through Msg.format with the "<%0>"
		// pattern.
		ArrayList<String> item = list.get(position);
		holder.textName.setText(item.get(0));
		String linkType;
		if (item.get(2).equals("0")) {
			linkType = "Contact";
		} else if (item.get(2).equals("1")) {
			linkType = "Filter";
		} else if (item.get(2).equals("2")) {
			linkType = "Action";
		} else {
			linkType = "Secondary";
		}
		if (item.get(3).equals("1")) {
			holder.textSecondary.setText(Msg.format("<%0>", linkType));
		} else {
			holder.textSecondary.setText(linkType);
		}
		holder.textInOut.setText(item.get(4));
		// Integer.parseInt throws NumberFormatException on a non-numeric colour field, so index 1
		// must hold the colour as a decimal int string.
		holder.textSecondary.setTextColor(Integer.parseInt(item.get(1)));

		return convertView;
	}
}
