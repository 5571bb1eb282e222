/*
 * Holds one audio conference's settings (description, member limit, language, twenty prompt sound
 * ids and a list of participant ids) and moves them between the server's JSON and the save
 * request. A conference is built empty, from a JSON record or as a copy, and each constructor
 * calls init() to set the element name, short form and write command. saveToServer sends the same
 * keys the JSON constructor reads, with the participant list joined by semicolons.
 * anyValidRoutingChanges and updateRouting work as a pair: the first reports whether a routing
 * change touches a sound or participant here, and the second rewrites the matching values.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conference object.
 */
public class Conference extends ObjectBase {

    public String description = "";
    /**
     * A value of 0 means no limit. saveToServer sends it as "Unlimited", and the JSON constructor
     * turns any max_members text that does not parse as an integer back into 0, so the round trip
     * keeps 0.
     */
    public int maxMembers = 0;
    public String language = "en";

    // Routing
    public int soundJoin = 0;
    /**
     * Each sound field holds a recording id that routing changes compare against. In a "recording"
     * routing change, updateRouting replaces every field equal to the old id with the new id.
     */
    public int soundLeave = 0;
    public int soundHasJoined = 0;
    public int soundHasLeft = 0;
    public int soundKicked = 0;
    public int soundMuted = 0;
    public int soundUnmuted = 0;
    public int soundOnlyPerson = 0;
    public int soundOnlyOne = 0;
    public int soundThereAre = 0;
    public int soundOtherInParty = 0;
    public int soundPlaceIntoConf = 0;
    public int soundGetPin = 0;
    public int soundInvalidPin = 0;
    public int soundLocked = 0;
    public int soundLockedNow = 0;
    public int soundUnlockedNow = 0;
    public int soundErrorMenu = 0;
    public int soundParticipantsMuted = 0;
    public int soundParticipantsUnmuted = 0;

    /**
     * Participant ids, kept in the order read from the "members" string. saveToServer writes them
     * back in that same order.
     */
    public ArrayList<Integer> participants = new ArrayList<Integer>();

    /**
     * Constructor.
     */
    public Conference() {
        super();
        init();
    }

    /**
     * Constructor.
     *
     * @param isNew Whether the conference is newly created (true) or not.
     */
    public Conference(boolean isNew){
        super(isNew);
        init();
    }

    /**
     * Copy constructor.
     *
     * @param original The original.
     */
    public Conference(Conference original){
        // init sets the element name, short form and write command, and copy then fills the data
        // fields from the original.
        init();
        copy(original);
    }

