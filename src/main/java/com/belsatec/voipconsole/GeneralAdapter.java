/*
 * List adapter that shows two text columns per row, a tag and a value, using the row layout given
 * to it. It colors the value by its content: "---" is red, and "Reg" is green unless the row has
 * more than two fields. Any other value is cyan, or red when the row has more than two fields.
 * Recycled row views keep their TextViews in a ViewHolder tag.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class GeneralAdapter extends AdapterBase {
	
	private int rowID = 0;

	public GeneralAdapter(Activity context, ArrayList<ArrayList<String>> values, int rowType) 
	{
	    super(context, values);
	    rowID = rowType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		LayoutInflater inflater = activity.getLayoutInflater();
		
		if (convertView == null) 
		{
		    // Only new row views are inflated; recycled ones reuse the TextViews kept in the
		    // holder.
		    convertView = inflater.inflate(rowID, null);
		    holder = new ViewHolder();
		    holder.textName = (TextView) convertView.findViewById(R.id.textGeneralTag);
		    holder.textValue = (TextView) convertView.findViewById(R.id.textGeneralSecondary);
		    convertView.setTag(holder);
		} 
		else 
		{
		    // view already defined, retrieve view holder
		    holder = (ViewHolder) convertView.getTag();
		}
		
		ArrayList<String> field = this.list.get(position);
		holder.textName.setText(field.get(0));
		holder.textName.setTextColor(Values.textColor);
		holder.textValue.setText(field.get(1));
		
		
		// Example: ["Ext1","Reg"] stays green. ["Ext1","Reg","x"] turns red through the size check
		// below. ["Ext1","5"] becomes cyan.
		if (field.get(1).equals("Reg")) 
		{
			holder.textValue.setTextColor(Values.textColorGreen);
		}

		// Every branch sets a color, so a recycled view never keeps the color of the row it showed
		// before.
		if (field.get(1).equals("---"))
		{
			holder.textValue.setTextColor(Values.textColorRed);
		}
		else if (field.size() > 2) {
			holder.textValue.setTextColor(Values.textColorRed);
		}
		else if (!field.get(1).equals("Reg"))
		{
			holder.textValue.setTextColor(Values.textColorCyan);
		}
		
		return convertView;	  	
		
	}
	
	private class ViewHolder 
	{
	    TextView textName;
	    TextView textValue;
	}
}
