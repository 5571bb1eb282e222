package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

public class DISAEditorFragment extends EditorFragment {
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    if (RestarterActivity.restart) return;

    // currentDISA must be set by DISAActivity before this fragment is created.
    DISA d = DISAActivity.currentDISA;

    // The name must be non-empty and unique within the disas collection. The PIN must be non-empty
    // and 4 characters long. Keys get this DISA's extension through addExt.
    tester.addNullDuplicateField(SystemTypes.getInstance().disas, DISAActivity.currentDISA, "Name", d.addExt("textDISAName"), "name");
    tester.addNullField(DISAActivity.currentDISA, "PIN", d.addExt("textDISAPin")).setRequiredSize(4);


    // load the preferences from a resource file
    addPreferencesFromResource(R.xml.disa_preferences);


    // add the preference extensions for this disa
    addExtensions(d);


    // associate variables with the screen interface
    textDISAName = (EditTextPreference)findPreference(d.addExt("textDISAName"));
    textDISAPin = (EditTextPreference)findPreference(d.addExt("textDISAPin"));
    listDISATimeout = (ListPreference)findPreference(d.addExt("listDISATimeout"));
    textDISACallerID = (EditTextPreference)findPreference(d.addExt("textDISACallerID"));


    // create an object finder
    createFinder(21, d);


    // set the change listeners
    textDISAName.setOnPreferenceChangeListener(this);
    textDISAPin.setOnPreferenceChangeListener(this);
    listDISATimeout.setOnPreferenceChangeListener(this);
    // The caller ID uses the phone-specific change flag instead of the plain listener used for the
    // other fields.
    textDISACallerID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference pf, Object newValue) {
        setChangedFlagPhone(textDISACallerID, newValue.toString());
        return true;
      }
    });


    // check to see if this disa is being used
    prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pf) {
        // Searches using the name currently on screen, which may be unsaved, together with the
        // stored ID.
        launchFinder(textDISAName.getText(), "DISA", "disa", DISAActivity.currentDISA.id);
        return true;
      }
    });


    // load the disa data into the screen
    // set the disa's name and pin
    textDISAName.setText(withNone(d.name));
    textDISAName.setSummary(withNone(d.name));


    textDISAPin.setText(withNone(d.pin));
    textDISAPin.setSummary(withNone(d.pin));


    // set the callerID
    textDISACallerID.setText(d.callerID.getNumber());
    // The text holds the editable number, while the summary shows the phone summary form.
    textDISACallerID.setSummary(getPhoneSummary(d.callerID));


    // load the timeout
    fillNumberPreference(listDISATimeout, "second", d.timeout, 1, 10);


    // disable the save button if this user cannot write to this settings panel
    disableWriteIfNeeded(21);
  }








  private EditTextPreference textDISAName = null;
  private EditTextPreference textDISAPin = null;
  private ListPreference listDISATimeout = null;
  private EditTextPreference textDISACallerID = null;








  @Override
  protected void readAllValues() {
    DISA disa = DISAActivity.currentDISA;


    // read the values from the screen into the disa class
    disa.name = textDISAName.getText();
    disa.pin = textDISAPin.getText();
    disa.callerID = new PhoneNumber(textDISACallerID.getText());


    // Converts the chosen list entry, from 1 to 10 seconds, back into an integer timeout.
    disa.timeout = activity.parseTimeList(listDISATimeout.getValue());


    // The base class is called only after every field has been copied into the DISA.
    super.readAllValues();
  }
}
