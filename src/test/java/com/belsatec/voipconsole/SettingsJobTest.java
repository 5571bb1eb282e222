/*
 * Covers the free version's settings and access rules, writing settings to a backup file and
 * restoring them from it, the help pages each screen opens, and the About screen's version line.
 * The document pickers are never shown: each started intent is answered with receiveResult
 * carrying a file in the app's files directory. Restore is gated on main.lastAPIHit, so the tests
 * set it to the epoch before each restore that must go ahead.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** Settings, access rights (behind the paid version), backup and restore, help, about. */
public class SettingsJobTest extends AppTest {

    @Test
    public void theFreeVersionOffersNoAdministratorRestrictions() {
        MainActivity main = home();
        assertFalse(inDrawer(main, Drawer.LOGIN));
        assertFalse(inDrawer(main, Drawer.LOGOUT));
        // Access rights and the administrator's password are features of the paid version.
        GeneralPrefsActivity settings = fromDrawer(Drawer.SETTINGS, GeneralPrefsActivity.class);
        // A null preference means the access-rights entry is not offered at all; the admin
        // password field is still present but disabled.
        assertEquals(null, pref(settings, "prefOptionsAccessRights"));
        assertFalse(pref(settings, "textOptionsAdminPassword").isEnabled());
        // With no restrictions, the current rights count as administrator.
        assertTrue(SystemTypes.getInstance().rights.administrator);
    }

    @Test
    public void backupThenRestoreBringsTheSettingsBack() throws Exception {
        MainActivity main = home();
        // listOptionsDays is set to 14 before the backup so the restore has a known value to bring
        // back.
        prefs.edit().putString("listOptionsDays", "14").commit();
        File file = new File(main.getFilesDir(), "settings.VoIPBackup");
        // This intent stands for the picker's answer and is used for both the backup and the
        // restores.
        Intent picked = new Intent().setData(Uri.fromFile(file));

        drawer(main, Drawer.BACKUP);
        Intent create = started(main);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, picked);
        // The backup is read back as UTF-8 JSON, with each setting under its preference key.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("14", saved.getString("listOptionsDays"));
        assertEquals("demo@example.com", saved.getString("textOptionsUsername"));

        // Restore is a full reload, so it waits half a minute after the last request.
        drawer(main, Drawer.RESTORE);
        // Restoring straight after the main screen's requests only shows a wait dialog and starts
        // no picker.
        assertEquals("Please Wait", dialogTitle());
        assertEquals(null, started(main));
        // Setting the time of the last request to the epoch means the half-minute wait is over.
        main.lastAPIHit = new Date(0);
        // Both values are changed or removed first, so the checks below can only pass if the
        // restore wrote them back.
        prefs.edit().putString("listOptionsDays", "7").remove("textOptionsUsername").commit();
        drawer(main, Drawer.RESTORE);
        Intent open = started(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, picked);
        // Work posted up to one second ahead on the main looper is run before the settings are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("14", prefs.getString("listOptionsDays", ""));
        assertEquals("demo@example.com", prefs.getString("textOptionsUsername", ""));

        // A file that is not a backup leaves the settings as they are.
        Files.write(file.toPath(), "not a backup".getBytes("UTF-8"));
        main.lastAPIHit = new Date(0);
        drawer(main, Drawer.RESTORE);
        shadowOf(main).receiveResult(started(main), Activity.RESULT_OK, picked);
        settle();
        // The username stays as the earlier restore left it when the file holds "not a backup".
        assertEquals("demo@example.com", prefs.getString("textOptionsUsername", ""));
    }

    /** The page a help action pointed the WebView at, after checking it was copied from the assets. */
    private String helpPage(Activity from) {
        WebViewActivity web = follow(from, WebViewActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        String prefix = "file:///" + web.getFilesDir().getAbsolutePath() + "/help/";
        assertTrue(url, url.startsWith(prefix));
        String page = url.substring(prefix.length());
        // The page must exist under help in the files directory, not only in the assets.
        assertTrue(page + " copied", new File(web.getFilesDir(), "help/" + page).isFile());
        return page;
    }

    @Test
    public void helpActionsShowTheirPages() {
        MainActivity main = home();
        drawer(main, Drawer.HELP);
        assertEquals("index.htm", helpPage(main));

        GeneralPrefsActivity settings = fromDrawer(Drawer.SETTINGS, GeneralPrefsActivity.class);
        // Each settings screen's help item opens a page of its own, checked by name.
        shadowOf(settings).clickMenuItem(R.id.action_help);
        assertEquals("PrimarySettings.htm", helpPage(settings));
        click(pref(settings, "prefOptionsSMS"));
        SMSPrefsActivity sms = follow(settings, SMSPrefsActivity.class);
        shadowOf(sms).clickMenuItem(R.id.action_help);
        assertEquals("SMSOptions.htm", helpPage(sms));

        CallListActivity log = fromDrawer(Drawer.LOG, CallListActivity.class);
        // The call log's settings action opens its options screen, and that screen's help item is
        // tested.
        log.executeMenu(R.id.action_settings, 0, false, null);
        CallListPrefsActivity logOptions = follow(log, CallListPrefsActivity.class);
        shadowOf(logOptions).clickMenuItem(R.id.action_help);
        assertEquals("CallListOptions.htm", helpPage(logOptions));

        // The other screens' help pages are there too.
        for (String page : new String[] {"AccessRights.htm", "SetupSettings.htm", "VoicemailSyncs.htm", "RingGroups.htm", "VoipConnections.htm",
                "Registration.htm", "TerminationRates.htm", "ConferenceRecordingsOptions.htm", "VoicemailMessagesOptions.htm",
                "Reordering.htm", "PingTest.htm", "FindUsages.htm", "FilterActions.htm"}) {
            assertTrue(page, new File(main.getFilesDir(), "help/" + page).isFile());
        }

        AboutActivity about = fromDrawer(Drawer.ABOUT, AboutActivity.class);
        // The free build's version text ends with " - Free".
        assertTrue(((TextView) about.findViewById(R.id.textVersion)).getText().toString().endsWith(" - Free"));
    }
}
