/*
 * Edits the E911 address record of the DID on top of DIDActivity.stack as a preference screen:
 * fields are filled from the record and read back into it before saving. onCreate either reuses
 * the record already attached to the DID or creates one and requests it, so the form is filled
 * once requestSucceeded runs. Leaving the editor goes through askToExit, which reads every field,
 * offers Validate, Update, Provision or Provision Manually, and sends the record to the server;
 * e911Succeeded then handles the reply. The country decides which fields are shown: US shows Zip
 * and a State list, any other country shows Postal, Language, Other info and a Province list. The
 * saving flag is set when a save starts and cleared by reloadServer, and while it is set, reload
 * results do not refill the form.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * As a CollectionListener it receives the outcome of the E911 requests started in onCreate and
 * reloadServer.
 */
public class E911EditorFragment extends EditorFragment implements CollectionListener {

    /**
     * Shows only the DID's note and name as its summary and gets no change listener.
     */
    private Preference prefE911DID          = null;

    private EditTextPreference textE911FullName = null;
    private EditTextPreference textE911StreetNumber = null;
    private EditTextPreference textE911StreetName = null;
    private ListPreference listE911AddressType = null;
    private EditTextPreference textE911AddressNumber = null;
    private EditTextPreference textE911City = null;
    private ListPreference listE911Country = null;
    private ListPreference listE911State = null;
    private EditTextPreference textE911Zip = null;
    private EditTextPreference textE911Postal = null;
    private ListPreference listE911Language = null;
    private EditTextPreference textE911Other = null;
    public EditTextPreference textE911Email = null;

    /**
     * e911 is the same object as did.e911: assignObjects fills the form from did.e911 while
     * readAllValues writes into e911, so the two must never point to different records.
     */
    private DID did = null;
    public E911 e911 = null;

    private AlertDialog optionsDialog   = null;
    /**
     * Server method name passed to saveToServer; the friendly label below goes with it, and the
     * case labels in e911Succeeded use the same strings.
     */
    private String         saveMethod = "";
    private String         saveMethodFriendly = "";

    private boolean saving = false;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // While RestarterActivity.restart is set, setup stops here and every preference field
        // stays null.
        if (RestarterActivity.restart) return;

        did = DIDActivity.stack.peek();
        e911 = did.e911;
        busy.showSpinner(false);

        addPreferencesFromResource(R.xml.e911_preferences);

        // did.e911 is assigned before the request starts, because assignObjects reads the record
        // back through did.e911 rather than through e911.
        if (e911 == null) {
            busy.showSpinner(true);
            e911 = did.e911 = new E911(did,this);
            did.e911.requestFull(this);

        } else {
            // The record is already loaded, so the preferences are looked up, given listeners and
            // filled at once.
            assignObjects(true);
        }

        warning = "Needed to trigger exit question";
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {

        // Once a save has started, the results of reloads are ignored so the form is not refilled
        // over the user's edits, until the user reloads from the server.
        if (saving) return;

        // When e911.skipLocal is set, false is passed, so the preference objects and listeners
        // already in place are kept and only the values are refilled.
        assignObjects(! e911.skipLocal);
    }

    @Override
    public void requestFailed(CollectionBase collection, String message, String requestString) {

        // The spinner is hidden before the saving check, so it does not stay up after a failed
        // request during a save.
        busy.showSpinner(false);

        if (saving) return;

        displayMessage("Initialization", "Failed to retrieve E911 Information");
    }

