package com.belsatec.voipconsole;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import java.util.HashMap;

public class RouteTypeCollection extends CollectionBase {
	HashMap<String, CollectionBase> collectionXRef = new HashMap<>();

	public RouteTypeCollection(){
		super("");
		addElement("account", "Sub Account");
		addElement("ivr", "IVR");
		addElement("queue", "Queue");
		addElement("tc", "Time Conditions");
		addElement("fwd", "Call Forwarding");
		addElement("sip", "SIP URI");
		addElement("grp", "Ring Group");
		addElement("recording", "Play Recording");
		addElement("cb", "Callback");
		addElement("disa", "DISA");
		addElement("vm", "Voicemail");
		addElement("sys", "System");
		addElement("ch", "Call Hunting");
		addElement("cfb", "Audio Conferencing");
		addElement("seq", "Sequence");
		// "Sub Account" is also the name of "account". Because nameLookup is keyed by name, this
		// later entry replaces it there, so the name resolves to "sub".
		addElement("sub", "Sub Account");
		addElement("part", "Conference Member");
		addElement("phg", "Phonebook Group");
		addElement("parking", "Call Parking");
		addElement("client", "Client");
		addElement("package", "Package");
		// "filter" has no cross-reference below, so getCollection("filter") returns null.
		// findCollectionByName maps it separately.
		addElement("filter", "Filter");
		addElement("none", "<None>");

		// set the valid flag
		valid = true;

		// and the key flag
		useKey = true;

		// now set up the collection cross references

		// accounts
		collectionXRef.put("account", SystemTypes.getInstance().callAccounts);

		// ivrs
		collectionXRef.put("ivr", SystemTypes.getInstance().ivrs);

		// queues
		collectionXRef.put("queue", SystemTypes.getInstance().queues);

		// time conditions
		collectionXRef.put("tc", SystemTypes.getInstance().conditions);

		// call forwards
		collectionXRef.put("fwd", SystemTypes.getInstance().forwards);

		// sip uris
		collectionXRef.put("sip", SystemTypes.getInstance().uris);

		// ring groups
		collectionXRef.put("grp", SystemTypes.getInstance().ringGroups);

		// recordings
		collectionXRef.put("recording", SystemTypes.getInstance().recordings);

		// callbacks
		collectionXRef.put("cb", SystemTypes.getInstance().callbacks);

		// disas
		collectionXRef.put("disa", SystemTypes.getInstance().disas);

		// voicemail
		collectionXRef.put("vm", SystemTypes.getInstance().voicemails);

		// systems
		collectionXRef.put("sys", SystemTypes.getInstance().systems);

		// call hunting
		collectionXRef.put("ch", SystemTypes.getInstance().huntings);

		// conferences
		collectionXRef.put("cfb", SystemTypes.getInstance().conferences);

		// sequences
		collectionXRef.put("seq", SystemTypes.getInstance().sequences);

		// sub accounts
		collectionXRef.put("sub", SystemTypes.getInstance().callAccounts);

		// conference members
		collectionXRef.put("part", SystemTypes.getInstance().participants);

		// phone groups
		collectionXRef.put("phg", SystemTypes.getInstance().phoneGroup);

		// parkings
		collectionXRef.put("parking", SystemTypes.getInstance().parkings);

		// clients
		collectionXRef.put("client", SystemTypes.getInstance().clients);

		// packages
		collectionXRef.put("package", SystemTypes.getInstance().packages);

		// None
		collectionXRef.put("none", SystemTypes.getInstance().none);

	}

	// add an element to the collection
	private void addElement(String key, String name){
		ObjectBase obj = new ObjectBase(key, name);
		keyLookup.put(key, obj);
		nameLookup.put(name, obj);
		members.add(obj);

	}

	// finds the collection that matches the key
	public CollectionBase getCollection(String key){
		// All cross-reference keys are lower case, so mixed-case keys still match. A null key
		// throws.
		return collectionXRef.get(key.toLowerCase());
	}

	// finds the collection that matches the name
	public CollectionBase getCollectionByName(String name){
		String newKey = reverseKey(name);
		return collectionXRef.get(newKey.toLowerCase());
	}

