/*
 * Shows the account's call recordings as a list grouped by day, filtered by a date range and a
 * search text kept in the default SharedPreferences, and plays a recording when it is tapped.
 * onCreate sets up the list and runs the phonebook prerequisites. prerequisitesMet then calls
 * makeRequest, which starts a CallRecordingsLoader for the stored from/to dates. requestSucceeded
 * either rebuilds the rows with fillList or, when given a null collection, caches and plays one
 * downloaded recording. Menu actions rewrite the stored range or search and call makeRequest
 * again, while delete and email go through save tasks whose success triggers a forced reload.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;

public class CallRecordingsActivity extends ViewActivity implements PrerequisitesListener {
    /**
     * Day stamp in milliseconds of the last time this screen was opened. It is static, so it lasts
     * across instances for the life of the process; it starts at 0, which onCreate treats as a
     * first visit.
     */
    public static long lastAccess;
    /**
     * Account in column 6 of the long-pressed row. executeMenu clears it on every call, and the
     * delete confirmation and the email save task read it.
     */
    private String account;
    /**
     * Main call account key set in onCreate. fillList labels an outbound recording whose
     * destination starts with it as an internal extension call. It stays empty if the lookup
     * throws.
     */
    private String accountNumber;
    private final boolean cancelled;
    private final long duration;
    private File file;
    private CallRecordingsLoader loader;
    private TextView noEntries;
    private final boolean nameFirst = true;
    private final boolean showSeconds = false;
    private final boolean swapTimes = false;
    /**
     * Recording last tapped. tappedFile sets it, and requestSucceeded writes its bytes to disk
     * when a download returns.
     */
    private CallRecording selectedRecording = null;
    /**
     * Kept so onClick can tell this dialog's buttons apart from those of other dialogs using the
     * same listener.
     */
    private AlertDialog searchDialog = null;
    /**
     * Saved search chosen in the search dialog's spinner. It is cleared once the typed text no
     * longer equals its searchString.
     */
    private SavedSearch selectedSearch = null;
    private SearchElement searchElement = null;
    private final SearchEngine searchEngine = new SearchEngine();
    /**
     * Column 5 of the long-pressed row, sent as the recording name when deleting or emailing.
     */
    private String recordingName;

    public CallRecordingsActivity() {
        this.loader = null;
        this.accountNumber = "";
        this.duration = 0L;
        this.file = null;
        this.cancelled = false;
        this.noEntries = null;
        this.recordingName = "";
        this.account = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While a restart is pending, return before the layout is set, so none of the setup below
        // runs.
        if (RestarterActivity.restart) {
            return;
        }
        setContentView(R.layout.activity_call_recordings);
        menuID = R.menu.call_recording;
        // The long-press menu is attached only when the rights lookup for index 5 returns exactly
        // 3.
        if (SystemTypes.getInstance().rights.getRights(5) == 3) {
            this.contextMenuID = R.menu.call_recordings_context;
        }
        // The spinner stays up until requestSucceeded or requestFailed hides it.
        this.busy.showSpinnerWithDim(true, 0.0f);
        this.errorName = "Call Recordings";
        try {
            this.accountNumber = SystemTypes.getInstance().callAccounts.getMainAccount().key;
        } catch (Exception e) {
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        long today = Converters.stripTime(new Date()).getTime();
        // On the first visit of a new day, fall back to the defaults unless the range was changed
        if (today != lastAccess) {
            long lastSave = 0;
            try {
                lastSave = Converters.getDateFromString(prefs.getString("dateCallsRecordTo", "")).getTime();
            } catch (Exception e2) {
            }
            // Defaults apply on the first visit since the process started, or when no end date is
            // stored or it fails to parse, or when the stored end date equals the previous visit's
            // day and that day is before today. For example, a visit yesterday with the range
            // ending yesterday makes today's visit reset the range, while a range ending on some
            // other picked day is kept.
            if (lastAccess == 0 || lastSave == 0 || (lastAccess == lastSave && lastAccess < today)) {
                getDefaults();
            }
            lastAccess = today;
        }
        PhoneNumber.clearLookups();
        createListView(R.id.listCallRecordings);
        // Day header rows hold two cells and recording rows seven, so the size check below ignores
        // taps on headers.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Users below level 2 at index 6 get an alert; tappedFile itself plays only when
                // that level is exactly 3, so level 2 passes here but plays nothing.
                if (SystemTypes.getInstance().rights.getRights(6) < 2) {
                    Alerts.ok("You don't have the necessary access rights to play this message.", "Play Recordings", CallRecordingsActivity.this);
                    return;
                }
                if (CallRecordingsActivity.this.list.size() > position && CallRecordingsActivity.this.list.get(position).size() > 4) {
                    CallRecordingsActivity.this.tappedFile(position);
                }
            }
        });
        setTitle("Call Recordings");
        this.noEntries = (TextView) findViewById(R.id.textNoEntries);
        this.noEntries.setVisibility(View.GONE);
        // Without a stored sign-up date, ask for one; Cancel closes the screen.
        // executePrerequisites below still runs at once, and Set runs the prerequisites again
        // through CallListActivity.
        if (!prefs.contains("dateOptionsSignUp")) {
            final AlertDialog dialog = Alerts.question("", "Missing Sign-up Date", this, R.layout.popup_sign_up_date, true, "Set", null, "Cancel", null, "", null);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DatePicker date = (DatePicker) dialog.findViewById(R.id.dateSignUp);
                    // DatePicker.getMonth is zero-based, matching the month argument of the
                    // GregorianCalendar constructor.
                    GregorianCalendar dt = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth());
                    prefs.edit().putString("dateOptionsSignUp", Converters.convertDateToString(dt.getTime())).commit();
                    Values.signUpDate = new Date(dt.getTime().getTime());
                    dialog.dismiss();
                    CallListActivity.executePrerequisites(CallRecordingsActivity.this, false);
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    CallRecordingsActivity.this.finish();
                }
            });
        }
        executePrerequisites(this, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only full recording rows, with more than six cells, get a menu; for day headers super is
        // never called, so nothing is inflated.
        if (info.position >= 0 && info.position < this.list.size() && this.list.get(info.position).size() > 6) {
            super.onCreateContextMenu(menu, v, menuInfo);
            boolean disable = false;
            // Delete is disabled when the rights value for index 6 is below 3.
            if (SystemTypes.getInstance().rights.getRights(6) < 3) {
                disable = true;
            }
            MenuItem item = menu.findItem(R.id.action_delete);
            if (item != null && disable) {
                item.setEnabled(false);
            }
            MenuItem item2 = menu.findItem(R.id.action_delete);
            if (item2 != null && disable) {
                item2.setEnabled(false);
            }
        }
    }

    /**
     * After confirmation, stores the current search text as the default pattern. The date range is
     * not saved, because getDefaults recomputes it from listOptionsDays.
     */
    public void setDefaults() {
        final AlertDialog dialog = Alerts.question("Save current options as the default?", "Set Call Recordings Defaults", this, true, "Yes", null, "Cancel", null, "", null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                SharedPreferences.Editor prefsEdit = prefs.edit();
                String defaultFilter = prefs.getString("textCallsRecordSearch", "");
                prefsEdit.putString("defaultRecordPattern", defaultFilter);
                prefsEdit.commit();
                CallRecordingsActivity.this.showToast("New defaults have been set");
            }
        });
    }

    /**
     * Resets the stored range to the default span ending today and the search text to the saved
     * default pattern.
     */
    public static void getDefaults() {
        setDefaultDateRange();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        String defaultFilter = prefs.getString("defaultRecordPattern", "");
        prefsEdit.putString("textCallsRecordSearch", defaultFilter);
        prefsEdit.commit();
    }

    /**
     * Snapshots the search and range into the save* keys before the preferences screen opens, so
     * restoreSettings can put them back.
     */
    private void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        String search = prefs.getString("textCallsRecordSearch", "");
        prefsEdit.putString("saveRecordPattern", search);
        String fromDate = prefs.getString("dateCallsRecordFrom", "");
        prefsEdit.putString("saveFromRecordDate", fromDate);
        String toDate = prefs.getString("dateCallsRecordTo", "");
        prefsEdit.putString("saveToRecordDate", toDate);
        prefsEdit.commit();
    }

    /**
     * Copies the snapshot back. The search is always restored, even when empty, but a date is
     * written back only when its snapshot is non-empty; otherwise the current date stays.
     */
    public static void restoreSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        String search = prefs.getString("saveRecordPattern", "");
        prefsEdit.putString("textCallsRecordSearch", search);
        String fromDate = prefs.getString("saveFromRecordDate", "");
        if (fromDate.length() > 0) {
            prefsEdit.putString("dateCallsRecordFrom", fromDate);
        }
        String toDate = prefs.getString("saveToRecordDate", "");
        if (toDate.length() > 0) {
            prefsEdit.putString("dateCallsRecordTo", toDate);
        }
        prefsEdit.commit();
    }

    /**
     * With the default listOptionsDays of "7", numDays is 6, so the range runs from six days ago
     * through today, seven days counting both ends. A non-numeric setting falls back to 5, giving
     * a six-day span.
     */
    private static void setDefaultDateRange() {
        int numDays;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        GregorianCalendar cal = new GregorianCalendar();
        Date end = cal.getTime();
        String endStr = Converters.convertDateToString(end);
        String daysStr = prefs.getString("listOptionsDays", "7");
        try {
            numDays = Integer.parseInt(daysStr) - 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            numDays = 5;
        }
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("dateCallsRecordTo", endStr);
        // The end string was taken before this call moves cal back.
        cal.add(Calendar.DAY_OF_MONTH, -numDays);
        Date start = cal.getTime();
        String startStr = Converters.convertDateToString(start);
        prefsEdit.putString("dateCallsRecordFrom", startStr);
        prefsEdit.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GETEMAILADDRESS serves as the contact-picker request code and as the save-task code
        // passed below. This lets saveSucceeded tell an email send apart from a delete.
        if (requestCode == Values.GETEMAILADDRESS && data != null) {
            // Reads the email address from the picked contact, then sends a save task naming the
            // recording and account chosen in executeMenu. An empty cursor returns before
            // super.onActivityResult runs.
            Cursor cursor = null;
            try {
                Uri uri = data.getData();
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor.getCount() == 0) {
                    return;
                }
                cursor.moveToFirst();
                String address = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS));
                RequestTask saveTask = this.requests.getSaveTask("sendCallRecordingEmail", true, null);
                saveTask.addParam("account", this.account);
                saveTask.addParam("callrecording", this.recordingName);
                saveTask.addParam("email", address);
                this.requests.continueSpinner();
                // Passing the request code and the address lets saveSucceeded show which address
                // the email went to.
                this.requests.executeSaveTasks(Values.GETEMAILADDRESS, address);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (resultCode == Values.SAVECHANGES) {
            // Any other result of SAVECHANGES reloads the list with the stored range.
            makeRequest(false, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the clearing of the phonebook and of the name IDs to one PrerequisitesTask, both with
     * forcePhonebook, and hands it the listener; this activity answers in prerequisitesMet by
     * loading the list.
     */
    public static void executePrerequisites(PrerequisitesListener listener, boolean forcePhonebook) {
        PrerequisitesTask task = new PrerequisitesTask(listener);
        task.add(SystemTypes.getInstance().phonebook.clear(forcePhonebook));
        task.add(SystemTypes.getInstance().nameIDs.clear(forcePhonebook));
        task.execute(new Void[0]);
    }

    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        return new CallRecordingsAdapter(this, this.list);
    }

    @Override
    public void prerequisitesMet(boolean success) {
        // The list is loaded whether or not the prerequisites succeeded.
        makeRequest(false, false);
    }

    /**
     * Starts a fresh CallRecordingsLoader for the stored from/to dates and replaces the previous
     * reference. force and saveReqOnly are true only from taskSucceeded.
     */
    private void makeRequest(boolean force, boolean saveReqOnly) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        String fromStr = prefs.getString("dateCallsRecordFrom", "");
        String toStr = prefs.getString("dateCallsRecordTo", "");
        Date firstDate = Converters.getDateFromString(fromStr);
        Date lastDate = Converters.getDateFromString(toStr);
        this.loader = new CallRecordingsLoader(this, force);
        this.loader.start(firstDate, lastDate, false, true, saveReqOnly);
    }

    @Override
    public void onBackPressed() {
        try {
            // Before the first request the loader is null, and the exception is swallowed so back
            // navigation still proceeds.
            this.loader.cancel();
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    public void executeMenu(int menuItemID, int position, boolean isContextMenu, MenuItem item) {
        ArrayList<String> row;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // account is cleared on every call, so delete and email act only when a valid recording
        // row was long-pressed. recordingName keeps its last value until the next such row.
        this.account = "";
        if (this.longClickPosition >= 0 && this.longClickPosition < this.list.size()) {
            row = this.list.get(this.longClickPosition);
            if (row.size() > 6) {
                this.recordingName = row.get(5);
                this.account = row.get(6);
            }
        } else {
            row = null;
        }
        switch (menuItemID) {
            case R.id.action_defaults:
                setDefaults();
                break;
            case R.id.action_delete:
                if (row != null && this.account.length() > 0) {
                    final AlertDialog dialog = Alerts.question("Are you sure you wish to delete this Recording?", "Delete Call Recording", this, true, "Yes", null, "No", null, "", null);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallRecordingsActivity.this.deleteRecording(CallRecordingsActivity.this.recordingName, CallRecordingsActivity.this.account);
                            dialog.dismiss();
                        }
                    });
                    break;
                }
                break;
            // All fixed ranges share setNewRange, which switches on the item ID.
            case R.id.action_last_30:
            case R.id.action_last_60:
            case R.id.action_last_month:
            case R.id.action_month_to_date:
            case R.id.action_since_signup:
            case R.id.action_year_to_date:
                setNewRange(menuItemID);
                break;
            case R.id.action_pick:
                pickMonth();
                break;
            case R.id.action_refresh:
                makeRequest(false, false);
                break;
            case R.id.action_restore:
                getDefaults();
                // Clearing TODateChangedRecordings matches the default range, which ends today;
                // setNewRange sets it true only for the last-month range.
                prefs.edit().putBoolean("TODateChangedRecordings", false).commit();
                makeRequest(false, false);
                break;
            case R.id.action_saved_searches:
                launchActivity(SavedSearchActivity.class);
                break;
            case R.id.action_search:
                askForSearchString();
                break;
            case R.id.action_send_email:
                if (row != null && this.account.length() > 0) {
                    sendEmail();
                    break;
                }
                break;
            case R.id.action_settings:
                // Take the snapshot before the preferences screen opens, so the earlier search and
                // range can be brought back.
                saveSettings();
                HashMap<String, String> valueMap = new HashMap<>();
                valueMap.put("type", "CallRecordings");
                launchActivity(CallListPrefsActivity.class, valueMap);
                break;
        }
        // Every menu choice, handled here or not, is also passed to the base class.
        super.executeMenu(menuItemID, position, isContextMenu, item);
    }

    private void deleteRecording(String name, String account) {
        // Unlike the email send, no request code or data is passed; taskSucceeded then forces a
        // reload.
        RequestTask saveTask = this.requests.getSaveTask("delCallRecording", true, null);
        saveTask.addParam("callrecording", name);
        saveTask.addParam("account", account);
        this.requests.continueSpinner();
        this.requests.executeSaveTasks();
    }

    @Override
    public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
        // After any save task, such as a delete or an email send, reload with force and
        // saveReqOnly set.
        super.taskSucceeded(returnedObject, task, returnedType, refObj);
        makeRequest(true, true);
    }

    private void sendEmail() {
        try {
            // Opens the contact picker filtered to email entries; the choice comes back in
            // onActivityResult under GETEMAILADDRESS.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            startActivityForResult(intent, Values.GETEMAILADDRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveSucceeded(JSONObject data) {
        // Only the email send shows a toast; the stored requestData is the address passed to
        // executeSaveTasks.
        if (this.requests.requestCode == Values.GETEMAILADDRESS) {
            showToast("Email successfully sent to:\n" + this.requests.requestData);
        }
        super.saveSucceeded(data);
    }

    /**
     * Rewrites the stored range for a fixed menu choice and reloads. Every choice except the last
     * month ends today, and any start earlier than the sign-up date is raised to it.
     */
    private void setNewRange(int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        GregorianCalendar now = new GregorianCalendar();
        Date last = now.getTime();
        Date start = null;
        // end starts as the first day of the current month.
        GregorianCalendar end = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        switch (value) {
            case R.id.action_last_30:
            // Any unrecognized ID behaves like the last 30 days.
            default:
                now.add(Calendar.DAY_OF_MONTH, -30);
                start = now.getTime();
                prefs.edit().putBoolean("TODateChangedRecordings", false).commit();
                break;
            case R.id.action_last_60:
                now.add(Calendar.DAY_OF_MONTH, -60);
                start = now.getTime();
                prefs.edit().putBoolean("TODateChangedRecordings", false).commit();
                break;
            case R.id.action_last_month:
                // For example, on the 15th of a month, end steps back to the last day of the
                // previous month and startCal to its first day. The flag turns true because this
                // range no longer ends today.
                end.add(Calendar.DAY_OF_MONTH, -1);
                last.setTime(end.getTime().getTime());
                GregorianCalendar startCal = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
                startCal.add(Calendar.MONTH, -1);
                start = startCal.getTime();
                prefs.edit().putBoolean("TODateChangedRecordings", true).commit();
                break;
            case R.id.action_month_to_date:
                start = end.getTime();
                prefs.edit().putBoolean("TODateChangedRecordings", false).commit();
                break;
            case R.id.action_year_to_date:
                start = new GregorianCalendar(now.get(Calendar.YEAR), 0, 1).getTime();
                prefs.edit().putBoolean("TODateChangedRecordings", false).commit();
                break;
            case R.id.action_since_signup:
                start = Values.signUpDate;
                prefs.edit().putBoolean("TODateChangedRecordings", false).commit();
                break;
        }
        // The since-signup case uses the same Date object as Values.signUpDate, so the times are
        // equal and it is left as is.
        if (start.getTime() < Values.signUpDate.getTime()) {
            start.setTime(Values.signUpDate.getTime());
        }
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("dateCallsRecordTo", Converters.convertDateToString(last));
        prefsEdit.putString("dateCallsRecordFrom", Converters.convertDateToString(start));
        prefsEdit.commit();
        makeRequest(false, false);
    }

    /**
     * Lets the user pick one calendar month and stores its first and last days as the range. The
     * choice is checked against today and the sign-up date before the list reloads.
     */
    private void pickMonth() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        final AlertDialog dialog = Alerts.question("", "Pick Month", this, R.layout.popup_pick_a_month, false, "Display", null, "Cancel", null, "", null);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Together with y = 100, this places the dialog 100 px below the top edge.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = 100;
        dialog.show();
        String[] months = getResources().getStringArray(R.array.array_months_human);
        final Spinner month = (Spinner) dialog.findViewById(R.id.spinnerMonth);
        month.setAdapter(new CustomArrayAdapter<>(this, android.R.layout.simple_spinner_item, months));
        GregorianCalendar cal = new GregorianCalendar();
        final int currentYear = cal.get(Calendar.YEAR);
        cal.setTime(Converters.getDateFromString(prefs.getString("dateCallsRecordFrom", "")));
        // Preselects the month and the year of the stored start date.
        month.setSelection(cal.get(Calendar.MONTH));
        int defaultYear = cal.get(Calendar.YEAR);
        // Years run from the current year down to the sign-up year, or down to 2000 without one. A
        // sign-up two years back gives three entries, with the current year first.
        int firstYear = 2000;
        if (Values.signUpDate != null) {
            cal.setTime(Values.signUpDate);
            firstYear = cal.get(Calendar.YEAR);
        }
        String[] yearStrings = new String[(currentYear - firstYear) + 1];
        int numYears = 0;
        for (int year = currentYear; year >= firstYear; year--) {
            yearStrings[numYears] = Integer.toString(year);
            numYears++;
        }
        CustomArrayAdapter<String> arrayAdapterYears = new CustomArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearStrings);
        final Spinner yearSpinner = (Spinner) dialog.findViewById(R.id.spinnerYear);
        yearSpinner.setAdapter(arrayAdapterYears);
        // Position equals the number of years back from the current year, because the list is in
        // descending order.
        yearSpinner.setSelection(currentYear - defaultYear);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Undoes the descending order: position 0 is this year and position 1 is last
                // year.
                int selectedYear = currentYear - yearSpinner.getSelectedItemPosition();
                Date firstDate = new GregorianCalendar(selectedYear, month.getSelectedItemPosition(), 1).getTime();
                GregorianCalendar lastCal = new GregorianCalendar();
                lastCal.setTime(firstDate);
                // First day plus one month minus one day gives the month's last day; for example,
                // the 1st of a 30-day month becomes the 30th.
                lastCal.add(Calendar.MONTH, 1);
                lastCal.add(Calendar.DAY_OF_MONTH, -1);
                Date lastDate = lastCal.getTime();
                Date now = Converters.stripTime(new Date());
                // A month starting after today is rejected, and so is one ending before the
                // sign-up date. A month that contains the sign-up date starts on that date
                // instead.
                if (firstDate.getTime() > now.getTime()) {
                    Alerts.ok("The selected month is in the future!", "Invalid Month", CallRecordingsActivity.this);
                    return;
                }
                if (lastDate.getTime() < Values.signUpDate.getTime()) {
                    Alerts.ok("The selected month predates your VoIP.ms account!", "Invalid Month", CallRecordingsActivity.this);
                    return;
                }
                if (firstDate.getTime() < Values.signUpDate.getTime()) {
                    firstDate.setTime(Values.signUpDate.getTime());
                }
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putString("dateCallsRecordTo", Converters.convertDateToString(lastDate));
                prefsEdit.putString("dateCallsRecordFrom", Converters.convertDateToString(firstDate));
                prefsEdit.commit();
                CallRecordingsActivity.this.makeRequest(false, false);
            }
        });
    }

    private void askForSearchString() {
        // OK and Cancel go to this activity's onClick. Clear's handler is set on the button after
        // show, replacing the default one, so the dialog stays open while its fields are reset.
        this.searchDialog = Alerts.question("", "", this, R.layout.popup_call_list_search, false, "OK", this, "Cancel", this, "Clear", null);
        this.searchDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                final EditText filter = (EditText) CallRecordingsActivity.this.searchDialog.findViewById(R.id.searchText);
                final CheckBox check = (CheckBox) CallRecordingsActivity.this.searchDialog.findViewById(R.id.CheckDefaultRange);
                final CheckBox checkRestore = (CheckBox) CallRecordingsActivity.this.searchDialog.findViewById(R.id.CheckRestore);
                final Spinner spinner = (Spinner) CallRecordingsActivity.this.searchDialog.findViewById(R.id.spinnerSavedSearch);
                String currentFilter = prefs.getString("textCallsRecordSearch", "");
                filter.setText(currentFilter);
                // The two range checkboxes exclude each other: checking one unchecks the other.
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton comp, boolean isChecked) {
                        if (isChecked) {
                            checkRestore.setChecked(false);
                        }
                    }
                });
                checkRestore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton comp, boolean isChecked) {
                        if (isChecked) {
                            check.setChecked(false);
                        }
                    }
                });
                // The spinner lists each saved search name followed by a placeholder entry; with
                // no saved searches it is hidden.
                if (SystemTypes.getInstance().searches.size() > 0) {
                    final CustomArrayAdapter<String> groupAdapter = new CustomArrayAdapter<>(CallRecordingsActivity.this, android.R.layout.simple_spinner_item);
                    for (int i = 0; i < SystemTypes.getInstance().searches.size(); i++) {
                        SavedSearch savedSearch = SystemTypes.getInstance().searches.getSavedSearch(i);
                        groupAdapter.add(savedSearch.name);
                    }
                    groupAdapter.add("Select a Saved Search ...");
                    groupAdapter.setSizeOffset(1);
                    spinner.setAdapter(groupAdapter);
                    filter.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        }

                        @Override
                        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        }

                        @Override
                        public void afterTextChanged(Editable arg0) {
                            // Editing the text away from the chosen saved search moves the spinner
                            // back to the placeholder and forgets the choice.
                            if (CallRecordingsActivity.this.selectedSearch != null && !arg0.toString().equals(CallRecordingsActivity.this.selectedSearch.searchString)) {
                                spinner.setSelection(spinner.getCount());
                                CallRecordingsActivity.this.selectedSearch = null;
                            }
                        }
                    });
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            TextView text = (TextView) parent.getChildAt(0);
                            text.setTextColor(Values.textColor);
                            // When the chosen name resolves to a saved search, its string replaces
                            // the text field.
                            CallRecordingsActivity.this.selectedSearch = (SavedSearch) SystemTypes.getInstance().searches.getObjectByName(groupAdapter.getItem(pos));
                            if (CallRecordingsActivity.this.selectedSearch != null) {
                                filter.setText(CallRecordingsActivity.this.selectedSearch.searchString);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                    // The dialog opens on the placeholder, with no saved search chosen.
                    spinner.setSelection(groupAdapter.getCount());
                    CallRecordingsActivity.this.selectedSearch = null;
                    return;
                }
                spinner.setVisibility(View.GONE);
            }
        });
        this.searchDialog.show();
        OS.showKeyboard(false);
        // Clear empties the text and resets the spinner without closing the dialog.
        this.searchDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EditText filter = (EditText) CallRecordingsActivity.this.searchDialog.findViewById(R.id.searchText);
                filter.setText("");
                Spinner spinner = (Spinner) CallRecordingsActivity.this.searchDialog.findViewById(R.id.spinnerSavedSearch);
                spinner.setSelection(spinner.getCount());
                CallRecordingsActivity.this.selectedSearch = null;
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the search dialog is handled here; other dialogs go straight to the base class.
        if (dialog == this.searchDialog) {
            EditText filter = (EditText) this.searchDialog.findViewById(R.id.searchText);
            OS.hideKeyboard(filter);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SearchEngine engine = new SearchEngine();
                // The typed text is stored before validation, so an invalid search still replaces
                // the saved filter. The alert then returns without reloading and without calling
                // super.onClick.
                SearchElement element = engine.generateSearch(filter.getText().toString());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putString("textCallsRecordSearch", filter.getText().toString());
                prefsEdit.commit();
                if (element.getError().length() > 0) {
                    Alerts.ok(element.getError(), "Improper Search", this);
                    return;
                }
                CheckBox check = (CheckBox) this.searchDialog.findViewById(R.id.CheckDefaultRange);
                CheckBox checkRestore = (CheckBox) this.searchDialog.findViewById(R.id.CheckRestore);
                // With default range checked, the range resets and the list reloads. With restore
                // checked, getDefaults also replaces the typed search with the default pattern
                // before reloading. With neither, the already loaded recordings are filtered again
                // through requestSucceeded, with no new request.
                if (check.isChecked()) {
                    setDefaultDateRange();
                    makeRequest(false, false);
                } else if (checkRestore.isChecked()) {
                    getDefaults();
                    makeRequest(false, false);
                } else {
                    requestSucceeded(SystemTypes.getInstance().details);
                }
            }
        }
        super.onClick(dialog, which);
    }

    @Override
    protected void okayWithoutSave() {
        // Like a search with no range change, this re-filters the loaded recordings through
        // requestSucceeded.
        requestSucceeded(SystemTypes.getInstance().details);
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {
        // Any non-null collection only triggers fillList, which reads the recordings from
        // SystemTypes rather than from the argument.
        this.busy.showSpinner(false);
        if (collection == null) {
            // A single recording was downloaded: cache it on disk and play it
            String root = getFilesDir().getAbsolutePath();
            File dir = new File(root + File.separator + "Call Recordings");
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The cache path is the files directory, then "Call Recordings", then the name plus
            // ".mp3", the same path tappedFile checks. A write failure is only logged, and
            // playback still uses the bytes in memory.
            this.file = new File(root + File.separator + "Call Recordings" + File.separator + this.selectedRecording.name + ".mp3");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(this.file);
                try {
                    fileOutputStream.write(this.selectedRecording.bytes);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.mediaEngine.playBytes(this.selectedRecording.bytes);
            return;
        }
        fillList();
    }

    @Override
    public void requestFailed(CollectionBase collection, String message, String requestString) {
        this.busy.showSpinner(false);
        super.requestFailed(collection, message, requestString);
    }

    /**
     * Rebuilds newList from the sorted recordings. A recording is kept when its DID (inbound) or
     * sub-account (outbound) is included and, if a search is stored, it matches. A two-cell header
     * row is inserted whenever the formatted day changes, so three recordings over two days give
     * five rows. Recording rows hold label, duration, time, DID name or sub-account description,
     * i/o, name and account.
     */
    private void fillList() {
        SubAccount ca;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        this.newList.clear();
        SystemTypes.getInstance().callRecordings.sort();
        String thisHead = null;
        int size = 0;
        try {
            // If the size lookup throws, size stays 0 and the list comes out empty.
            size = SystemTypes.getInstance().callRecordings.size();
        } catch (Exception e) {
        }
        // Lowercased like the names it is matched against; searchElement is rebuilt only for a
        // non-empty filter.
        String filter = prefs.getString("textCallsRecordSearch", "").toLowerCase();
        if (filter.length() > 0) {
            this.searchElement = this.searchEngine.generateSearch(filter);
        }
        for (int i = 0; i < size; i++) {
            CallRecording cm = SystemTypes.getInstance().callRecordings.getCallRecording(i);
            boolean inbound = cm.isInbound();
            boolean match;
            boolean include;
            if (filter.length() <= 0) {
                match = true;
            } else if (cm.isInbound()) {
                PhoneNumber number = new PhoneNumber(cm.caller, true);
                match = this.searchElement.isMatch(number.getRaw() + " " + number.getName().toLowerCase());
            } else {
                match = this.searchElement.isMatch(cm.callerID.getRaw() + " " + cm.callerID.getName().toLowerCase());
            }
            if (inbound) {
                DID did = SystemTypes.getInstance().dids.FindDIDByRawNumber(cm.destination);
                include = SystemTypes.getInstance().includes.isIncluded(did);
                ca = null;
            } else {
                String str = SystemTypes.getInstance().callAccounts.findStr(cm.account);
                ca = SystemTypes.getInstance().callAccounts.getSubAccountByName(str);
                include = SystemTypes.getInstance().includes.isIncluded(ca);
            }
            if (include && match) {
                String thisDate = Converters.convertDateToString("dd-MMM-yyyy   (EEEE)", cm.date);
                if (thisHead == null || !thisDate.equals(thisHead)) {
                    ArrayList<String> dateRow = new ArrayList<>();
                    dateRow.add("   " + thisDate);
                    dateRow.add("");
                    this.newList.add(dateRow);
                    thisHead = thisDate;
                }
                ArrayList<String> row = new ArrayList<>();
                String name = cm.callerID.getName();
                String number = cm.callerID.getNumber();
                if (cm.isInbound()) {
                    PhoneNumber pn = new PhoneNumber(cm.caller, true);
                    if (pn.getName().length() == 0) {
                        row.add(pn.getNumber());
                    } else {
                        row.add(pn.getName() + " (" + pn.getNumber() + ")");
                    }
                } else if (cm.destination.startsWith(this.accountNumber)) {
                    SubAccount sub = SystemTypes.getInstance().subAccounts.findByExtension10(cm.caller);
                    if (sub == null || !sub.enableInternalCallerID) {
                        row.add("Internal Call (Ext " + cm.caller + ")");
                    } else {
                        row.add(sub.internalCallerID + " (Ext " + cm.caller + ")");
                    }
                } else if (cm.callerID.getName().length() == 0) {
                    row.add(number);
                } else {
                    row.add(name + " (" + number + ")");
                }
                row.add(cm.getDuration());
                // H:mm gives 24-hour time without a leading zero on the hour, such as 9:05 or
                // 17:30.
                String timeString = Converters.convertDateToString("H:mm", cm.date);
                row.add(timeString);
                if (inbound) {
                    PhoneNumber phoneNumber = new PhoneNumber(cm.destination);
                    row.add(SystemTypes.getInstance().dids.findNameByNumber(phoneNumber));
                } else {
                    row.add(ca.description);
                }
                // Column 4 marks the direction; columns 5 and 6 are what tappedFile and
                // executeMenu read back.
                if (cm.isInbound()) {
                    row.add("i");
                } else {
                    row.add("o");
                }
                row.add(cm.name);
                row.add(cm.account);
                this.newList.add(row);
            }
        }
        postFill();
    }

    @Override
    public void postFill() {
        // Shows the "no entries" text when nothing passed the filters.
        if (this.newList.size() == 0) {
            this.noEntries.setVisibility(View.VISIBLE);
        } else {
            this.noEntries.setVisibility(View.GONE);
        }
        super.postFill();
    }

    /**
     * Plays the tapped recording only when the rights value for index 6 is exactly 3, stopping any
     * current playback first. Bytes already in memory play directly; otherwise the cached file is
     * read, and failing that requestFull is called with this activity while the spinner stays up.
     */
    private void tappedFile(int position) {
        if (SystemTypes.getInstance().rights.getRights(6) == 3) {
            this.mediaEngine.killPlayer(true);
            ArrayList<String> row = this.list.get(position);
            String hashStr = row.get(5);
            // Column 5 holds the recording's name, which is the key passed to getByHash.
            this.selectedRecording = SystemTypes.getInstance().callRecordings.getByHash(hashStr);
            if (!this.selectedRecording.hasRecording()) {
                this.busy.showSpinner(true);
                String root = getFilesDir().getAbsolutePath();
                this.file = new File(root + File.separator + "Call Recordings" + File.separator + this.selectedRecording.name + ".mp3");
                // Play from the local cache when available, otherwise download it
                if (this.file.exists()) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(root + File.separator + "Call Recordings" + File.separator + this.selectedRecording.name + ".mp3");
                        try {
                            this.selectedRecording.bytes = new byte[(int) this.file.length()];
                            fileInputStream.read(this.selectedRecording.bytes);
                        } finally {
                            fileInputStream.close();
                        }
                        this.busy.showSpinner(false);
                        this.mediaEngine.playBytes(this.selectedRecording.bytes);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                this.selectedRecording.requestFull(this);
                return;
            }
            this.mediaEngine.playBytes(this.selectedRecording.bytes);
        }
    }
}
