/*
 * Builds the access-rights preference screen. Each ColorListPreference is bound to a numbered item
 * id, offered the access levels allowed for it, and shown with its stored level. Changing a list
 * saves the new level at once to the shared rights collection, so there is no separate save step.
 * The screen itself only resets the boolOptionsChanged flag that its activity reads on exit. The
 * last created instance is kept in a static field for getInstance.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class AccessRightsFragment extends EditorFragment {
	
	/**
	 * Assigned in onCreate and not cleared here, so getInstance returns the most recently created
	 * fragment, or null before any.
	 */
	private static AccessRightsFragment instance;
	/**
	 * Maps each list to the item id whose rights it edits. The change listener uses it to find
	 * which id to save.
	 */
	private final HashMap<ListPreference, Integer> xRef = new HashMap<ListPreference, Integer>();
	
	private ColorListPreference listAccessDids = null;
	private ColorListPreference listAccessSubs = null;
	private ColorListPreference listAccessParking = null;
	private ColorListPreference listAccessFilters = null;
	private ColorListPreference listAccessActions = null;
	private ColorListPreference listAccessVoicemails = null;
	private ColorListPreference listAccessGroups = null;
	private ColorListPreference listAccessForwards = null;
	private ColorListPreference listAccessCallbacks = null;
	private ColorListPreference listAccessDisas = null;
	private ColorListPreference listAccessHunting = null;
	private ColorListPreference listAccessQueues = null;
	private ColorListPreference listAccessRecordings = null;
	private ColorListPreference listAccessIvrs = null;
	private ColorListPreference listAccessSequences = null;
	private ColorListPreference listAccessUris = null;
	private ColorListPreference listAccessConditions = null;
	private ColorListPreference listAccessPhonebooks = null;
	private ColorListPreference listAccessClients = null;
	private ColorListPreference listAccessPackages = null;
	
	private ColorListPreference listAccessCallLog = null;
	private ColorListPreference listAccessCallRecordings = null;
	private ColorListPreference listAccessSMS = null;
	private ColorListPreference listAccessVoipConnections = null;

	private ColorListPreference listAccessDecimalOptions = null;
	private ColorListPreference listAccessLogOptions = null;
	private ColorListPreference listAccessSMSOptions = null;
	
	private ColorListPreference listAccessOrderDid = null;
	private ColorListPreference listAccessBalance = null;
	private ColorListPreference listAccessReseller = null;
	
	private ColorListPreference listParticipants = null;
	private ColorListPreference listConferences = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        // During a restart no preferences are loaded, and every list field stays null.
        if (EditorActivity.restart) 
        	return;      
        
        instance = this;
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		// Cleared on each open, so the flag the activity reads on back starts from false here.
		prefs.edit().putBoolean("boolOptionsChanged", false).commit();
		
		// Each key looked up below must exist in this resource, since every list found is used
		// without a null check.
		addPreferencesFromResource(R.xml.access_rights_preferences);
		
		listAccessDids = (ColorListPreference) findPreference("listAccessDids");
		listAccessSubs = (ColorListPreference) findPreference("listAccessSubs");
		listAccessParking = (ColorListPreference) findPreference("listAccessParking");
		listAccessFilters = (ColorListPreference) findPreference("listAccessFilters");
		listAccessActions = (ColorListPreference) findPreference("listAccessActions");
		listAccessVoicemails = (ColorListPreference) findPreference("listAccessVoicemails");
		listAccessGroups = (ColorListPreference) findPreference("listAccessGroups");
		listAccessForwards = (ColorListPreference) findPreference("listAccessForwards");
		listAccessCallbacks = (ColorListPreference) findPreference("listAccessCallbacks");
		listAccessDisas = (ColorListPreference) findPreference("listAccessDisas");
		listAccessHunting = (ColorListPreference) findPreference("listAccessHunting");
		listAccessQueues = (ColorListPreference) findPreference("listAccessQueues");
		listAccessRecordings = (ColorListPreference) findPreference("listAccessRecordings");
		listAccessIvrs = (ColorListPreference) findPreference("listAccessIvrs");
		listAccessSequences = (ColorListPreference) findPreference("listAccessSequences");
		listAccessUris = (ColorListPreference) findPreference("listAccessUris");
		listAccessConditions = (ColorListPreference) findPreference("listAccessConditions");
		listAccessPhonebooks = (ColorListPreference) findPreference("listAccessPhonebooks");
		listAccessClients = (ColorListPreference) findPreference("listAccessClients");
		listAccessPackages = (ColorListPreference) findPreference("listAccessPackages");

		listAccessCallLog = (ColorListPreference) findPreference("listAccessCallLog");
		listAccessCallRecordings = (ColorListPreference) findPreference("listAccessCallRecordings");
		listAccessSMS = (ColorListPreference) findPreference("listAccessSMS");
		listAccessVoipConnections = (ColorListPreference) findPreference("listAccessVoipConnections");

		listAccessDecimalOptions = (ColorListPreference) findPreference("listAccessDecimalOptions");
		listAccessLogOptions = (ColorListPreference) findPreference("listAccessLogOptions");
		listAccessSMSOptions = (ColorListPreference) findPreference("listAccessSMSOptions");

		listAccessOrderDid = (ColorListPreference) findPreference("listAccessOrderDid");
		listAccessBalance = (ColorListPreference) findPreference("listAccessBalance");
		listAccessReseller = (ColorListPreference) findPreference("listAccessReseller");
	
		listParticipants = (ColorListPreference) findPreference("listParticipants");
		listConferences = (ColorListPreference) findPreference("listConferences");
		
		// These lists offer all four levels. The numbers are the item ids stored in the rights
		// collection.
		setList(listAccessDids, 11);
		setList(listAccessSubs, 13);
		setList(listAccessParking, 14);
		setList(listAccessFilters, 15);
		setList(listAccessActions, 16);
		setList(listAccessVoicemails, 17);
		setList(listAccessGroups, 18);
		setList(listAccessForwards, 19);
		setList(listAccessCallbacks, 20);
		setList(listAccessDisas, 21);
		setList(listAccessHunting, 22);
		setList(listAccessQueues, 23);
		setList(listAccessRecordings, 24);
		setList(listAccessIvrs, 25);
		setList(listAccessSequences, 26);
		setList(listAccessUris, 27);
		setList(listAccessConditions, 28);
		setList(listAccessPhonebooks, 29);
		setList(listAccessClients, 31);
		setList(listAccessPackages, 32);
		setList(listParticipants, 33);
		setList(listConferences, 34);
		
		// The trailing values are levels left out of the list. For example, the SMS list offers
		// only No Access and Full Access, with values "0" and "3".
		setList(listAccessCallLog, 5, AccessRight.LISTONLY);
		setList(listAccessCallRecordings, 6, AccessRight.LISTONLY);
		setList(listAccessSMS, 10, AccessRight.LISTONLY, AccessRight.READONLY);
		setList(listAccessVoipConnections, 8, AccessRight.LISTONLY);
		setList(listAccessDecimalOptions, 40, AccessRight.LISTONLY, AccessRight.READONLY);
		setList(listAccessLogOptions, 41, AccessRight.LISTONLY, AccessRight.READONLY);
		setList(listAccessSMSOptions, 39, AccessRight.LISTONLY, AccessRight.READONLY);
		setList(listAccessOrderDid, 12, AccessRight.LISTONLY, AccessRight.READONLY);
		setList(listAccessBalance, 7, AccessRight.LISTONLY, AccessRight.READONLY);
		setList(listAccessReseller, 42, AccessRight.LISTONLY, AccessRight.READONLY);
	}

	/**
	 * Registers the list under its id and fills labels and values with the excluded levels
	 * removed. It then shows the stored level as the value, summary text and summary colour.
	 */
	private void setList(ColorListPreference list, int id, int... exclude) {
		
		xRef.put(list, id);
		list.setOnPreferenceChangeListener(changeListener);
        list.setEntries(AccessRight.getDescriptions(exclude));
        list.setEntryValues(AccessRight.getDescriptionValues(exclude));
        // Shows the stored level rather than the administrator override, so the screen edits the
        // real level even while getRights would report ALL.
        int val = SystemTypes.getInstance().rights.getActualRights(id);
        list.setValue(Integer.toString(val));
        list.setSummary(AccessRight.getDescription(val));
        list.setSummaryColor(val);
    }
	
	/**
	 * Runs on each choice, where newValue is the chosen level as text. For example, "2" gives the
	 * summary "Read Only", and level 2 is saved at once to preferences through the rights
	 * collection.
	 */
	Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> {

		ColorListPreference list = (ColorListPreference)preference;
		int val = Integer.parseInt(newValue.toString());
		list.setSummary(AccessRight.getDescription(val));
		list.setSummaryColor(val);
		// A list that setList never registered still gets its summary updated, but nothing is
		// saved.
		if (xRef.containsKey(preference)) {
			SystemTypes.getInstance().rights.setRights(xRef.get(preference), val, true);
		}
        // Returning true lets the preference store the chosen value as well.
        return true;
    };
    
    public static AccessRightsFragment getInstance() {
    	return instance;
    }
}
