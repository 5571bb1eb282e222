/*
 * Builds the preference screen that edits the conference on top of ConferenceActivity.stack and
 * writes each change straight into that live object. onCreate snapshots the conference, loads the
 * XML, finds each preference by its addExt key, fills twenty recording lists and the language
 * list, and adds one check box per known participant. prefHasChanged routes each change to the
 * matching field by comparing preference identity. confirmValidity rejects duplicate participant
 * PINs before deferring to the base checks, and resetValues restores the snapshot.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.HashMap;

/*-
 * Conference editor class. Handles the "Conferences" element in the information tree.
 */
public class ConferenceEditorFragment extends EditorFragment
{
    // Note that this is static.
    public static HashMap<Preference, Participant> preferenceMap = new HashMap<Preference, Participant>();

    private final PreferenceScreen root = null;
    private EditTextPreference textConfName = null;
    private EditTextPreference textConfDescription = null;
    private EditTextPreference textConfMaximum = null;
    private ListPreference listConfLanguage = null;
    /**
     * Holds the participant check boxes in the index order of the SystemTypes participant list.
     */
    private ArrayList<CheckBoxPreference> participantChecks = null;
    private ListPreference listConfJoin = null;
    private ListPreference listConfLeave = null;
    private ListPreference listConfHasJoined = null;
    private ListPreference listConfHasLeft = null;
    private ListPreference listConfKicked = null;
    private ListPreference listConfMuted = null;
    private ListPreference listConfUnmuted = null;
    private ListPreference listConfOnlyPerson = null;
    private ListPreference listConfOnlyOne = null;
    private ListPreference listConfThereAre = null;
    private ListPreference listConfParticipantsMuted = null;
    private ListPreference listConfParticipantsUnmuted = null;
    private ListPreference listConfOtherInParty = null;
    private ListPreference listConfPlaceIntoConference = null;
    private ListPreference listConfGetPin = null;
    private ListPreference listConfInvalidPin = null;
    private ListPreference listConfLocked = null;
    private ListPreference listConfLockedNow = null;
    private ListPreference listConfUnlockedNow = null;
    private ListPreference listConfErrorMenu = null;
    private PreferenceCategory groupConfParticipant = null;
    /**
     * Copy of the conference taken in onCreate before any edit. resetValues copies it back into
     * the live object.
     */
    private Conference original = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        captureLongPress = true;
        super.onCreate(savedInstanceState);

        // After a restart nothing below runs, so every preference field stays null.
        if (RestarterActivity.restart)
        {
            return;
        }

        Conference current = ConferenceActivity.stack.peek();
        // The single extra entry passed to every recording list. getIntRecording maps the text
        // Default System Recording to ID 0.
        String[] noRecording = new String[]{ "+0~Default System Recording"};
        int i = 0;

        // Save this information.
        original = new Conference(current);

        tester.addNullDuplicateField(SystemTypes.getInstance().conferences, ConferenceActivity.stack.peek(),
                                     "Name", current.addExt("textConfName"), "name");

        // The preferences must exist before the findPreference lookups that follow, all of which
        // search by addExt-suffixed keys.
        addPreferencesFromResource(R.xml.conference_preferences);
        addExtensions(current);

        // Now that we've added the settings, fetch information on the underlying objects.
        textConfName = (EditTextPreference)findPreference(current.addExt("textConfName"));
        // Each cast assumes the XML declares that key with the matching type. findPreference
        // returns null for a key it cannot find, and the listener calls below would then fail.
        textConfDescription = (EditTextPreference)findPreference(current.addExt("textConfDescription"));
        textConfMaximum = (EditTextPreference)findPreference(current.addExt("textConfMax"));
        listConfLanguage = (ListPreference)findPreference(current.addExt("listConfLanguage"));
        listConfJoin = (ListPreference)findPreference(current.addExt("listConfJoin"));
        listConfLeave = (ListPreference)findPreference(current.addExt("listConfLeave"));
        listConfHasJoined = (ListPreference)findPreference(current.addExt("listConfHasJoined"));
        listConfHasLeft = (ListPreference)findPreference(current.addExt("listConfHasLeft"));
        listConfKicked = (ListPreference)findPreference(current.addExt("listConfKicked"));
        listConfMuted = (ListPreference)findPreference(current.addExt("listConfMuted"));
        listConfUnmuted = (ListPreference)findPreference(current.addExt("listConfUnmuted"));
        listConfOnlyPerson = (ListPreference)findPreference(current.addExt("listConfOnlyPerson"));
        listConfOnlyOne = (ListPreference)findPreference(current.addExt("listConfOnlyOne"));
        listConfThereAre = (ListPreference)findPreference(current.addExt("listConfThereAre"));
        listConfParticipantsMuted = (ListPreference)findPreference(current.addExt("listConfParticipantsMuted"));
        listConfParticipantsUnmuted = (ListPreference)findPreference(current.addExt("listConfParticipantsUnmuted"));
        listConfOtherInParty = (ListPreference)findPreference(current.addExt("listConfOtherInParty"));
        listConfPlaceIntoConference = (ListPreference)findPreference(current.addExt("listConfPlaceIntoConference"));
        listConfGetPin = (ListPreference)findPreference(current.addExt("listConfGetPin"));
        listConfInvalidPin = (ListPreference)findPreference(current.addExt("listConfInvalidPin"));
        listConfLocked = (ListPreference)findPreference(current.addExt("listConfLocked"));
        listConfLockedNow = (ListPreference)findPreference(current.addExt("listConfLockedNow"));
        listConfUnlockedNow = (ListPreference)findPreference(current.addExt("listConfUnlockedNow"));
        listConfErrorMenu = (ListPreference)findPreference(current.addExt("listConfErrorMenu"));

