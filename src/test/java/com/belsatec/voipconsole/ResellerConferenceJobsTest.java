package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 32, 33, 34 (reseller clients, transactions, packages: behind the paid version) and 36 (conferences with their recordings). */
public class ResellerConferenceJobsTest extends ElementScreenTest {
    @Test
    public void theFreeVersionKeepsTheResellerScreensOff() {
        signIn();
        prefs.edit().putBoolean("checkUseResellerAPI", true).commit();
        main = startMain();
        waitFor("main rows", () -> main.list.toString().contains("Conferences"));
        int settingsRow = 0;
        while (main.drawer.getIDFromIndex(settingsRow) != Drawer.SETTINGS) {
            settingsRow++;
        }
        main.drawerDelayedItemSelect(settingsRow, settingsRow);
        Intent intent = shadowOf(main).getNextStartedActivity();
        GeneralPrefsActivity settings = Robolectric.buildActivity(GeneralPrefsActivity.class, intent).setup().get();
        settle();
        // the reseller API is an option of the paid version: disabled and unticked in the free one
        CheckBoxPreference reseller = pref(settings, "checkUseResellerAPI");
        assertFalse(reseller.isEnabled());
        assertFalse(reseller.isChecked());
        settings.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
        assertFalse(main.list.toString().contains("Clients"));
        for (int i = 0; main.drawer.getIDFromIndex(i) >= 0; i++) {
            assertNotEquals(Drawer.CLIENTS, main.drawer.getIDFromIndex(i));
            assertNotEquals(Drawer.PACKAGES, main.drawer.getIDFromIndex(i));
        }
    }

    @Test
    public void conferenceIsEditedAndItsRecordingsListed() {
        ConferenceActivity conferences = fromMain("Conferences", ConferenceActivity.class);
        rowsShown(conferences, 1);
        tap(conferences, 0);
        ConferenceEditorActivity editor = open(conferences, ConferenceEditorActivity.class);
        Intent editorIntent = started;
        shadowOf(editor).clickMenuItem(R.id.action_recordings);
        ConferenceRecordingsActivity recordings = open(main, ConferenceRecordingsActivity.class);
        rowsShown(recordings, 2);
        change(pref(editor, ConferenceActivity.stack.peek().addExt("textConfDescription")), "Weekly team meeting");
        accept(editor, conferences, editorIntent);
        waitFor("saved", () -> record("conference", "conference", 1).optString("description").equals("Weekly team meeting"));
        assertEquals("1;2", record("conference", "conference", 1).optString("members"));
        assertEquals("Weekly sync", record("conference", "conference", 1).optString("name"));
    }
}
