/*
 * Keeps, per mailbox ID, whether voicemail for it is synced, mirrored in shared preferences as a
 * string set. The members list and the byID map hold the same VoicemailSync objects and are kept
 * in step by load, clear and set. The constructor picks one of two preference keys and loads at
 * once. Changes made through set stay in memory until save writes the whole set back and clears
 * the main activity's recent data.
 */
package com.belsatec.voipconsole;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class VoicemailSyncCollection {
    // fields
    boolean combined = false;
    String storeName = "";

    ArrayList<VoicemailSync> members = new ArrayList<VoicemailSync>();
    /**
     * Index of members by fullID; every add to members also puts here, so findSync is a single map
     * lookup.
     */
    HashMap<String, VoicemailSync> byID = new HashMap<String, VoicemailSync>();

    // ==================================================================================================================
//-- public VoicemailSyncCollection(boolean combined) --------------------------------------------------------------------
    public VoicemailSyncCollection(boolean combined) {
        this.combined = combined;
        // Combined and separate collections use different keys, so saving one never overwrites the
        // other.
        if (combined) {
            storeName = "VoicemailSyncsComb";
        } else {
            storeName = "VoicemailSyncs";
        }
        load();
    }
    //== void load() ================================================================================================

    public void load() {
        // Clearing first makes load a full reload, so entries no longer stored do not linger.
        clear();
        Set<String> strings;
        strings = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getStringSet(storeName, null);
        // A missing key yields null and leaves the collection empty.
        if (strings != null) {
            Iterator<String> store = strings.iterator();
            while (store.hasNext()) {
                VoicemailSync sync = new VoicemailSync(store.next());
                members.add(sync);
                // If two stored strings give the same fullID, both stay in members but byID keeps
                // only the later one.
                byID.put(sync.fullID, sync);
            }
        }
    }

    public void clear() {
        members.clear();
        byID.clear();
    }

    public void set(String mailboxId, boolean sync) {
        VoicemailSync vsync = findSync(mailboxId);
        // An unknown mailbox is added as a new member; a known one only has its flag changed, so
        // IDs added through set stay unique.
        if (vsync == null) {
            vsync = new VoicemailSync();
            vsync.fullID = mailboxId;
            vsync.sync = sync;
            members.add(vsync);
            byID.put(vsync.fullID, vsync);
        } else {
            vsync.sync = sync;
        }
    }

    //-- void save ------------------------------------------------------------------------------------------------
    public void save() {
        // A new HashSet is built on each save rather than editing the set returned by
        // getStringSet.
        Set<String> strings = new HashSet<String>();
        for (int i = 0; i < members.size(); ++i) {
            strings.add(members.get(i).toString());
        }
        // save to config as a string set under the store name ignoring what is already there

        PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putStringSet(storeName, strings).apply();
        // The recent data held by the main activity's update object is cleared only when that
        // object exists.
        if (MainActivity.getInstance().update != null) {
            MainActivity.getInstance().update.clearRecent();
        }
    }
    //<== void save =================================================================================================

    public VoicemailSync findSync(String fullID) {
        return byID.get(fullID);
    }

    /**
     * True as soon as one member has sync set; an empty collection gives false.
     */
    public boolean anySelected() {
        for (int i = 0; i < members.size(); ++i) {
            if (members.get(i).sync) {
                return true;
            }
        }
        return false;
    }
}