    /**
     * A reply whose status is not "success" shows its "error" field, or its "message" field when
     * there is no "error", titled with the action; for example a failed Validate with only a
     * message shows that message under "Failure in Validate". If neither field exists, the inner
     * catch drops the error and nothing is shown.
     */
    public void e911Succeeded(JSONObject jsonResponse, String what) {

        busy.showSpinner(false);

        try {
            String status = jsonResponse.getString("status");
            if (! status.equalsIgnoreCase("success")) {
                try {
                    if (jsonResponse.has("error")) {
                        status = jsonResponse.getString("error");
                    } else {
                        status = jsonResponse.getString("message");
                    }
                    displayMessage("Failure in " + what, status);
                } catch (Exception e2) {

                }
                return;
            }

            // Validate only shows a confirmation and leaves the editor open; the other three
            // labels close it through updateAndExit, and any other label does nothing.
            switch (what) {
                case "Update":
                    updateAndExit("E911 Update Requested");
                    break;
                case "Validate":
                    Alerts.ok("Your data passed inspection, so it should be safe to use any of the other functions.", "E911 Info passed Validation", activity);
                    break;
                case "Provision":
                    updateAndExit("E911 Provision Requested");
                    break;
                case "Provision Manually":
                    updateAndExit("E911 Manual Provision Requested.");
                    break;
            }
        } catch (Exception e) {
            // A reply without a "status" key ends up here.
            Msg.print("");
        }
    }

