/*
 * Holds the queued text messages for one contact as a singly linked chain through link. The chain
 * is stored in the default SharedPreferences under "Pending" plus the contact's raw number. In the
 * stored form, records are separated by "~" and the fields within a record by "`", in the order
 * did, message, date in milliseconds, id. The static nextID counter hands out ids, and it is
 * raised past any id that is read back, so new messages don't reuse loaded ids.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class PendingSMS {
	
	public static int nextID = 1;
	
	public PhoneNumber did = null;
	public PhoneNumber contact = null;
	public String message = "";
	public boolean pending = false;
	public Date date = null;
	public PendingSMS link = null;
	public int id = 0;
	
	public PendingSMS() {
		// Takes the next id from the counter shared by every PendingSMS.
		id = nextID++;
	}
	
	public PendingSMS(String data) {
		String[] items = data.split("~");
		initialize(items[0], items[1]);
	}
	
	public PendingSMS(String targetNumber, String data) {
		initialize(targetNumber, data);
	}
	
	private PendingSMS(String target, String[] values) {
		parse(target, values);
	}
	
	/**
	 * The first record fills this object, and each later record becomes a new node linked after
	 * the previous one. Every node gets the same target as its contact.
	 */
	private void initialize(String targetNumber, String data) {
		String[] records = data.split("~");
		PendingSMS current = null;
		for(int i = 0; i < records.length; i ++) {
			String[] items = records[i].split("`");
			if(current == null) {
				parse(targetNumber, items);
				current = this;
			} else {
				current = current.link = new PendingSMS(targetNumber, items);
			}
		}
	}
	
	private void parse(String target, String[] items) {
		contact = new PhoneNumber(target, true);
		did = new PhoneNumber(items[0]);
		message = items[1];
		date = new Date(Long.parseLong(items[2]));
		
		// A fourth field is the stored id: loading id 7 while nextID is 3 moves nextID to 8. A
		// record without that field gets a fresh id from the counter.
		if(items.length > 3) {
			int itemsID = Integer.parseInt(items[3]);
			id = itemsID;
			if(itemsID >= nextID) nextID = itemsID + 1;
		} else id = nextID++;
	}
	
	@Override
	public String toString() {
		// Unlike toData, this puts the contact number and a "~" first, which is the shape the
		// single-string constructor splits apart.
		return Msg.format("%0~%1`%2`%3`%4",
					      contact.getRaw(),
					      did.getRaw(),
					      message,
					      date.getTime(),
					      id);
	}
	
	public String toData() {
		return Msg.format("%0`%1`%2`%3",
					      did.getRaw(),
					      message,
					      date.getTime(),
					      id);
	}
	
	public void removeFromStore(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("Pending" + contact.getRaw()).commit();
	}
	
	public static void removeFromStore(Context context, PhoneNumber contact) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("Pending" + contact.getRaw()).commit();
	}
	
	public void save(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The old key is removed first, so if every message in the chain is empty nothing stays
		// stored for the contact.
		prefs.edit().remove("Pending" + contact.getRaw()).commit();
		
		StringBuilder sb = new StringBuilder();
		PendingSMS current = this;
		while(current != null) {
			// Nodes with an empty message are left out of the stored string.
			if(current.message.length() > 0) {
				if(sb.length() > 0) sb.append("~");
				sb.append(current.toData());
			}
			current = current.link;
		}
		if(sb.length() > 0) prefs.edit().putString("Pending" + contact.getRaw(), sb.toString()).commit();
	}
	
	public int size() {
		// Counts this node plus every linked node, so the result is never below 1.
		int count = 1;
		PendingSMS current = this;
		while((current = current.link) != null) count ++;
		return count;
	}
	
	/**
	 * Inserts the given node right after this one and keeps the rest of the chain behind it: A→B
	 * with assign(C) becomes A→C→B.
	 */
	public void assign(PendingSMS link) {
		link.link = this.link;
		this.link = link;
	}
	
	/**
	 * Walks from this node to the end of the chain and returns null if no node has the id.
	 */
	public PendingSMS findID(int idToFind) {
		
		PendingSMS current = this;
		
		do {
			if(current.id == idToFind) return current;
			current = current.link;
		} while(current != null);
		
		return null;
	}
}
