package com.belsatec.voipconsole;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The <code>ViewActivity</code> is the base class for the list screens.  A subclass sets
 * <code>menuID</code>, <code>contextMenuID</code>, <code>collection</code> and
 * <code>elementType</code> in its <code>onCreate</code>, calls <code>createListView</code> and
 * fills <code>list</code> in <code>requestSucceeded</code>.  Every menu choice, and a plain tap
 * on a row (as <code>R.id.action_edit</code>), arrives in <code>executeMenu</code>.  Subclasses
 * pass every id on to this class, which acts only on delete, find usages, orphans, the speaker,
 * and the recording and transcription toggles.
 */
public class ViewActivity extends RestarterActivity implements CollectionListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Request code used when no other is given.  Editor results come back to this screen.
	 */
	private static final int DEFAULT_REQUEST = 1;
	/**
	 * Lookups and gray-outs allowed per day in the free version; shared with RoutingMatchesActivity.
	 */
	private static final int MAX_FINDS = 3;

	/**
	 * The most recently created or resumed list screen.
	 */
	private static ViewActivity instance = null;

	/**
	 * The rows shown.  The adapter keeps this object, so it is never replaced.
	 */
	public ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
	/**
	 * Rows built by <code>fillASyncList</code> and copied into <code>list</code> by <code>postFill</code>.
	 */
	public ArrayList<ArrayList<String>> newList = new ArrayList<ArrayList<String>>();
	public BaseAdapter listAdapter = null;
	public ListView listView = null;
	/**
	 * The main collection of the screen.  It may be null.
	 */
	protected CollectionBase collection = null;
	/**
	 * The access-rights id of the listed objects.  0 means none.
	 */
	protected int elementType = 0;
	/**
	 * The options menu and the long-press context menu.  0 means none.
	 */
	protected int menuID = 0;
	protected int contextMenuID = 0;
	protected Menu optionsMenu = null;
	public MediaPlayerEngine mediaEngine = null;
	/**
	 * The reseller client id, from the "clientID" extra.
	 */
	protected int clientID = 0;
	/**
	 * Set from the editor result: 0 for SAVECHANGES, 1 for 3334, 2 for 3335.
	 */
	public int saveOffset = 0;
	/**
	 * The row of the last long press.
	 */
	protected int longClickPosition = -1;
	/**
	 * A finder without a view: its search only answers whether a reference exists.
	 */
	protected UsageFinder finder = new UsageFinder(null);
	/**
	 * The confirmation dialog of the delete in progress.
	 */
	protected AlertDialog deleteDialog = null;
	/**
	 * The page ("SMS" or "Log") to open once the main screen has loaded.
	 */
	public String startPage = null;
	/**
	 * The id of an incoming SMS to show.
	 */
	public int pendingSMS = 0;
	protected DrawerLayout drawerLayout = null;
	protected ArrayList<ArrayList<String>> drawerAdapterList = new ArrayList<ArrayList<String>>();

	private ListView drawerList = null;
	private BaseAdapter drawerAdapter = null;
	/**
	 * The drawer row tapped, acted on once the drawer has closed.  -1 when there is none.
	 */
	private int drawerPosition = -1;
	private long drawerID = 0;
	/**
	 * True while unused objects are shown grayed.
	 */
	private boolean showOrphans = false;

	/**
	 * Returns the most recently created or resumed list screen.
	 */
	public static ViewActivity getInstance() {
		return instance;
	}

	/**
	 * Set up the parts every list screen shares.  The layout and the list are left to the subclass.
	 * 
	 * @param savedInstanceState The saved state, passed on to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for Android to apply it. A screen that
		// names its own theme in the manifest keeps it.
		try {
			if (getPackageManager().getActivityInfo(getComponentName(), 0).theme == 0)
				setTheme(Values.getAppTheme());
		} catch (Exception ee) {}
		super.onCreate(savedInstanceState);
		// RestarterActivity has already backed out, and busy and requests are not set.
		if (RestarterActivity.restart)
			return;
		instance = this;
		OS.contexts.add(this);
		mediaEngine = new MediaPlayerEngine(this);
		if (getIntent().hasExtra("clientID")) {
			try {
				clientID = Integer.parseInt(getIntent().getStringExtra("clientID"));
			} catch (Exception ee) {
				clientID = 0;
			}
		}
		// Home goes back, or on a screen with a drawer opens and closes it.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		if (!RestarterActivity.restart)
			instance = this;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (OS.contexts != null)
			OS.contexts.remove(this);
		if (instance == this)
			instance = null;
		if (mediaEngine != null)
			mediaEngine.killPlayer(true);
		super.onDestroy();
	}

	/**
	 * Stop any playback and leave with the exit animation.  Subclasses do their own asking.
	 */
	@Override
	public void onBackPressed() {
		if (mediaEngine != null)
			mediaEngine.killPlayer(true);
		super.onBackPressed();
		OS.exitAnimation(this);
	}

	/**
	 * Each editor result is passed to its hook: SAVECHANGES (and FilterEditorActivity's 3334 and
	 * 3335) to <code>saveChanges</code>, OKWITHOUTSAVE to <code>okayWithoutSave</code> and DONTSAVE
	 * to <code>abandonChanges</code>.  Other codes are left to the subclasses.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case Values.SAVECHANGES:
		case 3334:
		case 3335:
			saveOffset = resultCode - Values.SAVECHANGES;
			if (data != null)
				saveChanges(data);
			else
				saveChanges();
			break;
		case Values.OKWITHOUTSAVE:
			okayWithoutSave();
			break;
		case Values.DONTSAVE:
			abandonChanges();
			break;
		}
	}

	/**
	 * Editor result hooks.  The defaults drop the object pushed before the editor was opened.
	 */
	protected void saveChanges() {}

	protected void saveChanges(Intent data) {
		saveChanges();
	}

	protected void okayWithoutSave() {
		popStack();
	}

	protected void abandonChanges() {
		popStack();
	}

	protected void popStack() {}

	/**
	 * Set up the list with the standard row layout.
	 * 
	 * @param listID The id of the ListView in the layout.
	 */
	protected void createListView(int listID) {
		createListView(listID, R.layout.row_standard);
	}

	/**
	 * Set up the list: its adapter, its context menu and a plain tap, which is handled as
	 * <code>R.id.action_edit</code>.
	 * 
	 * @param listID The id of the ListView in the layout.
	 * @param rowLayout The row layout passed to <code>createAdapter</code>.
	 */
	protected void createListView(int listID, int rowLayout) {
		listView = (ListView) findViewById(listID);
		listAdapter = createAdapter(rowLayout);
		listView.setAdapter(listAdapter);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				executeMenu(R.id.action_edit, position, false, null);
			}
		});
	}

	public BaseAdapter createAdapter(int rowLayout) {
		return new GeneralAdapter(this, list, rowLayout);
	}

	/**
	 * Set up the side drawer.
	 * 
	 * @param drawerLayoutID The id of the DrawerLayout.
	 * @param drawerListID The id of the drawer's ListView.
	 * @param rowLayout The row layout passed to <code>createDrawerAdapter</code>.
	 */
	protected void useDrawer(int drawerLayoutID, int drawerListID, int rowLayout) {
		drawerLayout = (DrawerLayout) findViewById(drawerLayoutID);
		drawerList = (ListView) findViewById(drawerListID);
		if (drawerLayout == null || drawerList == null)
			return;
		drawerAdapter = createDrawerAdapter(rowLayout);
		drawerList.setAdapter(drawerAdapter);
		// The choice is acted on once the drawer has closed, so the new screen does not open
		// under a closing drawer.
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerPosition = position;
				drawerID = id;
				drawerLayout.closeDrawer(drawerList);
			}
		});
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerPosition >= 0) {
					int position = drawerPosition;
					drawerPosition = -1;
					drawerDelayedItemSelect(position, drawerID);
				}
			}
		});
	}

	public BaseAdapter createDrawerAdapter(int rowLayout) {
		return new GeneralAdapter(this, drawerAdapterList, rowLayout);
	}

	/**
	 * Rebuild the drawer rows.  "-" is a divider, "name~icon" a row with an icon and "name" a
	 * plain row.
	 * 
	 * @param names The drawer entries in order.
	 */
	public void fillDrawer(String[] names) {
		drawerAdapterList.clear();
		for (int i = 0; i < names.length; i++) {
			ArrayList<String> row = new ArrayList<String>();
			int tilde = names[i].indexOf('~');
			if (tilde >= 0) {
				row.add(names[i].substring(0, tilde));
				row.add(names[i].substring(tilde + 1));
			} else
				row.add(names[i]);
			drawerAdapterList.add(row);
		}
		if (drawerAdapter != null)
			drawerAdapter.notifyDataSetChanged();
	}

	protected void drawerDelayedItemSelect(int position, long id) {}

	/**
	 * The base clears the list; subclasses then add their rows and notify.
	 */
	@Override
	public void requestSucceeded(CollectionBase collection) {
		list.clear();
	}

	/**
	 * Hides the spinner.  A failure of the screen's own collection is reported here; others are
	 * left to the subclasses.
	 */
	@Override
	public void requestFailed(CollectionBase collection, String message, String requestString) {
		if (busy != null)
			busy.showSpinner(false);
		if (collection != null && collection == this.collection) {
			if (collection.isTimeout())
				Alerts.oneOkOnly("Request has Timed Out", "General Failure", this);
			else
				displayErrorMessage(message == null ? "" : message.replace("_", " "), "Retrieve Data", false);
		}
	}

	/**
	 * Sort the main collection and rebuild the rows.
	 */
	public void setSortOrder(int order) {
		if (collection != null) {
			collection.setSortOrder(order);
			requestSucceeded(collection);
		}
	}

	/**
	 * Fill <code>newList</code> off the UI thread, then copy it over in <code>postFill</code>.
	 */
	public void requestFill(boolean notify, boolean clearWait) {
		requestFill(notify, clearWait, clearWait);
	}

	/**
	 * @param showWait Show the spinner while the list fills.
	 */
	public void requestFill(boolean notify, boolean clearWait, boolean showWait) {
		if (showWait && busy != null)
			busy.showSpinner(true);
		ASyncListFillerTask.request(this, notify, clearWait);
	}

	public void fillASyncList() {}

	/**
	 * Copy the rows built by <code>fillASyncList</code> in one step.
	 */
	public void postFill() {
		list.clear();
		list.addAll(newList);
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflate the options menu given by <code>menuID</code>.  Adding is hidden without full rights.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		if (menuID != 0)
			getMenuInflater().inflate(menuID, menu);
		if (mediaEngine != null)
			mediaEngine.setSpeaker(menu);
		if (!fullRights()) {
			setMenuVisible(R.id.action_add, false);
			setMenuVisible(R.id.action_add2, false);
		}
		MenuItem orphans = menu.findItem(R.id.action_orphans);
		if (orphans != null && orphans.isCheckable())
			orphans.setChecked(showOrphans);
		return true;
	}

	/**
	 * Home opens or closes the drawer, or goes back.  Every other item goes to the media engine and
	 * then to <code>executeMenu</code>.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (drawerLayout != null && drawerList != null) {
				if (drawerLayout.isDrawerOpen(drawerList))
					drawerLayout.closeDrawer(drawerList);
				else
					drawerLayout.openDrawer(drawerList);
			} else
				onBackPressed();
			return true;
		}
		if (mediaEngine != null)
			mediaEngine.onOptionsItemSelected(id);
		executeMenu(id, 0, false, item);
		return true;
	}

	/**
	 * Inflate the context menu given by <code>contextMenuID</code> for the row pressed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo))
			return;
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		longClickPosition = position;
		if (contextMenuID == 0 || !allowContextMenu(position))
			return;
		getMenuInflater().inflate(contextMenuID, menu);
		menu.setHeaderTitle(getContextName(position));
		boolean full = fullRights();
		MenuItem item = menu.findItem(R.id.action_delete);
		if (item != null && !full)
			item.setVisible(false);
		item = menu.findItem(R.id.action_record_calls);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(callRecordingState(position));
			item.setEnabled(full);
		}
		item = menu.findItem(R.id.action_transcribe);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(transcriptionState(position));
			item.setVisible(transcriptionAvailable(position));
			item.setEnabled(full);
		}
		enableContextMenuItems(menu, position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		executeMenu(item.getItemId(), longClickPosition, true, item);
		return true;
	}

	protected String getContextName(int position) {
		if (position >= 0 && position < list.size() && list.get(position).size() > 0)
			return list.get(position).get(0);
		return "";
	}

	protected boolean allowContextMenu(int position) {
		return true;
	}

	protected void enableContextMenuItems(Menu menu, int position) {}

	/**
	 * Handle a menu choice or a row tap.  Subclasses pass every id on to here, so only the ids no
	 * subclass handles are acted on.
	 * 
	 * @param id The menu item id; a plain tap is R.id.action_edit.
	 * @param position The row, for context items and taps.
	 * @param isContext True when the choice came from the context menu.
	 * @param item The menu item, or null.
	 */
	public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
		switch (id) {
		case R.id.action_delete:
			if (position >= 0 && position < list.size())
				askToDelete(position);
			break;
		case R.id.action_find:
			if (position >= 0 && position < list.size())
				findUsages(position);
			break;
		case R.id.action_orphans:
			// The gray-out counts against the free version's daily lookups.
			if (!showOrphans && !findLimitAllows())
				break;
			showOrphans = !showOrphans;
			if (item != null && item.isCheckable())
				item.setChecked(showOrphans);
			rescanOrphans();
			break;
		case R.id.action_record_calls:
			if (position >= 0 && position < list.size())
				changeRecordingState(position);
			break;
		case R.id.action_transcribe:
			if (position >= 0 && position < list.size())
				changeTranscriptionState(position);
			break;
		}
	}

	public void setMenuVisible(int id, boolean visible) {
		MenuItem item = (optionsMenu == null) ? null : optionsMenu.findItem(id);
		if (item != null)
			item.setVisible(visible);
	}

	public void showToast(String message) {
		OS.showToast(message);
	}

	/**
	 * True when the user may change the listed objects.
	 */
	private boolean fullRights() {
		return elementType <= 0 || SystemTypes.getInstance().rights.getRights(elementType) == AccessRight.ALL;
	}

	// ----------------------------------------------------------------------------------------------
	// Delete

	/**
	 * Ask whether to delete the row.  A null name means the subclass deletes by itself.
	 */
	private void askToDelete(int position) {
		deleteIndex = position;
		if (!isDeleteAllowed(position))
			return;
		// getDeleteName may set up state that removeMember reads, so it runs first.
		String name = getDeleteName(position);
		// Null or empty: nothing to ask, or the subclass has already said why it can't be deleted.
		if (name == null || name.isEmpty())
			return;
		deleteDialog = customDeleteQuestion(position);
		if (deleteDialog == null)
			deleteDialog = Alerts.question("", Msg.format("Delete \"%0\"?", name), this, true, "Yes", this, "No", this, "", null);
	}

	public boolean isDeleteAllowed(int index) {
		return true;
	}

	public String getDeleteName(int index) {
		return null;
	}

	public AlertDialog customDeleteQuestion(int index) {
		return null;
	}

	public void removeMember(int index) {}

	public void deleteExtraParams(RequestTask task) {}

	/**
	 * Send a delete to the server.  The answer arrives in taskSucceeded, which compares it with
	 * <code>deleteTask</code>.
	 */
	public void deleteByID(String function, String param, int id) {
		deleteByID(function, param, Integer.toString(id));
	}

	public void deleteByID(String function, String param, String id) {
		deleteTask = new RequestTask(this, function);
		deleteTask.addParam(param, id);
		deleteExtraParams(deleteTask);
		busy.showSpinner(true);
		deleteTask.execute();
	}

	public void deleteByKey(String function, String param, String key) {
		deleteByID(function, param, key);
	}

	/**
	 * The "Yes" of the delete question removes the member.  Other dialogs are ignored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null && dialog == deleteDialog && which == DialogInterface.BUTTON_POSITIVE)
			removeMember(deleteIndex);
	}

	/**
	 * FilterActivity's dialogs take this screen as their cancel listener, and its onCancel calls up here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {}

	// ----------------------------------------------------------------------------------------------
	// Usages and orphans

	public void findUsages(int index) {}

	/**
	 * Open the usage search for an object with a numeric id.
	 */
	public void passParams(String name, String type, String code, int id) {
		Intent intent = finderIntent(name, type, code);
		intent.putExtra("RoutingID", id);
		startActivity(intent);
		OS.enterAnimation(this);
	}

	/**
	 * Open the usage search for an object with a text id.
	 */
	public void passParams(String name, String type, String code, String strID) {
		Intent intent = finderIntent(name, type, code);
		intent.putExtra("RoutingIDName", strID);
		startActivity(intent);
		OS.enterAnimation(this);
	}

	private Intent finderIntent(String name, String type, String code) {
		Intent intent = new Intent(this, RoutingMatchesActivity.class);
		// RoutingMatchesActivity finds this screen again by its name after a mass change.
		intent.putExtra("activityName", getClass().getSimpleName());
		intent.putExtra("RoutingType", type);
		intent.putExtra("RoutingName", name);
		intent.putExtra("RoutingCode", code);
		return intent;
	}

	/**
	 * Returns true when the object is referenced anywhere.
	 */
	public boolean passParamsBool(String name, String type, String code, int id) {
		return finder.search(type, name, code, "", id);
	}

	public boolean passParamsBool(String name, String type, String code, String strID) {
		return finder.search(type, name, code, strID, -1);
	}

	/**
	 * Returns true when the object may be deleted.  A used object is refused, with an offer to
	 * show its usages.
	 */
	public boolean checkIfUsed(final int index, String displayType, String name, String type, String code, int id, String strID) {
		if (finder.search(type, name, code, strID, id)) {
			Alerts.question(Msg.format("This %0 is presently used in other objects and may not be deleted at this time", displayType),
					Msg.format("Can't Delete %0", displayType), this, true, "OK", null, "Show Usages", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findUsages(index);
						}
					}, "", null);
			return false;
		}
		return true;
	}

	public void findOrphans() {}

	/**
	 * Gray the unused objects again after the list was rebuilt, when the orphan view is on.
	 */
	public void refreshOrphans() {
		if (showOrphans)
			findOrphans();
	}

	/**
	 * Clear every gray mark and, when the orphan view is on, search again.
	 */
	public void rescanOrphans() {
		// The rows are rebuilt from the collection where there is one, so any colour they carry
		// comes back; refreshOrphans must not search during the rebuild.
		boolean mode = showOrphans;
		showOrphans = false;
		if (collection != null)
			requestSucceeded(collection);
		else {
			for (int i = 0; i < list.size(); i++)
				setGray(i, false);
		}
		showOrphans = mode;
		if (showOrphans)
			findOrphans();
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	/**
	 * Mark a row as gray or not, in the column and the form that the adapter reads.  The caller
	 * notifies the adapter.
	 */
	public void setGray(int index, boolean gray) {
		if (index < 0 || index >= list.size())
			return;
		int column = 2;
		boolean colorType = true;
		int secondary = 0;
		if (listAdapter instanceof AdapterBase) {
			column = ((AdapterBase) listAdapter).grayIndex;
			colorType = ((AdapterBase) listAdapter).grayColorType;
			secondary = ((AdapterBase) listAdapter).secondaryGray;
		}
		ArrayList<String> row = list.get(index);
		if (!gray && row.size() <= column)
			return;
		while (row.size() <= column)
			row.add("");
		if (colorType) {
			row.set(column, gray ? ColorUtilities.dimGray() : "");
			if (secondary != 0) {
				if (row.size() <= column + 1)
					row.add("");
				row.set(column + 1, gray ? Integer.toString(secondary) : "");
			}
		} else
			// SubAccountAdapter compares the flag with ==, so these must stay literals.
			row.set(column, gray ? "1" : "0");
	}

	/**
	 * The free version shares a daily count of usage lookups and gray-outs with
	 * RoutingMatchesActivity.  Returns false once the count is used up.
	 */
	private boolean findLimitAllows() {
		if (Values.ver.equals(Values.vrr))
			return true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		String today = Converters.convertDateToString("yyyyMMdd", new Date());
		int total = prefs.getString("lastFindDate", today).equals(today) ? prefs.getInt("totalFinds", 0) : 0;
		if (total >= MAX_FINDS) {
			Alerts.ok("The FREE version of the app allows for a maximum of " + MAX_FINDS + " usage lookups/Gray-out Orphans per day and you have exceeded that. "
					+ "Try again after midnight", "Usage Limit Reached", this);
			return false;
		}
		Alerts.ok(Msg.format("The FREE version of the app allows for a maximum of " + MAX_FINDS + " usage lookups/Gray-out Orphans per day. "
				+ "You have %0 left, including this one.", MAX_FINDS - total), "Usage Limit Warning", this);
		prefs.edit().putString("lastFindDate", today).putInt("totalFinds", total + 1).apply();
		return true;
	}

	// ----------------------------------------------------------------------------------------------
	// Recording and transcription toggles of the context menu

	public boolean callRecordingState(int index) {
		return false;
	}

	public boolean transcriptionState(int index) {
		return false;
	}

	public boolean transcriptionAvailable(int index) {
		return false;
	}

	public void changeRecordingState(int index) {}

	public void changeTranscriptionState(int index) {}

	// ----------------------------------------------------------------------------------------------
	// Launching other screens

	public void launchActivity(Class<?> cls) {
		launchActivity(cls, null, DEFAULT_REQUEST);
	}

	public void launchActivity(Class<?> cls, int requestCode) {
		launchActivity(cls, null, requestCode);
	}

	public void launchActivity(Class<?> cls, HashMap<String, String> params) {
		launchActivity(cls, params, DEFAULT_REQUEST);
	}

	/**
	 * Open a screen for a result, with the given String extras.
	 */
	public void launchActivity(Class<?> cls, HashMap<String, String> params, int requestCode) {
		Intent intent = new Intent(this, cls);
		if (params != null) {
			for (String key : params.keySet())
				intent.putExtra(key, params.get(key));
		}
		intent.putExtra("CallingActivity", getClass().getSimpleName());
		startActivityForResult(intent, requestCode);
		OS.enterAnimation(this);
	}

	/**
	 * Open a screen on behalf of another activity, so that it stacks over that one.
	 */
	public void launchActivity(Class<?> cls, HashMap<String, String> params, Activity from) {
		Intent intent = new Intent(from, cls);
		if (params != null) {
			for (String key : params.keySet())
				intent.putExtra(key, params.get(key));
		}
		from.startActivity(intent);
		OS.enterAnimation(from);
	}

	/**
	 * Open a screen unless its collection is under maintenance.
	 */
	public void launchActivityOnAvailable(Class<?> cls, CollectionBase coll) {
		if (coll != null && coll.isUnavailable())
			Alerts.ok("This option is temporarily unavailable", "Option Unavailable", this);
		else
			launchActivity(cls);
	}

	/**
	 * Reopen the editor on the same stack entry after a failed save.  Leaving it again counts as
	 * a change.
	 */
	public void reLaunchEditor(Class<?> editorClass) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("displayCheck", "1");
		launchActivity(editorClass, params);
	}

	/**
	 * Open the page asked for by a shortcut or notification, once.
	 */
	public void launchStartPage() {
		String page = startPage;
		startPage = null;
		if (page == null)
			return;
		if (page.equals("SMS"))
			launchSMS(false);
		else if (page.equals("Log") && SystemTypes.getInstance().rights.getRights(Drawer.LOG) != 0)
			launchActivity(CallListActivity.class);
	}

	/**
	 * Open the SMS conversations, going on to the incoming message when asked.
	 */
	public void launchSMS(boolean incoming) {
		HashMap<String, String> params = null;
		if (incoming) {
			params = new HashMap<String, String>();
			params.put("Incoming SMS", Integer.toString(pendingSMS));
		}
		launchActivity(SMSConversationsActivity.class, params);
	}
}
