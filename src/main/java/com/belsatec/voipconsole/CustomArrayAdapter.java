/*
 * ArrayAdapter whose drop-down rows reuse the normal item view with the app's text color, and
 * whose count can hide items at the end of the list.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class CustomArrayAdapter<T> extends ArrayAdapter<T> {
    private int sizeOffset = 0;
    public CustomArrayAdapter(Context context, int id) {
        super(context, id);
    }

    public CustomArrayAdapter(Context context, int id, T[] array) {
        super(context, id, array);
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        View view = super.getView(position, cnvtView, prnt);
        TextView txtView = (TextView) view.findViewById(android.R.id.text1);
        txtView.setTextColor(Values.textColor);
        return view;
    }

    /**
     * With 5 items and an offset of 1, only the first 4 are shown.
     */
    public int getCount() {
        return super.getCount() - sizeOffset;
    }

    public void setSizeOffset(int offset) {
        sizeOffset = offset;
    }
}
