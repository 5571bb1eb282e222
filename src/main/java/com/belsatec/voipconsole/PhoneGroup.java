/*
 * Represents a phonebook group as an id, a name and a list of member ids. A group is built from a
 * server JSON object or copied from another group. sendGroup turns it into the parameters of a
 * "setPhonebookGroup" save task, with the members joined by ";", and removeGroup queues
 * "delPhonebookGroup". Groups sort by name.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneGroup extends ObjectBase {
	
	public ArrayList<Integer> members = new ArrayList<Integer>();
	
	public PhoneGroup() {
		init();
	}
	
	public PhoneGroup(PhoneGroup firstPhoneGroup) {
		init();
		copy(firstPhoneGroup);
		notSynchronized = false;
	}
	
	public PhoneGroup(JSONObject json) {
		
		init();
		
		try {
			
			// If the name or members key is missing, the JSONException stops parsing at that point
			// and whatever was read so far is kept.
			id = getInt(json, "phonebook_group", 0);
			name = json.getString("name");
			
			String[] piece = json.getString("members").split(";");
			for(int i = 0; i < piece.length; i ++) {
				// Pieces that don't parse are skipped: "4;x;9" gives [4, 9].
				try {
					members.add(Integer.parseInt(piece[i]));
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}
	
	public PhoneGroup(boolean blank) {
		super(blank);
		init();
	}
	
	public void copy(PhoneGroup firstPhoneGroup) {
		super.copy(firstPhoneGroup);
		// init resets the three descriptor fields after super.copy. The members assignment makes
		// both groups refer to the same list object.
		init();
		this.members = firstPhoneGroup.members;
	}
	
	private void init() {
		elementName = "Phonebook Group";
		shortForm = "phg";
		writeString = "setPhonebookGroup";
	}
	
	@Override
	public void saveToServer(ViewActivity dest, boolean waitOnIt, RequestTask whichTask, boolean saveNow) {
		// Passes null, so sendGroup fetches its own setPhonebookGroup save task; with saveNow, the
		// queued save tasks then run.
		sendGroup(dest, waitOnIt, null);
		if(saveNow) dest.requests.executeSaveTasks();
	}
	
	public void sendGroup(ViewActivity dest, boolean waitOnIt, RequestTask whichTask) {
		if(whichTask == null) whichTask = dest.requests.getSaveTask("setPhonebookGroup", waitOnIt, this);
		// The group id is sent only when it is positive, so a new group with id 0 goes without it.
		// Members [3, 5] are sent as "3;5".
		if(id > 0) whichTask.addParam("group", id);
		whichTask.addParam("name", name);
		StringBuffer b = new StringBuffer();
		for(int i = 0; i < members.size(); i ++) {
			if(i > 0) b.append(";");
			b.append(members.get(i));
		}
		whichTask.addParam("members", b.toString());
	}
	
	public void removeGroup(ViewActivity dest, boolean waitOnIt) {
		dest.requests.getSaveTask("delPhonebookGroup", waitOnIt, null).addParam("group", id);
	}
	
	@Override
	public int compareTo(ObjectBase compareTo) {
		PhoneGroup casted = (PhoneGroup) compareTo;
		return name.compareTo(casted.name);
	}
}
