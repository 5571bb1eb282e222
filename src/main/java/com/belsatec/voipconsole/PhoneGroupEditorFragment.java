/*
 * Builds the preference screen for the shared current phonebook group: it registers the name key
 * with the tester, loads the group preferences and extensions, wires the name field and a usage
 * finder, then applies write restrictions.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

public class PhoneGroupEditorFragment extends EditorFragment
{
	private EditTextPreference textGroupName=null;
	
	@Override public void onCreate(Bundle map)
	{
		super.onCreate(map);
		
		if(RestarterActivity.restart)
			return;
		
		PhoneGroup grp = PhoneGroupActivity.currentPhoneGroup;
		
		tester.addNullDuplicateField(
				SystemTypes.getInstance().phoneGroup,PhoneGroupActivity.currentPhoneGroup,
				"Name",grp.addExt("textGroupName"),"name");				
		
		addPreferencesFromResource(R.xml.phone_group_preferences);
		addExtensions(grp);
		
		// The same category value goes to createFinder and disableWriteIfNeeded, so the two calls
		// must stay in step.
		int category=30;
		
		createFinder(category,grp);			
		
		textGroupName=(EditTextPreference)findPreference(grp.addExt("textGroupName"));
		textGroupName.setOnPreferenceChangeListener(this);
		textGroupName.setSummary(withNone(grp.name));
		
		prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {@Override public boolean onPreferenceClick(Preference preference)
                  {
				        // Passes the field's text at click time together with the group id and the
				        // "phg" tag, so a renamed group is searched under its current name.
				        launchFinder(textGroupName.getText(),"Phonebook Group","phg",PhoneGroupActivity.currentPhoneGroup.id);
				        return(true);
                  }});
        
        disableWriteIfNeeded(category);
	}
}
