/*
 * Shows the list of phone groups, backed by the shared SystemTypes phoneGroup collection.
 * requestSucceeded adds one row per group after a load, save or delete. The add and edit menu
 * actions set the static currentPhoneGroup before launching the editor; saveChanges sends that
 * group, and saveSucceeded stores the id the server returns. Before a delete, isDeleteAllowed
 * refuses it when any phonebook entry still uses the group.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneGroupActivity extends ViewActivity implements PrerequisitesListener {
	
	public static PhoneGroup currentPhoneGroup;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // On restart this returns before the layout and collection are set up.
        if(RestarterActivity.restart) return;

        setContentView(R.layout.activity_item_list);
        
        collection = SystemTypes.getInstance().phoneGroup;
        elementType = 30;
        menuID = R.menu.phone_group;
    	contextMenuID = R.menu.phone_group_context;
    	errorName = "Phone Group";
        
        createListView(R.id.listServers);
        this.setTitle("Phone Groups");
        
        // Fills the list from what the collection already holds, without a server request.
        requestSucceeded(SystemTypes.getInstance().phoneGroup);
    }
    
    @Override
    public BaseAdapter createAdapter(int rowLayout) {
    	return new ItemListAdapter(this, list);
    }
    
    @Override
    protected void saveChanges() {
    	currentPhoneGroup.saveToServer(this, true, null, true);
    }
    
    @Override
    public void saveSucceeded(JSONObject json) {
    	String verb = "Saved";
    	// An id of 0 marks a group the server hasn't stored yet. If a new group comes back with
    	// "group" 12, its id becomes 12, it is added to the collection, the toast says "Added" and
    	// the full list is requested again. If the response has no "group" value, the id and the
    	// collection stay as they were.
    	int oldID = currentPhoneGroup.id;
    	try {
    		currentPhoneGroup.id = json.getInt("group");
    		if(oldID == 0) {
    			verb = "Added";
    			SystemTypes.getInstance().phoneGroup.addMember(currentPhoneGroup);
    		}
		} catch (JSONException je) { je.printStackTrace(); }
    	showToast("Phone Group Successfully " + verb);
    	if(oldID == 0) SystemTypes.getInstance().phoneGroup.requestFull(this);
    	else requestSucceeded(SystemTypes.getInstance().phoneGroup);
    }
    
    @Override
    public void saveFailed(boolean returnToEditor) {
    	// With returnToEditor, the editor is reopened. Otherwise the list is reloaded from the
    	// server.
    	if(returnToEditor) reLaunchEditor(PhoneGroupEditorActivity.class);
    	else {
    		busy.showSpinner(true);
    		SystemTypes.getInstance().phoneGroup.requestFull(this);
    	}
    }
    
    @Override
    public void requestSucceeded(CollectionBase collection) {
    	
    	super.requestSucceeded(collection);
    	
    	ArrayList<String> groupConv = null;
    	PhoneGroup current = null;
    	for(int i = 0; i < SystemTypes.getInstance().phoneGroup.size(); i ++) {
    		current = SystemTypes.getInstance().phoneGroup.getPhoneGroup(i);
    		groupConv = new ArrayList<String>();
        	// Each row has two columns: the group name and an empty string.
        	groupConv.add(current.name);
        	groupConv.add("");
        	list.add(groupConv);
    	}
    	
    	listAdapter.notifyDataSetChanged();
    	busy.showSpinner(false);
    }
    
    @Override
    public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
    	switch(id) {
    		case R.id.action_add: {
    			// A new group has id 0, which makes saveSucceeded treat it as added.
    			currentPhoneGroup = new PhoneGroup();
    			HashMap<String, String> paramMap = new HashMap<String, String>();
    			paramMap.put("title", "Add Phonebook Group");
    			launchActivity(PhoneGroupEditorActivity.class, paramMap);
    		} break;
    		case R.id.action_edit: {
    			currentPhoneGroup = SystemTypes.getInstance().phoneGroup.getPhoneGroup(position);
    			launchActivity(PhoneGroupEditorActivity.class);
    		} break;
    		case R.id.action_refresh: {
    			refreshPhoneGroups();
    		} break;
    	}
    	// The base executeMenu runs for every id, including the ones handled above.
    	super.executeMenu(id, position, isContext, item);
    }
    
    public void refreshPhoneGroups() {
    	busy.showSpinner(true);
    	SystemTypes.getInstance().phoneGroup.requestFull(this);
	}
    
    @Override
	public void prerequisitesMet(boolean success) {
    	// Once the prerequisites are done, this asks SystemTypes for the phoneGroup collection
    	// with this activity as listener, whatever the value of success.
    	SystemTypes.getInstance().getObject(SystemTypes.getInstance().phoneGroup, this);
    }
	
	@Override
	public String getDeleteName(int itemNumber) {
		return SystemTypes.getInstance().phoneGroup.getPhoneGroup(itemNumber).name;
	}
	
	@Override
	public void removeMember(int itemNumber) {
		PhoneGroup group = SystemTypes.getInstance().phoneGroup.getPhoneGroup(itemNumber);
		deleteByID("delPhonebookGroup", "group", group.id);
	}
	
	@Override
	public void memberSuccessfullyDeleted() {
		// Removes the entry at deleteIndex from the local collection and redraws the list without
		// a server reload.
		SystemTypes.getInstance().phoneGroup.delete(deleteIndex);
		showToast("Phonebook Group Successfully Deleted");
		requestSucceeded(SystemTypes.getInstance().phoneGroup);
	}
	
	@Override
	public boolean isDeleteAllowed(int itemNumber) {
		PhoneGroup group = SystemTypes.getInstance().phoneGroup.getPhoneGroup(itemNumber);
		Phonebook current = null;
		PhonebookCollection phonebooks = SystemTypes.getInstance().phonebook;
		// Scans every phonebook entry; the first one using this group's id shows an alert and
		// blocks the delete.
		for(int i = 0; i < phonebooks.size(); i ++) {
			current = phonebooks.getPhonebook(i);
			if(current.groupID == group.id) {
				Alerts.ok("This Phonebook Group is presently used in a Phonebook entry and may not be deleted at this time", "Can't Delete Group", this);
				return false;
			}
		}
		return true;
	}
}
