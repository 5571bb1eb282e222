/*
 * Shows the current registration status from MainActivity.currentRegistration as label/value rows
 * through a GeneralAdapter. fill builds the rows, adding the sub-account, extension and server
 * rows only when rights level 13 is above zero, and adds an empty third string to several rows
 * when the status is not registered. The Refresh menu item and a saved sub-account edit both call
 * refresh, which adds listeners and rereads the status; requestSucceeded then clears and refills
 * the list. Tapping the first row can open the sub-account editor, whose result is handled in
 * onActivityResult.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class RegisteredActivity extends ViewActivity implements CollectionListener {

	private GeneralAdapter listAdapter = null;
	private ListView registeredListView;
	private ArrayList<ArrayList<String>> list = null;

	// --------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the inherited restart flag is set, nothing is built.
		if(restart) return;

		setContentView(R.layout.activity_item_list);

		registeredListView = (ListView) findViewById(R.id.listServers);
		// The list is null on a new instance, so the list and its adapter are created together and
		// share the same list object.
		if(list == null) {
			list = new ArrayList<ArrayList<String>>();
			listAdapter = new GeneralAdapter(this, list, R.layout.row_registration);
		}
		registeredListView.setAdapter(listAdapter);

		registeredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Row 0 is the sub-account row only when rights 13 is above zero. This test needs
				// a level above one and a sub-account, which is pushed on SubAccountActivity.stack
				// before the editor opens with request code 4341.
				if(index == 0 && MainActivity.currentRegistration.subAccount != null) {
					if(SystemTypes.getInstance().rights.getRights(13) > 1) {
						SubAccountActivity.stack.push(MainActivity.currentRegistration.subAccount);
						HashMap<String,String> extras = new HashMap<String, String>(1);
						extras.put("noToast", "1");
						launchActivity(SubAccountEditorActivity.class, extras, 4341);
					}
				}
			}
		});

		// An account extra changes only the title.
		if(getIntent().hasExtra("account")) {
			setTitle("VoIP Connection");
		}
		fill();
	}

	// --------------------------------------------------------------------------------------------------------------
	private void fill() {
		RegistrationStatus status = MainActivity.currentRegistration;
		ArrayList<String> item = new ArrayList<String>();
		int intRights = SystemTypes.getInstance().rights.getRights(13);
		// Level 2 labels the row for details and level 3 for editing; with no sub-account, or at
		// other levels, the label is plain "Sub-Account".
		if(intRights > 0) {
			String type = "Sub-Account";
			if(status.subAccount != null) {
				if(intRights == 2) type += " (Tap for Details)";
				else if(intRights == 3) type += " (Tap to Edit)";
			}

			item.add(type);
			if(status.subAccount == null) item.add("Main Account");
			else {
				item.add(status.subAccount.getDisplayName(true));
			}
			list.add(item);
			item = new ArrayList<String>();

			item.add("Extension");
			if(status.subAccount == null) item.add("None");
			else item.add(String.valueOf(status.subAccount.extension));
			list.add(item);
			item = new ArrayList<String>();

			item.add("Server");
			// Empty strings are shown as "---", and the port row does the same for zero or
			// negative values.
			if(status.host.length() == 0) item.add("---");
			else item.add(status.host);
			turnRed(item);
			list.add(item);
			item = new ArrayList<String>();
		}
		item.add("Country");
		if(status.country.length() == 0) item.add("---");
		else item.add(status.country);
		turnRed(item);
		list.add(item);
		item = new ArrayList<String>();

		item.add("IP Address");
		if(status.registerIP.length() == 0) item.add("---");
		else item.add(status.registerIP);
		turnRed(item);
		list.add(item);
		item = new ArrayList<String>();

		item.add("Port");
		if(status.port <= 0) item.add("---");
		else {
			item.add(Integer.toString(status.port));
		}
		turnRed(item);
		list.add(item);
		item = new ArrayList<String>();

		item.add("Next Registration");
		// A status that is not registered shows "Not Registered" in place of the next registration
		// time.
		if(status.registered == false) {
			item.add("Not Registered");
		}
		else {
			item.add(Converters.convertDateToString(Values.formatDateTime, status.next));
		}
		turnRed(item);
		list.add(item);
		item = new ArrayList<String>();

		// This row and the rows after it never get the extra entry from turnRed.
		item.add("Last Checked");
		item.add(Converters.convertDateToString(Values.formatDateTime, status.prev));
		list.add(item);
		item = new ArrayList<String>();

		item.add("Protocol");
		item.add(status.protocol);
		list.add(item);
		item = new ArrayList<String>();

		item.add("Transport");
		item.add(status.transport);
		list.add(item);
		item = new ArrayList<String>();

		item.add("User Agent");
		item.add(status.userAgent);
		list.add(item);
		item = new ArrayList<String>();

		item.add("Rerouted");
		item.add(Converters.getYesNo(status.rerouted));
		list.add(item);
		item = new ArrayList<String>();

		item.add("From Server POP");
		item.add(Converters.getYesNo(status.fromServerPop));
		list.add(item);

		// fill only appends, so any caller that rebuilds the rows must clear the list first, as
		// requestSucceeded does.
		listAdapter.notifyDataSetChanged();
	}

	// --------------------------------------------------------------------------------------------------------------
	private void turnRed(ArrayList<String> item) {
		// Adds an empty third string when the status is not registered, so such rows carry three
		// entries and the rest carry two.
		if(MainActivity.currentRegistration.registered == false) item.add("");
	}

	// --------------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SAVECHANGES is the result code meaning the sub-account editor changed the account. It is
		// saved, and the status is read again.
		if(requestCode == 4341 && resultCode == Values.SAVECHANGES) {
			// They changed the account in some way, so reinitiate request and wait for reply
			MainActivity.currentRegistration.subAccount.saveToServer(this, true, null, true);
			// refresh rereads the status and shows the spinner; the reply arrives in
			// requestSucceeded.
			refresh();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// --------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.voip_connections, menu);
		return true;
	}

	// --------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			case R.id.action_help:
				HashMap<String,String> extras = new HashMap<String, String>(1);
				extras.put("page", "Registration.htm");
				// Help opens the web view on the registration page under request code 1343.
				launchActivity(WebViewActivity.class, extras, 1343);
				break;
			case R.id.action_refresh:
				refresh();
				break;
		}
		// The superclass still sees every selection after it is handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	// --------------------------------------------------------------------------------------------------------------
	private void refresh() {
		RegistrationStatus status = MainActivity.currentRegistration;
		// The main activity, the connections screen when one exists, and this activity are all
		// added as listeners before the reread, so each is told of the reply.
		status.addListener(MainActivity.getInstance());
		if(AllConnectionsActivity.instance != null) status.addListener(AllConnectionsActivity.instance);
		status.addListener(this);
		status.reRead();
		busy.showSpinner(true);
	}

	// --------------------------------------------------------------------------------------------------------------
	@Override
	public void requestSucceeded(CollectionBase collection) {
		busy.showSpinner(false);
		// Old rows are cleared before fill appends the fresh values.
		list.clear();
		fill();
	}

	// --------------------------------------------------------------------------------------------------------------
	@Override
	public void requestFailed(CollectionBase collection, String message, String requestString) {
		// On failure only the spinner is hidden, and the previous rows stay on screen.
		busy.showSpinner(false);
	}
}
