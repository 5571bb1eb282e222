/*
 * Sets up the editor screen for the conference on top of ConferenceActivity.stack and hosts a
 * ConferenceEditorFragment in it. It also handles the accept and recordings menu items. The
 * preferences it writes use the same addExt-suffixed keys that the fragment looks up.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.HashMap;

/*-
 * Editing of Conferences.
 * Has a unique icon for accessing the conference's recordings list.
 */
public class ConferenceEditorActivity extends EditorActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On a restart, setup stops here, so the title, type fields, menu and fragment are never
		// set.
		if (restart)
		{
			return;
		}

		setTitle("Edit Conference");
		typeName = "Conference";
		// The conference being edited is read from the top of the shared stack, so the stack must
		// already hold it when this activity is created.
		typeID = ConferenceActivity.stack.peek().id;
		menuID = R.menu.conference_editor;
		createFragment(new ConferenceEditorFragment());
	}

	private void showRecordings()
	{
        HashMap<String, String> map = new HashMap<String, String>();

        // The recordings screen gets the conference ID as text under the key Conference.
        map.put("Conference", Integer.toString(ConferenceActivity.stack.peek().id));
        MainActivity.getInstance().launchActivity(ConferenceRecordingsActivity.class, map);
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor editor)
	{
		Conference current = ConferenceActivity.stack.peek();

		editor.putString(current.addExt("textConfName"), current.name);
		editor.putString(current.addExt("textConfDescription"), current.description);
		editor.putString(current.addExt("textConfMax"), Integer.toString(current.maxMembers));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_accept:
				// If the fragment has a warning, the user is asked before leaving and no
				// validation runs. Otherwise only a valid edit returns RESULT_OK, and an invalid
				// one keeps the editor open.
				if (fragment.warning.length() > 0)
				{
                    fragment.askToExit(typeName, this);
				}
				else if (fragment.confirmValidity())
				{
                    exitResponse(Activity.RESULT_OK);
				}
				return true;

			case R.id.action_recordings:
				showRecordings();
				break;
		}

		// Recordings still passes on to the base handler; accept was handled above.
		return super.onMenuItemSelected(featureId, item);
	}
}
