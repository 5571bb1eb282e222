/*
 * Edits the call-hunting entry on top of HuntingActivity's stack. readPreferences copies the
 * edited settings back into that entry, mapping display labels to stored keys, while
 * writePreferences sets up only the name.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class HuntingEditorActivity extends EditorActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (EditorActivity.restart) return;

		setTitle("Edit Call Hunting");
		typeName = "Hunting";
		// The typeID is the edited entry's id, which is 0 for a new entry created by the add
		// action.
		typeID = HuntingActivity.stack.peek().id;
		menuID = R.menu.standard_context_with_speaker;

		createFragment(new HuntingEditorFragment());

	}

	@Override
	protected void readPreferences(SharedPreferences preferences) {
		Hunting hunting = HuntingActivity.stack.peek();
		hunting.name = preferences.getString(hunting.addExt("textHuntingName"), "");
		hunting.language = SystemTypes.getInstance().languages.reverseKey(preferences.getString(hunting.addExt("listHuntingLanguage"), "English"));
		hunting.music = SystemTypes.getInstance().musicOnHold.reverseKey(preferences.getString(hunting.addExt("listHuntingMusic"), ""));
		hunting.order = SystemTypes.getInstance().ringOrder.reverseKey(preferences.getString(hunting.addExt("listHuntingOrder"), "Follow Order"));
		// Two recording labels map to fixed values: "No Recording" becomes "none:" and "System:
		// Locating Person" becomes "default". Any other label is looked up in the recordings
		// collection.
		String entity = preferences.getString(hunting.addExt("listHuntingRecording"), "none:");
		if (entity.compareTo("No Recording") == 0) hunting.recording = "none:";
		else if (entity.compareTo("System: Locating Person") == 0) hunting.recording = "default";
		else hunting.recording = SystemTypes.getInstance().recordings.reverseKey(entity);
		super.readPreferences(preferences);
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor editor) {
		Hunting hunting = HuntingActivity.stack.peek();
		editor.putString(hunting.addExt("textHuntingName"), hunting.name);
	}
}
