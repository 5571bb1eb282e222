/*
 * Builds the IVR editing screen: fixed preferences for name, recording, timeout, language and
 * voicemail setup, plus one row per response in a group. preferenceMap ties each row to its
 * Response, and tapping, deleting and validation all depend on it. The list choices and existing
 * response rows are filled only in prerequisitesMet, once the prerequisite collections have
 * loaded. Adding or deleting a row changes the IVR's working response list at once; a save or
 * cancel then keeps or discards those changes.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.HashMap;

public class IVREditorFragment extends EditorFragment implements PrerequisitesListener, MultipleBase.DeleteListener 
{
	private EditTextPreference textIVRName = null;
	private ListPreference listIVRRecording = null;
	private ListPreference listIVRTimeout = null;
	private ListPreference listIVRLanguage = null;
	private ListPreference listIVRVoicemail = null;
	private PreferenceCategory groupIVRResponses = null;
	
	private Preference prefIVRAdd  = null;

	protected HashMap<Preference, Response> preferenceMap = new HashMap<Preference, Response>();
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		captureLongPress = true;
		
		super.onCreate(savedInstanceState);
		
		if (RestarterActivity.restart)
			return;
		
		IVR ivr = IVRActivity.stack.peek();

		// Registers a required, duplicate-checked name field against the IVR collection.
		tester.addNullDuplicateField(SystemTypes.getInstance().ivrs, IVRActivity.stack.peek(), "Name", ivr.addExt("textIVRName"), "name");

		addPreferencesFromResource(R.xml.ivr_preferences);

		addExtensions(ivr);

		// get references of prefs       
		textIVRName = (EditTextPreference) findPreference(ivr.addExt("textIVRName"));
		listIVRRecording = (ListPreference) findPreference(ivr.addExt("listIVRRecording"));
		listIVRTimeout = (ListPreference) findPreference(ivr.addExt("listIVRTimeout"));
		listIVRLanguage = (ListPreference) findPreference(ivr.addExt("listIVRLanguage"));
		listIVRVoicemail = (ListPreference) findPreference(ivr.addExt("listIVRVoicemail"));
		groupIVRResponses = (PreferenceCategory) findPreference(ivr.addExt("groupIVRResponses"));
		
		prefIVRAdd =  findPreference(ivr.addExt("prefIVRAdd"));

		createFinder(25, ivr);

		textIVRName.setOnPreferenceChangeListener(this);
		listIVRTimeout.setOnPreferenceChangeListener(this);
		listIVRLanguage.setOnPreferenceChangeListener(this);
		listIVRVoicemail.setOnPreferenceChangeListener(this);

		// The recording list is handled by recordingType rather than this fragment's change
		// listener.
		recordingType(listIVRRecording);

		prefIVRAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
        	@Override
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		// The response joins the working list immediately, so cancelling depends on
        		// resetValues to remove it.
        		Response response = new Response(true);
        		
        		IVRActivity.stack.peek().responses.add(response);

        		Preference pref  = new Preference(getActivity());
        		
        		addClickWatcher(pref);
        		
        		pref.setTitle("Response");
        		pref.setSummary("");
        		
        		preferenceMap.put(pref, response);

        		addNewSubElement(pref, groupIVRResponses, true);

        		return true;
        	}
        });
        
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
        	@Override
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		launchFinder(textIVRName.getText(), "IVR", "ivr", IVRActivity.stack.peek().id);
        		return true;
        	}
        });
        
        textIVRName.setSummary(withNone(ivr.name));

        // 25 is the same element type that IVRActivity uses.
        disableWriteIfNeeded(25);
        
        // Without forcing, the collections are loaded only as needed; prerequisitesMet then fills
        // the screen.
        IVRActivity.executePrerequisites(this, false);
	}
	
    private void addClickWatcher(Preference pref)
    {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
        	@Override
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		try
        		{
        			// The tapped row's Response and this fragment are passed to
        			// MultipleActivityBase.setValues before IVRResponseActivity opens. Any
        			// exception is swallowed, and the click always returns false.
        			Response thisResponse = preferenceMap.get(preference);
        			
        			if (!thisResponse.newPiece)
        				smoothScrollPosition = -1;
        			
	        		if (thisResponse != null)
	        		{
	        			MultipleActivityBase.setValues(groupIVRResponses, preference, IVREditorFragment.this, IVREditorFragment.this, thisResponse.newPiece, thisResponse);
	
		        		Intent intent = new Intent(OS.appContext, IVRResponseActivity.class);
						
						getActivity().startActivity(intent);
						OS.enterAnimation(getActivity());
	        		}
        		}
        		catch (Exception e)
        		{
        			
        		}

        		return false;
        	}
        });
    	
    }
	
	@Override
	public void prerequisitesMet(boolean success)
	{
		IVR ivr = IVRActivity.stack.peek();
		
		// With no IVR on the stack, nothing is filled and the spinner stays.
		if (ivr == null)
			return;
		
		fillRecordings(listIVRRecording, String.valueOf(ivr.recording), new String[] {"+<Make New Recording>"});
		// Offers timeouts from 1 to 10 seconds, with the IVR's current value selected.
		fillNumberPreference(listIVRTimeout, "second", ivr.timeout, 1, 10);
		SystemTypes.getInstance().languages.fillPreference(listIVRLanguage, ivr.language, new String[] {});
		SystemTypes.getInstance().vmSetups.fillPreference(listIVRVoicemail, ivr.voicemailSetup, new String[] {});

		for (int i = 0; i < ivr.responses.size(); i++)
		{
			Preference pref  = new Preference(getActivity());
			addClickWatcher(pref);
			
			Response response = ivr.responses.get(i);
			
			pref.setSummary("Test Summary");

			// Types "t" and "i" get fixed titles; any other type shows its digits, so digits 3
			// gives "Response: 3".
			if (response.type.equalsIgnoreCase("t"))
				pref.setTitle("Response: Timeout");
			else if (response.type.equalsIgnoreCase("i"))
				pref.setTitle("Response: Invalid");
			else
				pref.setTitle("Response: " + (response.digits));

			// Replaces the placeholder summary with the routing's display name.
			pref.setSummary(SystemTypes.getInstance().types.getRoutingName(response.routing));

			preferenceMap.put(pref, response);

			addExistingSubElement(pref, groupIVRResponses);
		}
		
		busy.showSpinner(false);
	}
	
	@Override
	public void deleteObject(Preference preference, boolean redraw)
	{
		// A row missing from the map gives a null response: nothing is removed from the list, and
		// the IVR is not marked as changed.
		Response response = preferenceMap.get(preference);
		IVRActivity.stack.peek().responses.remove(response);
		preferenceMap.remove(preference);
		
		groupIVRResponses.removePreference(preference);
		
		// Removing a response flagged notSynchronized does not mark the IVR as changed. Other
		// removals do, and they show the save checkmark.
		if (response != null && !response.notSynchronized)
		{
			membersChanged = true;
			showCheckmark();
		}
	}
	
	@Override
	public boolean confirmValidity()
	{
		// Counts the rows in the map, which covers both existing rows and rows added in this
		// session.
		if (preferenceMap.size() == 0)
		{
			showError("You must include at least one Response");
			return false;
		}
		
		return super.confirmValidity();
	}
	
}
