/*
 * Edits the phonebook group held in PhoneGroupActivity.currentPhoneGroup, showing the group editor
 * fragment and moving the group's name between that shared object and preferences.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class PhoneGroupEditorActivity extends EditorActivity
{
	@Override public void onCreate(Bundle map)
	{
		super.onCreate(map);
		
		if(restart)
			return;
		
		setTitle("Edit Phonebook Group");
		typeName = "Phonebook Group";
		
		createFragment(new PhoneGroupEditorFragment());
	}

	@Override protected void writePreferences(SharedPreferences.Editor edit)
	{
		PhoneGroup obj = PhoneGroupActivity.currentPhoneGroup;
		
		edit.putString(obj.addExt("textGroupName"), obj.name);
	}

	@Override protected void readPreferences(SharedPreferences prefs)
	{
		PhoneGroup obj = PhoneGroupActivity.currentPhoneGroup;
		
		// A missing key yields an empty name; the key must match the one writePreferences stores
		// under.
		obj.name = prefs.getString(obj.addExt("textGroupName"),"");
	}

}
