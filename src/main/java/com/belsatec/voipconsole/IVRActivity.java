/*
 * Lists the IVRs of the shared IVR collection and hands adding and editing to IVREditorActivity
 * through the static stack. The IVR being edited is pushed before the editor opens, the stack top
 * is what gets saved, and it is popped after a save succeeds or fails without reopening. A fresh
 * start loads prerequisite collections and then the IVR list, and requestSucceeded rebuilds the
 * rows after each load, save or delete.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IVRActivity extends ViewActivity implements PrerequisitesListener
{
	/**
	 * The editor activity and fragment read the IVR being edited through peek on this stack.
	 */
	public static GenericStack<IVR> stack = new GenericStack<IVR>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (RestarterActivity.restart)
			return;
		
		setContentView(R.layout.activity_item_list);
		
		collection = SystemTypes.getInstance().ivrs;
		elementType = 25;
		SystemTypes.getInstance().ivrs.setSortOrder(0);
		menuID = R.menu.ivr;
		contextMenuID = R.menu.standard_context;
		errorName = "IVR";

		createListView(R.id.listServers);
		setTitle("IVRs");
		
		// Only a fresh start fetches from the server; a recreated activity redraws from the
		// collection already in memory.
		if (savedInstanceState == null)
		{
			busy.showSpinnerWithDim(true, 0.0f);
			
	    	// No listener is passed here, and the IVR list is requested right away rather than
	    	// after the prerequisites finish.
	    	executePrerequisites(null, false);

			SystemTypes.getInstance().getObject(SystemTypes.getInstance().ivrs, this);
		}
		else
		{
			requestSucceeded(SystemTypes.getInstance().ivrs);
		}
	}
	
	@Override
	protected void popStack()
	{
		stack.pop();
	}
	
	@Override
	public BaseAdapter createAdapter(int rowLayout)
	{
		return new ItemListAdapter(this, list);
	}
	
	@Override
	protected void saveChanges()
	{
		saveChangesStatic(this);
	}
	
	public static void saveChangesStatic(ViewActivity activity)
	{
		// Saves the stack top with a spinner and runs the save tasks immediately.
		stack.peek().saveToServer(activity, true, null, true);
	}
		
	@Override
	public void findUsages(int index)
	{
		IVR ivr = SystemTypes.getInstance().ivrs.getIVR(index);

		passParams(ivr.name, "IVR", "ivr", ivr.id);
	}

	@Override
	public boolean isDeleteAllowed(int index)
	{
		IVR ivr = SystemTypes.getInstance().ivrs.getIVR(index);

		return checkIfUsed(index, "IVR", ivr.name, "IVR", "ivr", ivr.id, "");
	}
	
	@Override
	public void findOrphans()
	{
		// Each IVR for which passParamsBool returns false is grayed; the list is redrawn once at
		// the end.
		for (int i = 0; i < SystemTypes.getInstance().ivrs.size(); i++)
		{
			IVR ivr = SystemTypes.getInstance().ivrs.getIVR(i);
			
			if (!passParamsBool(ivr.name, "VIR", "ivr", ivr.id))
				setGray(i, true);
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void saveSucceeded(JSONObject returnData)
	{		
		// Read before the id is overwritten. An old id of 0 marks a new IVR, which is added to the
		// collection and triggers a full reload, while an edited IVR only needs a redraw.
		int oldID = stack.peek().id;
		
		String action = "Saved";
		
		try
		{
			stack.peek().id = returnData.getInt("IVRing");

			if (oldID == 0)
			{
				action = "Added";
				SystemTypes.getInstance().ivrs.addMember(stack.peek());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		showToast("IVR Successfully " + action);

		// refresh
		if (oldID == 0)
			SystemTypes.getInstance().ivrs.requestFull(this);
		else
			requestSucceeded(SystemTypes.getInstance().ivrs);

		popStack();
		
	}
	
	@Override
	public void saveFailed(boolean reOpen)
	{
		// Reopening keeps the stack so the editor shows the same IVR again. Otherwise the list is
		// reloaded and the entry is popped.
		if (reOpen)
			reLaunchEditor(IVREditorActivity.class);
		else
		{
			busy.showSpinner(true);
			SystemTypes.getInstance().ivrs.requestFull(this);
			popStack();
		}
	}
	
	@Override
	public void requestSucceeded(CollectionBase collection)
	{
		super.requestSucceeded(collection);
		
		// Rows follow the sorted collection order: each row holds the name and an empty second
		// column.
		SystemTypes.getInstance().ivrs.sort();
		
		for (int i = 0; i < SystemTypes.getInstance().ivrs.size(); i++)
		{
			IVR ivr = SystemTypes.getInstance().ivrs.getIVR(i);
			
			ArrayList<String> prop = new ArrayList<String>();
			prop.add(ivr.name);
			prop.add("");
			
			list.add(prop);
		}

		listAdapter.notifyDataSetChanged();
		
		busy.showSpinner(false);
	}
	
	@Override
	public void executeMenu(int id, int index, boolean inContextMenu, MenuItem item)
	{
		switch (id)
		{
			case R.id.action_add:
			case R.id.action_add2:
			{
				// A new IVR has id 0, which is how saveSucceeded recognises it as an addition.
				stack.push(new IVR());

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("title", "Add IVR");
				
				launchActivity(IVREditorActivity.class, params);

			} break;
			case R.id.action_edit:
			{
				// Pushes the collection's own object, so edits apply directly to the listed IVR.
				stack.push(SystemTypes.getInstance().ivrs.getIVR(index));
				launchActivity(IVREditorActivity.class);
			} break;
			case R.id.action_refresh:
			{
				refreshIVRs();
			} break;
		}
    	
		// Runs for every id, including those handled above.
		super.executeMenu(id, index, inContextMenu, item);
	}
	
    /** Called when the refresh menu item is selected */
    public void refreshIVRs() {
    	busy.showSpinner(true);
    	
    	// Forces every prerequisite clear; prerequisitesMet then refetches the IVR list.
    	executePrerequisites(this, true);
    }
    
    @Override
    public void prerequisitesMet(boolean successful)
    {
    	SystemTypes.getInstance().getObject(SystemTypes.getInstance().ivrs, this);
    }
	
	@Override
	public String getDeleteName(int index)
	{
		IVR ivr = SystemTypes.getInstance().ivrs.getIVR(index);
		
		return ivr.name;
	}
	
	@Override
	public void removeMember(int index)
	{
		IVR ivr = SystemTypes.getInstance().ivrs.getIVR(index);
		
		deleteByID("delIVR", "ivr", ivr.id);
	}
	
	@Override
	public void memberSuccessfullyDeleted()
	{
		// deleteIndex is the row chosen for deletion; the list is redrawn afterwards.
		SystemTypes.getInstance().ivrs.delete(deleteIndex);
		
		showToast("IVR Successfully Deleted");
		
		requestSucceeded(SystemTypes.getInstance().ivrs);
	}
	
    /**
     * Puts the clear(force) results of fifteen collections into one task and runs it, with the
     * listener handed to the task.
     */
    public static void executePrerequisites(PrerequisitesListener listener, boolean force)
    {
    	PrerequisitesTask task = new PrerequisitesTask(listener);
    	
    	task.add(SystemTypes.getInstance().ivrs.clear(force));
    	task.add(SystemTypes.getInstance().subAccounts.clear(force));
    	task.add(SystemTypes.getInstance().ringGroups.clear(force));
    	task.add(SystemTypes.getInstance().routes.clear(force));
    	task.add(SystemTypes.getInstance().dids.clear(force));
    	task.add(SystemTypes.getInstance().voicemails.clear(force));
    	task.add(SystemTypes.getInstance().disas.clear(force));
    	task.add(SystemTypes.getInstance().callbacks.clear(force));
    	task.add(SystemTypes.getInstance().recordings.clear(force));
    	task.add(SystemTypes.getInstance().uris.clear(force));
    	task.add(SystemTypes.getInstance().forwards.clear(force));
    	task.add(SystemTypes.getInstance().conditions.clear(force));
    	task.add(SystemTypes.getInstance().queues.clear(force));
    	task.add(SystemTypes.getInstance().languages.clear(force));
    	task.add(SystemTypes.getInstance().vmSetups.clear(force));
    	
    	task.execute();
    }
}
