/*
 * Ring group record loaded from a JSON reply, edited in memory and written back through a save
 * RequestTask. Members are held as RingGroupElement objects split from, and joined back into, a
 * semicolon-separated string. anyValidRoutingChanges and updateRouting share the same matching, so
 * a caller can first ask whether a route change is needed and then apply it.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RingGroup extends ObjectBase {

    public String voicemail = "";
    public int announcement = 0;
    public String musicOnHold = "";
    public String language = "en";
    public ArrayList <RingGroupElement> members = new ArrayList <RingGroupElement> ();

    public RingGroup () {
        init ();

        // A new group copies its language from the first known ring group, keeping "en" if there
        // is none. The music-on-hold default assumes at least one entry exists.
        if (SystemTypes.getInstance().ringGroups.size() > 0) {
            language = SystemTypes.getInstance().ringGroups.getRingGroup(0).language;
        }

        musicOnHold =
            SystemTypes.getInstance().musicOnHold.getValue(0).name;
    }

    /**
     * Called by every constructor to set the labels and the save method name used by ObjectBase.
     */
    private void init () {
        elementName = "Ring Group";
        shortForm = "grp";
        writeString = "setRingGroup";
    }

    public RingGroup (JSONObject group) {
        init ();

        try {
            // A missing ring_group gives id 0, which saveToServer treats as new. getString throws
            // on a missing key, leaving later fields at their defaults. An empty members string
            // still yields one element, since "".split(";") returns one empty part.
            id = getInt (group, "ring_group", 0);
            name = group.getString ("name");
            voicemail = group.getString ("voicemail");
            announcement = getInt (group, "caller_announcement", 0);
            musicOnHold = group.getString ("music_on_hold");
            language = group.getString ("language");

            String content = group.getString ("members");
            String parts[] = content.split (";");
            for (int i=0; i<parts.length; i++) {
                members.add (new RingGroupElement (parts [i]));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveToServer (ViewActivity activity, boolean isNew, RequestTask task, boolean execute) {
        StringBuilder sb = new StringBuilder ();

        // Joins members with ";" and no trailing separator: elements a and b give "a;b".
        for (int i=0; i<members.size(); i++) {
            if (i > 0) {
                sb.append (";");
            }
            sb.append (members.get(i).toString());
        }

        // Without a task from the caller, a save task is taken from the activity's
        // MultipleRequests.
        if (task == null) {
            task = activity.requests.getSaveTask ("setRingGroup", isNew, null);
        }

        // Only an id above 0 is sent, so a new group has no ring_group parameter.
        if (id > 0) {
            task.addParam("ring_group", id);
        }
        task.addParam ("name", name);
        task.addParam ("members", sb.toString());
        task.addParam ("caller_announcement", announcement);
        task.addParam ("music_on_hold", musicOnHold);
        task.addParam ("language", language);
        task.addParam ("voicemail", voicemail);

        // With execute false, the caller runs the queued save tasks later.
        if (execute) {
            activity.requests.executeSaveTasks();
        }
    }

    @Override
    public int compareTo (final ObjectBase secondRing) {
        // Throws ClassCastException when the other object is not a RingGroup.
        RingGroup ring2 = (RingGroup) secondRing;
        return this.name.compareTo (ring2.name);
    }

    @Override
    public boolean anyValidRoutingChanges (String invalidOption, String newValidOption) {
        RoutingParts parts = null;
        
        // When the invalid route is of type account and its value is a known sub-account key, the
        // route is rebuilt around the sub-account's name so it can match member names.
        parts = new RoutingParts (invalidOption);
        if (parts.typeLower.equals ("account")) {
            SubAccount subAccount = SystemTypes.getInstance().callAccounts.getSubAccountByKey (parts.value);
            if (subAccount != null) {
                parts.changeValue (subAccount.name);
                invalidOption = parts.getFullRoute ();
            }
        }

        if (isAccounts (newValidOption)) {
            parts = new RoutingParts (newValidOption);

            // A replacement account route whose value is "parker" is refused, so no change is
            // reported.
            if (parts.valueLower.equals ("parker")) {
                return false;
            }
        }

        boolean foundInvalidOption = false, foundValidOption = false;

        for (int i=0; i<members.size(); i++) {
            RingGroupElement member = members.get(i);
            if (member.name.equalsIgnoreCase (invalidOption)) {
                foundInvalidOption = true;
            }
            if (member.name.equalsIgnoreCase (newValidOption)) {
                foundValidOption = true;
            }
        }

        // True only if some member uses the invalid route and none already uses the replacement.
        // With members A and B and invalid route A, a replacement C gives true, while B gives
        // false.
        return foundInvalidOption && !foundValidOption;
    }

    @Override
    public void updateRouting (String invalidOption, String newValidOption) {
        RoutingParts parts = null;

        parts = new RoutingParts (invalidOption);
        if (parts.typeLower.equals ("account")) {
            SubAccount subAccount = SystemTypes.getInstance().callAccounts.getSubAccountByKey (parts.value);
            if (subAccount != null) {
                parts.changeValue (subAccount.name);
                invalidOption = parts.getFullRoute ();
            }
        }

        if (isAccounts (newValidOption)) {
            parts = new RoutingParts (newValidOption);

            if (parts.valueLower.equals ("parker")) {
                return;
            }
        }

        boolean foundValidAlready = false;
        RingGroupElement invalidElement = null;

        for (int i=0; i<members.size(); i++) {
            RingGroupElement member = members.get(i);

            // Because of else-if, a member equal to both routes counts only as invalid; if several
            // members match, the last one is kept.
            if (member.name.equalsIgnoreCase (invalidOption)) {
                invalidElement = member;
            }
            else if (member.name.equalsIgnoreCase (newValidOption)) {
                foundValidAlready = true;
            }
        }

        // Only one member is renamed, and only when the replacement is not already present, so the
        // group never gains a duplicate member.
        if (invalidElement != null) {
            if (!foundValidAlready) {
                invalidElement.name = newValidOption;
            }
        }
    }
}