        // Create the usage finder, and get the participants group.
        createFinder(34, current);
        // Participant check boxes are added into this category further down.
        groupConfParticipant = (PreferenceCategory)findPreference(current.addExt("groupConfParticipants"));

        // Set the OnChange callbacks.
        textConfName.setOnPreferenceChangeListener(this);
        textConfDescription.setOnPreferenceChangeListener(this);
        // The maximum is edited as text and converted to an int only in prefHasChanged.
        textConfMaximum.setOnPreferenceChangeListener(this);
        listConfLanguage.setOnPreferenceChangeListener(this);
        // The recording lists are handed to recordingType instead of getting a direct listener
        // call here. prefHasChanged still matches a branch for each of them by identity.
        recordingType(listConfJoin);
        recordingType(listConfLeave);
        recordingType(listConfHasJoined);
        recordingType(listConfHasLeft);
        recordingType(listConfKicked);
        recordingType(listConfMuted);
        recordingType(listConfUnmuted);
        recordingType(listConfOnlyPerson);
        recordingType(listConfOnlyOne);
        recordingType(listConfThereAre);
        recordingType(listConfParticipantsMuted);
        recordingType(listConfParticipantsUnmuted);
        recordingType(listConfOtherInParty);
        recordingType(listConfPlaceIntoConference);
        recordingType(listConfGetPin);
        recordingType(listConfInvalidPin);
        recordingType(listConfLocked);
        recordingType(listConfLockedNow);
        recordingType(listConfUnlockedNow);
        recordingType(listConfErrorMenu);

        // Each list gets the stored recording ID for its event plus the noRecording entry.
        // prefHasChanged writes the same ID fields back through getIntRecording.
        fillRecordings(listConfJoin, current.soundJoin, noRecording);
        fillRecordings(listConfLeave, current.soundLeave, noRecording);
        fillRecordings(listConfHasJoined, current.soundHasJoined, noRecording);
        fillRecordings(listConfHasLeft, current.soundHasLeft, noRecording);
        fillRecordings(listConfKicked, current.soundKicked, noRecording);
        fillRecordings(listConfMuted, current.soundMuted, noRecording);
        fillRecordings(listConfUnmuted, current.soundUnmuted, noRecording);
        fillRecordings(listConfOnlyPerson, current.soundOnlyPerson, noRecording);
        fillRecordings(listConfOnlyOne, current.soundOnlyOne, noRecording);
        fillRecordings(listConfThereAre, current.soundThereAre, noRecording);
        fillRecordings(listConfParticipantsMuted, current.soundParticipantsMuted, noRecording);
        fillRecordings(listConfParticipantsUnmuted, current.soundParticipantsUnmuted, noRecording);
        fillRecordings(listConfOtherInParty, current.soundOtherInParty, noRecording);
        fillRecordings(listConfPlaceIntoConference, current.soundPlaceIntoConf, noRecording);
        fillRecordings(listConfGetPin, current.soundGetPin, noRecording);
        fillRecordings(listConfInvalidPin, current.soundInvalidPin, noRecording);
        fillRecordings(listConfLocked, current.soundLocked, noRecording);
        fillRecordings(listConfLockedNow, current.soundLockedNow, noRecording);
        fillRecordings(listConfUnlockedNow, current.soundUnlockedNow, noRecording);
        fillRecordings(listConfErrorMenu, current.soundErrorMenu, noRecording);

        // Initialize the settings of this page.
        textConfName.setSummary(current.name);
        textConfDescription.setSummary(current.description);
        // The summary prints maxMembers as a plain number, so a stored 0 shows as 0.
        textConfMaximum.setSummary(Integer.toString(current.maxMembers));
        // The language list is filled with the entry found for the conference's language and no
        // extra entries.
        SystemTypes.getInstance().languages.fillPreference(listConfLanguage, SystemTypes.getInstance().languages.find(current.language), new String[0]);
        // Uses the same value 34 that was passed to createFinder above.
        disableWriteIfNeeded(34);

