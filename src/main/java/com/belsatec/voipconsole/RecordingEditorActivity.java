/*
 * Hosts the editor for the recording at the top of RecordingActivity.stack and creates
 * RecordingEditorFragment for it. Name and WAV filename move between that recording and shared
 * preferences, under keys made unique by addExt.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class RecordingEditorActivity extends EditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuID = R.menu.recordings_editor;
        // menuID is set before the restart check, so the editor menu is configured even when the
        // rest of the setup is skipped.
        if (EditorActivity.restart) return;
        setTitle("Edit Recording");
        typeName = "Recording";
        typeID   = RecordingActivity.stack.peek().id;
        createFragment(new RecordingEditorFragment());
    }

    @Override
    protected void writePreferences(SharedPreferences.Editor editor) {
        Recording  recording = RecordingActivity.stack.peek();
        // Only the name is written out; the WAV choice is read back in readPreferences but never
        // written here.
        editor.putString(recording.addExt("textRecordingName"), recording.name);
    }

    @Override
    protected void readPreferences(SharedPreferences settings) {
        Recording  recording = RecordingActivity.stack.peek();
        recording.name       = settings.getString(recording.addExt("textRecordingName"), "");
        // When no WAV was chosen, "<None>" comes back, and saveToServer then skips the upload.
        recording.filename = settings.getString(recording.addExt("listRecordingWAV"),"<None>");
    }
}
