package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/* Include Collection
 * 
 * DIDs are used by SMS Notifications, CallerID Suppression and other features
 * to indicate which DIDs to include or exclude.
 * 
 * In this design, we record NOT including an object i.e. the stored entries are the EXCLUDED objects.
 * In this way, if the user doesn't mess with the settings, they get the default that they expect.
 * 
 * For example, if there are 5 DIDs and the user never defines exclusions,
 * they get notifications for all of those DIDs.
 */
public class IncludeCollection {

	// Our main database that holds the IncludeData objects:
	private final HashMap<String, IncludeData> dataBase = new HashMap<String, IncludeData>();
	
	// The access to the data store:
	private SharedPreferences prefs = null;
	
	// The name we are saving to:
	private String filename = "";
	
	/**
	 * The account-wide key depends on SystemTypes accounts being available when this constructor
	 * runs.
	 */
	public IncludeCollection() {

		// The default file that holds the account-wide settings, when an included
		// object hasn't indicated which one it wants to use.
		init(SystemTypes.getInstance().accounts.getFullName("IncludedObjects"));
	}

	/**
	 * The filename is used as a key in the default shared preferences, not as a separate file.
	 */
	public IncludeCollection(String filename) {
		
		// If specific filename provided, we load from there:
		init(filename);
	}
	
	private void init(String filename) {
		
		// Save the filename:
		this.filename = filename;
		
		// The place we store the user preferences:
		prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		
		// Obtain the raw data:
		Set<String> savedEntries = prefs.getStringSet(
			filename,
			null 
		);
		
		// If nothing has been saved, the exclusion list stays empty, which means every DID and
		// sub-account is included.
		if (savedEntries == null)
			return;
		
		// Load the raw data into actual objects:
	    // Synchronize in case we also try to write this:
	    Set<String> syncedEntries = Collections.synchronizedSet(savedEntries);
	    
	    // Loop through the loaded values and turn them into objects:
	    for (String savedEntry : syncedEntries) {
	    	
	    	// Make it:
	    	IncludeData excludeData = new IncludeData(savedEntry);
	    	
	    	// Add it to our database:
	    	dataBase.put(excludeData.fullName(), excludeData);
	    }
	}
	
	/**
	 * Counts exclusions only, not the included objects.
	 */
	public int size() {
		return dataBase.size();
	}
	
	/**
	 * Entries whose DID or sub-account no longer exists are dropped on every save. Any type other
	 * than "did" is checked as a sub-account. Both commits are synchronous, and the stored set is
	 * rebuilt from a fresh HashSet.
	 */
	public void save() {
		
		// The new items we are saving:
		HashSet<String> stringList = new HashSet<String>();
		
		// Loop through all the exclusions:
		for (IncludeData includeData : dataBase.values()) {
			
			// Is it a DID?
			if (includeData.type.equalsIgnoreCase("did")) {
				
				// Make sure it still exists:
				if (SystemTypes.getInstance().dids.FindDIDByRawNumber(includeData.number) != null)
					stringList.add(includeData.toString());
				
				// Otherwise ignore it since it no longer exists:
			}
			
			// Otherwise it's a sub:
			else {
				
				// Make sure it still exists:
				if (SystemTypes.getInstance().subAccounts.exists(includeData.id))
					stringList.add(includeData.toString());
				
				// Otherwise ignore it since it no longer exists:
			}
		}
		
		// Clear out the existing values first:
		prefs.edit().remove(filename).commit();
		
		// Now we can replace/update them:
		prefs.edit().putStringSet(filename, stringList).commit();
		
		// Let the SMS service know something has changed:
		SMSService smsService = SMSService.getInstance();
		// The SMS service may not be running, in which case there is nothing to notify.
		if (smsService != null)
			smsService.updateAccount(true);
	}
	
	/**
	 * This deletes only the stored set for that account; the in-memory database of this instance
	 * is left as it is.
	 */
	public void remove(Account account) {

		// The name we use for the account is the filename we'll have used to store it:
		String name = account.getFullName("IncludedObjects");
		
		// Remove it:
		prefs.edit().remove(name).commit();
	}
	
	// Adjusts the list of exclusions for the given DID object.
	// When we include something, we remove any instance of that object from the list.
	// When we don't include something, we add it to the list.
	public void set(DID did, boolean include) {
		
		// We want to include this object:
		if (include) {
			
			// Remove it from the exclusions if it's there:
			dataBase.remove(Msg.format("did:%0", did.number.getRaw()));
		}
		
		// We want to exclude it:
		else {
			
			// Add the object if it's not already there:
			if (isIncluded(did)) {
				
				// isIncluded is true only when the key is absent. The key built here must equal
				// "did:" plus the raw number, the same form that set and isIncluded use for
				// lookups.
				IncludeData includeData = new IncludeData(did);
				dataBase.put(includeData.fullName(), includeData);
			}
		}
		
		// Now save the data:
		save();
	}
	
	// Adjusts the list of exclusions for the given SubAccount object.
	// When we include something, we remove any instance of that object from the list.
	// When we don't include something, we add it to the list.
	public void set(SubAccount sub, boolean include) {
		
		// We want to include:
		if (include) {
			
			// Remove from the exclusions if it's there:
			dataBase.remove(Msg.format("sub:%0", sub.id));
		}
		
		// We want to exclude:
		else {
			
			// Add it to the list if it's not already there:
			if (isIncluded(sub)) {
				
				// For a sub with id 42, fullName gives "sub:42", which matches the key used in the
				// include branch, and the stored string is "sub~42".
				IncludeData includeData = new IncludeData(sub);
				dataBase.put(includeData.fullName(), includeData);
			}
		}
		
		// Now save the data:
		save();
	}
	
	// Flips the state of the given SubAccount from included to excluded or vice versa:
	public boolean toggleState(SubAccount data) {
		
		// Get current state:
		boolean includeState = isIncluded(data);
		
		// Change it:
		set(data, !includeState);
		
		// Return new state:
		return !includeState;
	}
	
	// Flips the state of the given DID from included to excluded or vice versa:
	public boolean toggleState(DID data) {
		
		// Get current state:
		boolean includeState = isIncluded(data);
		
		// Change it:
		set(data, !includeState);
		
		// Return new state:
		return !includeState;
	}
	
	// Tells us if a DID object is currently included:
	public boolean isIncluded(DID did) {
		
		// A NULL object is treated as included:
		if (did == null)
			return true;
		
		// If I can find it in the exclusions list, it's not included:
		return !dataBase.containsKey(Msg.format("did:%0", did.number.getRaw()));
	}
	
	// Tells us if a SubAccount object is currently included:
	public boolean isIncluded(SubAccount data) {
		
		// A NULL object is treated as included:
		if (data == null)
			return true;
		
		// If I can find it in the exclusions list, it's not included:
		return !dataBase.containsKey(Msg.format("sub:%0", data.id));
	}

}
