/*
 * Holds the call accounts returned by the "getCallAccounts" request, and gives each one the name
 * of its matching sub-account when a non-empty name is found. The two fillPreference variants set
 * a mode flag, call the base fillPreference, then clear the flag again. getNames reads these flags
 * to filter the list by sub-account. Outside those calls both flags are false, so getNames returns
 * the base names unchanged. The getSubAccount helpers map a key, a name or an index to the
 * SubAccount held in the global sub-account collection.
 */
package com.belsatec.voipconsole;

import android.preference.ListPreference;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CallAccountsCollection extends ValueCollection {
	
	/**
	 * Mode flags that are true only while a fillPreference variant is running; getNames picks its
	 * filter from them.
	 */
	private boolean connectableOnly = false;
	private boolean alreadyConnected = false;
	/**
	 * Sub-account id that stays listed in already-connected mode even when it appears in
	 * connections.
	 */
	private int exception = 0;
	private HashMap<Integer,Boolean> connections = null;

	public CallAccountsCollection() {
		super("getCallAccounts", true);
	}
	
	@Override
	protected void addItem(JSONObject item) {
		Value value = new Value(item,useKey,keyString,false);
		try {
			// If the lookup yields null, the length() call throws and is swallowed, and an empty
			// name is skipped, so in both cases the Value keeps the name it parsed from the item.
			String name = SystemTypes.getInstance().subAccounts.findNameByID(value.key);
			if (name.length() > 0)
				value.name = name;
		} catch (Exception e) {
		}
		addMember(value);
	}

	public void fillPreferenceConnectable(ListPreference listPreference, String value, String... excludes) {
		connectableOnly = true;
		super.fillPreference(listPreference, value, excludes);
		connectableOnly = false;
	}
	
	public void fillPreferenceAlreadyConnect(ListPreference listPreference, String value, int exception, HashMap<Integer,Boolean> connections, String... excludes) {
		this.exception = exception;
		// The map is keyed by sub-account id; only the key set is consulted, so the Boolean values
		// do not matter, and the reference stays stored after the call.
		this.connections = connections;
		alreadyConnected = true;
		super.fillPreference(listPreference, value, excludes);
		alreadyConnected = false;
	}
	
	@Override
	public String[] getNames() {
		ArrayList<String> result = new ArrayList<String>();
		// In both filtered modes the list starts with "<None>"; the unfiltered path returns the
		// base names without it.
		result.add("<None>");
		if ((!connectableOnly) && (!alreadyConnected))
			return super.getNames();
		for (int i=0; i<members.size(); i++) {
			// A display name is turned back into a key through the global callAccounts collection,
			// and that key is used to find the SubAccount; members with no sub-account are left
			// out in both modes.
			String reverseKey = SystemTypes.getInstance().callAccounts.reverseKey(members.get(i).getName());
			SubAccount subAccount = (SubAccount)SystemTypes.getInstance().subAccounts.getObjectByName(reverseKey);
			if (subAccount != null) {
				if (connectableOnly) {
					if (subAccount.resellerClient > 0)
						result.add(members.get(i).getName());
				} else {
					// Example: with connections {5, 7} and exception 7, sub-account 5 is dropped
					// while 7 and an unconnected 9 both stay.
					if ((!connections.containsKey(subAccount.id)) || (subAccount.id == exception))
						result.add(members.get(i).getName());
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}
	
	public SubAccount getSubAccountByKey(String key) {
		// A null or empty name from findStr gives null without any sub-account lookup.
		String name = findStr(key);
		if ((name != null) && (name.length() > 0))
			return getSubAccountByName(name);
		return null;
	}
	
	public SubAccount getSubAccountByName(String name) {
		String key = reverseKey(name);
		if (key.length() == 0)
			return null;
		return (SubAccount)SystemTypes.getInstance().subAccounts.getObjectByName(key);
	}
	
	public SubAccount getSubAccountByIndex(int index) {
		Value value = (Value)getObject(index);
		return (SubAccount)SystemTypes.getInstance().subAccounts.getObjectByName(value.key);
	}
	
	@Override
	protected boolean includeMemberInNames(int index) {
		// Members that have no sub-account are always shown; the others are shown only if the
		// includes list accepts them.
		SubAccount subAccount = getSubAccountByIndex(index);
		if (subAccount == null)
			return true;
		return SystemTypes.getInstance().includes.isIncluded(subAccount);
	}
}
