/*
 * Lists saved searches and routes add, edit and delete to the editor or the collection. The static
 * currentSearch passes the selected search to the editor screens, so it must be set before they
 * are launched. Each save or delete writes to preferences and then replaces the global collection
 * with a fresh one read back from preferences, and the list is rebuilt from it.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SavedSearchActivity extends ViewActivity 
{
	/**
	 * Shared with SavedSearchEditorActivity and SavedSearchEditorFragment, which read and write
	 * this object directly.
	 */
	public static SavedSearch currentSearch;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate (savedInstanceState);
		
		// Setup stops right after the base onCreate when the app is restarting.
		if (RestarterActivity.restart)
			return;
		
		setContentView (R.layout.activity_item_list);
		collection = SystemTypes.getInstance().searches;
		menuID = R.menu.add_only;
		contextMenuID = R.menu.standard_context;
		errorName = "Saved Search";
		createListView (R.id.listServers);
		listView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			public void onItemClick (AdapterView<?> adaptView, View vw, int index, long id)
			{
				currentSearch = SystemTypes.getInstance().searches.getSavedSearch  (index);
				launchActivity (SavedSearchEditorActivity.class);
			}
		});
		
		setTitle ("Saved Searches");
		requestSucceeded (SystemTypes.getInstance().searches);
	}

	@Override
	public BaseAdapter createAdapter (int layout)
	{
		return new ItemListAdapter (this, list);
	}
	
	protected void saveChanges()
		{
			currentSearch.saveToServer (this, true, null, true);
			// A new collection rereads shared preferences, so the list shows exactly what was
			// stored.
			SystemTypes.getInstance().searches = new SavedSearchCollection();	// reload from preferences
			showToast ("Saved Searches Successfully Saved");
			requestSucceeded (SystemTypes.getInstance().searches);
		}

	public void saveFailed (boolean returnToEditor)
	{
		// On failure, either reopen the editor or show the spinner and request the whole
		// collection again.
		if (returnToEditor)
			reLaunchEditor (SavedSearchActivity.class);
		else
		{
			busy.showSpinner (true);
			SystemTypes.getInstance().searches.requestFull (this);
		}
	}
	
	@Override
	public void requestSucceeded (CollectionBase collection)
	{
		super.requestSucceeded (collection);
		
		// Rows are built from the global searches collection after sorting, each with the name and
		// an empty second column.
		collection.sort();
		for  (int i = 0;  i < SystemTypes.getInstance().searches.size();  i++)
		{
			SavedSearch search = SystemTypes.getInstance().searches.getSavedSearch (i);
			ArrayList<String> line = new ArrayList<String>();
			line.add (search.name);
			line.add ("");
			list.add  (line);
		}
		
		listAdapter.notifyDataSetChanged();
		busy.showSpinner (false);
	}
	
	public void executeMenu (int action, int position, boolean contextMenu, MenuItem item)
	{
		switch (action)
	    {
			case R.id.action_add:
				// Adding is refused once three searches exist, unless the two version values
				// match.
				if (!Values.ver.equals (Values.vrr) && SystemTypes.getInstance().searches.size() >= 3)
				{
					Alerts.ok ("The free version of VoIP.ms Console allows only for the creation of 3 Saved Searches.", "Maximum Saved Searches Reached", this);
					return;
				} else
				{
					// A new search has id 0, so saveToServer will add it to the collection.
					currentSearch = new SavedSearch();
					HashMap<String,String> params = new HashMap<String,String>();
					params.put ("title",  "Add Saved Search");
					launchActivity (SavedSearchEditorActivity.class, params);
				}
				break;
			case R.id.action_edit:
				currentSearch = SystemTypes.getInstance().searches.getSavedSearch (position);
				launchActivity (SavedSearchEditorActivity.class);
				break;
	    }
		super.executeMenu (action, position, contextMenu, item);
	}
	
	@Override
	public String getDeleteName (int index)
	{
		SavedSearch search = SystemTypes.getInstance().searches.getSavedSearch (index);
		return search.name;
	}
	
	@Override
	public void removeMember (int index)
	{
		getDeleteName (index);
		// The index is the list position, which matches the collection order because rows are
		// built in that order.
		SystemTypes.getInstance().searches.delete (index);
		SystemTypes.getInstance().searches.saveSearches();
		showToast ("Saved Search Successfully Deleted");
		SystemTypes.getInstance().searches = new SavedSearchCollection();		// reload from preferences
		requestSucceeded (SystemTypes.getInstance().searches);
	}
	
	public void saveSucceeded (JSONObject object)
	{}
}
