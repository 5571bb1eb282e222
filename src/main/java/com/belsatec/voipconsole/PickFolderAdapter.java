/*
 * Draws one row per folder-listing entry, showing the name and, in green, the count column. A row
 * with a blank count, which is a file, gets the default text color, and a folder gets yellow. Each
 * inflated row keeps its two text views in a holder stored as its tag, so recycled rows skip the
 * lookups.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class PickFolderAdapter extends AdapterBase{

	private class ViewHolder{ 
		
        TextView textName; 
        TextView textComment;  
    }  
	
	public PickFolderAdapter(Activity a, ArrayList<ArrayList<String>> l){
			
		super(a,l);		
	}
		
	@Override 
	public View getView(int position, View convertView, ViewGroup parent){
		
		LayoutInflater inflater = activity.getLayoutInflater();
			
		ViewHolder row = null;
		
		if (convertView == null){
			
			convertView = inflater.inflate(R.layout.row_folder,null);
			
			row = new ViewHolder();
			
			row.textName = (TextView) convertView.findViewById(R.id.textFolderName);	
			row.textComment = (TextView) convertView.findViewById(R.id.textFolderComment);
			row.textComment.setTextColor(Values.textColorGreen);
			
			convertView.setTag(row);
			
		} else {
			
			row = (ViewHolder) convertView.getTag();
		}	
		
		ArrayList<String> columns = list.get(position);
				
		row.textName.setText(columns.get(0));		
		row.textComment.setText(columns.get(1));
		
		// The color is set on every bind because a recycled row may still carry the other kind's
		// color.
		if (columns.get(1).trim().length() == 0){
		
			row.textName.setTextColor(Values.textColor);
		} else {
			
			row.textName.setTextColor(Values.textColorYellow);
		}
					
		return convertView; 
	}	
}
