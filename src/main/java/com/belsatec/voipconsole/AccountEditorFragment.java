/*
 * Preference screen that edits an account's name, email and password, then tests the credentials
 * before accepting them. confirmValidity runs the base checks and sends a "getBalance" request
 * built from the entered values, but always returns false. The dialog therefore closes only
 * through exitDialog, which reports RESULT_OK to the host activity. A "success" status exits at
 * once. Rejected credentials, a disabled IP, any other status or a failed request each ask the
 * user whether to save anyway, and "Yes" exits.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditorFragment extends EditorFragment implements ResponseReceiver {
    private EditTextPreference textAccountName = null;
    private EditTextPreference textAccountEmail = null;
    private EditTextPreference textAccountPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RestarterActivity.restart) return;
        // The name must be non-null and must not duplicate the name of another account in the
        // collection; email and password must only be non-null.
        tester.addNullDuplicateField(SystemTypes.getInstance().accounts, AccountActivity.currentAccount, "Name", "textAccountName", "name");
        tester.addNullField(AccountActivity.currentAccount, "Email", "textAccountEmail");
        tester.addNullField(AccountActivity.currentAccount, "Password", "textAccountPassword");
        addPreferencesFromResource(R.xml.account_preferences);
        textAccountName = (EditTextPreference) findPreference("textAccountName");
        textAccountEmail = (EditTextPreference) findPreference("textAccountEmail");
        textAccountPassword = (EditTextPreference) findPreference("textAccountPassword");
        // The name uses this fragment's own listener, while email and password use anonymous
        // listeners that set the changed flag and accept every value.
        textAccountName.setOnPreferenceChangeListener(this);
        textAccountPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setChangedFlag(preference, newValue.toString());
                return true;
            }
        });
        textAccountEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setChangedFlag(preference, newValue.toString());
                return true;
            }
        });
        Account account = AccountActivity.currentAccount;
        // Summaries show the account's stored values, passed through withNone.
        textAccountName.setSummary(withNone(account.name));
        textAccountEmail.setSummary(withNone(account.email));
        textAccountPassword.setSummary(withNone(account.password));
    }

    public boolean confirmValidity() {
        // Reads the entered values from default preferences, where the EditTextPreferences store
        // them under their keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String name = prefs.getString("textAccountName", "");
        String email = prefs.getString("textAccountEmail", "");
        String password = prefs.getString("textAccountPassword", "");
        boolean validity = super.confirmValidity();
        if (validity) {
            busy.showSpinner(true);
            // The temporary Account is used only for the request and is not added to the
            // collection here.
            Account account = new Account(SystemTypes.getInstance().accounts, name, email, password);
            new RequestTask(this, "getBalance", account).execute();
        }
        // Always false, so the dialog closes only when the request answers through taskSucceeded
        // or taskFailed.
        return false;
    }

    @Override
    public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
        busy.showSpinner(false);
        if (returnedObject != null) {
            try {
                // A missing status throws JSONException and ends in testError.
                String status = returnedObject.getString("status");
                // The two known failure statuses are compared ignoring case, while "success" must
                // match exactly.
                if (status.equalsIgnoreCase("invalid_credentials")) {
                    // The positive button's click listener is replaced so that "Yes" calls
                    // exitDialog.
                    Alerts.question("These credentials were not accepted by VoIP.ms. Do you wish to make the changes anyway?", "Failed to test Credentials", getActivity(), true, "Yes", null, "No", null, "", null)
                            .getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitDialog();
                        }
                    });
                } else if (status.equalsIgnoreCase("ip_not_enabled")) {
                    Alerts.question("You have not set the IP Address to 0.0.0.0 on the VoIP.ms web portal. Do you wish to make the changes anyway?", "Failed to test Credentials", getActivity(), true, "Yes", null, "No", null, "", null)
                            .getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitDialog();
                        }
                    });
                } else if (status.equals("success")) exitDialog();
                else testError();
            } catch (JSONException e) {
                testError();
            }
        } else testError();
    }

    public void exitDialog() {
        ((ExitResponse) getActivity()).exitResponse(Activity.RESULT_OK);
    }

    @Override
    public void taskFailed(RequestTask task, String returnedText, boolean timeout) {
        busy.showSpinner(false);
        testError();
    }

    private void testError() {
        Alerts.question("The test of the new credentials failed for reasons OTHER THAN an incorrect email/password. Do you wish to make the changes anyway?", "Failed to test Credentials", getActivity(), true, "Yes", null, "No", null, "", null)
                .getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog();
            }
        });
    }
}
