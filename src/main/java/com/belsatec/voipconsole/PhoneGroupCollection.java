/*
 * Loads phonebook groups with the "getPhonebookGroups" request and keeps two lookup maps, id to
 * name and name to id. Both maps are filled as each JSON item is turned into a PhoneGroup and
 * added.
 */
package com.belsatec.voipconsole;

import java.util.HashMap;

import org.json.JSONObject;

class PhoneGroupCollection extends CollectionBase {
	
	private final HashMap<Integer, String> groupNames = new HashMap<Integer, String>();
	private final HashMap<String, Integer> groupIDs = new HashMap<String, Integer>();
	
	public PhoneGroupCollection() {
		super("getPhonebookGroups");
		sortOrder = 0;
	}
	
	@Override
	protected void addItem(JSONObject jsonItem) {
		PhoneGroup current = new PhoneGroup(jsonItem);
		addMember(current);
		groupNames.put(current.id, current.name);
		groupIDs.put(current.name, current.id);
	}
	
	public PhoneGroup getPhoneGroup(int itemNumber) {
		return (PhoneGroup) members.get(itemNumber);
	}
	
	public String getName(int id) {
		// An id with no group gives "General" instead of null; getName(99) with no group 99
		// returns "General".
		if(!groupNames.containsKey(id)) return "General";
    	return groupNames.get(id);
    }
	
	public int getID(String name) {
		return groupIDs.get(name);
	}
}
