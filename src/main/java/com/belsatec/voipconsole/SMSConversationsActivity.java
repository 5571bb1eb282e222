/*
 * Shows the SMS conversation list. It groups the cached messages by contact number into one row
 * per conversation, with the newest message standing for each, and adds a row for each unsent
 * pending message that has no conversation yet. A trailing row holds only a date. onCreate either
 * requests data or fills at once from the cache, and the prerequisites task then calls back into
 * prerequisitesMet, which requests again. fillASyncList builds the rows and postFill opens a
 * conversation named by a notification. Filter creation shares FilterActivity.stack with the
 * editor and the save callbacks.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSConversationsActivity extends SMSViewActivity implements
		PrerequisitesListener {
	/**
	 * Index i matches row i of the list because fillASyncList adds one row per entry in this
	 * order; the trailing date row has no entry here.
	 */
	private final ArrayList<SMS> sorted = new ArrayList<SMS>();

	/**
	 * Message id taken from the notification intent; 0 means none. It is reset to 0 once
	 * fillASyncList finds that id.
	 */
	private int pendingSMS = 0;
	private SMS notificationSMS = null;
	/**
	 * Remembered so onActivityResult can drop this pending entry after the conversation screen
	 * returns.
	 */
	private PendingSMS pendingShown = null;
	/**
	 * Set when the first fill came from the cache, so that postFill asks the server for fresh data
	 * afterwards.
	 */
	private boolean individual = false, postRequest = false;

	private static SMSConversationsActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!RestarterActivity.restart) {
			setContentView(R.layout.activity_item_list);

			instance = this;

			menuID = R.menu.sms_list;
			errorName = "SMS";

			PhoneNumber.clearLookups();

			createListView(R.id.listServers);
			setTitle("SMS");

			FilterActivity.stack.clear();

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(OS.appContext);

			individual = preferences.getBoolean("checkSMSIndividual", false);

			if (getIntent().hasExtra("Incoming SMS")) {
				try {
					// A value that is not numeric falls back to 0, meaning no notification message
					// to open.
					pendingSMS = Integer.parseInt(getIntent().getStringExtra(
							"Incoming SMS"));
				} catch (NumberFormatException ex) {
					pendingSMS = 0;
				}
			}

			// Request when starting fresh with an empty cache or when a notification must be
			// found; otherwise show the cache now and refresh after that fill.
			if ((savedInstanceState == null && SystemTypes.getInstance().sms
					.size() == 0) || (pendingSMS > 0)) {
				makeRequest();
			} else {
				requestSucceeded(SystemTypes.getInstance().sms);
				postRequest = true;
			}

			busy.showSpinnerWithDim(true, 0.0f);

			executePrerequisites(this, false);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The last row only holds the date and loads older messages
					if (list.get(position).size() == 1) {
						makeRequest(SystemTypes.getInstance().smsOffset + 87,
								false);
					} else {
						SMS sms = sorted.get(position);
						displaySMS(sms);
					}
				}
			});
		}
	}

	public void setPendingSMS(int pendingSMS) {
		this.pendingSMS = pendingSMS;
		makeRequest();
	}

	@Override
	protected void onDestroy() {
		FilterActivity.stack.clear();
		instance = null;
		super.onDestroy();
	}

	private void displaySMS(SMS sms) {
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("filter", sms.contact.getNumber());
		map.put("badge", sms.contact.getPhotoUri());
		map.put("resolver", Long.toString(sms.contact.getResolver()));
		map.put("lookupUri", sms.contact.getlookupUri());
		map.put("number", sms.contact.getNumber());
		map.put("name", sms.contact.getName());

		// Pending entries are keyed by the raw number, while the filter value passed on is the
		// formatted number.
		if (pending.containsKey(sms.contact.getRaw())) {
			pendingShown = pending.get(sms.contact.getRaw());

			map.put("pending", pendingShown.toString());
		}

		launchActivity(SMSListActivity.class, map);
	}

	public static void executePrerequisites(PrerequisitesListener listener,
			boolean forceUpdate) {
		PrerequisitesTask task = new PrerequisitesTask(listener);

		// Each clear call receives the forceUpdate flag and its result is added to the task, which
		// calls the listener's prerequisitesMet when done.
		task.add(SystemTypes.getInstance().callTypes.clear(forceUpdate));
		task.add(SystemTypes.getInstance().billing.clear(forceUpdate));
		task.add(SystemTypes.getInstance().subAccounts.clear(forceUpdate));
		task.add(SystemTypes.getInstance().filters.clear(forceUpdate));

		task.execute();
	}

	@Override
	public BaseAdapter createAdapter(int layoutID) {
		return new SMSConversationAdapter(this, list);
	}

	@Override
	public void prerequisitesMet(boolean success) {
		makeRequest();

		Msg.print("Prerequisites Met");
	}

	@Override
	public void requestSucceeded(CollectionBase collection) {
		// The argument is ignored and the rows are always rebuilt from the shared SMS collection,
		// which is why okayWithoutSave can pass null.
		newList.clear();

		requestFill(false, true);
	}

	@Override
	public void fillASyncList() {
		Msg.print("Fill List");
		SMSListActivity activity = SMSListActivity.getInstance();

		if (activity != null) {
			activity.redraw();
		}

		if (SystemTypes.getInstance() == null
				|| SystemTypes.getInstance().sms == null) {
			return;
		}
		// The subID rule below compares each message with the included message just before it in
		// this order, so the order affects counts.
		SystemTypes.getInstance().sms.sort();

		int smsCount = SystemTypes.getInstance().sms.size();
		HashMap<String, SMS> mapCount = new HashMap<String, SMS>();

		sorted.clear();
		notificationSMS = null;
		int lastSubID = -1;

		for (int i = 0; i < smsCount; ++i) {
			SMS sms = SystemTypes.getInstance().sms.getSMS(i);
			DID did = SystemTypes.getInstance().dids.FindDIDByRawNumber(sms.did
					.getRaw());

			// Messages on excluded numbers are skipped before lastSubID is updated, so they never
			// break or join a subID run.
			if (!SystemTypes.getInstance().includes.isIncluded(did)) {
				continue;
			}

			String number = sms.contact.getNumber();

			if (pendingSMS > 0 && sms.id == pendingSMS) {
				notificationSMS = sms;

				pendingSMS = 0;
			}

			// mapCount holds the newest message per number, and that message carries the running
			// count and anyUnread for the whole conversation.
			if (mapCount.containsKey(number)) {
				SMS newest = mapCount.get(number);

				// A message counts as unread only if it is flagged and not already in unreadSMS;
				// otherwise its flag is cleared.
				if (sms.unread
						&& !SystemTypes.getInstance().unreadSMS.hasID(sms.id)) {
					newest.anyUnread = true;
				} else {
					sms.unread = false;
				}

				// Unless individual counting is on, consecutive received messages with the same
				// non-negative subID are counted as one message.
				if (individual
						|| sms.type != SMS.RECEIVED
						|| (lastSubID < 0 || sms.subID < 0 || lastSubID != sms.subID)) {
					// For example, if the newest is at 10:00 with count 2, a message at 11:00
					// takes over with count 3, while one at 09:00 only raises the 10:00 count to
					// 3.
					if (newest.date.compareTo(sms.date) < 0) {
						sms.count = newest.count + 1;
						sms.anyUnread = newest.anyUnread;

						mapCount.put(number, sms);
					} else {
						mapCount.get(number).count++;
					}
				}
			} else {
				sms.count = 1;
				sms.anyUnread = (sms.unread && !SystemTypes.getInstance().unreadSMS
						.hasID(sms.id));
				sms.unread = sms.anyUnread;

				mapCount.put(number, sms);
			}

			lastSubID = sms.subID;
		}

		Iterator<SMS> it_sms = mapCount.values().iterator();

		while (it_sms.hasNext()) {
			SMS conversation = it_sms.next();

			String number = conversation.contact.getRaw();

			if (pending.containsKey(number)) {
				conversation.pending = pending.get(number).size();

				// Marking the number here keeps the next loop from adding a second row for it.
				pending.setPending(number, true);
			}

			sorted.add(conversation);
		}

		Iterator<?> it_raw = pending.iterator();

		while (it_raw.hasNext()) {
			String number = (String) it_raw.next();

			// A number with pending messages but no stored conversation gets a synthetic SMS built
			// from the pending data.
			if (!pending.isPending(number)) {
				PendingSMS pend = pending.get(number);
				SMS sms = new SMS();

				sms.contact = new PhoneNumber(number, true);
				sms.message = pend.message;
				sms.did = pend.did;
				sms.date = pend.date;
				sms.pending = pend.size();

				sorted.add(sms);
			}
		}

		Collections.sort(sorted);

		for (int i = 0; i < sorted.size(); ++i) {
			ArrayList<String> row = new ArrayList<String>(3);
			SMS sms = sorted.get(i);
			// Cleared because the row's pending count is read again from the pending map below.
			sms.pending = 0;
			String value = sms.contact.getName();

			if (value.length() == 0) {
				value = sms.contact.getNumber();
			}

			// Row layout: title "name (count)", date, message, photo, resolver, lookup URI, unread
			// "1" or "0", then the pending count. executeMenu reads the title as a filter note.
			row.add(Msg.format("%0 (%1)", value, sms.count));
			row.add(Converters.convertDateToString(sms.date));
			row.add(sms.message);
			row.add(sms.contact.getPhotoUri());
			row.add(Long.toString(sms.contact.getResolver()));
			row.add(sms.contact.getlookupUri());

			if (sms.anyUnread) {
				row.add("1");
			} else {
				row.add("0");
			}

			String number = sms.contact.getRaw();

			if (pending.containsKey(number)) {
				row.add(Integer.toString(pending.get(number).size()));
			} else {
				row.add("0");
			}

			newList.add(row);
		}

		// This one-element row is what the click handler detects with size() == 1.
		ArrayList<String> row = new ArrayList<String>();

		row.add(SystemTypes.getInstance().getSMSDate());

		newList.add(row);

		SystemTypes.getInstance().sms.saveCache();
	}

	@Override
	protected void saveChanges() {
		// The filter pushed in executeMenu is still on top of the stack here; saveSucceeded later
		// stores its id and pops it.
		if (FilterActivity.stack.peek() != null) {
			FilterActivity.stack.peek().saveToServer(this, true, null, true);
		}
	}

	@Override
	protected void okayWithoutSave() {
		requestSucceeded(null);
	}

	@Override
	public void saveSucceeded(JSONObject data) {
		if (FilterActivity.stack.peek() != null) {
			try {
				// The server's "filtering" value becomes the filter id; if it is missing, the
				// filter is still added with its previous id.
				FilterActivity.stack.peek().id = data.getInt("filtering");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			Toast toast = Toast.makeText(OS.appContext, "Filter \""
					+ FilterActivity.stack.peek().note + "\" Successfully Added",
					Toast.LENGTH_LONG);

			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			SystemTypes.getInstance().filters.addMember(FilterActivity.stack.peek());
			MainActivity.getInstance().updateCounts();

			FilterActivity.stack.pop();
		}
	}

	@Override
	public void postFill() {
		super.postFill();

		// notificationSMS is reset at the start of every fill, so this opens only after the fill
		// that matched the id.
		if (notificationSMS != null) {
			displaySMS(notificationSMS);
		}

		if (postRequest) {
			// Cleared before the request so that the fill it causes does not request yet again.
			postRequest = false;
			makeRequest();
		}
	}

	// ////////////////////////////////////////////
	// Options Menu
	// ////////////////////////////////////////////
	@Override
	public void executeMenu(int itemID, int position,
			boolean isContext, MenuItem item) {
		switch (itemID) {
		case R.id.action_new_sms:
			SMSEditorActivity.launch(this);

			break;
		case R.id.action_add:
			// The new filter takes the row's contact and title and stays on the stack top for the
			// editor and the save callbacks.
			FilterActivity.stack.push(new Filter());

			FilterActivity.stack.peek().callerID = new PhoneNumber(
					getContextName(position));
			FilterActivity.stack.peek().note = list.get(position).get(0);

			HashMap<String, String> map = new HashMap<String, String>();

			map.put("displayCheck", "1");
			map.put("title", "Add Filter");
			FilterActivity.stack.peek().setAddAsterisk();
			launchActivity(FilterEditorActivity.class, map);

			break;
		}

		// Reached for every item, including the two handled above.
		super.executeMenu(itemID, position, isContext, item);
	}

	// ////////////////////////////////////////////
	// Generic Callbacks
	// ////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// After the preferences screen, the timer is restarted if the interval changed, and the
		// list is rebuilt from the cache if the individual-count setting changed.
		if (requestCode == SMSPrefsFragment.PREFS) {
			if (resultCode == SMSPrefsFragment.INTERVALCHANGED) {
				MainActivity.getInstance().startSMSTimer(false, this);
			}

			if (setIndividual()) {
				requestSucceeded(SystemTypes.getInstance().sms);
			}
		} else if (resultCode == RESULT_OK || pendingShown != null) {
			if (pendingShown != null) {
				pending.remove(pendingShown);

				pendingShown = null;
			}

			PhoneNumber.clearLookups();

			makeRequest();
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Returns true only when the stored preference differs from the field, and brings the field up
	 * to date.
	 */
	public boolean setIndividual() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(OS.appContext);
		boolean result = preferences.getBoolean("checkSMSIndividual", false);

		if (result != individual) {
			individual = result;

			return true;
		}

		return false;
	}

	// ////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////
	public static SMSConversationsActivity getInstance() {
		return instance;
	}
}
