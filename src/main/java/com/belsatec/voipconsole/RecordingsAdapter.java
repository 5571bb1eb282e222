/*
 * Binds a list of string lists to two kinds of row. An entry with fewer than three strings is a
 * date divider showing its first string, and any other entry is a detail row whose first three
 * strings fill the DID, duration and time fields. Each kind of row caches its views in a holder
 * kept as the view's tag.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecordingsAdapter extends AdapterBase {

	public RecordingsAdapter(Activity activity, ArrayList<ArrayList<String>> list ) {
		super(activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolderDetail holderDetail = null;
		ViewHolderDate holderDate = null;
		LayoutInflater inflater = activity.getLayoutInflater();

		// Because getViewTypeCount reports two kinds, a recycled convertView always comes from a
		// row of the same kind, so the tag cast below matches.
		if(getItemViewType(position) == 0) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_date, null);
				holderDate = new ViewHolderDate();
				holderDate.textRecordingDate = (TextView) convertView.findViewById(R.id.textCallDate);
				// Divider colors are applied only when the row is first inflated, while the detail
				// text colors are applied again on every bind.
				holderDate.textRecordingDate.setTextColor(Values.dividerTextColor);
				holderDate.textRecordingDate.setBackgroundColor(Values.dividerColor);
				convertView.setTag(holderDate);
			}
			else {
				holderDate = (ViewHolderDate) convertView.getTag();
			}
			// Only the first string is shown, so a divider needs at least one string.
			ArrayList<String> data = list.get(position);
			holderDate.textRecordingDate.setText(data.get(0));
		}
		else {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_conference_recording, null);
				holderDetail = new ViewHolderDetail();
				holderDetail.imageCallIcon = (ImageView) convertView.findViewById(R.id.imageCallIcon);
				holderDetail.textRecordingDID = (TextView) convertView.findViewById(R.id.textRecordingDID);
				holderDetail.textRecordingDuration = (TextView) convertView.findViewById(R.id.textRecordingDuration);
				holderDetail.textRecordingTime = (TextView) convertView.findViewById(R.id.textRecordingTime);
				convertView.setTag(holderDetail);
			}
			else {
				holderDetail = (ViewHolderDetail) convertView.getTag();
			}
			ArrayList<String> data = list.get(position);
			holderDetail.textRecordingDID.setText(data.get(0));
			holderDetail.textRecordingDuration.setText(data.get(1));
			holderDetail.textRecordingTime.setText(data.get(2));
			holderDetail.textRecordingTime.setTextColor(Values.textColor);
			holderDetail.textRecordingDuration.setTextColor(Values.textColorCyan);
		}
		return convertView;
	}

	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public int getItemViewType(int position) {
		ArrayList<String> data = list.get(position);
		// For example, ["Today"] is a divider, and any entry with three or more strings is a
		// detail row.
		if(data.size() < 3) return 0;
		return 1;
	}

	// ----------------------------------------------------------------------------------------------------------------
	public int getViewTypeCount() {
		return 2;
	}

	// ----------------------------------------------------------------------------------------------------------------

	private class ViewHolderDetail {
		ImageView imageCallIcon;
		TextView textRecordingDID;
		TextView textRecordingDuration;
		TextView textRecordingTime;
	}

	private class ViewHolderDate {
		TextView textRecordingDate;
	}

}
