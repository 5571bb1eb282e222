/*
 * Lists call parking lots and drives adding, editing, saving and deleting them. onCreate loads the
 * music-on-hold and language collections first; prerequisitesMet then fetches the parking
 * collection, and requestSucceeded turns it into sorted one-column rows. The lot being edited
 * travels on the static stack: executeMenu pushes it before launching ParkingEditorActivity,
 * saveChanges sends the top entry, and the save outcome handlers pop it. Deletes go through
 * delCallParking, and the entry is removed locally once that succeeds.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingActivity extends ViewActivity implements PrerequisitesListener{

	/**
	 * Holds the lot being added or edited; ParkingEditorActivity reads and writes the top entry.
	 */
	public static GenericStack<Parking> stack = new GenericStack<Parking>();	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RestarterActivity.restart)
			return;
		
		setContentView(R.layout.activity_item_list);				
		collection = SystemTypes.getInstance().parkings;		
		elementType = 14;		
		menuID = R.menu.parking;
		contextMenuID = R.menu.standard_context;
		errorName = "Parking";
		createListView(R.id.listServers);
		setTitle("Call Parking");
		busy.showSpinnerWithDim(true, 0.0f);
		// The parking list itself is requested only once these collections load, in
		// prerequisitesMet.
		executePrerequisites(this, false);
	}
	
	@Override
	public BaseAdapter createAdapter(int resource) {
		return new ItemListAdapter(this, list);
	}
	
	@Override
	public void popStack() {stack.pop();}
	
	@Override
	protected void saveChanges() {
		// Builds its own task, shows the spinner and runs the save at once.
		stack.peek().saveToServer(this, true, null, true);
	}
	
	@Override
	public void findUsages(int theIndex) {
		Parking parking = SystemTypes.getInstance().parkings.getParking(theIndex);
		passParams(parking.name,"Parking","Parking",parking.id);
	}
	
	public static void executePrerequisites(PrerequisitesListener listener, boolean forceRefresh) {
		PrerequisitesTask prerequisitesTask = new PrerequisitesTask(listener);
		prerequisitesTask.add(SystemTypes.getInstance().musicOnHold.clear(forceRefresh));
		prerequisitesTask.add(SystemTypes.getInstance().languages.clear(forceRefresh));
		
		prerequisitesTask.execute();
	}
	
	@Override
	public void findOrphans() {
		for (int j = 0; j < SystemTypes.getInstance().parkings.size(); j++) {
 			Parking parking = SystemTypes.getInstance().parkings.getParking(j); 		
 			if (!passParamsBool(parking.name,"Parking","Parking",parking.id))
 	 			setGray(j, true);
		}
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void saveSucceeded(JSONObject response) {
		String summary = "Saved";
		// The id held before the response tells add from edit: 0 means the lot was new.
		int oldID = stack.peek().id;
		try {
			// If the Parking key is missing, the catch leaves the id unchanged and skips adding
			// the lot to the collection.
			stack.peek().id = response.getInt("Parking");
			if (oldID == 0) {
				summary = "Added";					
				SystemTypes.getInstance().parkings.addMember(stack.peek());
			} 			
		} catch (JSONException e) {e.printStackTrace();}
		
		showToast("Parking Successfully " + summary);
		// A new lot triggers a full reload from the server; an edit only rebuilds rows from local
		// data.
		if (oldID == 0)
			SystemTypes.getInstance().parkings.requestFull(this);
		else
			requestSucceeded(SystemTypes.getInstance().parkings);
		// Popped last, after every step above has read the top entry.
		popStack();
	}
	
	@Override
	public void saveFailed(boolean returnToEditor) {
		// Going back to the editor keeps the entry on the stack so the edits survive; otherwise
		// the list is reloaded and the entry dropped.
		if (returnToEditor)
			reLaunchEditor(ParkingEditorActivity.class);
		else {
			busy.showSpinner(true);
			SystemTypes.getInstance().parkings.requestFull(this);
			popStack();
		}
	}
	
	@Override
	public void requestSucceeded(CollectionBase collection) {
		super.requestSucceeded(collection);
		// Sorting keeps row i matched to getParking(i), which edit, delete and usage lookups index
		// into.
		SystemTypes.getInstance().parkings.sort();		
		for (int i = 0; i < SystemTypes.getInstance().parkings.size(); i++) {
			Parking parking = SystemTypes.getInstance().parkings.getParking(i);
			ArrayList<String> line = new ArrayList<String>();
			line.add(parking.name);
			// The second column is left blank for parking rows.
			line.add("");
			list.add(line);
		}
		listAdapter.notifyDataSetChanged();
		busy.showSpinner(false);
		// Gray marks are recomputed after each rebuild so they match the new rows.
		refreshOrphans();
	}
	
	@Override
	public void executeMenu(int id, int listItemIndex, boolean contextMenuClick, MenuItem contextMenuItem) {
		switch (id) {
			case R.id.action_add:					
				stack.push(new Parking());
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("title", "Add Parking");
				launchActivity(ParkingEditorActivity.class, params);				
				break;
			
			case R.id.action_edit:
				stack.push(SystemTypes.getInstance().parkings.getParking(listItemIndex));
				launchActivity(ParkingEditorActivity.class);
				break;
				
		    case R.id.action_refresh:
		    	refreshParkings();
		    	break;
		}
		super.executeMenu(id, listItemIndex, contextMenuClick, contextMenuItem);
	}
	
	@Override
	public boolean isDeleteAllowed(int theIndex) {
		Parking parking = SystemTypes.getInstance().parkings.getParking(theIndex);
		return checkIfUsed(theIndex, "Parking Lot", parking.name, "Parking", "Parking", parking.id, "");
	}
			
	public void refreshParkings() {
		busy.showSpinner(true);
		SystemTypes.getInstance().parkings.requestFull(this);
	}
	
	@Override
	public void prerequisitesMet(boolean success) {		
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().parkings, this);
	}
	
	@Override
	public String getDeleteName(int index) {return SystemTypes.getInstance().parkings.getParking(index).name;}
	@Override
	public void removeMember(int i) {deleteByID("delCallParking", "callparking", SystemTypes.getInstance().parkings.getParking(i).id);}
	@Override
	public void memberSuccessfullyDeleted() {
		// deleteIndex is the row chosen for deletion, the same as the collection index because
		// rows follow the sorted collection.
		SystemTypes.getInstance().parkings.delete(deleteIndex);
		showToast("Parking Successfully Deleted");
		requestSucceeded(SystemTypes.getInstance().parkings);
	}
}
