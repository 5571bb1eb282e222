package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 38: settings, access rights (behind the paid version), backup and restore, help, about. */
public class SettingsJobTest extends DrawerAppTest {

    private static PreferenceFragment prefs(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Preference pref) {
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    private static boolean shown(MainActivity main, int id) {
        for (int i = 0; main.drawer.getIDFromIndex(i) >= 0; i++) {
            if (main.drawer.getIDFromIndex(i) == id) return true;
        }
        return false;
    }

    @Test
    public void theFreeVersionOffersNoAdministratorRestrictions() {
        MainActivity main = startHome();
        assertFalse(shown(main, Drawer.LOGIN));
        assertFalse(shown(main, Drawer.LOGOUT));
        // Access rights and the administrator's password are features of the paid version.
        drawer(main, Drawer.SETTINGS);
        GeneralPrefsActivity settings = open(main, GeneralPrefsActivity.class);
        assertEquals(null, prefs(settings).findPreference("prefOptionsAccessRights"));
        assertFalse(prefs(settings).findPreference("textOptionsAdminPassword").isEnabled());
        assertTrue(SystemTypes.getInstance().rights.administrator);
    }

    @Test
    public void backupThenRestoreBringsTheSettingsBack() throws Exception {
        MainActivity main = startHome();
        prefs.edit().putString("listOptionsDays", "14").commit();
        File file = new File(main.getFilesDir(), "settings.VoIPBackup");
        Intent picked = new Intent().setData(Uri.fromFile(file));

        drawer(main, Drawer.BACKUP);
        Intent create = started(main);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, picked);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("14", saved.getString("listOptionsDays"));
        assertEquals("demo@example.com", saved.getString("textOptionsUsername"));

        // Restore is a full reload, so it waits half a minute after the last request.
        drawer(main, Drawer.RESTORE);
        assertEquals("Please Wait", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, started(main));
        main.lastAPIHit = new Date(0);
        prefs.edit().putString("listOptionsDays", "7").remove("textOptionsUsername").commit();
        drawer(main, Drawer.RESTORE);
        Intent open = started(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("14", prefs.getString("listOptionsDays", ""));
        assertEquals("demo@example.com", prefs.getString("textOptionsUsername", ""));
    }

    /** The page a help action pointed the WebView at, after checking it was copied from the assets. */
    private String helpPage(Activity from) {
        WebViewActivity web = open(from, WebViewActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        String prefix = "file:///" + web.getFilesDir().getAbsolutePath() + "/help/";
        assertTrue(url, url.startsWith(prefix));
        String page = url.substring(prefix.length());
        assertTrue(page + " copied", new File(web.getFilesDir(), "help/" + page).isFile());
        return page;
    }

    @Test
    public void helpActionsShowTheirPages() {
        MainActivity main = startHome();
        drawer(main, Drawer.HELP);
        assertEquals("index.htm", helpPage(main));

        drawer(main, Drawer.SETTINGS);
        GeneralPrefsActivity settings = open(main, GeneralPrefsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_help);
        assertEquals("PrimarySettings.htm", helpPage(settings));
        click(prefs(settings).findPreference("prefOptionsSMS"));
        SMSPrefsActivity sms = open(settings, SMSPrefsActivity.class);
        shadowOf(sms).clickMenuItem(R.id.action_help);
        assertEquals("SMSOptions.htm", helpPage(sms));

        drawer(main, Drawer.LOG);
        CallListActivity log = open(main, CallListActivity.class);
        log.executeMenu(R.id.action_settings, 0, false, null);
        CallListPrefsActivity logOptions = open(log, CallListPrefsActivity.class);
        shadowOf(logOptions).clickMenuItem(R.id.action_help);
        assertEquals("CallListOptions.htm", helpPage(logOptions));

        // The other screens' help pages are there too.
        for (String page : new String[] {"AccessRights.htm", "SetupSettings.htm", "VoicemailSyncs.htm", "RingGroups.htm", "VoipConnections.htm",
                "Registration.htm", "TerminationRates.htm", "ConferenceRecordingsOptions.htm", "VoicemailMessagesOptions.htm",
                "Reordering.htm", "PingTest.htm", "FindUsages.htm", "FilterActions.htm"}) {
            assertTrue(page, new File(main.getFilesDir(), "help/" + page).isFile());
        }

        drawer(main, Drawer.ABOUT);
        AboutActivity about = open(main, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.textVersion)).getText().toString().endsWith(" - Free"));
    }
}
