/*
 * Models one phonebook entry (a name, a phone number or a SIP URI id, caller ID, note, speed dial
 * and group). Entries are built from server JSON, from an import list, or as copies, and they
 * queue themselves as "setPhonebook" or "delPhonebook" request parameters. findMembers gathers
 * working copies of related collection entries into members and keeps a separate snapshot in
 * originalMembers, merging any pending import list. resetValues rolls edits back from originalSelf
 * and originalMembers. The flags changed, nameChanged and notSynchronized track pending edits, and
 * clear resets them.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Phonebook extends ObjectBase {
	public String speeddial = "";
	public PhoneNumber number = new PhoneNumber("");
	public int sipID = 0;
	public PhoneNumber callerID = new PhoneNumber("");
	public String note = "";
	public int groupID = 0;
	public String groupName = "";
	public boolean changed = false;
	public boolean nameChanged = false;
	public boolean groupSame = false;
	/**
	 * Flat import list: index 0 is the name, then note and number pairs follow at odd and even
	 * indexes; findMembers consumes it and sets it back to null.
	 */
	public ArrayList<String> imports = null;

	/**
	 * Sentinel for matchFilter meaning that no group filter applies.
	 */
	static int FILTER_ALL = -1;
	public ArrayList<Phonebook> members = new ArrayList<Phonebook>();
	/**
	 * Untouched copies of the members, taken when findMembers runs, so that resetValues can
	 * rebuild members from them.
	 */
	public ArrayList<Phonebook> originalMembers = new ArrayList<Phonebook>();
	/**
	 * Snapshot that resetValues copies back; while it is null, resetValues does nothing.
	 */
	public Phonebook originalSelf = null;

	public Phonebook() {
		super();
		init();
	}

	public Phonebook(boolean isNew) {
		super(isNew);
		init();
	}

	/**
	 * Copies are never marked as new (notSynchronized false), even when the source is.
	 */
	public Phonebook(Phonebook source) {
		super();
		init();
		copy(source);
		notSynchronized = false;
	}

	public void copy(Phonebook src) {
		super.copy(src);
		speeddial = src.speeddial;
		// Rebuilding PhoneNumber objects from the raw text keeps the copy from sharing number
		// objects with the source.
		number = new PhoneNumber(src.number.getRaw());
		sipID = src.sipID;
		callerID = new PhoneNumber(src.callerID.getRaw());
		note = src.note;
		groupID = src.groupID;
		groupName = src.groupName;
	}

	/**
	 * A missing key throws JSONException, which is printed; fields read before that key keep their
	 * parsed values and the rest keep their defaults.
	 */
	public Phonebook(JSONObject json) {
		super();
		init();
		try {
			id = getInt(json,"phonebook",0);
			name = json.getString("name");
			speeddial = json.getString("speed_dial");
			callerID = new PhoneNumber(json.getString("callerid"));
			note = json.getString("note");
			groupID = getInt(json,"group",0);
			groupName = json.getString("group_name");
			// An empty group_name falls back to a lookup of the group name by groupID.
			if (groupName == null || groupName.isEmpty())
				groupName = SystemTypes.getInstance().phoneGroup.getName(groupID);
			String numberText = json.getString("number");
			// A value such as "sip:42" sets sipID to 42 and leaves number empty; a non-integer
			// suffix leaves both sipID 0 and number empty.
			if (numberText.startsWith("sip:")) {
				try {
					sipID = Integer.parseInt(numberText.substring(4));
				} catch (NumberFormatException ex) {
					// Not an integer, so just ignore it.
				}
			} else
				number = new PhoneNumber(json.getString("number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs at least three import entries; the entry is flagged as unsynchronized and changed, so
	 * it is saved as a new record.
	 */
	public Phonebook(ArrayList<String> imports) {
		super();
		init();
		notSynchronized = true;
		name = imports.get(0);
		note = imports.get(1);
		groupID = 0;
		groupName = "";
		number = new PhoneNumber(imports.get(2));
		changed = true;
		this.imports = imports;
	}

	private void init() {
		elementName = "Phonebook";
		shortForm = "pb";
		writeString = "setPhonebook";
	}

	/**
	 * findMembers runs first and rebuilds members as fresh copies (consuming any import list), so
	 * the member flags cleared here belong to those copies.
	 */
	public void clear() {
		changed = false;
		nameChanged = false;
		notSynchronized = false;
		findMembers(false,true);
		for (int i = 0; i < members.size(); i++) {
			Phonebook member = members.get(i);
			member.changed = false;
			member.nameChanged = false;
			member.notSynchronized = false;
		}
	}

	/**
	 * Only queues the request unless executeNow is set, in which case every queued save task is
	 * executed.
	 */
	public void saveToServer(ViewActivity activity, boolean isAdd
			, RequestTask execTask, boolean executeNow) {
		sendPhonebook(activity,isAdd,execTask);
		if (executeNow)
			activity.requests.executeSaveTasks();
	}

	public void sendPhonebook(ViewActivity activity, boolean isAdd, RequestTask execTask) {
		// Without a task, one is obtained from the request queue under "setPhonebook" for this
		// entry.
		if (execTask == null)
			execTask = activity.requests.getSaveTask("setPhonebook",isAdd,this);
		// The id is sent only for an existing record (id above 0).
		if (id > 0) execTask.addParam("phonebook",id);
		execTask.addParam("name",name);
		if (speeddial.length() > 0) execTask.addParam("speed_dial",speeddial);
		// SIP entries send "sip:<id>", for example "sip:7", which is the form the JSON constructor
		// parses back.
		if (sipID > 0)
			execTask.addParam("number",Msg.format("sip:%0",sipID));
		else
			execTask.addParam("number",number.getRaw());
		execTask.addParam("callerid",callerID.getRaw());
		execTask.addParam("note",note);
		execTask.addParam("group",groupID);
	}

	/**
	 * Only queues the deletion by id; nothing is executed here.
	 */
	public void removePhonebook(ViewActivity activity, boolean isAdd) {
		RequestTask execTask = activity.requests.getSaveTask("delPhonebook",isAdd,null);
		execTask.addParam("phonebook",id);
	}

	@Override
	public int compareTo(ObjectBase arg0) {
		Phonebook arg1 = (Phonebook)arg0;
		PhonebookCollection phonebook = SystemTypes.getInstance().phonebook;
		// A non-zero sortOrder sorts by name ignoring case; zero sorts by raw number.
		if (phonebook.sortOrder != 0)
			return name.compareToIgnoreCase(arg1.name);
		else
			return number.getRaw().compareTo(arg1.number.getRaw());
	}

	/**
	 * Rebuilds members and originalMembers on every call. Without imports, a "groupPhonebook"
	 * preference groups collection entries whose name equals this one exactly; otherwise members
	 * holds only a copy of this entry.
	 */
	public Phonebook findMembers(boolean withEmpty, boolean exceptMe) {
		members.clear();
		originalMembers.clear();
		PhonebookCollection phonebook = SystemTypes.getInstance().phonebook;
		if (imports == null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(OS.appContext);
			if (sp.getBoolean("groupPhonebook",false)) {
				Phonebook member;
				for (int i = 0; i < phonebook.size(); i++) {
					member = phonebook.getPhonebook(i);
					if (member.name.equals(name)) {
						members.add(new Phonebook(member));
						originalMembers.add(new Phonebook(member));
					}
				}
			} else {
				members.add(new Phonebook(this));
			}
		} else {
			// With imports, names match ignoring case, and non-SIP matches are indexed by raw
			// number. If withEmpty is false, every match is listed up front; otherwise only
			// matches touched by the import are listed.
			HashMap<String,Phonebook> numberLookup = new HashMap<String,Phonebook>();
			Phonebook member;
			for (int i = 0; i < phonebook.size(); i++) {
				member = phonebook.getPhonebook(i);
				if (member.name.equalsIgnoreCase(name)) {
					originalMembers.add(new Phonebook(member));
					member = new Phonebook(member);
					if (member.sipID == 0)
						numberLookup.put(member.number.getRaw(),member);
					if (!withEmpty)
						members.add(member);
				}
			}
			// Each note and number pair updates a matching member's note, or it creates a new
			// unsynchronized member under this name.
			for (int i = 1; i < imports.size(); i += 2) {
				String newNote = imports.get(i);
				String newNumber = imports.get(i + 1);
				PhoneNumber pn = new PhoneNumber(newNumber);
				if (numberLookup.containsKey(pn.getRaw())) {
					member = numberLookup.get(pn.getRaw());
					// A number already present with the same note stays unchanged.
					member.changed = !member.note.equals(newNote);
					member.note = newNote;
					if (withEmpty) members.add(member);
				} else {
					member = new Phonebook();
					member.number = pn;
					member.notSynchronized = true;
					member.name = name;
					member.note = imports.get(i);
					member.changed = true;
					members.add(member);
				}
			}
			// The import is consumed, so later calls take the non-import path.
			imports.clear();
			imports = null;
		}
		// Unless exceptMe is set, the first member for which isMatch(this) holds takes over this
		// entry's lists and is returned in its place.
		if (!exceptMe) {
			Phonebook primary = getPrimary();
			if (primary != null) {
				primary.makePrimary(this);
				return primary;
			}
		}
		return this;
	}

	public Phonebook getPrimary() {
		Phonebook result = null;
		for (int i = 0; i < members.size(); i++)
			if (members.get(i).isMatch(this)) {
				result = members.get(i);
				break;
			}
		return result;
	}

	/**
	 * Does nothing when given the same object. Otherwise this entry takes copies of primary's
	 * lists and primary's lists are emptied; it also adopts primary's name and changed flag.
	 */
	public void makePrimary(Phonebook primary) {
		if (this != primary) {
			members.clear();
			members = new ArrayList<Phonebook>(primary.members);
			primary.members.clear();
			originalMembers.clear();
			originalMembers = new ArrayList<Phonebook>(primary.originalMembers);
			primary.originalMembers.clear();
			name = primary.name;
			changed = primary.changed;
		}
	}

	/**
	 * Uses the note when there is one, otherwise a label for the kind of entry.
	 */
	protected String getTitle() {
		if (note.length() > 0)
			return note;
		else {
			if (sipID > 0)
				return "SIP URI";
			else
				return "Number";
		}
	}

	protected String getSummary() {
		StringBuilder sb = new StringBuilder();
		if (sipID > 0)
			sb.append(Msg.format("SIP: %0",SystemTypes.getInstance().uris.find(sipID)));
		else
			sb.append(number.getNumber());
		return sb.toString();
	}

	/**
	 * Members are rebuilt as fresh copies, so later edits never reach originalMembers.
	 */
	void resetValues() {
		if (originalSelf != null) {
			copy(originalSelf);
			members.clear();
			for (int i = 0; i < originalMembers.size(); i++)
				members.add(new Phonebook(originalMembers.get(i)));
		} 
	}

	@Override
	public void updateID(JSONObject json) {
		// A response without "phonebook" leaves the id unchanged before the base handling runs.
		try {
			id = json.getInt("phonebook");
		} catch (JSONException e) {
			// Ignore this error
		}
		super.updateID(json);
	}

	/**
	 * The value -99 marks that no group has been seen yet; for example, groups 3, 3, 5 return
	 * false when the third member is reached.
	 */
	public boolean allSameGroup() {
		if (members.size() < 2)
			return true;
		int lastGroupID = -99;
		Phonebook pb;
		for (int i = 0; i < members.size(); i++) {
			pb = members.get(i);
			if (lastGroupID >= 0) {
				if (pb.groupID != lastGroupID)
					return false;
			}
			lastGroupID = pb.groupID;
		}
		return true;
	}
	
	@Override
	public boolean anyValidRoutingChanges(String oldRouting, String newRouting) {
		RoutingParts oldRP = new RoutingParts(oldRouting);
		RoutingParts newRP = new RoutingParts(newRouting);
		boolean isValid = false;
		// Only a phone-group-to-phone-group change that starts from this entry's own group counts
		// as valid.
		if (oldRP.typeLower.equals("phg") && newRP.typeLower.equals("phg"))
			isValid = (groupID == oldRP.intValue);
		return isValid;
	}

	@Override
	public void updateRouting(String oldRouting, String newRouting) {
		// Members are refreshed first. The group change is then written to the live collection
		// entries found by id (not to the copies), and ids that are not found are skipped.
		findMembers(false,true);
		RoutingParts oldRP = new RoutingParts(oldRouting);
		RoutingParts newRP = new RoutingParts(newRouting);
		PhoneGroup pg = (PhoneGroup)SystemTypes.getInstance().phoneGroup.getObjectByID(newRP.intValue);
		if (oldRP.typeLower.equals("phg") && newRP.typeLower.equals("phg") 
				&& groupID == oldRP.intValue) {
			for (int i = 0; i < members.size(); i++) {
				Phonebook pb = members.get(i);
				pb = (Phonebook)SystemTypes.getInstance().phonebook.getObjectByID(pb.id);
				if (pb != null) {
					pb.groupID = newRP.intValue;
					// The group name is updated only when the new group exists.
					if (pg != null)
						pb.groupName = pg.name;
				}
			}
		}
	}

	public boolean matchFilter(int filterByGroupID) {
		if (filterByGroupID == FILTER_ALL)
			return true;
		else
			return filterByGroupID == groupID;
	}

}
