package com.belsatec.voipconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Base of the element-screen tests: opens a screen from the main list as a tap on its row does,
 * and fills and accepts an editor the way its preference dialogs and check mark do.
 */
public abstract class ElementTest extends AppTest {

    /** Signs in, waits for the main list and taps the row of the element with the given drawer id. */
    protected <T extends Activity> T openElement(int id, Class<T> type) {
        signIn();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listMain);
        waitFor("row " + id, () -> rowOf(main, id) >= 0 && !main.list.get(rowOf(main, id)).get(2).isEmpty());
        int position = rowOf(main, id);
        list.performItemClick(null, position, position);
        return follow(main, type);
    }

    private static int rowOf(MainActivity main, int id) {
        for (int i = 0; i < main.list.size(); i++) {
            if (main.elements.getIDFromIndex(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /** A row tap on the list screen. */
    protected static void tap(ViewActivity screen, int position) {
        screen.listView.performItemClick(null, position, position);
    }

    /** Opens the screen's editor for a new element, as its add button does. */
    protected <T extends EditorActivity> T add(ViewActivity screen, Class<T> type) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        return follow(screen, type);
    }

    /** True when one of the stand-in's records holds the value (phone numbers without dots). */
    protected static boolean stored(List<JSONObject> records, String field, String value) {
        for (JSONObject record : records) {
            String stored = record.optString(field);
            if (value.equals(stored) || value.equals(stored.replace(".", ""))) {
                return true;
            }
        }
        return false;
    }

    /** Enters a value as the preference's dialog does: the listener first, then the value. */
    protected static void enter(EditorActivity editor, String key, String value) {
        Preference preference = editor.fragment.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText(value);
            } else {
                ((ListPreference) preference).setValue(value);
            }
        }
    }

    /** Taps the editor's check mark and hands its result back to the screen that opened it. */
    protected static void accept(EditorActivity editor, Activity opener) {
        editor.onMenuItemSelected(0, new RoboMenuItem(R.id.action_accept));
        shadowOf(opener).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }
}
