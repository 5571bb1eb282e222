package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhonebookJobTest extends JobTest {
    private PhonebookActivity openPhonebook() {
        signIn();
        MainActivity main = startMain();
        drawer(main, Drawer.PHONEBOOK);
        PhonebookActivity phonebook = next(main, PhonebookActivity.class);
        waitFor("entries", () -> phonebook.list.size() >= 2);
        return phonebook;
    }

    @Test
    public void addAnEntry() throws Exception {
        PhonebookActivity phonebook = openPhonebook();
        phonebook.executeMenu(R.id.action_add, 0, false, null);
        PhonebookEditorActivity editor = next(phonebook, PhonebookEditorActivity.class);
        type((EditTextPreference) editor.fragment.findPreference("textPhonebookName"), "Ray Gun");
        type((EditTextPreference) editor.fragment.findPreference("textPhonebookNumber"), "(514) 555-0142");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        back(phonebook, editor);
        waitFor("saved", () -> server.records("phonebook").size() == 3);
        JSONObject entry = server.records("phonebook").get(2);
        assertEquals("Ray Gun", entry.getString("name"));
        assertEquals("5145550142", entry.getString("number"));
        waitFor("listed", () -> phonebook.list.toString().contains("Ray Gun"));
    }

    /** Importing from the device's contacts is a PRO feature: the free version is told so. */
    @Test
    public void importNeedsTheProVersion() {
        PhonebookActivity phonebook = openPhonebook();
        phonebook.executeMenu(R.id.action_import, 0, false, null);
        assertEquals("Requires PRO Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Object started = shadowOf(phonebook).getNextStartedActivity();
        while (started != null && ((android.content.Intent) started).getComponent().getClassName().equals(SpinnerPopup.class.getName())) {
            started = shadowOf(phonebook).getNextStartedActivity();
        }
        assertNull(started);
    }
}
