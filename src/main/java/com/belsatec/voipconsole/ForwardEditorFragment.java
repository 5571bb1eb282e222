/*
 * Preference screen for the name, number and caller ID override of the forward on top of
 * ForwardActivity's stack. It registers the name as required and unique among forwards and the
 * number as required, then loads the XML layout. It finds the three fields through the forward's
 * addExt keys and attaches change listeners. The find-usage entry searches by the name currently
 * typed, and summaries show the stored values. Type code 19 ties the usage finder and write check
 * to forwards.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

public class ForwardEditorFragment extends EditorFragment {
	
	private EditTextPreference textForwardName = null;
	private EditTextPreference textForwardNumber = null;
	private EditTextPreference textForwardOverride = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);

    if (RestarterActivity.restart)
    	  return;

	  Forward forward = ForwardActivity.stack.peek();
	  
	  // The name must be non-empty and must not match the name of another forward in the
	  // collection.
	  tester.addNullDuplicateField(SystemTypes.getInstance().forwards, ForwardActivity.stack.peek(), "Name", forward.addExt("textForwardName"), "name");	  
	  tester.addNullField(ForwardActivity.stack.peek(), "Number", forward.addExt("textForwardNumber"));

	  addPreferencesFromResource(R.xml.forward_preferences);
	  
	  addExtensions(forward);

	  textForwardName = (EditTextPreference) findPreference(forward.addExt("textForwardName"));
	  textForwardNumber = (EditTextPreference) findPreference(forward.addExt("textForwardNumber"));
	  textForwardOverride = (EditTextPreference) findPreference(forward.addExt("textForwardOverride"));
	  
	  createFinder(19, forward);
	  
	  // The fragment itself handles name changes, which triggers the validation tests.
	  textForwardName.setOnPreferenceChangeListener(this); // will trigger validation test...

	  textForwardNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
	  {

		@Override
		public boolean onPreferenceChange(Preference arg0, Object arg1) {
			// The number and override fields share the same phone-aware change handling.
			setChangedFlagPhone(arg0, arg1.toString());
			
			return true;
		}		  
	  });

	  textForwardOverride.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
	  {

		@Override
		public boolean onPreferenceChange(Preference arg0, Object arg1) {
			setChangedFlagPhone(arg0, arg1.toString());

			return true;
		}		  
	  });
	  
	  prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	  {
		 
		  @Override
		  public boolean onPreferenceClick(Preference arg0) 
		  {
			  // Uses the name as currently edited, not the saved one.
			  launchFinder(textForwardName.getText(), "Call Forwarding", "fwd", ForwardActivity.stack.peek().id);
			  return true;
		  }
	  });

	  textForwardName.setSummary(withNone(forward.name));
	  textForwardNumber.setSummary(withNone(forward.number.getNumber()));
	  // The override gets the phone summary format, while name and number show withNone.
	  textForwardOverride.setSummary(getPhoneSummary(forward.override));
	  
	  disableWriteIfNeeded(19);
	}
}
