/*
 * Binds the recordings screen's rows to one of two layouts, a date divider or a recording row with
 * a direction icon. getItemViewType picks the layout from the row's size and getViewTypeCount
 * declares both, so the list only hands getView a recycled view of the same layout. Each newly
 * inflated view keeps its holder as a tag, so later binds skip the findViewById lookups.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Each row is a list of strings. A row with fewer than 3 entries is a date divider; otherwise its
 * entries are caller, duration, time, DID or sub account, direction ("i" or "o"), recording name
 * and account. The last two are for the activity and are not shown.
 */
public class CallRecordingsAdapter extends AdapterBase {

	private Bitmap incomingIcon = null;
	private Bitmap outgoingIcon = null;

	public CallRecordingsAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
		super(activity, list);

		// Both icons are decoded once per adapter and shared by every recording row.
		incomingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_incoming);
		outgoingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_outgoing);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();

		if (getItemViewType(position) == 0) {
			ViewHolderDate holderDate;
			// A recycled view here was inflated by this same branch, because the list recycles per
			// view type, so the cast of its tag to ViewHolderDate holds.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_date, null);
				holderDate = new ViewHolderDate();
				holderDate.textCallDate = (TextView) convertView.findViewById(R.id.textCallDate);
				holderDate.textCallDate.setTextColor(Values.dividerTextColor);
				// Divider colours are set only when the view is inflated, so a recycled divider
				// keeps the colours it was created with.
				holderDate.textCallDate.setBackgroundColor(Values.dividerColor);
				convertView.setTag(holderDate);
			}
			else
				holderDate = (ViewHolderDate) convertView.getTag();
			holderDate.textCallDate.setText(list.get(position).get(0));
		}
		else {
			ViewHolderDetail holderDetail;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_call_recording, null);
				holderDetail = new ViewHolderDetail();
				holderDetail.imageCallIcon = (ImageView) convertView.findViewById(R.id.imageCallIcon);
				holderDetail.textCallID = (TextView) convertView.findViewById(R.id.textCallID);
				holderDetail.textCallDuration = (TextView) convertView.findViewById(R.id.textCallDuration);
				holderDetail.textCallTime = (TextView) convertView.findViewById(R.id.textCallTime);
				holderDetail.textCallDID = (TextView) convertView.findViewById(R.id.textCallDID);
				convertView.setTag(holderDetail);
			}
			else
				holderDetail = (ViewHolderDetail) convertView.getTag();
			// A recording row needs at least five entries, as index 4, the direction, is read
			// below.
			ArrayList<String> data = list.get(position);
			holderDetail.textCallID.setText(data.get(0));
			holderDetail.textCallDuration.setText(data.get(1));
			holderDetail.textCallTime.setText(data.get(2));
			holderDetail.textCallDID.setText(data.get(3));
			// "i" is an incoming call; anything else shows the outgoing icon.
			if (data.get(4).equals("i"))
				holderDetail.imageCallIcon.setImageBitmap(incomingIcon);
			else
				holderDetail.imageCallIcon.setImageBitmap(outgoingIcon);
			// Unlike the divider, these colours are applied on every bind, so a recycled row
			// always shows the current Values colours.
			holderDetail.textCallID.setTextColor(Values.textColor);
			holderDetail.textCallTime.setTextColor(Values.textColor);
			holderDetail.textCallDID.setTextColor(Values.textColor);
			holderDetail.textCallDuration.setTextColor(Values.textColorCyan);
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Date headers hold two entries and recording rows seven.
		if (list.get(position).size() < 3)
			return 0;
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns (0 and 1), or a recycled view could reach
		// the wrong branch and fail its holder cast.
		return 2;
	}

	private class ViewHolderDetail {
		ImageView imageCallIcon;
		TextView textCallID;
		TextView textCallDuration;
		TextView textCallTime;
		TextView textCallDID;
	}

	private class ViewHolderDate {
		TextView textCallDate;
	}

}
