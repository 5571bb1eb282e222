/*
 * Editor page for one IPRestriction, with an address field, a mask field and a remove action.
 * Listeners write accepted values straight into the restriction. assignValuesToControls copies the
 * restriction into the fields, and updateOurselves copies the fields into the preferences editor.
 * The constructor snapshots the restriction for resetValues, and a delete goes through askDelete
 * to the given DeleteListener.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

public class IPRestrictionFragment extends MultipleBase {

    private IPRestriction restriction;

    private EditTextPreference textIPAddress = null;
    private EditTextPreference textMask = null;
    private IPRestriction originalRestriction = null;
    private Preference prefIPDelete = null;

    public IPRestrictionFragment(PreferenceCategory category, Preference pref, EditorFragment editorFragment, DeleteListener listener, IPRestriction edit, boolean newPiece) {
        super(category, pref, editorFragment, listener, newPiece);
        restriction = edit;
        originalRestriction = new IPRestriction(edit);
    }

    protected void initialize() {

        super.initialize();

        textIPAddress = getNewText("IP Address", "textIPAddress", InputType.TYPE_CLASS_PHONE);
        textMask = getNewText("Net Mask", "textMask", InputType.TYPE_CLASS_NUMBER);
        getNewCategory("Options");
        prefIPDelete = getNewPreference("Remove this IP Restriction", "prefIPDelete");

        textIPAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String s = newValue.toString();
                pref.setSummary(s);
                // The address is stored as typed, and getTitle and toString read it back from the
                // summary set here.
                restriction.ipAddress = s;
                updateOurselves();
                return true;
            }
        });

        textMask.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String mask = newValue.toString();
                int i;
                try {
                    // Text that does not parse, an empty field included, becomes -1 and is
                    // rejected, so the way to clear a mask is to enter 0.
                    i = Integer.parseInt(mask);
                }
                catch (Exception e) {
                    i = -1;
                }
                if ((i < 0) || (i > 32)) {
                    showError("Net Mask must be between 0 and 32");
                    // Returning false keeps the old mask in both the field and the restriction.
                    return false;
                }
                // A mask of 0 means no mask
                if (i == 0) {
                    mask = "";
                    textMask.setText(mask);
                }
                pref.setSummary(EditorFragment.withNone(mask));
                restriction.mask = mask;
                updateOurselves();
                return true;
            }
        });

        prefIPDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                askDelete("IP Restriction");
                return true;
            }
        });

        beginDialog();

    }

    protected String getTitle() {
        return textIPAddress.getSummary().toString();
    }

    protected String getSummary() {
        // A blank mask summary shows as "<None>" in the row.
        if (textMask.getSummary().toString().trim().isEmpty()) {
            return "Net Mask: <None>";
        } else {
            return "Net Mask: " + textMask.getSummary().toString();
        }
    }

    /**
     * Both fields show the restriction's values, and the mask summary goes through withNone just
     * as it does in the mask listener.
     */
    protected void assignValuesToControls(SharedPreferences.Editor editor) {
        textIPAddress.setText(restriction.ipAddress);
        textIPAddress.setSummary(restriction.ipAddress);
        textMask.setText(restriction.mask);
        textMask.setSummary(EditorFragment.withNone(restriction.mask));
    }
    /**
     * Saves the field texts under the same keys the fields were created with.
     */
    protected void updateOurselves(SharedPreferences.Editor editor) {
        editor.putString("textIPAddress", textIPAddress.getText());
        editor.putString("textMask", textMask.getText());
    }

    protected void updateParentCommit(SharedPreferences sharedPrefs) {
        restriction.newPiece = false;
    }

    public String toString() {
        // The mask test reads the restriction, but the text comes from the two summaries, giving
        // either the address alone or address/mask.
        if (restriction.mask == null || restriction.mask.trim().isEmpty()) return textIPAddress.getSummary().toString();
        return textIPAddress.getSummary().toString() + "/" + textMask.getSummary().toString();
    }

    protected void resetValues() {
        restriction.copy(originalRestriction);
        super.resetValues();
    }

}
