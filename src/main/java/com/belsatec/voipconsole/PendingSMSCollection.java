/*
 * Keeps each contact's chain of pending messages in a map keyed by raw contact number. The
 * constructor loads the map from every preference key that starts with "Pending". strip lets
 * callers pass a key with or without that prefix. add and remove change a chain in memory and then
 * rewrite its stored copy, and the pending flag is read and set on the head node of a chain.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;

public class PendingSMSCollection {

	private final HashMap<String, PendingSMS> members = new HashMap<String, PendingSMS>();
	private Context context = null;
	
	public PendingSMSCollection(Context context) {
		
		this.context = context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		for(String key : prefs.getAll().keySet()) {
			if(key.startsWith("Pending")) {
				// substring(7) drops the seven-character "Pending" prefix, both for the target
				// number and for the map key.
				PendingSMS pending = new PendingSMS(key.substring(7), prefs.getString(key, ""));
				members.put(key.substring(7), pending);
			}
		}
	}
	
	public void clear() {
		members.clear();
	}
	
	public PendingSMS get(String key) {
		return members.get(strip(key));
	}
	
	public boolean containsKey(String key) {
		return members.containsKey(strip(key));
	}
	
	public int size() {
		return members.size();
	}
	
	private String strip(String key) {
		if(key.startsWith("Pending")) return key.substring(7);
		else return key;
	}
	
	public void remove(PendingSMS toRemove) {
		
		// Without a contact there is no chain to look up.
		if(toRemove.contact == null) return;
		
		PendingSMS top = get(toRemove.contact.getRaw());
		PendingSMS current = top;
		PendingSMS parent = null;
		while(current != null) {
			
			PendingSMS next = current.link;
			if(current.id == toRemove.id) {
				// There are three cases. A lone node drops its key from the store and the map. A
				// later node is unlinked and the chain is saved from its head. A head with
				// followers hands the map entry to the next node, which saves the rest of the
				// chain under the same key.
				if(parent == null && current.link == null) {
					current.removeFromStore(context);
					members.remove(current.contact.getRaw());
				} else if(parent != null) {
					parent.link = current.link; // bypass the removed link
					top.save(context);
				} else {
					members.put(current.contact.getRaw(), current.link); // reassign the top of the current chain of text in the collection
					current.link.save(context);
				}
				break;
			}
			parent = current;
			current = next;
		}
	}
	
	public void add(PendingSMS item) {
		
		// Messages with an empty text are ignored. For a contact that already has a chain, the new
		// item goes in right after the head.
		if(item.message.length() > 0) {
			PendingSMS existing = get("Pending" + item.contact.getRaw());
			
			if(existing != null) {
				existing.assign(item);
				existing.save(context);
			} else {
				members.put(item.contact.getRaw(), item);
				item.save(context);
			}
		}
	}
	
	/**
	 * Reads the flag on the chain's head node; a key with no chain gives false.
	 */
	public boolean isPending(String key) {
		String actualKey = strip(key);
		if(members.containsKey(actualKey)) return members.get(actualKey).pending;
		else return false;
	}
	
	public void setPending(String key, boolean value) {
		String actualKey = strip(key);
		if(members.containsKey(actualKey)) members.get(actualKey).pending = value;
	}
	
	public Iterator<String> iterator() {
		return members.keySet().iterator();
	}
	
	public void saveAll() {
		for(PendingSMS current : members.values()) current.save(context);
	}
}
