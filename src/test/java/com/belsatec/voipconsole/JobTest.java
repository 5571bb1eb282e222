package com.belsatec.voipconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job-test helpers: drawer choices, menu items, dialogs and editor results, as the app joins them. */
public abstract class JobTest extends AppTest {
    /** Chooses the drawer item with this id, as the drawer does once it has closed. */
    protected void drawer(MainActivity main, int id) {
        for (int i = 0; i < 200; i++) {
            if (main.drawer.getIDFromIndex(i) == id) {
                main.drawerDelayedItemSelect(i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** Like follow, past the wait spinner's popups. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent().getClassName().equals(SpinnerPopup.class.getName()));
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    /** Picks a list value as the list's dialog does: the change listener first, then the value. */
    protected static void choose(android.preference.ListPreference list, String value) {
        android.preference.Preference.OnPreferenceChangeListener listener = list.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(list, value)) {
            list.setValue(value);
        }
        settle();
    }

    /** Types into an EditTextPreference as its dialog does. */
    protected static void type(android.preference.EditTextPreference text, String value) {
        android.preference.Preference.OnPreferenceChangeListener listener = text.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(text, value)) {
            text.setText(value);
        }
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

    /** Hands what the editor set back to the screen that started it, as the framework does. */
    protected static void back(Activity from, Activity editor) {
        ShadowActivity shadow = shadowOf(editor);
        shadowOf(from).receiveResult(editor.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }
}
