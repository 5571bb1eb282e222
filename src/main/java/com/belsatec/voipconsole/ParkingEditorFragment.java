/*
 * Builds the editor screen for the Parking on top of ParkingActivity.stack. It loads the
 * preference XML, looks up each preference by a key passed through parking.addExt, and fills each
 * one from the parking's stored values. Most preferences report changes to this fragment. The
 * failover list has its own listener, which shows or hides the voicemail list and then hands the
 * change to the base class.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

public class ParkingEditorFragment extends EditorFragment
{
	private EditTextPreference textParkingName = null;
	private ListPreference listParkingTimeout = null;
	private ListPreference listParkingMusicOnHold = null;
	private ListPreference listParkingLanguage = null;
	private ListPreference listParkingDelay = null;
	private ListPreference listParkingDestination = null;
	private ListPreference listParkingFailover = null;
	private ListPreference listParkingVoicemail = null;
	private ListPreference listParkingBlfLamps = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// When a restart is pending, the fragment returns before any field is assigned, so every
		// preference field stays null.
		if (RestarterActivity.restart)
			return;
        
		// The caller must push the parking before this fragment is created, because peek reads the
		// top of the stack.
		Parking parking = ParkingActivity.stack.peek();
		
		tester.addNullDuplicateField(SystemTypes.getInstance().parkings, ParkingActivity.stack.peek(), "Name", parking.addExt("textParkingName"), "name");
		
		addPreferencesFromResource(R.xml.parking_preferences);
		addExtensions(parking);
		
		// Each lookup runs after addPreferencesFromResource and addExtensions. If no preference
		// has the key, findPreference returns null and the listener calls below throw a
		// NullPointerException.
		textParkingName = (EditTextPreference)findPreference     (parking.addExt("textParkingName"));
		listParkingTimeout = (ListPreference)findPreference      (parking.addExt("listParkingTimeout"));
		listParkingMusicOnHold = (ListPreference)findPreference  (parking.addExt("listParkingMusicOnHold"));
		listParkingLanguage = (ListPreference)findPreference     (parking.addExt("listParkingLanguage"));
		listParkingDelay = (ListPreference)findPreference        (parking.addExt("listParkingDelay"));
		listParkingDestination = (ListPreference)findPreference  (parking.addExt("listParkingDestination"));
		listParkingFailover = (ListPreference)findPreference     (parking.addExt("listParkingFailover"));
		listParkingVoicemail = (ListPreference)findPreference    (parking.addExt("listParkingVoicemail"));
		listParkingBlfLamps = (ListPreference)findPreference     (parking.addExt("listParkingBlfLamps"));
		
		createFinder(14, parking);
		
		// The failover list is left out of this group because it gets its own listener below.
		textParkingName.setOnPreferenceChangeListener(this);
		listParkingTimeout.setOnPreferenceChangeListener(this);
		listParkingMusicOnHold.setOnPreferenceChangeListener(this);
		listParkingLanguage.setOnPreferenceChangeListener(this);
		listParkingDelay.setOnPreferenceChangeListener(this);
		listParkingDestination.setOnPreferenceChangeListener(this);
		listParkingVoicemail.setOnPreferenceChangeListener(this);
		listParkingBlfLamps.setOnPreferenceChangeListener(this);
		
		listParkingFailover.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// A new value of "Voicemail", in any case, resets the voicemail list to its top
				// entry and puts it back on the screen. Any other value takes the list off the
				// screen.
				if (newValue.toString().equalsIgnoreCase("Voicemail"))
				{
					selectTopEntry(listParkingVoicemail, false);
					getPreferenceScreen().addPreference(listParkingVoicemail);
				}
				else
				{
					getPreferenceScreen().removePreference(listParkingVoicemail);
				}
				// The outer class's handler is called explicitly, so a failover change still goes
				// through the same change handling as the other preferences.
				return ParkingEditorFragment.super.onPreferenceChange(preference, newValue);
			}
		});

		prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// The search uses the name preference's text and the id of whatever parking is on
				// top of the stack when the click happens.
				launchFinder(textParkingName.getText(), "Parking", "Parking", ParkingActivity.stack.peek().id);
				return true;
			}
		});
		
		textParkingName.setSummary(withNone(parking.name));

		// Lists are filled only after every listener is attached. The delay list uses the bounds 0
		// and 10, and the lamp list uses 1 and 10 plus a "<Disabled>" entry.
		fillMinutePreference(listParkingTimeout, parking.timeout, 300, false, "0 Seconds");
		SystemTypes.getInstance().musicOnHold.fillPreference(listParkingMusicOnHold, parking.musicOnHold);
		SystemTypes.getInstance().languages.fillPreference(listParkingLanguage, parking.language);
		fillNumberPreference(listParkingDelay, "second", parking.delay, 0, 10);
		fillNumberPreference(listParkingBlfLamps, "lamp", parking.blfLamps, 1, 10, "<Disabled>");
		SystemTypes.getInstance().voicemails.fillPreference(listParkingVoicemail, parking.voicemail, "-<None>");

		// Only an exact, case-sensitive "parker" is shown as "Parker"; any other stored
		// destination is translated through callAccounts.find. For example, destination "parker"
		// gives account "Parker", which matches the extra "+Parker" entry.
		String account = parking.destination;
		if (account.compareTo("parker") == 0)
			account = "Parker";
		else
			account = SystemTypes.getInstance().callAccounts.find(account);
		SystemTypes.getInstance().callAccounts.fillPreference(listParkingDestination, account, "+Parker", "-All Accounts");
		SystemTypes.getInstance().failOvers.fillPreference(listParkingFailover, parking.failOver);
		
		// The starting visibility comes from the stored failOver matching "vm" in any case. Later
		// changes are handled by the failover listener.
		if (!parking.failOver.equalsIgnoreCase("vm"))
			getPreferenceScreen().removePreference(listParkingVoicemail);
		
		// The write check runs last, after every preference has its listener and value.
		disableWriteIfNeeded(14);
	}
}
