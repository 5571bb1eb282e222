/*
 * Supplies the rows of the navigation drawer list. Each row is a list of strings: the label, and
 * optionally a drawable name for the icon. A row whose label is "-" becomes a divider. The two row
 * kinds report distinct view types, so recycled views are reused only for the kind they were
 * inflated for, and each keeps its holder in the view tag.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerAdapter extends AdapterBase {

	public DrawerAdapter(Activity anActivity, ArrayList<ArrayList<String>> someData) {
		super(anActivity, someData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderDetail   holderDetail  = null;
		ViewHolderDivider  holderDivider = null;

		LayoutInflater vi = activity.getLayoutInflater();

		if (getItemViewType(position) == 0) {												// divider
			if (convertView == null) {
				convertView = vi.inflate(R.layout.row_drawer_divider, null);
				holderDivider = new ViewHolderDivider();
				holderDivider.viewDivider = convertView.findViewById(R.id.textWarning2);
				convertView.setTag(holderDivider);
			} else
				holderDivider = (ViewHolderDivider) convertView.getTag();
		} else {																			// real content
			if (convertView == null) {
				convertView = vi.inflate(R.layout.row_drawer, null);
				holderDetail = new ViewHolderDetail();
				holderDetail.imageIcon = (ImageView) convertView.findViewById(R.id.imageIcon);
				holderDetail.textName  = (TextView)  convertView.findViewById(R.id.textName);
				holderDetail.textName.setTextColor(Color.WHITE);
				convertView.setTag(holderDetail);
			} else {
				holderDetail = (ViewHolderDetail) convertView.getTag();
			}

			// Element 0 is the label and element 1, when present and non-empty, is a drawable
			// resource name looked up by name at runtime.
			ArrayList<String> thisRow = list.get(position);

			holderDetail.textName.setText(thisRow.get(0));
			if (thisRow.size() > 1 && thisRow.get(1).length() > 0) {
				// getIdentifier yields 0 for an unknown name, which leaves the icon empty just
				// like the no-icon branch.
				int resID = OS.appContext.getResources().getIdentifier(thisRow.get(1), "drawable", OS.appContext.getPackageName());
				holderDetail.imageIcon.setImageResource(resID);
			} else
				holderDetail.imageIcon.setImageResource(0);
		}

		return convertView;
	}

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list are treated as dividers rather than indexing out of
        // range.
        if (position >= list.size() || list.get(position).get(0).equalsIgnoreCase("-"))
                return 0;
        else
                return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

	private class ViewHolderDetail {
		TextView  textName;
		ImageView imageIcon;
	}

	private class ViewHolderDivider {
		View viewDivider;
	}
}
