/*
 * Keeps per-item access levels in a map keyed by item id. The map is loaded from and saved to the
 * "AccessRights" string set in default preferences, as "id~rights" entries. Items with no stored
 * entry count as full access. The administrator flag makes getRights report full access for every
 * id.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AccessRightsCollection {

	private SharedPreferences prefs = null;
	
	private final HashMap<Integer, AccessRight> dataBase = new HashMap<Integer, AccessRight>();

	public boolean administrator = false;

	public AccessRightsCollection() {

		prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		
		if (prefs.contains("AccessRights")) {
			
			Set<String> items = Collections.synchronizedSet(prefs.getStringSet("AccessRights", null));
			
			for (String item : items) {
				AccessRight accessRight = new AccessRight(item);
				dataBase.put(accessRight.id, accessRight);
			}
		}
	}

	public int size() {
		return dataBase.size();
	}
	
	/**
	 * Rewrites the whole stored set from the map each time, so saving one change writes all
	 * entries.
	 */
	public void save() {
		
		Set<String> items = new HashSet<String>();
		
		for (AccessRight item : dataBase.values()) 
			items.add(item.toString());
		
		prefs.edit().remove("AccessRights").commit();
		prefs.edit().putStringSet("AccessRights", items).commit();
	}
	
	public int getRights(int id) {
		
		if (administrator) return AccessRight.ALL;
		else return getActualRights(id);
	}
	
	public int getActualRights(int id) {
		
		if (dataBase.containsKey(id)) return dataBase.get(id).rights;
		// Ids never set default to ALL, so an item is fully accessible until it is limited.
		return AccessRight.ALL;
	}

	public void setRights(int id, int rights, boolean saveNow) {
		setRights(id, rights);
		if (saveNow) save();
	}
	
	/**
	 * Updates in memory only; the overload with saveNow also persists.
	 */
	public void setRights(int id, int rights) {
		
		if (dataBase.containsKey(id)) {
			dataBase.get(id).rights = rights;
		} else {
			AccessRight item = new AccessRight(id, rights);
			dataBase.put(id, item);
		}
	}
}
