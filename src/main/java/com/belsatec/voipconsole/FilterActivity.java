/*
 * Shows the caller-ID filters as a list and handles adding, editing, grouping, ungrouping, moving
 * to a group and deleting them. Filters that are grouped and share a name-and-routing key appear
 * as a single row. The static stack holds the filter being worked on: each action pushes it, and
 * the save reply (saveSucceeded or saveFailed) or a dialog cancel pops it. saveType records which
 * kind of batch save is pending, so the reply can pick the toast wording and decide whether to
 * refetch the whole collection. requestSucceeded rebuilds the rows whenever filter data arrives.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends ViewActivity implements PrerequisitesListener {
	/**
	 * Static so the static save path works on the same current filter as the instance methods. The
	 * top is the filter being edited, grouped or moved, and each push needs exactly one matching
	 * pop.
	 */
	public static GenericStack<Filter> stack = new GenericStack<Filter>();
	/**
	 * Runs parallel to the inherited row list: row i shows filters.get(i). A group shows only the
	 * first member met after sorting, so a group's other members are not in this list.
	 */
	private final ArrayList<Filter> filters = new ArrayList<Filter>();
	/**
	 * 0 is a plain save or add, 1 ungroup, 2 group and 3 group delete. 4 takes the same branch as
	 * 0 in saveSucceeded but always forces a full refetch. It is reset to 0 after every reply.
	 */
	private int saveType = 0;
	private AlertDialog groupDialog = null;
	private AlertDialog joinDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // When RestarterActivity.restart is set, setup stops here, so the layout and list are never
      // built.
      if (RestarterActivity.restart)
          return;

      setContentView(R.layout.activity_item_list);
      collection = SystemTypes.getInstance().filters;
      // The same 15 is the key passed to rights.getRights in the menu checks below.
      elementType = 15;
		menuID = R.menu.filter;
		contextMenuID = R.menu.filter_context;
      errorName = "Filter";
      createListView(R.id.listServers);
		setTitle("Filters");
		// On a fresh start, the prerequisite collections are loaded with no listener and the
		// filters are fetched directly. On a restore, the rows are rebuilt from the filter
		// collection already held.
		if (savedInstanceState == null) {
			busy.showSpinnerWithDim(true, 0f);
			executePrerequisites(null, false);
			SystemTypes.getInstance().getObject(SystemTypes.getInstance().filters, this);
		} else
			requestSucceeded(SystemTypes.getInstance().filters);
	}

	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new ItemListAdapter(this, list);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = super.onCreateOptionsMenu(menu);
		// Any rights level other than 3 hides the import-from-phonebook action.
		if (SystemTypes.getInstance().rights.getRights(15) != 3) {
			MenuItem item = menu.findItem(R.id.action_from_phonebook);
			if (item != null)
				item.setVisible(false);
		}
		return retVal;
	}
    
    /**
     * Queues every collection that filters refer to into one task. The filter collection itself is
     * cleared only when forceRefresh is set. refreshFilters passes this activity, so
     * prerequisitesMet then refetches the filters; onCreate passes null and fetches them itself.
     */
    public static void executePrerequisites(PrerequisitesListener listener, boolean forceRefresh) {
		PrerequisitesTask task = new PrerequisitesTask(listener);
		if (forceRefresh)
			task.add(SystemTypes.getInstance().filters.clear(true));
		task.add(SystemTypes.getInstance().subAccounts.clear(forceRefresh));
		task.add(SystemTypes.getInstance().ringGroups.clear(forceRefresh));
		task.add(SystemTypes.getInstance().routes.clear(forceRefresh));
		task.add(SystemTypes.getInstance().dids.clear(forceRefresh));
		task.add(SystemTypes.getInstance().voicemails.clear(forceRefresh));
		task.add(SystemTypes.getInstance().disas.clear(forceRefresh));
		task.add(SystemTypes.getInstance().callbacks.clear(forceRefresh));
		task.add(SystemTypes.getInstance().recordings.clear(forceRefresh));
		task.add(SystemTypes.getInstance().uris.clear(forceRefresh));
		task.add(SystemTypes.getInstance().forwards.clear(forceRefresh));
		task.add(SystemTypes.getInstance().conditions.clear(forceRefresh));
		task.add(SystemTypes.getInstance().ivrs.clear(forceRefresh));
		task.add(SystemTypes.getInstance().queues.clear(forceRefresh));
		task.execute();
	}

	@Override
	protected void saveChanges() {
		saveChangesStatic(this);
	}
	

	/**
	 * For a grouped filter, each member from FilterEditorFragment.preferenceMap is matched against
	 * a copy of the group, and matched members are taken out of the copy. Members left over were
	 * dropped in the editor and get removed. firstEdit is true only for the first request queued,
	 * and the queue runs once at the end. If nothing was queued, the spinner is hidden.
	 */
	public static void saveChangesStatic(ViewActivity activity) {
		boolean saving = false;
		boolean firstEdit = true;
		// The asterisk digit count is stored under the group key before any member is rewritten.
		if (stack.peek().grouped) {	// filter group changes
			int asteriskDigits = setAsterisk();
            ArrayList<Filter> sourceGroup = stack.peek().getGroup();
            // Works on a copy, so removing matched members does not alter the group list held by
            // the filter.
            ArrayList<Filter> sGroup = sourceGroup != null? new ArrayList<Filter>(sourceGroup): null;	// copy of the list
			for (Filter filter: FilterEditorFragment.preferenceMap.values()) {
				String callerID = filter.callerID.getRaw();
                if (sGroup != null)
                    for (int i=0; i<sGroup.size(); i++)
                        if (sGroup.get(i).id == filter.id) {
                            sGroup.remove(i);
                            break;
                        }
				if (activity.saveOffset == 2) {	// keeping the number as typed
					if (callerID.startsWith("*")) {
						filter.callerID.setNumber(callerID.substring(1));
						if (!filter.changed && !Filter.mainChanges) {
							filter.saveToServer(activity, firstEdit, false);
							saving = true;
							firstEdit = false;
						}
					}
				} else if (activity.saveOffset == 1) {	// using an asterisk
					// Adds an asterisk and keeps only the last asteriskDigits digits. For example,
					// with 4 digits, "5551234567" becomes "*4567", and a shorter number such as
					// "123" becomes "*123".
					if (!callerID.startsWith("*")) {
                        String newCallerID = "*";
						int number_length = callerID.length();
						if (number_length > asteriskDigits) {
							newCallerID += callerID.substring(number_length - asteriskDigits);
						} else
							newCallerID += callerID;
						filter.callerID.setNumber(newCallerID);
						if (!filter.changed && !Filter.mainChanges) {
							filter.saveToServer(activity, firstEdit, false);
							saving = true;
							firstEdit = false;
						}
					} else if (callerID.startsWith("*") && callerID.length() > asteriskDigits + 1) {
						String callerID_WO_Asterisk = callerID.substring(1);
						int number_length = callerID_WO_Asterisk.length();
						String newCallerID = "*"+callerID_WO_Asterisk.substring(number_length - asteriskDigits);
						filter.callerID.setNumber(newCallerID);
						if (!filter.changed && !Filter.mainChanges) {
							filter.saveToServer(activity, firstEdit, false);
							saving = true;
							firstEdit = false;
						}
					}
					
				}
				// Changed members, or all members when the shared fields changed, take the group's
				// common fields from the stack top and are saved with the DID.
				if (filter.changed || Filter.mainChanges) {
                    filter.copyFilterElements(stack.peek(), false);
					// The DID is stored by name in the editor. It is turned back into a number
					// unless it is the "all" value.
					if (!filter.did.equalsIgnoreCase("all"))
						filter.did = SystemTypes.getInstance().dids.findNumberByName(filter.did);
					filter.saveToServer(activity, firstEdit, "", "", filter.did);
					saving = true;
					firstEdit = false;
				}
			}
			// Members still in the copy were not in the editor map, so each one is queued for
			// removal.
			if (sGroup != null)
				for (int i=0; i<sGroup.size(); i++) {
					sGroup.get(i).removeFilter(activity, firstEdit);
					saving = true;
					firstEdit = false;
				}
			if (saving) {
				activity.requests.executeSaveTasks();
				activity.busy.showSpinner(true);
			} else
				activity.busy.showSpinner(false);
		} else {
			// An ungrouped filter is a single save. The spinner stays on until the reply arrives.
			stack.peek().saveToServer(activity, true, null, true);
			activity.busy.showSpinner(true);
		}
	}

	/**
	 * Reads the asterisk preference and stores it under a key built from the group's name and
	 * routing. If the routing was edited, the entry under the old key is removed first. The commit
	 * on the last line applies both the removal and the new value. The value is 0 when
	 * checkAddAsterisk is off, otherwise the listAsteriskDigits setting, which defaults to "10".
	 */
	protected static int setAsterisk() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		SharedPreferences.Editor edit = prefs.edit();	
		if (stack.peek().originalNameAndRouting.compareTo(stack.peek().getNameAndRouting()) != 0)
			edit.remove("AsteriskDigits-"+stack.peek().originalNameAndRouting);	// eliminating the old group entry if the routing changed
		int value = 0;
		if (prefs.getBoolean("checkAddAsterisk", false))
			value = Integer.parseInt(prefs.getString("listAsteriskDigits", "10"));
		edit.putInt("AsteriskDigits-"+stack.peek().getNameAndRouting(), value).commit();
        return value;
	}
	
	@Override
	public void saveSucceeded(JSONObject responseObject) {
		int filterID;

		try {
			filterID = stack.peek().id;
		} catch (Exception ex) {
			ex.printStackTrace();
			filterID = -1;
		}
		String action = "Saved";
		switch (saveType) {
		case 1: action = "Ungrouped"; break;
		case 0:
		case 4:
			try {
				// The server returns the filter's id under "filtering". For an edit it stays the
				// same; for an add it replaces 0.
				stack.peek().id = responseObject.getInt("filtering");
				if (filterID == 0 ) {
					action = "Added";
					SystemTypes.getInstance().filters.addMember(stack.peek());
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 2: action = "Grouped"; break;
		case 3: action = "Deleted"; break;
		}
		if (stack.peek() == null)
			showToast("Filters "+ "Sucessfully "+action);
		else
			showToast("Filter "+ "Successfully "+action);		
		if (filterID == 0 || saveType > 0 || stack.peek().grouped || saveType == 4) {
			SystemTypes.getInstance().filters.requestFull(this);
		} else {
			SystemTypes.getInstance().filters.updateValue(stack.peek());
			requestSucceeded(SystemTypes.getInstance().filters);
		}
		saveType = 0;
		popStack();
	}

	@Override
	public void saveFailed(boolean allowRetry) {
		saveType = 0;
		if (allowRetry) {
			stack.peek().setAddAsterisk();
			reLaunchEditor(FilterEditorActivity.class);
		} else {
			busy.showSpinner(true);
			SystemTypes.getInstance().filters.requestFull(this);
			popStack();
		}
	}
	
	@Override
	public void requestSucceeded(CollectionBase collectionData) {
		super.requestSucceeded(collectionData);

		// The filter list is rebuilt from scratch here so its indexes match the new rows.
		filters.clear();
		HashMap<String, Boolean> groups = new HashMap<String, Boolean>();
		SystemTypes.getInstance().filters.sort();
		for (int i = 0; i < SystemTypes.getInstance().filters.size(); i++){
			Filter filter = SystemTypes.getInstance().filters.getFilter(i);
			if (!filter.grouped || !groups.containsKey(filter.getNameAndRouting())) {
				ArrayList<String> listItem = new ArrayList<String>();
				if (filter.grouped || filter.memberName.length() == 0)
					listItem.add(filter.note);
				else {
					listItem.add(Msg.format("%0 (%1)",filter.note, filter.memberName));
				}
				switch (filter.format) {
				case 0:
					if (filter.grouped) {
						listItem.add(Msg.format("%0 in Group", filter.getGroupCount()));
						listItem.add(Integer.toString(Values.groupColor));
						listItem.add(Integer.toString(Values.groupCountColor));
					} else
						listItem.add(filter.callerID.getNumber());
					break;
				case 1:
				case 2:
				case 3:
					listItem.add(SystemTypes.getInstance().formats.find(filter.format));
					if (filter.grouped) {
						listItem.add(Integer.toString(Values.groupColor));
						listItem.add(Integer.toString(Values.groupCountColor));
					}
					break;
				case 4:
					listItem.add("PB: " + filter.getGroupName());
					if (filter.grouped) {
						listItem.add(Integer.toString(Values.groupColor));
						listItem.add(Integer.toString(Values.groupCountColor));
					}
				}
				if (filter.grouped) 
					groups.put(filter.getNameAndRouting(), true);
				filters.add(filter);
				list.add(listItem);
			}
		}
		// Unused filters are grayed afterwards, by refreshOrphans.
		listAdapter.notifyDataSetChanged();
		busy.showSpinner(false);
		refreshOrphans();
	}

	@Override
	public void executeMenu(int id, int selectedIndex, boolean isContext, MenuItem item) {
		switch (id) {
		case R.id.action_add:
			stack.push(new Filter());
			HashMap<String, String> paramList = new HashMap<String, String>();
			paramList.put("title", "Add Filter");
			stack.peek().setAddAsterisk();
			launchActivity(FilterEditorActivity.class, paramList);
			break;
		case R.id.action_edit: stack.push(filters.get(selectedIndex));
						 stack.peek().setAddAsterisk();
						 launchActivity(FilterEditorActivity.class);
						 break;
		case R.id.action_from_phonebook: launchActivity(AndroidContactActivity.class, 7777); break;
		case R.id.action_group: groupOrUngroup(selectedIndex); break;
		case R.id.action_move_to_group: joinGroup(selectedIndex); break;
		case R.id.action_refresh: refreshFilters(); break;
		case R.id.action_sort_by_name: setSortOrder(1); break;
		case R.id.action_sort_by_name_group: setSortOrder(2); break;
		case R.id.action_sort_by_number: setSortOrder(0); break;
		}
		super.executeMenu(id, selectedIndex, isContext, item);
	}
	
	public void refreshFilters() {
		busy.showSpinner(true);
		executePrerequisites(this, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 7777 && resultCode == 6666) {
			ArrayList<String> items = data.getStringArrayListExtra("IDs");
			if (items.size() > 1) {
				stack.push(new Filter(items));
				stack.peek().grouped = true;
				HashMap<String, String> paramList = new HashMap<String, String>();
				paramList.put("displayCheck", "1");
				paramList.put("title", "Add Filter Group");
				stack.peek().setAddAsterisk();
				launchActivity(FilterEditorActivity.class, paramList);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void prerequisitesMet(boolean refreshSuccessful) {
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().filters, this);
	}

	@Override
	public String getDeleteName(int selectedIndex) {
		Filter item = filters.get(selectedIndex);
		String name = item.note;
		if (item.grouped) {
			int count = 0;
			String nameAndRouting = item.getNameAndRouting();
	        for (int i=0; i< SystemTypes.getInstance().filters.size(); i++) {
	        	Filter filter = SystemTypes.getInstance().filters.getFilter(i);
	        	if (filter.grouped && filter.getNameAndRouting().equals(nameAndRouting))
	        		count++;
			}
			name += Msg.format(" (a Group containing %0 members)", count);
		}
		return name;
	}

	@Override
	public void removeMember(int selectedIndex) {
		Filter item = filters.get(selectedIndex);
		if (item.grouped) {
			saveType = 3; // deletion
			boolean firstDelete = true;
			String nameAndRouting = item.getNameAndRouting();
	        for (int i=0; i< SystemTypes.getInstance().filters.size(); i++) {
	        	Filter filter = SystemTypes.getInstance().filters.getFilter(i);
	        	if (filter.grouped && filter.getNameAndRouting().equals(nameAndRouting)) {
	        		filter.removeFilter(this, firstDelete);
	        		firstDelete = false;
	        	}
			}
			requests.executeSaveTasks();
		} else {
			deleteByID("delCallerIDFiltering", "filtering", filters.get(selectedIndex).id);
		}
	}

	@Override
	public void findUsages(int selectedIndex) {
		Filter selectedFilter = filters.get(selectedIndex);
		ArrayList<Filter> filterGroup = selectedFilter.getGroup();
		if (filterGroup == null)
			passParams(selectedFilter.name, "Filter", "filter", selectedFilter.id);
		else {
			StringBuilder users = new StringBuilder("Filters:");
			for (int i=0; i<filterGroup.size(); i++) {
				users.append(filterGroup.get(i).id);
				if (i < filterGroup.size() - 1)
					users.append(";");
			}
			passParams(selectedFilter.name, "Filter", "filter", users.toString());
		}
	}

	@Override
	public boolean isDeleteAllowed(int selectedIndex) {
		Filter selectedFilter = filters.get(selectedIndex);
		ArrayList<Filter> filterGroup = selectedFilter.getGroup();
		if (filterGroup == null)	
			return checkIfUsed(
				selectedIndex, "Filter", selectedFilter.name,
                "Filter", "filter", selectedFilter.id, "");
		else {
			StringBuilder users = new StringBuilder("Filters:");
			for (int i=0; i<filterGroup.size(); i++) {
				users.append(filterGroup.get(i).id);
				if (i < filterGroup.size() - 1)
					users.append(";");
			}
			return checkIfUsed(
				selectedIndex, "Filter", selectedFilter.name,
                "Filter", "filter", -1, users.toString());
		}
	}

	@Override
	public void findOrphans() {
		Boolean isUsed = false;
		for (int i=0; i<filters.size(); i++) {
			Filter selectedFilter = filters.get(i);
			ArrayList<Filter> filterGroup = selectedFilter.getGroup();
			if (filterGroup == null)	
				isUsed = passParamsBool(selectedFilter.name, "Filter", "filter", selectedFilter.id);
			else {
				StringBuilder users = new StringBuilder("Filters:");
				for (int j=0; j<filterGroup.size(); j++) {
					users.append(filterGroup.get(j).id);
					if (j < filterGroup.size() - 1)
						users.append(";");
				}
				isUsed = passParamsBool(selectedFilter.name, "Filter", "filter", users.toString());
			}
			if (!isUsed) {
				setGray(i, true);
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void popStack() {
		stack.pop();
	}
	
	@Override
	public void memberSuccessfullyDeleted() {
		String name = filters.get(deleteIndex).name;
		showToast("Filter Successfully Deleted");
		refreshFilters();
	}
	
	@Override
	protected void enableContextMenuItems(Menu menu, int menuIndex) {
		MenuItem groupItem = menu.findItem(R.id.action_group);
		Filter selectedFilter = filters.get(menuIndex);
		if (selectedFilter.grouped)
			groupItem.setTitle("Ungroup");
		else {
			String nameAndRouting = selectedFilter.getNameAndRouting();
			boolean found = false;
			for (int i=0; i<filters.size(); i++)
				if (!filters.get(i).grouped && filters.get(i) != selectedFilter && filters.get(i).getNameAndRouting().equals(nameAndRouting)) {
					groupItem.setTitle("Group Similar Filters");
					found = true;
					break;
				}
			if (!found)
				groupItem.setTitle("Convert to Group");
		}
		MenuItem joinGroupItem = menu.findItem(R.id.action_move_to_group);
		String[] groupNames = SystemTypes.getInstance().filters.getGroupNames();
		if (selectedFilter.grouped || selectedFilter.format > 0 || groupNames == null || groupNames.length == 0)
			joinGroupItem.setVisible(false);

		if (SystemTypes.getInstance().rights.getRights(15) != 3) {
			MenuItem item = menu.findItem(R.id.action_group);
			if (item != null)
				item.setEnabled(false);
			item = menu.findItem(R.id.action_move_to_group);
			if (item != null)
				item.setEnabled(false);
		}
	}

	/**
	 * Pushes the selected filter so the dialog answer in onClick knows which key to act on.
	 */
	private void groupOrUngroup(int filterIndex) {
		stack.push(filters.get(filterIndex));
		String title = stack.peek().grouped? "Break '"+stack.peek().note+"' in individual Filters?": "Combine all like Filters in a single Filter Group?";
		groupDialog = Alerts.okCancel(title, "Filter Groups", this, this, this, this);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		stack.pop();
		super.onCancel(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == groupDialog) {
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				String nameAndRouting = stack.peek().getNameAndRouting();
				boolean saving = false;
				boolean firstEdit = true;
				if (stack.peek().grouped) {	// ungroup the filters
			        for (int i=0; i< SystemTypes.getInstance().filters.size(); i++) {
			        	Filter item = SystemTypes.getInstance().filters.getFilter(i);
			        	if (item.grouped && item.getNameAndRouting().equals(nameAndRouting)) {
			        		item.grouped = false;
							item.sendFilter(this, firstEdit, item.callerID.getRaw(), null);
							saving = true;
							firstEdit = false;
			        	}
					}
					saveType = 1;	// remove grouping
				} else {
			        for (int i=0; i< SystemTypes.getInstance().filters.size(); i++) {
			        	Filter item = SystemTypes.getInstance().filters.getFilter(i);
			        	if (!item.grouped && item.getNameAndRouting().equals(nameAndRouting)) {
			        		item.grouped = true;
							item.sendFilter(this, firstEdit, item.callerID.getRaw(), null);
							saving = true;
							firstEdit = false;
			        	}
					}
					saveType = 2;	// set grouping
				}
				if (saving) {
					requests.executeSaveTasks();
					busy.showSpinner(true);
				}
			}
			return;
		} else if (dialog == joinDialog) {
			boolean sent = false;
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				Spinner groupSpinner = (Spinner) joinDialog.findViewById(R.id.spinnerGroupSelector);
				if (groupSpinner != null) {
					// The filter keeps its own name as its member name but copies the group's
					// common fields from the group's first member.
					String memberName = stack.peek().name;
					ArrayList<Filter> buddies = SystemTypes.getInstance().filters.getGroupByName(groupSpinner.getSelectedItem().toString());
					if (buddies.size() > 0) {
						Filter bud = buddies.get(0);
						stack.peek().copyFilterElements(bud, true);
						stack.peek().memberName = memberName;
						stack.peek().grouped = true;
						stack.peek().saveToServer(this, true, null, true);
						sent = true;
					}
				}				
			}
			// The pushed filter is popped here when no save was sent. Otherwise the save reply pops
			// the stack through popStack.
			if (!sent)
				stack.pop();
		}
		super.onClick(dialog, which);
	}

	/**
	 * Pushes the selected filter and fills the dialog's spinner with the existing group names. The
	 * contact and group-name text views are hidden, since only the spinner is used.
	 */
	private void joinGroup(int selectedIndex) {
		stack.push(filters.get(selectedIndex));
    	String[] groupNames = SystemTypes.getInstance().filters.getGroupNames();
    	joinDialog = Alerts.question("", "Move to Group", this, R.layout.popup_filter_group_selector, true, "OK", this, "Cancel", this, "", null, this);
        joinDialog.findViewById(R.id.textContactName).setVisibility(View.GONE);
        joinDialog.findViewById(R.id.textGroupName).setVisibility(View.GONE);
        Spinner groupSpinner = (Spinner) joinDialog.findViewById(R.id.spinnerGroupSelector);
        CustomArrayAdapter adapter = new CustomArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < groupNames.length; i++)
            adapter.add(groupNames[i]);
        groupSpinner.setAdapter(adapter);
        // Sets the shown selection's text to Values.textColor each time an item is selected.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override 
			public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long selectedId) {
				((TextView)parent.getChildAt(0)).setTextColor(Values.textColor);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
}
