/*
 * Builds the preference screen for editing the callback on top of CallbackActivity.stack. It
 * registers name and number checks with tester, loads callback_preferences, finds each preference
 * by a key passed through the callback's addExt, attaches listeners, and fills the summaries from
 * the callback's current values. The two phone fields report changes through setChangedFlagPhone,
 * while the name and the three timing lists use the fragment's own change handling.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

public class CallbackEditorFragment extends EditorFragment{
	
	private EditTextPreference textCallbackName = null;
	private EditTextPreference textCallbackNumber = null;
	private EditTextPreference textCallbackCallerID = null;
	private ListPreference listCallbackDelay = null;
	private ListPreference listCallbackResponse = null;
	private ListPreference listCallbackDigit = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a restart is pending, the fragment stops after the base setup, so nothing below
		// touches the stack or the preferences.
		if (RestarterActivity.restart)
			return;
		
		Callback cb = CallbackActivity.stack.peek();
		
		// The name is checked for being empty and for clashing with a name in the callbacks
		// collection; the number is only checked for being empty. Both keys go through addExt so
		// they match the preference keys looked up below.
		tester.addNullDuplicateField(SystemTypes.getInstance().callbacks, CallbackActivity.stack.peek(), "Name", cb.addExt("textCallbackName"), "name");
		tester.addNullField(CallbackActivity.stack.peek(), "Number", cb.addExt("textCallbackNumber"));
		
		
        addPreferencesFromResource(R.xml.callback_preferences);
        addExtensions(cb);
        // These lookups need the resource loaded above, because findPreference returns null for a
        // key not yet on the screen.
        textCallbackName = (EditTextPreference) findPreference(cb.addExt("textCallbackName"));
        textCallbackNumber = (EditTextPreference) findPreference(cb.addExt("textCallbackNumber"));
        textCallbackCallerID = (EditTextPreference) findPreference(cb.addExt("textCallbackCallerID"));
        listCallbackDelay = (ListPreference) findPreference(cb.addExt("listCallbackDelay"));
        listCallbackResponse = (ListPreference) findPreference(cb.addExt("listCallbackResponse"));
        listCallbackDigit = (ListPreference) findPreference(cb.addExt("listCallbackDigit"));
        
        createFinder(20, cb);
        
		// listeners
    	textCallbackName.setOnPreferenceChangeListener(this);

        textCallbackCallerID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal) {
				setChangedFlagPhone(preference, newVal.toString());
				return true;
			}
		});        

        textCallbackNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal) {
				setChangedFlagPhone(preference, newVal.toString());
				return true;
			}
		});        
        
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The name is read when the click happens, so the search uses the name currently
				// held by the preference.
				launchFinder(textCallbackName.getText(),
						"Callback", "cb",
						CallbackActivity.stack.peek().id);
				return true;
			}
		});
        
    	listCallbackDelay.setOnPreferenceChangeListener(this);
    	listCallbackResponse.setOnPreferenceChangeListener(this);
    	listCallbackDigit.setOnPreferenceChangeListener(this);

        
        Callback cbe = CallbackActivity.stack.peek();
        
        textCallbackName.setSummary(withNone(cbe.name));
        textCallbackNumber.setSummary(getPhoneSummary(cbe.number));
        textCallbackCallerID.setSummary(getPhoneSummary(cbe.callerID));
    	listCallbackDelay.setSummary(getStringValue(cbe.delay));
    	listCallbackResponse.setSummary(getStringValue(cbe.responseTimeout));
    	listCallbackDigit.setSummary(getStringValue(cbe.digitTimeout));
    	

    	disableWriteIfNeeded(20);
	}	
	
	public String getStringValue(int val)
	{
		return getStringValue(Integer.toString(val));
	}
	
	/**
	 * Appends the unit, pluralised unless the value is exactly "1": "1" gives "1 Second", "0"
	 * gives "0 Seconds" and "15" gives "15 Seconds".
	 */
	public String getStringValue(String val)
	{
		String value = val + " Second";
		if (!val.equals("1"))
			value += "s";
		return value;
	}
}
