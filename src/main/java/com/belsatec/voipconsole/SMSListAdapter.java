/*
 * Binds a list of string rows to three row kinds, chosen by row length in getItemViewType: date
 * headers, SMS detail rows and a "Retrieve Older Messages" row. Each kind inflates its own layout
 * once and caches its views in a holder stored as the view tag, so recycled views of the same type
 * are rebound without new lookups. Detail rows read fixed positions in the row list for direction,
 * contact, time, DID, message and flags, and pass their checkbox to
 * MultipleSelectAdapter.displayCheck for selection state.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSListAdapter extends MultipleSelectAdapter {

	private int rowLayout = 0;

	private Bitmap incomingIcon = null;
	private Bitmap outgoingIcon = null;
	private Bitmap missedIcon = null;

	/**
	 * Decodes the three direction icons once so that every detail row reuses the same bitmaps;
	 * rowLayout lets the caller choose a detail layout with or without a contact field.
	 */
	public SMSListAdapter(Activity activity, ArrayList<ArrayList<String>> list, int rowLayout) {
		super(activity, list);
		
		this.validType = 1;
		this.rowLayout = rowLayout;

		incomingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_incoming);
		outgoingIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_outgoing);
		missedIcon = BitmapFactory.decodeResource(OS.appContext.getResources(), R.drawable.ic_call_list_missed);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderDetail viewHolder = null;
		ViewHolderDate viewHolderDate = null;
		ViewHolderOlderMessages viewHolderOlder = null;
		LayoutInflater inflater = activity.getLayoutInflater();

		// The branch must match getItemViewType, because a recycled convertView only comes from
		// the same type and its tag is cast to that holder.
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_date, null);

				viewHolderDate = new ViewHolderDate();
				viewHolderDate.textSMSDate = (TextView)convertView.findViewById(R.id.textCallDate);
				viewHolderDate.textSMSTotal = (TextView)convertView.findViewById(R.id.textCallAmount);

				viewHolderDate.textSMSDate.setTextColor(Values.dividerTextColor);
				viewHolderDate.textSMSDate.setBackgroundColor(Values.dividerColor);
				viewHolderDate.textSMSTotal.setBackgroundColor(Values.dividerColor);
				convertView.setTag(viewHolderDate);
			} else {
				viewHolderDate = (ViewHolderDate)convertView.getTag();
			}

			ArrayList<String> sms = list.get(position);

			// A header row holds a date label and an optional total; a missing total is blanked so
			// a recycled header does not keep an old one.
			viewHolderDate.textSMSDate.setText(sms.get(0));

			if (sms.size() > 1)
				viewHolderDate.textSMSTotal.setText(sms.get(1));
			else
				viewHolderDate.textSMSTotal.setText("");

		} else if (getItemViewType(position) == 1) {

			if (convertView == null) {
				convertView = inflater.inflate(rowLayout, null);

				viewHolder = new ViewHolderDetail();
				viewHolder.imageIcon = (ImageView)convertView.findViewById(R.id.imageSMSIcon);
				viewHolder.textSMSContact = (TextView)convertView.findViewById(R.id.textSMSContact);
				viewHolder.textSMSTime = (TextView)convertView.findViewById(R.id.textSMSTime);
				viewHolder.textSMSDID = (TextView)convertView.findViewById(R.id.textSMSDID);
				viewHolder.checkSelect = (CheckBox)convertView.findViewById(R.id.checkSelect);
				viewHolder.clickArea = (TextView)convertView.findViewById(R.id.textClickArea);
				viewHolder.textSMSMessage = (TextView)convertView.findViewById(R.id.textSMSMessage);
				viewHolder.textSMSPending = (TextView)convertView.findViewById(R.id.textSMSPending);
				
				if (viewHolder.textSMSPending != null)
					viewHolder.textSMSPending.setTextColor(Values.textColorCyan);


				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderDetail)convertView.getTag();
			}
			
			// Detail rows need at least eight entries, and nine when the layout has a pending
			// label: 0 direction code ("m" missed, "i" incoming, anything else outgoing), 1
			// contact, 2 time, 3 DID, 4 message, 6 highlight flag, 7 link flag, 8 pending flag; a
			// flag is on only when it is "1".
			ArrayList<String> sms = list.get(position);

			// direction icon
			if (sms.get(0).equals("m"))
				viewHolder.imageIcon.setImageBitmap(missedIcon);
			else if (sms.get(0).equals("i"))
				viewHolder.imageIcon.setImageBitmap(incomingIcon);
			else
				viewHolder.imageIcon.setImageBitmap(outgoingIcon);

			
			// Layouts without a contact field color time and DID cyan instead. Colors are reset on
			// every bind because views are recycled and the highlight below may have turned them
			// yellow.
			if (viewHolder.textSMSContact != null) {
				viewHolder.textSMSContact.setText(sms.get(1));
				viewHolder.textSMSContact.setTextColor(Values.textColor);
				viewHolder.textSMSTime.setTextColor(Values.textColor);
				viewHolder.textSMSDID.setTextColor(Values.textColor);
			} else {
				viewHolder.textSMSTime.setTextColor(Values.textColorCyan);
				viewHolder.textSMSDID.setTextColor(Values.textColorCyan);
			}
			
			viewHolder.textSMSTime.setText(sms.get(2));
			viewHolder.textSMSDID.setText(sms.get(3));

			// Without links, the movement method is also cleared so a recycled view that held
			// links does not keep link handling.
			if (sms.get(7).equals("1"))
				viewHolder.textSMSMessage.setAutoLinkMask(Linkify.ALL);
			else {
				viewHolder.textSMSMessage.setAutoLinkMask(0);
				viewHolder.textSMSMessage.setMovementMethod(null);
			}
			
			viewHolder.textSMSMessage.setText(sms.get(4));
							
			viewHolder.textSMSMessage.setTextColor(Values.textColor);

			// The highlight flag turns the contact yellow when it is shown, and otherwise the time
			// and DID.
			if (sms.get(6).equals("1")) {
				if (viewHolder.textSMSContact != null) {
					viewHolder.textSMSContact.setTextColor(Values.textColorYellow);
				} else {
					viewHolder.textSMSTime.setTextColor(Values.textColorYellow);
					viewHolder.textSMSDID.setTextColor(Values.textColorYellow);
				}
			}
			
			if (viewHolder.textSMSPending != null) {
				if (sms.get(8).equals("1"))
					viewHolder.textSMSPending.setVisibility(View.VISIBLE);
				else
					viewHolder.textSMSPending.setVisibility(View.GONE);
			}

			displayCheck(position, viewHolder.checkSelect, viewHolder.clickArea, viewHolder.textSMSDID);

		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_sms_older, null);

				viewHolderOlder = new ViewHolderOlderMessages();
				viewHolderOlder.textSMSOlderMessages = (TextView)convertView.findViewById(R.id.textCallOlderMessages);
				viewHolderOlder.textSMSOlderDate = (TextView)convertView.findViewById(R.id.textCallOlderDate);

				convertView.setTag(viewHolderOlder);
			} else {
				viewHolderOlder = (ViewHolderOlderMessages)convertView.getTag();
			}

			// The row's single entry is the date shown in the "(from ...)" label.
			ArrayList<String> call = list.get(position);

			viewHolderOlder.textSMSOlderMessages.setText("Retrieve Older Messages");
			viewHolderOlder.textSMSOlderMessages.setTextColor(Values.textColorYellow);
			viewHolderOlder.textSMSOlderDate.setText(Msg.format("(from %0)", call.get(0)));
			viewHolderOlder.textSMSOlderDate.setTextColor(Values.textColorYellow);
		}
		
		return convertView;
	}
	
	
	
	@Override
    public int getItemViewType(int position) {
        // Row length decides the kind: one entry is the older-messages row, two to four a date
        // header, and five or more a detail row; for example {date} gives 2, {date, total} gives 0
        // and a nine-entry SMS gives 1.
        if (list.get(position).size() == 1)
        	return 2;
        else if (list.get(position).size() < 5)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover all three values that getItemViewType returns so the list recycles views per
        // type.
        return 3;
    }


	private class ViewHolderDate {
		TextView textSMSDate;
		TextView textSMSTotal;
	}
	
	
	private class ViewHolderDetail {
		ImageView imageIcon;
		TextView textSMSContact;
		TextView textSMSTime;
		TextView textSMSDID;
		CheckBox checkSelect;
		TextView clickArea;
		TextView textSMSMessage;
		TextView textSMSPending;
	}

	private class ViewHolderOlderMessages {
		TextView textSMSOlderMessages;
		TextView textSMSOlderDate;
	}

}
