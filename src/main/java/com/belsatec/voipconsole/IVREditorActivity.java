/*
 * Hosts the editor for the IVR on top of IVRActivity's stack. It writes the name into preferences
 * and reads the edited fields back, turning list labels into ids or keys through the collections'
 * reverse lookups. Cancelling also restores the IVR's response list, because the fragment adds
 * responses to it directly.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class IVREditorActivity extends EditorActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (EditorActivity.restart)
			return;

		setTitle("Edit IVR");
		typeName = "IVR";
		typeID = IVRActivity.stack.peek().id;
		menuID = R.menu.standard_context_with_speaker;

		// Display the fragment as the main content.
		createFragment(new IVREditorFragment());
	}
	
	@Override
	protected void writePreferences(SharedPreferences.Editor editor)
	{
		IVR obj = IVRActivity.stack.peek();
		
		editor.putString(obj.addExt("textIVRName"), obj.name);
	}
	
	@Override
	protected void readPreferences(SharedPreferences prefs)
	{
		IVR obj = IVRActivity.stack.peek();

		obj.name = prefs.getString(obj.addExt("textIVRName"), "");
		// Missing keys fall back to "0" or "English" before the reverse lookup converts the label.
		obj.recording = SystemTypes.getInstance().recordings.reverse(prefs.getString(obj.addExt("listIVRRecording"), "0"));
		obj.timeout = parseTimeList(prefs.getString(obj.addExt("listIVRTimeout"), "0"));
		obj.language = SystemTypes.getInstance().languages.reverseKey(prefs.getString(obj.addExt("listIVRLanguage"), "English"));
		obj.voicemailSetup = SystemTypes.getInstance().vmSetups.reverse(prefs.getString(obj.addExt("listIVRVoicemail"), "0"));
	}
	
	@Override
	public void cancelTapped()
	{
		// Needed because additions, deletions and response edits change the working list
		// immediately.
		IVRActivity.stack.peek().resetValues(); // reset the response list to its saved state
		
		super.cancelTapped();
	}
}
