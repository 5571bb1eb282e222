/*
 * Holds the sub accounts loaded by the "getSubAccounts" request, with lookups by index, id,
 * extension and reseller client. Every member added is also indexed in clientConnections when its
 * resellerClient is positive. internalClear empties that map together with the base data. A
 * successful load then requests a full copy of callAccounts.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class SubAccountCollection extends CollectionBase {
	
	private final HashMap<Integer,SubAccount>clientConnections = new HashMap<Integer,SubAccount>();
	
	public SubAccountCollection() {
		super("getSubAccounts");
	}
	
	@Override
	protected void addItem(JSONObject json) {
		addMember(new SubAccount(json));
		super.addItem(json);
	}
	
	@Override
	public void addMember(Object object, String newValue, JSONObject json) {
		SubAccount account = (SubAccount)object;
		// A later account with the same resellerClient replaces the earlier one in the map.
		if(account.resellerClient > 0) clientConnections.put(account.resellerClient, account);
		super.addMember(object, newValue, json);
	}
	
	@Override
	public CollectionBase internalClear() {
		clientConnections.clear();
		return(super.internalClear());
	}
	
	@Override
	public String find(String name) {
		// Returns the name unchanged.
		return(name);
	}
	
	public SubAccount getSubAccount(int index) { return((SubAccount)members.get(index)); }
	
	@Override
	public String[] getNames() {
		// Expects at least one member. The text before the first underscore of the first member's
		// name is added as the extra by getNamesWithExtra.
		return(getNamesWithExtra());
	}
	
	@Override
	public String[] getNamesWithExtra(String ...extra) {
		// The extras passed in are copied first, and the text before the first underscore of the
		// first member's name is appended last. For example, extras ("all") with a first name of
		// "acme_205" give ["all", "acme"].
		String[]parts = members.get(0).name.split("_");
		String[]temp = new String[extra.length+1];
		for(int index = 0; index < extra.length; index++)
			temp[index] = extra[index];
		temp[extra.length] = parts[0];
		return(super.getNamesWithExtra(temp));
	}
	
	@Override
	protected boolean includeMemberInNames(int index) {
		// Only included accounts go into the names list.
		return(SystemTypes.getInstance().includes.isIncluded(getSubAccount(index)));
	}
	
	@Override
	public String getFirstName() {
		String[]parts = members.get(0).name.split("_");
		return(parts[0]);
	}
	
	public String findNameByID(String id) {
		ObjectBase object = nameLookup.get(id);
		// An unknown id yields an empty string. Otherwise the result is the description, which may
		// itself be empty.
		if(object == null) return("");
		return(((SubAccount)object).description);
	}
	
	public SubAccount findClientConnection(int id) { return(clientConnections.get(id)); }
	
	public SubAccount findByExtension(String extNumber) {
		// A linear scan that returns the first exact match, or null when no account has that
		// extension.
		for(int index = 0; index < size(); index++) {
			SubAccount subAccount = getSubAccount(index);
			if(subAccount.extensionStr.equals(extNumber)) return(subAccount);
		}
		return(null);
	}
	
	public SubAccount findByExtension10(String extension) {
		// Drops the first two characters, matching the "10" that the list label puts in front of
		// the extension. For example, "1025" looks up "25".
		return(findByExtension(extension.substring(2)));
	}
	
	@Override
	public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
		super.taskSucceeded(returnedObject, task, returnedType, refObj);
		// The callAccounts request is made only when the load left the collection valid.
		if(valid) SystemTypes.getInstance().callAccounts.requestFull(MainActivity.getInstance());
	}
	
	public ArrayList<SubAccount> getSortedArray() {
		ArrayList<SubAccount>list = new ArrayList<SubAccount>();
		for(int index = 0; index < size(); index++) {
			list.add(getSubAccount(index));
		}
		// sortOrder is set to 1, the order the name menu choice uses, for this sort only. It is
		// restored afterwards, so the collection's own setting is unchanged.
		int saveOrder = sortOrder;
		sortOrder = 1;
		Collections.sort(list);
		sortOrder = saveOrder;
		return(list);
	}
}
