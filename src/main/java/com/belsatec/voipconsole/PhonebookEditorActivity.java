/*
 * Provides the editor screen for PhonebookActivity.currentPhonebook. writePreferences puts the
 * entry into SharedPreferences keys for the form fragment, and readPreferences reads them back,
 * setting changed only where a value differs. Cancelling restores the entry from its snapshot.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class PhonebookEditorActivity extends EditorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a restart the setup below is skipped.
		if (restart)
			return;
		setTitle("Edit Phonebook");
		typeName = "Phonebook";
		createFragment(new PhonebookEditorFragment());
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor editor) {
		Phonebook phonebook = PhonebookActivity.currentPhonebook;
		editor.putString("textPhonebookName",phonebook.name);
		editor.putString("textPhonebookNumber",phonebook.number.getNumber());
		editor.putString("textPhonebookCallerID",phonebook.callerID.getNumber());
		editor.putString("textPhonebookNote",phonebook.note);
	}

	@Override
	protected void readPreferences(SharedPreferences sp) {
		Phonebook phonebook = PhonebookActivity.currentPhonebook;
		String newName = sp.getString("textPhonebookName","");
		// The name is always editable, while the other fields are read only for a single entry.
		// With several members, the earlier nameChanged value is kept.
		if (phonebook.members.size() < 2) {
			phonebook.nameChanged = false;
		}
		if (!newName.equals(phonebook.name)) {
			phonebook.name = newName;
			phonebook.changed = true;
			phonebook.nameChanged = true;
		}
		if (phonebook.members.size() < 2) {
			String newNote = sp.getString("textPhonebookNote","");
			if (!newNote.equals(phonebook.note)) {
				phonebook.note = newNote;
				phonebook.changed = true;
			}
			String newSpeedDial = sp.getString("listPhonebookSpeedDial","");
			// A speed dial is kept only if it starts with "*"; for example, "12" becomes empty.
			if (!newSpeedDial.startsWith("*")) newSpeedDial = "";
			if (!newSpeedDial.equals(phonebook.speeddial)) {
				phonebook.speeddial = newSpeedDial;
				phonebook.changed = true;
			}
			// Type "0" means a plain number, so sipID is cleared. Other types clear the number and
			// resolve the chosen URI text to an id, and an empty choice gives 0.
			if (sp.getString("listPhonebookType","0").equals("0")) {
				PhoneNumber pn = new PhoneNumber(sp.getString("textPhonebookNumber",""));
				if (!pn.getRaw().equals(phonebook.number.getRaw())) {
					phonebook.number = pn;
					phonebook.changed = true;
				}
				if (phonebook.sipID != 0) {
					phonebook.sipID = 0;
					phonebook.changed = true;
				}
			} else {
				if (phonebook.number.getRaw().length() > 0) {
					phonebook.number = new PhoneNumber("");
					phonebook.changed = true;
				}
				String newSip = sp.getString("listPhonebookSIP","");
				int sipID = 0;
				if (newSip.length() > 0)
					sipID = SystemTypes.getInstance().uris.reverse(newSip);
				if (sipID != phonebook.sipID) {
					phonebook.sipID = sipID;
					phonebook.changed = true;
				}
			}
			try {
				// A non-numeric group value prints its stack trace and leaves the group unchanged.
				int newGroupID = Integer.parseInt(sp.getString("listPhonebookGroup","0"));
				if (newGroupID != phonebook.groupID) {
					String newGroupName = SystemTypes.getInstance().phoneGroup.getName(newGroupID);
					phonebook.groupID = newGroupID;
					phonebook.groupName = newGroupName;
					phonebook.changed = true;
				}
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}

			PhoneNumber pn = new PhoneNumber(sp.getString("textPhonebookCallerID",""));
			if (!pn.getRaw().equals(phonebook.callerID.getRaw())) {
				phonebook.callerID = pn;
				phonebook.changed = true;
			}
		}
	}

	@Override
	public void cancelTapped() {
		// The entry is restored before the base cancel handling runs.
		PhonebookActivity.currentPhonebook.resetValues();
		super.cancelTapped();
	}

}
