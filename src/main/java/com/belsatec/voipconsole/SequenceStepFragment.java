/*
 * Edits one SequenceStep through a preference screen. The constructor keeps the caller's step,
 * which is edited in place, plus a snapshot of it. initialize builds the type, recording, DTMF
 * code and SMS From/To/Msg controls, and wires change listeners that write each edit into the step
 * and call updateOurselves. setVisibility and getSummary both branch on the type list's summary
 * text. assignValuesToControls loads the step into the controls, and updateOurselves(editor)
 * stores them under the keys given at creation. resetValues restores the snapshot when editing is
 * cancelled.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

/**
 * This class does GUI control for a single step in a sequence.
 */
public class SequenceStepFragment extends MultipleBase implements RecordingListener {

    /**
     * Its summary, not its value, is what setVisibility and getSummary switch on; the type change
     * listener sets that summary to the chosen entry text.
     */
    private ListPreference    listType      = null;
    private ListPreference    listRecording = null;
    private EditTextPreference textCodes    = null;
    private EditTextPreference textFrom     = null;
    private EditTextPreference textTo       = null;
    private EditTextPreference textMsg      = null;
    private Preference        prefDelete    = null;
    /**
     * The caller's object: every listener below writes into it directly, so edits reach the caller
     * before any commit.
     */
    private SequenceStep      step          = null;
    /**
     * Snapshot used only by resetValues to undo in-place edits.
     */
    private SequenceStep      originalStep  = null;

    public SequenceStepFragment() {
    }

    /**
     * Create the fragment.
     *
     * @param deleter the listener that will delete this step
     * @param stepData the data for this step
     */
    public SequenceStepFragment(PreferenceCategory newScreen, Preference insert, EditorFragment parent,
                                MultipleBase.DeleteListener deleter, SequenceStep stepData, boolean linkPrevious) {
        super(newScreen, insert, parent, deleter, linkPrevious);
        this.step = stepData;
        // Taken before any listener can change stepData, so cancelling restores the values the
        // fragment was opened with.
        originalStep = new SequenceStep(stepData);
    }

