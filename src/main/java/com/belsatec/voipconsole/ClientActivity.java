/*
 * Shows the client list and acts as the hub for the client screens. It fills the shared client
 * collection held by the SystemTypes singleton, builds one row per client, and turns menu taps
 * into screen launches. Before opening the editor, balance, transactions or call log screen, it
 * pushes the chosen Client onto the static stack. Those screens read the top of the stack with
 * peek, and the editor reaches back through getInstance. Results come back through callbacks:
 * prerequisitesMet, requestSucceeded, saveSucceeded, saveFailed and memberSuccessfullyDeleted.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientActivity extends ViewActivity implements PrerequisitesListener
{	
	/**
	 * Shared with ClientEditorActivity and ClientEditorFragment, which always work on
	 * stack.peek(). Each action in this class that opens another client screen pushes first, so
	 * the top of the stack is the client that screen shows.
	 */
	public static GenericStack<Client> stack = new GenericStack<Client> ();
	
	/**
	 * Set in onCreate and read by ClientEditorActivity through getInstance to launch detail
	 * screens. It stays null until onCreate gets past the restart check, and becomes null again
	 * after clearInstance.
	 */
	private static ClientActivity instance = null;
	
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// Returns during a restart before instance, the layout or the list are set up.
		if (RestarterActivity.restart) return;
		
		instance = this;
		
	    setContentView(R.layout.activity_item_list);
	    
	    collection = SystemTypes.getInstance ().clients;
	    
	    elementType = 31;
	    menuID = R.menu.clients;
	    contextMenuID = R.menu.clients_context;
	    errorName = "Client";
	    
	    createListView (R.id.listServers);

	    setTitle ("Clients");
	    
	    // On a fresh start it shows the spinner, starts the prerequisites with no listener and no
	    // forced reload, then requests the clients with this as the callback. On recreation it
	    // only rebuilds the rows from the collection already in memory.
	    if (savedInstanceState == null)
	    {
	    	busy.showSpinner (true);
	    	
	    	ClientActivity.executePrerequisites (null, false);

	    	SystemTypes.getInstance ().getObject (SystemTypes.getInstance ().clients, this);
	    }
	    else requestSucceeded (SystemTypes.getInstance ().clients);
	}
	
	public BaseAdapter createAdapter (int rowLayout)
	{
		return new ItemListAdapter (this, list);
	}
	
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);
	    
		// Hides the client log action when getRights(5) returns 0. findItem can return null when
		// the inflated menu lacks that item, which is why the result is checked.
		if (SystemTypes.getInstance ().rights.getRights (5) == 0)
	    {
	    	MenuItem item = menu.findItem (R.id.action_client_log);
	    	if (item != null) item.setVisible (false);
	    }
	}
	
	public void findUsages (int index)
	{
		Client client = SystemTypes.getInstance ().clients.getClient (index);
		
		passParams (client.name, "Client", "client", client.id);
	}

	/**
	 * Batches the client collection and its lookup collections into one PrerequisitesTask. Entries
	 * passed through clear(forceReload) are added as the value clear returns. Countries and
	 * balanceManagement are added as they are, so forceReload never clears them. The listener gets
	 * prerequisitesMet; onCreate passes null and so gets no callback.
	 */
	public static void executePrerequisites (PrerequisitesListener listener, boolean forceReload)
	{
		PrerequisitesTask task = new PrerequisitesTask (listener);

		task.add (SystemTypes.getInstance ().clients.clear (forceReload));
		task.add (SystemTypes.getInstance ().countries);
		task.add (SystemTypes.getInstance ().balanceManagement);
		task.add (SystemTypes.getInstance ().protocols.clear (forceReload));
		task.add (SystemTypes.getInstance ().authTypes.clear (forceReload));
		task.add (SystemTypes.getInstance ().deviceTypes.clear (forceReload));
		task.add (SystemTypes.getInstance ().routes.clear (forceReload));
		task.add (SystemTypes.getInstance ().musicOnHold.clear (forceReload));
		task.add (SystemTypes.getInstance ().voicemails.clear (forceReload));
		task.add (SystemTypes.getInstance ().codecs.clear (forceReload));
		task.add (SystemTypes.getInstance ().dtmfModes.clear (forceReload));
		task.add (SystemTypes.getInstance ().nat.clear (forceReload));
		task.execute ();
	}
	
	protected void saveChanges ()
	{
		stack.peek ().saveToServer (this, true);
	}
	
	public void saveSucceeded (JSONObject result)
	{
		String verb = "Saved";
		// An old id of 0 marks a client that has not been saved yet, and the server's id is read
		// from the "client" key. Example: a new client with id 0 and the result {"client":57} gets
		// id 57, is added to the collection, shows "Added", and the whole list is reloaded. An
		// existing client with id 12 shows "Saved" and only the rows are rebuilt. If getInt
		// throws, the id is left as it was, but old still chooses between reload and rebuild.
		int old = stack.peek ().id;
		
		try
		{
			stack.peek ().id = result.getInt ("client");
			
			if (old == 0)
			{
				verb = "Added";
				
				SystemTypes.getInstance ().clients.addMember (stack.peek ());
			}
		}
		catch (JSONException ex)
		{
		}
		
		showToast ("Client Successfully " + verb);

		if (old == 0) SystemTypes.getInstance ().clients.requestFull (this);
		else requestSucceeded (SystemTypes.getInstance ().clients);
	}
	
	/**
	 * returnToEditor reopens the editor on the same stacked client. Otherwise the whole list is
	 * reloaded.
	 */
	public void saveFailed (boolean returnToEditor)
	{
		if (returnToEditor) reLaunchEditor (ClientEditorActivity.class);
		else
		{
			busy.showSpinner (true);
			SystemTypes.getInstance ().clients.requestFull (this);
		}
	}

	public void requestSucceeded (CollectionBase collection)
	{
		super.requestSucceeded (collection);
		
		// Sorting before building keeps row j in line with getClient(j). findUsages, removeMember,
		// getDeleteName, findOrphans and the menu positions all index the collection that way.
		SystemTypes.getInstance ().clients.sort ();
		
		for (int j = 0; j < SystemTypes.getInstance ().clients.size (); j++)
		{
			Client client = SystemTypes.getInstance ().clients.getClient (j);
			
			ArrayList<String> entry = new ArrayList<String> ();
			
			// Each row holds the full name first and the id as text second.
			entry.add (client.fullName ());
			entry.add (Integer.toString (client.id));
			
			list.add (entry);
		}
 
		listAdapter.notifyDataSetChanged ();
		
		busy.showSpinner (false);
	}
	
	/**
	 * Every case still falls through to super.executeMenu.
	 */
	public void executeMenu (int id, int position, boolean context, MenuItem item)
	{
		switch (id)
		{
			case R.id.action_add:
				// A fresh Client is pushed for Add; saveSucceeded later treats its id of 0 as a
				// new client.
				stack.push (new Client ());
				
				HashMap<String, String> map = new HashMap<String, String> ();
				
				map.put ("title", "Add Client");
				
				launchActivity (ClientEditorActivity.class, map);
				break;
			case R.id.action_edit:
				stack.push (SystemTypes.getInstance ().clients.getClient (position));
		
				super.launchActivity (ClientEditorActivity.class);
				break;
			case R.id.action_sort_by_id:
				// Sort order 1 sorts by id and 0 sorts by name, as the case labels show; the next
				// requestSucceeded applies it through sort.
				setSortOrder (1);
				break;
			case R.id.action_sort_by_name:
				setSortOrder (0);
				break;
			case R.id.action_refresh:
				refreshClients ();
				break;
			case R.id.action_balance_summary:
				stack.push (SystemTypes.getInstance ().clients.getClient (position));
				launchActivity (AccountBalanceActivity.class, ClientActivity.stack.peek ().getExtras ());
				break;
			case R.id.action_transactions:
				stack.push (SystemTypes.getInstance ().clients.getClient (position));
				launchActivity (TransactionActivity.class, ClientActivity.stack.peek ().getExtras ());
				break;
			case R.id.action_client_log:
				stack.push (SystemTypes.getInstance ().clients.getClient (position));
				launchActivity (CallListActivity.class, ClientActivity.stack.peek ().getExtras ());
				break;
		}
		
		super.executeMenu (id, position, context, item);
	}
  
	public void refreshClients ()
	{
		busy.showSpinner (true);
		// Forces the listed collections to reload; prerequisitesMet then requests the clients
		// again.
		ClientActivity.executePrerequisites (this, true);
	}
	
	public void prerequisitesMet (boolean success)
	{
		// Requests the clients whatever the success flag is, so a failed prerequisite still
		// triggers a client reload.
		SystemTypes.getInstance ().getObject (SystemTypes.getInstance ().clients, this);
	}
	
	public String getDeleteName (int index)
	{
		return SystemTypes.getInstance ().clients.getClient (index).fullName ();
	}
	
	public void removeMember (int index)
	{
		deleteByID ("delClient", "client", SystemTypes.getInstance ().clients.getClient (index).id);
	}
	
	@Override
	public void memberSuccessfullyDeleted ()
	{
		// deleteIndex belongs to the base class; after the collection removes that client, the
		// rows are rebuilt from it.
		SystemTypes.getInstance ().clients.delete (deleteIndex);
		showToast ("Client Successfully Deleted");
		
		requestSucceeded (SystemTypes.getInstance ().clients);
	}
	
	public void findOrphans ()
	{
		for (int j = 0; j < SystemTypes.getInstance ().clients.size (); j++)
		{
			Client client = SystemTypes.getInstance ().clients.getClient (j);

			// Grays each row whose client passParamsBool reports as not found. Row j matches
			// client j because both follow the same sorted order.
			boolean found = passParamsBool (client.fullName (), "Client", "client", client.id);

			if (!found) setGray (j, true);
		}

		listAdapter.notifyDataSetChanged ();
	}
	
	public static void clearInstance ()
	{
		instance = null;
	}
	
	public static ClientActivity getInstance ()
	{
		return instance;
	}
}
