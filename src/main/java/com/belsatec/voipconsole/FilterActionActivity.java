/*
 * Lists the stored filter actions and opens the editor to add or edit them, handing the selected
 * action over through the static stack. A fresh start first queues the prerequisite loads and
 * builds the list in prerequisitesMet; a recreated activity builds it at once. Save, delete and
 * import each persist the shared actions collection, and save and delete also replace it with a
 * new FilterActionCollection before the list is rebuilt. Import and export are hidden with fewer
 * than two accounts.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class FilterActionActivity extends ViewActivity implements PrerequisitesListener, AccountListener {

	/**
	 * The top entry is the action being edited or exported; it is read with peek and never popped
	 * here.
	 */
	public static GenericStack<FilterAction> stack = new GenericStack<FilterAction>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While RestarterActivity.restart is set, no layout or list is built.
		if (RestarterActivity.restart)
			return;
		
		setContentView(R.layout.activity_item_list);
		
		// collection points at the filters, while the rows themselves come from actions in
		// requestSucceeded.
		collection = SystemTypes.getInstance().filters;
		
		elementType = 16;
		menuID = R.menu.filter_action;
		contextMenuID = R.menu.filter_action_context;
		errorName = "Action";
		createListView(R.id.listServers);
		setTitle("Actions");
		
		// Only a fresh start dims the screen and loads prerequisites; with saved state the list is
		// rebuilt straight from the actions already held.
		if (savedInstanceState == null) {
			busy.showSpinnerWithDim(true, 0.0f);
			executePrerequisites(this, false);
		} else {
	        requestSucceeded(SystemTypes.getInstance().actions);
	    }
	}

	@Override
	public BaseAdapter createAdapter(int resourceID) {
		return new FilterActionAdapter(this, list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Import needs another account to copy from, so it is hidden with fewer than two accounts.
		if (SystemTypes.getInstance().accounts.size() < 2) {
			MenuItem actionImport = menu.findItem(R.id.action_import);
			if (actionImport != null)
				actionImport.setVisible(false);
		}
		return result;
	}

	@Override
	protected void enableContextMenuItems(Menu menu, int pos) {
		if (SystemTypes.getInstance().accounts.size() < 2) {
			MenuItem actionExport = menu.findItem(R.id.action_export);
			if (actionExport != null)
				actionExport.setVisible(false);
		}
		super.enableContextMenuItems(menu, pos);
	}

	/**
	 * Saves the top action for a caller outside this activity, without refreshing any list.
	 */
	public static void saveChangesStatic(ViewActivity listener) {
		FilterAction action = stack.peek();
		action.saveToServer(listener, true, null, true);
	}
	
	/**
	 * Replacing the collection after saving makes requestSucceeded rebuild from a new
	 * FilterActionCollection.
	 */
	@Override
	protected void saveChanges() {
		FilterAction action = stack.peek();
		action.saveToServer(this, true, null, true);
		SystemTypes.getInstance().actions = new FilterActionCollection();
		showToast("Actions Successfully Saved");
		requestSucceeded(SystemTypes.getInstance().actions);
	}
	
	/**
	 * Each row has five cells: name, color as a decimal number, applyName, "1" when either hide
	 * flag is set, and "<Out>" when incoming is off, "<In>" when only outgoing is off, else "".
	 */
	@Override
	public void requestSucceeded(CollectionBase collection) {
		super.requestSucceeded(collection);
		SystemTypes.getInstance().actions.sort();
		for (int i = 0; i < SystemTypes.getInstance().actions.size(); i++) {
			ArrayList<String> item = new ArrayList<String>();
			FilterAction action = SystemTypes.getInstance().actions.getFilterAction(i);
			item.add(action.name);
			item.add(Long.toString(action.color));
			item.add(Integer.toString(action.applyName));
			if (action.hideOut || action.hideIn)
				item.add("1");
			else
				item.add("0");
			if (!action.applyIn)
				item.add("  " + "<Out>");
			else if (!action.applyOut)
				item.add("  " + "<In>");
			else
				item.add("");
			list.add(item);
		}
		listAdapter.notifyDataSetChanged();
		busy.showSpinner(false);
	}
	
	/**
	 * Bundles the clear calls of thirteen collections into one PrerequisitesTask; force is passed
	 * to each clear.
	 */
	public static void executePrerequisites(PrerequisitesListener listener, boolean force) {
		PrerequisitesTask prereqs = new PrerequisitesTask(listener);
		prereqs.add(SystemTypes.getInstance().subAccounts.clear(force));
		prereqs.add(SystemTypes.getInstance().ringGroups.clear(force));
		prereqs.add(SystemTypes.getInstance().routes.clear(force));
		prereqs.add(SystemTypes.getInstance().dids.clear(force));
		prereqs.add(SystemTypes.getInstance().voicemails.clear(force));
		prereqs.add(SystemTypes.getInstance().disas.clear(force));
		prereqs.add(SystemTypes.getInstance().callbacks.clear(force));
		prereqs.add(SystemTypes.getInstance().recordings.clear(force));
		prereqs.add(SystemTypes.getInstance().uris.clear(force));
		prereqs.add(SystemTypes.getInstance().forwards.clear(force));
		prereqs.add(SystemTypes.getInstance().conditions.clear(force));
		prereqs.add(SystemTypes.getInstance().ivrs.clear(force));
		prereqs.add(SystemTypes.getInstance().queues.clear(force));
		prereqs.execute();
	}
	
	@Override
	public void executeMenu(int command, int pos, boolean isContext, MenuItem selectedItem) {
		
		switch(command) {
			case R.id.action_add:
		    	
				// Enforce limit of items for free users
				
				if (!Values.ver.equals(Values.vrr) && SystemTypes.getInstance().actions.size() >= 4) {
					Alerts.ok("The free version of VoIP.ms Console allows only for the creation of 4 Filter Actions.", "Maximum Actions Reached", this);
					return;
				}
				
				stack.push(new FilterAction());
				launchActivity(FilterActionEditorActivity.class);
				break;

			// Pushes the collection's own object, not a copy.
			case R.id.action_edit:
				stack.push(SystemTypes.getInstance().actions.getFilterAction(pos));
				launchActivity(FilterActionEditorActivity.class);
				break;

			case R.id.action_export:
				stack.push(SystemTypes.getInstance().actions.getFilterAction(pos));
				// accountSelected receives option 1 for export; import uses option 0.
				new SelectAccount(this, true, "Select Export Account", 1);
				break;
				
			case R.id.action_import:
				new SelectAccount(this, true, "Select Import Account", 0);
				break;
				
			default:
		}
		// The base handler runs for every command, including those handled above.
		super.executeMenu(command, pos, isContext, selectedItem);
	}

	@Override
	public void prerequisitesMet(boolean success) {
		requestSucceeded(SystemTypes.getInstance().actions);
	}
	
	@Override
	public String getDeleteName(int pos) {
		FilterAction action = SystemTypes.getInstance().actions.getFilterAction(pos);
		return action.name;
	}
	
	@Override
	public void removeMember(int selected) {
		getDeleteName(selected);
		// Deletes by position, persists, reloads the collection and redraws the main screen.
		SystemTypes.getInstance().actions.delete(selected);
		SystemTypes.getInstance().actions.saveActions();
		showToast("Action Successfully Deleted");
		SystemTypes.getInstance().actions = new FilterActionCollection();
		requestSucceeded(SystemTypes.getInstance().actions);
		MainActivity.getInstance().redrawMainScreen(true);
	}

	@Override
	public void accountSelected(Account account, int option) {
		// Reads the other account's actions under its "FilterActions" name. Import appends each
		// one to the current collection with no duplicate check; export adds the top stack action
		// to the other account's collection and saves that.
		FilterActionCollection actions = new FilterActionCollection(account.getFullName("FilterActions"));
		// Option 0 imports all actions, anything else exports the current one
		if (option == 0) {
			for (int i = 0; i < actions.size(); i++) {
				SystemTypes.getInstance().actions.addMember(actions.getFilterAction(i));
			}
			SystemTypes.getInstance().actions.saveActions();
			requestSucceeded(SystemTypes.getInstance().actions);
		} else {
			actions.addMember(stack.peek());
			actions.saveActions();
			showToast(Msg.format("Filter Action has been Exported to %0", account.name));
		}
	}
}
