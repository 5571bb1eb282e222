/*
 * Draws each row of the reorder list, recycling row views through a holder. The text comes from
 * index 0 of the row, and it is shown in yellow while index 1 is "1" (the row being moved),
 * otherwise in the normal text color.
 */
package com.belsatec.voipconsole;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSReorderAdapter extends AdapterBase {

	public SMSReorderAdapter( Activity activity, ArrayList<ArrayList<String>> list ) {
		super(activity, list);
	}
	
    /**
     * Caches the two child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
    	TextView textMessage;
    	ImageView imageArrows;
    }

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		// Inflates only when no recycled view is passed; the arrow icon is switched to the dark
		// variant once, at inflate time, when the black theme is off.
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.row_sms_reorder, null);
			holder = new ViewHolder();
			holder.textMessage = (TextView) convertView.findViewById(R.id.textReorderMessage);
			holder.imageArrows = (ImageView) convertView.findViewById(R.id.imageReorderMover);
			if( !Values.blackTheme )holder.imageArrows.setImageResource(R.drawable.ic_action_import_export_black);
			convertView.setTag(holder);
		} else holder = (ViewHolder) convertView.getTag();

		ArrayList<String> item = list.get(position);
		holder.textMessage.setText(item.get(0));
		if( item.get(1).equals("1") ) {
			holder.textMessage.setTextColor(Values.textColorYellow);
		} else {
			holder.textMessage.setTextColor(Values.textColor);			
		}

		return convertView;
	}
	
}
