/*
 * Turns each string row built by SubAccountActivity.fillList into a list item with account text, a
 * second-line name, an extension label, and recording and transcription icons. Row views are
 * reused through a ViewHolder stored as the view's tag, so inflation and view lookups happen only
 * for new views. Column positions in each row decide the text, icon visibility, colour and line
 * count.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SubAccountAdapter extends AdapterBase {
	
	private class ViewHolder {
		TextView textSubAccount;
		TextView textSubName;
		ImageView imageMicIcon;
		ImageView imageTranscriptionIcon;
		TextView textSubExtension;
	}
	
	public SubAccountAdapter(Activity activity, ArrayList<ArrayList<String>>list) {
		super(activity, list);
		// Column 6 of each row is the gray flag that the base adapter is told about.
		grayIndex = 6;
		grayColorType = false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if(rowView == null) {
			rowView = inflater.inflate(R.layout.row_sub_account, null);
			holder = new ViewHolder();
			holder.textSubAccount = (TextView)rowView.findViewById(R.id.textSubAccount);
			holder.textSubAccount.setTextColor(Values.textColor);
			holder.textSubName = (TextView)rowView.findViewById(R.id.textSubName);
			holder.imageMicIcon = (ImageView)rowView.findViewById(R.id.imageMicIcon);
			holder.imageTranscriptionIcon = (ImageView)rowView.findViewById(R.id.imageTranscribeIcon);
			holder.textSubName.setTextColor(Values.textColorCyan);
			holder.textSubExtension = (TextView)rowView.findViewById(R.id.TextSubExt);
			holder.textSubExtension.setTextColor(Values.textColorGreen);
			rowView.setTag(holder);
		} else holder = (ViewHolder)rowView.getTag();
		ArrayList<String>entry = list.get(position);
		holder.textSubAccount.setText(entry.get(0));
		holder.textSubName.setText("   " + entry.get(1));
		holder.textSubExtension.setText(entry.get(2));
		// The light-theme preference is read on every getView call. When it is set, the black icon
		// variants are used.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
		boolean lightTheme = prefs.getBoolean("checkLightTheme", false);
		if(lightTheme) {
			holder.imageMicIcon.setImageResource(R.drawable.microphone_black);
			holder.imageTranscriptionIcon.setImageResource(R.drawable.transcribe_black);
		}
		// Columns 3 and 4 show or hide the microphone and transcription icons.
		if(entry.get(3) == "1") holder.imageMicIcon.setVisibility(View.VISIBLE);
		else holder.imageMicIcon.setVisibility(View.GONE);
		if(entry.get(4) == "1") holder.imageTranscriptionIcon.setVisibility(View.VISIBLE);
		else holder.imageTranscriptionIcon.setVisibility(View.GONE);
		// A column 5 value of "0" means the account is not included in the app, so the account
		// text is shown red. The gray check that follows can override this colour.
		if(entry.get(5).equals("0")) holder.textSubAccount.setTextColor(Values.textColorRed);
		else holder.textSubAccount.setTextColor(Values.textColor);
		if(entry.size() > 6 && entry.get(6) == "1") holder.textSubAccount.setTextColor(ColorUtilities.dimGrayInt());
		// Column 7 set to "1" by two-line mode shows the second line. Rows with fewer than eight
		// entries hide it.
		if(entry.size() > 7 && entry.get(7) == "1") holder.textSubName.setVisibility(View.VISIBLE);
		else holder.textSubName.setVisibility(View.GONE);
		return(rowView);
	}
}