        // Add the list of participants to check.
        participantChecks = new ArrayList<CheckBoxPreference>();

        // Adds one check box per participant in SystemTypes, in index order. Each box is also
        // entered in the static preferenceMap so prefHasChanged and the click watcher can find the
        // participant behind it.
        for (i = 0; i < SystemTypes.getInstance().participants.size(); i++)
        {
            CheckBoxPreference participantCheck = new CheckBoxPreference(getActivity());

            // Initialize this preference check.
            participantChecks.add(participantCheck);
            // setChecked called from code does not invoke the change listener, so pre-checking the
            // box below does not alter the conference.
            participantCheck.setOnPreferenceChangeListener(this);

            // Add the participant.
            Participant participant = SystemTypes.getInstance().participants.getParticipant(i);

            participantCheck.setTitle(participant.name);

            // An empty description shows the placeholder text instead of a blank summary.
            if (participant.description.length() == 0)
            {
                participantCheck.setSummary("<No Description>");
            }
            else
            {
                participantCheck.setSummary(participant.description);
            }

            // Check it if the conference already has this participant.
            for (int j = 0; j < current.participants.size(); j++)
            {
                // The conference's participants list holds Integer IDs, and comparing one with an
                // int unboxes it, so the match is by value. The first hit checks the box.
                if (participant.id == current.participants.get(j))
                {
                    participantCheck.setChecked(true);
                    break;
                }
            }

            // The map is static and shared by every instance of this fragment, and the check box
            // object itself is the key.
            preferenceMap.put(participantCheck, participant);
            addExistingSubElement(participantCheck, groupConfParticipant);
        }

        // Show usage.
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The finder searches for the name currently in the text preference, which may be
                // unsaved, with type Conference, the code cfb and this conference's ID.
                launchFinder(textConfName.getText(), "Conference", "cfb",
                        ConferenceActivity.stack.peek().id);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    protected void prefHasChanged(final Preference preference, Object newValue)
    {
        // newValue becomes text in every branch: the typed text for an edit field, the selected
        // value for a list, or true/false for a check box.
        String textValue = newValue.toString();

        // Branches compare object identity against the fields set in onCreate. A preference that
        // matches none of them is treated as a possible participant check box.
        if (preference == textConfName)
        {
            // Name and description are stored exactly as typed, with no trimming.
            ConferenceActivity.stack.peek().name = textValue;
        }
        else if (preference == textConfDescription)
        {
            ConferenceActivity.stack.peek().description = textValue;
        }
        else if (preference == textConfMaximum)
        {
            // Empty, non-numeric or out-of-int-range text becomes 0, which is sent as
            // "Unlimited", as the JSON constructor does.
            try
            {
                // For example, 25 stores 25, while abc or 99999999999 store 0.
                ConferenceActivity.stack.peek().maxMembers = Integer.parseInt(textValue);
            }
            catch (NumberFormatException e)
            {
                ConferenceActivity.stack.peek().maxMembers = 0;
            }
        }
        else if (preference == listConfJoin)
        {
            // Each recording branch stores the ID from getIntRecording, which is 0 when the
            // default recording is chosen.
            ConferenceActivity.stack.peek().soundJoin = getIntRecording(textValue);
        }
        else if (preference == listConfLeave)
        {
            ConferenceActivity.stack.peek().soundLeave = getIntRecording(textValue);
        }
        else if (preference == listConfHasJoined)
        {
            ConferenceActivity.stack.peek().soundHasJoined = getIntRecording(textValue);
        }
        else if (preference == listConfHasLeft)
        {
            ConferenceActivity.stack.peek().soundHasLeft = getIntRecording(textValue);
        }
        else if (preference == listConfKicked)
        {
            ConferenceActivity.stack.peek().soundKicked = getIntRecording(textValue);
        }
        else if (preference == listConfMuted)
        {
            ConferenceActivity.stack.peek().soundMuted = getIntRecording(textValue);
        }
        else if (preference == listConfUnmuted)
        {
            ConferenceActivity.stack.peek().soundUnmuted = getIntRecording(textValue);
        }
        else if (preference == listConfOnlyPerson)
        {
            ConferenceActivity.stack.peek().soundOnlyPerson = getIntRecording(textValue);
        }
        else if (preference == listConfOnlyOne)
        {
            ConferenceActivity.stack.peek().soundOnlyOne = getIntRecording(textValue);
        }
        else if (preference == listConfThereAre)
        {
            ConferenceActivity.stack.peek().soundThereAre = getIntRecording(textValue);
        }
        else if (preference == listConfParticipantsMuted)
        {
            ConferenceActivity.stack.peek().soundParticipantsMuted = getIntRecording(textValue);
        }
        else if (preference == listConfParticipantsUnmuted)
        {
            ConferenceActivity.stack.peek().soundParticipantsUnmuted = getIntRecording(textValue);
        }
        else if (preference == listConfOtherInParty)
        {
            ConferenceActivity.stack.peek().soundOtherInParty = getIntRecording(textValue);
        }
        else if (preference == listConfPlaceIntoConference)
        {
            ConferenceActivity.stack.peek().soundPlaceIntoConf = getIntRecording(textValue);
        }
        else if (preference == listConfGetPin)
        {
            ConferenceActivity.stack.peek().soundGetPin = getIntRecording(textValue);
        }
        else if (preference == listConfInvalidPin)
        {
            ConferenceActivity.stack.peek().soundInvalidPin = getIntRecording(textValue);
        }
        else if (preference == listConfLocked)
        {
            ConferenceActivity.stack.peek().soundLocked = getIntRecording(textValue);
        }
        else if (preference == listConfLockedNow)
        {
            ConferenceActivity.stack.peek().soundLockedNow = getIntRecording(textValue);
        }
        else if (preference == listConfUnlockedNow)
        {
            ConferenceActivity.stack.peek().soundUnlockedNow = getIntRecording(textValue);
        }
        else if (preference == listConfErrorMenu)
        {
            ConferenceActivity.stack.peek().soundErrorMenu = getIntRecording(textValue);
        }
        else
        {
            // Look up the participant behind this check box.
            Participant participant = preferenceMap.get(preference);

            // A preference with no entry in the map yields null and changes nothing.
            if (participant != null)
            {
                // -1 means the conference does not list this participant yet.
                int existing = -1;

                // Get the possible existing value.
                for (int j = 0; j < ConferenceActivity.stack.peek().participants.size(); j++)
                {
                    // Same by-value ID match as in onCreate, but made against the live list at
                    // change time.
                    if (participant.id == ConferenceActivity.stack.peek().participants.get(j))
                    {
                        // Found it.
                        existing = j;
                        break;
                    }
                }

                // Either add or remove the participant.
                if (textValue.compareToIgnoreCase("true") == 0)
                {
                    // Checking adds the ID only if it is absent, so a repeated true leaves a
                    // single entry. Unchecking removes it only if it is present.
                    if (existing < 0)
                    {
                        ConferenceActivity.stack.peek().participants.add(new Integer(participant.id));
                    }
                }
                else if (existing >= 0)
                {
                    // existing is an int, so this is remove by position. That is why the index was
                    // located first instead of removing the ID value.
                    ConferenceActivity.stack.peek().participants.remove(existing);
                }
            }
        }
    }

