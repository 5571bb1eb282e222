/*
 * Keeps saved searches in shared preferences under the "SavedSearches" key as a set of
 * "name~search" strings. The constructor parses that set into SavedSearch members, and
 * saveSearches writes all members back. Because the store is a set, members with the same name and
 * search string collapse into one entry when saved.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SavedSearchCollection extends CollectionBase 
{
	public SavedSearchCollection()
	{
		super("");
		useKey = true;
		sortOrder = 0;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (OS.appContext);
		Set<String> searchList = preferences.getStringSet ("SavedSearches", null);
		if (searchList != null)
		{
			Set<String> synchronizedSet = Collections.synchronizedSet (searchList);
			// Set order is not kept, so members load in arbitrary order until sorted.
			for (String searchItem: synchronizedSet)
				addMember (new SavedSearch (searchItem));
		}
	}
	
	@Override
	public CollectionBase internalClear()
	{
		return super.internalClear();
	}
	
	// called when a search term is added, deleted, or has its name or search string modified
	public void saveSearches()
	{
		Set<String> searchList = new HashSet<String>();
		
		for (int x = 0;  x < members.size();  x++)
			searchList.add (members.get (x).toString());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (OS.appContext);

		// The old key is removed and committed before the new set is written in a second commit.
		preferences.edit().remove ("SavedSearches").commit();
		preferences.edit().putStringSet ("SavedSearches", searchList).commit();
	}
	
	public SavedSearch getSavedSearch (int index) 
	{
		return (SavedSearch) members.get (index);
	}
	
	public boolean isDuplicateName (SavedSearch newSearch, SavedSearch currentSearch)
	{
		// The first case-insensitive name match decides. It is a duplicate only if that member is
		// not the search being edited, so renaming "Home" to "home" on itself is allowed.
		for (int x = 0;  x < members.size();  x++)
			if (getSavedSearch(x).name.compareToIgnoreCase (newSearch.name) == 0)
			{
				if (getSavedSearch(x) != currentSearch)
					return true;
				else
					return false;
			}
		return false;
	}
}
