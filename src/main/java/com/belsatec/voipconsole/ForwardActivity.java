/*
 * Lists the system's forwards and drives adding, editing, deleting and usage lookups for them. The
 * static stack passes the forward being worked on to ForwardEditorActivity and
 * ForwardEditorFragment. Add and edit push onto it before launching the editor. Each save or
 * failed save ends by popping it. Whenever the collection changes, requestSucceeded rebuilds the
 * rows sorted, with name and number columns. Element type 19 is the same code the editor fragment
 * passes to its usage finder and write check.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardActivity extends ViewActivity implements PrerequisitesListener {

	/**
	 * Shared with the editor screens, which read the forward to edit with peek(); each push here
	 * needs a matching pop once the save finishes.
	 */
	public static GenericStack<Forward> stack = new GenericStack<Forward>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
      
      // A restarting activity skips all setup.
      if (RestarterActivity.restart)
    	  return;

      setContentView(R.layout.activity_item_list);

	  this.collection = SystemTypes.getInstance().forwards;
      
	  elementType = 19;
	  menuID = R.menu.collection_with_sort;
	  contextMenuID = R.menu.standard_context;
	  errorName = "Forward";
	  createListView(R.id.listServers);

	  setTitle("Forwards");
	  // Fills the list at once from whatever the forwards collection already holds.
	  requestSucceeded(SystemTypes.getInstance().forwards);
	}

	@Override
	public void popStack() 
	{
		stack.pop();
	}
	
	@Override
	public BaseAdapter createAdapter(int rowLayout) {
		return new ItemListAdapter(this, list);
	}    
	
	@Override
	protected void saveChanges()
	{
		saveChangesStatic(this);
	}
	
	public static void saveChangesStatic(ViewActivity caller)
	{
		// Always saves as an add request and runs the queued save tasks at once.
		stack.peek().saveToServer(caller ,true, null, true);
	}

	@Override
	public void findUsages(int member) 
	{
		Forward forward = SystemTypes.getInstance().forwards.getForward(member);
		
		// Looks up where this forward is used, by its name, the "fwd" short form and its id.
		passParams(forward.name, "Call Forwarding", "fwd", forward.id);		
	}

	@Override
	public boolean isDeleteAllowed(int member) 
	{
		Forward forward = SystemTypes.getInstance().forwards.getForward(member);
		// Deletion is allowed only after checking whether any other object refers to this forward.
		return checkIfUsed(member, "Call Forwarding", forward.name, "Call Forwarding", "fwd", forward.id, "");
	}

	@Override
	public void findOrphans()
	{
		for (int i = 0; i < SystemTypes.getInstance().forwards.size(); i ++)
		{
			Forward forward = SystemTypes.getInstance().forwards.getForward(i);
			// Forwards that nothing refers to are shown grayed out.
			if (!this.passParamsBool(forward.name, "Call Forwarding", "fwd", forward.id))
				setGray(i, true);
		}
		
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void saveSucceeded(JSONObject returned)
	{
		// The id before saving tells the cases apart: 0 means the forward was just added, anything
		// else an existing one was updated.
		int idLast = stack.peek().id;
		String msgAction = "Saved";

		try
		{
			stack.peek().id = returned.getInt("Forwarding");
			
			if (idLast == 0)
			{
				msgAction = "Added";

				// Only a new forward is added to the collection, and its id is taken from the
				// server's reply.
				SystemTypes.getInstance().forwards.addMember(stack.peek());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		showToast("Forward Successfully "+msgAction);
		
		// After an add, the full list is fetched again from the server; after an update, the rows
		// are only rebuilt from the local collection.
		if (idLast == 0)
			SystemTypes.getInstance().forwards.requestFull(this);
		else
			requestSucceeded(SystemTypes.getInstance().forwards);
		
		popStack();		
	}

	@Override
	public void saveFailed(boolean tryAgain)
	{
		// With tryAgain the editor reopens on the same stacked forward, so the stack is not
		// popped; otherwise the list is reloaded and the edit dropped.
		if (tryAgain)
			reLaunchEditor(ForwardEditorActivity.class);
		else
		{
			busy.showSpinner(true);
			SystemTypes.getInstance().forwards.requestFull(this);
			popStack();
		}
	}
	
	@Override
	public void requestSucceeded(CollectionBase collection)
	{	
	    super.requestSucceeded(collection);
  	
	    // Sorting first makes the row order follow the collection's current sort order, so row
	    // positions match collection indexes for edit and delete.
	    SystemTypes.getInstance().forwards.sort();
	    
		for (int i = 0; i < SystemTypes.getInstance().forwards.size(); i ++)
		{
			Forward forward = SystemTypes.getInstance().forwards.getForward(i);
			ArrayList<String> field = new ArrayList<String>();

			field.add(forward.name);
			field.add(forward.number.getNumber());
			
			list.add(field);
		}
		
		listAdapter.notifyDataSetChanged();	
		busy.showSpinner(false);
		refreshOrphans();
	}
	
	@Override
	public void executeMenu(int id, int position, boolean fromContext, MenuItem item)
	{
 
	  switch (id)
	  {
		case R.id.action_refresh:
			refreshForwards();
			break;
		case R.id.action_add:
			// A new Forward has id 0, which saveSucceeded later uses to report "Added".
			stack.push(new Forward());
			HashMap<String,String> extras = new HashMap<String,String>();
			extras.put("title", "Add Forward");
			launchActivity(ForwardEditorActivity.class, extras);
			break;
		case R.id.action_edit:
			stack.push(SystemTypes.getInstance().forwards.getForward(position));
			launchActivity(ForwardEditorActivity.class);
			break;
		case R.id.action_sort_by_name:
			setSortOrder(0);
			break;
		case R.id.action_sort_by_number:
			setSortOrder(1);
			break;
	  }

	  // Every menu id is also passed on to the base class, including the ones handled above.
	  super.executeMenu(id, position, fromContext, item);
	}
	
	public void refreshForwards()
	{
		busy.showSpinner(true);
	    SystemTypes.getInstance().forwards.requestFull(this);		
	}
	
	@Override
	public void prerequisitesMet(boolean success)
	{
		// we have all the basic types we need...
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().forwards, this);
	}

	@Override
	public String getDeleteName(int index) 
	{
		return SystemTypes.getInstance().forwards.getForward(index).name;
	}

	@Override
	public void removeMember(int index) 
	{
		deleteByID("delForwarding", "forwarding", SystemTypes.getInstance().forwards.getForward(index).id);
	}

	@Override
	public void memberSuccessfullyDeleted()
	{
		// deleteIndex is the row chosen for deletion; the rows are rebuilt afterwards because the
		// later indexes shift down by one.
		SystemTypes.getInstance().forwards.delete(deleteIndex);
		showToast("Forward Successfully Deleted");

		// reload - index may have changed
		requestSucceeded(SystemTypes.getInstance().forwards);
	}
}