    /**
     * Clears changed so the exit question is not asked again, drops the local copy, turns off the
     * local-storage options, and after OK reloads the DID list to copy the new E911 status before
     * going back.
     */
    private void updateAndExit(String alertTitle) {

        changed = false;

        e911.removeFromLocalStorage();  // Must wait until the changes are sent over successfully to do this.
        ((E911EditorActivity) activity).enableLocalOptions(false);

        final AlertDialog dialog = Alerts.ok("It may take a little while for the changes to be accepted. Check the status of the E911 Info in the DID editor.", alertTitle, activity);
        // The OK button's own listener is replaced, so the dialog closes only through the dismiss
        // call below, which is then followed by the reload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                busy.showSpinner(true);
                new DIDCollection().requestFull(new CollectionListener() {
                    @Override
                    public void requestSucceeded(CollectionBase collectionBase) {
                        busy.showSpinner(false);
                        // The reloaded DID is found by the key of the edited DID, and only its
                        // e911Status is copied onto the DID object this editor holds.
                        DID didWithStatus = (DID) collectionBase.getObjectByID(did.key);
                        did.e911Status = didWithStatus.e911Status;
                        activity.onBackPressed();
                    }

                    @Override
                    public void requestFailed(CollectionBase collectionBase, String message, String requestString) {
                        busy.showSpinner(false);
                        // The editor is closed even when the reload fails, because the save itself
                        // has already succeeded.
                        displayMessage("Problem Occurred", "There was a problem reloading the DID to refresh the E911 status. Fresh the DIDs manually from the DID list screen.");
                        activity.onBackPressed();
                    }
                });
            }
        });
    }

    public void e911Failure(String message) {
        Msg.print("");
    }

    /**
     * With addPreferences true, the preferences are looked up and their listeners attached, since
     * every preference from the XML is still on screen. With false, the earlier objects are reused
     * and preferences removed by a previous pass are added back as needed. In both cases all
     * values are then copied in from did.e911.
     */
    private void assignObjects(boolean addPreferences) {

        if (addPreferences) {
            did = DIDActivity.stack.peek();
            e911 = did.e911;
            busy.showSpinner(false);

            // Runs before the lookups below, which search by the keys that e911.addExt returns.
            addExtensions(e911);

            prefE911DID = findPreference(e911.addExt("prefE911DID"));

            textE911FullName = (EditTextPreference) findPreference(e911.addExt("textE911FullName"));
            textE911StreetName = (EditTextPreference) findPreference(e911.addExt("textE911StreetName"));
            textE911StreetNumber = (EditTextPreference) findPreference(e911.addExt("textE911StreetNumber"));
            listE911AddressType = (ListPreference) findPreference(e911.addExt("listE911AddressType"));
            textE911AddressNumber = (EditTextPreference) findPreference(e911.addExt("textE911AddressNumber"));
            textE911City = (EditTextPreference) findPreference(e911.addExt("textE911City"));
            listE911Country = (ListPreference) findPreference(e911.addExt("listE911Country"));
            listE911State = (ListPreference) findPreference(e911.addExt("listE911State"));
            textE911Zip = (EditTextPreference) findPreference(e911.addExt("textE911Zip"));
            textE911Postal = (EditTextPreference) findPreference(e911.addExt("textE911Postal"));
            listE911Language = (ListPreference) findPreference(e911.addExt("listE911Language"));
            textE911Other = (EditTextPreference) findPreference(e911.addExt("textE911Other"));
            textE911Email = (EditTextPreference) findPreference(e911.addExt("textE911Email"));

            // Plain fields go to this fragment's listener, while the country and address type get
            // their own listeners, which change the layout and then pass the change on to the same
            // base handler.
            textE911FullName.setOnPreferenceChangeListener(this);
            textE911StreetName.setOnPreferenceChangeListener(this);
            textE911StreetNumber.setOnPreferenceChangeListener(this);
            textE911AddressNumber.setOnPreferenceChangeListener(this);
            textE911City.setOnPreferenceChangeListener(this);
            listE911State.setOnPreferenceChangeListener(this);
            textE911Zip.setOnPreferenceChangeListener(this);
            textE911Postal.setOnPreferenceChangeListener(this);
            listE911Language.setOnPreferenceChangeListener(this);
            textE911Other.setOnPreferenceChangeListener(this);
            textE911Email.setOnPreferenceChangeListener(this);

            // The chosen value is compared with the display text "United States", whereas
            // assignObjects and readAllValues test the stored country code "us".
            listE911Country.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {

                    if (o.toString().equals("United States")) {
                        SystemTypes.getInstance().didStates.fillPreference(listE911State, e911.state);
                        listE911State.setTitle("State");

                        // The State/Province list has just been refilled with the other region's
                        // entries, so the old selection and any fields that belong only to the
                        // other layout are cleared.
                        listE911State.setValue("");
                        listE911State.setSummary("");
                        textE911Postal.setText("");
                        textE911Postal.setSummary("");
                        textE911Other.setText("");
                        textE911Other.setSummary("");

                        getPreferenceScreen().removePreference(textE911Postal);
                        getPreferenceScreen().removePreference(listE911Language);
                        getPreferenceScreen().removePreference(textE911Other);

                        getPreferenceScreen().addPreference(textE911Zip);


                    } else {
                        // Any country other than the United States gets the province list together
                        // with the Postal, Language and Other info fields.
                        SystemTypes.getInstance().didProvinces.fillPreference(listE911State, e911.state);
                        listE911State.setTitle("Province");

                        listE911State.setValue("");
                        listE911State.setSummary("");
                        textE911Zip.setText("");
                        textE911Zip.setSummary("");

                        getPreferenceScreen().removePreference(textE911Zip);

                        getPreferenceScreen().addPreference(textE911Postal);
                        getPreferenceScreen().addPreference(listE911Language);
                        getPreferenceScreen().addPreference(textE911Other);
                    }

                    // The base handler's return value decides whether the preference keeps the new
                    // value.
                    return E911EditorFragment.super.onPreferenceChange(preference, o);
                }
            });

            listE911AddressType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {

                    if (o.toString().equalsIgnoreCase("<none>")) {
                        getPreferenceScreen().removePreference(textE911AddressNumber);
                    } else {
                        getPreferenceScreen().addPreference(textE911AddressNumber);
                    }
                    return E911EditorFragment.super.onPreferenceChange(preference, o);
                }
            });
        }

        // For example, a DID with note "Office" and name "5551234567" shows "Office (5551234567)".
        prefE911DID.setSummary(did.note + " (" + did.name + ")");

        textE911FullName.setText(did.e911.fullName);
        textE911FullName.setSummary(did.e911.fullName);

        textE911StreetNumber.setText(did.e911.streetNumber);
        textE911StreetNumber.setSummary(did.e911.streetNumber);

        textE911StreetName.setText(did.e911.streetName);
        textE911StreetName.setSummary(did.e911.streetName);

        textE911AddressNumber.setText(did.e911.addressNumber);
        textE911AddressNumber.setSummary(did.e911.addressNumber);

        textE911City.setText(did.e911.city);
        textE911City.setSummary(did.e911.city);

        textE911Email.setText(did.e911.email);
        textE911Email.setSummary(did.e911.email);

        textE911Other.setText(did.e911.otherInfo);
        textE911Other.setSummary(did.e911.otherInfo);

        // Postal and Zip share e911.zipCode, so both are blanked first and only the one that
        // matches the country is filled below.
        textE911Postal.setText("");
        textE911Postal.setSummary("");

        textE911Zip.setText("");
        textE911Zip.setSummary("");

        // Only the address type list gets the extra "+<None>" argument.
        SystemTypes.getInstance().e911AddressTypes.fillPreference(listE911AddressType, e911.addressType, "+<None>");
        SystemTypes.getInstance().e911Countries.fillPreference(listE911Country, e911.country);
        SystemTypes.getInstance().e911Languages.fillPreference(listE911Language, e911.language);

        // On a refill, Zip is added back because an earlier pass may have removed it for a non-US
        // country.
        if (e911.country.equalsIgnoreCase("us")) {
            textE911Zip.setText(did.e911.zipCode);
            textE911Zip.setSummary(did.e911.zipCode);
            SystemTypes.getInstance().didStates.fillPreference(listE911State, e911.state);
            listE911State.setTitle("State");

            if (! addPreferences) getPreferenceScreen().addPreference(textE911Zip);
            getPreferenceScreen().removePreference(textE911Postal);
            getPreferenceScreen().removePreference(listE911Language);
            getPreferenceScreen().removePreference(textE911Other);
        } else {
            if (! addPreferences) {
                getPreferenceScreen().addPreference(textE911Postal);
                getPreferenceScreen().addPreference(listE911Language);
                getPreferenceScreen().addPreference(textE911Other);
            }

            textE911Postal.setText(did.e911.zipCode);
            textE911Postal.setSummary(did.e911.zipCode);
            SystemTypes.getInstance().didProvinces.fillPreference(listE911State, e911.state);
            listE911State.setTitle("Province");
            getPreferenceScreen().removePreference(textE911Zip);
        }

        if (e911.addressType.length() == 0 || e911.addressType.equalsIgnoreCase("<none>")) {
            getPreferenceScreen().removePreference(textE911AddressNumber);
        } else {
            if (! addPreferences) getPreferenceScreen().addPreference(textE911AddressNumber);
        }

        busy.showSpinner(false);
    }

    @Override
    protected void readAllValues() {

        // Text fields are copied as typed, while list values go through reverseKey to turn the
        // shown entry back into the stored key.
        e911.fullName = textE911FullName.getText();
        e911.streetNumber = textE911StreetNumber.getText();
        e911.streetName = textE911StreetName.getText();
        e911.addressType = SystemTypes.getInstance().e911AddressTypes.reverseKey(listE911AddressType.getValue());
        // The address number is kept only when an address type was chosen; otherwise it is saved
        // as empty.
        if (e911.addressType.length() > 0) {
            e911.addressNumber = textE911AddressNumber.getText();
        } else {
            e911.addressNumber = "";
        }
        e911.city = textE911City.getText();
        e911.country = SystemTypes.getInstance().e911Countries.reverseKey(listE911Country.getValue());

        // For the US, language and other info are cleared so that values from an earlier non-US
        // entry are not sent.
        if (e911.country.equalsIgnoreCase("us")) {
            e911.state = SystemTypes.getInstance().didStates.reverseKey(listE911State.getValue());
            e911.zipCode = textE911Zip.getText();
            e911.language = "";
            e911.otherInfo = "";

        } else {
            e911.state = SystemTypes.getInstance().didProvinces.reverseKey(listE911State.getValue());
            e911.zipCode = textE911Postal.getText();
            e911.language = SystemTypes.getInstance().e911Languages.reverseKey(listE911Language.getValue());
            // For example, a non-US record with no language chosen gets "" from reverseKey and is
            // saved with "EN".
            if (e911.language.length() == 0) e911.language = "EN";
            e911.otherInfo = textE911Other.getText();
        }

        e911.email = textE911Email.getText();

        // The base class runs last, after every field has been copied into e911.
        super.readAllValues();
    }

    /**
     * Always returns false, so the editor stays open; it closes later through updateAndExit once a
     * save succeeds. The default choice is Update, and the onShow listener changes it when the
     * record is not active.
     */
    @Override
    public boolean askToExit(String title, Activity a) {

        readAllValues();            // This ensures all preferences values are retrieved prior to any operation.

        saveMethod = "e911Update";
        saveMethodFriendly = "Update";

        // The OK handler given here is replaced on the positive button once the dialog is shown.
        optionsDialog = Alerts.question("", "", getActivity(), R.layout.popup_e911_options, false, "OK", this, "Cancel", this, "", null);

        optionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final TextView textWarning = (TextView) optionsDialog.findViewById(R.id.textE911Warning);
                final RadioButton radioValidate = (RadioButton) optionsDialog.findViewById(R.id.CheckE911Validate);
                final RadioButton radioUpdate = (RadioButton) optionsDialog.findViewById(R.id.CheckE911Update);
                final RadioButton radioProvision = (RadioButton) optionsDialog.findViewById(R.id.CheckE911Provision);
                final RadioButton radioProvisionManual = (RadioButton) optionsDialog.findViewById(R.id.CheckE911ProvisionManual);

                // An active record can be updated or validated but not provisioned. An inactive
                // one cannot be updated, so Validate is checked and saveMethod is changed to match
                // the checked button.
                if (e911.isActive()) {
                    radioProvision.setEnabled(false);
                    radioProvisionManual.setEnabled(false);

                } else {
                    radioUpdate.setEnabled(false);
                    radioValidate.setChecked(true);
                    saveMethod = "e911Validate";
                    saveMethodFriendly = "Validate";
                }

                // Each radio button sets both strings together, so the label sent with the save
                // always matches the method.
                radioUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMethod = "e911Update";
                        saveMethodFriendly = "Update";
                    }
                });

                radioValidate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMethod = "e911Validate";
                        saveMethodFriendly = "Validate";
                    }
                });

                radioProvision.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMethod = "e911Provision";
                        saveMethodFriendly = "Provision";
                    }
                });

                radioProvisionManual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMethod = "e911ProvisionManually";
                        saveMethodFriendly = "Provision Manually";
                    }
                });

            }
        });

        // The dialog must be shown before getButton is called, because AlertDialog returns no
        // buttons until it has been created.
        optionsDialog.show();

        optionsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsDialog.dismiss();

                // Set before the request is sent, so any collection callbacks that arrive during
                // the save leave the user's values on screen.
                saving = true;

                e911.addListener(E911EditorFragment.this);
                busy.showSpinner(true);
                e911.saveToServer(saveMethod, saveMethodFriendly);
            }
        });

        return false;
    }

    /**
     * Brings the stored local copy back into the form, refilling values only because the listeners
     * are already attached.
     */
    public void reloadLocalStorage() {
        e911.skipLocal = false;
        e911.clear();
        e911.retrieveLocalStorage();
        assignObjects(false);
    }

    /**
     * Clears saving so that the server reply refills the form again.
     */
    public void reloadServer() {
        saving = false;
        busy.showSpinner(true);
        e911.clear();
        e911.requestFull(this, true);
    }

    /**
     * Only Yes has a handler; No just closes the dialog and leaves everything unchanged.
     */
    public void clearLocalStorage() {

        final AlertDialog dialog = Alerts.question("Clear Local Storage for this E911 (this operating can not be undone)?", "Clear",
                activity,true,"Yes",null,"No",null,"",null);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // After the local copy is removed, the record is reloaded from the server so the
                // form does not stay empty.
                e911.clear();
                e911.removeFromLocalStorage();
                reloadServer();
            }
        });
    }
}