	// fills two preferences to deal with choosing a route
	public void fillRoutePreference(PreferenceFragment fragment, ListPreference primary, ListPreference secondary, String label, String route){
		fillRoutePreference(fragment, primary, secondary, null, label, route, "");
	}

	// fills two preferences to deal with choosing a route
	public void fillRoutePreference(PreferenceFragment fragment, ListPreference primary, ListPreference secondary, PreferenceGroup group, String label, String route){
		fillRoutePreference(fragment, primary, secondary, group, label, route, "");
	}

	// get the name of the route
	public String getRoutingName(String route){
		String name = "Not Set";

		// Only the exact string "none:" takes this shortcut. Any type without a collection gives
		// "[Error]".
		if ("none:".equals(route)) return name;
		RoutingParts r = new RoutingParts(route);

		// use our collections to get the title we need
		CollectionBase t = SystemTypes.getInstance().types.getCollection(r.type);
		if (t != null)name = find(r.type) + ": " + t.find(r.value);
		else name = "[Error]";

		return name;
	}

	// fills two preferences to deal with choosing a route
	public void fillRoutePreference(PreferenceFragment fragment, ListPreference primary, ListPreference secondary, PreferenceGroup group, String label, String route, String... overrides){
		// This overload hides nothing: conferences, sequences and sub accounts are all offered.
		fillRoutePreference(fragment, primary, secondary, group, label, route, false, false, false, overrides);
	}

	// fills two preferences to deal with choosing a route using the specific options
	public void fillRoutePreferenceSpecific(PreferenceFragment fragment, ListPreference primary, ListPreference secondary, PreferenceGroup group, String label, String route, String... specifics){
		if (group == null) group = fragment.getPreferenceScreen();

		RoutingParts r = new RoutingParts(route);

		// do the first preference
		String defaultValue = find(r.type);
		SystemTypes.getInstance().types.fillPreferenceSpecific(primary, defaultValue, specifics);
		// The secondary list stays in the group only when the route type has a display name.
		// Otherwise it is removed.
		if (defaultValue.length() > 0){
			secondary.setTitle("-----> " + label + " (" + defaultValue + ")");
			group.addPreference(secondary);
		} else {
			secondary.setTitle("-----> " + label);
			group.removePreference(secondary);
		}

		// use our collections to get the list we need
		CollectionBase t = SystemTypes.getInstance().types.getCollection(r.type);
		if (t != null){
			if (!r.valid) t.fillPreference(secondary, "<None>");
			else if (t == SystemTypes.getInstance().voicemails && r.value.length() > 10){
				t.fillPreference(secondary, r.value.substring(10));
			} else if (t == SystemTypes.getInstance().callAccounts){
				// Call-account routes get two extra entries in the secondary list.
				String[] extras = new String[2];
				extras[0] = "-All Accounts";
				extras[1] = "+Parker (for Call Hunting)";

				t.fillPreference(secondary, r.value, extras);
			} else t.fillPreference(secondary, r.value);
		} else if (!r.valid) fillPreference(secondary, "<None>");
		else fillPreference(secondary, r.value);
	}

	// fills two preferences to deal with choosing a route
	public void fillRoutePreference(PreferenceFragment fragment, ListPreference primary, ListPreference secondary, PreferenceGroup group, String label, String route, boolean noConferences, boolean noSequence, boolean noSubAccount, String... overrides){
		// do the first preference
		RoutingParts r = new RoutingParts(route);

		String defaultValue = find(r.type);

		// add in audio conferencing
		if (!noConferences) overrides = addToExtras("-Audio Conferencing", overrides);

		// add in sequence
		if (!noSequence) overrides = addToExtras("-Sequence", overrides);

		// add in sub account
		if (!noSubAccount) overrides = addToExtras("-Sub Account", overrides);

		// add in conference member
		overrides = addToExtras("-Conference Member", overrides);

		// add in phonebook group
		overrides = addToExtras("-Phonebook Group", overrides);

		// add in call parking
		overrides = addToExtras("-Call Parking", overrides);

		// add in client
		overrides = addToExtras("-Client", overrides);

		// add in package
		overrides = addToExtras("-Package", overrides);

		// add in sub account
		overrides = addToExtras("-Sub Account", overrides);

		// add in filter
		overrides = addToExtras("-Filter", overrides);

		// fill the primary
		SystemTypes.getInstance().types.fillPreference(primary, defaultValue, overrides);
		// The secondary list is rebuilt from the same route after the primary is filled.
		setNewValue(fragment, secondary, group, label, route);
	}

