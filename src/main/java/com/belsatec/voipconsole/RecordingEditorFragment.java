/*
 * Edits one recording through a preference screen with a name field, a WAV picker and a play
 * button, always working on the top of RecordingActivity.stack. The name is validated as non-empty
 * and unique in the collection, and a new recording must also choose a WAV file. The picker lists
 * files in the Recordings folder plus "<None>" and "<Make New Recording>". Picking the last entry
 * opens RecordingPopup with a suggested unused name, and the popup's result refills the picker and
 * selects the new file. The play button is hidden for new recordings, and playback stops when the
 * view is destroyed.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordingEditorFragment extends EditorFragment {

    private EditTextPreference textRecordingName = null;
    private ListPreference     listRecordingWAV  = null;
    private Preference         prefRecordingPlay = null;
    private RecordingEditorActivity activity        = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        busy.showSpinner(false);
        super.onCreate(savedInstanceState);

        if (RestarterActivity.restart) return;

        // RecordingActivity must have pushed the recording before this editor opens, or peek finds
        // nothing.
        setRecording(RecordingActivity.stack.peek());
        tester.addNullDuplicateField(
                SystemTypes.getInstance().recordings,
                RecordingActivity.stack.peek(),
                "Name",
                getRecording().addExt("textRecordingName"),
                "name"
        );
        // Only a new recording (id 0) must pick a file; an existing one keeps its audio on the
        // server.
        if (RecordingActivity.stack.peek().id == 0)
            tester.addNullField(
                    RecordingActivity.stack.peek(),
                    "WAV File to Upload",
                    getRecording().addExt("listRecordingWAV")
            ).setOnBlank(
                    new BlankField() {
                        @Override
                        public boolean isBlank(String value) {
                            // Blank means the "<None>" sentinel in any letter case.
                            return value.equalsIgnoreCase("<none>");
                        }
                    }
            );

        activity = (RecordingEditorActivity) getActivity();

        addPreferencesFromResource(R.xml.recording_preferences);
        addExtensions(getRecording());
        textRecordingName = (EditTextPreference)findPreference(getRecording().addExt("textRecordingName"));
        listRecordingWAV  = (ListPreference)findPreference(    getRecording().addExt("listRecordingWAV" ));
        prefRecordingPlay =                     findPreference(getRecording().addExt("prefRecordingPlay"));

        createFinder(24, getRecording());
        textRecordingName.setOnPreferenceChangeListener(this);
        listRecordingWAV.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The make-new entry is not recorded as a change; it only opens the recording
                // popup with a suggested name.
                if (newValue.toString().compareTo("<Make New Recording>") == 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (textRecordingName.getText().length() > 0) {
                        params.put("filename", textRecordingName.getText());
                    }
                    Intent intent = new Intent(getActivity().getApplicationContext(), RecordingPopup.class);
                    intent.putExtra("filename", getUnusedName());
                    // onActivityResult does not check this code; it acts only on the result code.
                    startActivityForResult(intent, 1343);
                    OS.enterAnimation(getActivity());
                    return true;
                } else {
                    prefHasChanged(preference, newValue);
                    setChangedFlag(preference, newValue.toString());
                }
                return true;
            }
        });
        prefRecordingPlay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mediaEngine.playRecording();
                return true;
            }
        });
        // A new recording has no server audio yet, so the play entry is removed.
        if (activity.newObject) {
            getPreferenceScreen().removePreference(prefRecordingPlay);
        }
        textRecordingName.setSummary(withNone(getRecording().name));
        String strPath = Recording.getWAVPath();
        // Fills the picker from the folder with "<None>" selected, so a new recording starts
        // blank.
        PickFolderActivity.fillRecordingPreferences(listRecordingWAV,strPath,"<None>","<Make New Recording>");
        disableWriteIfNeeded(24);
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchFinder(textRecordingName.getText(), "Recording", "recording", RecordingActivity.stack.peek().id);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a non-cancelled result means the popup produced a recording to select
        if (resultCode != Activity.RESULT_CANCELED) {
            // A result code other than RESULT_CANCELED means the popup saved a file whose name is
            // in pickedName; .wav is added if missing.
            String filename = RecordingPopup.pickedName;
            // A popup name "greeting" becomes "greeting.wav"; "greeting.WAV" is kept as is.
            if (!filename.toLowerCase().endsWith(".wav")) {
                filename += ".wav";
            }
            prefHasChanged(listRecordingWAV,filename);
            setChangedFlag(listRecordingWAV,filename);

            String strPath = Recording.getWAVPath();
            // The list is rebuilt so that the newly saved file appears among its entries and is
            // selected.
            PickFolderActivity.fillRecordingPreferences(listRecordingWAV, strPath, filename,"<Make New Recording>");
            listRecordingWAV.setSummary(filename);
            listRecordingWAV.setValue(filename);
        } else {
            // Cancelling resets to "<None>", which fails the WAV-required check for a new
            // recording.
            listRecordingWAV.setSummary("<None>");
            listRecordingWAV.setValue("<None>");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        mediaEngine.killPlayer(true);
        super.onDestroyView();
    }

    /**
     * Suggests a base name without ".wav". With name "hello" and both hello.wav and hello2.wav
     * present, it returns "hello3"; an empty name returns "". If every number from 2 to 9998 is
     * taken, the last one tried is returned even though it exists.
     */
    private String getUnusedName() {
        boolean exists;
        String retVal = "";
        if (textRecordingName.getText().length() == 0 ) return retVal;

        retVal = textRecordingName.getText() + ".wav";
        String WAVPath = Recording.getWAVPath();
        // If listing fails and returns null, the plain name is suggested without checking for
        // clashes.
        File[] lst = PickFolderActivity.getFolders(WAVPath,false,"");
        if (lst != null) {
            ArrayList<String> list = new ArrayList<String>();
            for (File file : lst) {
                // Only files count toward clashes; folders are ignored.
                if (!file.isDirectory()) {
                    list.add(file.getName());
                }
            }
            HashMap<String, Boolean> hash = new HashMap<String, Boolean>();
            for (int j=0; j<list.size(); j++) {
                hash.put(list.get(j), true);
            }
            exists = hash.containsKey(retVal);
            if (exists) {
                for (int i=2; i<9999; i++) {
                    retVal = textRecordingName.getText() + i + ".wav";
                    if (!hash.containsKey(retVal)) break;
                }
            }
        }
        return stripWAV(retVal);
    }

    private String stripWAV(String filename) {
        if (filename.toLowerCase().endsWith(".wav")) {
            // Cuts the last four characters, so ".wav" is removed in any case.
            return filename.substring(0,filename.length()-4);
        }
        return filename;
    }
}
