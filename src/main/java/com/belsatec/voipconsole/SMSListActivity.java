/*
 * Shows the shared SMS collection as a scrolling list, either for all contacts or only for the
 * number passed in the "filter" extra, and handles the actions that can be taken on its rows.
 * onCreate reads the intent extras, then either requests fresh data or calls requestSucceeded,
 * which runs requestFill. fillASyncList then builds one string row per shown message, plus date
 * headers, pending outgoing messages and a footer, and postFill saves the caches. Context and
 * option menu actions add or remove filters, join filter groups, add phonebook entries, reorder
 * parts, copy text and delete messages. The server callbacks that follow use deleteFlag and
 * removeFlag to tell which operation completed.
 */
package com.belsatec.voipconsole;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSListActivity extends SMSViewActivity implements PrerequisitesListener {

	private static final SMSListActivity instance = null;
	/**
	 * Copied from the checkSMSSingle preference by setDirect; when true, tapping a row replies to
	 * it or opens its pending message.
	 */
	private boolean directReply = false;
	/**
	 * Copied from the checkSMSIndividual preference; when true every message gets its own row and
	 * keeps a trailing "...", so received parts are not joined.
	 */
	private boolean individual = false;
	/**
	 * Contact number the list is limited to; empty means all contacts, which also selects the row
	 * layout, hides the header and adds pending rows.
	 */
	private String filter = "";
	private String photoUri = "";
	private String resolver = "0";
	private String lookupUri = "";
	private String number = "";
	private String name = "";
	/**
	 * Set from the "pending" extra; postFill opens it in the editor once, and only when the list
	 * is filtered.
	 */
	private PendingSMS pendingMessage = null;
	/**
	 * The pending message last opened from a row tap; onActivityResult removes it from pending and
	 * clears this field.
	 */
	private PendingSMS pendingShown = null;
	private TextView textSMSContact = null;
	private TextView textSMSBackground = null;
	private QuickContactBadge badge = null;
	private AlertDialog joinDialog = null;
	private AlertDialog removeDialog = null;
	/**
	 * Row position saved by joinGroup so onClick can read that row's number after the dialog
	 * closes.
	 */
	private int joinPosition = 0;
	private Filter removeFilter = null;
	/**
	 * removeFlag and deleteFlag tell saveSucceeded whether a filter removal or a deletion
	 * finished; when both are false, a filter add finished.
	 */
	private boolean removeFlag = false;
	private boolean deleteFlag = false;
	/**
	 * Either "0" or "1"; copied into index 7 of each row and flipped by the links action.
	 */
	private String showLinks = "0";
	SMSListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a restart is pending, all setup is skipped, including setting the content view.
		if (RestarterActivity.restart) return;
		setContentView(R.layout.activity_sms_list);
		// Empties the shared filter stack so an add-filter flow started here begins with no
		// leftover entry; onDestroy clears it again.
		FilterActivity.stack.clear();
		menuID = R.menu.sms_list_messages;
		contextMenuID = R.menu.sms_list_context;
		errorName = "SMS";
		PhoneNumber.clearLookups();
		Bundle extras = getIntent().getExtras();
		boolean incomingSMSNotification = false;

		if (extras != null) {
			if (extras.containsKey("filter")) filter = extras.getString("filter");
			if (extras.containsKey("badge")) photoUri = extras.getString("badge");
			if (extras.containsKey("resolver")) resolver = extras.getString("resolver");
			if (extras.containsKey("lookupUri")) lookupUri = extras.getString("lookupUri");
			if (extras.containsKey("number")) number = extras.getString("number");
			if (extras.containsKey("name")) name = extras.getString("name");
			incomingSMSNotification = getIntent().hasExtra("Incoming SMS");
			if (getIntent().hasExtra("pending")) pendingMessage = new PendingSMS(extras.getString("pending"));
		}
		// Runs before the list is created so the click handler and the first fill see the current
		// preference values.
		setDirect();
		createListView(R.id.listSMS);

		// Set a listener for when the list item is clicked.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row with one entry is the footer that fillASyncList adds last; tapping it
				// sends a request with the offset value.
				if (list.get(position).size() == 1) {
					makeRequest(SystemTypes.getInstance().smsOffset + 87, false);
				} else if (directReply) {

					// Only unfiltered lists have pending rows, marked "1" at index 8. The pending
					// message is looked up by the raw number and opened in the editor, and
					// pendingShown is kept so onActivityResult can drop it afterwards.
					if (filter.length() == 0 && list.get(position).size() > 8 && list.get(position).get(8).equals("1")) {
						PhoneNumber number = new PhoneNumber(list.get(position).get(1));
						pendingMessage = pending.get(number.getRaw());
						if (pendingMessage != null) {
							HashMap<String, String> map = new HashMap<String, String>();
							if (pendingMessage.contact.getName().length() > 0) {
								map.put("From", Msg.format("%0 (%1)", pendingMessage.contact.getName(), pendingMessage.contact.getNumber()));
							} else {
								map.put("From", pendingMessage.contact.getNumber());
							}
							map.put("pending", pendingMessage.toString());
							pendingShown = pendingMessage;
							SMSEditorActivity.launch(SMSListActivity.this, map);
						}
					} else if (list.get(position).size() > 4) {
						sendReply(position);
					}
				}
			}
		});
		setTitle("SMS");
		// By precedence this reads as (no saved state and an empty collection) or launched from an
		// incoming SMS notification. Those cases fetch from the server; otherwise cached messages
		// are shown first and a refresh runs only when listSMSStyle is "0".
		if (savedInstanceState == null && SystemTypes.getInstance().sms.size() == 0 || incomingSMSNotification) {
			makeRequest();
		} else {
			requestSucceeded(SystemTypes.getInstance().sms);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			if (prefs.getString("listSMSStyle", "0").equals("0")) {
				makeRequest();
			}
		}
		busy.showSpinnerWithDim(true, 0f);
		executePrerequisites(this, false);

		textSMSBackground = (TextView) findViewById(R.id.textSMSHeaderBackground);
		textSMSBackground.setBackgroundColor(Color.argb(255, 128, 160, 160));
		textSMSBackground.setHeight(Converters.dpToPx(75f));
		textSMSContact = (TextView) findViewById(R.id.textPopupContact);
		badge = (QuickContactBadge) findViewById(R.id.badgeSMSContact);

		// Unfiltered lists hide the contact header by giving it zero height. Filtered lists show
		// the name and number on two lines, for example "Ann\n5551234", or just the number when
		// the name is empty.
		if (filter.length() == 0) {
			textSMSBackground.setHeight(0);
			textSMSBackground.setVisibility(View.INVISIBLE);
			textSMSContact.setVisibility(View.INVISIBLE);
			textSMSContact.setHeight(0);
			badge.setVisibility(View.INVISIBLE);
			View view = getWindow().getDecorView().findViewById(android.R.id.content);
			view.invalidate();
		} else {
			String text = name;
			if (text.length() == 0) {
				text = number;
			} else {
				text += "\n" + number;
			}
			textSMSContact.setText(text);
			OS.loadContactPhoto(badge, photoUri, resolver, lookupUri);
		}
	}

	@Override
	protected void onDestroy() {
		FilterActivity.stack.clear();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// When Values.vrr differs from Values.ver, multi-delete is disabled, and the contact items
		// are also disabled if READ_CONTACTS has not been granted.
		if (!Values.vrr.equals(Values.ver)) {
			MenuItem item = menu.findItem(R.id.action_delete_multiple);
			if (item != null) item.setEnabled(false);
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				item = menu.findItem(R.id.action_new_contact);
				if (item != null) item.setEnabled(false);
				item = menu.findItem(R.id.action_add_to_contact);
				if (item != null) item.setEnabled(false);
			}
		}
	}

	/**
	 * Both setPendingSMS and redraw refresh the list; this one fetches from the server, while
	 * redraw only rebuilds rows from the current data.
	 */
	public void setPendingSMS() {
		makeRequest();
	}

	public void redraw() {
		requestSucceeded(null);
	}

	/**
	 * Returns true only when the individual setting changed, because only that changes how rows
	 * are built. directReply is updated without a rebuild since it affects only clicks.
	 */
	public boolean setDirect() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		directReply = prefs.getBoolean("checkSMSSingle", false);
		boolean checkSMSIndividual = prefs.getBoolean("checkSMSIndividual", false);
		boolean individualChanged = checkSMSIndividual != individual;
		if (checkSMSIndividual != individual) individual = checkSMSIndividual;
		return individualChanged;
	}

	@Override
	public BaseAdapter createAdapter(int resourceID) {
		if (filter.length() == 0) {
			adapter = new SMSListAdapter(this, list, R.layout.row_sms);
		} else {
			adapter = new SMSListAdapter(this, list, R.layout.row_sms_single);
		}
		return adapter;
	}

	@Override
	public void requestSucceeded(CollectionBase collection) {
		busy.showSpinner(true);
		newList.clear();
		requestFill(false, true);
	}

	@Override
	public void fillASyncList() {
		list.clear();

		int count = SystemTypes.getInstance().sms.size();
		if (filter.length() == 0) {
			// Pending rows come first and use the current time, id "0" and pending flag "1", so
			// the click handler can tell them apart.
			for (Iterator iterator = pending.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				PendingSMS sms = pending.get(key);
				PhoneNumber number = new PhoneNumber(key, true);
				ArrayList<String> row = new ArrayList<String>();
				String name = number.getName();
				String theNumber = number.getNumber();
				row.add("o");
				if (name.length() == 0) {
					row.add(theNumber);
				} else {
					row.add(name + " (" + theNumber + ")");
				}
				row.add(Converters.convertDateToString("H:mm", new Date()));
				row.add(SystemTypes.getInstance().dids.findNameByNumber(sms.did));
				row.add(sms.message);
				row.add(Integer.toString(0));
				row.add("0");
				row.add(showLinks);
				row.add("1");
				newList.add(row);
			}
		}
		// Sorting comes before the walk so that date headers and subID chains follow the
		// collection's sorted order.
		SystemTypes.getInstance().sms.sort();

		String sDate = null;
		int lastSubID = -1;
		// The most recent message that got its own row; continuation parts are linked to it.
		SMS lastShown = null;

		// Messages whose DID is not included, or whose contact differs from a non-empty filter,
		// are skipped entirely.
		for (int x = 0; x < count; x++) {
			SMS sms = SystemTypes.getInstance().sms.getSMS(x);
			DID did = SystemTypes.getInstance().dids.FindDIDByRawNumber(sms.did.getRaw());
			boolean show = true;

			if (!SystemTypes.getInstance().includes.isIncluded(did)) show = false;
			if (filter.length() > 0) {
				if (!sms.contact.getNumber().equals(filter)) show = false;
			}
			if (show) {
				// A message starts a new row unless all of these hold: grouping is on, it is
				// received, and it shares the subID of the previous shown message. Otherwise it is
				// appended to the last row. Only shown messages update lastSubID, so hidden ones
				// do not break a chain.
				if (individual || sms.type != SMS.RECEIVED || lastSubID < 0 || lastSubID != sms.subID) {
					// Links are rebuilt on every fill, so earlier links are cleared before
					// continuation parts are attached again.
					sms.clearLinks();
					String sDateTest = Converters.convertDateToString("dd-MMM-yyyy   (EEEE)", sms.date);
					// A header row is added only when the formatted date changes, so consecutive
					// messages from the same day share one header.
					if (sDate == null || !sDateTest.equals(sDate)) {
						sDate = sDateTest;
						ArrayList<String> row = new ArrayList<String>();
						row.add("   " + sDate);
						row.add("");
						newList.add(row);
					}
					ArrayList<String> row = new ArrayList<String>();
					String name = sms.contact.getName();
					String number = sms.contact.getNumber();
					if (sms.type == SMS.SENT) {
						row.add("o");
					} else {
						row.add("i");
					}
					if (name.length() == 0) {
						row.add(number);
					} else {
						row.add(name + " (" + number + ")");
					}
					row.add(Converters.convertDateToString("H:mm", sms.date));
					row.add(SystemTypes.getInstance().dids.findNameByNumber(sms.did));
					// The trailing "..." marks a message continued in the next part; it is kept
					// only when each message is shown on its own.
					if (!individual && sms.message.endsWith("...")) {
						row.add(sms.message.substring(0, sms.message.length() - 3));
					} else {
						row.add(sms.message);
					}
					row.add(Integer.toString(sms.id));
					// A received unread message shows flag "1" only once. Its ID is recorded in
					// unreadSMS and its unread field is cleared, so later fills show "0"; postFill
					// saves the unread set.
					if (sms.unread && !SystemTypes.getInstance().unreadSMS.hasID(sms.id) && sms.type == SMS.RECEIVED) {
						row.add("1");
						SystemTypes.getInstance().unreadSMS.setID(sms.id, null);
						sms.unread = false;
					} else {
						row.add("0");
					}
					row.add(showLinks);
					row.add("0");
					newList.add(row);
					lastShown = sms;
				} else {
					// This branch is never the first shown message, because lastSubID starts at
					// -1, so lastShown is set. The last row in newList is lastShown's row, because
					// headers are added only in the other branch.
					String message = sms.message;
					if (message.endsWith("...")) message = message.substring(0, message.length() - 3);
					ArrayList<String> row = newList.get(newList.size() - 1);
					String newMessage = row.get(4) + message;
					row.set(4, newMessage);
					lastShown.addLink(sms);
					sms.unread = false;
				}
				lastSubID = sms.subID;
			}
		}
		// A one-entry footer row holding the collection date; the click handler and
		// allowContextMenu recognise it by its size.
		ArrayList<String> row = new ArrayList<String>();
		row.add(SystemTypes.getInstance().getSMSDate());
		newList.add(row);
	}

	@Override
	public void postFill() {
		super.postFill();
		SystemTypes.getInstance().unreadSMS.save(null);
		SystemTypes.getInstance().sms.saveCache();
		updateConversations();
		if (filter.length() > 0) {
			if (pendingMessage != null) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (name.length() > 0) {
					map.put("From", Msg.format("%0 (%1)", name, number));
				} else {
					map.put("From", number);
				}
				map.put("pending", pendingMessage.toString());
				SMSEditorActivity.launch(this, map);
				pendingMessage = null;
			}
		}
	}

	@Override
	public void requestFailed(CollectionBase collection, String message, String requestString) {
		busy.showSpinner(false);
		Alerts.ok(message, "Error Loading SMS", this);
		super.requestFailed(collection, message, requestString);
	}

	@Override
	public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
		AlertDialog dialog;
		switch (id) {
			// Switches to check mode: the normal actions are hidden and each row shows a check
			// box, starting with the long-pressed row.
			case R.id.action_delete_multiple: {
				setMenus(true);
				adapter.showChecks(true, longClickPosition);
				break;
			}
			case R.id.action_accept: {
				// The plural suffix follows the count; for example 1 gives "Delete 1 selected
				// message" and 3 gives "Delete 3 selected messages". With nothing checked, it just
				// leaves check mode.
				int count = adapter.selectedCount();
				if (count > 0) {
					String s = "s";
					if (count == 1) s = "";
					dialog = Alerts.question(Msg.format("Delete %0 selected message%1", count, s), "Delete Multiple SMS", this, true, "Yes", null, "No", null, "", null);
					// The positive button gets its own listener, so this code dismisses the dialog
					// itself before deleting and leaving check mode.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							deleteMultipleSMS();
							setMenus(false);
							adapter.showChecks(false);
						}
					});
				} else {
					setMenus(false);
					adapter.showChecks(false);
				}
				break;
			}
			case R.id.action_cancel: {
				setMenus(false);
				adapter.showChecks(false);
				break;
			}
			case R.id.action_select_all: {
				adapter.setAll(!adapter.isAllSelected());
				break;
			}
			case R.id.action_add: {
				// Acts as a toggle. With no filter for the number, a new Filter is pushed on the
				// shared stack and the editor opens. With a filter, a removal confirmation opens,
				// and onClick handles it.
				PhoneNumber number = new PhoneNumber(getContextName(position));
				Filter f = SystemTypes.getInstance().filters.getFilterByNumber(number.getRaw());
				if (f == null) {
					FilterActivity.stack.push(new Filter());
					FilterActivity.stack.peek().callerID = number;
					FilterActivity.stack.peek().note = getNameID(position);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("displayCheck", "1");
					map.put("title", "Add Filter");
					FilterActivity.stack.peek().setAddAsterisk();
					launchActivity(FilterEditorActivity.class, map);
				} else {
					removeFilter = f;
					removeDialog = Alerts.okCancel("Remove this Filter?", "Stop Filtering", this, this, this, this);
				}
				break;
			}
			case R.id.action_add_phonebook: {
				PhonebookActivity.currentPhonebook = new Phonebook();
				PhonebookActivity.currentPhonebook.name = getNameID(position);
				PhonebookActivity.currentPhonebook.number = new PhoneNumber(getContextName(position));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("displayCheck", "1");
				map.put("title", "Add Phonebook");
				launchActivity(PhonebookEditorActivity.class, map);
				break;
			}
			case R.id.action_new_sms: {
				if (filter.length() == 0) {
					SMSEditorActivity.launch(this);
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					if (name.length() > 0) {
						map.put("From", Msg.format("%0 (%1)", name, number));
					} else {
						map.put("From", number);
					}
					SMSEditorActivity.launch(this, map);
				}
				break;
			}
			case R.id.action_reorder: {
				// Passes the row's subID and position to the reorder screen; onActivityResult puts
				// the returned text back into that row.
				int ID = Integer.parseInt(list.get(position).get(5));
				SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(ID);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("subID", Integer.toString(sms.subID));
				map.put("position", Integer.toString(position));
				launchActivity(SMSReorderActivity.class, map, SMSPrefsFragment.REORDER);
				break;
			}
			case R.id.action_links: {
				// Flips the value copied into each row and rebuilds the rows so the adapter sees
				// the new value.
				if (showLinks.equals("0")) {
					showLinks = "1";
				} else {
					showLinks = "0";
				}
				requestSucceeded(null);
				break;
			}
			case R.id.action_copy_to_clipboard:
			case R.id.action_copy_message: {
				copyToClipboard(position, id);
				break;
			}
			case R.id.action_join_group: {
				joinGroup(position);
				break;
			}
		}
		// The base class runs for every id, including those handled above.
		super.executeMenu(id, position, isContext, item);
	}

	@Override
	public void onBackPressed() {
		// While check boxes are shown, Back leaves check mode instead of closing the screen.
		if (adapter.isShowingChecks()) {
			setMenus(false);
			adapter.showChecks(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A true argument shows accept, cancel and select-all and hides the normal actions; false does
	 * the reverse.
	 */
	private void setMenus(boolean set) {
		setMenuVisible(R.id.action_refresh, !set);
		setMenuVisible(R.id.action_settings, !set);
		setMenuVisible(R.id.action_links, !set);
		setMenuVisible(R.id.action_new_sms, !set);
		setMenuVisible(R.id.action_cancel, set);
		setMenuVisible(R.id.action_accept, set);
		setMenuVisible(R.id.action_select_all, set);

	}

	@Override
	protected void saveChanges() {
		if (FilterActivity.stack.peek() != null) FilterActivity.stack.peek().saveToServer(this, true, null, true);
	}

	@Override
	protected void okayWithoutSave() {
		requestSucceeded(null);
	}

	/**
	 * The flags decide which operation finished. With neither set, a filter add finished: the
	 * server's "filtering" value becomes the filter's id, the filter joins the collection and is
	 * popped off the shared stack.
	 */
	@Override
	public void saveSucceeded(JSONObject params) {
		if (deleteFlag) {
			memberSuccessfullyDeleted();
		} else if (removeFlag) {
			removeFlag = false;
			Toast toast = Toast.makeText(OS.appContext, "Filter Successfully Removed", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			MainActivity.getInstance().updateCounts();
			PhoneNumber.clearLookups();
			requests.continueSpinner();
		} else {
			if (FilterActivity.stack.peek() != null) {
				try {
					FilterActivity.stack.peek().id = params.getInt("filtering");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast toast = Toast.makeText(OS.appContext, "Filter \"" + FilterActivity.stack.peek().note + "\" Successfully Added", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				SystemTypes.getInstance().filters.addMember(FilterActivity.stack.peek());
				MainActivity.getInstance().updateCounts();
				FilterActivity.stack.pop();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SMSPrefsFragment.PREFS) {
			if (resultCode == SMSPrefsFragment.INTERVALCHANGED) {
				MainActivity.getInstance().startSMSTimer(false, this);
			}
			if (setDirect()) {
				requestSucceeded(SystemTypes.getInstance().sms);
			}
		} else if (requestCode == SMSPrefsFragment.REORDER) {
			if (resultCode == Activity.RESULT_OK) {
				int position = Integer.parseInt(data.getStringExtra("position"));
				list.get(position).set(4, data.getStringExtra("message"));
				listAdapter.notifyDataSetChanged();
			}
		} else {
			if (resultCode == Activity.RESULT_OK || pendingShown != null) {
				if (pendingShown != null) {
					pending.remove(pendingShown);
					pendingShown = null;
				}
				makeRequest();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void prerequisitesMet(boolean success) {
	}

	/**
	 * Clears the call types, billing, sub-accounts and filters collections with the given refresh
	 * flag, then runs them as one task that reports to the listener.
	 */
	public static void executePrerequisites(PrerequisitesListener listener, boolean refresh) {
		PrerequisitesTask items = new PrerequisitesTask(listener);
		items.add(SystemTypes.getInstance().callTypes.clear(refresh));
		items.add(SystemTypes.getInstance().billing.clear(refresh));
		items.add(SystemTypes.getInstance().subAccounts.clear(refresh));
		items.add(SystemTypes.getInstance().filters.clear(refresh));
		items.execute();
	}

	@Override
	protected String getContextName(int position) {
		String name = list.get(position).get(1);
		if (name.trim().endsWith(")")) {
			int pos = name.lastIndexOf("(");
			name = name.substring(pos + 1, name.length() - 1);
		}
		return name;
	}

	/**
	 * Returns the text before the last "(", for example "Ann (5551234)" gives "Ann " with its
	 * trailing space, or "" when there is no name part.
	 */
	protected String getNameID(int position) {
		String name = list.get(position).get(1);
		if (!name.trim().endsWith(")")) return "";
		int pos = name.lastIndexOf("(");
		name = name.substring(0, pos);
		return name;
	}

	@Override
	protected boolean allowContextMenu(int position) {
		if (list.get(position).size() > 4) return true;
		return false;
	}

	@Override
	protected void enableContextMenuItems(Menu menu, int position) {
		int ID = Integer.parseInt(list.get(position).get(5));
		SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(ID);
		if (sms != null) {
			boolean phonebookWritable = false;
			boolean replyable = false;
			try {
				long lNumber = Long.parseLong(sms.contact.getRaw());
				replyable = lNumber > 0;
			} catch (NumberFormatException e) {
				replyable = false;
			}
			if (sms == null || ((sms.contact.isInContacts() || !replyable))) {
				enableItem(menu, R.id.action_new_contact, false);
				enableItem(menu, R.id.action_add_to_contact, false);
			}
			if (SystemTypes.getInstance().filters.getFilterByNumber(sms.contact.getRaw()) != null || !replyable) {
				changeItemText(menu, R.id.action_add, "Remove from Filters");
				enableItem(menu, R.id.action_join_group, false);
			}
			String[] groups = SystemTypes.getInstance().filters.getGroupNames();
			if (groups == null || groups.length == 0) {
				enableItem(menu, R.id.action_join_group, false);
			}
			if (SystemTypes.getInstance().phonebook.hasNumber(sms.contact.getRaw()) || !replyable) {
				enableItem(menu, R.id.action_add_phonebook, false);
			}
			if (!replyable) {
				enableItem(menu, R.id.action_add, false);
				enableItem(menu, R.id.action_copy_to_clipboard, false);
			}

			// Rights entries 29, 15 and 10 must each equal 3 for their items to be shown.
			phonebookWritable = SystemTypes.getInstance().rights.getRights(29) == 3;
			boolean filterable = SystemTypes.getInstance().rights.getRights(15) == 3;
			boolean reorderable = SystemTypes.getInstance().rights.getRights(10) == 3;
			// Reorder is also hidden when the version values differ or the message has a negative
			// subID.
			if (!Values.vrr.equals(Values.ver) || sms.subID < 0) reorderable = false;
			showItem(menu, R.id.action_add, filterable);
			showItem(menu, R.id.action_join_group, filterable);
			showItem(menu, R.id.action_new_contact, phonebookWritable);
			showItem(menu, R.id.action_add_to_contact, phonebookWritable);
			showItem(menu, R.id.action_add_phonebook, phonebookWritable);
			showItem(menu, R.id.action_reorder, reorderable);
		}
	}

	public void enableItem(Menu menu, int id, boolean enable) {
		MenuItem item = menu.findItem(id);
		if (item != null) item.setEnabled(enable);
	}

	public void showItem(Menu menu, int id, boolean show) {
		MenuItem item = menu.findItem(id);
		if (item != null) item.setVisible(show);
	}


	public void changeItemText(Menu menu, int id, String text) {
		MenuItem item = menu.findItem(id);
		if (item != null) item.setTitle(text);
	}

	@Override
	public String getDeleteName(int position) {
		int ID = Integer.parseInt(list.get(position).get(5));
		SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(ID);
		return "SMS posted " + Converters.convertDateToString("dd-MMM-yyyy' at 'H:mm:ss", sms.date);
	}

	@Override
	public void removeMember(int position) {
		int ID = Integer.parseInt(list.get(position).get(5));
		SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(ID);
		boolean firstDelete = true;
		if (sms.linkedIDs.size() > 0) {
			for (int x = 0; x < sms.linkedIDs.size(); x++) {
				SMS item = (SMS) SystemTypes.getInstance().sms.getObjectByID(sms.linkedIDs.get(x).intValue());
				if (item != null) {
					requests.getSaveTask("deleteSMS", firstDelete, item).addParam("id", sms.linkedIDs.get(x).intValue());
					firstDelete = false;
				}
			}
		}
		requests.getSaveTask("deleteSMS", firstDelete, sms).addParam("id", sms.id);
		deleteFlag = true;
		requests.executeSaveTasks();
	}

	/**
	 * Walks every checked row that has an id entry and skips rows whose message is not in the
	 * collection. Linked parts are queued before each message, and one batch of tasks is run.
	 */
	private void deleteMultipleSMS() {
		boolean firstDelete = true;
		for (int z = 0; z < list.size(); z++) {
			if (adapter.isChecked(z)) {
				if (list.get(z).size() > 5) {
					int ID = Integer.parseInt(list.get(z).get(5));
					SMS sms = (SMS) SystemTypes.getInstance().sms.getObjectByID(ID);
					if (sms == null) continue;
					if (sms.linkedIDs.size() > 0) {
						for (int x = 0; x < sms.linkedIDs.size(); x++) {
							SMS item = (SMS) SystemTypes.getInstance().sms.getObjectByID(sms.linkedIDs.get(x).intValue());
							if (item != null) {
								requests.getSaveTask("deleteSMS", firstDelete, item).addParam("id", sms.linkedIDs.get(x).intValue());
								firstDelete = false;
							}
						}
					}
					requests.getSaveTask("deleteSMS", firstDelete, sms).addParam("id", sms.id);
					firstDelete = false;
				}
			}
		}
		deleteFlag = true;
		requests.executeSaveTasks();
	}

	@Override
	public void memberSuccessfullyDeleted() {
		deleteFlag = false;
		showToast("SMS Successfully Deleted");
		requestSucceeded(SystemTypes.getInstance().sms);
		updateConversations();
	}

	@Override
	public void singleTaskSuccess(JSONObject params, RequestTask task, boolean finalTask) {
		SMS sms = (SMS) task.getRefObject();
		if (sms != null) {
			try {
				SystemTypes.getInstance().sms.deleteByID(sms.id);
			} catch (Exception e) {
			}
		}
		if (finalTask) {
			try {
				SystemTypes.getInstance().sms.cache.save();
			} catch (Exception e) {
			}
		}
	}

	private void updateConversations() {
		if (SMSConversationsActivity.getInstance() != null) {
			SMSConversationsActivity.getInstance().requestSucceeded(null);
		}
	}

	/**
	 * Opens a dialog with the filter group names in a spinner and the row's name part as a label.
	 * The selected item's text color is set each time a group is chosen.
	 */
	private void joinGroup(int position) {
		joinPosition = position;
		String[] groups = SystemTypes.getInstance().filters.getGroupNames();
		joinDialog = Alerts.question("", "Add Number to Filter Group", this, R.layout.popup_filter_group_selector, true, "OK", this, "Cancel", this, "", null, this);
		Spinner spinner = (Spinner) joinDialog.findViewById(R.id.spinnerGroupSelector);
		TextView label = (TextView) joinDialog.findViewById(R.id.textGroupName);
		label.setText(getNameID(position));

		CustomArrayAdapter spinnerArrayAdapter = new CustomArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		for (int x = 0; x < groups.length; x++) {
			spinnerArrayAdapter.add(groups[x]);
		}
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Values.textColor);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonIndex) {
		if (dialog == joinDialog) {
			if (buttonIndex != DialogInterface.BUTTON_NEGATIVE) {
				Spinner spinner = (Spinner) joinDialog.findViewById(R.id.spinnerGroupSelector);
				if (spinner != null) {
					String group = spinner.getSelectedItem().toString();
					ArrayList<Filter> found = SystemTypes.getInstance().filters.findGroupByName(group);
					if (found != null) {
						TextView label = (TextView) joinDialog.findViewById(R.id.textGroupName);
						busy.showSpinner(true);
						Filter filter = new Filter();
						filter.copyFilterElements(found.get(0), true);
						filter.memberName = label.getText().toString();
						String val = found.get(0).did;
						if (found.size() > 1) {
							for (int x = 1; x < found.size(); x++) {
								if (!found.get(x).did.equals(val)) {
									val = "all";
									break;
								}
							}
						}
						filter.did = val;
						filter.didPhone = new PhoneNumber(val);
						filter.callerID = new PhoneNumber(getContextName(joinPosition));
						FilterActivity.stack.push(filter);
						// The digit count is stored per filter name and routing. With 4 digits,
						// caller "5551234567" becomes "*4567", and a caller no longer than the
						// count is kept whole but still gets the "*".
						int digits = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getInt("AsteriskDigits-" + filter.getNameAndRouting(), 0);
						String caller = filter.callerID.getRaw();
						if (digits > 0) {
							int size = caller.length();
							if (size > digits) {
								caller = caller.substring(size - digits);
							}
							caller = "*" + caller;
						}
						filter.sendFilter(this, true, caller, null);
						requests.executeSaveTasks();
					}
				}
			}
		} else if (dialog == removeDialog) {
			// Only the positive button removes the filter; any button other than negative clears
			// removeFilter.
			if (buttonIndex != DialogInterface.BUTTON_NEGATIVE) {
				if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
					removeFlag = true;
					SystemTypes.getInstance().filters.removeMember(removeFilter);
					removeFilter.removeFilter(this, true);
					requests.executeSaveTasks();
				}
				removeFilter = null;
			}
		}
		// The base class also sees every dialog click, including those handled here.
		super.onClick(dialog, buttonIndex);
	}

	private void copyToClipboard(int position, int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		String format = prefs.getString("listOptionsNumberFormat", "sss");
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip;
		// The copy-number action formats the number with the listOptionsNumberFormat preference.
		// The other action copies the row's text, which for grouped rows holds all joined parts.
		if (id == R.id.action_copy_to_clipboard) {
			String number = getContextName(position);
			PhoneNumber phoneNumber = new PhoneNumber(number);
			number = phoneNumber.getFormat(format);
			clip = ClipData.newPlainText("stuff", number);
		} else {
			clip = ClipData.newPlainText("message", list.get(position).get(4));
		}
		clipboard.setPrimaryClip(clip);
	}

	public static SMSListActivity getInstance() {
		return instance;
	}
	
}
