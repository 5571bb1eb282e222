/*
 * Builds and runs the app's general settings screen from an XML preference resource, then keeps
 * each preference's summary text, a set of shared-preference flags and some app-wide state in step
 * with what the user picks. onCreate looks up every preference, attaches change and click
 * listeners, fills summaries from saved values, and removes categories or items depending on
 * whether Values.ver equals Values.vrr and on the rights held in SystemTypes. Most change
 * listeners funnel through noteChange, which rewrites the summary and sets the
 * "boolOptionsChanged" flag that onCreate first resets to false. Child screens started with
 * request codes 5555 and 6666 report back through onActivityResult, and onDestroyView saves the
 * chosen default routing and launch account, which the next onCreate reads back.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public class GeneralPrefsFragment extends EditorFragment {

    //static copy of current instance
    private static GeneralPrefsFragment instance = null;

    private EditTextPreference textOptionsUsername = null;
    private EditTextPreference textOptionsPassword = null;
    private EditTextPreference textOptionsAdminPassword = null;
    private ListPreference listOptionsDays = null;
    private ListPreference listOptionsDecimalsMain = null;
    private ListPreference listOptionsDecimalsBalance = null;
    private ListPreference listOptionsDecimalsLog = null;
    private ListPreference listOptionsNumberFormat = null;
    private ListPreference listOptionsLookupPriority = null;
    private ListPreference listOptionsSwapTimes = null;
    private ListPreference listOptionsSwapName = null;
    private ListPreference listOptionsConnection = null;
    private ListPreference listOptionsTransitions = null;
    private DatePreference dateOptionsSignUp = null;
    private CheckBoxPreference checkUseResellerAPI = null;//PRO
    private CheckBoxPreference checkOptionsDailyTotal = null;
    private CheckBoxPreference checkOptionsShowSeconds = null;
    private CheckBoxPreference checkOptionsShowRecIcon = null;
    private CheckBoxPreference checkShowRecordings = null;
    private CheckBoxPreference checkLightTheme = null;
    private Preference prefOptionsSMS = null;
    private Preference prefOptionsSMSShortcut = null;
    private Preference prefOptionsLogShortcut = null;
    private Preference prefOptionsAccessRights = null;
    private Preference prefOptionsAccounts = null;
    private ListPreference listOptionsAccountLaunch = null;
    private Preference prefOptionsLogClear = null;
    private Preference prefOptionsSMSClear = null;
    private PreferenceCategory catOptionsAccount = null;
    private PreferenceCategory catOptionsDecimal = null;
    private PreferenceCategory catOptionsLog = null;
    private PreferenceCategory catOptionsSMS = null;
    private PreferenceCategory catOptionsOthers = null;
    private PreferenceCategory catOptionsIcons = null;
    private ListPreference listFilterRoutingType = null;//filter options
    private ListPreference listFilterRouting = null;
    private Preference prefShowVoicemails = null;

    /**
     * Midnight on 1 January 1970 in local time; a sign-up date equal to this moment is taken to
     * mean no date chosen and is removed from the settings.
     */
    private final GregorianCalendar unassigned = new GregorianCalendar(1970, 0, 1);
    /**
     * Fixed sample number used only by the number-format listener, so the summary can show how the
     * chosen format renders a real number.
     */
    private final PhoneNumber number = new PhoneNumber("4165551212");

    /**
     * Read once near the end of onCreate, so hideAllButSetup must be called before onCreate runs
     * for the setup-only layout to apply.
     */
    private boolean hide = false;




    //called when fragment is first created
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    //do not run if we've restarted the program, even if the user is (sensibly)
        //going back to same point they were before a process kill
        if (EditorActivity.restart) {
            // Returning here leaves every preference field null and no listeners attached, so
            // later calls that touch those fields assume onCreate ran to the end.
            return;
        }
        instance = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // Reset at the start of each session so the flag is true only if a listener in this screen
        // records an edit.
        prefs.edit().putBoolean("boolOptionsChanged", false).commit();
        // The XML must be inflated before any findPreference call; each lookup below returns null
        // if its key is not in general_preferences.
        addPreferencesFromResource(R.xml.general_preferences);
        catOptionsAccount = (PreferenceCategory)findPreference("catOptionsAccount");
        catOptionsDecimal = (PreferenceCategory)findPreference("catOptionsDecimals");
        catOptionsLog = (PreferenceCategory)findPreference("catOptionsLog");
        catOptionsSMS = (PreferenceCategory)findPreference("catOptionsSMS");
        catOptionsOthers = (PreferenceCategory)findPreference("catOptionsOthers");
        catOptionsIcons = (PreferenceCategory)findPreference("catOptionsIcons");
        textOptionsUsername = (EditTextPreference)findPreference("textOptionsUsername");
        textOptionsPassword = (EditTextPreference)findPreference("textOptionsPassword");
        textOptionsAdminPassword = (EditTextPreference)findPreference("textOptionsAdminPassword");
        listOptionsDays = (ListPreference)findPreference("listOptionsDays");
        listOptionsDecimalsMain = (ListPreference)findPreference("listOptionsDecimalsMain");
        listOptionsDecimalsBalance = (ListPreference)findPreference("listOptionsDecimalsBalance");
        listOptionsDecimalsLog = (ListPreference)findPreference("listOptionsDecimalsLog");
        listOptionsNumberFormat = (ListPreference)findPreference("listOptionsNumberFormat");
        listOptionsLookupPriority = (ListPreference)findPreference("listOptionsLookupPriority");
        listOptionsSwapTimes = (ListPreference)findPreference("listOptionsSwapTimes");
        listOptionsSwapName = (ListPreference)findPreference("listOptionsSwapName");
        listOptionsConnection = (ListPreference)findPreference("listOptionsConnection");
        listOptionsTransitions = (ListPreference)findPreference("listOptionsTransitions");
        dateOptionsSignUp = (DatePreference)findPreference("dateOptionsSignUp");
        checkUseResellerAPI = (CheckBoxPreference)findPreference("checkUseResellerAPI");//PRO
        checkOptionsDailyTotal = (CheckBoxPreference)findPreference("checkOptionsDailyTotal");
        checkOptionsShowSeconds = (CheckBoxPreference)findPreference("checkOptionsShowSeconds");
        checkOptionsShowRecIcon = (CheckBoxPreference)findPreference("checkOptionsShowRecIcon");
        checkShowRecordings = (CheckBoxPreference)findPreference("checkShowRecordings");
        checkLightTheme = (CheckBoxPreference)findPreference("checkLightTheme");
        listFilterRoutingType = (ListPreference) findPreference("listOptionsFilterRoutingType");
        listFilterRouting = (ListPreference) findPreference("listOptionsFilterRouting");
        prefShowVoicemails = findPreference("prefShowVoicemails");

        // Username and password edits change no summary; they only raise the options-changed flag,
        // and returning true lets the new value be stored.
        textOptionsUsername.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                prefs.edit().putBoolean("boolOptionsChanged", true).commit();
                return true;
            }
        });


        textOptionsPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                prefs.edit().putBoolean("boolOptionsChanged", true).commit();
                return true;
            }
        });

        textOptionsAdminPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Enables or disables the access-rights item and rewrites the password summary at
                // once from the new trimmed value, before it is stored.
                setAdminPasswordSettings(newValue.toString().trim());
                //alert user password is essential and must be saved
                if (newValue.toString().trim().length() > 0) {
                    Alerts.ok("IMPORTANT: Please remember this CASE-SENSITIVE password:\n\n" +
                            newValue + "\n\nIf you forget it, you will HAVE to clear this app's data and re-configure everything from scratch!", "Administrator Password", getActivity());
                }

                //delay the repopulating of the side-drawer menu

                new CountDownTimer(250, 250) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Rights are restricted before the drawer is filled, so the rebuilt menu
                        // reflects the new password state.
                        MainActivity.getInstance().drawer.restrictRights();
                        MainActivity.getInstance().drawer.fill();
                    }
                }.start();
                return true;
            }
        });

        listOptionsDays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // getDays turns the stored day count into the summary text, for example "14"
                // becomes "2 Weeks".
                noteChange(pref, getDays(newValue.toString()));
                return true;
            }
        });

        listOptionsDecimalsMain.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, newValue.toString() + " Places");
                return true;
            }
        });

        listOptionsDecimalsBalance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, newValue.toString() + " Places");
                return true;
            }
        });

        listOptionsDecimalsLog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, newValue.toString() + " Places");
                return true;
            }
        });

        listOptionsNumberFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // The summary shows the sample number rendered in the newly chosen format rather
                // than the format's name.
                noteChange(pref, number.getFormat(newValue.toString()));
                return true;
            }
        });

        listOptionsLookupPriority.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference p, Object newValue) {
                String[] optionsLookupPriorityHuman = getResources().getStringArray(R.array.array_lookup_priority_human);
                // The stored value is parsed as an index into the human-readable array, so the
                // list's entry values must be "0", "1", ... in the same order as that array; a
                // non-numeric value throws NumberFormatException.
                int pos = Integer.parseInt(newValue.toString());
                noteChange(p, optionsLookupPriorityHuman[pos]);
                // Also pushes the index into Values.phonebookPriority right away, and onCreate
                // later uses this field to select and label the list.
                Values.phonebookPriority = pos;
                return true;
            }
        });

        listOptionsSwapTimes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String[] optionsSwapTimesHuman = getResources().getStringArray(R.array.array_time_position_human);
                int pos = Integer.parseInt(newValue.toString());
                noteChange(pref, optionsSwapTimesHuman[pos]);
                return true;
            }
        });

        listOptionsSwapName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String[] optionsSwapNameHuman = getResources().getStringArray(R.array.array_name_number_order_human);
                int pos = Integer.parseInt(newValue.toString());
                noteChange(pref, optionsSwapNameHuman[pos]);
                return true;
            }
        });

        listOptionsConnection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String[] optionsConnectionNameHuman = getResources().getStringArray(R.array.array_connection_name_human);

                int pos = Integer.parseInt(newValue.toString());

                noteChange(pref, optionsConnectionNameHuman[pos]);
                return true;
            }
        });

        listOptionsTransitions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String[] optionsTransactionsHuman = getResources().getStringArray(R.array.array_transitions_human);

                int pos = Integer.parseInt(newValue.toString());
                noteChange(pref, optionsTransactionsHuman[pos]);
                return true;
            }
        });

        checkUseResellerAPI.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Checkbox changes pass an empty display string, so noteChange leaves the summary
                // alone and only sets the options-changed flag.
                noteChange(pref, "");
                return true;
            }
        });

        checkOptionsDailyTotal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, "");
                return true;
            }
        });

        checkOptionsShowSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, "");
                return true;
            }
        });

        checkOptionsShowRecIcon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, "");
                return true;
            }
        });

        checkLightTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                noteChange(pref, "");
                return true;
            }
        });

        dateOptionsSignUp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            //user has changed the date they first signed up at VoIP.ms

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                try {
                    // Any exception while parsing or formatting is swallowed; the summary then
                    // stays as it was, but true is still returned so the value is stored.
                    Date date = Converters.getDateFromString(newValue.toString());
                    //if a blank date has been set, i.e. "unassigned", clear it from the settings;
                    //otherwise show the chosen date and note the change
                    if (date.getTime() == unassigned.getTime().getTime()) {
                        // The "<" prefix of this summary is what confirmValidity tests to decide
                        // that no sign-up date has been set.
                        dateOptionsSignUp.setSummary("<Unassigned>");
                        PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().remove("dateOptionsSignUp").commit();
                    } else {
                        noteChange(pref, Converters.convertDateToString(date));
                    }
                } catch (Exception ex) {
                }
                return true;
            }
        });

        prefOptionsSMS = findPreference("prefOptionsSMS");
        prefOptionsSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), SMSPrefsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Started through the activity with request code SMSPrefsFragment.PREFS, so that
                // result goes to the activity's own handler rather than this fragment's
                // onActivityResult.
                getActivity().startActivityForResult(i, SMSPrefsFragment.PREFS);
                OS.enterAnimation(getActivity());
                // Returning false marks the click as not fully handled, so any default click
                // handling of the preference still runs.
                return false;
            }
        });

        prefOptionsSMSShortcut = findPreference("prefOptionsSMSShortcut");
        prefOptionsSMSShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The same popup class serves both shortcut items; only the three label strings
                // differ between SMS and the call log.
                IconNamePopup popup = new IconNamePopup(getActivity(), "SMS", "SMS", "SMS");
                popup.execute();
                return false;
            }
        });


        prefOptionsLogShortcut = findPreference("prefOptionsLogShortcut");
        prefOptionsLogShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                IconNamePopup popup = new IconNamePopup(getActivity(), "Call Log", "the Call Log", "Log");
                popup.execute();
                return false;
            }
        });


        prefOptionsAccessRights = findPreference("prefOptionsAccessRights");
        prefOptionsAccessRights.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), AccessRightsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(i);
                OS.enterAnimation(getActivity());
                return false;
            }
        });

        prefOptionsAccounts = findPreference("prefOptionsAccounts");
        prefOptionsAccounts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Request code 5555 brings control back to onActivityResult, which rebuilds the
                // launch-account list from the possibly changed accounts.
                launchActivity(AccountActivity.class, null, 5555);
                OS.enterAnimation(getActivity());
                return false;
            }
        });

        listOptionsAccountLaunch = (ListPreference)findPreference("listOptionsAccountLaunch");
        // This fragment handles launch-account changes itself through the listener supplied by
        // EditorFragment.
        listOptionsAccountLaunch.setOnPreferenceChangeListener(this);

        prefOptionsLogClear = findPreference("prefOptionsLogClear");
        prefOptionsLogClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The positive button's listener is replaced after the dialog is built, so the
                // dialog closes only when onClick calls dismiss.
                final AlertDialog dialog = Alerts.question("Are you sure you wish to clear the Call Log cache?",
                        "Clear Call Log Cache", getActivity(), true, "Yes", null, "No", null, "", null);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Both the cache and its segment list are cleared, and the summary is
                        // reset to a size of zero without re-reading preferences.
                        SystemTypes.getInstance().details.cache.clearAll();
                        SystemTypes.getInstance().details.segments.clear();
                        prefOptionsLogClear.setSummary("Current Size = 0");
                        dialog.dismiss();
                    }
                });
                return false;
            }
        });

        prefOptionsSMSClear = findPreference("prefOptionsSMSClear");
        prefOptionsSMSClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog dialog = Alerts.question("Are you sure you wish to clear the SMS cache?", "Clear SMS Cache",
                        getActivity(), true, "Yes", null, "No", null, "", null);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Mirrors the call-log clear but works on the SMS cache and segments held
                        // in SystemTypes.
                        SystemTypes.getInstance().sms.cache.clearAll();
                        SystemTypes.getInstance().sms.segments.clear();
                        prefOptionsSMSClear.setSummary("Current Size = 0");
                        dialog.dismiss();
                    }
                });
                return false;
            }
        });


        //filter//
        listFilterRoutingType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                //ignore if the value hasn't changed
                if (preference.getSummary() != null && preference.getSummary().equals(newValue)) {
                    return false;
                }
                // setNewType refreshes the routing-target list to match the new routing type, and
                // its result decides whether the type change is kept.
                return setNewType(listFilterRoutingType, listFilterRouting, null, "Default Routing", newValue.toString());
            }
        });

        prefShowVoicemails.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                HashMap<String, String> extras = new HashMap<>(1);
                // Passes a single extra, SelectOnly set to "1", to the voicemail screen; request
                // code 6666 routes its result to the voicemail branch of onActivityResult.
                extras.put("SelectOnly", "1");
                launchActivity(VoicemailActivity.class, extras, 6666);
                return true;
            }
        });

        prefShowVoicemails.setOnPreferenceChangeListener(this);
        // Routing-target and voicemail changes go to the inherited listener rather than the
        // anonymous ones above.
        listFilterRouting.setOnPreferenceChangeListener(this);

        //set the default admin password settings
        setAdminPasswordSettings();

        //outside the PRO version the last days option is dropped
        String[] days = getResources().getStringArray(R.array.array_days_human);
        // The two arrays are paired by position, so both are shortened by the same one entry below
        // to keep labels and values aligned.
        String[] daysValues = getResources().getStringArray(R.array.array_days);
        if (!Values.ver.equals(Values.vrr)) {
            // Copies all but the last entry; for example, five labels become four, and the longest
            // period can no longer be chosen unless Values.ver equals Values.vrr.
            String[] newDays = new String[days.length - 1];
            for (int i = 0; i < newDays.length; i++) {
                newDays[i] = days[i];
            }
            String[] newDaysValues = new String[daysValues.length - 1];
            for (int i = 0; i < newDaysValues.length; i++) {
                newDaysValues[i] = daysValues[i];
            }
            listOptionsDays.setEntries(newDays);
            listOptionsDays.setEntryValues(newDaysValues);
        } else {
            listOptionsDays.setEntries(days);
            listOptionsDays.setEntryValues(daysValues);
        }
    //since PRO-only option, disable if appropriate
        checkUseResellerAPI.setEnabled(Values.ver.equals(Values.vrr));

        //conduct a manual setup of preferences

        //setDefaultDays
        String days_S = prefs.getString("listOptionsDays", "7");
        // Defaults to "7" when nothing is saved, which getDays shows as "1 Week".
        listOptionsDays.setValue(days_S);
        listOptionsDays.setSummary(getDays(days_S));

        //setUpDefaultDecimals
        String decimals_S = prefs.getString("listOptionsDecimalsMain", "2");
        // All three decimal lists default to "2" and show it as "2 Places" when no value is saved.
        listOptionsDecimalsMain.setValue(decimals_S);
        listOptionsDecimalsMain.setSummary(decimals_S + " Places");

        decimals_S = prefs.getString("listOptionsDecimalsBalance", "2");
        listOptionsDecimalsBalance.setValue(decimals_S);
        listOptionsDecimalsBalance.setSummary(decimals_S + " Places");

        decimals_S = prefs.getString("listOptionsDecimalsLog", "2");
        listOptionsDecimalsLog.setValue(decimals_S);
        listOptionsDecimalsLog.setSummary(decimals_S + " Places");

        if (Values.signUpDate == null) {
            // With no stored sign-up date the picker starts at today, but the summary says
            // "<Unassigned>", so confirmValidity still rejects saving until a date is chosen.
            dateOptionsSignUp.setDate(new Date());
            dateOptionsSignUp.setSummary("<Unassigned>");
        } else {
            dateOptionsSignUp.setDate(Values.signUpDate);
            dateOptionsSignUp.setSummary(Converters.convertDateToString(Values.signUpDate));
        }

        //setUpDefaultNumberFormat
        String[] clipboardFormats = getResources().getStringArray(R.array.array_clipboard_format_human);
        String[] clipboardFormatsValues = getResources().getStringArray(R.array.array_clipboard_format);
        String format_S = prefs.getString("listOptionsNumberFormat", "");
        // On first run the first format value is written to preferences and to the list, so later
        // runs find a saved value.
        if (format_S.length() == 0) {
            format_S = clipboardFormatsValues[0];
            prefs.edit().putString("listOptionsNumberFormat", format_S).commit();
            listOptionsNumberFormat.setValue(format_S);
        }
        // pos stays 0 if the saved format is not among the values, so an unknown format is
        // labelled with the first entry.
        int pos = 0;
        for (int i = 0; i < clipboardFormatsValues.length; i++) {
            if (clipboardFormatsValues[i].equals(format_S)) {
                pos = i;
                break;
            }
        }
        listOptionsNumberFormat.setSummary(clipboardFormats[pos]);

        //setUpDefaultTransactionSettings
        int value_I;
        String value_S = prefs.getString("listOptionsSwapTimes", "");
        // First run only: writes "0" and also ticks the daily-total box, so both settings start
        // from a known state.
        if (value_S.length() == 0) {
            prefs.edit().putString("listOptionsSwapTimes", "0").commit();
            listOptionsSwapTimes.setValue("0");
            prefs.edit().putBoolean("checkOptionsDailyTotal", true).commit();
            checkOptionsDailyTotal.setChecked(true);
            value_S = "0";
        }
        // As in the listeners, the stored value is used as an index into the human-readable array.
        value_I = Integer.parseInt(value_S);
        String[] swapTime = getResources().getStringArray(R.array.array_time_position_human);
        listOptionsSwapTimes.setSummary(swapTime[value_I]);

        value_S = prefs.getString("listOptionsSwapName", "");
        if (value_S.length() == 0) {
            prefs.edit().putString("listOptionsSwapName", "0").commit();
            listOptionsSwapName.setValue("0");
            value_S = "0";
        }
        value_I = Integer.parseInt(value_S);
        String[] swapName = getResources().getStringArray(R.array.array_name_number_order_human);
        listOptionsSwapName.setSummary(swapName[value_I]);

        value_S = prefs.getString("listOptionsConnection", "");
        if (value_S.length() == 0) {
            prefs.edit().putString("listOptionsConnection", "0").commit();
            listOptionsConnection.setValue("0");
            value_S = "0";
        }
        value_I = Integer.parseInt(value_S);
        String[] connName = getResources().getStringArray(R.array.array_connection_name_human);
        listOptionsConnection.setSummary(connName[value_I]);

        // Unlike the other lists, a missing transitions value defaults to "1" and is not written
        // back to preferences.
        value_S = prefs.getString("listOptionsTransitions", "1");
        value_I = Integer.parseInt(value_S);
        String[] transName = getResources().getStringArray(R.array.array_transitions_human);
        listOptionsTransitions.setSummary(transName[value_I]);

        //lookup priority
        String[] lookupValues = getResources().getStringArray(R.array.array_lookup_priority_human);
        // Selects by index using Values.phonebookPriority, the same field the lookup-priority
        // listener updates.
        listOptionsLookupPriority.setValueIndex(Values.phonebookPriority);
        listOptionsLookupPriority.setSummary(lookupValues[Values.phonebookPriority]);

        if (!checkUseResellerAPI.isEnabled()) {
            // Unchecks the box when Values.ver differs from Values.vrr, so a stored true from
            // elsewhere cannot stay in effect.
            checkUseResellerAPI.setChecked(false);//set to false if not PRO version
        }

        if (!Values.vrr.equals(Values.ver)) {
            //setUpDefaultNonProPrefRestrictions
            catOptionsLog.removePreference(prefOptionsLogClear);
            catOptionsSMS.removePreference(prefOptionsSMSClear);
            catOptionsAccount.removePreference(prefOptionsAccessRights);
            catOptionsAccount.removePreference(prefOptionsAccounts);
            catOptionsAccount.removePreference(listOptionsAccountLaunch);
            textOptionsAdminPassword.setEnabled(false);
            textOptionsAdminPassword.setSummary("This is a feature of the PRO version that allows you to set up a restricted instance of the app for non-administrative users");
        } else {
            //setUpProPrefRestrictions
            //remove menu items set to off
            //AdminPassword
            if (!SystemTypes.getInstance().rights.administrator) {
                // Whole categories are removed from the screen when the current rights lack
                // administrator or the matching getRights entry is 0.
                getPreferenceScreen().removePreference(catOptionsAccount);
            }
            //Filters
            if (SystemTypes.getInstance().rights.getRights(40) == 0) {
                getPreferenceScreen().removePreference(catOptionsDecimal);
            }
            // The log category needs both getRights(41) and getRights(5) to be nonzero; either
            // being 0 removes it.
            if ((SystemTypes.getInstance().rights.getRights(41) == 0) ||
                    (SystemTypes.getInstance().rights.getRights(5) == 0)) {
                getPreferenceScreen().removePreference(catOptionsLog);
            }
            if ((SystemTypes.getInstance().rights.getRights(39) == 0) ||
                    (SystemTypes.getInstance().rights.getRights(10) == 0)) {
                getPreferenceScreen().removePreference(catOptionsSMS);
            }
            //Others
            if (SystemTypes.getInstance().rights.getRights(8) == 0) {
                catOptionsOthers.removePreference(listOptionsConnection);
            }
            if (SystemTypes.getInstance().rights.getRights(42) == 0) {
                catOptionsOthers.removePreference(checkUseResellerAPI);
            }
        }
        // Applies in every build: the icons category goes only when both rights are 0; otherwise
        // each item is removed on its own right.
        if ((SystemTypes.getInstance().rights.getRights(6) == 0) &&
                (SystemTypes.getInstance().rights.getRights(17) == 0)) {
            getPreferenceScreen().removePreference(catOptionsIcons);
        } else {
            if (SystemTypes.getInstance().rights.getRights(6) == 0) {
                catOptionsIcons.removePreference(checkShowRecordings);
            }

            if (SystemTypes.getInstance().rights.getRights(17) == 0) {
                catOptionsIcons.removePreference(prefShowVoicemails);
            }
        }
        // Chooses between username and password fields and the account-manager items from the
        // current account count; onResume calls it again after returning from the account screen.
        setAccounts();

        Set<String>sortedSet;
        int logCacheSize=0;
        //show the current size of the call log cache
        sortedSet = prefs.getStringSet(SystemTypes.getInstance().details.cache.getPrefsName(), null);
        if (sortedSet != null) {
            // Only the size is read; a missing set leaves logCacheSize at 0.
            sortedSet = Collections.synchronizedSet(sortedSet);
            logCacheSize = sortedSet.size();
        }
        // Msg.format puts the count in place of %0, for example "Current Size = 12".
        prefOptionsLogClear.setSummary(Msg.format("Current Size = %0", logCacheSize));
        //same thing with SMS cache

        int smsCacheSize=0;
        // The SMS cache is counted the same way under its own preferences name.
        sortedSet = prefs.getStringSet(SystemTypes.getInstance().sms.cache.getPrefsName(), null);
        if (sortedSet != null) {
            sortedSet = Collections.synchronizedSet(sortedSet);
            smsCacheSize = sortedSet.size();
        }
        prefOptionsSMSClear.setSummary(Msg.format("Current Size = %0", smsCacheSize));

        //remove unwanted categories etc
        if (hide) {
            getPreferenceScreen().removePreference(catOptionsDecimal);
            getPreferenceScreen().removePreference(catOptionsLog);
            getPreferenceScreen().removePreference(catOptionsSMS);
            getPreferenceScreen().removePreference(catOptionsOthers);
            //with more than one account keep only the account options,
            //otherwise keep only username/password
            if (SystemTypes.getInstance().accounts.size() > 1) {
                catOptionsAccount.removePreference(textOptionsUsername);
                catOptionsAccount.removePreference(textOptionsPassword);
            } else {
                catOptionsAccount.removePreference(prefOptionsAccounts);
                catOptionsAccount.removePreference(listOptionsAccountLaunch);//from PRO version
            }
            catOptionsAccount.removePreference(textOptionsAdminPassword);
            catOptionsAccount.removePreference(prefOptionsAccessRights);
        }
        // "sys:hangup" is the fallback when onDestroyView has never saved a routing choice.
        String routing = prefs.getString("DefaultFilterRouting", "sys:hangup");
        SystemTypes.getInstance().types.fillRoutePreference(this, listFilterRoutingType, listFilterRouting,
                null, "Default Routing", routing);

        // 0 is used when nothing was saved; getAtLaunch produces 0 for last used, -1 for prompt,
        // or an account id.
        int atLaunch = prefs.getInt("accountAtLaunch", 0);
        SystemTypes.getInstance().accounts.fillPreference(
                listOptionsAccountLaunch, atLaunch, new String[]{"+0~<Last Used>", "+-1~<Prompt>"});//startup account

        // Runs last so the voicemail summary reflects current sync selections.
        setNumberOfVM();
    }

    /**
     * Counts the members whose sync flag is set and writes a summary, for example 0 gives
     * "<None>", 1 gives "1 Voicemail Selected" and 3 gives "3 Voicemails Selected".
     */
    private void setNumberOfVM() {
        int count = 0;
        for (int i = 0; i < SystemTypes.getInstance().vmSyncsComb.members.size(); i++) {
            if (SystemTypes.getInstance().vmSyncsComb.members.get(i).sync) {
                count += 1;
            }
        }
        if (count == 0) {
            prefShowVoicemails.setSummary("<None>");
        } else {
            String s = (count == 1 ? "" : "s");
            prefShowVoicemails.setSummary(count + " " + "Voicemail" + s + " Selected");
        }
    }

    //catches activity result operations
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 6666) {
            // Updaters are rebuilt only when at least one voicemail member exists and MainActivity
            // has no updater yet.
            if ((SystemTypes.getInstance().vmSyncsComb.members.size() > 0) && (MainActivity.getInstance().update == null)) {
                MainActivity.getInstance().update = new AllVoicemailUpdater(MainActivity.getInstance().voicemailMessages, false);
                //update collection
                MainActivity.getInstance().voicemailMessages = new VoicemailMessageCollection("");
                MainActivity.getInstance().update = new AllVoicemailUpdater(MainActivity.getInstance().voicemailMessages, false);
                MainActivity.getInstance().updateCallLog = new AllVoicemailUpdater(MainActivity.getInstance().voicemailMessages, true);
            }
            // Refreshes the count after the voicemail screen returns, whether or not the updaters
            // were rebuilt.
            setNumberOfVM();
        } else if (requestCode == 5555) {
            // The account screen may have added, removed or renamed accounts, so the launch list
            // is filled again from the current selection.
            int atLaunch = getAtLaunch();
            SystemTypes.getInstance().accounts.fillPreference(listOptionsAccountLaunch, atLaunch, new String[]{"+0~<Last Used>", "+-1~<Prompt>"});
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //operations to be performed when activity is resumed
    public void onResume() {
        // Called before the base onResume so the account items match the current account count
        // when the screen reappears.
        setAccounts();
        super.onResume();
    }

    //operations to be performed when the view is destroyed
    public void onDestroyView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // Both values saved here are read back by onCreate under the keys "DefaultFilterRouting"
        // and "accountAtLaunch".
        String routing = Converters.getRouting(prefs, "listOptionsFilterRouting");
        // Routing is saved with apply, which writes asynchronously, while the launch account just
        // below uses commit, which writes synchronously.
        prefs.edit().putString("DefaultFilterRouting", routing).apply();
        int atLaunch = getAtLaunch();
        prefs.edit().putInt("accountAtLaunch", atLaunch).commit();
        // Rebuilds the main menu after leaving this screen, since access-rights and password
        // settings may have changed.
        MainActivity.getInstance().setupMenuForRights();
        super.onDestroyView();
    }

    //calculate account at launch based on launch preference
    private int getAtLaunch() {
        // Reads the stored label text, not an index: "<Last Used>" or a missing value gives 0,
        // "<Prompt>" gives -1, and an account name gives that account's id.
        String selected = PreferenceManager.getDefaultSharedPreferences(OS.appContext).getString("listOptionsAccountLaunch", "");
        int value = 0;//by default use previous
        if (!selected.equals("<Last Used>")) {
            if (selected.equals("<Prompt>")) {
                value = -1;
            } else {
                Account account = SystemTypes.getInstance().accounts.getAccount(selected);
                // An account name that no longer matches any account falls back to 0, the same as
                // last used.
                if (account != null) {
                    value = account.id;
                }
            }
        }
        return value;
    }

    public void setAccounts() {
        // Multiple-account mode needs both more than one account and Values.vrr equal to
        // Values.ver; otherwise the single-account layout is used.
        if ((SystemTypes.getInstance().accounts.size() > 1) && Values.vrr.equals(Values.ver)) {
            catOptionsAccount.removePreference(textOptionsUsername);
            catOptionsAccount.removePreference(textOptionsPassword);
            prefOptionsAccounts.setTitle("Manage Accounts");
            prefOptionsAccounts.setSummary("Tap here to manage your multiple VoIP.ms accounts.");
            // addPreference and removePreference are used to toggle items, so this can run again
            // from onResume to switch layouts after the account count changes.
            catOptionsAccount.addPreference(listOptionsAccountLaunch);
        } else {
            catOptionsAccount.addPreference(textOptionsUsername);
            catOptionsAccount.addPreference(textOptionsPassword);
            prefOptionsAccounts.setTitle("Create Accounts");
            prefOptionsAccounts.setSummary("Tap here to add more than one account to this copy of VoIP.ms Console.");
            catOptionsAccount.removePreference(listOptionsAccountLaunch);
        }
    }

    //manage admin password restrictions
    private void setAdminPasswordSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        String adminPass = prefs.getString("textOptionsAdminPassword", "");

        setAdminPasswordSettings(adminPass);
    }

    //manage admin password restrictions.  Called from onPreferenceChangeListener
    private void setAdminPasswordSettings(String adminPass) {
        // Any non-empty password enables access-rights editing; an empty one disables it and the
        // summary says the app runs with admin rights.
        if (adminPass.length() > 0) {
            prefOptionsAccessRights.setEnabled(true);
            textOptionsAdminPassword.setSummary("A Password is presently SET.\n\nWhen the app is started the user will initially be restricted to rights specified below, until they LOG IN as administrator");
        } else {
            prefOptionsAccessRights.setEnabled(false);
            textOptionsAdminPassword.setSummary("Password is presently BLANK.\n\nThe app will ALWAYS operate with admin rights until a password is set here.");
        }
    }

    //calculate display text for days preference
    private String getDays(String value) {
        // Values under 7 are shown in days, otherwise in whole weeks, for example 1 gives "1 Day",
        // 3 gives "3 Days" and 7 gives "1 Week"; a non-numeric value throws NumberFormatException.
        int days = Integer.parseInt(value);
        if (days == 1) {
            return "1 Day";
        }
        if (days < 7) {
            return days + " Days";
        }
        String s = (days == 7 ? "" : "s");
        return days / 7 + " Week" + s;
    }

    //updates the preference summary (if any text given) and flags
    //that options have changed
    private void noteChange(Preference pref, String display) {
        // An empty display string keeps the current summary, which is how the checkbox listeners
        // record a change without relabelling.
        if (display.length() > 0) {
            pref.setSummary(display);
        }
        // Commits synchronously so the options-changed flag is stored before the listener returns.
        PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putBoolean("boolOptionsChanged", true).commit();
    }

    //requires the signup date to be set before running the base checks
    public boolean confirmValidity() {
        // Relies on the summary text: both the blank-date listener and onCreate set
        // "<Unassigned>", and a real formatted date does not start with "<".
        if (dateOptionsSignUp.getSummary().toString().startsWith("<")) {
            showError("You must also set the date upon which you signed up with VoIP.ms, as " +
                    "this information is vital and is used in various places within the app.");
            return false;
        }
        // The sign-up check runs first, so the base checks are reached only when a date is set.
        return super.confirmValidity();
    }

    //set the instance to null so as to avoid associating
    //old instances with new instances of class, which in some
    //instances may no longer be valid
    public static void clearInstance() {
        instance = null;
    }

    //return static copy of the current instance
    public static GeneralPrefsFragment getInstance() {
        return instance;
    }

    //hide everything except the account setup items
    public void hideAllButSetup() {
        // Only sets the flag; it has effect only if called before onCreate reads it.
        hide = true;
    }
}
