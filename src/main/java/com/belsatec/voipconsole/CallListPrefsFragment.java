/*
 * Builds the filter screen for either the call list or the call-recordings list from one
 * preference resource, and keeps its controls and summaries in step with stored preferences.
 * onCreate inflates the screen and finds each control. It attaches change listeners that update
 * summaries and call showCheckmark, then shows a spinner and asks CallListActivity for
 * prerequisites. prerequisitesMet fills the lists, records the starting date range and hides the
 * spinner. setRecordings picks the mode by removing the controls of the other mode, and the
 * recordings flag it stores steers prerequisitesMet, the saved-search listener and
 * confirmValidity.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Implements PrerequisitesListener for the prerequisitesMet callback and NamesPostProcess for the
 * name rewriting in outputProcess and inputProcess; every control field below stays null until
 * onCreate finds it.
 */
public class CallListPrefsFragment extends EditorFragment implements
        PrerequisitesListener, NamesPostProcess {
    private EditTextPreference textCallsSearch = null;
    private EditTextPreference textCallsRecordSearch = null;
    private DatePreference dateCallsFrom = null;
    private DatePreference dateCallsTo = null;
    private DatePreference dateRecordCallsFrom = null;
    private DatePreference dateRecordCallsTo = null;
    private ListPreference listCallsType = null;
    private ListPreference listCallsBilling = null;
    private ListPreference listCallsAccount = null;
    private ListPreference listCallsNameID = null;
    private ListPreference listCallsSavedSearch = null;
    private CheckBoxPreference checkAutoListened = null;
    private CheckBoxPreference checkCallsRecorded = null;
    private CheckBoxPreference checkCallsTranscription = null;
    private CheckBoxPreference checkCallsAnswered = null;
    private CheckBoxPreference checkCallsNoAnswer = null;
    private CheckBoxPreference checkCallsBusy = null;
    private CheckBoxPreference checkCallsFailed = null;
    private CheckBoxPreference checkCallsInternal = null;
    private CheckBoxPreference checkCallsHidden = null;
    private PreferenceCategory catSearch = null;
    private PreferenceCategory catContentSpecs = null;
    private PreferenceCategory catItemsDisplay = null;
    private PreferenceCategory catDateRange = null;
    private PreferenceCategory catDateRangeRecordings = null;

    /**
     * Start and end of the date range in milliseconds, captured in prerequisitesMet from whichever
     * date pair the mode uses; confirmValidity writes them back when the free-version span check
     * fails.
     */
    private long originalFrom = 0;
    private long originalTo = 0;
    /**
     * Shared-preference key whose stored text becomes the search summary in prerequisitesMet;
     * setRecordings switches it to the recordings key.
     */
    private String keySearch = "textCallsSearch";

    /**
     * True when the screen filters call recordings; the saved-search listener, prerequisitesMet
     * and confirmValidity read it to choose which search box and date pair to use.
     */
    private boolean recordings = false;

    /**
     * Must run after onCreate, since it removes the categories and search boxes found there, and
     * before prerequisitesMet, which reads recordings and keySearch. Recording mode drops the
     * content, display and call-date categories and the call search box; call mode drops the
     * recordings date category and the recordings search box. Nothing removed here is ever added
     * back.
     */
    public void setRecordings(boolean recordings){
        this.recordings = recordings;
        if (recordings) {
            getPreferenceScreen().removePreference(catContentSpecs);
            getPreferenceScreen().removePreference(catItemsDisplay);
            getPreferenceScreen().removePreference(catDateRange);
            catSearch.removePreference(textCallsSearch);
            keySearch = "textCallsRecordSearch";
        }
        else {
            getPreferenceScreen().removePreference(catDateRangeRecordings);
            getPreferenceScreen().removePreference(textCallsRecordSearch);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the restart flag set nothing is inflated, every control field stays null and no
        // prerequisites are requested.
        if (RestarterActivity.restart) return;

        addPreferencesFromResource(R.xml.call_list_preferences);
        // Registers the keys of six call-type check boxes with tester under the label "Call Type".
        tester.addCheckField(null, "Call Type", "checkCallsAnswered", "checkCallsNoAnswer",
                "checkCallsBusy", "checkCallsFailed", "checkCallsRecorded", "checkCallsTranscription");

        // Each cast assumes the resource declares that key with that preference type; a missing
        // key leaves the field null, and the listener setup below then throws.
        textCallsSearch = (EditTextPreference) findPreference("textCallsSearch");
        textCallsRecordSearch = (EditTextPreference) findPreference("textCallsRecordSearch");
        dateCallsFrom = (DatePreference) findPreference("dateCallsFrom");
        dateCallsTo = (DatePreference) findPreference("dateCallsTo");
        dateRecordCallsFrom = (DatePreference) findPreference("dateCallsRecordFrom");
        dateRecordCallsTo = (DatePreference) findPreference("dateCallsRecordTo");
        listCallsType = (ListPreference) findPreference("listCallsType");
        listCallsBilling = (ListPreference) findPreference("listCallsBilling");
        listCallsAccount = (ListPreference) findPreference("listCallsAccount");
        listCallsNameID = (ListPreference) findPreference("listCallsNameID");
        listCallsSavedSearch = (ListPreference) findPreference("listCallsSavedSearch");
        checkAutoListened = (CheckBoxPreference) findPreference("checkAutoListened");
        checkCallsRecorded = (CheckBoxPreference) findPreference("checkCallsRecorded");
        checkCallsTranscription = (CheckBoxPreference) findPreference("checkCallsTranscription");
        checkCallsAnswered = (CheckBoxPreference) findPreference("checkCallsAnswered");
        checkCallsNoAnswer = (CheckBoxPreference) findPreference("checkCallsNoAnswer");
        checkCallsBusy = (CheckBoxPreference) findPreference("checkCallsBusy");
        checkCallsFailed = (CheckBoxPreference) findPreference("checkCallsFailed");
        checkCallsInternal = (CheckBoxPreference) findPreference("checkCallsInternal");
        checkCallsHidden = (CheckBoxPreference) findPreference("checkCallsHidden");
        catSearch = (PreferenceCategory)findPreference("catSearch");
        catContentSpecs = (PreferenceCategory)findPreference("catContentSpecs");
        catItemsDisplay = (PreferenceCategory)findPreference("catItemsDisplay");
        catDateRange = (PreferenceCategory)findPreference("catDateRange");
        catDateRangeRecordings = (PreferenceCategory)findPreference("catDateRangeRecordings");

        textCallsSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The summary is compared with the raw new text, so entering the same text again
                // leaves the summary alone and shows no checkmark.
                if (!textCallsSearch.getSummary().equals(newValue.toString())) {
                    textCallsSearch.setSummary(withNone(newValue.toString()));
                    showCheckmark();
                }
                return true;
            }
        });

        textCallsRecordSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                if (!textCallsRecordSearch.getSummary().equals(newValue.toString())) {
                    textCallsRecordSearch.setSummary(withNone(newValue.toString()));
                    showCheckmark();
                }
                return true;
            }
        });

        dateCallsFrom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // setChangedFlag gets the new date as text. The TODateChanged flag is then written
                // with commit, which saves synchronously before the listener returns, and
                // returning true lets the date preference store the value.
                setChangedFlag(preference, newValue.toString());
                PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putBoolean("TODateChanged", true).commit(); //set date change flag
                return true;
            }
        });

        dateRecordCallsFrom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                setChangedFlag(preference, newValue.toString());
                PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putBoolean("TODateChanged", true).commit(); //set date change flag
                return true;
            }
        });

        dateCallsTo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                setChangedFlag(preference, newValue.toString());
                PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putBoolean("TODateChanged", true).commit(); //set date change flag
                return true;
            }
        });

        dateRecordCallsTo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                setChangedFlag(preference, newValue.toString());
                PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putBoolean("TODateChanged", true).commit(); //set date change flag
                return true;
            }
        });

        listCallsType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The summary shows the raw new value string, and returning true lets the
                // ListPreference persist it.
                preference.setSummary(newValue.toString());
                showCheckmark();
                return true;
            }
        });

        listCallsBilling.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                preference.setSummary(newValue.toString());
                showCheckmark();
                return true;
            }
        });

        listCallsAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                preference.setSummary(newValue.toString());
                showCheckmark();
                return true;
            }
        });

        listCallsNameID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                preference.setSummary(newValue.toString());
                showCheckmark();
                return true;
            }
        });

        listCallsSavedSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                String search = newValue.toString();
                // The "[None]" entry, added when prerequisitesMet fills this list, empties the
                // active search box instead of looking up a saved search.
                if (search.equalsIgnoreCase("[None]")) {
                    if (recordings) {
                        textCallsRecordSearch.setText("");
                        textCallsRecordSearch.setSummary(withNone(""));
                    }
                    else {
                        textCallsSearch.setText("");
                        textCallsSearch.setSummary(withNone(""));
                    }
                } else {
                    // An unknown name yields null and leaves searchString empty, so the search box
                    // is cleared just as for "[None]".
                    SavedSearch savedSearch = (SavedSearch) SystemTypes.getInstance().searches.getObjectByName(search);
                    String searchString = "";
                    if (savedSearch != null) {
                        searchString = savedSearch.searchString;
                    }
                    if (recordings) {
                        textCallsRecordSearch.setText(searchString);
                        textCallsRecordSearch.setSummary(withNone(searchString));
                    } else {
                        textCallsSearch.setText(searchString);
                        textCallsSearch.setSummary(withNone(searchString));
                    }
                }
                // The picker acts as a one-shot action: its value is reset to empty, and returning
                // false stops the framework from storing the chosen name. Only the search text
                // copied by setText above stays saved.
                listCallsSavedSearch.setValue("");
                showCheckmark();
                return false;
            }
        });

        checkAutoListened.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Check boxes only flag the edit; returning true lets each one persist its new
                // state.
                showCheckmark();
                return true;
            }
        });

        checkCallsRecorded.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsTranscription.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsAnswered.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsNoAnswer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsBusy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsFailed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsInternal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        checkCallsHidden.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                showCheckmark();
                return true;
            }
        });

        if (SystemTypes.getInstance().searches.size() == 0)
            getPreferenceScreen().removePreference(listCallsSavedSearch); //hide saved searches when there are none

        // The spinner stays up until prerequisitesMet hides it.
        busy.showSpinnerWithDim(true, 0.0f); //show busy spinner

        CallListActivity.executePrerequisites(this, false);
    }

    /**
     * Fills the lists from loaded data and takes a snapshot of the current date range.
     * confirmValidity restores that snapshot when the free-version span check fails. If this never
     * runs, the snapshot stays at 0. success is not used.
     */
    @Override
    public void prerequisitesMet(boolean success) {
        // Registers this fragment with callTypes, whose names can then pass through outputProcess
        // and inputProcess below.
        SystemTypes.getInstance().callTypes.setOnProcess(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        if (!recordings) { //if displaying normal call list, not call recordings
            // In call mode keySearch still holds the call-list key, so this reads the stored call
            // search text.
            textCallsSearch.setSummary(withNone(preferences.getString(keySearch, "")));

            // The stored list value is mapped back through reverseKey to choose the entry selected
            // when the list is filled. Billing follows the same steps, while accounts use the
            // stored value as is.
            String name = preferences.getString("listCallsType", "");
            String selected = SystemTypes.getInstance().callTypes.reverseKey(name);
            SystemTypes.getInstance().callTypes.fillPreference(listCallsType, selected);

            name = preferences.getString("listCallsBilling", ""); //get billing preference
            selected = SystemTypes.getInstance().billing.reverseKey(name);
            SystemTypes.getInstance().billing.fillPreference(listCallsBilling, selected);

            name = preferences.getString("listCallsAccount", ""); //get account preference
            SystemTypes.getInstance().callAccounts.fillPreference(listCallsAccount, name);

            // Snapshot in milliseconds of the call date pair as it stands now; confirmValidity
            // restores it.
            originalFrom = dateCallsFrom.getDate().getTime().getTime();
            originalTo = dateCallsTo.getDate().getTime().getTime();
        }
        else { //if call recordings
            textCallsRecordSearch.setSummary(withNone(preferences.getString(keySearch, "")));

            originalFrom = dateRecordCallsFrom.getDate().getTime().getTime();
            originalTo = dateRecordCallsTo.getDate().getTime().getTime();
        }

        // Runs in both modes, after the branch. The name-ID and saved-search lists are filled
        // whatever the mode, and the saved-search list gains the "[None]" entry its listener
        // checks for.
        SystemTypes.getInstance().nameIDs.fillPreference(listCallsNameID, SystemTypes.getInstance().nameIDs.reverse(preferences.getString("listCallsNameID", "")));
        SystemTypes.getInstance().searches.fillPreference(listCallsSavedSearch, "x", "+[None]");

        // Ends the wait begun in onCreate.
        busy.showSpinner(false);
    }

    @Override
    public String outputProcess(String data) {
        // Case-insensitive match on the 9-character prefix "calls to ". For "Calls to 5551234",
        // the part "5551234" becomes a PhoneNumber and the text becomes "To: " plus the DID name
        // found for it; anything else passes through unchanged.
        if (data.toLowerCase().startsWith("calls to ")) {
            PhoneNumber number = new PhoneNumber(data.substring(9));
            data = "To: " + SystemTypes.getInstance().dids.findNameByNumber(number);
        }
        return data;
    }

    @Override
    public String inputProcess(String data) {

        // Reverses outputProcess. For "To: Office", substring(3) gives " Office" and trim gives
        // "Office". A found number gives "Calls to " plus that number, while an empty result keeps
        // the whole input, giving "Calls to To: Office".
        if (data.toLowerCase().startsWith("to: ")) {
            String didName = data.substring(3).trim();
            String didNumber = SystemTypes.getInstance().dids.findNumberByName(didName);
            if (didNumber.length() > 0) data = "Calls to " + didNumber;
            else data = "Calls to " + data;
        }

        return data;
    }

    @Override
    public boolean confirmValidity() {
        // The base check runs first. The date clamps below run even when it fails, but the
        // free-version span check runs only when it passed.
        boolean success = super.confirmValidity();

        // Today's date passed through stripTime, in milliseconds; it is the upper bound for TO
        // dates.
        long longToday = Converters.stripTime(new Date()).getTime();

        // The clamps run in a fixed order: TO down to today, FROM up to the sign-up date, TO up to
        // the sign-up date, then FROM down to TO. For example, sign-up on the 10th with FROM the
        // 1st and TO the 5th ends as FROM the 10th and TO the 10th, a one-day range.
        if (recordings) {
            if (dateRecordCallsTo.getDate().getTime().getTime() > longToday) dateRecordCallsTo.setDate(new Date(longToday)); //don't allow TO dates in future
            if (dateRecordCallsFrom.getDate().getTime().getTime() < Values.signUpDate.getTime()) dateRecordCallsFrom.setDate(new Date(Values.signUpDate.getTime())); //don't allow FROM dates before the account was created
            if (dateRecordCallsTo.getDate().getTime().getTime() < Values.signUpDate.getTime()) dateRecordCallsTo.setDate(new Date(Values.signUpDate.getTime())); //don't allow TO dates before the account was created
            if (dateRecordCallsFrom.getDate().getTime().getTime() > dateRecordCallsTo.getDate().getTime().getTime()) dateRecordCallsFrom.setDate(new Date(dateRecordCallsTo.getDate().getTime().getTime())); //don't allow FROM dates after TO date
        } else {
            if (dateCallsTo.getDate().getTime().getTime() > longToday) dateCallsTo.setDate(new Date(longToday)); //don't allow TO dates in future
            if (dateCallsFrom.getDate().getTime().getTime() < Values.signUpDate.getTime()) dateCallsFrom.setDate(new Date(Values.signUpDate.getTime())); //don't allow FROM dates before the account was created
            if (dateCallsTo.getDate().getTime().getTime() < Values.signUpDate.getTime()) dateCallsTo.setDate(new Date(Values.signUpDate.getTime())); //don't allow TO dates before the account was created
            if (dateCallsFrom.getDate().getTime().getTime() > dateCallsTo.getDate().getTime().getTime()) dateCallsFrom.setDate(new Date(dateCallsTo.getDate().getTime().getTime())); //don't allow FROM dates after TO date
        }

        if (success && !Values.ver.equals(Values.vrr)) { //check if free version
            if (recordings) { //make sure differential between TO and FROM dates isn't too big for free version
                // Counts days inclusively with integer division by 86,400,000 ms. FROM the 1st
                // with TO the 14th gives 13 + 1 = 14 and passes, while TO the 15th gives 15 and is
                // rolled back.
                int days = (int) ((dateRecordCallsTo.getDate().getTime().getTime() - dateRecordCallsFrom.getDate().getTime().getTime()) / (24 * 60 * 60000)) + 1;
                if (days > 14) {
                    // Restores the range captured in prerequisitesMet, discarding both the user's
                    // edit and any clamping above.
                    dateRecordCallsFrom.setDate(new Date(originalFrom)); //set back to original date range
                    dateRecordCallsTo.setDate(new Date(originalTo));
                    tester.showError("In the free version of the app you may only display a maximum span of 14 days at any one time. The Pro version has no limit.");
                    success = false;
                }
            } else { //make sure differential between TO and FROM dates isn't too big for free version
                int days = (int) ((dateCallsTo.getDate().getTime().getTime() - dateCallsFrom.getDate().getTime().getTime()) / (24 * 60 * 60000)) + 1;
                if (days > 14) {
                    dateCallsFrom.setDate(new Date(originalFrom)); //set back to original date range
                    dateCallsTo.setDate(new Date(originalTo));
                    tester.showError("In the free version of the app you may only display a maximum span of 14 days at any one time. The Pro version has no limit.");
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Always reports RESULT_OK to the hosting activity and returns true, whatever title and
     * context are; the cast requires the host to be an EditorActivity.
     */
    @Override
    public boolean askToExit(String title, Activity context) {
        ((EditorActivity) getActivity()).exitResponse(Activity.RESULT_OK);
        return true;
    }
}
