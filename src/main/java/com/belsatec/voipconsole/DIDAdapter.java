/*
 * Builds the list rows for DID entries, where each entry is a list of strings read by position:
 * number, name, description, a state flag, a microphone flag, a transcription flag and an optional
 * description flag. A new row has its child views found once and kept in a ViewHolder stored as
 * the view's tag, so a recycled row skips those lookups. The light-theme preference switches both
 * icons to their black images.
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

public class DIDAdapter extends AdapterBase {

	public DIDAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
		super(activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;

		// Only a new row is inflated and searched for its views; a recycled convertView already
		// carries its holder in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_did, null);

			holder = new ViewHolder();

			holder.textNumber = (TextView) convertView.findViewById(R.id.textDIDNumber);
			holder.textName = (TextView) convertView.findViewById(R.id.textDIDName);
			holder.textDescription = (TextView) convertView.findViewById(R.id.textDIDDescription);
			holder.imageMicIcon = (ImageView) convertView.findViewById(R.id.imageMicIcon);
			holder.imageTranscriptionIcon = (ImageView) convertView.findViewById(R.id.imageTranscribeIcon);

			// These colors are set once per inflated row, but the number color is set again on
			// every bind below because it depends on the entry.
			holder.textNumber.setTextColor(Values.textColor);
			holder.textName.setTextColor(Values.textColorGreen);
			holder.textDescription.setTextColor(Values.textColorCyan);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ArrayList<String> row = list.get(position);

		holder.textNumber.setText(row.get(0));
		holder.textName.setText("   " + row.get(1));
		holder.textDescription.setText(row.get(2));
		// Both branches set the color because a recycled row may still be red from its last entry.
		// For example, field 3 equal to "0" gives red, and any other value gives Values.textColor.
		if (row.get(3).equals("0")) {
			holder.textNumber.setTextColor(Values.textColorRed);
		} else {
			holder.textNumber.setTextColor(Values.textColor);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
		// Only the light theme changes the icon images; otherwise the images from the row layout
		// stay.
		if (prefs.getBoolean("checkLightTheme", false)) {
			holder.imageMicIcon.setImageResource(R.drawable.microphone_black);
			holder.imageTranscriptionIcon.setImageResource(R.drawable.transcribe_black);
		}

		if (row.get(4).equals("1")) {
			holder.imageMicIcon.setVisibility(View.VISIBLE);
		} else {
			holder.imageMicIcon.setVisibility(View.GONE);
		}
		if (row.get(5).equals("1")) {
			holder.imageTranscriptionIcon.setVisibility(View.VISIBLE);
		} else {
			holder.imageTranscriptionIcon.setVisibility(View.GONE);
		}
		// The seventh field is optional, so a six-field row, or any value but "1", hides the
		// description.
		if (row.size() > 6 && "1".equals(row.get(6))) {
			holder.textDescription.setVisibility(View.VISIBLE);
		} else {
			holder.textDescription.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView textNumber;
		TextView textName;
		TextView textDescription;
		ImageView imageMicIcon;
		ImageView imageTranscriptionIcon;
	}
}
