/*
 * Edits the queue on top of QueueActivity.stack as a preference screen whose keys are all built
 * with queue.addExt. onCreate loads the XML, looks up each preference, attaches listeners, then
 * disables the screen, shows a spinner and calls QueueActivity.executePrerequisites with this
 * fragment as listener. prerequisitesMet, the callback, copies the queue's values into the lists
 * and summaries, builds one row per static member, clears the changed state and re-enables the
 * screen. Six route settings come as type/value list pairs sharing one failover group, and a type
 * change goes through setNewType. Member rows are tied to their StaticMember through the static
 * preferenceMap, open StaticMemberEntryActivity on click and are removed through deleteObject.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the PrerequisitesListener handed to executePrerequisites in onCreate and as the
 * DeleteListener whose deleteObject drops member rows; it is also the change listener for most
 * plain settings.
 */
public class QueueEditorFragment extends EditorFragment implements PrerequisitesListener, MultipleBase.DeleteListener {
    /**
     * Links each static member row on screen to its StaticMember, so the click and delete handlers
     * can reach the member from the row alone. Being static, it is shared by every instance; in
     * this class entries are put when a row is built and removed only in deleteObject.
     */
    public static HashMap<Preference, StaticMember> preferenceMap = new HashMap<Preference, StaticMember>();
    /**
     * Disabled at the end of onCreate and enabled again in prerequisitesMet, so nothing can be
     * edited before the values have been filled in.
     */
    private PreferenceScreen root = null;
    private ListPreference listQueueNumber = null;
    private EditTextPreference textQueueName = null;
    private ListPreference listQueueLanguage = null;
    private EditTextPreference textQueuePassword = null;
    private EditTextPreference textQueuePrefix = null;
    private ListPreference listQueueJoinAnnouncement = null;
    private ListPreference listQueueWeight = null;
    private ListPreference listQueueAgentAnnouncement = null;
    private ListPreference listQueueDelay = null;
    private ListPreference listQueueReport = null;
    private ListPreference listQueueMusic = null;
    private ListPreference listQueueMaxWait = null;
    private ListPreference listQueueMaxCallers = null;
    private ListPreference listQueueJoinWhenEmpty = null;
    private ListPreference listQueueLeaveWhenEmpty = null;
    private ListPreference listQueueRingStrategy = null;
    private ListPreference listQueueRingInUse = null;
    private ListPreference listQueueAgentRingTimeout = null;
    private ListPreference listQueueRetryTimer = null;
    private ListPreference listQueueWrapUpTime = null;
    private ListPreference listQueueVoiceAnnouncement = null;
    private ListPreference listQueueFrequency = null;
    private ListPreference listQueuePositionFrequency = null;
    private ListPreference listQueueAnnounceRound = null;
    private ListPreference listQueueEstHoldTime = null;
    private ListPreference listQueueThankYou = null;
    private ListPreference listQueueTimeoutType = null;
    private ListPreference listQueueTimeout = null;
    private ListPreference listQueueFullType = null;
    private ListPreference listQueueFull = null;
    private ListPreference listQueueJoinEmptyType = null;
    private ListPreference listQueueJoinEmpty = null;
    private ListPreference listQueueLeaveEmptyType = null;
    private ListPreference listQueueLeaveEmpty = null;
    private ListPreference listQueueJoinAvailableType = null;
    private ListPreference listQueueJoinAvailable = null;
    private ListPreference listQueueLeaveAvailableType = null;
    private ListPreference listQueueLeaveAvailable = null;
    private Preference prefQueueAdd = null;
    /**
     * One group shared by all six route pairs; every fillRoutePreference and setNewType call gets
     * it together with its own type list, value list and label.
     */
    private PreferenceGroup groupQueueFailover = null;
    /**
     * Holds the static member rows, both those loaded in prerequisitesMet and those added through
     * the add-member preference.
     */
    private PreferenceCategory groupQueueStatic = null;
    public ArrayList<StaticMemberEntry> memberDialogs = new ArrayList<StaticMemberEntry>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the base class's onCreate
        // runs.
        captureLongPress = true;
        super.onCreate(savedInstanceState);
        // When a restart is pending, setup stops here: no XML is loaded, no listener is attached
        // and every preference field stays null.
        if (RestarterActivity.restart) {
            return;
        }
        // Every step of this editor, including the click handlers and prerequisitesMet, reads the
        // queue on top of QueueActivity.stack, so that top must stay this queue for the whole
        // edit.
        final Queue queue = QueueActivity.stack.peek();
        addPreferencesFromResource(R.xml.queue_preferences);
        // Every lookup below passes its key through queue.addExt, so a preference added to the XML
        // must be looked up the same way as its neighbours.
        addExtensions(queue);
        // Each edit starts with an empty deleted-member list, so only deletions made in this
        // editor are held there.
        queue.deletedMembers.clear();
        // Registers the name field with the tester, passing the collection of all queues, the
        // queue being edited, the label "Name", the addExt key of the name preference and "name".
        tester.addNullDuplicateField(SystemTypes.getInstance().queues, QueueActivity.stack.peek(), "Name", queue.addExt("textQueueName"), "name");

