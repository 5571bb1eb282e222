/*
 * Models one caller-ID filter rule: a caller match (pattern, anonymous, non-North-American, whole
 * phonebook or one phonebook group), a DID, a main routing with three failover routings, and a
 * note that can also encode group membership. The JSON constructor decodes the server's callerid
 * and note fields into format, callerID, phonebookGroup, grouped and memberName, and sendFilter
 * encodes them back into a "setCallerIDFiltering" request, reached through the saveToServer
 * overloads and saveInternal. Grouping is keyed by getNameAndRouting, whose value at load or last
 * save is kept in originalNameAndRouting so group lookups still work after local edits. Sorting,
 * routing renames and the asterisk preferences read shared state from SystemTypes.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter extends ObjectBase {
    
    /**
     * Holds one of the five constants below; PATTERN (0) is the only format whose match comes from
     * callerID.
     */
    public int format = 0;

    public PhoneNumber callerID = new PhoneNumber("");

    /**
     * "all" applies the filter to every DID; getMemberName compares it ignoring case.
     */
    public String did = "all";

    public static final int PATTERN = 0;
    public static final int ANONYMOUS = 1;
    public static final int NON_NA = 2;
    public static final int ALL_PHONEBOOK = 3;
    public static final int PHONEBOOK_GROUP = 4;

    public PhoneNumber didPhone = new PhoneNumber("");

    /**
     * init() replaces this with the "DefaultFilterRouting" preference, falling back to the same
     * value.
     */
    public String routing = "sys:hangup";
    
    /**
     * Failover routings use the same "type:value" form as routing, with "none:" as the default.
     */
    public String unreachable = "none:";

    public String busy = "none:";

    public String noAnswer = "none:";

    public String note = "";

    /**
     * When true the note is sent as "~note~member" so several filters share one group name;
     * ungrouped and newlyGrouped override it in saveInternal.
     */
    public boolean grouped = false;

    public boolean ungrouped = false;

    public String memberName = "";

    /**
     * -1 until set; only read for PHONEBOOK_GROUP, and set to 0 when the "p:" suffix cannot be
     * parsed.
     */
    public int phonebookGroup = -1;

    /**
     * "~" marks a group name not yet resolved; getGroupName looks it up lazily.
     */
    public String group = "~";
    
    public String callerIDText = "";

    public String oldNumber = "";

    /**
     * Only the row constructor sets this, keeping the whole row.
     */
    public ArrayList<String> groups = null;

    public String originalName = "";
    
    /**
     * Group key taken at load and after each save, so getGroup still finds the members under their
     * old name and routings after they are edited.
     */
    public String originalNameAndRouting = "";
    
    public static boolean mainChanges = false;
    
    public boolean newlyGrouped = false;
    
    public boolean changed = false;

    public Filter() {
        init();
    }

    public Filter(Filter original) {
        init();
        copy(original);
    }

    /**
     * isNew goes to the base constructor; init still runs so the default routing is loaded.
     */
    public Filter(boolean isNew) {
        super(isNew);
        init();
    }

    private void init() {
        routing = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getString("DefaultFilterRouting", "sys:hangup");
        elementName = "Filter";
        shortForm = "filter";
        writeString = "setCallerIDFiltering";
    }

    /**
     * Full copy: base fields, every filter element including the DID, the member name and
     * ungrouped flag, and a new PhoneNumber built from the raw caller ID so the two filters do not
     * share that object.
     */
    public void copy(Filter original) {
    	super.copy(original);
        copyFilterElements(original, true);
        memberName = original.memberName;
        ungrouped = original.ungrouped;
        callerID = new PhoneNumber(original.callerID.getRaw());
	}

	/**
	 * Copies the rule's shape but not callerID or memberName; copyDID false keeps this filter's
	 * own DID. originalName and originalNameAndRouting are reset from the copied values, so later
	 * group lookups use the source's key.
	 */
	public void copyFilterElements(Filter filter, boolean copyDID) {
        name = filter.name;
        originalName = filter.name;
        note = filter.note;
        format = filter.format;
        routing = filter.routing;
        unreachable = filter.unreachable;
        busy = filter.busy;
        noAnswer = filter.noAnswer;
        grouped = filter.grouped;
        writeString = filter.writeString;
        phonebookGroup = filter.phonebookGroup;
        group = filter.group;
        originalNameAndRouting = getNameAndRouting();
        if (copyDID)
        	did = filter.did;
    }
    
    /**
     * Builds a list placeholder: the first cell becomes name, note and originalName, and the whole
     * row is kept in groups; no server fields are set.
     */
    public Filter(ArrayList<String> row) {
    	init();
    	originalName = row.get(0);
    	note = originalName;
    	name = originalName;
    	groups = row;
    }

    /**
     * Decodes one server record. A callerid of "p:N" gives PHONEBOOK_GROUP, "p" gives
     * ALL_PHONEBOOK, any value ending in "i" gives NON_NA, "0" gives ANONYMOUS, and anything else
     * becomes a PATTERN held in callerID. A JSONException from a missing field is printed and
     * leaves the later fields at their defaults.
     */
    public Filter(JSONObject filter) {
        init();
        try {
            id = getInt(filter, "filtering", 0);
            oldNumber = filter.getString("callerid");
            callerID = new PhoneNumber("");
            if (oldNumber.startsWith("p:")) {
            	format = PHONEBOOK_GROUP;
            	// For "p:7" parts[1] is "7"; a missing or non-numeric part throws, setting
            	// phonebookGroup to 0 with group left at "~".
            	String[] parts = oldNumber.split(":");
            	try {
            		phonebookGroup = Integer.parseInt(parts[1].trim());
            		// An unknown group id leaves group at "~" so getGroupName can retry once the
            		// phone groups are loaded.
            		PhoneGroup pGroup = (PhoneGroup)SystemTypes.getInstance().phoneGroup.getObjectByID(phonebookGroup);
            		if (pGroup != null)
            			group = pGroup.name;
            		else
            			group = "~";
            	} catch (Exception e) {
            		phonebookGroup = 0;
            	}
            } else if (oldNumber.equals("p")) {
            	format = ALL_PHONEBOOK;
            } else if (oldNumber.endsWith("i")) {
                format = NON_NA;
            } else if (oldNumber.equals("0")) {
                format = ANONYMOUS;
            } else {
                format = PATTERN;
                callerID = new PhoneNumber(oldNumber);
            }
            // For non-pattern formats callerID is empty, so oldNumber ends up "" rather than the
            // server's raw value.
            oldNumber = callerID.getRaw();
            did = filter.getString("did");
            didPhone = new PhoneNumber(did);
            routing = filter.getString("routing");
            unreachable = filter.getString("failover_unreachable");
            busy = filter.getString("failover_busy");
            noAnswer = filter.getString("failover_noanswer");
            originalName = filter.getString("note");
            note = originalName;
            name = originalName;
            // A grouped note such as "~Family~Mom" gives name "Family" and memberName "Mom"; a
            // missing or blank second part leaves memberName empty.
            if (note.startsWith("~")) {
                String parts[] = note.substring(1).split("~");
                originalName = parts[0].trim();
                note = originalName;
                name = originalName;
                if (parts.length > 1 && parts[1].trim().length() > 0)
                    memberName = parts[1].trim();
                grouped = true;
            } else {
                // An ungrouped note can carry a member as "Work (Bob)", giving name "Work" and
                // memberName "Bob". The bracket must sit past index 2, so "ab(x)" stays whole.
                if (note.trim().endsWith(")")) {
                    int j = note.indexOf("(");
                    if (j > 2) {
                        name = note.substring(0, j).trim();
                        memberName = note.substring(j + 1);
                        memberName = memberName.substring(0, memberName.length() - 1);
                        note = name;
                    }
                }
            }
            // Re-syncs originalName with the possibly shortened name before the group key is
            // taken.
            originalName = name;
            originalNameAndRouting = getNameAndRouting();
            if (note.equalsIgnoreCase("aaa"))
            	Msg.print("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a placeholder name from the phone-group collection and caches it in group; if the
     * id is still unknown, "~" is returned.
     */
    public String getGroupName() {
    	if (group.equals("~")) {
            PhoneGroup pGroup = (PhoneGroup)SystemTypes.getInstance().phoneGroup.getObjectByID(phonebookGroup);
            if (pGroup != null)
            	group = pGroup.name;
    	}
    	return group;
    }

    /**
     * Uses the caller's saveTask when given and passes true as changeList to saveInternal.
     */
    @Override
    public void saveToServer(ViewActivity listener, boolean changeList, RequestTask saveTask, boolean execute) {
    	super.saveToServer(listener, changeList, saveTask, execute);
        saveInternal(listener, true, "", "", "", execute, saveTask);
    }
    
    /**
     * Takes a new task from the listener; execute decides whether the queued saves run now.
     */
    public void saveToServer(ViewActivity listener, boolean changeList, boolean execute) {
    	super.saveToServer(listener, changeList, null, true);
        saveInternal(listener, changeList, "", "", "", execute, null);
    }

    /**
     * Saves this filter as a group member: a non-empty phoneNumber replaces callerID and
     * memberName and forces grouped, and a non-empty didNumber replaces the DID. Queued saves are
     * not executed here.
     */
    public void saveToServer(ViewActivity listener, boolean changeList, String memberName, String phoneNumber, String didNumber) {
    	super.saveToServer(listener, changeList, null, true);
        saveInternal(listener, changeList, memberName, phoneNumber, didNumber, false, null);
    }

    /**
     * Steps run in order: apply member data, derive callerIDText, apply ungrouped then
     * newlyGrouped (so newlyGrouped wins if both are set), queue the request, then fix action
     * links and refresh the original key.
     */
    private void saveInternal(ViewActivity listener, boolean changeList, String memberName, String phoneNumber, String didNumber, boolean execute, RequestTask saveTask) {
        if (phoneNumber.length() > 0) {
            this.memberName = memberName;
            callerID = new PhoneNumber(phoneNumber);
            grouped = true;
        }
        if (format == PATTERN) {
            // "#" digits are sent as "X", so "555####" becomes "555XXXX". PHONEBOOK_GROUP falls to
            // "p" below, but sendFilter replaces that with "p:N".
            callerIDText = callerID.getRaw().replace("#", "X");
        } else if (format == ANONYMOUS) {
            callerIDText = "0";
        } else if (format == NON_NA) {
            callerIDText = "i";
        } else {
            callerIDText = "p";
        }
        // Ungrouping moves the member name into the note, so member "Mom" becomes the filter's
        // note "Mom".
        if (ungrouped) {
            grouped = false;
            if (this.memberName.length() > 0) {
                note = this.memberName;
                this.memberName = "";
            }
        }
        if (newlyGrouped)
        	grouped = true;
        if (didNumber.length() > 0)
        	did = didNumber;
        sendFilter(listener, changeList, callerIDText, saveTask);
        // A renamed group keeps its linked filter actions pointing at it
        if (grouped && !name.equals(originalName)) {
        	for (int i = 0; i < SystemTypes.getInstance().actions.size(); i++) {
        		FilterAction action = SystemTypes.getInstance().actions.getFilterAction(i);
        		// Only actions with linkType 2 link to a group, and their routing must equal
        		// "filtergroup:" plus the old name exactly.
        		if (action.linkType == 2 && action.routing.equals("filtergroup:" + originalName))
        			action.routing = "filtergroup:" + name;
        	}
        	SystemTypes.getInstance().actions.saveActions();
        	SystemTypes.getInstance().actions = new FilterActionCollection();
        }
    	// Must come after sendFilter and the link update, which both still need the old name.
    	originalName = name;
    	originalNameAndRouting = getNameAndRouting();
        // With execute false the request stays queued in listener.requests for a later
        // executeSaveTasks.
        if (execute)
            listener.requests.executeSaveTasks();
    }

    /**
     * The passed callID is only used for PATTERN; each other format replaces it with its server
     * code, e.g. group 7 gives "p:7".
     */
    public void sendFilter(ViewActivity listener, boolean changeList, String callID, RequestTask saveTask) {
        switch (format) {
	        case ANONYMOUS:
	        	callID = "0";
	        	break;
	        case NON_NA:
	        	callID = "i";
	        	break;
	        case ALL_PHONEBOOK:
	        	callID = "p";
	        	break;
	        case PHONEBOOK_GROUP:
	        	callID = "p:" + ((Integer)phonebookGroup).toString();
	        	break;
	        default:
	        	break;
        }
        // Without a supplied task one is taken from the listener. A filter with id 0 is sent
        // without a "filter" parameter, and an empty callID omits "callerid".
        if (saveTask == null)
        	saveTask = listener.requests.getSaveTask("setCallerIDFiltering", changeList, null);
        if (id > 0)
            saveTask.addParam("filter", id);
        if (callID.length() > 0)
            saveTask.addParam("callerid", callID);
        saveTask.addParam("did", did);
        Msg.print("Set DID: %0", did);
        saveTask.addParam("routing", routing);
        saveTask.addParam("failover_unreachable", unreachable);
        saveTask.addParam("failover_busy",busy);
        saveTask.addParam("failover_noanswer", noAnswer);
        // Mirrors the JSON constructor's decoding: grouped gives "~Work~Bob", otherwise "Work
        // (Bob)", or just "Work" without a member.
        if (grouped) {
            saveTask.addParam("note", Msg.format("~%0~%1", note, memberName));
        } else {
            if (memberName.length() > 0) {
                saveTask.addParam("note", Msg.format("%0 (%1)", note, memberName));
            } else {
                saveTask.addParam("note", note);
            }
        }
    }

    /**
     * Only queues a "delCallerIDFiltering" request keyed by "filtering"; the task is not executed
     * and the filter is not removed locally.
     */
    public void removeFilter(ViewActivity listener, boolean changeList) {
    	RequestTask removeTask = listener.requests.getSaveTask("delCallerIDFiltering", changeList, null);
    	removeTask.addParam("filtering", id);
    }

    /**
     * Order follows the shared filters.sortOrder: -1 and 1 sort by note ignoring case; 0 puts
     * grouped filters first, ordering ungrouped ones by raw caller ID and grouped ones by note;
     * any other value puts grouped first and orders both kinds by note. The cast requires item to
     * be a Filter.
     */
    @Override
    public int compareTo(ObjectBase item) {
        Filter filter = (Filter)item;
        switch (SystemTypes.getInstance().filters.sortOrder) {
            case -1:
            	return note.compareToIgnoreCase(filter.note);
	        case 0: 
	        	if (grouped && !filter.grouped)
	        		return -1;
	        	if (!grouped && filter.grouped)
	        		return 1;
	        	if (!grouped || !filter.grouped) {
	        		return callerID.getRaw().compareTo(filter.callerID.getRaw());
	        	} else {
	        		return note.compareToIgnoreCase(filter.note);
	        	}
	        case 1: return note.compareToIgnoreCase(filter.note);
	        default:
	        	if (grouped && !filter.grouped)
	        		return -1;
	        	if (!grouped && filter.grouped)
	        		return 1;
	        	if (!grouped || !filter.grouped) {
	        		return note.compareToIgnoreCase(filter.note);
	        	} else {
	        		return note.compareToIgnoreCase(filter.note);
	        	}
        }
    }
    
    /**
     * Turns the raw caller ID into a regex where "*" matches any run and "#" one character, so
     * "555#*" becomes "555..*" and matches "5551234". The whole number must match; other
     * characters pass through unchanged.
     */
    public boolean match(String number) {
    	String pattern = callerID.getRaw();
    	String mask = pattern.replace("*", ".*");
    	mask = mask.replace("#", ".");
    	Pattern p = Pattern.compile(mask);
    	Matcher m = p.matcher(number);
    	return m.matches();
    }
    
    /**
     * A caller number is added on an indented second line; FilterAction.findFilterString splits on
     * that newline to find the filter again.
     */
    @Override
    public String getName() {
    	if (callerID.getNumber().length() == 0)
    		return name;
    	else
    		return name + "\n" + "   " + callerID.getNumber();
    }
    
    public int getGroupCount() {
    	ArrayList<Filter> group = getGroup();
    	if (group == null)
    		return 0;
    	return group.size();
    }
    
    /**
     * An ungrouped filter returns null, which getGroupCount turns into 0. The saved key is used
     * when present so members still match after local edits; the live key is used for a filter
     * never loaded or saved.
     */
    public ArrayList<Filter> getGroup() {
    	if (!grouped) return null;
    	if (originalNameAndRouting.length() == 0) {
    		return SystemTypes.getInstance().filters.getGroup(getNameAndRouting());
    	} else {
    		return SystemTypes.getInstance().filters.getGroup(originalNameAndRouting);
    	}
    }
    
    /**
     * Special formats map to fixed keys, e.g. phonebook group 7 gives "~~~P:7", so all such
     * filters form one group. Patterns combine name and all four routings, e.g.
     * "Work~sys:hangup~none:~none:~none:", so the same name with other routings is a separate
     * group.
     */
    public String getNameAndRouting() {
    	switch (format) {
	    	case ANONYMOUS: return "anonymous";
	    	case NON_NA: return "~~~NONNA";
	    	case ALL_PHONEBOOK: return "~~~ALLPH";
	    	case PHONEBOOK_GROUP: return "~~~P:" + ((Integer)phonebookGroup).toString(); 
    	}
    	return name + "~" + routing + "~" + unreachable + "~" + busy + "~" + noAnswer;
    }
    
    /**
     * Copies this group's stored asterisk digit count into the "checkAddAsterisk" and
     * "listAsteriskDigits" preferences. The keys embed getNameAndRouting, so a renamed or rerouted
     * group reads a different setting.
     */
    public void setAddAsterisk() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
    	String keyName = "Asterisk-" + getNameAndRouting();
    	String digitName = "AsteriskDigits-" + getNameAndRouting();
    	// Migrate the old boolean setting to a digit count
    	if (settings.contains(keyName)) {
    		SharedPreferences.Editor editor = settings.edit();
    		// True becomes 10 digits and false 0.
    		if (settings.getBoolean(keyName, false))
    			editor.putInt(digitName, 10);
    		else
    			editor.putInt(digitName, 0);
    		// Removing the boolean key keeps the migration from running again for this group.
    		editor.remove(keyName);
    		editor.commit();
    	}
    	int digits;
    	// getInt throws when the stored value has another type; that entry is removed and 0 is
    	// used.
    	try {
    		digits = settings.getInt(digitName, 0);
    	} catch (Exception e) {
    		settings.edit().remove(digitName).commit();
    		digits = 0;
    	}
    	SharedPreferences.Editor editor = settings.edit();
    	// Zero digits turns the checkbox off; the list preference receives the count as a string.
    	editor.putBoolean("checkAddAsterisk", digits > 0);
    	editor.putString("listAsteriskDigits", Integer.toString(digits));
    	editor.commit();
    }

    /**
     * Returns true when any of the four routings equals oldRouting ignoring case, unless
     * isAccounts(newRouting) holds, in which case no change is reported.
     */
    @Override
	public boolean anyValidRoutingChanges(String oldRouting, String newRouting) {
    	if (isAccounts(newRouting))
    		return false;
		if (routing.equalsIgnoreCase(oldRouting)) return true;
		if (busy.equalsIgnoreCase(oldRouting)) return true;
		if (unreachable.equalsIgnoreCase(oldRouting)) return true;
		if (noAnswer.equalsIgnoreCase(oldRouting)) return true;
		return false;
	}

    /**
     * A grouped filter updates every filter in the shared list with the same name, so all members
     * move together; otherwise only this filter changes. Only local fields change and nothing is
     * queued.
     */
    @Override
	public void updateRouting(String oldRouting, String newRouting) {
    	if (grouped) {
    		for (int i = 0; i < SystemTypes.getInstance().filters.size(); i++) {
    			Filter filter = SystemTypes.getInstance().filters.getFilter(i);
    			if (filter.name.equals(this.name))
    				changeData(filter, oldRouting, newRouting);
    		}
    	} else {
    		changeData(this, oldRouting, newRouting);
    	}
	}

	/**
	 * Each of the four routings is tested on its own, so one call can rewrite several of them.
	 */
	private void changeData(Filter filter, String oldRouting, String newRouting) {
	   	if (filter.routing.equalsIgnoreCase(oldRouting)) {
		    filter.routing = newRouting;
		}
	   	if (filter.busy.equalsIgnoreCase(oldRouting)) {
	   		filter.busy = newRouting;
   		}
	   	if (filter.unreachable.equalsIgnoreCase(oldRouting)) {
	   		filter.unreachable = newRouting;
   		}
	   	if (filter.noAnswer.equalsIgnoreCase(oldRouting)) {
	   		filter.noAnswer = newRouting;
	   	}
    }

	/**
	 * Falls back from the member name to "Member" for patterns, "All" for the all-DID case, and
	 * otherwise the DID's name from the shared DID list.
	 */
	public String getMemberName() {
		if (memberName.length() > 0) {
			return memberName;
		} else if (format == PATTERN) {
			return "Member";
		} else if (did.equalsIgnoreCase("all")) {
			return "All";
		} else {
			return SystemTypes.getInstance().dids.findNameByNumber(new PhoneNumber(did));
		}
	}

	/**
	 * PHONEBOOK_GROUP reads group directly, so it can show "~" until getGroupName resolves it.
	 */
	public String getMemberSummary() {
		switch (format) {
			case ANONYMOUS: return "Anonymous";
			case NON_NA: return "Non-North American";
			case ALL_PHONEBOOK: return "All Phonebook";
			case PHONEBOOK_GROUP: return "Phonebook Group" + (group != null ? ": " + group : "");
			default: return callerID.getNumber();
		}
	}
}
