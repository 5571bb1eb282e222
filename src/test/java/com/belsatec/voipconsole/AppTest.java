package com.belsatec.voipconsole;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;


import com.belsatec.voipconsole.stubs.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the job tests: the API stand-in on 127.0.0.1 with a fresh state for every test, the
 * seeded account's credentials saved as the app's account setup saves them, and helpers that run
 * the app's screens the way the app itself starts them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected ApiServer server;
    protected SharedPreferences prefs;
    /** The main screen the last startMain() started. */
    protected MainActivity main;
    /** The media players the app made, in order. */
    protected final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        server.start();
        System.setProperty("api.url", server.url());
        SystemTypes.clearInstances();
        Credentials.username = "";
        Credentials.password = "";
        Application app = RuntimeEnvironment.getApplication();
        OS.setAppContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Any audio is accepted, as a device would try to play it; the players are kept. */
    @Before
    public void watchPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The seeded account, entered as the first-run account setup stores it. */
    protected void signIn() {
        prefs.edit().putString("textOptionsUsername", "demo@example.com")
                .putString("textOptionsPassword", "demo-pass")
                .putString("dateOptionsSignUp", "01-Jan-2020").commit();
    }

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets outstanding requests finish. */
    protected static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's own first-run account setup: the "Set Email/Password" question, Edit, the setup
     * settings screen with the e-mail, API password and sign-up date, then back to the main screen.
     */
    protected MainActivity firstRunSetup(String username, String password) {
        MainActivity main = startMain();
        press(DialogInterface.BUTTON_POSITIVE);
        GeneralPrefsActivity settings = follow(main, GeneralPrefsActivity.class);
        change(pref(settings, "textOptionsUsername"), username);
        change(pref(settings, "textOptionsPassword"), password);
        DatePreference signUp = pref(settings, "dateOptionsSignUp");
        signUp.onDateChanged(null, 2020, 0, 15);
        signUp.onDialogClosed(true);
        settings.onBackPressed();
        back(main, settings);
        return main;
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Signs in, starts the main screen and waits for its rows. */
    protected MainActivity home() {
        signIn();
        startMain();
        ListView list = main.findViewById(R.id.listMain);
        waitFor("main rows", () -> rows(list) > 10);
        return main;
    }

    // ----------------------------------------------------------------------------------------------
    // Reaching screens

    /** Opens the drawer and taps the row of the item with this id; the app acts on it once the drawer has closed. */
    protected static void drawer(MainActivity main, int id) {
        DrawerLayout layout = main.findViewById(R.id.main_drawer_layout);
        ListView drawerList = main.findViewById(R.id.main_drawer);
        for (int i = 0; i < rows(drawerList); i++) {
            if (main.drawer.getIDFromIndex(i) == id) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                layout.openDrawer(drawerList, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                drawerList.performItemClick(null, i, i);
                // The slide has no frames to run on here: finish it at once.
                layout.closeDrawer(drawerList, false);
                settle();
                return;
            }
        }
        throw new AssertionError("drawer item " + id + " not shown");
    }

    /** Taps the drawer item with this id and starts the screen it opens; signs in and starts the main screen first when none is running. */
    protected <T extends Activity> T fromDrawer(int id, Class<T> type) {
        drawer(main == null ? home() : main, id);
        return follow(main, type);
    }

    /** True when the drawer shows the item with this id. */
    protected static boolean inDrawer(MainActivity main, int id) {
        for (int i = 0; main.drawer.getIDFromIndex(i) >= 0; i++) {
            if (main.drawer.getIDFromIndex(i) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the main screen's row with this title once its count is shown, and starts the screen it
     * opens; signs in and starts the main screen first when none is running.
     */
    protected <T extends Activity> T fromMain(String row, Class<T> type) {
        if (main == null) {
            signIn();
            startMain();
        }
        ListView list = main.findViewById(R.id.listMain);
        waitFor(row + " row", () -> rowNamed(main, row) >= 0 && !main.list.get(rowNamed(main, row)).get(2).isEmpty());
        int position = rowNamed(main, row);
        list.performItemClick(null, position, position);
        return follow(main, type);
    }

    /** The main screen's row with this title, or -1. */
    protected static int rowNamed(MainActivity main, String title) {
        for (int i = 0; i < main.list.size(); i++) {
            if (main.list.get(i).size() > 1 && main.list.get(i).get(1).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** The next intent `from` started, passing over the wait spinner's popups; null when none. */
    protected static Intent started(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SpinnerPopup.class.getName()));
        return intent;
    }

    /** Starts the activity that `from` launched last (past the wait spinner), with the intent it launched it with. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = started(from);
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    // ----------------------------------------------------------------------------------------------
    // List screens

    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Waits until the list screen shows rows. */
    protected static void rowsShown(ViewActivity screen, int count) {
        waitFor("rows of " + screen.getClass().getSimpleName(), () -> screen.list.size() >= count);
    }

    /** The first row of a list screen with a column holding this text. */
    protected static int rowWith(ViewActivity screen, String text) {
        for (int i = 0; i < screen.list.size(); i++) {
            for (String column : screen.list.get(i)) {
                if (column != null && column.contains(text)) {
                    return i;
                }
            }
        }
        throw new AssertionError(text + " not listed in " + screen.list);
    }

    /** Taps a row of a list screen (its edit action). */
    protected static void tap(ViewActivity screen, int position) {
        screen.listView.performItemClick(null, position, position);
    }

    /** Opens the screen's editor for a new element, as its add button does. */
    protected static <T extends Activity> T add(ViewActivity screen, Class<T> type) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        return follow(screen, type);
    }

    // ----------------------------------------------------------------------------------------------
    // Editors and dialogs

    /** A preference of a settings or editor screen. */
    @SuppressWarnings("unchecked")
    protected static <P extends Preference> P pref(Activity screen, String key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        return (P) fragment.findPreference(key);
    }

    /** Enters a value as the preference's dialog does: the app's change listener first, then the value. */
    protected static void change(Preference p, Object value) {
        Preference.OnPreferenceChangeListener listener = p.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(p, value)) {
            if (p instanceof CheckBoxPreference) {
                ((CheckBoxPreference) p).setChecked((Boolean) value);
            } else if (p instanceof ListPreference) {
                ((ListPreference) p).setValue(value.toString());
            } else if (p instanceof EditTextPreference) {
                ((EditTextPreference) p).setText(value.toString());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's click handler for a preference, as a tap on it runs it. */
    protected static void click(Preference p) {
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // The looper's clock stands still unless moved: the app's short timers need it moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
    }

    /** Taps the screen's check mark (an entry screen hands its values to the editor below it). */
    protected static void accept(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        settle();
    }

    /** Taps the editor's check mark and hands its result back to the screen that opened it. */
    protected static void accept(Activity editor, Activity opener) {
        accept(editor);
        back(opener, editor);
    }

    /** Hands what `child` set back to the screen that started it, as Android does when it closes. */
    protected static void back(Activity opener, Activity child) {
        shadowOf(opener).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Presses a button of the latest dialog. */
    protected static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            throw new AssertionError("no dialog");
        }
        dialog.getButton(button).performClick();
        settle();
    }

    protected static void yes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The latest dialog's title, or null. */
    protected static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    // ----------------------------------------------------------------------------------------------
    // The stand-in

    /** The stand-in's first record with these field values (a phone number matches without its dots), or null. */
    protected JSONObject record(String state, Object... fieldValues) {
        for (JSONObject o : server.records(state)) {
            boolean all = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                String stored = o.optString((String) fieldValues[i]);
                String value = String.valueOf(fieldValues[i + 1]);
                all &= stored.equals(value) || stored.replace(".", "").equals(value);
            }
            if (all) {
                return o;
            }
        }
        return null;
    }

    /** The stand-in's answer to an API request of the seeded account. */
    protected JSONObject api(String method, String... params) throws JSONException {
        Map<String, String> p = new HashMap<String, String>();
        p.put("api_username", "demo@example.com");
        p.put("api_password", "demo-pass");
        p.put("method", method);
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        return server.answer(p);
    }

    /** The audio the stand-in holds for a call recording. */
    protected byte[] recordingAudio(String id, String account) throws JSONException {
        return Base64.getDecoder().decode(api("getCallRecording", "callrecording", id, "account", account).getString("base64file"));
    }

    /** The last media player the app made was started. */
    protected boolean playing() {
        return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
