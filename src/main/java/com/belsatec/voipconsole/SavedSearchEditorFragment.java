/*
 * Builds the preference screen for editing SavedSearchActivity.currentSearch and registers
 * validation for its two fields.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;

public class SavedSearchEditorFragment extends EditorFragment
{
	private EditTextPreference  textSearchName   = null,
				    			textSearchString = null;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (RestarterActivity.restart)
			return;
		
		// The name must be non-null and must not repeat another member's "name" in the searches
		// collection; the search string only has to be non-null.
		tester.addNullDuplicateField (SystemTypes.getInstance().searches, SavedSearchActivity.currentSearch, "Name", "textSearchName", "name");
		tester.addNullField (SavedSearchActivity.currentSearch, "Search String",  "textSearchString");
		
		addPreferencesFromResource (R.xml.saved_searches_preferences);
		textSearchName   = (EditTextPreference) findPreference ("textSearchName");
		textSearchString = (EditTextPreference) findPreference ("textSearchString");
		
		// Listeners are attached after the XML is loaded, because findPreference returns the views
		// created from it.
		textSearchName.setOnPreferenceChangeListener (this);
		textSearchString.setOnPreferenceChangeListener (this);
		SavedSearch search = SavedSearchActivity.currentSearch;
		// Summaries show the current values, passed through withNone.
		textSearchName.setSummary (withNone (search.name));
		textSearchString.setSummary (withNone (search.searchString));
	}
}
