/*
 * Persists a CollectionBase's members as a string set in default SharedPreferences under
 * prefsName, where each entry begins with a millisecond timestamp followed by a backtick. load
 * reads the entries in a date range into the collection and indexes them in matchLookup.
 * isNewMember also records members it has not seen. addNewMember queues strings for update(),
 * which merges them into the stored set. save() posts saveHandler to a Handler bound to the
 * constructing thread's looper; saveHandler rewrites the set from the whole collection and drops
 * queued removals. Both update() and saveHandler write only when Values.ver equals Values.vrr.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class MemberCache {

	private CollectionBase collection = null;

	private String prefsName = "";
	/**
	 * Identifying strings of members already loaded or seen, used to skip duplicates; size()
	 * counts these entries, not the collection.
	 */
	private final Hashtable<String, ObjectBase> matchLookup = new Hashtable<String, ObjectBase>();
	/**
	 * Serialized members waiting for update(), which empties the list after merging them.
	 */
	private final ArrayList<String> newMembers = new ArrayList<String>();
	/**
	 * Keyed by getID(); saveHandler removes each one's toString() from the stored set and then
	 * clears this table.
	 */
	private final Hashtable<String, ObjectBase> removedMembers = new Hashtable<String, ObjectBase>();
	
	private Handler handler = null; 
	private final Runnable saveRunnable = new Runnable() {
		public void run() { saveHandler(); }
	};
	
	public MemberCache(CollectionBase collection, String prefsName_) {
		
		this.collection = collection;
		prefsName = prefsName_;
		
		// new Handler() binds to the current thread's Looper, so the cache must be built on a
		// thread that has one; saves then run on that thread.
		handler = new Handler();
		
	}
	

	/**
	 * Resets only the in-memory state; the stored set is untouched unless clearAll is used.
	 */
	public void clearNewMembers() {
		newMembers.clear();
		matchLookup.clear();
	}	
	
	
	
	public void clearAll() {
		
		clearNewMembers();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		prefs.edit().remove(prefsName).commit();
		
	}
	
	
	public int size() {
		return matchLookup.size();
	}

	public void addNewMember(ObjectBase member) {
		newMembers.add(member.toString());
	}
	
	
	/**
	 * Checks and records in one step: the first call for an identifying string returns true, and
	 * every later call for it returns false.
	 */
	public boolean isNewMember(ObjectBase obj) {
		
		if (!this.matchLookup.containsKey(obj.getIdentifyingString())) {
			matchLookup.put(obj.getIdentifyingString(), obj);
			return true;
		}
		return false;
		
	}
	
	
	public boolean exists(ObjectBase obj) {
		return this.matchLookup.containsKey(obj.getIdentifyingString());
	}
	
	
	public void remove(ObjectBase oldObj) {
		
		// Only members present in matchLookup are queued for removal and taken out of the
		// collection.
		if (exists(oldObj)) {
			removedMembers.put(oldObj.getID(), oldObj);
			matchLookup.remove(oldObj.getIdentifyingString());
			collection.removeMember(oldObj);
		}
		
	}
	
	

	
	
	public void load(Date dateStart, Date dateEnd) {
		
		Msg.print("Start load");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		if (prefs.contains(prefsName)) {
			
			Set<String> cache = prefs.getStringSet(prefsName, null);
			// The set from getStringSet is only read here and copied into a list; it is never
			// modified.
			cache = Collections.synchronizedSet(cache);
	    	List<String> values = Collections.synchronizedList(new ArrayList<String>(cache));

	    	long defaultStart = dateStart.getTime();  
	    	// Extends the end by one day minus 1 ms, so an end date at midnight includes the whole
	    	// day: midnight plus 86399999 ms is 23:59:59.999.
	    	long defaultEnd = dateEnd.getTime() + 86399999; // also add 24 Hours - 1ms
	    	
    		long callTime = 0;
	    	
	    	
	        for(int x=0; x<values.size(); x++) {
	        	
	            String[] params = values.get(x).split("`");
	            // The leading field is the timestamp; for "5000`..." callTime is 5000 ms, and the
	            // entry is kept only inside the inclusive range.
	            callTime = Long.parseLong(params[0]);
	            
            	if ((callTime >= defaultStart) && (callTime <= defaultEnd)) { 
	            	ObjectBase member = collection.createObjectFromString(values.get(x));
	            	// If two stored entries share an identifying string, only the first one read
	            	// is added.
	            	if (!matchLookup.containsKey(member.getIdentifyingString())) {
						matchLookup.put(member.getIdentifyingString(), member);
						collection.addMember(member);
	            	}
	            }
	        }			
		}
		
		Msg.print("End load");
		
	}


	
	
	public void save() {
		handler.post(saveRunnable);
	}

	private void saveHandler() {

		// When the check fails, nothing is written and removedMembers keeps its entries.
		if (Values.ver.equals(Values.vrr)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			Set<String> cache = null;
			
			// This local map shadows the field and maps each stored entry's extraID to the full
			// stored string, so an older copy of the same member can be found.
			final HashMap<String, String> matchLookup = new HashMap<String, String>();
		
			if (prefs.contains(prefsName)) {
				
				// Copied into a new HashSet because the set returned by getStringSet must not be
				// modified.
				cache = new HashSet<String>(prefs.getStringSet(prefsName, null));
				cache = Collections.synchronizedSet(cache);
		    	List<String> items = Collections.synchronizedList(new ArrayList<String>(cache));

		    	String extraID = "";
		        for(int x=0; x<items.size(); x++) {
		        	extraID = collection.extraID(items.get(x));
		        	if (extraID.length() > 0) {
		        		matchLookup.put(extraID, items.get(x));
		        	}
		        }

		        for (ObjectBase obj : removedMembers.values()) {
		        	cache.remove(obj.toString());
		        }
		        
			} else {
				cache = Collections.synchronizedSet(new HashSet<String>());
			}


        	int max = collection.size();
        	
        	for (int x=0; x<max; x++) {

        		// A collection member's identifying string is looked up against the extraID keys,
        		// so a stored entry with a matching extraID is replaced by the current toString().
        		ObjectBase newObj = collection.getObject(x);
        		String compID = newObj.getIdentifyingString();
                if (matchLookup.containsKey(compID))
                	cache.remove(matchLookup.get(compID)); // remove old version of same call
                
                cache.add(newObj.toString());
                
        	}
        	
			// Both commits write synchronously, so the key is cleared before the rebuilt set is
			// stored.
			prefs.edit().remove(prefsName).commit();
			prefs.edit().putStringSet(prefsName, cache).commit();
 
			removedMembers.clear();

		}
		
	}
	
	
	public void update() {

		if (newMembers.size() > 0 && Values.ver.equals(Values.vrr)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			Set<String> cache = null;
			
			final HashMap<String, String> matchLookup = new HashMap<String, String>();
		
			if (prefs.contains(prefsName)) {
				cache = new HashSet<String>(prefs.getStringSet(prefsName, null));
				cache = Collections.synchronizedSet(cache);
				for (String obj : cache) {
					// As in saveHandler, entries whose extraID is empty are not indexed.
					String extraID = collection.extraID(obj);
					if (extraID.length() > 0) {
						matchLookup.put(extraID, obj);
					}
				}
				
			} else {
				cache = Collections.synchronizedSet(new HashSet<String>());
			}

    
        	// An old entry is replaced when a new string's extraID matches one stored; an empty
        	// extraID never matches, because such entries are not indexed, so the new string is
        	// simply added.
        	for (int x=0; x<newMembers.size(); x++) {
        		String compID = collection.extraID(newMembers.get(x));
                if (matchLookup.containsKey(compID))
                	cache.remove(matchLookup.get(compID)); // remove old version of same call
                cache.add(newMembers.get(x));
        	}
        	
 			prefs.edit().remove(prefsName).commit();
			prefs.edit().putStringSet(prefsName, cache).commit();

			newMembers.clear();

		}
		
	}

	public String getPrefsName() {
		return prefsName;
	}

	
}
