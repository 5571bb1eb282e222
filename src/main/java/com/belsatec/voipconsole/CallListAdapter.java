/*
 * Draws call-list rows from lists of strings in two layouts. A list with fewer than five entries
 * is a date header holding a date and an optional total; every other list is a call row read by
 * fixed positions. The icons are decoded and the recording-icon preference is read once, when the
 * adapter is built, so a changed preference shows only in a new adapter. View holders are stored
 * in each view's tag so recycled views skip findViewById, and getItemViewType keeps each recycled
 * view matched to its layout.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CallListAdapter extends AdapterBase {
	
	private Bitmap incomingIcon = null;
	private Bitmap outgoingIcon = null;
	private Bitmap missedIcon = null; 
	private Bitmap callRecordingIcon = null;
	private Bitmap transcriptionIcon = null;
	private boolean showRecIcon = false;
	
	public CallListAdapter(Activity activity, ArrayList<ArrayList<String>> newList) {
		super(activity, newList);

		incomingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_incoming);
		outgoingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_outgoing);
		missedIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_missed);
		callRecordingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_recording);
		transcriptionIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.transcribe_white);
		
		// The recording icon is shown unless the user has turned the option off.
		showRecIcon = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getBoolean("checkOptionsShowRecIcon",true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();

		if (getItemViewType(position) == 0) {
			ViewHolderDate dateHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_date, null);
				dateHolder = new ViewHolderDate();
				dateHolder.textCallDate = (TextView)convertView.findViewById(R.id.textCallDate);
				dateHolder.textCallTotal = (TextView)convertView.findViewById(R.id.textCallAmount);
				dateHolder.textCallDate.setTextColor(Values.dividerTextColor);
				dateHolder.textCallTotal.setTextColor(Values.textColor);
				dateHolder.textCallDate.setBackgroundColor(Values.dividerColor);
				dateHolder.textCallTotal.setBackgroundColor(Values.dividerColor);
				convertView.setTag(dateHolder);
			} else
				dateHolder = (ViewHolderDate)convertView.getTag();
			// Entry 0 is the date text and entry 1 the optional total; the total is cleared when
			// missing so a recycled header does not keep an old value.
			ArrayList<String> rowString = list.get(position);
			dateHolder.textCallDate.setText(rowString.get(0));
			if (rowString.size() > 1)
				dateHolder.textCallTotal.setText(rowString.get(1));
			else
				dateHolder.textCallTotal.setText("");
		} else {
			ViewHolderDetail detailHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_call_list, null);
				detailHolder = new ViewHolderDetail();
				detailHolder.imageCallIcon = (ImageView)convertView.findViewById(R.id.imageCallIcon);
				detailHolder.textCallDuration = (TextView)convertView.findViewById(R.id.textCallDuration);
				detailHolder.textCallTime = (TextView)convertView.findViewById(R.id.textCallTime);
				detailHolder.textCallRate = (TextView)convertView.findViewById(R.id.textCallRate);
				detailHolder.textCallAccount = (TextView)convertView.findViewById(R.id.textCallDID);
				detailHolder.textCallAmount = (TextView)convertView.findViewById(R.id.textCallAmount);
				LinearLayout idLayout = (LinearLayout)convertView.findViewById(R.id.layoutCallID);
				detailHolder.textCallID = (TextView)idLayout.findViewById(R.id.textCallID);
				detailHolder.imageRecording = (ImageView)idLayout.findViewById(R.id.imageRecordingIcon);
				detailHolder.imageVMIcon = (ImageView)convertView.findViewById(R.id.imageVoicemailIcon);
				convertView.setTag(detailHolder);
			} else
				detailHolder = (ViewHolderDetail)convertView.getTag();
			// Call row entries: 0 caller text, 1 duration, 2 time or disposition, 3 rate, 4
			// account, 5 amount, 6 icon code, 7 color int, 10 voicemail marker, 11 heard flag, 14
			// recording flag. The row therefore needs at least 15 entries.
			ArrayList<String> rowString = list.get(position);
			detailHolder.textCallID.setText(rowString.get(0));
			detailHolder.textCallDuration.setText(rowString.get(1));
			detailHolder.textCallTime.setText(rowString.get(2));
			// Colors and visibilities are set in both branches each time, because a recycled view
			// keeps whatever the previous row set.
			if ((rowString.get(2).equalsIgnoreCase("busy")) || (rowString.get(2).equalsIgnoreCase("no ans")))
				detailHolder.textCallTime.setTextColor(Color.RED);
			else
				detailHolder.textCallTime.setTextColor(Values.textColor);
			// An empty rate hides the "Rate:" label completely.
			if (rowString.get(3).length() == 0)
				detailHolder.textCallRate.setText("");
			else
				detailHolder.textCallRate.setText("Rate: "+rowString.get(3));
			detailHolder.textCallAccount.setText((rowString.get(4)));
			detailHolder.textCallAmount.setText(rowString.get(5));
			// The codes "m" and "rm" select the missed icon, "i" and "ri" the incoming icon, and
			// "t" the transcription icon; any other code shows the outgoing icon.
			if ((rowString.get(6).equals("m")) || (rowString.get(6).equals("rm")))
				detailHolder.imageCallIcon.setImageBitmap(missedIcon);
			else if ((rowString.get(6).equals("i")) || (rowString.get(6).equals("ri")))
				detailHolder.imageCallIcon.setImageBitmap(incomingIcon);
			else if (rowString.get(6).equals("t"))
				detailHolder.imageCallIcon.setImageBitmap(transcriptionIcon);
			else
				detailHolder.imageCallIcon.setImageBitmap(outgoingIcon);
			if ((rowString.get(14).equals("1")) && (showRecIcon))
				detailHolder.imageRecording.setVisibility(View.VISIBLE);
			else
				detailHolder.imageRecording.setVisibility(View.GONE);
			// Entry 7 must be an integer; -1 means the default text color is used.
			int dispColor = Integer.parseInt(rowString.get(7));
			// A voicemail marker of "-1" means the call has no voicemail, so the icon is hidden.
			if (!rowString.get(10).equals("-1"))
				detailHolder.imageVMIcon.setVisibility(View.VISIBLE);
			else
				detailHolder.imageVMIcon.setVisibility(View.GONE);
			// "1" selects voicemail_icon; any other value selects voicemail_icon_unheard.
			if (rowString.get(11).equals("1"))
				detailHolder.imageVMIcon.setImageResource(R.drawable.voicemail_icon);
			else
				detailHolder.imageVMIcon.setImageResource(R.drawable.voicemail_icon_unheard);
			if (dispColor != -1)
				detailHolder.textCallID.setTextColor(dispColor);
			else
				detailHolder.textCallID.setTextColor(Values.textColor);
			detailHolder.textCallDuration.setTextColor(Values.textColorCyan);
		}
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Five entries is the threshold between header rows and call rows.
		if (list.get(position).size() < 5)
			return 0;
		else
			return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover the two values that getItemViewType returns.
		return 2;
	}
	
	private class ViewHolderDetail {
		ImageView imageCallIcon;
		TextView textCallDuration;
		TextView textCallTime;
		TextView textCallRate;
		TextView textCallAccount;
		TextView textCallAmount;
		TextView textCallID;
		ImageView imageVMIcon;
		ImageView imageRecording;
	}
	
	private class ViewHolderDate {
		TextView textCallDate;
		TextView textCallTotal;
	}

}
