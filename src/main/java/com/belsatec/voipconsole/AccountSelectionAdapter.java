/*
 * Binds each row, a list of strings, to a one-TextView layout that shows column 0 in
 * Values.textColor. A BasicDetail holder kept in the view's tag is reused on recycled views. Two
 * view types are reported: rows whose first column is "div" are type 0 and all others are type 1,
 * yet getView inflates the same layout for both.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountSelectionAdapter extends AdapterBase {

    public AccountSelectionAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
        super(activity, list);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        BasicDetail detail;

        if (convertView == null) {
            // The holder is created only for new views; recycled ones get theirs back from the
            // tag.
            convertView = inflater.inflate(R.layout.row_select_account, null);
            detail = new BasicDetail();
            detail.textName = (TextView) convertView.findViewById(R.id.textAccountName);
            convertView.setTag(detail);
        } else detail = (BasicDetail) convertView.getTag();

        ArrayList<String> item = list.get(position);
        detail.textName.setText(item.get(0));
        detail.textName.setTextColor(Values.textColor);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // "div" is compared ignoring case.
        if (list.get(position).get(0).equalsIgnoreCase("div")) return 0;
        else return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class BasicDetail {
        TextView textName;
    }
}