        root = getPreferenceScreen();
        textQueueName = (EditTextPreference) findPreference(queue.addExt("textQueueName"));
        textQueuePassword = (EditTextPreference) findPreference(queue.addExt("textQueuePassword"));
        textQueuePrefix = (EditTextPreference) findPreference(queue.addExt("textQueuePrefix"));
        listQueueNumber = (ListPreference) findPreference(queue.addExt("listQueueNumber"));
        listQueueLanguage = (ListPreference) findPreference(queue.addExt("listQueueLanguage"));
        listQueueJoinAnnouncement = (ListPreference) findPreference(queue.addExt("listQueueJoinAnnouncement"));
        listQueueAgentAnnouncement = (ListPreference) findPreference(queue.addExt("listQueueAgentAnnouncement"));
        listQueueVoiceAnnouncement = (ListPreference) findPreference(queue.addExt("listQueueVoiceAnnouncement"));
        listQueueDelay = (ListPreference) findPreference(queue.addExt("listQueueDelay"));
        listQueueReport = (ListPreference) findPreference(queue.addExt("listQueueReport"));
        listQueueMusic = (ListPreference) findPreference(queue.addExt("listQueueMusic"));
        listQueueMaxWait = (ListPreference) findPreference(queue.addExt("listQueueMaxWait"));
        listQueueJoinWhenEmpty = (ListPreference) findPreference(queue.addExt("listQueueJoinWhenEmpty"));
        listQueueLeaveWhenEmpty = (ListPreference) findPreference(queue.addExt("listQueueLeaveWhenEmpty"));
        listQueueRingStrategy = (ListPreference) findPreference(queue.addExt("listQueueRingStrategy"));
        listQueueRingInUse = (ListPreference) findPreference(queue.addExt("listQueueRingInUse"));
        listQueueFrequency = (ListPreference) findPreference(queue.addExt("listQueueFrequency"));
        listQueuePositionFrequency = (ListPreference) findPreference(queue.addExt("listQueuePositionFrequency"));
        listQueueEstHoldTime = (ListPreference) findPreference(queue.addExt("listQueueEstHoldTime"));
        listQueueThankYou = (ListPreference) findPreference(queue.addExt("listQueueThankYou"));
        listQueueTimeout = (ListPreference) findPreference(queue.addExt("listQueueTimeout"));
        listQueueTimeoutType = (ListPreference) findPreference(queue.addExt("listQueueTimeoutType"));
        listQueueFull = (ListPreference) findPreference(queue.addExt("listQueueFull"));
        listQueueFullType = (ListPreference) findPreference(queue.addExt("listQueueFullType"));
        listQueueJoinEmpty = (ListPreference) findPreference(queue.addExt("listQueueJoinEmpty"));
        listQueueJoinEmptyType = (ListPreference) findPreference(queue.addExt("listQueueJoinEmptyType"));
        listQueueLeaveEmpty = (ListPreference) findPreference(queue.addExt("listQueueLeaveEmpty"));
        listQueueLeaveEmptyType = (ListPreference) findPreference(queue.addExt("listQueueLeaveEmptyType"));
        listQueueJoinAvailable = (ListPreference) findPreference(queue.addExt("listQueueJoinAvailable"));
        listQueueJoinAvailableType = (ListPreference) findPreference(queue.addExt("listQueueJoinAvailableType"));
        listQueueLeaveAvailable = (ListPreference) findPreference(queue.addExt("listQueueLeaveAvailable"));
        listQueueLeaveAvailableType = (ListPreference) findPreference(queue.addExt("listQueueLeaveAvailableType"));
        listQueueAgentRingTimeout = (ListPreference) findPreference(queue.addExt("listQueueAgentRingTimeout"));
        listQueueRetryTimer = (ListPreference) findPreference(queue.addExt("listQueueRetryTimer"));
        listQueueWrapUpTime = (ListPreference) findPreference(queue.addExt("listQueueWrapUpTime"));
        listQueueMaxCallers = (ListPreference) findPreference(queue.addExt("listQueueMaxCallers"));
        listQueueWeight = (ListPreference) findPreference(queue.addExt("listQueueWeight"));
        listQueueAnnounceRound = (ListPreference) findPreference(queue.addExt("listQueueAnnounceRound"));
        prefQueueAdd = findPreference(queue.addExt("prefQueueAddMember"));
        // The same 23 is passed to disableWriteIfNeeded in prerequisitesMet.
        createFinder(23, queue);

