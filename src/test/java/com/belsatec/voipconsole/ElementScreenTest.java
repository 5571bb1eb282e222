package com.belsatec.voipconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Helpers of the element-screen tests: open a screen from the main list, run an editor, hand its result back. */
public abstract class ElementScreenTest extends AppTest {
    /** The intent the last follow() started its activity with. */
    protected Intent started;

    protected MainActivity main;

    /** Signs in, starts the main screen and taps its row with this title. */
    protected <T extends Activity> T fromMain(String row, Class<T> type) {
        signIn();
        main = startMain();
        return fromMainAgain(row, type);
    }

    /** Taps the row with this title on the running main screen. */
    protected <T extends Activity> T fromMainAgain(String row, Class<T> type) {
        ListView list = main.findViewById(R.id.listMain);
        waitFor(row + " row", () -> rowOf(main, row) >= 0);
        int position = rowOf(main, row);
        list.performItemClick(null, position, position);
        return open(main, type);
    }

    private static int rowOf(MainActivity main, String title) {
        for (int i = 0; i < main.list.size(); i++) {
            if (main.list.get(i).size() > 1 && main.list.get(i).get(1).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Like follow(), keeping the intent for receiveResult. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        // The wait spinner is a screen of its own: passed over.
        do {
            started = shadowOf(from).getNextStartedActivity();
        } while (started != null && started.getComponent().getClassName().equals(SpinnerPopup.class.getName()));
        if (started == null || !started.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + started);
        }
        T next = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return next;
    }

    /** Waits until the list screen shows rows. */
    protected static void rowsShown(ViewActivity screen, int count) {
        waitFor("rows of " + screen.getClass().getSimpleName(), () -> screen.list.size() >= count);
    }

    /** The first row of a list screen with a column holding this text. */
    protected static int rowWith(ViewActivity screen, String text) {
        for (int i = 0; i < screen.list.size(); i++) {
            if (screen.list.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed in " + screen.list);
    }

    /** Taps a row of a list screen (its edit action). */
    protected static void tap(ViewActivity screen, int position) {
        screen.listView.performItemClick(null, position, position);
    }

    /** Accepts the editor and hands its result to the list screen, as Android does when it closes. */
    protected void accept(Activity editor, ViewActivity list, Intent intent) {
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        settle();
        shadowOf(list).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }

    @SuppressWarnings("unchecked")
    protected static <P extends Preference> P pref(Activity editor, String key) {
        PreferenceFragment fragment = (PreferenceFragment) editor.getFragmentManager().findFragmentById(android.R.id.content);
        return (P) fragment.findPreference(key);
    }

    /** The app's change handler for a preference, called as a tap on it does. */
    protected static void change(Preference p, Object value) {
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof android.preference.CheckBoxPreference) {
                ((android.preference.CheckBoxPreference) p).setChecked((Boolean) value);
            } else if (p instanceof android.preference.ListPreference) {
                ((android.preference.ListPreference) p).setValue(value.toString());
            } else if (p instanceof android.preference.EditTextPreference) {
                ((android.preference.EditTextPreference) p).setText(value.toString());
            }
        }
    }

    /** The app's click handler for a preference, as a tap on it runs it. */
    protected static void click(Preference p) {
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // The looper's clock stands still unless moved: the app's short timers need it moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
    }

    /** Accepts a member/step/range entry screen, which hands its values to the editor below it. */
    protected static void acceptEntry(Activity entry) {
        shadowOf(entry).clickMenuItem(R.id.action_accept);
        settle();
    }

    protected JSONObject record(String state, String field, Object value) {
        for (JSONObject o : server.records(state)) {
            if (o.optString(field).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }
}
