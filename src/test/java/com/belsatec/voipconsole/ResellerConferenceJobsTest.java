/*
 * Checks that the free version hides the reseller screens even when the stored setting asks for
 * them. It also edits a conference: opening its recordings, having a blank name refused once,
 * saving with a cleared maximum, and adding a second conference.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Reseller clients, transactions and packages (behind the paid version), and conferences with their recordings. */
public class ResellerConferenceJobsTest extends AppTest {
    @Test
    public void theFreeVersionKeepsTheResellerScreensOff() {
        signIn();
        // The setting is stored as on before the main screen starts, so the test shows whether the
        // free version overrides it.
        prefs.edit().putBoolean("checkUseResellerAPI", true).commit();
        startMain();
        waitFor("main rows", () -> main.list.toString().contains("Conferences"));
        GeneralPrefsActivity settings = fromDrawer(Drawer.SETTINGS, GeneralPrefsActivity.class);
        // the reseller API is an option of the paid version: disabled and unticked in the free one
        CheckBoxPreference reseller = pref(settings, "checkUseResellerAPI");
        assertFalse(reseller.isEnabled());
        assertFalse(reseller.isChecked());
        settings.onBackPressed();
        back(main, settings);
        // Neither the Clients row nor the clients and packages drawer entries appear.
        assertFalse(main.list.toString().contains("Clients"));
        assertFalse(inDrawer(main, Drawer.CLIENTS));
        assertFalse(inDrawer(main, Drawer.PACKAGES));
    }

    @Test
    public void conferenceIsEditedAndItsRecordingsListed() {
        ConferenceActivity conferences = fromMain("Conferences", ConferenceActivity.class);
        rowsShown(conferences, 1);
        tap(conferences, 0);
        ConferenceEditorActivity editor = follow(conferences, ConferenceEditorActivity.class);
        // The editor's recordings menu opens a list showing two recordings for this conference.
        shadowOf(editor).clickMenuItem(R.id.action_recordings);
        ConferenceRecordingsActivity recordings = follow(main, ConferenceRecordingsActivity.class);
        rowsShown(recordings, 2);
        // A blank name is refused once a tap.
        change(pref(editor, ConferenceActivity.stack.peek().addExt("textConfName")), "");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        // Every shown dialog with that title is counted, not just the latest, so one tap must give
        // exactly one refusal.
        long refusals = ShadowDialog.getShownDialogs().stream().filter(d -> "Errors Found".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
        assertEquals(1, refusals);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        change(pref(editor, ConferenceActivity.stack.peek().addExt("textConfName")), "Weekly sync");
        change(pref(editor, ConferenceActivity.stack.peek().addExt("textConfDescription")), "Weekly team meeting");
        // A cleared maximum means no limit.
        change(pref(editor, ConferenceActivity.stack.peek().addExt("textConfMax")), "");
        accept(editor, conferences);
        waitFor("saved", () -> record("conference", "conference", 1).optString("description").equals("Weekly team meeting"));
        // The members "1;2" were not part of the edit and must survive the save.
        assertEquals("1;2", record("conference", "conference", 1).optString("members"));
        assertEquals("Weekly sync", record("conference", "conference", 1).optString("name"));
        // The cleared field is sent as the text "Unlimited", not as an empty value.
        assertEquals("Unlimited", record("conference", "conference", 1).optString("max_members"));

        // A conference with no members yet is added and listed.
        ConferenceEditorActivity added = add(conferences, ConferenceEditorActivity.class);
        change(pref(added, ConferenceActivity.stack.peek().addExt("textConfName")), "Drop-in");
        accept(added, conferences);
        // Two rows now: the existing conference and the new one with no members.
        rowsShown(conferences, 2);
    }
}