        groupQueueFailover = (PreferenceGroup) findPreference(queue.addExt("groupQueueFailover"));
        groupQueueStatic = (PreferenceCategory) findPreference(queue.addExt("groupQueueStatic"));

        // Plain settings use the fragment itself as change listener, while the three announcement
        // lists are set up through recordingType instead.
        textQueueName.setOnPreferenceChangeListener(this);
        textQueuePassword.setOnPreferenceChangeListener(this);
        textQueuePrefix.setOnPreferenceChangeListener(this);
        listQueueNumber.setOnPreferenceChangeListener(this);
        listQueueLanguage.setOnPreferenceChangeListener(this);
        recordingType(listQueueJoinAnnouncement);
        recordingType(listQueueAgentAnnouncement);
        recordingType(listQueueVoiceAnnouncement);
        listQueueDelay.setOnPreferenceChangeListener(this);
        listQueueReport.setOnPreferenceChangeListener(this);
        listQueueMusic.setOnPreferenceChangeListener(this);
        listQueueMaxWait.setOnPreferenceChangeListener(this);
        listQueueJoinWhenEmpty.setOnPreferenceChangeListener(this);
        listQueueLeaveWhenEmpty.setOnPreferenceChangeListener(this);
        listQueueRingStrategy.setOnPreferenceChangeListener(this);
        listQueueRingInUse.setOnPreferenceChangeListener(this);
        listQueueFrequency.setOnPreferenceChangeListener(this);
        listQueuePositionFrequency.setOnPreferenceChangeListener(this);
        listQueueEstHoldTime.setOnPreferenceChangeListener(this);
        listQueueThankYou.setOnPreferenceChangeListener(this);
        listQueueAgentRingTimeout.setOnPreferenceChangeListener(this);
        listQueueRetryTimer.setOnPreferenceChangeListener(this);
        listQueueWrapUpTime.setOnPreferenceChangeListener(this);
        listQueueMaxCallers.setOnPreferenceChangeListener(this);
        listQueueWeight.setOnPreferenceChangeListener(this);
        listQueueAnnounceRound.setOnPreferenceChangeListener(this);
        // Route type lists get their own listener: choosing the value already shown as summary
        // returns false, so Android does not store it and setNewType is not called; any other
        // choice goes to setNewType with the matching value list and label, and its result decides
        // whether the change is kept.
        listQueueTimeoutType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                return setNewType(listQueueTimeoutType, listQueueTimeout, groupQueueFailover, "Timeout", newValue
                        .toString());
            }
        });
        // The value list of each route pair keeps the shared listener; only its type list needs
        // the custom one.
        listQueueTimeout.setOnPreferenceChangeListener(this);
        listQueueFullType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                return setNewType(listQueueFullType, listQueueFull, groupQueueFailover, "Full", newValue.toString
                        ());
            }
        });
        listQueueFull.setOnPreferenceChangeListener(this);
        listQueueJoinEmptyType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                return setNewType(listQueueJoinEmptyType, listQueueJoinEmpty, groupQueueFailover, "Join Empty",
                        newValue.toString());
            }
        });
        listQueueJoinEmpty.setOnPreferenceChangeListener(this);
        listQueueLeaveEmptyType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                return setNewType(listQueueLeaveEmptyType, listQueueLeaveEmpty, groupQueueFailover, "Leave Empty",
                        newValue.toString());
            }
        });
        listQueueLeaveEmpty.setOnPreferenceChangeListener(this);
        listQueueJoinAvailableType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                return setNewType(listQueueJoinAvailableType, listQueueJoinAvailable, groupQueueFailover,
                        "Join Available", newValue.toString());
            }
        });
        listQueueJoinAvailable.setOnPreferenceChangeListener(this);
        listQueueLeaveAvailableType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                return setNewType(listQueueLeaveAvailableType, listQueueLeaveAvailable, groupQueueFailover,
                        "Leave Available", newValue.toString());
            }
        });
        listQueueLeaveAvailable.setOnPreferenceChangeListener(this);

        // The new member is in queue.members and preferenceMap before addNewSubElement shows the
        // row, so a click on the fresh row at once finds its member through the click watcher.
        prefQueueAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Preference newPref = new Preference(getActivity());
                addClickWatcher(newPref);
                newPref.setTitle("New Static Member");
                newPref.setSummary("");

                StaticMember item = new StaticMember(true);
                item.queueID = QueueActivity.stack.peek().id;
                queue.members.addMember(item);
                preferenceMap.put(newPref, item);
                addNewSubElement(newPref, groupQueueStatic, true);

                return true;
            }
        });
        // Searches for uses of this queue by the text now in the name field, which may be an
        // unsaved edit, together with the queue's id.
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchFinder(textQueueName.getText(), "Queue", "queue", QueueActivity.stack.peek().id);
                return true;
            }
        });
        root.setEnabled(false);

        // The third argument depends on changed, e.g. queue id 7 with no pending changes passes 7,
        // while with changes pending it passes 0.
        int scanID = QueueActivity.stack.peek().id;
        QueueActivity.executePrerequisites(this, false, changed ? 0 : scanID);
        // The spinner is hidden again at the end of prerequisitesMet.
        busy.showSpinner(true);
    }

    /**
     * Called back after the prerequisites started in onCreate have run; copies every stored value
     * of the stack-top queue into the screen, adds the member rows and marks the screen unchanged.
     */
    public void prerequisitesMet(boolean success) {
        root.setEnabled(true);
        // Runs after root.setEnabled(true), so whatever it turns off is not switched back on by
        // that call.
        disableWriteIfNeeded(23);
        Queue queue = QueueActivity.stack.peek();
        // Text settings show their stored value as summary, each passed through withNone.
        textQueueName.setSummary(withNone(queue.name));
        textQueuePassword.setSummary(withNone(queue.password));
        textQueuePrefix.setSummary(withNone(queue.callerIDPrefix));
        // Queue numbers are offered from 1 to 50, with the result of getExceptions for this queue
        // passed as well.
        fillNumberPreference(listQueueNumber, "", queue.queueNumber, 1, 50, SystemTypes.getInstance().queues.getExceptions(queue));

        SystemTypes.getInstance().languages.fillPreference(listQueueLanguage, SystemTypes.getInstance().languages.find(queue.language), new String[] {});
        fillRecordings(listQueueJoinAnnouncement, queue.joinAnnouncement, new String[] {"+<None>"});
        fillRecordings(listQueueAgentAnnouncement, queue.agentAnnouncement, new String[] {"+<None>"});
        fillRecordings(listQueueVoiceAnnouncement, queue.voiceAnnouncement, new String[] {"+<None>"});
        fillBooleanPreference(listQueueReport, queue.reportHoldTime);
        // Number lists take a unit word, a first and last value and, for some, an extra label,
        // e.g. member delay runs 1 to 15 seconds with "<No Delay>", while agent ring time runs 5
        // to 60 seconds with no extra label.
        fillNumberPreference(listQueueDelay, "second", queue.memberDelay, 1, 15, "<No Delay>");
        fillNumberPreference(listQueueAgentRingTimeout, "second", queue.agentRingTime, 5, 60);
        fillNumberPreference(listQueueRetryTimer, "second", queue.retryTimer, 5, 60, "<No Delay>");
        fillNumberPreference(listQueueWrapUpTime, "second", queue.wrapUpTime, 1, 120, "<No Delay>");
        fillNumberPreference(listQueueMaxCallers, "caller", queue.maxCallers, 1, 60, "<Unlimited Callers>");
        fillNumberPreference(listQueueWeight, "", queue.weight, 1, 60);
        fillNumberPreference(listQueueAnnounceRound, "second", queue.announceRound, 1, 60, "<Do Not Announce>");
        SystemTypes.getInstance().musicOnHold.fillPreference(listQueueMusic, queue.musicOnHold, new String[] {});
        // 20 * 60 equals the 1200 passed literally for the two announcement frequencies below;
        // those calls differ from this one only in the boolean and the label.
        fillMinutePreference(listQueueMaxWait, queue.maxWaitTime, (20 * 60), false, "Unlimited");
        fillStringPreferences(listQueueJoinWhenEmpty, queue.joinWhenEmpty, "Yes", "No", "Strict");
        fillStringPreferences(listQueueLeaveWhenEmpty, queue.leaveWhenEmpty, "Yes", "No", "Strict");
        SystemTypes.getInstance().ringStrategies.fillPreference(listQueueRingStrategy, SystemTypes.getInstance().ringStrategies.find(queue.ringStrategy),
                new String[] {});
        fillBooleanPreference(listQueueRingInUse, queue.ringInUse);
        fillMinutePreference(listQueueFrequency, queue.frequency, 1200, true, "<No Announcement>");
        fillMinutePreference(listQueuePositionFrequency, queue.announcePosition, 1200, true, "<No Announcement>");
        // When holdTimes is empty the lookup result is thrown away and the first name of
        // estHoldTimes is selected, e.g. a stored "" shows the list's first entry.
        String selected = SystemTypes.getInstance().estHoldTimes.find(queue.holdTimes);
        if (queue.holdTimes.length() == 0) {
            selected = SystemTypes.getInstance().estHoldTimes.getFirstName();
        }
        SystemTypes.getInstance().estHoldTimes.fillPreference(listQueueEstHoldTime, selected, new String[] {});
        fillBooleanPreference(listQueueThankYou, queue.thankYou);

        // The labels given here are the same ones the type-list listeners in onCreate pass to
        // setNewType, pair by pair.
        SystemTypes.getInstance().types.fillRoutePreference(this, listQueueTimeoutType, listQueueTimeout, groupQueueFailover, "Timeout",
                queue.timeout);
        SystemTypes.getInstance().types.fillRoutePreference(this, listQueueFullType, listQueueFull, groupQueueFailover, "Full", queue.full);
        SystemTypes.getInstance().types.fillRoutePreference(this, listQueueJoinEmptyType, listQueueJoinEmpty, groupQueueFailover,
                "Join Empty", queue.joinEmpty);
        SystemTypes.getInstance().types.fillRoutePreference(this, listQueueLeaveEmptyType, listQueueLeaveEmpty, groupQueueFailover,
                "Leave Empty", queue.leaveEmpty);
        SystemTypes.getInstance().types.fillRoutePreference(this, listQueueJoinAvailableType, listQueueJoinAvailable, groupQueueFailover,
                "Join Available", queue.joinAvailable);
        SystemTypes.getInstance().types.fillRoutePreference(this, listQueueLeaveAvailableType, listQueueLeaveAvailable, groupQueueFailover,
                "Leave Available", queue.leaveAvailable);

        // Each existing member gets a row titled with its name and summarized with account and
        // priority, e.g. "Acc: Sales / Priority: 2"; the row is mapped in preferenceMap and gets
        // the same click watcher as rows added later.
        for (int i = 0; i < queue.members.size(); i++) {
            Preference newPref = new Preference(getActivity());
            addClickWatcher(newPref);
            StaticMember m = queue.members.getStaticMember(i);
            newPref.setTitle(m.name);
            newPref.setSummary(Msg.format("Acc: %0 / Priority: %1", m.getAccountName(), m.priority));
            preferenceMap.put(newPref, m);
            addExistingSubElement(newPref, groupQueueStatic);
        }
        // Cleared only after all filling is done, so the values just loaded count as unchanged.
        setChangedState(false);
        busy.showSpinner(false);
    }

    /**
     * Removes a static member row together with its member. Only a member whose notSynchronized is
     * false sets membersChanged and shows the checkmark. In every case the member is dropped from
     * the queue's list, and deleteMember is called with its id.
     */
    public void deleteObject(Preference pref, boolean redraw) {
        // The member is read before the mapping is removed on the next line, since the row is the
        // only key to it.
        StaticMember m = preferenceMap.get(pref);
        preferenceMap.remove(pref);
        groupQueueStatic.removePreference(pref);
        // A row with no mapped member is treated like a non-synchronized one and leaves
        // membersChanged as it was.
        if ((m == null) ? false : !m.notSynchronized) {
            membersChanged = true;
            showCheckmark();
        }
        QueueActivity.stack.peek().members.removeMember(m);
        QueueActivity.stack.peek().deleteMember(m.id);
    }

    /**
     * Attaches the handler that opens a member row in StaticMemberEntryActivity; both loaded rows
     * and newly added rows use it.
     */
    private void addClickWatcher(final Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    StaticMember m = preferenceMap.get(preference);
                    // Only rows of members that are not new reset smoothScrollPosition to -1; new
                    // ones leave it as it is.
                    if (!m.newPiece) {
                        smoothScrollPosition = -1;
                    }
                    if (m != null) {
                        // The intent below carries no extras; the group, the row, this fragment,
                        // the new-member flag and the member are handed over through setValues
                        // first.
                        MultipleActivityBase.setValues(groupQueueStatic, preference, QueueEditorFragment.this,
                                QueueEditorFragment.this, m.newPiece, m);
                        Intent i = new Intent(OS.appContext, StaticMemberEntryActivity.class);
                        getActivity().startActivity(i);
                        OS.enterAnimation(getActivity());
                    }
                } catch (Exception e) {
                }
                // Any exception from the lookup or launch is dropped, and the click returns false
                // either way.
                return false;
            }
        });
    }
}
