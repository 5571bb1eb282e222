/*
 * Copies the current saved search to and from the preference keys that the editor fragment edits.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class SavedSearchEditorActivity extends EditorActivity
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (restart)
			return;
		setTitle ("Edit Saved Search");
		typeName = "Saved Search";
		createFragment (new SavedSearchEditorFragment());
	}

	protected void writePreferences (SharedPreferences.Editor preferences)
	{
		// The keys written here must match those read in readPreferences and used by
		// SavedSearchEditorFragment.
		SavedSearch search = SavedSearchActivity.currentSearch;
		
		preferences.putString ("textSearchName",  search.name);
		preferences.putString ("textSearchString",  search.searchString);
	}
	
	protected void readPreferences (SharedPreferences preferences)
	{
		SavedSearch search = SavedSearchActivity.currentSearch;
		
		// A missing key gives an empty string rather than null.
		search.name = preferences.getString ("textSearchName", "");
		search.searchString = preferences.getString ("textSearchString", "");
	}
}
