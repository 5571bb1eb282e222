/*
 * Builds the preference screen that edits the participant on top of ParticipantActivity.stack.
 * onCreate looks up each preference by its key passed through the participant's addExt, fills it
 * from the participant's fields and registers this fragment as the change listener. prefHasChanged
 * writes each changed value straight back into that same stack-top participant, turning checkbox
 * strings into booleans and list labels back into keys or numbers. A Participant built in onCreate
 * from the starting state lets resetValues put those fields back, so onCreate must run before
 * either of the other two methods.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class ParticipantEditorFragment extends EditorFragment {

	private final PreferenceScreen root = null;
	
	private EditTextPreference textPartName = null;
	private EditTextPreference textPartDescription = null;
	private EditTextPreference textPartPin = null;
	private CheckBoxPreference checkPartAdmin = null;
	private CheckBoxPreference checkPartStartMuted = null;
	private CheckBoxPreference checkPartJoinLeave = null;
	private CheckBoxPreference checkPartUserCount = null;
	private CheckBoxPreference checkPartOnlyUser = null;
	private CheckBoxPreference checkPartQuiet = null;
	private CheckBoxPreference checkPartDropSilence = null;
	private CheckBoxPreference checkPartTalkDetection = null;
	private CheckBoxPreference checkPartJitterBuffer = null;
	private ListPreference listPartMusic = null;
	private ListPreference listPartAnnouncement = null;
	private ListPreference listPartTalkThreshold = null;
	private ListPreference listPartSilenceThreshold = null;
	
	private Participant original = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	// Set before super.onCreate, so it is already true while the base class's onCreate runs.
    	captureLongPress = true;
    	
    	super.onCreate(savedInstanceState);
    	
    	// When the restart flag is set nothing below runs, so the preference fields stay null and
    	// original is never built.
    	if(RestarterActivity.restart) return;
    	
    	Participant m = ParticipantActivity.stack.peek();
    	
       	// Edits go directly into the stack-top object, so this separate Participant is what
       	// resetValues copies back to undo them.
       	original = new Participant(ParticipantActivity.stack.peek());
    	
    	// Participant name
		tester.addNullDuplicateField(SystemTypes.getInstance().participants,
				                     ParticipantActivity.stack.peek(),
				                     "Name",
				                     m.addExt("textPartName"),
                                     "name");
		
    	// The keys looked up below all go through m.addExt, and addExtensions(m) runs on the
    	// loaded screen before any of them is looked up.
    	addPreferencesFromResource(R.xml.participant_preferences);
    	
    	this.addExtensions(m);
    	
        textPartName = (EditTextPreference) findPreference(m.addExt("textPartName"));
		textPartDescription = (EditTextPreference) findPreference(m.addExt("textPartDescription"));
		textPartPin = (EditTextPreference) findPreference(m.addExt("textPartPin"));
		checkPartAdmin = (CheckBoxPreference) findPreference(m.addExt("checkPartAdmin"));
		checkPartStartMuted = (CheckBoxPreference) findPreference(m.addExt("checkPartStartMuted"));
		checkPartJoinLeave = (CheckBoxPreference) findPreference(m.addExt("checkPartAnnounceJoinLeave"));
		checkPartUserCount = (CheckBoxPreference) findPreference(m.addExt("checkPartUserCount"));
		checkPartOnlyUser = (CheckBoxPreference) findPreference(m.addExt("checkPartOnlyUser"));
		checkPartQuiet = (CheckBoxPreference) findPreference(m.addExt("checkPartQuiet"));
		checkPartTalkDetection = (CheckBoxPreference) findPreference(m.addExt("checkPartTalkDetection"));
		checkPartJitterBuffer = (CheckBoxPreference) findPreference(m.addExt("checkPartJitterBuffer"));
		
		listPartMusic = (ListPreference) findPreference(m.addExt("listPartMOH"));
		listPartAnnouncement = (ListPreference) findPreference(m.addExt("listPartJoinAnnouncement"));
		listPartTalkThreshold = (ListPreference) findPreference(m.addExt("listPartTalkingThreshold"));
		listPartSilenceThreshold = (ListPreference) findPreference(m.addExt("listPartSilenceThreshold"));
		checkPartDropSilence = (CheckBoxPreference) findPreference(m.addExt("checkPartDropSilence"));
		
		// Runs after every preference field is found and before the lists are filled.
		createFinder(33, m);
		
		// The same human-readable labels serve as both entries and values, so prefHasChanged
		// receives a label and parses its leading number.
		String[] talkThresholds = getResources().getStringArray(R.array.array_talk_threshold_human);
		listPartTalkThreshold.setEntries(talkThresholds);
		listPartTalkThreshold.setEntryValues(talkThresholds);
		// The index is derived from the stored threshold: 160 gives (160 - 100) / 20 = 3, the
		// fourth label. A threshold of 250 skips the formula and selects the last label.
		int which = (m.talkingThreshold - 100) / 20;
		if(m.talkingThreshold == 250) which = talkThresholds.length - 1;
		listPartTalkThreshold.setValue(talkThresholds[which]);
		listPartTalkThreshold.setSummary(talkThresholds[which]);
		
		String[] silenceThresholds = getResources().getStringArray(R.array.array_silence_threshold_human);
		listPartSilenceThreshold.setEntries(silenceThresholds);
		listPartSilenceThreshold.setEntryValues(silenceThresholds);
		// The same mapping with base 2000 and step 100: a silence threshold of 2500 gives (2500 -
		// 2000) / 100 = 5, the sixth label.
		which = (m.silenceThreshold - 2000) / 100;
		listPartSilenceThreshold.setValue(silenceThresholds[which]);
		listPartSilenceThreshold.setSummary(silenceThresholds[which]);
		
		textPartName.setOnPreferenceChangeListener(this);
		textPartName.setOnPreferenceChangeListener(this);
		textPartDescription.setOnPreferenceChangeListener(this);
		textPartPin.setOnPreferenceChangeListener(this);
		checkPartAdmin.setOnPreferenceChangeListener(this);
		checkPartStartMuted.setOnPreferenceChangeListener(this);
		checkPartJoinLeave.setOnPreferenceChangeListener(this);
		checkPartUserCount.setOnPreferenceChangeListener(this);
		checkPartOnlyUser.setOnPreferenceChangeListener(this);
		checkPartQuiet.setOnPreferenceChangeListener(this);
		checkPartDropSilence.setOnPreferenceChangeListener(this);
		checkPartTalkDetection.setOnPreferenceChangeListener(this);
		checkPartJitterBuffer.setOnPreferenceChangeListener(this);
		listPartMusic.setOnPreferenceChangeListener(this);
		recordingType(listPartAnnouncement);
		listPartTalkThreshold.setOnPreferenceChangeListener(this);
		listPartSilenceThreshold.setOnPreferenceChangeListener(this);
		
		// Searches for uses of this participant by the name currently in the name field and by the
		// stack-top participant's id.
		prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				launchFinder(textPartName.getText(), "Member Profile", "part", ParticipantActivity.stack.peek().id);
				return true;
			}
        });
		
		// Set values
		
		textPartName.setSummary(withNone(m.name));
		textPartDescription.setSummary(withNone(m.description));
		textPartPin.setSummary(m.pin);
		checkPartAdmin.setChecked(m.admin);
		checkPartStartMuted.setChecked(m.startMuted);
		checkPartJoinLeave.setChecked(m.announceJoinLeave);
		checkPartUserCount.setChecked(m.announceUserCount);
		checkPartOnlyUser.setChecked(m.announceOnlyUser);
		checkPartQuiet.setChecked(m.quiet);
		checkPartDropSilence.setChecked(m.dropSilence);
		checkPartTalkDetection.setChecked(m.talkDetection);
		checkPartJitterBuffer.setChecked(m.jitterBuffer);
		
		// The music list gets no extra entries, while the announcement list below gets one extra
		// default item. prefHasChanged maps the labels "No Music" and "Default System Recording"
		// back to "default" and 0.
		SystemTypes.getInstance().musicOnHold.fillPreference(listPartMusic,
				                                             m.mohWhenEmpty,
				                                             new String[] { });
		
		fillRecordings(listPartAnnouncement,
				       m.announcement,
				       new String[] { "+0~Default System Recording" });
		
		// Runs last, after every preference has been filled and wired to its listener.
		disableWriteIfNeeded(33);
    }
	
	@Override
	protected void prefHasChanged(Preference preference, Object newValue) {
		// Every new value is handled in its string form, and checkbox values go back to booleans
		// through Converters.parseBoolean.
		final String value = newValue.toString();
		
		// Preferences are matched by identity against the fields found in onCreate, and a
		// preference matching none of them changes nothing.
		if(preference == textPartName) {
			ParticipantActivity.stack.peek().name = value;
		} else if(preference == textPartDescription) {
			ParticipantActivity.stack.peek().description = value;
		} else if(preference == textPartPin) {
			ParticipantActivity.stack.peek().pin = value;
		} else if(preference == checkPartAdmin) {
			ParticipantActivity.stack.peek().admin = Converters.parseBoolean(value);
		} else if(preference == checkPartStartMuted) {
			ParticipantActivity.stack.peek().startMuted = Converters.parseBoolean(value);
		} else if(preference == checkPartJoinLeave) {
			ParticipantActivity.stack.peek().announceJoinLeave = Converters.parseBoolean(value);
		} else if(preference == checkPartUserCount) {
			ParticipantActivity.stack.peek().announceUserCount = Converters.parseBoolean(value);
		} else if(preference == checkPartOnlyUser) {
			ParticipantActivity.stack.peek().announceOnlyUser = Converters.parseBoolean(value);
		} else if(preference == checkPartQuiet) {
			ParticipantActivity.stack.peek().quiet = Converters.parseBoolean(value);
		} else if(preference == checkPartDropSilence) {
			ParticipantActivity.stack.peek().dropSilence = Converters.parseBoolean(value);
		} else if(preference == checkPartTalkDetection) {
			ParticipantActivity.stack.peek().talkDetection = Converters.parseBoolean(value);
		} else if(preference == checkPartJitterBuffer) {
			ParticipantActivity.stack.peek().jitterBuffer = Converters.parseBoolean(value);
		} else if(preference == listPartMusic) {
			// "No Music" is stored as "default". Any other label is turned back into its key by
			// musicOnHold.reverseKey.
			String val = (value.compareTo("No Music") == 0) ? "default" : SystemTypes.getInstance().musicOnHold.reverseKey(value);
			ParticipantActivity.stack.peek().mohWhenEmpty = val;
		} else if(preference == listPartAnnouncement) {
			// The default label is stored as 0. Any other label is turned into its recording
			// number by recordings.reverse.
			int val = (value.compareTo("Default System Recording") == 0) ? 0 : SystemTypes.getInstance().recordings.reverse(value);
			ParticipantActivity.stack.peek().announcement = val;
		} else if(preference == listPartTalkThreshold) {
			// The label has to start with the number followed by a space; a label beginning "160 "
			// stores 160.
			int val = Integer.parseInt(value.substring(0, value.indexOf(" ")));
			ParticipantActivity.stack.peek().talkingThreshold = val;
		} else if(preference == listPartSilenceThreshold) {
			int val = Integer.parseInt(value.substring(0, value.indexOf(" ")));
			ParticipantActivity.stack.peek().silenceThreshold = val;
		}
	}
	
	@Override
	protected void resetValues() {
		// Copies the starting state back into the stack-top participant, undoing every write made
		// by prefHasChanged.
		ParticipantActivity.stack.peek().copy(original);
	}
}
