/*
 * Shows connection rows as a name line and a colored status line, reusing inflated rows through a
 * tag holder. Each row is a string list: index 0 holds the name, index 1 the status text, and an
 * optional non-empty index 2 switches the name to the connection color.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ConnectionAdapter extends AdapterBase
{
    public ConnectionAdapter(Activity activity, ArrayList<ArrayList<String>> view)
    {
        super(activity, view);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        BasicDetail basic = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_standard, null);

            basic = new BasicDetail();
            basic.textName = (TextView) convertView.findViewById(R.id.textGeneralTag);
            basic.textSecondary = (TextView) convertView.findViewById(R.id.textGeneralSecondary);
            convertView.setTag(basic);
        } else {
            basic = (BasicDetail) convertView.getTag();
        }

        ArrayList<String> contactNow = list.get(position);
        basic.textName.setText(contactNow.get(0));
        if(contactNow.size() > 2 && contactNow.get(2).length() > 0) {
            basic.textName.setTextColor(Values.textColorConnection);
        } else {
            basic.textName.setTextColor(Values.textColor);
        }
        basic.textSecondary.setText(contactNow.get(1));
        // The status color defaults to cyan; "Reg" turns it green, and "[Failed]", "n/c" or "0"
        // turn it red.
        basic.textSecondary.setTextColor(Values.textColorCyan);
        if(contactNow.get(1).equals("Reg") == true) {
            basic.textSecondary.setTextColor(Values.textColorGreen);
        } else if(contactNow.get(1).equals("[Failed]") == true) {
            basic.textSecondary.setTextColor(Values.textColorRed);
        } else if(contactNow.get(1).equals("n/c") == true || contactNow.get(1).equals("0") == true) {
            basic.textSecondary.setTextColor(Values.textColorRed);
        }

        return convertView;
    }

    /**
     * Holder stored as the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class BasicDetail
    {
        public TextView textName;
        public TextView textSecondary;
    }

    /**
     * There is one row type only, so any recycled view can serve any position.
     */
    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }
}
