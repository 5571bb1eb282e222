/*
 * Options screen for voicemail messages or, with the "Recordings" extra, for conference
 * recordings; a preferences fragment edits the default shared preferences. On opening it snapshots
 * the speaker setting and, for voicemail only, the auto-listened setting. cancelTapped writes
 * those snapshots back, undoing changes made in the fragment, and the help item opens a different
 * page for each mode.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.HashMap;

public class VoicemailMessagesPrefsActivity extends EditorActivity {

    // Variables
    boolean speakerOn = false;
    /**
     * Read with a default of false, whereas the message list uses true; that list stores the key
     * on start, so a saved value normally exists.
     */
    boolean autoListened = false;
    boolean recordings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (restart) return;

        // Work out if this is being used for recordings or voicemail
        if (getIntent().hasExtra("Recordings")) {
            // Recordings mode changes the title, the help page and the fragment, and it leaves
            // auto-listened untouched.
            recordings = true;
            this.setTitle("Conf Recordings Options");
            typeName = "Conf Recordings Options";
        } else {
            this.setTitle("Voicemail Msg Options");
            typeName = "Voicemail Msg Options";
        }

        // Set the menu
        menuID = R.menu.voicemail_messages_options;

        // Create the fragment
        createFragment(new VoicemailMessagesPrefsFragment(recordings));

        // Create a preferences object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Save the preference for the speaker being on
        speakerOn = prefs.getBoolean("checkSpeakerOn", false);

        // Get the prefs
        if (!recordings) autoListened = prefs.getBoolean("checkAutoListened", false);

    } // onCreate

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {

        final HashMap<String, String> params;

        switch (item.getItemId()) {
            case R.id.action_help:
                params = new HashMap<String, String>(1);

                if (recordings) {
                    params.put("page", "ConferenceRecordingsOptions.htm");
                } else {
                    params.put("page", "VoicemailMessagesOptions.htm");
                }

                MainActivity activity = MainActivity.getInstance();
                activity.launchActivity(WebViewActivity.class, params, this);

                break;

        }


        return super.onMenuItemSelected(featureID, item);
    }

    @Override
    public void cancelTapped() {

        // Create a preferences object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Restores the snapshots before calling super.cancelTapped.
        SharedPreferences.Editor editor = prefs.edit();

        // Restore the speaker settings
        editor.putBoolean("checkSpeakerOn", speakerOn);

        // Save the prefs
        if (!recordings) editor.putBoolean("checkAutoListened", autoListened);

        // Commit the result
        editor.commit();

        super.cancelTapped();
    }


} // VoicemailMessagesPrefsActivity
