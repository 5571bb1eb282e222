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
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;


import com.belsatec.voipconsole.stubs.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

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
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        GeneralPrefsActivity settings = follow(main, GeneralPrefsActivity.class);
        GeneralPrefsFragment fragment = GeneralPrefsFragment.getInstance();
        enter((EditTextPreference) fragment.findPreference("textOptionsUsername"), username);
        enter((EditTextPreference) fragment.findPreference("textOptionsPassword"), password);
        DatePreference signUp = (DatePreference) fragment.findPreference("dateOptionsSignUp");
        signUp.onDateChanged(null, 2020, 0, 15);
        signUp.onDialogClosed(true);
        settings.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
        return main;
    }

    /** Types a value into an EditTextPreference's dialog and presses OK. */
    protected static void enter(EditTextPreference preference, String value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            preference.setText(value);
        }
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Starts the activity that `from` launched last, with the intent it launched it with. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
