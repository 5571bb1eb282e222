/*
 * Builds the preference screen that edits the client on top of ClientActivity.stack. onCreate
 * registers the required fields, inflates the screen, finds each preference by an addExt key and
 * attaches listeners, then starts the prerequisites. prerequisitesMet fills the summaries and
 * lists and adds one row per existing sub-account. preferenceMap ties each sub-account row to its
 * ClientSubAccount; the click watcher uses it to open the row's editor, and deleteObject uses it
 * to remove the row.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.HashMap;

public class ClientEditorFragment extends EditorFragment implements MultipleBase.DeleteListener,
	PrerequisitesListener
{
	private EditTextPreference textClientFirstName = null;
	private EditTextPreference textClientLastName = null;
	private EditTextPreference textClientCompany = null;
	private EditTextPreference textClientAddress = null;
	private EditTextPreference textClientCity = null;
	private EditTextPreference textClientState = null;
	private EditTextPreference textClientZip = null;
	private EditTextPreference textClientPhoneNumber = null;
	private ListPreference listClientCountry = null;
	private EditTextPreference textClientEmail = null;

	private EditTextPreference textClientPassword = null;
	private ListPreference listClientBalanceManagement = null;
	private CheckBoxPreference checkClientActivated = null;
	private Preference prefClientAddSub = null;
	
	private PreferenceCategory groupClientSub = null;
	
	/**
	 * Keys are the row Preference objects themselves, so a lookup only works with the same
	 * instance that was stored.
	 */
	protected HashMap<Preference, ClientSubAccount> preferenceMap = new HashMap<Preference, ClientSubAccount> ();
	/**
	 * Filled in prerequisitesMet with the id of every sub-account whose resellerClient is above 0;
	 * every value stored is true.
	 */
	public HashMap<Integer, Boolean> connections = new HashMap<Integer, Boolean> ();
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		if (RestarterActivity.restart) return;
		
		Client client = ClientActivity.stack.peek ();
	
		// Registers the four required fields by label and addExt key for the base class's
		// empty-field check.
		tester.addNullField (ClientActivity.stack.peek (), "First Name", client.addExt("textClientFirstName"));
		tester.addNullField (ClientActivity.stack.peek (), "Email", client.addExt("textClientEmail"));
		tester.addNullField (ClientActivity.stack.peek (), "Password", client.addExt("textClientPassword"));
		tester.addNullField (ClientActivity.stack.peek (), "Phone Number", client.addExt("textClientPhoneNumber"));

		addPreferencesFromResource (R.xml.client_preferences);
		
		// The findPreference lookups below use addExt keys and run after the resource is inflated
		// and addExtensions(client) has run.
		addExtensions (client);
		
		createFinder (31, client);

		textClientFirstName = (EditTextPreference)findPreference(client.addExt("textClientFirstName"));
		textClientLastName = (EditTextPreference)findPreference(client.addExt("textClientLastName"));
		textClientCompany = (EditTextPreference)findPreference(client.addExt("textClientCompany"));
		textClientAddress = (EditTextPreference)findPreference(client.addExt("textClientAddress"));
		textClientCity = (EditTextPreference)findPreference(client.addExt("textClientCity"));
		textClientState = (EditTextPreference)findPreference(client.addExt("textClientState"));
		listClientCountry = (ListPreference)findPreference(client.addExt("listClientCountry"));
		textClientZip = (EditTextPreference)findPreference(client.addExt("textClientZip"));
		textClientPhoneNumber = (EditTextPreference)findPreference(client.addExt("textClientPhoneNumber"));
		textClientEmail = (EditTextPreference)findPreference(client.addExt("textClientEmail"));
		
		textClientPassword = (EditTextPreference)findPreference(client.addExt("textClientPassword"));
		listClientBalanceManagement = (ListPreference)findPreference(client.addExt("listClientBalanceManagement"));
		checkClientActivated = (CheckBoxPreference)findPreference(client.addExt("checkClientActivated"));
		
		prefClientAddSub = findPreference(client.addExt("prefClientAddSub"));
		groupClientSub = (PreferenceCategory)findPreference(client.addExt("groupClientSub"));
		
		// These fields use the fragment's own change handler; the activated checkbox and the phone
		// number get their own listeners below.
		textClientFirstName.setOnPreferenceChangeListener (this);
		textClientLastName.setOnPreferenceChangeListener (this);
		textClientCompany.setOnPreferenceChangeListener (this);
		textClientAddress.setOnPreferenceChangeListener (this);
		textClientCity.setOnPreferenceChangeListener (this);
		textClientState.setOnPreferenceChangeListener (this);
		listClientCountry.setOnPreferenceChangeListener (this);
		textClientZip.setOnPreferenceChangeListener (this);
		textClientEmail.setOnPreferenceChangeListener (this);
		
		textClientPassword.setOnPreferenceChangeListener (this);
		
		listClientBalanceManagement.setOnPreferenceChangeListener (this);
		checkClientActivated.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener ()
		{
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				setChangedState (true);

				// An unchecked box arrives as "false". That case shows the caution alert once and
				// keeps the text with a "Remember: " prefix in warning; checking the box clears
				// warning.
				String check = newValue.toString ();

				if (check.equals ("false"))
				{
					warning = "A newly-created inactive Client will NOT be visible through the API, and thus will " +
						"ONLY show up on the VoIP.ms web management page. Only once it is made LIVE there will " +
						"it show up here.";
					
					Alerts.ok (warning, "Caution", getActivity ());
					
					warning = "Remember: " + warning;
				}
				else warning = "";

				return true;
			}
		});
		
		textClientPhoneNumber.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener ()
		{
			public boolean onPreferenceChange (Preference preference, Object newValue)
			{
				setChangedFlagPhone (preference, newValue.toString ());

				return true;
			}
		});
		
		prefClientAddSub.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
		    public boolean onPreferenceClick (Preference clicked)
		    {
				// The new sub-account is added to the client's list right away and gets a
				// placeholder row titled "Response". Its row is registered in preferenceMap before
				// addNewSubElement places it in the group.
				ClientSubAccount entry = new ClientSubAccount (true);
				
		    	ClientActivity.stack.peek ().subAccounts.add (entry);
		    	
				Preference target = new Preference (getActivity ());
					
				addClickWatcher (target);

				target.setTitle ("Response");
				target.setSummary ("");
					
				preferenceMap.put (target, entry);

				addNewSubElement (target, groupClientSub, true);
		    			
		    	return true;
		    }
		});

		prefFindUsage.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
			public boolean onPreferenceClick (Preference preference)
			{
				launchFinder (ClientActivity.stack.peek ().fullName (), "Client", "client", ClientActivity.stack.peek ().id);
			
				return true;
			}
		});

		disableWriteIfNeeded (31);
		
		// The spinner shown next is hidden in prerequisitesMet once the lookup collections are
		// ready.
		ClientActivity.executePrerequisites (this, false);
		
		busy.showSpinner (true);
	}
	
	private void addClickWatcher (Preference target)
	{
		target.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener ()
		{
		    public boolean onPreferenceClick (Preference preference)
		    {
		    	try
		    	{
			    	// Existing entries reset smoothScrollPosition to -1, and new ones keep it.
			    	// setValues hands the group, the row, this fragment twice and the entry to the
			    	// sub-entry screen before it starts. Any exception is caught, and the click
			    	// always returns false.
			    	ClientSubAccount entry = preferenceMap.get (preference);

			    	if (!entry.newPiece) smoothScrollPosition = -1;
			    	
					if (entry != null)
					{
						MultipleActivityBase.setValues (groupClientSub, preference, 
								ClientEditorFragment.this, ClientEditorFragment.this, entry.newPiece, entry);
			    	
		    			Intent i = new Intent (OS.appContext, ClientSubEntryActivity.class);
		    			getActivity ().startActivity (i);
	    	
		    			OS.enterAnimation (getActivity ());
					}
		    	}
		    	catch (Exception ex)
		    	{ 		    		
		    	}

		    	return false;
		    }
		});
	}
	
	public void prerequisitesMet (boolean success)
	{
		Client client = ClientActivity.stack.peek ();
		
		textClientFirstName.setSummary (withNone (client.firstName));
		textClientLastName.setSummary (withNone (client.lastName));
		textClientCompany.setSummary (withNone (client.company));
		textClientAddress.setSummary (withNone (client.address));
		textClientCity.setSummary (withNone (client.city));
		textClientState.setSummary (withNone (client.state));
		textClientZip.setSummary (withNone (client.zip));
		textClientPhoneNumber.setSummary (withNone (client.number.getNumber ()));
		textClientEmail.setSummary (withNone (client.email));
		
		textClientPassword.setSummary (withNone (client.password));
		SystemTypes.getInstance ().balanceManagement.fillPreference 
			(listClientBalanceManagement, client.balanceManagement);
		SystemTypes.getInstance ().countries.fillPreference 
			(listClientCountry, SystemTypes.getInstance ().countries.find (client.country));
	
		// A saved client (id above 0) loses the activated checkbox and gets one row per
		// sub-account it already has. A new client keeps the checkbox and has it checked.
		if (client.id > 0)
		{
			getPreferenceScreen ().removePreference (checkClientActivated);

			for (int j = 0; j < ClientActivity.stack.peek ().subAccounts.size (); j++)
			{
				Preference target = new Preference (getActivity ());
				
				addClickWatcher (target);

				ClientSubAccount entry = ClientActivity.stack.peek ().subAccounts.get (j);
				
				target.setTitle ("Client Sub Account");
				target.setSummary (entry.subAccountName);
				
				preferenceMap.put (target, entry);

				addExistingSubElement (target, groupClientSub);
			}
		}
		else checkClientActivated.setChecked (true);

		// Scans every known sub-account, not only this client's.
		for (int i = 0; i < SystemTypes.getInstance ().subAccounts.size (); i++)
		{
			SubAccount subAccount = SystemTypes.getInstance ().subAccounts.getSubAccount (i);
			
			if (subAccount.resellerClient > 0) connections.put (subAccount.id, true);
		}
		
		busy.showSpinner (false);
	}

	/**
	 * Drops the entry from the client, the map and the group. Only entries whose notSynchronized is
	 * false mark members as changed and show the checkmark.
	 */
	public void deleteObject (Preference preference, boolean redraw)
	{
		ClientSubAccount entry = preferenceMap.get (preference);
		
		ClientActivity.stack.peek ().subAccounts.remove (entry);
		preferenceMap.remove (preference);
		
		groupClientSub.removePreference (preference);
		
		// Entries with notSynchronized set, and rows missing from the map, are removed without
		// marking the members as changed.
		if ((entry != null) && !entry.notSynchronized)
		{
			membersChanged = true;
			showCheckmark ();
		}
	}
}
