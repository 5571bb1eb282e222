/*
 * Shows the sub-account list screen, loads its data, and starts add, edit, delete, include and
 * per-account recording or transcription changes. Loading runs in steps: executePrerequisites
 * queues the dependent collections, prerequisitesMet fetches the sub accounts, and
 * requestSucceeded rebuilds the rows through fillList. Each row is a list of strings whose column
 * positions SubAccountAdapter reads. The static stack holds the sub account being edited or saved:
 * it is pushed before the editor opens or a save starts, and popped after the save result. The
 * static helpers let the editor screen share that state.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for sub accounts. Row index in the list always matches the index in SystemTypes
 * subAccounts, because fillList sorts the collection before building rows and runs after the main
 * screen's re-sort; every index-based method here relies on that.
 */
public class SubAccountActivity extends ViewActivity implements CollectionListener, PrerequisitesListener {
	
	/**
	 * Shared with the editor screen and the static save helpers. saveChangesStatic and
	 * successfullySavedSub act on the top element, so a push has to come before any save.
	 */
	static public GenericStack<SubAccount>stack = new GenericStack<SubAccount>();
	
	/**
	 * Stored under "subTwoLine". fillList turns it into row column 7, which the adapter uses to
	 * show or hide the second text line.
	 */
	public boolean twoLine = true;
	/**
	 * Stored under "subNameFirst". fillList uses it to choose whether the label or the account
	 * name goes in column 0, with the other in column 1.
	 */
	public boolean nameFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a restart is pending, the layout setup and loading are skipped.
		if(RestarterActivity.restart)return;
		setContentView(R.layout.activity_item_list);
		collection = SystemTypes.getInstance().subAccounts;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		twoLine = prefs.getBoolean("subTwoLine", true);
		nameFirst = prefs.getBoolean("subNameFirst", true);
		menuID = R.menu.subaccount;
		contextMenuID = R.menu.subaccount_context;
		elementType = 13;
		createListView(R.id.listServers, R.layout.row_sub_account);
		setTitle("Sub Accounts");
		// A fresh start fetches everything from the server behind a dimmed spinner. After a
		// recreate, the collection already in memory is shown directly.
		if(savedInstanceState == null) {
			busy.showSpinnerWithDim(true, 0f);
			executePrerequisites(this, false);
		} else requestSucceeded(SystemTypes.getInstance().subAccounts);
	}
	
	@Override
	public void popStack() { stack.pop(); }
	
	@Override
	public BaseAdapter createAdapter(int rowLayout) { return (new SubAccountAdapter(this,list)); }
	
	@Override
	protected void saveChanges() { saveChangesStatic(this); }
	
	/**
	 * Saves whatever sub account is on top of the stack, so the caller must have pushed one first.
	 */
	public static void saveChangesStatic(ViewActivity activity) { stack.peek().saveToServer(activity, true, null, true); }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rc = super.onCreateOptionsMenu(menu);
		MenuItem itemTwoLine = menu.findItem(R.id.action_two_line);
		if(itemTwoLine != null) itemTwoLine.setChecked(twoLine);
		MenuItem itemNameFirst = menu.findItem(R.id.action_name_first);
		if(itemNameFirst != null) itemNameFirst.setChecked(nameFirst);
		return(rc);
	}
	
	@Override
	public void findUsages(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		passParams(subAccount.getDisplayName(true), "Sub-Account", "account", subAccount.name);
	}
	
	@Override
	public boolean isDeleteAllowed(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		return(checkIfUsed(index, "Sub Account", subAccount.name, "Sub-Account",
		"account", subAccount.id, subAccount.name));
	}
	
	@Override
	public void findOrphans() {
		for(int index = 0; index < SystemTypes.getInstance().subAccounts.size(); index++) {
			SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
			// Each sub account that finder.search does not find is marked gray. The adapter is
			// refreshed once, after the loop.
			if(!finder.search(subAccount.getDisplayName(true), "Sub-Account",
			"account", subAccount.name, subAccount.id)) setGray(index, true);
		}
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void requestSucceeded(CollectionBase newCollection) {
		super.requestSucceeded(newCollection);
		// The main screen is redrawn before this list is rebuilt.
		MainActivity.getInstance().redrawMainScreen(true);
		fillList();
		busy.showSpinner(false);
	}
	
	public void fillList() {
		if(list == null) return;
		// Sorting before the rows are built keeps each row position equal to the getSubAccount
		// index used by the index-based methods.
		SystemTypes.getInstance().subAccounts.sort();
		list.clear();
		for(int index = 0; index < SystemTypes.getInstance().subAccounts.size(); index++) {
			SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
			ArrayList<String>entry = new ArrayList<String>();
			String name = subAccount.description;
			// When the description is blank, the label comes from the second underscore-separated
			// segment of the account name. For example, "acme_205" gives "205".
			if(subAccount.description.trim().length() == 0) {
				String[]parts = subAccount.name.split("_");
				name = parts[1];
			}
			if(nameFirst) {
				entry.add(name);  //0
				entry.add(subAccount.name); //1
			} else {
				entry.add(subAccount.name);  //0
				entry.add(name);  //1
			}
			try {
				// The label is "Ext 10" followed by the stored extension, so an extensionStr of
				// "25" shows as "Ext 1025". Any exception while reading extensionStr also yields
				// "No Ext".
				if(subAccount.extensionStr.length() == 0) entry.add("No Ext");  //2
				else entry.add("Ext 10" + subAccount.extensionStr);  //2
			} catch(Exception e) { entry.add("No Ext"); }
			if(subAccount.recordCalls) entry.add("1"); else entry.add("0");  //3
			if(subAccount.transcribe) entry.add("1"); else entry.add("0");  //4
			if(SystemTypes.getInstance().includes.isIncluded(subAccount)) entry.add("1"); else entry.add("0");  //5
			// Column 6 always starts as not gray. refreshOrphans, after the loop, can gray rows
			// again.
			entry.add("0");  //6 gray
			if(twoLine) entry.add("1"); else entry.add("0");  //7
			list.add(entry);
		}
		listAdapter.notifyDataSetChanged();
		refreshOrphans();
	}
	
	@Override
	public void executeMenu(int id, int index, boolean context, MenuItem item) {
		switch(id) {
			default: break;
			case R.id.action_add: {
				// A new SubAccount has id 0, which successfullySavedSub later treats as an added
				// account.
				stack.push(new SubAccount());
				HashMap<String,String>extra = new HashMap<String,String>();
				extra.put("title", "Add Sub Account");
				launchActivity(SubAccountEditorActivity.class, extra);
				break;
			}
			case R.id.action_edit: {
				stack.push(SystemTypes.getInstance().subAccounts.getSubAccount(index));
				launchActivity(SubAccountEditorActivity.class);
				break;
			}
			case R.id.action_include: includeOrHide(index); break;
			case R.id.action_name_first: setNameFirst(); break;
			// Refresh passes clearAll as true, so the queued collections are cleared before they
			// are fetched again.
			case R.id.action_refresh: busy.showSpinner(true); executePrerequisites(this, true); break;
			// The account, name and extension menu choices map to sort orders 0, 1 and 2.
			case R.id.action_sort_by_account: setSortOrder(0); break;
			case R.id.action_sort_by_extension: setSortOrder(2); break;
			case R.id.action_sort_by_name: setSortOrder(1); break;
			case R.id.action_two_line: setTwoLine(); break;
		}
		// super.executeMenu runs for every id, including the ids handled above.
		super.executeMenu(id, index, context, item);
	}
	
	private void setTwoLine() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Flips the flag, saves it, syncs the menu checkmark, then rebuilds every row so column 7
		// changes.
		twoLine = !twoLine;
		prefs.edit().putBoolean("subTwoLine", twoLine).apply();
		MenuItem itemTwoLine = optionsMenu.findItem(R.id.action_two_line);
		if(itemTwoLine != null) itemTwoLine.setChecked(twoLine);
		fillList();
	}
	
	private void setNameFirst() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Flips the flag, saves it, syncs the menu checkmark, then rebuilds every row so columns 0
		// and 1 swap.
		nameFirst = !nameFirst;
		prefs.edit().putBoolean("subNameFirst", nameFirst).apply();
		MenuItem itemNameFirst = optionsMenu.findItem(R.id.action_name_first);
		if(itemNameFirst != null) itemNameFirst.setChecked(nameFirst);
		fillList();
	}
	
	public static void executePrerequisites(PrerequisitesListener listener, boolean clearAll) {
		// Each collection is cleared using the clearAll flag and queued. locales, parkings and
		// lockInt are queued without clearing. The listener passed in receives the task's result.
		PrerequisitesTask prerequisites = new PrerequisitesTask(listener);
		prerequisites.add(SystemTypes.getInstance().subAccounts.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().protocols.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().authTypes.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().deviceTypes.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().routes.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().musicOnHold.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().voicemails.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().codecs.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().dtmfModes.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().nat.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().languages.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().servers.clear(clearAll));
		prerequisites.add(SystemTypes.getInstance().locales);
		prerequisites.add(SystemTypes.getInstance().parkings);
		prerequisites.add(SystemTypes.getInstance().lockInt);
		prerequisites.execute();
	}
	
	@Override
	public void prerequisitesMet(boolean allPresent) {
		// Once the prerequisites are in place, the sub accounts themselves are requested, with
		// this activity as the receiver.
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().subAccounts, this);
	}
	
	@Override
	public void saveSucceeded(JSONObject result) {
		successfullySavedSub(result, this);
		// The pop comes only after successfullySavedSub has read the top element.
		popStack();
	}
	
	public static void successfullySavedSub(JSONObject result, ViewActivity activity) {
		SubAccount subAccount = stack.peek();
		String action = "Saved";
		// The id from before the server reply decides the outcome. An id of 0 means a new account,
		// so the toast says "Added". The reply's id and account replace the local values when
		// present.
		int id = subAccount.id;
		try {
			if(result.has("id")) {
				subAccount.id = result.getInt("id");
				if(id == 0) action = "Added";
			}
			if(result.has("account"))
				subAccount.name = result.getString("account");
		} catch(JSONException e) { e.printStackTrace(); }
		activity.showToast("Sub Account Successfully " + action);
		// A new account gets a full list reload and is added to accountExtras and to the main
		// screen. An existing account is refreshed on the main screen and the list is rebuilt from
		// memory.
		if(id == 0) {  //new sub account
			SystemTypes.getInstance().subAccounts.requestFull(activity);  //get full copy
			SystemTypes.getInstance().accountExtras.addNewAccount(stack.peek());
			MainActivity.getInstance().addSubAccount(subAccount);
		} else {
			MainActivity.getInstance().refreshSubAccount(subAccount);
			activity.requestSucceeded(SystemTypes.getInstance().subAccounts);
		}
	}
	
	@Override
	public void saveFailed(boolean toRestart) {
		// A failure that calls for a restart reopens the editor with the stack left as it is. Any
		// other failure refetches the full list, discarding local edits such as a flipped
		// recording flag, and pops the top.
		if(toRestart) reLaunchEditor(SubAccountEditorActivity.class);
		else {
			busy.showSpinner(true);
			SystemTypes.getInstance().subAccounts.requestFull(this);  //get full copy
			popStack();
		}
	}
	
	@Override
	public String getDeleteName(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		// Delete and context-menu names prefer the description and fall back to the username.
		if(subAccount.description.length() > 0) return(subAccount.description);
		return(subAccount.username);
	}
	
	@Override
	public void removeMember(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		// The account is dropped from registrations and account extras locally before the server
		// delete is requested.
		SystemTypes.getInstance().registrations.removeSubAccount(subAccount);
		SystemTypes.getInstance().accountExtras.removeAccount(subAccount);
		deleteByID("delSubAccount", "id", subAccount.id);
	}
	
	@Override
	public void memberSuccessfullyDeleted() {
		// deleteIndex is the row chosen for deletion. It is removed from the collection, then the
		// rows are rebuilt.
		SystemTypes.getInstance().subAccounts.delete(deleteIndex);
		showToast("Sub Account Successfully Deleted");
		requestSucceeded(SystemTypes.getInstance().subAccounts);
	}
	
	@Override
	protected String getContextName(int index) { return(getDeleteName(index)); }
	
	@Override
	protected void enableContextMenuItems(Menu menu, int position) {
		MenuItem menuItem = menu.findItem(R.id.action_include);
		if(menuItem != null) {
			SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(position);
			// The item's title shows the action that toggling would perform, based on the current
			// include state.
			if(SystemTypes.getInstance().includes.isIncluded(subAccount))
				menuItem.setTitle("Hide from App"); else menuItem.setTitle("Include in App");
		}
		// Users without administrator rights never see the include item.
		if(!SystemTypes.getInstance().rights.administrator) {
			MenuItem include = menu.findItem(R.id.action_include);
			if(include != null) include.setVisible(false);
		}
	}
	
	private void includeOrHide(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		if(subAccount != null) {
			// toggleState returns the new state. Only column 5 of that row is updated, without a
			// full rebuild, and the main screen is redrawn.
			if(SystemTypes.getInstance().includes.toggleState(subAccount))
				list.get(index).set(5, "1");
			else
				list.get(index).set(5, "0");
			listAdapter.notifyDataSetChanged();
			MainActivity.getInstance().redrawMainScreen(true);
		}
	}
	
	@Override
	public boolean callRecordingState(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		if(subAccount != null) return(subAccount.recordCalls);
		return(false);
	}
	
	@Override
	public boolean transcriptionState(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		if(subAccount != null) return(subAccount.transcribe);
		return(false);
	}
	
	@Override
	public boolean transcriptionAvailable(int selectedIndex) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(selectedIndex);
		// Transcription is offered only when the account has a transcription email.
		return(subAccount != null && subAccount.transcriptionEmail.length() > 0);
	}
	
	@Override
	public void changeRecordingState(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		if(subAccount != null) {
			// The account is pushed so that saveSucceeded or saveFailed can pop it. The flag is
			// flipped locally before the save is sent.
			stack.push(subAccount);
			subAccount.recordCalls = !subAccount.recordCalls;
			subAccount.saveToServer(this, true, null, true);
		}
	}
	
	@Override
	public void changeTranscriptionState(int index) {
		SubAccount subAccount = SystemTypes.getInstance().subAccounts.getSubAccount(index);
		if(subAccount != null) {
			// Works the same way as changeRecordingState, but for the transcribe flag.
			stack.push(subAccount);
			subAccount.transcribe = !subAccount.transcribe;
			subAccount.saveToServer(this, true, null, true);
		}
	}
}
