/*
 * Lists member profiles. On a fresh start it first loads languages and music on hold, then the
 * participants collection. Each row shows a profile's name and PIN, in the collection's sorted
 * order. Add and edit push a Participant onto the static stack, and ParticipantEditorActivity
 * reads it with peek. The entry is popped once a save succeeds, or once a failed save is not
 * relaunched.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantActivity extends ViewActivity implements PrerequisitesListener 
{
	/**
	 * Shared with the editor screens. Pushed in executeMenu and popped in popStack.
	 */
	public static GenericStack<Participant> stack = new GenericStack<Participant>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		if (RestarterActivity.restart)
			return;
        
		setContentView(R.layout.activity_item_list);
		
		collection = SystemTypes.getInstance().participants;
		
		elementType = 33;
		menuID = R.menu.participants;
		contextMenuID = R.menu.standard_context;
		errorName = "Member Profiles";
		
		createListView(R.id.listServers);
		setTitle("Member Profiles");
		
		// A fresh start shows the spinner and fetches prerequisites. A restore rebuilds the list
		// from the collection already held by SystemTypes.
		if (savedInstanceState == null)
		{
			busy.showSpinnerWithDim(true, 0f);
			executePrerequisites(this, false);
		}
		else
		{
			requestSucceeded(SystemTypes.getInstance().participants);
		}
    }
	
	public void popStack()
	{
		stack.pop();
	}
	
	public BaseAdapter createAdapter(int resId)
	{
		return new ItemListAdapter(this, list);
	}
	
	protected void saveChanges()
	{
		saveChangesStatic(this);
	}
	
	public static void saveChangesStatic(ViewActivity va)
	{
		stack.peek().saveToServer(va, true, null, true); 
	}
	
	public void saveSucceeded(JSONObject response)
	{
		String changeType = "Saved";
			
		// An id of 0 marks a profile that has not been saved yet, such as one pushed by the add
		// action.
		int oldID = stack.peek().id;
		
		try
		{
			// If the response has no "member" key, getInt throws before the assignment, so the id
			// keeps its old value.
			stack.peek().id = response.getInt("member");
		
			if (oldID == 0)
			{
				changeType = "Added";
				SystemTypes.getInstance().participants.addMember(stack.peek());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
				
		showToast("Participant Successfully " + changeType);
		
		// A new profile triggers a full reload of the collection. An edit only rebuilds the list
		// from the data already held.
		if (oldID == 0)
			SystemTypes.getInstance().participants.requestFull(this);
		else
			requestSucceeded(SystemTypes.getInstance().participants);
		
		popStack();
	}
	
	public void saveFailed(boolean reLaunch)
	{
		// Relaunching keeps the entry on the stack so the editor can reopen it. Otherwise the
		// collection is reloaded and the entry is popped.
		if (reLaunch)
			reLaunchEditor(ParticipantEditorActivity.class);
		else
		{
			busy.showSpinner(true);
			SystemTypes.getInstance().participants.requestFull(this);
			popStack();
		}
	}
	
	public void requestSucceeded(CollectionBase collection)
	{
		super.requestSucceeded(collection);
		
		// Sorting before the list is built keeps row i and collection index i on the same profile,
		// which getParticipant(index) relies on in edit, delete and orphan marking.
		SystemTypes.getInstance().participants.sort();
					
		for (int i = 0; i < SystemTypes.getInstance().participants.size(); i++)
		{
			Participant part = SystemTypes.getInstance().participants.getParticipant(i);
			
			ArrayList<String> theList = new ArrayList<String>();
				
			theList.add(part.name);
			theList.add(String.valueOf(part.pin));
				
			list.add(theList);
		}

		listAdapter.notifyDataSetChanged();
		
		busy.showSpinner(false);

		refreshOrphans();
	}
	
    @Override
	public void requestFailed(CollectionBase collection, String message, String requestString)
	{
		super.requestFailed(collection, message, requestString);

		busy.showSpinner(false);
	}
    
    public void executeMenu(int id, int index, boolean isContext, MenuItem item)
	{
		switch (id)
		{
			case R.id.action_refresh:
				refreshParticipants();
				break;
				
			case R.id.action_add:
				// A new Participant has id 0, which saveSucceeded treats as an addition.
				stack.push(new Participant());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", "Add Participant");
				launchActivity(ParticipantEditorActivity.class, map);
				break;
				
			case R.id.action_edit:
				stack.push(SystemTypes.getInstance().participants.getParticipant(index));
				launchActivity(ParticipantEditorActivity.class);
				break;
			
			case R.id.action_sort_by_name:
				setSortOrder(0);
				break;
				
			case R.id.action_sort_by_pin:
				setSortOrder(1);
				break;
		}
		
		// Runs for every id, including those handled above.
		super.executeMenu(id, index, isContext, item);
	}
    
	public void findUsages(int index)
	{
		Participant part = SystemTypes.getInstance().participants.getParticipant(index);

		passParams(part.name, "Member Profile", "part\t", part.id);
	}

	public boolean isDeleteAllowed(int index)
	{
		Participant part = SystemTypes.getInstance().participants.getParticipant(index);
		
		return checkIfUsed(index, "Member Profile", part.name, "Member Profile", "part\t", part.id, "");
	}
	
	public void findOrphans()
	{
		for (int i = 0; i < SystemTypes.getInstance().participants.size(); i++)
		{
			Participant part = SystemTypes.getInstance().participants.getParticipant(i);
			
			// Grays the row when passParamsBool returns false for that profile. Row indexes match
			// collection indexes.
			if (!passParamsBool(part.name, "Member Profile", "part", part.id))
				setGray(i, true);
		}
		
		listAdapter.notifyDataSetChanged();
	}

	public void refreshParticipants()
	{
		busy.showSpinner(true);
		SystemTypes.getInstance().participants.requestFull(this);
	}
	
	/**
	 * Static so any PrerequisitesListener can reuse it. Each collection's clear(force) result is
	 * added to one task, and the task is then run.
	 */
	public static void executePrerequisites(PrerequisitesListener activity, boolean force)
	{
		PrerequisitesTask ptask = new PrerequisitesTask(activity);
		
		ptask.add(SystemTypes.getInstance().languages.clear(force));
		ptask.add(SystemTypes.getInstance().musicOnHold.clear(force));
		
		ptask.execute();
	}
	
	public void prerequisitesMet(boolean success)
	{
		// The participants are fetched whether or not the prerequisites succeeded.
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().participants, this);
	}

	public String getDeleteName(int index)
	{
		Participant part = SystemTypes.getInstance().participants.getParticipant(index);
		
		return part.name;
	}
	
	public void removeMember(int index)
	{
		Participant part = SystemTypes.getInstance().participants.getParticipant(index);

		deleteByID("delConferenceMember", "member", part.id);
	}
	
	public void memberSuccessfullyDeleted()
	{
		// deleteIndex must still hold the index of the deleted row. The list is then rebuilt from
		// the shortened collection.
		SystemTypes.getInstance().participants.delete(deleteIndex);
		
		showToast("Member Profile Successfully Deleted");
		
		requestSucceeded(SystemTypes.getInstance().participants);
	}
}
