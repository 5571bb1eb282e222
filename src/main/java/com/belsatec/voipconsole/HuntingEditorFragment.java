/*
 * Edits the Call Hunting on top of HuntingActivity.stack, in place. onCreate snapshots it for
 * resetValues, loads the preference screen, fills each list from SystemTypes and adds one row per
 * member. prefHasChanged turns the chosen display text back into stored keys on the same object.
 * Member rows are tied to their HuntingMember through the static preferenceMap. Clicking a row
 * hands the row and member to MultipleActivityBase before HuntingMemberEntryActivity starts, with
 * this fragment as the delete listener, and map entries leave through deleteObject or onDestroy.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.HashMap;

public class HuntingEditorFragment extends EditorFragment implements MultipleBase.DeleteListener {

    private final PreferenceScreen root = null;
    private EditTextPreference textHuntingName = null;
    private ListPreference listHuntingRecording = null;
    private ListPreference listHuntingLanguage = null;
    private ListPreference listHuntingMusic = null;
    private ListPreference listHuntingOrder = null;
    private Preference prefHuntingAdd = null;
    private PreferenceCategory groupHuntingMember = null;
    /**
     * Static, so it is shared by every instance. It maps each member row to its HuntingMember, and
     * entries leave the map through deleteObject or when this fragment is destroyed.
     */
    public static HashMap<Preference, HuntingMember> preferenceMap = new HashMap<>();
    private Hunting original = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        captureLongPress = true;
        super.onCreate(savedInstanceState);
        // On a restart every field below stays null, which is why onDestroy checks
        // groupHuntingMember before using it.
        if (RestarterActivity.restart) return;

        Hunting hunting = HuntingActivity.stack.peek();

        // This copy is taken before any edit, so resetValues can put the stacked Hunting back as
        // it was.
        original = new Hunting(HuntingActivity.stack.peek());

        tester.addNullDuplicateField(SystemTypes.getInstance().huntings, HuntingActivity.stack.peek(), "Name", hunting.addExt("textHuntingName"), "name");

        addPreferencesFromResource(R.xml.hunting_preferences);
        // Preference keys carry a per-group suffix, so every lookup below must use hunting.addExt
        // with the same base key.
        addExtensions(hunting);

        textHuntingName = (EditTextPreference) findPreference(hunting.addExt("textHuntingName"));
        listHuntingRecording = (ListPreference) findPreference(hunting.addExt("listHuntingRecording"));
        listHuntingLanguage = (ListPreference) findPreference(hunting.addExt("listHuntingLanguage"));
        listHuntingMusic = (ListPreference) findPreference(hunting.addExt("listHuntingMusic"));
        listHuntingOrder = (ListPreference) findPreference(hunting.addExt("listHuntingOrder"));

        textHuntingName.setOnPreferenceChangeListener(this);
        recordingType(listHuntingRecording);
        listHuntingLanguage.setOnPreferenceChangeListener(this);
        listHuntingMusic.setOnPreferenceChangeListener(this);
        listHuntingOrder.setOnPreferenceChangeListener(this);
        createFinder(22, hunting);

        prefHuntingAdd = findPreference(hunting.addExt("prefHuntingAdd"));
        groupHuntingMember = (PreferenceCategory) findPreference(hunting.addExt("groupHuntingMembers"));

        textHuntingName.setSummary(withNone(hunting.name));
        // The two extra entries supply the No Recording and System choices, which prefHasChanged
        // maps back to "none:" and "default".
        fillRecordings(listHuntingRecording, hunting.recording, new String[] {"+none:~No Recording", "+default~System: Locating Person"});
        // Languages are selected through find on the stored code, while music and ring order pass
        // the stored value as it is.
        SystemTypes.getInstance().languages.fillPreference(listHuntingLanguage, SystemTypes.getInstance().languages.find(hunting.language), new String[0]);
        SystemTypes.getInstance().musicOnHold.fillPreference(listHuntingMusic, hunting.music, new String[0]);
        SystemTypes.getInstance().ringOrder.fillPreference(listHuntingOrder, hunting.order, new String[0]);
        disableWriteIfNeeded(22);

        HuntingMember member;
        // These rows are for members already loaded, and their summary uses the same format string
        // as HuntingMemberEntry.getSummary.
        for (int i = 0; i < hunting.huntMembers.size(); i++) {
            Preference pref = new Preference(getActivity());
            addClickWatcher(pref);
            member = hunting.huntMembers.get(i);
            pref.setTitle(member.getFriendlyName());
            pref.setSummary(Msg.format("Rings: %0  /  Press 1: %1", member.ringTime, member.press1));
            preferenceMap.put(pref, member);
            addExistingSubElement(pref, groupHuntingMember);
        }

        prefHuntingAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                // The cap counts members in the Hunting rather than rows, and returning false adds
                // nothing.
                if (HuntingActivity.stack.peek().huntMembers.size() >= 8) {
                    showError("You already have the maximum 8 members in this Call Hunting.");
                    return false;
                }

                Preference pref = new Preference(getActivity());
                addClickWatcher(pref);
                pref.setTitle("New Call Hunting Member");
                pref.setSummary("");
                // The new index is the current member count, so with 3 members the new one gets
                // index 3.
                int id = HuntingActivity.stack.peek().huntMembers.size();
                HuntingMember newMember = new HuntingMember(id, true);
                HuntingActivity.stack.peek().huntMembers.add(newMember);
                preferenceMap.put(pref, newMember);
                addNewSubElement(pref, groupHuntingMember, true);
                return true;
            }
        });

        prefFindUsage.setOnPreferenceClickListener((new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Usage is looked up by the name in the text field, with "ch" and the Hunting id
                // passed along.
                launchFinder(textHuntingName.getText(), "Call Hunting", "ch", HuntingActivity.stack.peek().id);
                return true;
            }
        }));

    }

    /**
     * Maps the shown value back to the key that is stored on the stacked Hunting.
     */
    protected void prefHasChanged(Preference pref, Object newValue) {

        String value = newValue.toString();

        // The name is stored as typed, with no conversion.
        if (pref == textHuntingName) HuntingActivity.stack.peek().name = value;
        if (pref == listHuntingLanguage) {
            value = SystemTypes.getInstance().languages.reverseKey(value);
            HuntingActivity.stack.peek().language = value;
        }

        else if (pref == listHuntingMusic) {
            // "Normal Ring Tone" is stored as "default", and any other choice goes through
            // musicOnHold.reverseKey.
            if (value.compareTo("Normal Ring Tone") == 0) value = "default";
            else value = SystemTypes.getInstance().musicOnHold.reverseKey(value);
            HuntingActivity.stack.peek().music = value;
        }

        else if (pref == listHuntingOrder) {
            value = SystemTypes.getInstance().ringOrder.reverseKey(value);
            HuntingActivity.stack.peek().order = value;
        }

        else if (pref == listHuntingRecording) {
            // There are three cases: "No Recording" gives "none:", any entry starting "System:"
            // gives "default", and anything else is a recording name whose number from
            // recordings.reverse is stored as a string.
            if (value.compareTo("No Recording") == 0) value = "none:";
            else if (value.startsWith("System:")) value = "default";
            else value = Integer.toString(SystemTypes.getInstance().recordings.reverse(value));
            HuntingActivity.stack.peek().recording = value;
        }

    }

    /**
     * Removes the member from the Hunting, the map and the screen. Only a member already saved
     * (notSynchronized false) marks the group as changed.
     */
    public void deleteObject(Preference pref, boolean redraw) {
        HuntingMember member = preferenceMap.get(pref);
        HuntingActivity.stack.peek().huntMembers.remove(member);
        preferenceMap.remove(pref);
        groupHuntingMember.removePreference(pref);
        // A member not yet saved (notSynchronized) disappears without marking the group changed,
        // while a saved one sets membersChanged and shows the checkmark.
        if ((member != null) && !member.notSynchronized) {
            membersChanged = true;
            showCheckmark();
        }
    }

    /**
     * Opens the member editor for the clicked row. Any exception is logged, and the click
     * always returns false.
     */
    private void addClickWatcher(Preference pref) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {

                    HuntingMember member = preferenceMap.get(preference);
                    if (!member.newPiece) smoothScrollPosition = -1;
                    if (member != null) {
                        // setValues must run before startActivity, because
                        // HuntingMemberEntryActivity builds its editor from these values and takes
                        // the member from others[0]. This fragment is passed as both the editor
                        // and the delete listener, so a removal comes back through deleteObject.
                        MultipleActivityBase.setValues(groupHuntingMember, preference, HuntingEditorFragment.this, HuntingEditorFragment.this, member.newPiece, member);
                        Intent i = new Intent(OS.appContext, HuntingMemberEntryActivity.class);
                        getActivity().startActivity(i);
                        OS.enterAnimation(getActivity());
                    }
                } catch (Exception e) {
                    Msg.print("Could not open the member editor = %0", e.toString());
                }
                // Returning false reports the click to the preference framework as not handled.
                return false;
            }
        });
    }

    protected void resetValues() {
        // Copies the snapshot back into the same stacked object, so every holder of that reference
        // sees the reset values.
        HuntingActivity.stack.peek().copy(original);
    }

    @Override
    public void onDestroy() {
        if (groupHuntingMember != null) {
            // Only this fragment's rows are removed, since the static map is shared with other
            // instances.
            for (int i = 0; i < groupHuntingMember.getPreferenceCount(); i++) {
                preferenceMap.remove(groupHuntingMember.getPreference(i));
            }
        }
        super.onDestroy();
    }

    public boolean confirmValidity() {
        // At least one member is required before the base checks run.
        if (HuntingActivity.stack.peek().huntMembers.size() == 0) {
            showError("You must define at least 1 Member");
            return false;
        }
        return super.confirmValidity();
    }

}