	// sets the new value
	public void setNewValue(PreferenceFragment fragment, ListPreference secondary, PreferenceGroup group, String label, String route){
		if (group == null) group = fragment.getPreferenceScreen();

		RoutingParts r = new RoutingParts(route);

		// do the second preference
		String defaultValue = find(r.type);
		// This follows the same rule as fillRoutePreferenceSpecific: the secondary is shown only
		// for a type with a display name.
		if (defaultValue.length() > 0){
			secondary.setTitle("-----> " + label + " (" + defaultValue + ")");
			group.addPreference(secondary);
		} else {
			secondary.setTitle("-----> " + label);
			group.removePreference(secondary);
		}

		// use our collections to get the list we need
		CollectionBase t = SystemTypes.getInstance().types.getCollection(r.type);
		if (t != null){
			if (!r.valid) t.fillPreference(secondary, "<None>");
			else if (t == SystemTypes.getInstance().voicemails && r.value.length() > 10){
				t.fillPreference(secondary, r.value.substring(10));
			} else if (t == SystemTypes.getInstance().callAccounts){
				String[] extras = new String[2];
				extras[0] = "-All Accounts";
				extras[1] = "+Parker (for Call Hunting)";

				t.fillPreference(secondary, r.value, extras);
			} else t.fillPreference(secondary, r.value);
		} else if (!r.valid) fillPreference(secondary, "<None>");
		else fillPreference(secondary, r.value);
	}

	// appends an entry to the extras, replacing a single empty entry
	private String[] addToExtras(String add, String[] extras){
		// extras must be non-null. A lone empty string counts as an empty list and is overwritten
		// in the caller's array. Example: [""] plus "-X" gives ["-X"], and ["a"] plus "-X" gives a
		// new ["a", "-X"].
		if (extras.length == 1 && extras[0].length() == 0) extras[0] = add;
		else {
			String[] newExtras = new String[extras.length + 1];
			for (int i = 0; i < extras.length; i++) newExtras[i] = extras[i];
			newExtras[extras.length] = add;
			extras = newExtras;
		}

		return extras;
	}

	// get the current route description
	public String getFullDescription(String route){

		// do the first preference
		RoutingParts r = new RoutingParts(route);

		String primary = find(r.type);

		// use our collections to get the list we need
		CollectionBase t = collectionXRef.get(r.type);
		if (t != null){
			return primary + ": " + t.find(r.value);
		} else return "Unknown";
	}

	// gets the description from a full route
	public ObjectBase findObjectByRouting(String route){
		RoutingParts r = new RoutingParts(route);
		CollectionBase t = findCollectionByName(r.type);

		if (t == null) return null;
		// DID routes are found by long ID in the DID collection; all others by int ID in the
		// matched collection. The result is null when no collection matches.
		if (r.type.equalsIgnoreCase("DID")){
			return SystemTypes.getInstance().dids.getByLongID(r.longValue);
		} else return t.getObjectByID(r.intValue);
	}

	// finds a collection
	public CollectionBase findCollectionByName(String key){
		// These keys match in any case, except "cli" and "pb", which must be lower case. Anything
		// else falls back to the route type table.
		if (key.equalsIgnoreCase("filter")) return SystemTypes.getInstance().filters;
		else if (key.equalsIgnoreCase("did")) return SystemTypes.getInstance().dids;
		else if (key.equalsIgnoreCase("account")) return SystemTypes.getInstance().subAccounts;
		else if (key.equalsIgnoreCase("parking")) return SystemTypes.getInstance().parkings;
		else if (key.equals("cli")) return SystemTypes.getInstance().clients;
		else if (key.equals("pb")) return SystemTypes.getInstance().phonebook;
		else return SystemTypes.getInstance().types.getCollection(key);
	}


}
