/*
 * Fills each termination-rate list row from a list of strings holding name, rate, prefix and
 * increment at indexes 0 to 3. Views are looked up once per inflated row and cached in a
 * ViewHolder stored as the row's tag, so recycled rows only get new text.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TerminationRateAdapter extends AdapterBase {
	
	/**
	 * Caches a row's four text views so a recycled row needs no findViewById calls.
	 */
	private class ViewHolder {
		TextView textRatesName;
		TextView textRatesRate;
		TextView textRatesPrefix;
		TextView textRatesIncrement;
	}

	public TerminationRateAdapter(Activity context, ArrayList<ArrayList<String>> data) {
		super(context, data);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View rowView = convertView;
    	ViewHolder h;
    	LayoutInflater inflater = activity.getLayoutInflater();
    	// Colours are set only when a row is inflated, so a recycled row keeps the Values colours
    	// that were in effect when it was created.
    	if (rowView == null) {
    		rowView = inflater.inflate(R.layout.row_termination_rate, null);
    		h = new ViewHolder();
    		h.textRatesName = (TextView) rowView.findViewById(R.id.textRatesName);
    		h.textRatesName.setTextColor(Values.textColor);
    		h.textRatesRate = (TextView) rowView.findViewById(R.id.textRatesRate);
    		h.textRatesRate.setTextColor(Values.textColorGreen);
    		h.textRatesPrefix = (TextView) rowView.findViewById(R.id.textRatesPrefix);
    		h.textRatesPrefix.setTextColor(Values.textColorGray);
    		h.textRatesIncrement = (TextView) rowView.findViewById(R.id.textRatesIncrement);
    		h.textRatesIncrement.setTextColor(Values.textColorGray);
    		rowView.setTag(h);
    	} else {
    		h = (ViewHolder) rowView.getTag();
    	}
    	// Each row list needs at least four entries, since indexes 0 to 3 are read.
    	ArrayList<String> line = list.get(position);
    	h.textRatesName.setText(line.get(0));
    	h.textRatesRate.setText(line.get(1));
    	h.textRatesPrefix.setText(line.get(2));
    	h.textRatesIncrement.setText(line.get(3));
    	return rowView;
    }

}
