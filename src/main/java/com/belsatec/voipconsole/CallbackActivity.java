package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackActivity extends ViewActivity implements PrerequisitesListener {

	/**
	 * The top entry is the Callback being added or edited. Editors read it with peek, and
	 * saveSucceeded and saveFailed pop it.
	 */
	public static GenericStack<Callback> stack = new GenericStack<Callback>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);

      if (RestarterActivity.restart)
    	  return;

      setContentView(R.layout.activity_item_list);

	  this.collection = SystemTypes.getInstance().callbacks;

	  elementType = 20;
	  menuID = R.menu.collection_with_sort;
	  contextMenuID = R.menu.standard_context;
	  errorName = "Callback";
	  createListView(R.id.listServers);

	  setTitle("Callbacks");
	  requestSucceeded(SystemTypes.getInstance().callbacks);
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
		stack.peek().saveToServer(caller, true, null, true);
	}

	@Override
	public void findUsages(int member)
	{
		Callback callback = SystemTypes.getInstance().callbacks.getCallback(member);

		passParams(callback.name, "Callback", "cb", callback.id);
	}

	@Override
	public boolean isDeleteAllowed(int member)
	{
		Callback callback = SystemTypes.getInstance().callbacks.getCallback(member);
		return checkIfUsed(member, "Callback", callback.name, "Callback", "cb", callback.id, "");
	}

	@Override
	public void findOrphans()
	{
		for (int i = 0; i < SystemTypes.getInstance().callbacks.size(); i ++)
		{
			Callback callback = SystemTypes.getInstance().callbacks.getCallback(i);
			if (!this.passParamsBool(callback.name, "Callback", "cb", callback.id))
				setGray(i, true);
		}

		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void saveSucceeded(JSONObject returned)
	{
		// The id before saving. 0 means this save was an add.
		int idLast = stack.peek().id;
		String msgAction = "Saved";

		try
		{
			// setCallback returns the id under "callback". If that read fails, the callback is not
			// added to the collection.
			stack.peek().id = returned.getInt("callback");

			if (idLast == 0)
			{
				msgAction = "Added";

				SystemTypes.getInstance().callbacks.addMember(stack.peek());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		showToast("Callback Successfully "+msgAction);

		// A new callback triggers a full reload from the server. An edit just rebuilds the list
		// from memory.
		if (idLast == 0)
			SystemTypes.getInstance().callbacks.requestFull(this);
		else
			requestSucceeded(SystemTypes.getInstance().callbacks);

		popStack();
	}

	@Override
	public void saveFailed(boolean returnToEditor)
	{
		// returnToEditor reopens the editor on the same stack entry. Otherwise the entry is dropped
		// and the list reloaded.
		if (returnToEditor)
			reLaunchEditor(CallbackEditorActivity.class);
		else
		{
			busy.showSpinner(true);
			SystemTypes.getInstance().callbacks.requestFull(this);
			popStack();
		}
	}

	@Override
	public void requestSucceeded(CollectionBase collection)
	{
	    super.requestSucceeded(collection);

	    // Sorting before the rows are built keeps row i matched to getCallback(i), which the
	    // position-based menu actions rely on.
	    SystemTypes.getInstance().callbacks.sort();

		for (int i = 0; i < SystemTypes.getInstance().callbacks.size(); i ++)
		{
			Callback callback = SystemTypes.getInstance().callbacks.getCallback(i);
			ArrayList<String> row = new ArrayList<String>();

			row.add(callback.name);
			row.add(callback.number.getNumber());

			list.add(row);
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
			refreshCallbacks();
			break;
		case R.id.action_add:
			// Pushed before launching, because the editor reads the stack top on creation.
			stack.push(new Callback());
			HashMap<String,String> extras = new HashMap<String,String>();
			extras.put("title", "Add Callback");
			launchActivity(CallbackEditorActivity.class, extras);
			break;
		case R.id.action_edit:
			stack.push(SystemTypes.getInstance().callbacks.getCallback(position));
			launchActivity(CallbackEditorActivity.class);
			break;
		case R.id.action_sort_by_name:
			setSortOrder(0);
			break;
		case R.id.action_sort_by_number:
			setSortOrder(1);
			break;
	  }

	  // Runs for every menu id, including those handled above.
	  super.executeMenu(id, position, fromContext, item);
	}

	public void refreshCallbacks()
	{
		busy.showSpinner(true);
	    SystemTypes.getInstance().callbacks.requestFull(this);
	}

	@Override
	public void prerequisitesMet(boolean success)
	{
		// we have all the basic types we need...
		SystemTypes.getInstance().getObject(SystemTypes.getInstance().callbacks, this);
	}

	@Override
	public String getDeleteName(int index)
	{
		return SystemTypes.getInstance().callbacks.getCallback(index).name;
	}

	@Override
	public void removeMember(int index)
	{
		deleteByID("delCallback", "callback", SystemTypes.getInstance().callbacks.getCallback(index).id);
	}

	@Override
	public void memberSuccessfullyDeleted()
	{
		// The list is rebuilt afterwards, since positions after the deleted index shift down by
		// one.
		SystemTypes.getInstance().callbacks.delete(deleteIndex);
		showToast("Callback Successfully Deleted");

		// reload - index may have changed
		requestSucceeded(SystemTypes.getInstance().callbacks);
	}
}