    /**
     * Builds a conference from one server record, reading the same keys that saveToServer writes.
     */
    public Conference(JSONObject obj) {
        init();
        try {
            // Each getInt and getString throws JSONException when its key is missing or has the
            // wrong type. The catch at the end then stops the parse at that point, so later fields
            // keep their defaults and participants may be only partly filled.
            this.id = obj.getInt("conference");
            this.name = obj.getString("name");
            this.description = obj.getString("description");
            this.language = obj.getString("language");
            // max_members is read as text and parsed on its own. A non-numeric value, such as the
            // "Unlimited" that saveToServer sends for 0, then becomes 0 instead of aborting the
            // whole record.
            String maxMembers = obj.getString("max_members");
            try {
                this.maxMembers = Integer.parseInt(maxMembers);
            } catch(Exception ex) {
                this.maxMembers = 0;
            }
            this.soundJoin = obj.getInt("sound_join");
            this.soundLeave = obj.getInt("sound_leave");
            this.soundHasJoined = obj.getInt("sound_has_joined");
            this.soundHasLeft = obj.getInt("sound_has_left");
            this.soundKicked = obj.getInt("sound_kicked");
            this.soundMuted = obj.getInt("sound_muted");
            this.soundUnmuted = obj.getInt("sound_unmuted");
            this.soundOnlyPerson = obj.getInt("sound_only_person");
            this.soundOnlyOne = obj.getInt("sound_only_one");
            this.soundThereAre = obj.getInt("sound_there_are");
            this.soundOtherInParty = obj.getInt("sound_other_in_party");
            this.soundPlaceIntoConf = obj.getInt("sound_place_into_conference");
            this.soundGetPin = obj.getInt("sound_get_pin");
            this.soundInvalidPin = obj.getInt("sound_invalid_pin");
            this.soundLocked = obj.getInt("sound_locked");
            this.soundLockedNow = obj.getInt("sound_locked_now");
            this.soundUnlockedNow = obj.getInt("sound_unlocked_now");
            this.soundErrorMenu = obj.getInt("sound_error_menu");
            this.soundParticipantsMuted = obj.getInt("sound_participants_muted");
            this.soundParticipantsUnmuted = obj.getInt("sound_participants_unmuted");
            // Members
            String[] members = obj.getString("members").split(";");
            // For "12;15", split gives "12" and "15". An empty members string splits into one
            // empty piece, which the length check skips, leaving the list empty.
            for (int i=0;i<members.length;i++){
                if (members[i].length() > 0) {
                    participants.add(new Integer(Integer.parseInt(members[i])));
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Copy another into me.
     *
     * @param original The original.
     */
    @Override
    protected void copy(ObjectBase original){
        super.copy(original);
        // The cast requires original to be a Conference; any other ObjectBase subclass throws
        // ClassCastException here.
        Conference c = (Conference) original;
        this.description = c.description;
        this.language = c.language;
        this.maxMembers = c.maxMembers;
        this.soundJoin = c.soundJoin;
        this.soundLeave = c.soundLeave;
        this.soundHasJoined = c.soundHasJoined;
        this.soundHasLeft = c.soundHasLeft;
        this.soundKicked = c.soundKicked;
        this.soundMuted = c.soundMuted;
        this.soundUnmuted = c.soundUnmuted;
        this.soundOnlyPerson = c.soundOnlyPerson;
        this.soundOnlyOne = c.soundOnlyOne;
        this.soundThereAre = c.soundThereAre;
        this.soundOtherInParty = c.soundOtherInParty;
        this.soundPlaceIntoConf = c.soundPlaceIntoConf;
        this.soundGetPin = c.soundGetPin;
        this.soundInvalidPin = c.soundInvalidPin;
        this.soundLocked = c.soundLocked;
        this.soundLockedNow = c.soundLockedNow;
        this.soundUnlockedNow = c.soundUnlockedNow;
        this.soundErrorMenu = c.soundErrorMenu;
        this.soundParticipantsMuted = c.soundParticipantsMuted;
        this.soundParticipantsUnmuted = c.soundParticipantsUnmuted;
        // A new list is made so that adding or removing participants on the copy leaves the
        // original's list unchanged.
        this.participants = new ArrayList<Integer>(c.participants);
    }

    /**
     * Initialise the object.
     */
    private void init() {
        // These three values name the element type and its "setConference" write command for
        // shared code in the base class.
        this.elementName = "Audio Conference";
        this.shortForm = "cfb";
        this.writeString = "setConference";
    }

    /**
     * Save to the server.
     *
     * @param c The main activity.
     * @param executeNow Execute right away (true) or not.
     */
    @Override
    public void saveToServer(ViewActivity c, boolean toast, RequestTask requestTask, boolean executeNow){
        // With no task supplied, a fresh save task using "setConference" is created. A caller that
        // passes its own task gets these parameters added to it instead.
        if (requestTask == null) {
            requestTask = c.requests.getSaveTask("setConference", toast, null);
        }
        requestTask.addParam("conference", this.id);
        requestTask.addParam("name", this.name);
        requestTask.addParam("description", this.description);
        requestTask.addParam("language", this.language);
        // 0 is sent as "Unlimited", which the JSON constructor reads back as 0.
        if (this.maxMembers == 0) {
            requestTask.addParam("max_members", "Unlimited");
        } else {
            requestTask.addParam("max_members", this.maxMembers);
        }
        requestTask.addParam("sound_join", this.soundJoin);
        requestTask.addParam("sound_leave", this.soundLeave);
        requestTask.addParam("sound_has_joined", this.soundHasJoined);
        requestTask.addParam("sound_has_left", this.soundHasLeft);
        requestTask.addParam("sound_kicked", this.soundKicked);
        requestTask.addParam("sound_muted", this.soundMuted);
        requestTask.addParam("sound_unmuted", this.soundUnmuted);
        requestTask.addParam("sound_only_person", this.soundOnlyPerson);
        requestTask.addParam("sound_only_one", this.soundOnlyOne);
        requestTask.addParam("sound_there_are", this.soundThereAre);
        requestTask.addParam("sound_other_in_party", this.soundOtherInParty);
        requestTask.addParam("sound_place_into_conference", this.soundPlaceIntoConf);
        requestTask.addParam("sound_get_pin", this.soundGetPin);
        requestTask.addParam("sound_invalid_pin", this.soundInvalidPin);
        requestTask.addParam("sound_locked", this.soundLocked);
        requestTask.addParam("sound_locked_now", this.soundLockedNow);
        requestTask.addParam("sound_unlocked_now", this.soundUnlockedNow);
        requestTask.addParam("sound_error_menu", this.soundErrorMenu);
        requestTask.addParam("sound_participants_muted", this.soundParticipantsMuted);
        requestTask.addParam("sound_participants_unmuted", this.soundParticipantsUnmuted);

        // Members
        StringBuilder members = new StringBuilder();
        // Joins ids with ";" between them: [12, 15, 20] gives "12;15;20", and an empty list gives
        // "".
        for (int i=0;i<participants.size();i++){
            if (i > 0) {
                members.append(";");
            }
            members.append(participants.get(i));
        }
        requestTask.addParam("members", members.toString());

        // With executeNow false the task is left queued, and the caller must run executeSaveTasks
        // later.
        if (executeNow){
            c.requests.executeSaveTasks();
        }
    }

    /**
     * Compare one object to another.
     *
     * @param o2 The object to compare with.
     * @return 0 if equal, -1 if less than or 1 if greater than.
     */
    @Override
    public int compareTo(ObjectBase o2){
        Conference c2 = (Conference) o2;
        // A collection sort order of -1 or 0 sorts by name with case-sensitive String.compareTo.
        // Any other value returns 0, so all conferences compare as equal.
        int sortOrder = SystemTypes.getInstance().conferences.sortOrder;
        if (sortOrder == -1 || sortOrder == 0) {
            return this.name.compareTo(c2.name);
        } else {
            return 0;
        }
    }

    /**
     * Check for any reference in this object.
     *
     * @param oldRouting The current routing raw string to compare.
     * @param newRouting The future routing raw string to compare.
     * @return true = matched, false = no matches.
     */
    @Override
    public boolean anyValidRoutingChanges(String oldRouting, String newRouting){
        // The change type is taken from the new routing string, while the ids come from both the
        // old and the new strings.
        RoutingParts oldParts = new RoutingParts(oldRouting);
        RoutingParts newParts = new RoutingParts(newRouting);

        // For a recording change, the first sound field equal to the old id returns true, and
        // later fields are not checked.
        if (newParts.typeLower.equals("recording")){
            if (this.soundJoin == oldParts.intValue) {
                return true;
            } else if (this.soundLeave == oldParts.intValue) {
                return true;
            } else if (this.soundHasJoined == oldParts.intValue) {
                return true;
            } else if (this.soundHasLeft == oldParts.intValue) {
                return true;
            } else if (this.soundKicked == oldParts.intValue) {
                return true;
            } else if (this.soundMuted == oldParts.intValue) {
                return true;
            } else if (this.soundUnmuted == oldParts.intValue) {
                return true;
            } else if (this.soundOnlyPerson == oldParts.intValue) {
                return true;
            } else if (this.soundOnlyOne == oldParts.intValue) {
                return true;
            } else if (this.soundThereAre == oldParts.intValue) {
                return true;
            } else if (this.soundOtherInParty == oldParts.intValue) {
                return true;
            } else if (this.soundPlaceIntoConf == oldParts.intValue) {
                return true;
            } else if (this.soundGetPin == oldParts.intValue) {
                return true;
            } else if (this.soundInvalidPin == oldParts.intValue) {
                return true;
            } else if (this.soundLocked == oldParts.intValue) {
                return true;
            } else if (this.soundLockedNow == oldParts.intValue) {
                return true;
            } else if (this.soundUnlockedNow == oldParts.intValue) {
                return true;
            } else if (this.soundErrorMenu == oldParts.intValue) {
                return true;
            } else if (this.soundParticipantsMuted == oldParts.intValue) {
                return true;
            } else if (this.soundParticipantsUnmuted == oldParts.intValue) {
                return true;
            }
        } else if (newParts.typeLower.equals("part")){
            // True only when the old id is a participant and the new id is not. For example, with
            // [3, 7], old 3 and new 9 gives true, but old 3 and new 7 gives false because 7 is
            // already present.
            boolean oldFound = false;
            boolean newFound = false;
            for (int i=0;i<participants.size();i++){
                if (participants.get(i) == oldParts.intValue) {
                    oldFound = true;
                }
                if (participants.get(i) == newParts.intValue) {
                    newFound = true;
                }
            }
            if (oldFound && !newFound) {
                return true;
            }
        }

        // Nothing found
        return false;
    }

    /**
     * Update the routing record when a change has been done.
     *
     * @param oldRouting The old routing raw string.
     * @param newRouting The new routing raw string.
     */
    @Override
    public void updateRouting(String oldRouting, String newRouting){
        RoutingParts oldParts = new RoutingParts(oldRouting);
        RoutingParts newParts = new RoutingParts(newRouting);

        // Unlike anyValidRoutingChanges, every sound field is tested on its own, so all fields
        // that held the old recording id are switched to the new one.
        if (newParts.typeLower.equals("recording")){
            if (this.soundJoin == oldParts.intValue) {
                this.soundJoin = newParts.intValue;
            }
            if (this.soundLeave == oldParts.intValue) {
                this.soundLeave = newParts.intValue;
            }
            if (this.soundHasJoined == oldParts.intValue) {
                this.soundHasJoined = newParts.intValue;
            }
            if (this.soundHasLeft == oldParts.intValue) {
                this.soundHasLeft = newParts.intValue;
            }
            if (this.soundKicked == oldParts.intValue) {
                this.soundKicked = newParts.intValue;
            }
            if (this.soundMuted == oldParts.intValue) {
                this.soundMuted = newParts.intValue;
            }
            if (this.soundUnmuted == oldParts.intValue) {
                this.soundUnmuted = newParts.intValue;
            }
            if (this.soundOnlyPerson == oldParts.intValue) {
                this.soundOnlyPerson = newParts.intValue;
            }
            if (this.soundOnlyOne == oldParts.intValue) {
                this.soundOnlyOne = newParts.intValue;
            }
            if (this.soundThereAre == oldParts.intValue) {
                this.soundThereAre = newParts.intValue;
            }
            if (this.soundOtherInParty == oldParts.intValue) {
                this.soundOtherInParty = newParts.intValue;
            }
            if (this.soundPlaceIntoConf == oldParts.intValue) {
                this.soundPlaceIntoConf = newParts.intValue;
            }
            if (this.soundGetPin == oldParts.intValue) {
                this.soundGetPin = newParts.intValue;
            }
            if (this.soundInvalidPin == oldParts.intValue) {
                this.soundInvalidPin = newParts.intValue;
            }
            if (this.soundLocked == oldParts.intValue) {
                this.soundLocked = newParts.intValue;
            }
            if (this.soundLockedNow == oldParts.intValue) {
                this.soundLockedNow = newParts.intValue;
            }
            if (this.soundUnlockedNow == oldParts.intValue) {
                this.soundUnlockedNow = newParts.intValue;
            }
            if (this.soundErrorMenu == oldParts.intValue) {
                this.soundErrorMenu = newParts.intValue;
            }
            if (this.soundParticipantsMuted == oldParts.intValue) {
                this.soundParticipantsMuted = newParts.intValue;
            }
            if (this.soundParticipantsUnmuted == oldParts.intValue) {
                this.soundParticipantsUnmuted = newParts.intValue;
            }
        } else if (newParts.typeLower.equals("part")){
            // Only the first occurrence of the old id is handled. If the new id is already a
            // participant, the old entry is removed rather than duplicated: [3, 7] with old 3 and
            // new 7 becomes [7], and with new 9 becomes [9, 7].
            boolean newFound = false;
            for (int i=0;i<participants.size();i++){
                if (participants.get(i) == oldParts.intValue) {
                    // Verify if new participant not already chosen
                    for (int k = 0; k < participants.size(); k++) {
                        if (participants.get(k).intValue() == newParts.intValue) {
                            newFound = true;
                            break;
                        }
                    }
                    // If the new has not yet been chosen as another participant
                    if (!newFound) {
                        // Change value
                        participants.set(i, newParts.intValue);
                    } else {
                        // Remove this element (leave one)
                        participants.remove(i);
                    }
                    // Stops after the first match, since remove(i) shifts the later elements down
                    // and the loop index would no longer line up with them.
                    break;
                }
            }
        }
    }

}
