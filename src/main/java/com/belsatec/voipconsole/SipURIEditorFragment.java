/*
 * Preference screen for the SIP URI on top of SipURIActivity.stack. It registers null and
 * duplicate checks for name and address, finds the two text preferences by their addExt keys,
 * shows their current values as summaries, and hooks the find-usage entry.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * This class does the manipulation of the GUI screen for
 * the Sip URI editor screen.
 */
public class SipURIEditorFragment extends EditorFragment {

    private EditTextPreference textSIPURIName = null;
    private EditTextPreference textSIPURIAddress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RestarterActivity.restart) return;
        SipURI o = SipURIActivity.stack.peek();
        // Name and address are checked against the whole URI collection, so duplicates are
        // reported before saving.
        tester.addNullDuplicateField(SystemTypes.getInstance().uris, SipURIActivity.stack.peek(), "Name", o.addExt("textSIPURIName"), "name");
        tester.addNullDuplicateField(SystemTypes.getInstance().uris, SipURIActivity.stack.peek(), "Address", o.addExt("textSIPURIAddress"), "address");
        addPreferencesFromResource(R.xml.sip_uri_preferences);
        // Runs before findPreference, which looks up keys built by addExt.
        addExtensions(o);
        textSIPURIName = (EditTextPreference) findPreference(o.addExt("textSIPURIName"));
        textSIPURIAddress = (EditTextPreference) findPreference(o.addExt("textSIPURIAddress"));
        // Type 27 matches the element type SipURIActivity uses.
        createFinder(27, o);
        // On change handling.
        textSIPURIName.setOnPreferenceChangeListener(this);
        textSIPURIAddress.setOnPreferenceChangeListener(this);
        textSIPURIName.setSummary(withNone(o.name));
        textSIPURIAddress.setSummary(withNone(o.address));
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Searches with the name currently typed, not the saved one.
                launchFinder(textSIPURIName.getText(), "SIP URI", "sip", SipURIActivity.stack.peek().id);
                return true;
            }
        });
        disableWriteIfNeeded(27);
    }

}
