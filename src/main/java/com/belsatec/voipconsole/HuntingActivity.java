/*
 * Lists call-hunting entries and handles adding, editing, saving and deleting them. The static
 * stack is shared with HuntingEditorActivity: add and edit push an entry, the editor fills in the
 * top entry, saveChangesStatic sends that top entry, and the save callbacks pop it once the
 * outcome is handled. On first creation, eight related collections are loaded through
 * executePrerequisites before the huntings are fetched.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HuntingActivity extends ViewActivity implements PrerequisitesListener {

	/**
	 * The stack is static so that the editor activity and the static save method reach the same
	 * entry, and its top holds the entry being edited.
	 */
	public static GenericStack<Hunting> stack = new GenericStack<Hunting>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (RestarterActivity.restart) return;

		setContentView(R.layout.activity_item_list);
		collection = SystemTypes.getInstance().huntings;
		elementType = 22;
		menuID = R.menu.hunting;
		contextMenuID = R.menu.standard_context;
		errorName = "Call Hunting";
		createListView(R.id.listServers);

		setTitle("Call Hunting");

		// A fresh start loads the data, while a recreated activity redraws from the collection
		// already in memory.
		if (savedInstanceState == null) {

			busy.showSpinnerWithDim(true, 0);
			executePrerequisites(this, false);

		} else {

			requestSucceeded(SystemTypes.getInstance().huntings);

		}

	}

	@Override
	public void popStack() {
		stack.pop();
	}

	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new ItemListAdapter(this, list);
	}

	@Override
	protected void saveChanges() {
		saveChangesStatic(this);
	}

	public static void saveChangesStatic(ViewActivity activity) {
		stack.peek().saveToServer(activity, true, null, true);
	}

	@Override
	public void findUsages(int position) {
		Hunting hunting = SystemTypes.getInstance().huntings.getHunting(position);
		passParams(hunting.name, "Call Hunting", "ch", hunting.id);
	}

	@Override
	public boolean isDeleteAllowed(int position) {

		Hunting hunting = SystemTypes.getInstance().huntings.getHunting(position);

		return checkIfUsed(position, "Call Hunting", hunting.name, "Call Hunting", "ch", hunting.id, "");
	}

	@Override
	public void findOrphans() {

		for (int i = 0; i < SystemTypes.getInstance().huntings.size(); i++) {

			Hunting hunting = SystemTypes.getInstance().huntings.getHunting(i);

			boolean matchFound = false;

			matchFound = passParamsBool(hunting.name, "Call Hunting", "ch", hunting.id);

			if (!matchFound) {
				setGray(i, true);
			}
		}

		listAdapter.notifyDataSetChanged();

	}

	@Override
	public void saveSucceeded(JSONObject obj) {

		String action = "Saved";
		// The id before the save tells an add from an edit. An id of 0 means the entry is new, so
		// after the server-assigned id is taken from the "Hunting" key, the entry is added to the
		// collection and the full list is fetched again instead of only redrawn.
		int id = stack.peek().id;

		try {
			stack.peek().id = obj.getInt("Hunting");
			if (id == 0) {
				action = "Added";
				SystemTypes.getInstance().huntings.addMember(stack.peek());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showToast("Call Hunting Successfully " + action);
		if (id == 0) {
			SystemTypes.getInstance().huntings.requestFull(this);
		} else {
			requestSucceeded(SystemTypes.getInstance().huntings);
		}

		popStack();

	}

	@Override
	public void saveFailed(boolean returnToEditor) {
		// When returning to the editor, the entry stays on the stack so the editor can reuse it;
		// otherwise the list is reloaded and the entry is dropped.
		if (returnToEditor) {
			reLaunchEditor(HuntingEditorActivity.class);
		} else {
			busy.showSpinner(true);
			SystemTypes.getInstance().huntings.requestFull(this);
			popStack();
		}
	}

	@Override
	public void requestSucceeded(CollectionBase collection) {

		super.requestSucceeded(collection);

		// Sorting first makes the rows added below follow the collection's order, and each row
		// holds the entry's name and its member count.
		SystemTypes.getInstance().huntings.sort();

		for (int i = 0; i < SystemTypes.getInstance().huntings.size(); i++) {
			Hunting hunt = SystemTypes.getInstance().huntings.getHunting(i);
			ArrayList<String> values = new ArrayList<String>();
			values.add(hunt.name);
			values.add(String.valueOf(hunt.huntMembers.size()));
			list.add(values);
		}
		listAdapter.notifyDataSetChanged();
		busy.showSpinner(false);
	}

	@Override
	public void requestFailed(CollectionBase collection, String message, String requestString) {
		super.requestFailed(collection, message, requestString);
		busy.showSpinner(false);
	}

	@Override
	public void executeMenu(int id, int position, boolean isContextMenu, MenuItem item) {
		switch (id) {
			case R.id.action_add:
			case R.id.action_add2:
				// Add puts a blank entry on the stack for the editor, while edit pushes the stored
				// object itself, so the editor's changes apply to that object directly.
				stack.push(new Hunting());
				HashMap<String, String> values = new HashMap<>();
				values.put("title", "Add Call Hunting");
				launchActivity(HuntingEditorActivity.class, values);
				break;
			case R.id.action_edit:
				stack.push(SystemTypes.getInstance().huntings.getHunting(position));
				launchActivity(HuntingEditorActivity.class);
				break;
			case R.id.action_refresh:
				refreshHuntings();
				break;
			case R.id.action_sort_by_name:
				setSortOrder(0);
				break;
			case R.id.action_sort_by_pin:
				setSortOrder(1);
				break;
		}
		super.executeMenu(id, position, isContextMenu, item);
	}

	public void refreshHuntings() {
		busy.showSpinner(true);
		SystemTypes.getInstance().huntings.requestFull(this);
	}

	/**
	 * Queues the result of clear(reset) for each of eight collections and runs them as one task
	 * for the listener.
	 */
	public static void executePrerequisites(PrerequisitesListener listener, boolean reset) {

		PrerequisitesTask tasks = new PrerequisitesTask(listener);
		tasks.add(SystemTypes.getInstance().routes.clear(reset));
		tasks.add(SystemTypes.getInstance().recordings.clear(reset));
		tasks.add(SystemTypes.getInstance().languages.clear(reset));
		tasks.add(SystemTypes.getInstance().ringStrategies.clear(reset));
		tasks.add(SystemTypes.getInstance().musicOnHold.clear(reset));
		tasks.add(SystemTypes.getInstance().ringGroups.clear(reset));
		tasks.add(SystemTypes.getInstance().forwards.clear(reset));
		tasks.add(SystemTypes.getInstance().uris.clear(reset));
		tasks.execute();
	}

	@Override
	public void prerequisitesMet(boolean allPrerequisitesMet) {
		// The huntings are requested whatever the flag says, and this activity receives the
		// result.
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().huntings, this);
	}

	@Override
	public String getDeleteName(int index) {
		Hunting hunting = SystemTypes.getInstance().huntings.getHunting(index);
		return hunting.name;
	}

	@Override
	public void removeMember(int deleteIndex) {
		Hunting hunting = SystemTypes.getInstance().huntings.getHunting(deleteIndex);
		deleteByID("delCallHunting", "callhunting", hunting.id);
	}

	@Override
	public void memberSuccessfullyDeleted() {
		// deleteIndex is the inherited index of the row being deleted. The local entry is removed
		// only after the server confirms the delete, and then the rows are rebuilt.
		SystemTypes.getInstance().huntings.delete(deleteIndex);
		showToast("Call Hunting Successfully Deleted");
		requestSucceeded(SystemTypes.getInstance().huntings);
	}

}
