/*
 * Hosts the member profile editor fragment for the Participant on top of
 * ParticipantActivity.stack. It seeds the shared preferences with that profile's name, description
 * and PIN, under keys built by addExt.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class ParticipantEditorActivity extends EditorActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (restart)
			return;
		
		setTitle("Edit Member Profile");

		typeName = "Member Profile";
		typeID = ParticipantActivity.stack.peek().id;
		menuID = R.menu.standard_context_with_speaker;
		
		createFragment(new ParticipantEditorFragment());
	}
	
	protected void writePreferences(SharedPreferences.Editor ed)
	{
		// The profile must already be on the stack, because this reads its top.
		Participant part = ParticipantActivity.stack.peek();
		
		ed.putString(part.addExt("textPartName"), part.name);
		ed.putString(part.addExt("textPartDescription"), part.description);
		ed.putString(part.addExt("textPartPin"), part.pin);
	}
}
