/*
 * Holds DID records loaded through the "getDIDsInfo" request, with four hash maps beside the
 * member list so numbers, notes and reseller sub-accounts resolve without a scan. addItem fills
 * those maps as each JSON object is parsed, and internalClear empties them along with the members.
 * Name keys are lowercased and trimmed, so "Office " and "office" match. As its own
 * NamesPostProcess hook, outputProcess turns a typed note or number into the name shown to the
 * user.
 */
package com.belsatec.voipconsole;

import java.util.HashMap;

import org.json.JSONObject;

public class DIDCollection extends CollectionBase implements NamesPostProcess {
	/**
	 * Keyed by PhoneNumber.getNumber(). The value may be null or empty, and findNameByNumber
	 * treats both as not found.
	 */
	private final HashMap<String, String> numberToNoteLookup = new HashMap<String, String>();
	/**
	 * Keyed by the note, lowercased and trimmed. Only DIDs with a non-empty note are entered, and
	 * a later DID with the same note replaces the earlier one.
	 */
	private final HashMap<String, DID> didNoteLookup = new HashMap<String, DID>();
	/**
	 * Keyed by the reseller account, lowercased and trimmed; a repeated account keeps only the
	 * last DID added.
	 */
	private final HashMap<String, DID> subAccountConnections = new HashMap<String, DID>();
	/**
	 * Keyed by the raw number form, unlike numberToNoteLookup, which uses getNumber().
	 */
	private final HashMap<String, DID> numberToDIDLookup = new HashMap<String, DID>();

	public DIDCollection() {
		super("getDIDsInfo");
		account = null;
		setOnProcess(this);
		useKey = true;
	}

	public DIDCollection(Account account) {
		super("getDIDsInfo");
		this.account = account;
		setOnProcess(this);
		useKey = true;
	}

	@Override
	public CollectionBase internalClear() {
		numberToNoteLookup.clear();
		didNoteLookup.clear();
		subAccountConnections.clear();
		numberToDIDLookup.clear();
		return super.internalClear();
	}

	@Override
	protected void addItem(JSONObject object) {
		DID did = new DID(object);
		addMember(did);
		numberToNoteLookup.put(did.number.getNumber(), did.note);
		numberToDIDLookup.put(did.number.getRaw(), did);
		if (did.note != null && did.note.length() > 0) {
			didNoteLookup.put(did.note.toLowerCase().trim(), did);
		}
		if (did.resellerAccount.length() > 0) {
			subAccountConnections.put(did.resellerAccount.toLowerCase().trim(), did);
		}
		super.addItem(object);
	}

	/**
	 * Only numberToNoteLookup is refreshed; the other three maps keep what addItem stored.
	 */
	public void updateItem(DID did) {
		numberToNoteLookup.put(did.number.getNumber(), did.note);
	}

	public DID getDid(int index) {
		return (DID) members.get(index);
	}

	public String findNameByNumber(PhoneNumber number) {
		return findNameByNumber(number, false);
	}

	/**
	 * If the number has a non-empty note, the note is returned, with " (" + getNumber() + ")"
	 * appended when includeNum is set, giving a result such as "Office (…)". If there is no entry,
	 * or the note is empty, the number itself is returned.
	 */
	public String findNameByNumber(PhoneNumber number, boolean includeNum) {
		boolean found = false;
		String name = "";
		if (numberToNoteLookup.containsKey(number.getNumber())) {
			name = numberToNoteLookup.get(number.getNumber());
			if (name != null && name.length() > 0) {
				found = true;
			}
		}

		if (found) {
			if (includeNum) {
				name = name + " (" + number.getNumber() + ")";
			}
			return name;
		} else {
			return number.getNumber();
		}
	}

	/**
	 * Linear scan of the members; returns null when no DID has that ID.
	 */
	public DID getByLongID(long longID) {
		for (int i = 0; i < members.size(); i++) {
			DID did = getDid(i);
			if (did.longID == longID) {
				return did;
			}
		}
		return null;
	}

