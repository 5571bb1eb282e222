/*
 * Shows one of two preference screens, chosen by the recordings flag, and marks the editor as
 * changed whenever a checkbox is toggled. The flag is fixed at construction. onCreate loads the
 * matching XML, looks up the checkbox preferences by key and hooks listeners that call
 * showCheckmark before accepting the change. Leaving the screen needs no confirmation.
 */
package com.belsatec.voipconsole;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

public class VoicemailMessagesPrefsFragment extends EditorFragment {
    // fields
    private CheckBoxPreference checkAutoListened = null;
    private CheckBoxPreference checkSpeakerOn = null;
    private final long originalFrom = 0;
    private final long originalTo = 0;
    /**
     * Chooses the recordings preference screen instead of the voicemail one; stays false when the
     * no-argument constructor is used.
     */
    private boolean recordings = false;

    public VoicemailMessagesPrefsFragment() {
    }

    @SuppressLint("ValidFragment")
    public VoicemailMessagesPrefsFragment(boolean recordings) {
        this.recordings = recordings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a restart is pending the screen is not built, so no preferences are loaded or
        // looked up.
        if (RestarterActivity.restart) {
            return;
        }
        if (recordings) {
            addPreferencesFromResource(R.xml.conference_recordings_preferences);
        } else {
            addPreferencesFromResource(R.xml.voicemail_messages_preferences);
        }

        checkAutoListened = (CheckBoxPreference) findPreference("checkAutoListened");
        checkSpeakerOn = (CheckBoxPreference) findPreference("checkSpeakerOn");

        // The auto-listened checkbox only gets a listener on the voicemail screen; on the
        // recordings screen it is left alone.
        if (!recordings) {
            checkAutoListened.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object arg1) {
                    showCheckmark();
                    // Returning true lets the new checkbox value be kept.
                    return true;
                }
            });
        }

        checkSpeakerOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object arg1) {
                showCheckmark();
                return true;
            }
        });
    }

    @Override
    public boolean askToExit(String ignore, Activity ignore2) {
        ((EditorActivity) getActivity()).exitResponse(DialogInterface.BUTTON_POSITIVE);
        // Leaves without a prompt: the positive button is passed straight to the activity's
        // exitResponse, and true is returned whatever the arguments are.
        return true;
    }
}
