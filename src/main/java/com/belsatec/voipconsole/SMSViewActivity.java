/*
 * Loads, refreshes and acts on SMS messages in a list screen. makeRequest picks a date window and
 * hands it to an SMSLoader. Menu actions turn a list row into a reply, a new contact or an added
 * contact number. Loads are skipped while the busy spinner is showing.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class SMSViewActivity extends ViewActivity
{
	protected PendingSMSCollection pending = null;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Built before super.onCreate so the pending collection already exists while the base
		// class sets up; onResume rebuilds it each time the screen returns.
		pending = new PendingSMSCollection (getApplicationContext());
		super.onCreate (savedInstanceState);
	}
	
	@Override 
	protected void onResume()
	{
		pending = new PendingSMSCollection (getApplicationContext());
		super.onResume();
	}
	
	@Override
	public void executeMenu (int action, int position, boolean contextMenu, MenuItem item)
	{
		switch (action)
		{
		case R.id.action_refresh:	askRefresh();		break;
		case R.id.action_reply:		sendReply (position);		break;
		case R.id.action_settings:	launchActivity (SMSPrefsActivity.class, SMSPrefsFragment.PREFS);		break;
		case R.id.action_new_contact:
			addNewContact (position);
			break;
		case R.id.action_add_to_contact:
			addToContact (position);
			break;
		}
		
		// Runs for every action, including those handled above, so the base class can handle
		// shared menu items.
		super.executeMenu (action, position, contextMenu, item);
	}
	
	protected void makeRequest()
	{
		makeRequest (0, false);
	}
	
	/**
	 * newoffset is a count of days back from today; fresh means load from the stored SMS date up
	 * to now instead of a fixed window.
	 */
	protected void makeRequest (int newoffset, boolean fresh)
	{
		Msg.print ("Make Request | busy.isVisible = %0", busy.isVisible());
		if (!busy.isVisible())
		{
			Date newestDate, oldestDate;
			
			// smsOffset only grows, so it records the deepest offset requested so far.
			if (newoffset > SystemTypes.getInstance().smsOffset)
				SystemTypes.getInstance().smsOffset = newoffset;
			
			GregorianCalendar d = new GregorianCalendar ();
			// Example, not fresh with newoffset 30: newest is 30 days ago and oldest is 117 days
			// ago. When fresh but no stored date exists, the window falls back to 0 through 87
			// days back.
			if (fresh  &&  SystemTypes.getInstance().getSMSDateDate() != null)
			{
				newestDate = new Date (d.getTime().getTime());
				oldestDate = new Date (SystemTypes.getInstance().getSMSDateDate().getTime());
			} else
			{
				d.add (Calendar.DAY_OF_MONTH,  -newoffset);
				newestDate = new Date (d.getTime().getTime());
				d.add (Calendar.DAY_OF_MONTH, -87);	// load the 87 days before the newest date
				oldestDate = new Date (d.getTime().getTime());
			}
			
			// if signup date is not null, and it is before the given oldest date, set oldest date to signup date
			new SMSLoader (this, fresh).start 
				(
					Values.signUpDate != null  &&  oldestDate.getTime() < Values.signUpDate.getTime() ? new Date (Values.signUpDate.getTime()) : oldestDate, 
				 	newestDate, false, false, false
				);
			
			// Only paged loads move the stored date; after the load above with smsOffset 30, it
			// becomes 117 days before now.
			if (!fresh)
			{
				d = new GregorianCalendar();
				d.add (Calendar.DAY_OF_MONTH, -SystemTypes.getInstance().smsOffset - 87);	// remember the oldest date covered so far
				SystemTypes.getInstance().setSMSDate (d.getTime());
			}
		}
	}
	
	public void performRefresh()
	{
		try
		{
			// Any exception from clearing or requesting is swallowed, so a failed refresh leaves
			// the screen as it was.
			PhoneNumber.clearLookups();
			SystemTypes.getInstance().sms.clear();
			makeRequest (0, true);
		}
		catch (Exception e)
		{}
	}
	
	protected void askRefresh()
	{
		// The Fresh button clears stored messages and reloads; the New button keeps them and
		// requests offset 0 without the fresh flag.
		final AlertDialog dialog = Alerts.question ("Would you like to start fresh, or just look for new messages?", "Refresh SMS", this, true, "Fresh", null, "Cancel", null, 
		                                            "New", null);
		dialog.getButton (AlertDialog.BUTTON_POSITIVE).setOnClickListener (new View.OnClickListener()
			{
				public void onClick (View v)
				{
					dialog.dismiss();
					performRefresh();
				}
			});
		dialog.getButton (AlertDialog.BUTTON_NEUTRAL).setOnClickListener (new View.OnClickListener()
			{
				public void onClick (View v)
				{
					dialog.dismiss();
					PhoneNumber.clearLookups();
					makeRequest();
				}
			});
	}
	
	protected void addNewContact (int index)
	{
		// Column 5 of a list row holds the SMS id as text; it is parsed and used to look up the
		// SMS object.
		int idx = Integer.parseInt (list.get (index).get (5));
		SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID (idx);
		Intent intent = new Intent (Intent.ACTION_INSERT);
		intent.setType (ContactsContract.RawContacts.CONTENT_TYPE);
		// A new contact gets the raw number, while addToContact below passes getNumber().
		intent.putExtra (ContactsContract.Intents.Insert.PHONE, sms.contact.getRaw());
		startActivity (intent);
		OS.enterAnimation (this);
	}
	
	protected void addToContact (int index)
	{
		int idx = Integer.parseInt (list.get (index).get (5));
		SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID (idx);
		Intent intent = new Intent (Intent.ACTION_INSERT_OR_EDIT);
		intent.setType (ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra (ContactsContract.Intents.Insert.PHONE, sms.contact.getNumber());
		startActivity (intent);
		OS.enterAnimation (this);
	}
	
	public void sendReply (int index)
	{
		HashMap<String,String> parameters = new HashMap<String,String>();
		// Row columns 4, 1 and 3 are passed to the editor as the original text, the sender and the
		// DID.
		parameters.put ("Original", list.get (index).get (4));
		parameters.put ("From", list.get (index).get (1));
		parameters.put ("DID", list.get (index).get (3));
		SMSEditorActivity.launch (this, parameters);
	}
}