	public PhoneNumber findNumber(String stringNumber) {
		PhoneNumber number = new PhoneNumber(stringNumber);
		// The name check goes through the shared collection in SystemTypes, not this instance.
		// Only if it returns an empty string is the input tried as a note in didNoteLookup.
		String newName = SystemTypes.getInstance().dids.findNameByNumber(number);
		if (newName.length() == 0 && didNoteLookup.containsKey(stringNumber.toLowerCase().trim())) {
			DID did = didNoteLookup.get(stringNumber.toLowerCase().trim());
			return did.number;
		}
		return number;
	}

	public String findNumberByName(String name) {
		// A note match gives that DID's raw number; any other input is parsed as a PhoneNumber and
		// returned in raw form.
		if (didNoteLookup.containsKey(name.toLowerCase().trim())) {
			DID did = didNoteLookup.get(name.toLowerCase().trim());
			return did.number.getRaw();
		} else {
			return new PhoneNumber(name).getRaw();
		}
	}

	public DID FindDIDByRawNumber(String rawNumber) {
		return numberToDIDLookup.get(rawNumber);
	}

	public boolean existsByName(String name) {
		String key = name.toLowerCase().trim();
		return didNoteLookup.containsKey(key);
	}

	public DID findByClientAccount(String name) {
		String key = name.toLowerCase().trim();
		return subAccountConnections.get(key);
	}

	@Override
	public String[] getNames() {
		return super.getNamesWithExtra("All");
	}

	@Override
	protected boolean includeMemberInNames(int index) {
		return SystemTypes.getInstance().includes.isIncluded(getDid(index));
	}

	/**
	 * Uses two passes over the members: one counts the matches to size the array, and one fills
	 * it, so both loops must test the same condition. A leading "~SMS~" in extra is only a marker
	 * and is dropped, and the other extras are added after the DID names. For example, {"~SMS~",
	 * "All"} with two included, SMS-enabled DIDs gives a size of 1 + 2 = 3 and the result [note1,
	 * note2, "All"].
	 */
	public String[] getSMSNames(String... extra) {
		int current = 0;
		int size = 0;
		String[] names;
		int extraStart = 0;
		if (extra != null && extra.length > 0) {
			if (extra[0].equals("~SMS~")) {
				extraStart = 1;
				size = extra.length - 1;
			} else {
				size = extra.length;
			}
		} else {
			size = 0;
		}

		for (int i = 0; i < members.size(); i++) {
			if (getDid(i).smsAvailable && getDid(i).smsEnabled && SystemTypes.getInstance().includes.isIncluded(getDid(i))) {
				size++;
			}
		}

		names = new String[size];
		for (int i = 0; i < members.size(); i++) {
			if (getDid(i).smsAvailable && getDid(i).smsEnabled && SystemTypes.getInstance().includes.isIncluded(getDid(i))) {
				DID did = getDid(i);
				// The note is preferred, and the DID name is used when the note is empty.
				if (did.note.length() > 0) {
					names[current++] = did.note;
				} else {
					names[current++] = did.name;
				}
			}
		}

		if (extra != null) {
			for (int i = extraStart; i < extra.length; i++) {
				names[current++] = extra[i];
			}
		}

		return names;
	}

	@Override
	public String outputProcess(String input) {
		String output = findNumberByName(input);

		// if findNumberByName returns an empty string, use the input string
		output = output.length() > 0 ? output : input;

		// For example, input "Office" resolves to that DID's raw number, which findNameByNumber
		// then turns back into "Office". An unknown input parses to its own raw form, and the name
		// lookup then returns the formatted number.
		String newName = SystemTypes.getInstance().dids.findNameByNumber(new PhoneNumber(output));
		// if findNameByNumber returns an empty string, return the output string
		return newName.length() == 0 ? output : newName;
	}

	@Override
	public String inputProcess(String input) {
		return input;
	}

	@Override
	public String[] getNamesWithExtra(String... extra) {

		// extra[0] is read with no check, so at least one argument is required; getNames always
		// passes "All".
		if (extra[0].equals("~SMS~")) {
			return getSMSNames(extra);
		} else {
			return super.getNamesWithExtra(extra);
		}
	}

}
