/*
 * Shows one ping result per row in four columns: location, minimum, maximum and average, taken in
 * that order from each row's string list. Views are looked up once when a row is inflated and kept
 * in its tag, so recycled rows reuse them.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class PingAdapter extends AdapterBase{ 	

	private class PingDetail{ 
		
        TextView textLocation; 
        TextView textMinimum;  
        TextView textMaximum;
        TextView textAverage;
    }  
	
	public PingAdapter(Activity a, ArrayList<ArrayList<String>> l){
			
		super(a,l);
	}
		
	@Override 
	public View getView(int position, View convertView, ViewGroup parent){
		
		LayoutInflater inflater = activity.getLayoutInflater();
			
		PingDetail pings = null;
		
		if (convertView == null){
			
			convertView = inflater.inflate(R.layout.row_ping,null);
			
			pings = new PingDetail();
			
			pings.textLocation = (TextView) convertView.findViewById(R.id.textPingLocation);	
			pings.textMinimum = (TextView) convertView.findViewById(R.id.textPingMinimum);
			pings.textMaximum = (TextView) convertView.findViewById(R.id.textPingMaximum);
			pings.textAverage = (TextView) convertView.findViewById(R.id.textPingAverage);		
			
			convertView.setTag(pings);
			
		} else {
			
			pings = (PingDetail) convertView.getTag();
		}
		
		// Each row list must hold at least four strings, or get throws IndexOutOfBoundsException.
		ArrayList<String> columns = list.get(position);
		
		pings.textLocation.setText(columns.get(0));		
		pings.textMinimum.setText(columns.get(1));
		pings.textMaximum.setText(columns.get(2));
		pings.textAverage.setText(columns.get(3));
				
		return convertView; 
	}	
}
