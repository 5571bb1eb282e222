/*
 * Keeps a list of recording links and a map from each link's key to the same object. Both are
 * loaded from, and saved to, the default shared preferences as the string set "RecordingLinks".
 * The list is sorted newest first by the links' own ordering. addRec adds a link only when no link
 * has the same key, and nothing is written until save is called.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class RecordingLinkCollection {

	ArrayList<RecordingLink> members = null;
	HashMap<String, RecordingLink> byKey = null;

	// -----------------------------------------------------------------------
	public RecordingLinkCollection () {
		members = new ArrayList<RecordingLink>();
		byKey = new HashMap<String,RecordingLink>();
		// The collection fills itself from preferences when it is built, so a new instance shows
		// the last save.
		load();
	}

	// -----------------------------------------------------------------------
	public void load() {
		// Both containers are emptied first so that a reload replaces the contents instead of
		// adding to them.
		clear();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		Set<String> set = preferences.getStringSet("RecordingLinks", null);
		if(set != null) {
			for(String s : set) {
				RecordingLink rec = new RecordingLink(s);
				members.add(rec);
				byKey.put(rec.getKey(), rec);
			}
		}
		sort();
	}

	// -----------------------------------------------------------------------
	public void sort() {
		Collections.sort(members);
	}

	// -----------------------------------------------------------------------
	public void clear() {
		members.clear();
		byKey.clear();
	}

	// -----------------------------------------------------------------------
	public void save() {
		sort();
		Set<String> set = new HashSet<String>();
		for(int i=0; i < members.size(); i++) {
			// Each link becomes its backtick-joined string; load sorts again because the string
			// set keeps no order.
			set.add(members.get(i).toString());
		}
		PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putStringSet("RecordingLinks", set).apply();
	}

	// -----------------------------------------------------------------------
	public void addRec(CallRecording callRec) {
		RecordingLink rec = findRec(callRec);
		if(rec == null) {
			rec = new RecordingLink(callRec);
			members.add(rec);
			byKey.put(rec.getKey(), rec);
		}
	}

	// -----------------------------------------------------------------------
	public RecordingLink findRec(CallRecording callRec) {
		// A throwaway link is built only to get the key, so the caller or destination is chosen by
		// call type the same way as when adding; a link for caller 101 at 5000 ms has the key
		// "101-5000".
		return byKey.get(new RecordingLink(callRec).getKey());
	}

	// -----------------------------------------------------------------------
	public RecordingLink findRec(String caller, Date date) {
		return byKey.get(caller+"-"+date.getTime());
	}
}
