/*
 * Looks up configured objects that refer to a given target (an account, recording, voicemail box,
 * parking lot, filter, member profile and so on) by walking the collections held in the
 * SystemTypes singleton, running each section only when its rights entry is above zero. search
 * first builds the routing strings to compare against. For each match it records a prefix:id token
 * in finds (filter action matches excepted) and, through addRow, appends a display row to the
 * activity's list, preceded by a divider whenever the category changes. With no activity, search
 * stops at the first match and returns true, so it works as an is-in-use check; with an activity
 * it collects all matches and returns false. Rows whose item the activity rejects through
 * passParamsBool are marked dimmed by dimText.
 */
package com.belsatec.voipconsole;

import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class UsageFinder {

    /**
     * When null, search runs as a yes/no check that returns on the first match and addRow adds
     * nothing; dimText and addDivider assume it is set.
     */
    private ViewActivity viewActivity = null;
    /**
     * Category of the last row added, so addRow inserts a divider only when the category changes;
     * it is reset at the start of each search.
     */
    private String currentClass = "";
    /**
     * Match tokens such as "queue:12" from the latest search, cleared at its start; filter action
     * matches are not added here.
     */
    public ArrayList<String> finds = new ArrayList<>();

    public UsageFinder(ViewActivity viewActivity) {
        this.viewActivity = viewActivity;
    }

    /**
     * element names the kind of target (e.g. "Voicemail", "Recording", "Member Profile"), key and
     * id form the routing reference, strID is the target's raw id or a "Filters:" list, and
     * element2 is compared with filter group routings. Returns true only when there is no activity
     * and a match is found.
     */
    public Boolean search(String element, String element2, String key, String strID, int id) {

        // Clearing both here makes each call independent, so a second search never shows stale
        // finds or skips its first divider.
        finds.clear();
        currentClass = "";

        String routingID, accountName;
        // Flags for the element kinds that switch on the extra voicemail, recording, parking and
        // reseller checks; these comparisons are case-sensitive, unlike the "recording" checks
        // further down.
        boolean voicemail = element.equals("Voicemail"), recording = element.equals("Recording"), parking = element.equals("Parking"), resellerClient = element.equals("Client"), resellerPackage = element.equals("Package");
        String idStr = String.valueOf(id);
        ArrayList<String> filters = null;
        // A strID of "Filters:3;7" yields a filters list formatted from filter:%0 for 3 and for 7
        // and an empty accountName; any other non-empty strID becomes an account reference, and an
        // empty one leaves accountName empty.
        if (strID.length() > 0) {
            if (strID.startsWith("Filters:")) {
                // The 8 skipped characters are the "Filters:" prefix.
                String[] thisArray = strID.substring(8).split(";");
                filters = new ArrayList<>(thisArray.length);
                for (int i = 0; i < thisArray.length; i++)
                    filters.add(Msg.format("filter:%0", thisArray[i]));
                accountName = "";
            } else
                accountName = Msg.format("account:%0", strID);
        } else
            accountName = "";
        // routingID is the key:id form that routing fields of DIDs, filters, queues, IVRs and the
        // like are compared against; routingIDOnly is the bare id used for voicemail, parking and
        // reseller fields.
        routingID = Msg.format("%0:%1", key, id);
        String routingIDOnly = Msg.format("%0", id);

        // Reused to de-duplicate by name in the filter and call hunting sections; cleared before
        // each use.
        HashMap<String, Boolean> groups = new HashMap<>();

        //DIDs
        if (SystemTypes.getInstance().rights.getRights(11) > 0)
            for (int i = 0; i < SystemTypes.getInstance().dids.size(); i++) {
                DID x = SystemTypes.getInstance().dids.getDid(i);
                // && binds tighter than ||, so the voicemail flag only gates the voicemail field;
                // the routing, busy, noAnswer and unreachable fields match for any element kind.
                if (voicemail && x.voicemail.equals(routingIDOnly) || (x.routing.equals(routingID)) || (x.busy.equals(routingID)) || (x.noAnswer.equals(routingID)) || (x.unreachable.equals(routingID))) {
                    finds.add("DID:" + x.longID);
                    // DID rows are never dimmed, since passParamsBool is not consulted here.
                    addRow(x.note, "DID", "did", x.longID);
                    // Without an activity the first match answers the question, so the scan stops
                    // here; the same pattern repeats in the sections below.
                    if (viewActivity == null) return true;
                }
            }

        //Sub-Accounts
        if (SystemTypes.getInstance().rights.getRights(13) > 0)
            for (int i = 0; i < SystemTypes.getInstance().subAccounts.size(); i++) {
                SubAccount x = SystemTypes.getInstance().subAccounts.getSubAccount(i);
                // Each flag pairs the element kind with its field, so a sub-account is listed only
                // for the kind being searched, e.g. a "Parking" search with id 4 matches one whose
                // parkingLot is 4.
                boolean voicemailFlag = voicemail && x.voicemail.equals(routingIDOnly), parkingFlag = parking && String.valueOf(x.parkingLot).equals(routingIDOnly),
                        resellerClientFlag = resellerClient && String.valueOf(x.resellerClient).equals(routingIDOnly),
                        resellerPackageFlag = resellerPackage && String.valueOf(x.resellerPackage).equals(routingIDOnly);
                if (voicemailFlag || parkingFlag || resellerClientFlag || resellerPackageFlag) {
                    finds.add("account:" + x.id);
                    addRow(x.getDisplayName(true), "Sub-Account", "account", x.id);
                    if (viewActivity == null) return true;
                    else {
                        // A false result from the activity marks the row just added as dimmed;
                        // dimText relies on that row still being last in the list.
                        if (!viewActivity.passParamsBool(x.getDisplayName(true), "Sub-Account", "account", x.name)) {
                            dimText();
                        }
                    }
                }
            }

        //Parking Lots
        if (SystemTypes.getInstance().rights.getRights(14) > 0)
            for (int i = 0; i < SystemTypes.getInstance().parkings.size(); i++) {
                Parking x = SystemTypes.getInstance().parkings.getParking(i);
                // Compared with the raw strID, ignoring case, rather than with routingID.
                if (x.destination.equalsIgnoreCase(strID)) {
                    finds.add("parking:" + x.id);
                    addRow(x.name, "Call Parking", "parking", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Parking", "parking", x.id)) {
                        dimText();
                    }
                }
            }

        //Filters
        if (SystemTypes.getInstance().rights.getRights(15) > 0) {
            // Grouped filters sharing a note show as one row: two grouped filters with note
            // "Sales" both routing here add only the first. Ungrouped filters are each listed.
            groups.clear();
            for (int i = 0; i < SystemTypes.getInstance().filters.size(); i++) {
                Filter x = SystemTypes.getInstance().filters.getFilter(i);
                if ((x.routing.equals(routingID)) || (x.busy.equals(routingID)) || (x.noAnswer.equals(routingID)) || (x.unreachable.equals(routingID))) {
                    if (x.grouped) {
                        if (!groups.containsKey(x.note)) {
                            groups.put(x.note, true);
                            finds.add("filter:" + x.id);
                            addRow(x.note, "Filter", "filter", x.id);
                            // The result of passParamsBool is ignored in this section, so filter
                            // rows are never dimmed.
                            if (viewActivity == null) return true;
                            else viewActivity.passParamsBool(x.note, "Filter", "filter", x.id);
                        }
                    } else {
                        finds.add("filter:" + x.id);
                        addRow(x.note, "Filter", "filter", x.id);
                        if (viewActivity == null) return true;
                        else viewActivity.passParamsBool(x.note, "Filter", "filter", x.id);
                    }
                }
            }

            //Filter Actions
            for (int i = 0; i < SystemTypes.getInstance().actions.size(); i++) {
                // Filter actions are listed but never recorded in finds.
                FilterAction x = SystemTypes.getInstance().actions.getFilterAction(i);
                // Actions routing to a filter match the strID filter list when one was given,
                // otherwise routingID; filter group routings compare the text after the
                // 12-character "filtergroup:" prefix with element2.
                if (x.routing.startsWith("filter:")) {
                    if (filters != null) {
                        for (int j = 0; j < filters.size(); j++) {
                            if (x.routing.equals(filters.get(j))) {
                                addRow(x.name, "Filter Action", "action", x.getUniqueID());
                                if (viewActivity == null) return true;
                                // Stops at the first matching filter entry, so one action adds at
                                // most one row even if the list repeats an entry.
                                break;
                            }
                        }
                    } else if (x.routing.equals(routingID)) {
                        addRow(x.name, "Filter Action", "action", x.getUniqueID());
                        if (viewActivity == null) return true;
                    }
                } else if (x.routing.startsWith("filtergroup:")) {
                    if (x.routing.substring(12).equals(element2)) {
                        addRow(x.name, "Filter Action", "action", x.getUniqueID());
                        if (viewActivity == null) return true;
                        else {
                            if (!viewActivity.passParamsBool(x.name, "Filter Action", "action", x.getUniqueID())) {
                                dimText();
                            }
                        }
                    }
                } else if (x.routing.equals(routingID)) {
                    addRow(x.name, "Filter Action", "action", x.getUniqueID());
                    if (viewActivity == null) return true;
                    else {
                        if (!viewActivity.passParamsBool(x.name, "Filter Action", "action", x.getUniqueID())) {
                            dimText();
                        }
                    }
                }
            }
        }

        //Ring Groups
        if (SystemTypes.getInstance().rights.getRights(18) > 0)
            for (int i = 0; i < SystemTypes.getInstance().ringGroups.size(); i++) {
                RingGroup x = SystemTypes.getInstance().ringGroups.getRingGroup(i);
                // A ring group can be listed more than once: once for a voicemail or announcement
                // match and again for each member whose name equals accountName or routingID.
                if ((voicemail && x.voicemail.equals(routingIDOnly)) || (recording && x.announcement == id)) {
                    finds.add("grp:" + x.id);
                    addRow(x.name, "Ring Group", "grp", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Ring Group", "grp", x.id)) {
                        dimText();
                    }
                }
                for (int j = 0; j < x.members.size(); j++) {
                    RingGroupElement y = x.members.get(j);
                    if ((y.name.equals(accountName)) || (y.name.equals(routingID))) {
                        finds.add("grp:" + x.id);
                        addRow(x.name, "Ring Group", "grp", x.id);
                        if (viewActivity == null) return true;
                        else if (!viewActivity.passParamsBool(x.name, "Ring Group", "grp", x.id)) {
                            dimText();
                        }
                    }
                }
            }

        //Queues
        if (SystemTypes.getInstance().rights.getRights(23) > 0)
            for (int i = 0; i < SystemTypes.getInstance().queues.size(); i++) {
                Queue x = SystemTypes.getInstance().queues.getQueue(i);
                // Queues are checked three ways, each adding its own row: announcement recordings,
                // the timeout, full and join/leave routings, and static members whose account
                // equals strID ignoring case.
                if (recording && (x.agentAnnouncement == id || x.joinAnnouncement == id || x.voiceAnnouncement == id)) {
                    finds.add("queue:" + x.id);
                    addRow(x.name, "Calling Queue", "queue", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Calling Queue", "queue", x.id)) {
                        dimText();
                    }
                }
                if ((x.timeout.equals(routingID)) || x.full.equals(routingID) || x.joinEmpty.equals(routingID) || (x.leaveEmpty.equals(routingID)) || (x.joinAvailable.equals(routingID)) || (x.leaveAvailable.equals(routingID))) {
                    finds.add("queue:" + x.id);

                    addRow(x.name, "Calling Queue", "queue", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Calling Queue", "queue", x.id)) {
                        dimText();
                    }
                }
                for (int j = 0; j < x.members.size(); j++) {
                    StaticMember y = x.members.getStaticMember(j);
                    if (y.account.equalsIgnoreCase(strID)) {
                        finds.add("queue:" + x.id);
                        addRow(x.name, "Calling Queue", "queue", x.id);
                        if (viewActivity == null) return true;
                        else if (!viewActivity.passParamsBool(x.name, "Calling Queue", "queue", x.id)) {
                            dimText();
                        }
                    }
                }
            }

        //IVRs
        if (SystemTypes.getInstance().rights.getRights(25) > 0)
            for (int i = 0; i < SystemTypes.getInstance().ivrs.size(); i++) {
                IVR x = SystemTypes.getInstance().ivrs.getIVR(i);
                if (recording && x.recording == id) {
                    finds.add("ivr:" + x.id);
                    addRow(x.name, "IVR", "ivr", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "IVR", "ivr", x.id)) {
                        dimText();
                    }
                }
                // Each response routing here adds a row labelled "name -> digits", so one IVR can
                // appear once per matching digit.
                for (int j = 0; j < x.responses.size(); j++) {
                    Response y = x.responses.get(j);
                    if (y.routing.equals(routingID)) {
                        finds.add("ivr:" + x.id);
                        addRow(Msg.format("%0 -> %1", x.name, y.digits), "IVR", "ivr", x.id);
                        if (viewActivity == null) return true;
                        else if (!viewActivity.passParamsBool(x.name, "IVR", "ivr", x.id)) {
                            dimText();
                        }
                    }
                }
            }

        //Time Conditions
        if (SystemTypes.getInstance().rights.getRights(28) > 0)
            for (int i = 0; i < SystemTypes.getInstance().conditions.size(); i++) {
                TimeCondition x = SystemTypes.getInstance().conditions.getTimeCondition(i);
                if ((x.routingMatch.equals(routingID)) || (x.routingNoMatch.equals(routingID))) {
                    finds.add("tc:" + x.id);
                    addRow(x.name, "Time Condition", "tc", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Time Condition", "tc", x.id)) {
                        dimText();
                    }
                }
            }

        //Call Hunting
        if (SystemTypes.getInstance().rights.getRights(22) > 0)
            for (int i = 0; i < SystemTypes.getInstance().huntings.size(); i++) {
                Hunting x = SystemTypes.getInstance().huntings.getHunting(i);
                // Hunting stores its recording as text, hence the comparison with idStr.
                if (recording && x.recording.equals(idStr)) {
                    finds.add("ch:" + x.id);
                    addRow(x.name, "Call Hunting", "ch", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Call Hunting", "ch", x.id)) {
                        dimText();
                    }
                }
                // Cleared per hunt and keyed by its name, so each hunt adds at most one
                // member-match row however many members link here.
                groups.clear();
                for (int j = 0; j < x.huntMembers.size(); j++) {
                    HuntingMember y = x.huntMembers.get(j);
                    if ((y.link.equals(accountName) || y.link.equals(routingID)) && !(groups.containsKey(x.name))) {
                        finds.add("ch:" + x.id);
                        addRow(x.name, "Call Hunting", "ch", x.id);
                        if (viewActivity == null) return true;
                        else if (!viewActivity.passParamsBool(x.name, "Call Hunting", "ch", x.id)) {
                            dimText();
                        }
                        groups.put(x.name, true);
                    }
                }
            }

        //Conference Participants
        if (SystemTypes.getInstance().rights.getRights(33) > 0)
            for (int i = 0; i < SystemTypes.getInstance().participants.size(); i++) {
                Participant x = SystemTypes.getInstance().participants.getParticipant(i);
                if (recording && x.announcement == id) {
                    finds.add("part:" + x.id);
                    addRow(x.name, "Participant", "part", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Participant", "part", x.id)) {
                        dimText();
                    }
                }
            }

        //Conferences
        if (SystemTypes.getInstance().rights.getRights(34) > 0)
            for (int i = 0; i < SystemTypes.getInstance().conferences.size(); i++) {
                Conference x = SystemTypes.getInstance().conferences.getConference(i);
                // Any one of the conference's sound settings equal to id lists it once.
                if (recording && (x.soundJoin == id || x.soundLeave == id || x.soundHasJoined == id || x.soundHasLeft == id || x.soundKicked == id || x.soundMuted == id ||
                        x.soundUnmuted == id || x.soundOnlyPerson == id || x.soundOnlyOne == id || x.soundThereAre == id || x.soundParticipantsMuted == id ||
                        x.soundParticipantsUnmuted == id || x.soundOtherInParty == id || x.soundPlaceIntoConf == id || x.soundGetPin == id ||
                        x.soundInvalidPin == id || x.soundLocked == id || x.soundLockedNow == id || x.soundUnlockedNow == id || x.soundErrorMenu == id)) {
                    finds.add("cfb:" + x.id);
                    addRow(x.name, "Conference", "cfb", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Conference", "cfb", x.id)) {
                        dimText();
                    }
                }
                // Participants are held as plain ids and compared with a member profile's id directly.
                for (int j = 0; j < x.participants.size(); j++)
                    if (element.equals("Member Profile") && id == (x.participants.get(j))) {
                        finds.add("cfb:" + x.id);
                        addRow(x.name, "Conference", "cfb", x.id);
                        if (viewActivity == null) return true;
                        else if (!viewActivity.passParamsBool(x.name, "Conference", "cfb", x.id)) {
                            dimText();
                        }
                    }
            }

        //Resellers
        if (SystemTypes.getInstance().rights.getRights(31) > 0 && element.equalsIgnoreCase("sub-account"))
            for (int i = 0; i < SystemTypes.getInstance().clients.size(); i++) {
                // Runs only when element is "sub-account" in any case; a client is listed once per
                // sub-account entry whose id equals id, and passParamsBool is not consulted.
                Client x = SystemTypes.getInstance().clients.getClient(i);
                for (int j = 0; j < x.subAccounts.size(); j++)
                    if (x.subAccounts.get(j).subAccountId == id) {
                        finds.add("cli:" + x.id);
                        addRow(x.getName(), "Client", "cli", x.id);
                        if (viewActivity == null) return true;
                    }
            }

        //Voicemail Boxes
        if (SystemTypes.getInstance().rights.getRights(17) > 0)
            for (int i = 0; i < SystemTypes.getInstance().voicemails.size(); i++) {
                Voicemail x = SystemTypes.getInstance().voicemails.getVoicemail(i);
                // A zero or negative id never matches here, and the element test ignores case.
                if (element.equalsIgnoreCase("recording") && id > 0 && x.unavailableRecording == id) {
                    finds.add("vm:" + x.id);
                    addRow(x.name, "Voicemail", "vm", x.id);
                    if (viewActivity == null) return true;
                    else if (!viewActivity.passParamsBool(x.name, "Voicemail", "vm", x.id)) {
                        dimText();
                    }
                }
            }

        //Sequences
        if (SystemTypes.getInstance().rights.getRights(26) > 0)
            for (int i = 0; i < SystemTypes.getInstance().sequences.size(); i++) {
                Sequence x = SystemTypes.getInstance().sequences.getSequence(i);
                for (int j = 0; j < x.steps.size(); j++)
                    if (element.equalsIgnoreCase("recording") && id > 0 && x.steps.get(j).id == id) {
                        finds.add("seq:" + x.id);
                        addRow(x.name, "Sequence", "seq", x.id);
                        if (viewActivity == null) return true;
                        else if (!viewActivity.passParamsBool(x.name, "Sequence", "seq", x.id)) {
                            dimText();
                        }
                        // One row per sequence however many of its steps use the recording.
                        break;
                    }
            }

        //Phonebook
        if (SystemTypes.getInstance().rights.getRights(29) > 0) {
            // With groupPhonebook on, entries sharing a name collapse to one row without a number;
            // with it off, phonebookGroups stays empty, so every entry in the group gets its own
            // row showing its number.
            boolean groupPhonebook = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getBoolean("groupPhonebook", false);

            HashMap<String, Boolean> phonebookGroups = new HashMap<>();
            for (int i = 0; i < SystemTypes.getInstance().phonebook.size(); i++) {
                Phonebook x = SystemTypes.getInstance().phonebook.getPhonebook(i);
                // Only a search with key "phg" looks here, matching entries whose groupID equals
                // id.
                if (key.equals("phg") && x.groupID == id && !phonebookGroups.containsKey(x.name)) {
                    if (groupPhonebook) phonebookGroups.put(x.name, true);
                    finds.add("pb:" + x.id);
                    if (groupPhonebook) addRow(x.name, "Phonebook", "pb", x.id);
                    else addRow(x.name, "Phonebook", "pb", x.id, x.number.getNumber());
                    if (viewActivity == null) return true;
                }
            }
        }
        // Reached when nothing matched without an activity, or in every case once an activity has
        // collected the rows.
        return false;
    }

    /**
     * Divider rows hold a "Div" marker, the space-prefixed title, an empty second text and colour
     * "0"; the new row's index is returned. Only called from addRow once the activity is known to
     * be set.
     */
    protected int addDivider(String title) {
        ArrayList<String> thisRow = new ArrayList<>();
        thisRow.add("Div");
        thisRow.add(" " + title);
        thisRow.add("");
        thisRow.add("0");
        viewActivity.list.add(thisRow);
        return viewActivity.list.size() - 1;
    }

    private int addRow(String text1, String className, String key, long val) {
        return addRow(text1, className, key, val, "");
    }

    /**
     * Rows are six strings: empty marker, text1, text2, colour flag at index 3 (set to "1" by
     * dimText), key, and val as text. Returns the row's index, or -1 when there is no activity.
     */
    protected int addRow(String text1, String className, String key, long val, String text2) {
        if (viewActivity != null) {
            // The list becomes visible on the first row added, so an empty result leaves its
            // visibility as it was.
            if (viewActivity.listView.getVisibility() != View.VISIBLE)
                viewActivity.listView.setVisibility(View.VISIBLE);
            if (!currentClass.equals(className)) {
                addDivider(className);
                currentClass = className;
            }

            ArrayList<String> thisRow = new ArrayList<>();
            thisRow.add("");
            thisRow.add(text1);
            thisRow.add(text2);
            thisRow.add("0"); //color
            thisRow.add(key);
            thisRow.add(Long.toString(val));
            viewActivity.list.add(thisRow);
            return viewActivity.list.size() - 1;
        } else return -1;
    }

    /**
     * Marks the last row in the list as dimmed by setting its colour flag; a row shorter than four
     * entries gets the flag appended instead of failing.
     */
    private void dimText() {
        ArrayList<String> thisRow = viewActivity.list.get(viewActivity.list.size() - 1);
        if (thisRow.size() < 4) thisRow.add("1");
        else thisRow.set(3, "1");
    }
}
