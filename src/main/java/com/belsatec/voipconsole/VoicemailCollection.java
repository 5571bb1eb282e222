/*
 * Holds the Voicemail objects fetched with getVoicemails and keeps a map from fullID beside the
 * member list. addItem fills both, findFullID uses the map, and the find methods scan the list for
 * the first match.
 */
package com.belsatec.voipconsole;

import java.util.HashMap;

import org.json.JSONObject;

public class VoicemailCollection extends CollectionBase {
    protected HashMap<String,ObjectBase> fullIDLookup = new HashMap<>();

    public VoicemailCollection() {
        super("getVoicemails");
    }

    @Override
    protected void addItem(JSONObject json) {
        Voicemail member = new Voicemail(json);
        addMember(member);
        // A repeated fullID overwrites the map entry, so findFullID names the last such box while
        // findbyFullID returns the first.
        fullIDLookup.put(member.fullID,member);
        super.addItem(json);
    }

    public Voicemail getVoicemail(int n) {
        return (Voicemail)members.get(n);
    }

    @Override
    public String[] getNames() {
        return super.getNamesWithExtra("<None>");
    }

    @Override
    public String findFullID(String id) {
        // Returns the id in brackets while the collection is unavailable, and "<None>" when no box
        // matches.
        if (isUnavailable()) return "["+id+"]";
        ObjectBase voicemail = fullIDLookup.get(id);
        return (voicemail == null)?"<None>":voicemail.name;
    }

    public Voicemail findbyFullID(String id) {
        for (int i=0; i<size(); i++) {
            Voicemail voicemail = (Voicemail)members.get(i);
            if (voicemail.fullID.equals(id)) return voicemail;
        }
        return null;
    }

    public Voicemail findByName(String name) {
        for (int i=0; i<size(); i++) {
            Voicemail voicemail = (Voicemail)members.get(i);
            if (voicemail.name.equals(name)) return voicemail;
        }
        return null;
    }
}
