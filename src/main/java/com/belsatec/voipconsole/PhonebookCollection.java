/*
 * Holds the phonebook entries loaded by the "getPhonebook" request. It keeps two side indexes, one
 * keyed by speed dial and one by raw number. addMember, removeMember and internalClear update
 * those indexes together with the member list, so lookups by speed dial or number need no scan.
 */
package com.belsatec.voipconsole;

import java.util.HashMap;

import org.json.JSONObject;

public class PhonebookCollection extends CollectionBase {
	private final HashMap<String,Boolean> speedDials = new HashMap<String,Boolean>();
	private final HashMap<String,Phonebook> numbers = new HashMap<String,Phonebook>();
	public PhonebookCollection() {
		super("getPhonebook");
	}
	@Override
	protected void addItem(JSONObject json) {
		addMember(new Phonebook(json));
	}
	@Override
	public CollectionBase internalClear() {
		speedDials.clear();
		numbers.clear();
		return super.internalClear();
	}
	@Override
	public void addMember(ObjectBase member) {
		Phonebook p = (Phonebook)member;
		speedDials.put(p.speeddial, true);
		// When two entries share a raw number, the later one replaces the earlier in this index.
		numbers.put(p.number.getRaw(), p);
		super.addMember(member);
	}

	@Override
	public void removeMember(ObjectBase member) {
		Phonebook p = (Phonebook)member;
		speedDials.remove(p.speeddial);
		numbers.remove(p.number.getRaw());
		super.removeMember(member);
	}
	public Phonebook getPhonebook(int index) {
		return (Phonebook)members.get(index);
	}

	public boolean containsSpeedDial(String sd) {
		return speedDials.containsKey(sd);
	}

	public boolean hasNumber(String rawNumber) {
		return numbers.containsKey(rawNumber);
	}

	public Phonebook findByNumber(String rawNumber) {
		return numbers.get(rawNumber);
	}
}