    /**
     * Maps a list value back to a recording ID. The exact, case-sensitive text Default System
     * Recording gives 0, and any other name is looked up in reverse through the recordings
     * collection.
     */
    private int getIntRecording(String name)
    {
        if (name.compareTo("Default System Recording") != 0)
        {
            return (SystemTypes.getInstance().recordings.reverse(name));
        }

        return 0;
    }

    /**
     * Walks the conference's participant IDs and keys each participant by PIN. The second
     * participant found with a PIN already seen stops validation with an error before the base
     * checks run. For example, if IDs 3 and 7 share a PIN, the message names 7 first and then 3,
     * since the map keeps the earliest holder.
     */
    @Override
    public boolean confirmValidity()
    {
        HashMap<Object, Participant> pins = new HashMap<Object, Participant>();

        for (int i = 0; i < ConferenceActivity.stack.peek().participants.size(); i++)
        {
            int participantID = ConferenceActivity.stack.peek().participants.get(i);
            Participant participant = (Participant)SystemTypes.getInstance().participants.getObjectByID(participantID);

            if (pins.containsKey(participant.pin))
            {
                // Notify the user and quit.
                showError("Participants \"%0\" and \"%1\" both use the same PIN and you can't have duplicates active in the same Conference.",
                        participant.name, pins.get(participant.pin).name);
                return false;
            }

            pins.put(participant.pin, participant);
        }

        // Reached only when all PINs are distinct.
        return super.confirmValidity();
    }

    @Override
    protected void resetValues()
    {
        // Copies the onCreate snapshot back into the live conference, undoing every edit made
        // through prefHasChanged.
        ConferenceActivity.stack.peek().copy(original);
    }

    /*-
     * Adds a clickListener to this preference that determines whether we can scroll or not.
     */
    private void addClickWatcher(Preference preference)
    {
        // The listener sets smoothScrollPosition to -1 only when the mapped participant has
        // newPiece false. A preference with no map entry throws inside the try and leaves the
        // position unchanged. Returning false leaves the click to normal handling.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                try
                {
                    if (preferenceMap.get(preference).newPiece == false)
                    {
                        smoothScrollPosition = -1;
                    }
                }
                catch (Exception e)
                {
                }

                return false;
            }
        });
    }
}