    @Override
    protected void initialize() {
        super.initialize();
        listType = getNewList("Type", "listType");
        listRecording = getNewList("Recording", "listRecording");
        textCodes = getNewText("DTMF Codes", "textCodes", 3);
        textFrom = getNewText("From", "textFrom", 3);
        textTo = getNewText("To", "textTo", 3);
        textMsg = getNewText("Msg", "textMsg", 1);
        // Starts a separate Options category, so the delete entry made next is listed apart from
        // the step's fields.
        getNewCategory("Options");
        prefDelete = getNewPreference("Remove this Step", "prefDelete");
        // On change handling.
        listType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String text = newValue.toString();
                // The summary must be set before setVisibility below, because that method reads it
                // to pick which controls to show.
                listType.setSummary(text);
                // The step stores the key found by reverse lookup of the display text, not the
                // text itself.
                step.type = SystemTypes.getInstance().sequenceTypes.reverseKey(text);
                updateOurselves();
                setVisibility();
                // Returning true lets the list keep the new value.
                return true;
            }
        });
        prefDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only asks; removal is left to the DeleteListener passed to the constructor.
                askDelete("Step");
                return true;
            }
        });
        textCodes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String text = newValue.toString();
                preference.setSummary(text);
                // Stored as typed, with no check on the characters.
                step.codes = text;
                updateOurselves();
                return true;
            }
        });
        textFrom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String text = newValue.toString();
                preference.setSummary(text);
                step.from = text;
                updateOurselves();
                return true;
            }
        });
        textTo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String text = newValue.toString();
                preference.setSummary(text);
                step.to = text;
                updateOurselves();
                return true;
            }
        });
        textMsg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String text = newValue.toString();
                preference.setSummary(text);
                step.msg = text;
                updateOurselves();
                return true;
            }
        });
        // Registers this fragment as the RecordingListener, so picking a recording calls
        // recordingChanged.
        recordingType(listRecording, this);
        beginDialog();
        // Add the visibility handling.
        setVisibility();
    }

    /**
     * A new recording has been chosen for this step.
     *
     * @param preference the preference that holds the recording
     * @param value      the new recording
     */
    @Override
    public void recordingChanged(Preference preference, Object value) {
        // Maps the chosen display name back to a recording id and keeps that id.
        step.id = SystemTypes.getInstance().recordings.reverse(value.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base sees it during creation.
        captureLongPress = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * Set the visibility on things depending on the type.
     */
    public void setVisibility() {
        // All five type-dependent controls are removed first, so a type change leaves none from
        // the old type; for example, going from SMS to DTMF drops From, To and Msg and adds only
        // DTMF Codes.
        screen.removePreference(listRecording);
        screen.removePreference(textCodes);
        screen.removePreference(textFrom);
        screen.removePreference(textTo);
        screen.removePreference(textMsg);
        switch (listType.getSummary().toString()) {
            case "Recording":
                screen.addPreference(listRecording);
                // The speaker icon is shown only for Recording steps.
                showSpeakerIcon(true);
                break;
            case "DTMF":
                screen.addPreference(textCodes);
                showSpeakerIcon(false);
                break;
            case "SMS":
                screen.addPreference(textFrom);
                screen.addPreference(textTo);
                screen.addPreference(textMsg);
                showSpeakerIcon(false);
                break;
            // Any other summary leaves every type-dependent control hidden.
            default:
                showSpeakerIcon(false);
                break;
        }
    }

    @Override
    protected String getSummary() {
        switch (listType.getSummary().toString()) {
            case "Recording":
                // Uses the recording list's value, not its summary.
                return "Recording: " + listRecording.getValue();
            case "DTMF":
                return "DTMF Codes: " + textCodes.getSummary();
            case "SMS":
                // The three SMS fields are joined on separate lines.
                return "From: " + textFrom.getSummary() + "\n" +
                       "To: "   + textTo.getSummary()   + "\n" +
                       "Msg: "  + textMsg.getSummary();
            default:
                return "<Unassigned>";
        }
    }

    @Override
    protected void assignValuesToControls(SharedPreferences.Editor editor) {
        // Fills the type list and selects the entry for step.type.
        SystemTypes.getInstance().sequenceTypes.fillPreference(listType, step.type);
        // Here we fill the listing for recordings.
        fillRecordings(listRecording, step.id);
        textCodes.setText(step.codes);
        // The text holds the raw value, while the summary goes through withNone for display.
        textCodes.setSummary(EditorFragment.withNone(step.codes));
        textFrom.setText(step.from);
        textFrom.setSummary(EditorFragment.withNone(step.from));
        textTo.setText(step.to);
        textTo.setSummary(EditorFragment.withNone(step.to));
        textMsg.setText(step.msg);
        textMsg.setSummary(EditorFragment.withNone(step.msg));
    }

    @Override
    protected void updateOurselves(SharedPreferences.Editor editor) {
        // Keys match the ones given to getNewText and getNewList in initialize.
        editor.putString("textCodes", textCodes.getText());
        editor.putString("textFrom", textFrom.getText());
        editor.putString("textTo", textTo.getText());
        editor.putString("textMsg", textMsg.getText());
        editor.putString("listType", listType.getValue());
        editor.putString("listRecording", listRecording.getValue());
    }

    @Override
    protected void updateParentCommit(SharedPreferences sharedPreferences) {
        // Once committed, the step is no longer flagged as new.
        step.newPiece = false;
    }

    /**
     * Make the items readable.
     *
     * @return a string to display the items in a readable way
     */
    @Override
    public String toString() {
        // Same text as the row summary.
        return getSummary();
    }

    /**
     * If we are cancelling, restore to the original step data.
     */
    @Override
    protected void resetValues() {
        // The snapshot is copied back into the live step before the base reset runs.
        step.copy(originalStep);
        super.resetValues();
    }

    @Override
    protected String getTitle() {
        return "Step:";
    }


}
