/*
 * Shows the account's call log as a list and lets the user act on each call: dial it back, play
 * its linked voicemail or call recording, or add its number to filters, the phonebook or device
 * contacts. Loading starts in onCreate through executePrerequisites; prerequisitesMet then either
 * asks a CallListLoader for the date range stored in shared preferences or reuses cached details,
 * and requestSucceeded triggers fillASyncList, which turns the SystemTypes call details into
 * string rows that postFill totals. Rows are either two-column date headers or fifteen-column call
 * rows. The tap, context-menu and playback code read call rows by fixed column index, while xRef
 * and linkRef map the same positions to each row's CallDetail and VoicemailLink. Options live in
 * shared preferences, so menus and dialogs change keys and then reload or refill, and filter or
 * phonebook edits started here wait on FilterActivity.stack or PhonebookActivity.currentPhonebook
 * until saveChanges and saveSucceeded handle them.
 */
package com.belsatec.voipconsole;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for prerequisites, the call log loader, the voicemail download, dialogs
 * and media. One requestSucceeded and one onClick therefore serve several sources, and each
 * compares its argument with a stored field (voicemailFile, searchDialog, joinDialog,
 * removeDialog) to choose its branch.
 */
public class CallListActivity
    extends ViewActivity
    implements PrerequisitesListener, MediaPlayer.OnCompletionListener {

    private final boolean cancelled = false;
    private String accountNumber = "";
    /**
     * Midnight, in milliseconds, of the day this screen was last opened. Being static, it outlives
     * single instances within the process, and onCreate compares it with today to decide whether
     * to restore default options; 0 means the screen has not been opened yet in this process.
     */
    public static long lastAccess = 0;

    /**
     * Maps a call row's position to the CallDetail it was built from. Entries are written by
     * fillASyncList and read by position in the context-menu actions, so the keys must match the
     * rows currently in list.
     */
    private final HashMap<Integer, CallDetail> xRef = new HashMap<>();
    /**
     * Call row position mapped to its linked voicemail, from whichever link collection held it.
     */
    private final HashMap<Integer, VoicemailLink> linkRef = new HashMap<>();

    /**
     * Held so onClick(DialogInterface) can tell the search dialog apart from the join and remove
     * dialogs, which share the same callback.
     */
    private AlertDialog searchDialog = null;
    private CallListLoader loader = null;
    private AlertDialog joinDialog = null;
    private AlertDialog removeDialog = null;
    /**
     * Row position captured by joinGroup and read when the join dialog's OK arrives, because that
     * callback carries no row position.
     */
    private int joinPosition = 0;
    /**
     * Grouped filter picked for removal. It is set before the confirmation dialog opens, consumed
     * and cleared in onClick, and cleared again by saveFailed.
     */
    private Filter removeFilter = null;
    /**
     * Marks a pending filter removal so saveSucceeded can tell it apart from a filter or phonebook
     * add, which it checks first.
     */
    private boolean removeFlag = false;
    /**
     * Message queued by saveSucceeded and shown once as a toast by the next non-voicemail
     * requestSucceeded, which then empties it.
     */
    private String toastMessage = "";
    private boolean dailyTotals = false;
    private boolean swapTimes = false;
    private boolean nameFirst = true;
    private boolean showSeconds = false;
    private TextView footer = null;
    private TextView updating = null;
    private TextView noEntries = null;
    private View footerLine = null;
    private View viewFooter = null;
    private ProgressBar progressUpdate = null;
    /**
     * Sum of the costs of every call row added in the latest fill; postFill shows it as the grand
     * total.
     */
    private double total = 0;
    private boolean filling = false;
    private final SearchEngine searchEngine = new SearchEngine();
    /**
     * Parsed search pattern, rebuilt at the start of each fill when the stored pattern is
     * non-empty; includeItem reads it only in that case.
     */
    private SearchElement searchElement = null;
    private SavedSearch selectedSearch = null;
    /**
     * False only for the first fill after prerequisitesMet when Values.ver equals Values.vrr.
     * postFill then starts a single background refresh and sets it back to true.
     */
    private boolean clearWait = true;
    /**
     * Number kept while the CALL_PHONE permission request is pending, so
     * onRequestPermissionsResult can dial it once the result arrives.
     */
    private PhoneNumber numberToCall = null;
    private String filename = "";
    /**
     * Target of the current playback. playMessageOrRecording and readRecordingFile set it, and
     * requestSucceeded writes the downloaded voicemail into it.
     */
    private File file = null;
    private VoicemailFileCollection voicemailFile = null;
    private boolean autoListened = true;
    private boolean listened = false;
    /**
     * Row whose message or recording was last played; markListened and the download callback
     * update column 11 of this row.
     */
    private int lastPosition = 0;
    /**
     * Voicemail identity copied before an asynchronous download so requestSucceeded can mark the
     * right message as listened afterwards.
     */
    private String mailbox = "";
    private String folder = "";
    private int number = 0;
    private CallRecording selectedRecording = null;
    private CallRecordingsLoader recLoader = null;
    /**
     * Lets requestSucceeded attach its listener to the main activity's voicemail updater only on
     * the first load.
     */
    private boolean initialRun = true;
    /**
     * Recording record waiting during a fill to be attached to the next call row that has the same
     * timestamp.
     */
    private RecHolder recHolder = null;
    /**
     * Carries the caller's mark-as-heard choice across the voicemail download to requestSucceeded.
     */
    private boolean markAsHeard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While a restart is pending, creation stops right after super.onCreate, so none of the
        // views, listeners or loads below are set up.
        if (RestarterActivity.restart) {
            return;
        }
        setContentView(R.layout.activity_call_log);
        SystemTypes.getInstance().details.setClientID(clientID);
        menuID = R.menu.call_list;
        if (SystemTypes.getInstance().rights.getRights(5) == 3) {
            contextMenuID = R.menu.call_list_context;
        }
        busy.showSpinnerWithDim(true, 0.0F);
        errorName = "Call Log";

        // restore defaults when the day has changed
        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // The current date with its time stripped, so every moment of one day gives the same
        // value.
        long today = (Converters.stripTime(new Date())).getTime();
        // Runs once per new day per process. With lastAccess at 0 the defaults are always
        // restored; otherwise only when the stored end date could not be read, or when it equals
        // the last access day and that day is past. Example: opened on a Monday with a range
        // ending that Monday, reopened on Tuesday, so lastAccess equals lastSave and is before
        // today, and getDefaults moves the range to end on Tuesday; a range ending on another day,
        // such as a picked month, is kept.
        if (today != lastAccess) {
            long lastSave = 0;
            try {
                // lastSave holds the stored end date. It stays 0 if that string cannot be parsed.
                lastSave = (Converters
                    .getDateFromString(prefs.getString("dateCallsTo", ""))).getTime();
            } catch (Exception ignored) {}
            if (lastAccess != 0) {
                if ((lastSave == 0)  || ((lastAccess == lastSave) && (lastAccess < today))) { // day has changed
                    getDefaults();
                }
            } else {
                getDefaults();
            }
            lastAccess = today;
        }

        // PhoneNumber lookups are reset and leftover filter or phonebook edits dropped, because
        // saveChanges and saveSucceeded act on whatever FilterActivity.stack and
        // PhonebookActivity.currentPhonebook hold.
        PhoneNumber.clearLookups();
        FilterActivity.stack.clear();
        PhonebookActivity.currentPhonebook = null;
        // Display options are read once per creation; daily totals default to on and seconds to
        // off.
        dailyTotals = prefs.getBoolean("checkOptionsDailyTotal", true);
        showSeconds = prefs.getBoolean("checkOptionsShowSeconds", false);
        // The swap options are stored as strings; only "1" changes them, any other value keeps the
        // defaults of time after duration and name before number.
        if (prefs.getString("listOptionsSwapTimes", "0").equals("1")) {
            swapTimes = true;
        }
        if (prefs.getString("listOptionsSwapName", "0").equals("1")) {
            nameFirst = false;
        }
        // TODateChanged is reset on each open; among the range actions only the last-month range
        // sets it back to true.
        prefs.edit().putBoolean("TODateChanged", false).commit();
        createListView(R.id.listCallLog);
        // Tapping a call row offers to dial its number and, when the row has a linked voicemail or
        // a recording, to play that instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final PhoneNumber phoneNumber;
                String fromType;

                // Date header rows hold two columns and call rows fifteen, so these size tests
                // skip headers as well as positions past the end of the list.
                if (list.size() > position) {
                    if (list.get(position).size() > 8) {
                        String message;
                        String caller;
                        String callButton = "";
                        String playButton = "Play VM";

                        // get selected call information
                        fromType = list.get(position).get(8);
                        // Column 9 holds the number text written by fillASyncList and column 8,
                        // read just above, the caller name or "extension".
                        phoneNumber = new PhoneNumber(list.get(position).get(9));
                        // A row opens the dialog when its number is valid or column 10 holds a
                        // voicemail link index; a recording alone is not enough when the number is
                        // invalid.
                        if (phoneNumber.isValid() || (!list.get(position).get(10).equals("-1"))) {
                            // ensure valid number before prompting for call
                            if (phoneNumber.isValid()) {
                                caller = list.get(position).get(6);
                                // fillASyncList writes "extension" into column 8 for internal
                                // calls; any other non-empty value is a caller name, shown as
                                // "Call <name> at <number>".
                                if (fromType.equals("extension")) {
                                    message = Msg.format("Call Extension %0?", phoneNumber.getNumber());
                                } else if (fromType.equals("internal")) {
                                    message = Msg.format("Call Internal # %0?", phoneNumber.getNumber());
                                } else if (fromType.length() > 0) {
                                    message = Msg.format("Call %0 at %1",
                                        fromType, phoneNumber.getNumber());
                                } else {
                                    message = Msg.format("Call %0?", phoneNumber.getNumber());
                                }
                                // Voicemail takes priority over a recording: column 14 is checked
                                // only when column 10 is "-1", and with neither the play button
                                // text is emptied.
                                if (!list.get(position).get(10).equals("-1")) {
                                    message += "\nor play associated voicemail";
                                } else if (list.get(position).get(14).equals("1")) {
                                    message += "\nor Play Recording";
                                    playButton = "Play Rec";
                                } else {
                                    playButton = "";
                                }
                                callButton = "Call";
                            } else {
                                // With an invalid number only the linked voicemail can be played,
                                // so callButton stays empty.
                                message = "Play associated voicemail";
                            }

                            // ask to make a call
                            final AlertDialog dialog = Alerts.question(message,
                                "Make Call", CallListActivity.this,true, callButton, null,
                                "Cancel", null, playButton, null);
                            // The positive button dials. Without CALL_PHONE permission it keeps a
                            // copy of the number and requests the permission with code 3, which
                            // onRequestPermissionsResult matches before dialing.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (ActivityCompat.checkSelfPermission(CallListActivity.this,
                                        Manifest.permission.CALL_PHONE) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                        numberToCall = new PhoneNumber(phoneNumber.getRaw());
                                        ActivityCompat.requestPermissions(CallListActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            3);
                                    } else {
                                        makeACall(phoneNumber);
                                    }
                                }
                            });
                            // The neutral button plays the linked message or recording, passing
                            // true so an unheard message can be marked as listened.
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    playMessageOrRecording(position, true);
                                }
                            });
                        }
                    }
                }
            }
        });

        setTitle("Log");
        footer = (TextView) findViewById(R.id.textFooter);
        footer.setTextColor(Values.textColor);
        footer.setBackgroundColor(Values.dividerColor);
        updating = (TextView) findViewById(R.id.textUpdating);
        updating.setTextColor(Values.textColor);
        updating.setBackgroundColor(Values.dividerColor);
        updating.setVisibility(View.INVISIBLE);
        progressUpdate = (ProgressBar) findViewById(R.id.progressUpdate);
        progressUpdate.setVisibility(View.INVISIBLE);
        footerLine = findViewById(R.id.textFooterLine);
        footerLine.setBackgroundColor(Values.logLineColor);
        viewFooter = findViewById(R.id.viewFooter);
        viewFooter.setBackgroundColor(Values.dividerColor);
        noEntries = (TextView) findViewById(R.id.textNoEntries);
        noEntries.setVisibility(View.GONE);

        // A missing main account leaves accountNumber empty; getExtension then strips nothing from
        // the raw caller ID.
        try {
            //noinspection ConstantConditions
            accountNumber = SystemTypes.getInstance().callAccounts.getMainAccount().key;
        } catch (Exception ignored) {
        }
        // Without a stored sign-up date the user is asked for one. Set stores it in preferences
        // and in Values.signUpDate and runs the prerequisites again, while Cancel closes the
        // screen.
        if (!prefs.contains("dateOptionsSignUp")) {

            // ask for the signup date
            final AlertDialog dialog = Alerts.question("", "Missing Sign-up Date",
                this, R.layout.popup_sign_up_date,true, "Set", null,
                "Cancel", null, "", null);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePicker picker = (DatePicker) dialog.findViewById(R.id.dateSignUp);
                    GregorianCalendar calendar = new GregorianCalendar(picker.getYear(),
                        picker.getMonth(), picker.getDayOfMonth());
                    prefs.edit().putString("dateOptionsSignUp",
                        Converters.convertDateToString(calendar.getTime())).commit();
                    Values.signUpDate = new Date(calendar.getTime().getTime());
                    dialog.dismiss();
                    executePrerequisites(CallListActivity.this, false);
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
        // Writing the value back stores the default true in preferences when the key was absent,
        // so later reads see an explicit value.
        autoListened = prefs.getBoolean("checkAutoListened", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("checkAutoListened", autoListened);
        editor.commit();
        // Loads the reference collections first; prerequisitesMet continues with the call log
        // itself.
        executePrerequisites(this, false);
    }

    /**
     * initiates a call to play a voicemail message or recording
     * @param position position of call log line to be played
     * @param markAsHeard true if voicemail message is to be marked as listened;
     *                    does not apply to call recordings
     */
    private void playMessageOrRecording(int position, boolean markAsHeard) {
        int vln = 0;
        PhoneNumber phoneNumber;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("H-mm", Locale.US);
        String callerName;

        // Stored before anything else because markListened and the download callback both update
        // the row at lastPosition.
        lastPosition = position;
        // Column 10 decides the source: a non-negative voicemail link index means play that
        // message, while "-1" means play the row's call recording.
        vln = Integer.parseInt(list.get(position).get(10));
        if (vln >= 0) {

            // have voicemail message to pick up
            VoicemailLink link = linkRef.get(position);
            // The link comes from linkRef under the same position, and its caller text provides
            // the name and number used in the file name.
            phoneNumber = new PhoneNumber(link.caller, true);
            callerName = phoneNumber.getName();
            // The caller text follows the list's nameFirst order, giving "Name (number)" or
            // "number (Name)"; without a name only the number is used.
            if (callerName.length() == 0) {
                callerName = phoneNumber.getNumber();
            } else {
                if (nameFirst) {
                    callerName = callerName + " (" + phoneNumber.getNumber() + ")";
                } else {
                    callerName = phoneNumber.getNumber() + " (" + callerName + ")";
                }
            }
            // set filename to be used for download
            filename = Msg.format("%0 - %1", callerName,
                Msg.format("%0 at %1",
                    dateFormat.format(link.date),
                    timeFormat.format(link.date))).replace(File.separator, "_");
            listened = link.listened;
            // ensure file folders exist
            String path = this.getFilesDir().getAbsolutePath();
            File folder = new File(path + File.separator + "Voicemail Messages");
            if (!folder.exists()) {
                folder.mkdir();
            }
            folder = new File(path + File.separator + "Voicemail Messages"
                + File.separator + link.mailbox);
            if (!folder.exists()) {
                folder.mkdir();
            }
            // try to get voicemail message file
            file = new File(path + File.separator + "Voicemail Messages"
                + File.separator + link.mailbox + File.separator + filename + ".mp3");
            // An existing file is played from storage; otherwise the message is downloaded first
            // and requestSucceeded plays it.
            if (!file.exists()) {

                // proceed to get downloaded file
                busy.showSpinner(true);
                // The download finishes in requestSucceeded, which no longer has link, so mailbox,
                // folder, number and the mark flag are copied into fields here.
                mailbox = link.mailbox;
                this.folder = link.folder;
                number = link.number;
                this.markAsHeard = markAsHeard;
                voicemailFile = new VoicemailFileCollection(link.mailbox, link.folder, link.number, false);
                // This activity is the download's listener; the voicemailFile field lets
                // requestSucceeded recognise this collection.
                voicemailFile.requestFull(this);
            } else {

                // can play message directly from file
                if (!listened && autoListened) {
                    list.get(position).set(11, "0");
                }
                mediaEngine.playFromURI(Uri.fromFile(file));
                // The server is told only when the message was unheard, auto-listen is on and the
                // caller asked for marking; the play-without-marking action passes false.
                if (!listened && autoListened && markAsHeard) {
                    markListened(link.mailbox, link.folder, link.number, true);
                }
            }
        } else {

            // have call recording to play
            Date date = new Date(Long.parseLong(list.get(position).get(12)));
            String caller = list.get(position).get(13);
            RecordingLink link = SystemTypes.getInstance().recLinks.findRec(caller, date);
            busy.showSpinner(true);
            // With no matching link, the recording links of a one-month window are fetched and the
            // search repeated once. The window ends 15 days after the call, or now if that is
            // earlier, and starts one month before its end; a call on the 10th of a month gives a
            // window ending on the 25th.
            if (link == null) {
                // could have missing or partial recordings links
                // ensure a month's storage of recording links
                Date today = new Date();
                final GregorianCalendar from = new GregorianCalendar();
                final GregorianCalendar to = new GregorianCalendar();
                to.setTime(date);
                to.add(GregorianCalendar.DATE, 15);
                if (to.getTime().getTime() > today.getTime()) {
                    // just in case date portion is in the future
                    to.setTime(today);
                }
                from.setTime(to.getTime());
                from.add(GregorianCalendar.MONTH, -1);
                CallRecordingsCollection collection = new CallRecordingsCollection(from, to);
                collection.requestFull(new CollectionListener() {
                    @Override
                    public void requestSucceeded(CollectionBase target) {
                        // Repeated after the fetch; still no link means the server has no
                        // recording for this call, reported with an alert.
                        RecordingLink link = SystemTypes.getInstance().recLinks.findRec(caller, date);
                        if (link == null) {
                            Alerts.ok("The requested recording was not found on the server", "No Recording", CallListActivity.this);
                            busy.showSpinner(false);
                        } else {
                            readRecordingFile(link, position);
                        }
                    }

                    @Override
                    public void requestFailed(CollectionBase target, String message, String reason) {
                        Msg.print("");
                        busy.showSpinner(false);
                        Alerts.ok(message, "Error Loading Recordings", CallListActivity.this);
                    }
                });
            } else {
                readRecordingFile(link, position);
            }
        }
    }

    /**
     * plays a recording from local storage, downloading it first if necessary
     * @param link recording link
     * @param position list position
     */
    private void readRecordingFile(final RecordingLink link, final int position) {
        // Recordings are cached as "<link name>.mp3" in the "Call Recordings" folder of app
        // storage.
        String path = this.getFilesDir().getAbsolutePath();

        // try to get recording file from local storage
        file = new File(path + File.separator + "Call Recordings"
            + File.separator + link.name + ".mp3");
            // The current player is stopped before either branch so a new recording does not play
            // over it.
            mediaEngine.killPlayer(true);
            // A missing file is fetched by CallRecordingReader; on a valid read this method calls
            // itself again so playback goes through the local-file branch. An invalid or failed
            // read only hides the spinner.
            if (!file.exists()) {
            // proceed to get downloaded file
            final CallRecordingReader reader = new CallRecordingReader(link.name,
                link.account);
            reader.requestFull(new CollectionListener() {

                @Override
                public void requestSucceeded(CollectionBase target) {
                    if (reader.valid) {
                        readRecordingFile(link, position);
                    } else {
                        busy.showSpinner(false);
                    }
                }

                @Override
                public void requestFailed(CollectionBase target, String message, String reason) {
                    busy.showSpinner(false);
                }
            });
        } else {
            // The whole file is read into one array sized by its length and handed to playBytes;
            // any error hides the spinner and shows its message.
            try {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] sound = new byte[(int) file.length()];
                //noinspection ResultOfMethodCallIgnored
                inputStream.read(sound);
                inputStream.close();
                busy.showSpinner(false);
                mediaEngine.playBytes(sound);
            } catch (Exception e) {
                e.printStackTrace();
                busy.showSpinner(false);
                Alerts.ok("Error: " + e.getMessage(), "Error", this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Empties the pending filter edits so another screen does not save them.
        FilterActivity.stack.clear();
        super.onDestroy();
    }

    /**
     * sends message to server to reflect a change in its listened status
     * @param mailBox mailbox of the message
     * @param folder folder of the message
     * @param messageNumber message number
     * @param listened new status of listened
     */
    private void markListened(String mailBox, String folder, int messageNumber, boolean listened) {
        RequestTask task;

        // Queues one save request with the message's mailbox, folder and number plus a yes or no
        // listened value, then runs the queued saves.
        task = requests.getSaveTask("markListenedVoicemailMessage",
            true, null);
        task.addParam("mailbox", mailBox);
        task.addParam("folder", folder);
        task.addParam("message_num", messageNumber);
        if (listened) {
            task.addParam("listened", "yes");
        } else {
            task.addParam("listened", "no");
        }
        requests.continueSpinner();
        requests.executeSaveTasks();
        // handle changes locally
        SystemTypes.getInstance().vmLinks.markAsListened(mailBox, folder, messageNumber);
        // The row changed is lastPosition rather than one found from the message, so callers set
        // lastPosition to the played row first; "1" in column 11 shows it as heard.
        list.get(lastPosition).set(11, "1");
        listAdapter.notifyDataSetChanged();
    }

    /**
     * sends message to server to reflect a change in its urgent status
     * @param mailBox mailbox of the message
     * @param folder folder of the message
     * @param messageNumber message number
     * @param urgent new status of urgent
     */
    private void markUrgent(String mailBox, String folder, int messageNumber, boolean urgent) {
        RequestTask task;

        // Builds the same kind of save request as markListened, with a yes or no urgent value, and
        // runs it the same way.
        task = requests.getSaveTask("markUrgentVoicemailMessage",
            true, null);
        task.addParam("mailbox", mailBox);
        task.addParam("folder", folder);
        task.addParam("message_num", messageNumber);
        if (urgent) {
            task.addParam("urgent", "yes");
        } else {
            task.addParam("urgent", "no");
        }
        requests.continueSpinner();
        requests.executeSaveTasks();
        // handle changes locally
        SystemTypes.getInstance().vmLinks.markAsListened(mailBox, folder, messageNumber);
        list.get(lastPosition).set(11, "1");
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
        // Hides the busy spinner before the base class handles the result.
        busy.showSpinner(false);
        super.taskSucceeded(returnedObject, task, returnedType, refObj);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 is the one the call dialog used when requesting CALL_PHONE; numberToCall was
        // saved then because this callback has no row context.
        if (requestCode == 3) {

            // Received permission result for make a call permission.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // make the selected call
                makeACall(numberToCall);
            } else {
                Alerts.ok("Without permission to access the Phone, the app cannot make calls your device. If you have permanently denied this permission, you'll need to manually grant it from the App section of your device.",
                    "Make Phone Call", this);
            }
        }
    }

    /**
     * makes call to another number
     * @param phoneNumber - caller ID number to be dialed
     */
    private void makeACall(PhoneNumber phoneNumber) {
        // ACTION_CALL places the call at once instead of opening the dialer, which is why
        // CALL_PHONE permission is checked before reaching here.
        String uri = "tel:" + phoneNumber.getRaw();
        Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        startActivity(dial);
        OS.enterAnimation(CallListActivity.this);
    }

    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        // Rows are drawn by CallListAdapter over the shared list of string rows.
        return new CallListAdapter(this, list);
    }

    /**
     * requests call log data from server
     */
    private void makeRequest(boolean first, boolean defaults, boolean reload) {
        // The date range is read from preferences on each request, so callers store dateCallsFrom
        // and dateCallsTo before calling. Each call replaces the loader field, which onBackPressed
        // cancels.
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        Date dateFrom = Converters.getDateFromString(
            prefs.getString("dateCallsFrom", ""));
        Date dateTo = Converters.getDateFromString(
            prefs.getString("dateCallsTo", ""));
        loader = new CallListLoader(this, first, reload);
        // The third argument is true whenever clientID is non-zero; first and reload go to the
        // loader's constructor and defaults to start, all as given by the caller.
        loader.start(dateFrom, dateTo, (clientID != 0), true, defaults);
    }

    @Override
    public void onBackPressed() {
        // loader stays null until the first makeRequest; the catch absorbs that and any cancel
        // error so leaving the screen still proceeds.
        try {
            loader.cancel();
        } catch (Exception ignored) {}
        super.onBackPressed();
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {
        // This callback serves both the voicemail download and the call log load; collection tells
        // them apart.
        if (collection == voicemailFile) {
            // downloaded voicemail message; now play it
            try {
                // Column 11 of the played row is set to "0" only for an unheard message with
                // auto-listen on, as in the cached-file branch.
                if (!listened && autoListened) {
                    list.get(lastPosition).set(11, "0");
                }
                // The audio arrives Base64-encoded; it is decoded and written to the cache file
                // chosen in playMessageOrRecording.
                FileOutputStream fos = new FileOutputStream(file);
                boolean written = false;
                try {
                    fos.write(Base64.decode(voicemailFile.getFile().data, Base64.DEFAULT));
                    fos.flush();
                    written = true;
                } finally {
                    fos.close();
                    // A failed write deletes the partial file; otherwise playMessageOrRecording
                    // would find it next time and play the broken cache entry.
                    if (!written) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                busy.showSpinner(false);
                mediaEngine.playFromURI(Uri.fromFile(file));
                // Uses the fields stored before the download, because the voicemail link is not
                // available in this callback.
                if (!listened && autoListened && markAsHeard) {
                    markListened(mailbox, folder, number, true);
                }
            } catch (Exception e) {
                busy.showSpinner(false);
                Alerts.ok("Error: " + e.getMessage(), "Error", this);
            }
        } else if (collection != null) {
            // A toast queued by saveSucceeded is shown here, once the reload started by
            // performRefresh has completed.
            if (toastMessage.length() > 0) {
                Toast toast = Toast.makeText(OS.appContext, toastMessage, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                toastMessage = "";
            }
        }
        // Runs after either branch, including a voicemail download. On the first load while the
        // updating strip is visible, the main activity's voicemail updater is created if absent
        // and given a listener that hides the strip and refills the list when it finishes, so no
        // refill happens now. Every other success hides the strip and refills at once, passing
        // clearWait.
        if ((updating.getVisibility() == View.VISIBLE) && initialRun) {
            initialRun = false;
            if (MainActivity.getInstance().updateCallLog == null) {
                MainActivity.getInstance().updateCallLog = new AllVoicemailUpdater(
                    new VoicemailMessageCollection(""), true);
            }
            MainActivity.getInstance().updateCallLog.setListener(new CollectionListener() {

                @Override
                public void requestSucceeded(CollectionBase target) {
                    showUpdating(false);
                    requestFill(true, false, false);
                }

                @Override
                public void requestFailed(CollectionBase target, String message, String reason) {
                }
            });
        } else {
            showUpdating(false);
            requestFill(true, clearWait, false);
        }
    }

    @Override
    public void requestFailed(CollectionBase collection, String message, String requestString) {
        busy.showSpinner(false);
        // The alert title separates a voicemail download failure from a call log failure; the
        // spinner is hidden in both cases.
        if (collection == voicemailFile) {
            Alerts.ok(message, "Error Loading Voicemail Messages", this);
        } else {
        	Alerts.ok(message, "Error Loading Call Log", this);
        }
        super.requestFailed(collection, message, requestString);
    }

    @Override
    public void fillASyncList() {
        // Rebuilds newList from all cached call details, keeping those includeItem accepts,
        // starting a header row whenever the day changes, and accumulating grand and daily totals;
        // any exception ends the fill quietly.
        try {
            int items = 0;
            String lastDate = null;
            String nextDate;
            CallDetail detail;
            double dailyTotal = 0;
            int line = -1;

            // filling stops a second fill from starting while one is running. It is cleared when
            // the loop completes or fails.
            if (!filling) {
                final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                Date dateFrom = Converters.getDateFromString(
                    prefs.getString("dateCallsFrom", ""));
                Date dateTo = Converters.getDateFromString(
                    prefs.getString("dateCallsTo", ""));
                CallListMatcher matcher = new CallListMatcher(dateFrom, dateTo);
                filling = true;

                // get parms from preferences
                String pattern = prefs.getString("textCallsSearch", "").toLowerCase();
                String nameID = prefs.getString("listCallsNameID", "all");
                int nameIDOption = 0; // 0-All 1-Blank 2-with 3-filtered
                if (nameID.startsWith("Without")) {
                    nameIDOption = 1;
                } else {
                    if (nameID.startsWith("With ")) {
                        nameIDOption = 2;
                    } else {
                        if (nameID.startsWith("Filtered")) {
                            nameIDOption = 3;
                        }
                    }
                }
                boolean internal = prefs.getBoolean("checkCallsInternal", true);
                boolean hidden = prefs.getBoolean("checkCallsHidden", false);
                newList.clear();

                // add items based on selections
                try {
                    // A missing or failing details collection gives zero items, so the fill ends
                    // with an empty list instead of an error.
                    items = SystemTypes.getInstance().details.size();
                } catch (Exception e) {
                    items = 0;
                }
                total = 0;
                String date = "";
                // The search is parsed once per fill, not once per call; includeItem relies on it
                // whenever the pattern is non-empty.
                if (pattern.length() > 0) {
                    searchElement = searchEngine.generateSearch(pattern);
                }
                // Both voicemail link collections are reset before this fill performs any
                // findByDate lookups in them.
                SystemTypes.getInstance().vmLinks.reset();
                SystemTypes.getInstance().vmLinksComb.reset();
                // No recording is carried over from a previous fill into the first row.
                recHolder = null;
                for (int i = 0; i < items; i++) {
                    detail = SystemTypes.getInstance().details.getCallDetail(i);
                    if (includeItem(detail)) {
                        // The header key is the day formatted as "dd-MMM-yyyy   (EEEE)". A new
                        // header starts whenever it differs from that of the previous included
                        // call, so calls of one day share a header only when they come
                        // consecutively.
                        nextDate = Converters.convertDateToString("dd-MMM-yyyy   (EEEE)", detail.date);
                        if ((lastDate == null) || ( ! nextDate.equals(lastDate))) {
                            ArrayList<String> item = new ArrayList<>();
                            date = "   " + nextDate;
                            item.add(date);
                            item.add("");
                            newList.add(item);
                            // The previous header, at index line, gets its day's total only now
                            // that the day is complete; the last day's total is written after the
                            // loop. Example: calls costing 0.30 and 0.20 on one day put "$0.50"
                            // (at Values.decimalsLog places) on that day's header.
                            if ((line >= 0) && (dailyTotals)) {
                                newList.get(line).set(1,
                                    Msg.formatPlaces("$%0",
                                    Values.decimalsLog, dailyTotal));
                            }
                            line = newList.size() - 1;
                            lastDate = nextDate;
                            dailyTotal = 0;
                        }
                        // Call row columns: 0 display name, 1 and 2 duration and time (ordered by
                        // swapTimes), 3 rate, 4 account or DID name, 5 cost, 6 type code, 7 caller
                        // colour, 8 caller name or "extension", 9 number, 10 voicemail link index,
                        // 11 listened flag, 12 date in milliseconds, 13 recording caller, 14
                        // recording flag.
                        ArrayList<String> item = new ArrayList<>();
                        String caller = detail.callerID.getName();
                        String number = detail.callerID.getNumber();
                        // Recording records show the plain number without a name, "Name (Ext n)"
                        // for internal calls, or name and number in the nameFirst order.
                        if (detail.callRecording) {
                            if (detail.callerID.getName().length() == 0) {
                                item.add(detail.callerID.getNumber());
                            } else {
                                if (detail.isInternalIn() || detail.isInternalOut()) {
                                    item.add(detail.callerID.getName() +
                                        " (Ext " + detail.callerID.getNumber() + ')');
                                } else {
                                    if (nameFirst) {
                                        item.add(detail.callerID.getName() +
                                            " (" + detail.callerID.getNumber() + ')');
                                    } else {
                                        item.add(detail.callerID.getNumber() +
                                        " (" + detail.callerID.getName() + ')');
                                    }
                                }
                            }
                        } else {
                            // Transcription fee records get a fixed label instead of a caller.
                            if (detail.isVMTrans()) {
                                item.add("Voicemail Transcription Fee");
                            } else {
                                if (detail.isInternalIn() || detail.isInternalOut()) {
                                    // The extension from getExtension becomes the number text,
                                    // e.g. extension "1" gives "Ext 101".
                                    String extension = getExtension(detail);
                                    number = Msg.format("Ext 10%0", extension);
                                    boolean hasName;
                                    // hasName needs "<...>" in originalCallerID with fewer than 10
                                    // characters between the first "<" and the next ">".
                                    if (detail.originalCallerID.contains("<")
                                        && detail.originalCallerID.contains(">")
                                        && (detail.originalCallerID.split("<")[1].split(">")[0].length()
                                            < 10)) {
                                        hasName = true;
                                    } else {
                                        hasName = false;
                                    }
                                    SubAccount subAccount = SystemTypes.getInstance().subAccounts.findByExtension(extension);
                                    // Quotes are stripped and the angle brackets rewritten, e.g.
                                    // "\"Front Desk\" <101>" becomes "Front Desk (Ext 101)";
                                    // without such a name the sub-account description is shown
                                    // when the extension matches one.
                                    if (hasName) {
                                        item.add(detail.originalCallerID.replaceAll("\"", "").replaceAll("<", "(Ext ").replaceAll(">", ")"));
                                    } else {
                                        if (subAccount == null) {
                                            item.add("Internal Call (Ext " + number + ')');
                                        } else {
                                            item.add("Internal Call (" + subAccount.description + ')');
                                        }
                                    }
                                    // Column 8 becomes "extension", which the tap dialog turns
                                    // into "Call Extension".
                                    caller = "extension";
                                } else {
                                    if (detail.callerID.getName().length() == 0) {
                                        item.add(detail.callerID.getNumber());
                                    } else {
                                        if (nameFirst) {
                                            item.add(detail.callerID.getName() + " (" + detail.callerID.getNumber() + ')');
                                        } else {
                                            item.add(detail.callerID.getNumber() + " (" + detail.callerID.getName() + ')');
                                        }
                                    }
                                }
                            }
                        }
                        // Time is "H:mm", or "H:mm:ss" with showSeconds, and goes before the
                        // duration when swapTimes is set and after it otherwise.
                        String format = "H:mm";
                        if (showSeconds) {
                            format = "H:mm:ss";
                        }
                        if (swapTimes) {
                            item.add(Converters.convertDateToString(format, detail.date));
                        }
                        // Busy status takes precedence over the duration; otherwise a zero-second
                        // call shows "No Ans".
                        if (detail.status == CallStatus.BUSY) {
                            item.add("Busy");
                        } else if (detail.seconds  == 0) {
                            item.add("No Ans");
                        } else {
                            item.add(detail.getDuration());
                        }
                        if (!swapTimes) {
                            item.add(Converters.convertDateToString(format, detail.date));
                        }
                        // The rate column is empty when clientID is positive; otherwise it has
                        // four decimals, e.g. 0.0123.
                        if (clientID > 0) {
                            item.add("");
                        } else {
                            item.add(String.format("%.4f", detail.rate));
                        }
                        // Incoming calls and incoming recordings show the name of the DID they
                        // reached; internal incoming and all other calls show the account name.
                        if (detail.isInternalIn()) {
                            item.add(detail.accountName);
                        } else {
                            if (detail.isIncomingCall() || detail.incomingRecording) {
                                PhoneNumber destination = new PhoneNumber(detail.destination);
                                item.add(SystemTypes.getInstance().dids.findNameByNumber(destination));
                            } else {
                                item.add(detail.accountName);
                            }
                        }
                        item.add(Msg.formatPlaces("$%0",
                            Values.decimalsLog,
                            detail.total));
                        // Both totals add each included call's cost; postFill shows the grand
                        // total and the header rows the daily ones.
                        total = total + detail.total;
                        dailyTotal = dailyTotal + detail.total;
                        String hasRecording = "0";
                        String recNumber = "";
                        if (recHolder != null) {

                            // pick up a recording held from the previous record at the same time
                            if (detail.date.getTime() == recHolder.date.getTime()) {
                                recNumber = recHolder.caller;
                                hasRecording = "1";
                            }
                        }
                        recHolder = null;               // can't have a recording associated twice
                        boolean possiblyVoicemail = false;
                        // Type code in column 6: "rm" for an unanswered recording that is not
                        // outgoing, "ro" for a recording that is not incoming and not to the main
                        // account, "ri" for other recordings, "t" for transcription fees, "m" for
                        // unanswered incoming calls, "i" for answered incoming or internal
                        // incoming calls, and "o" otherwise. Only "ro" and "ri" hold their
                        // recording for the next row.
                        if (detail.callRecording) {
                            String masterAccount =
                                SystemTypes.getInstance().callAccounts.getMainAccount().key;
                            if (detail.disposition.toLowerCase().startsWith("no ans") &&
                                (!detail.isOutgoingCall())) {
                                item.add("rm");
                            } else if (!detail.isIncomingCall()
                                && !detail.destination.startsWith(masterAccount)) {
                                item.add("ro");
                                // attach this record to the next record
                                recHolder = new RecHolder(detail);
                            } else {
                                item.add("ri");
                                // attach this record to the next record
                                recHolder = new RecHolder(detail);
                            }
                        } else if (detail.isVMTrans() || detail.isCallTrans()) {
                            item.add("t");
                        } else if (detail.isIncomingCall()) {
                            if (detail.disposition.toLowerCase().startsWith("no ans")) {
                                item.add("m");
                            } else {
                                item.add("i");
                                // Only answered incoming calls are looked up against voicemail
                                // links below.
                                possiblyVoicemail = true;
                            }
                        } else {
                            if (detail.isInternalIn()) {
                                item.add("i");
                            } else {
                                item.add("o");
                            }
                        }
                        item.add(Integer.toString(detail.callerID.getColor()));
                        item.add(caller);
                        item.add(number);
                        int linkIndex = -1;
                        VoicemailLink link = null;
                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime(detail.date);
                        if ((calendar.get(Calendar.MONTH) == 1) &&
                            (calendar.get(Calendar.DAY_OF_MONTH) == 2)) {
                            Msg.print("");
                        }
                        // The first lookup uses the number from originalCallerID in vmLinks; if it
                        // finds nothing, vmLinksComb is searched with the displayed caller number.
                        // Both match on call date and length in seconds.
                        if (possiblyVoicemail) {
                            PhoneNumber phoneNumber = new PhoneNumber(detail.originalCallerID);
                            linkIndex = SystemTypes.getInstance().vmLinks.findByDate(
                                detail.date, phoneNumber.getNumber(), detail.seconds);
                            if (linkIndex >= 0) {
                                link = SystemTypes.getInstance().vmLinks.getLink(linkIndex);
                            } else {
                                linkIndex =
                                    SystemTypes.getInstance().vmLinksComb.findByDate(
                                        detail.date, detail.callerID.getNumber(), detail.seconds);
                                link = SystemTypes.getInstance().vmLinksComb.getLink(linkIndex);
                            }
                        }
                        // Column 10 holds the link index or -1. Playback and the context menu
                        // treat anything other than "-1" as a linked message; playback takes the
                        // link itself from linkRef.
                        item.add((Integer.toString(linkIndex)));
                        // Column 11 is "1" only for a linked message already marked as listened.
                        if (linkIndex >= 0) {
                            if (link.listened) {
                                item.add("1");
                            } else {
                                item.add("0");
                            }
                        } else {
                            item.add("0");
                        }
                        // Columns 12 to 14 feed recording playback: call time, the held
                        // recording's caller, and "1" when a recording was attached.
                        item.add(String.valueOf(detail.date.getTime()));
                        item.add(recNumber);
                        item.add(hasRecording);
                        newList.add(item);
                        // Both maps are keyed by the row's index in newList, and the tap, menu and
                        // playback code read them by the same position in list, so indexes must
                        // line up; linkRef gets null for rows without a message.
                        xRef.put(newList.size() - 1, detail);
                        linkRef.put(newList.size() - 1, link);
                    } else {
                        // check possible inbound
                        recHolder = null;
                        // An excluded recording record still holds its recording unless it went
                        // unanswered, so the next included call with the same timestamp gets the
                        // recording flag even when recording rows are filtered out.
                        if (detail.callRecording) {
                            String masterAccount =
                                SystemTypes.getInstance().callAccounts.getMainAccount().key;
                            if (!detail.disposition.toLowerCase().startsWith("no ans")) {
                                if ((detail.isIncomingCall()) ||
                                    (detail.destination.startsWith(masterAccount))) {

                                    // hold the recording for the next record
                                    recHolder = new RecHolder(detail);
                                } else if (detail.isOutgoingCall()) {
                                    // attach the recording to the next record added
                                    recHolder = new RecHolder(detail);
                                }
                            }
                        }
                    }
                }
                filling = false;
                // The last day's header gets its total here, since no later header triggers it.
                if ((line >= 0) && (dailyTotals)) {
                    newList.get(line).set(1,
                        Msg.formatPlaces("$%0",
                        Values.decimalsLog, dailyTotal));
                }
            }
        } catch (Exception ignored) {
            filling = false;

            // errors while filling the list are ignored
        }
    }

    /**
     * tests to see if line is to be included based on filter criteria
     * @param detail call detail line being testing
     * @return true if line meets criteria and is to be included in the list
     */
    private boolean includeItem(CallDetail detail) {
        // Each call re-reads the preferences and builds its own date matcher. Tests run in order
        // and the first failing one rejects the call: search pattern, name-ID option, internal
        // calls, hidden caller IDs, date range, then DID or sub-account inclusion.
        CallListMatcher matcher;
        String pattern;
        boolean internal;
        boolean hidden;

        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        Date dateFrom = Converters.getDateFromString(
            prefs.getString("dateCallsFrom", ""));
        Date dateTo = Converters.getDateFromString(
            prefs.getString("dateCallsTo", ""));
        matcher = new CallListMatcher(dateFrom, dateTo);
        pattern = prefs.getString("textCallsSearch", "").toLowerCase();
        internal = prefs.getBoolean("checkCallsInternal", true);
        hidden = prefs.getBoolean("checkCallsHidden", false);
        String nameID = prefs.getString("listCallsNameID", "all");
        // The name-ID choice is taken from the label text: "Without" is tested before "With ", and
        // labels such as the default "all" or "All Numbers" stay at 0.
        int nameIDOption = 0; // 0-All 1-Blank 2-with 3-filtered
        if (nameID.startsWith("Without")) {
            nameIDOption = 1;
        } else {
            if (nameID.startsWith("With ")) {
                nameIDOption = 2;
            } else {
                if (nameID.startsWith("Filtered")) {
                    nameIDOption = 3;
                }
            }
        }
        // Matching text is the raw number, a space and the lowercased name, e.g. raw "5551234"
        // with name "Pizza" gives "5551234 pizza"; outgoing recordings are matched on their
        // destination instead of their caller ID.
        if (pattern.length() > 0) {

            // does name or phone number contain pattern
            if (detail.isRecordingOut()) {
                // recordings on outgoing calls need a little extra attention
                PhoneNumber callerID = new PhoneNumber(detail.destination, true);
                if ( ! searchElement.isMatch(callerID.getRaw() + " " + callerID.getName().toLowerCase())) {
                    return false;
                }
            } else {
                if ( ! searchElement.isMatch(detail.callerID.getRaw() + " " + detail.callerID.getName().toLowerCase())) {
                    return false;
                }
            }
        }
        switch (nameIDOption) {
            case 1: // without
                if ( ! isNameIDBlank(detail)) {
                    return false;
                }
                break;
            case 2: // with
                if (isNameIDBlank(detail)) {
                    return false;
                }
                break;
            case 3: // filtered
                if (!isNameFiltered(detail)) {
                    return false;
                }
                break;
            default:
                break;
        }
        if ( ! internal) {
            // do not display internal calls
            if (detail.isInternalIn() || detail.isInternalOut()) {
                return false;
            }
        }
        // Incoming calls use the inbound visibility test and all other calls the outbound one.
        if ( ! hidden) {
            // do not display calls with hidden caller IDS
            if (detail.isIncomingCall()) {
                if (! detail.callerID.isVisibleIn()) {
                    return false;
                }
            } else {
                if (! detail.callerID.isVisibleOut()) {
                    return false;
                }
            }
        }
        if (! matcher.isMatch(detail)) {
            return false;
        }
        // Incoming calls are kept only when the DID they reached is included; other calls depend
        // on the sub-account named in accountName.
        if (detail.isIncomingCall()) {
            DID did = SystemTypes.getInstance().dids.FindDIDByRawNumber(detail.destination);
            if ( ! SystemTypes.getInstance().includes.isIncluded(did) ) {
                return false;
            }
        } else {
            SubAccount subAccount = SystemTypes.getInstance().callAccounts.getSubAccountByName(detail.accountName);
            if ( ! SystemTypes.getInstance().includes.isIncluded(subAccount) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void postFill() {
        // The empty label shows only when the fill produced no rows at all, headers included.
        if (newList.size() == 0) {
            noEntries.setVisibility(View.VISIBLE);
        } else {
            noEntries.setVisibility(View.GONE);
        }
        footer.setText(Msg.formatPlaces("Grand Total: $%0",
            Values.decimalsLog, total));
        super.postFill();
        // clearWait false marks the first fill after prerequisitesMet. It is set back to true, so
        // exactly one background refresh starts when clientID is 0; otherwise the spinner is just
        // hidden.
        if ( ! clearWait) {
            clearWait = true;
            if (clientID == 0) {
                performRefresh(false);
            } else {
                busy.showSpinner(false);
            }
        }
    }

    /**
     * gets internal call's extension from call detail
     * @param item call log line
     * @return internal extension
     */
    private String getExtension(CallDetail item) {
        int index;

        // Text after "EXT" in the description is the extension, e.g. "Call EXT101" gives "101"; a
        // match at index 0 counts as not found. Otherwise as many leading characters as
        // accountNumber has are cut from the raw caller ID, e.g. account "123456" and raw
        // "123456101" give "101".
        index = item.description.indexOf("EXT");
        if (index > 0) {
            index = index + 3;
            return item.description.substring(index);
        } else {
            return item.callerID.getRaw().substring(accountNumber.length());
        }
    }

    /**
     * @param item call item to be tested
     * @return true if name id is empty and no internal caller
     */
    private boolean isNameIDBlank(CallDetail item) {
        // Incoming internal calls never count as blank, even without a name.
        return (item.callerID.getName().length() == 0) && (! item.isInternalIn());
    }

    /**
     * @param item call item to be tested
     * @return true if background color is not white
     */
    private boolean isNameFiltered(CallDetail item) {
        // 0xFFFFFFFF is opaque white as an ARGB int; any other caller colour counts as filtered.
        return (item.callerID.getColor() != 0xFFFFFFFF);
    }

    @Override
    public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
        switch (id) {
            case R.id.action_add:
                Filter filter;

                // add filter for related call log entry
                filter = SystemTypes.getInstance().filters.matchNumber(xRef.get((Integer) position).callerID.getRaw());
                if ((filter != null) && filter.grouped) {
                    // ask to remove filter
                    removeFilter = filter;
                    removeDialog = Alerts.okCancel("Remove this Filter?",
                        "Stop Filtering", this, this, this);
                } else {
                    // add non-grouped filter using contact's name and number
                    FilterActivity.stack.push(new Filter());
                    FilterActivity.stack.peek().callerID = new PhoneNumber(getContextName(position));
                    FilterActivity.stack.peek().note = getNameID(position);
                    HashMap<String,String> parms = new HashMap<String, String>();
                    parms.put("displayCheck", "1");
                    parms.put("title", "Add Filter");
                    FilterActivity.stack.peek().setAddAsterisk();
                    launchActivity(FilterEditorActivity.class, parms);
                }
                break;
            case R.id.action_add_phonebook:
                // The new entry waits in PhonebookActivity.currentPhonebook, which saveChanges
                // saves and saveSucceeded clears.
                PhonebookActivity.currentPhonebook = new Phonebook();
                PhonebookActivity.currentPhonebook.name = getNameID(position);
                PhonebookActivity.currentPhonebook.number = new PhoneNumber(getContextName(position));
                HashMap<String,String> parms = new HashMap<String, String>();
                parms.put("displayCheck", "1");
                parms.put("title", "Add Phonebook");
                launchActivity(PhonebookEditorActivity.class, parms);
                break;
            case R.id.action_add_to_contact:
                addToContact(position);
                break;
            case R.id.action_copy_to_clipboard:
                copyToClipboard(position);
                break;
            case R.id.action_defaults:
                setDefaults();
                break;
            case R.id.action_join_group:
                joinGroup(position);
                break;
            // All fixed ranges go through setNewRange, which picks the range from the item id; its
            // default case covers the last 30 days.
            case R.id.action_last_30:
            case R.id.action_last_60:
            case R.id.action_last_month:
            case R.id.action_month_to_date:
            case R.id.action_since_signup:
            case R.id.action_year_to_date:
                setNewRange(id);
                break;
            case R.id.action_new_contact:
                addNewContact(position);
                break;
            case R.id.action_pick:
                pickMonth();
                break;
            case R.id.action_play:
                playMessageOrRecording(position, true);
                break;
            case R.id.action_play_without:
                playMessageOrRecording(position, false);
                break;
            case R.id.action_refresh:
                performRefresh(true);
                break;
            // Resets options and date range to the defaults and reloads from the server.
            case R.id.action_restore:
                getDefaults();
                PreferenceManager.getDefaultSharedPreferences(
                    OS.appContext).edit().putBoolean("TODateChanged", false).commit();
                makeRequest(false, false, true);
                break;
            case R.id.action_saved_searches:
                launchActivity(SavedSearchActivity.class);
                break;
            case R.id.action_search:
                askForSearchString();
                break;
            case R.id.action_settings:
                // Current options are copied first so abandonChanges can restore them if the
                // preference screen is left without saving.
                saveSettings();
                launchActivity(CallListPrefsActivity.class);
                break;
            default:
                break;
        }
        // The base class sees every item after the local handling, whether or not a case above
        // matched.
        super.executeMenu(id, position, isContext, item);
    }

    public void performRefresh(boolean firstToo) {
        // Switches from the blocking spinner to the updating strip, which requestSucceeded hides
        // when the load ends.
        PhoneNumber.clearLookups();
        busy.showSpinner(false);
        showUpdating(true);
        makeRequest(firstToo, false, false);
    }

    /**
     * Copies the selected cell's value to clipboard, formatted per preferences
     * @param position - list position to be copied.
     */
    private void copyToClipboard(int position) {
        // copy caller ID (without name) to clipboard
        ClipboardManager clipboardManager;
        ClipData clipData;
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // The number comes from the row's display text through getContextName and is formatted
        // with the stored number format, "sss" when none is set.
        String format = prefs.getString("listOptionsNumberFormat", "sss");

        PhoneNumber phoneNumber = new PhoneNumber(getContextName(position));
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipData = ClipData.newPlainText("stuff", phoneNumber.getFormat(format));
        clipboardManager.setPrimaryClip(clipData);
    }

    private void setNewRange(int perform) {
        Date from = new Date();
        Date to = new Date();
        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        GregorianCalendar fromCalendar;

        // compute new from/to date
        GregorianCalendar calendar = new GregorianCalendar();
        // toCalendar starts on the first day of the current month; to stays at now in every case
        // except last month.
        GregorianCalendar toCalendar
                = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR),
                                        calendar.get(GregorianCalendar.MONTH), 1);
        switch(perform) {
            case R.id.action_month_to_date:
                from = toCalendar.getTime();
                prefs.edit().putBoolean("TODateChanged", false).commit();
                break;
            case R.id.action_last_60:
                calendar.add(GregorianCalendar.DATE, -60);
                from = calendar.getTime();
                prefs.edit().putBoolean("TODateChanged", false).commit();
                break;
            // Last month runs from the first day of the previous month to the day before this
            // month's first day, e.g. in March from the first to the last day of February. It is
            // the only range not ending today and the only one setting TODateChanged to true.
            case R.id.action_last_month:
                toCalendar.add(GregorianCalendar.DATE, -1);
                to.setTime(toCalendar.getTime().getTime());
                fromCalendar = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR),
                                        calendar.get(GregorianCalendar.MONTH), 1);
                fromCalendar.add(GregorianCalendar.MONTH, -1);
                from = fromCalendar.getTime();
                prefs.edit().putBoolean("TODateChanged", true).commit();
                break;
            case R.id.action_year_to_date:
                fromCalendar = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR), 0, 1);
                from = fromCalendar.getTime();
                prefs.edit().putBoolean("TODateChanged", false).commit();
                break;
            case R.id.action_since_signup:
                from = Values.signUpDate;
                prefs.edit().putBoolean("TODateChanged", false).commit();
                break;
            // default: last 30 days
            default:
                calendar.add(GregorianCalendar.DATE, -30);
                from = calendar.getTime();
                prefs.edit().putBoolean("TODateChanged", false).commit();
        }
        // Every start date earlier than the sign-up date is raised to it.
        if (from.getTime() < Values.signUpDate.getTime()) {
            from.setTime(Values.signUpDate.getTime());
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dateCallsTo", Converters.convertDateToString(to));
        editor.putString("dateCallsFrom", Converters.convertDateToString(from));

        // parms have changed; update list, forcing list update
        editor.commit();
        // The range is committed before makeRequest, which reads it back from preferences.
        makeRequest(false, false, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            // Since-signup is hidden without a known sign-up date, and the range items are
            // disabled unless Values.ver equals Values.vrr; an item missing from the menu throws
            // and is ignored.
            if (Values.signUpDate == null) {
                    menu.findItem(R.id.action_since_signup).setVisible(false);
            }

            // handle permissions
            if (!Values.ver.equals(Values.vrr)) {
                menu.findItem(R.id.action_month_to_date).setEnabled(false);
                menu.findItem(R.id.action_last_month).setEnabled(false);
                menu.findItem(R.id.action_pick).setEnabled(false);
                menu.findItem(R.id.action_last_30).setEnabled(false);
                menu.findItem(R.id.action_last_60).setEnabled(false);
                menu.findItem(R.id.action_year_to_date).setEnabled(false);
                menu.findItem(R.id.action_since_signup).setEnabled(false);
            }
        } catch (Exception ignored) {}
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adding to device contacts is unavailable while READ_CONTACTS is not granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) {
            // disable context items if contacts permission is denied
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.action_new_contact);
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }
            menuItem = menu.findItem(R.id.action_add_to_contact);
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }
        }
    }

    @Override
    protected void saveChanges() {
        // A pending filter takes precedence; a phonebook entry is saved only when no filter waits
        // on the stack.
        if ( FilterActivity.stack.peek() != null) {
            FilterActivity.stack.peek().saveToServer(this, true, null, true);
        } else if (PhonebookActivity.currentPhonebook != null) {
            PhonebookActivity.currentPhonebook.saveToServer(this, true, null, true);
        }
    }

    @Override
    protected void abandonChanges() {
        // Options are rolled back to the copy taken by saveSettings before the base class
        // continues.
        restoreSettings();
        super.abandonChanges();
    }

    @Override
    protected void okayWithoutSave() {
        // Refills the list from the cached details without contacting the server.
        requestSucceeded(SystemTypes.getInstance().details);
    }

    @Override
    public void saveSucceeded(JSONObject json) {
        // Which save finished is inferred from state in the same order as saveChanges: pending
        // filter, then pending phonebook, then a removal.
        if (FilterActivity.stack.peek() != null) {
            try {
                // The new id arrives under "filtering"; a missing key leaves the id as it was.
                FilterActivity.stack.peek().id = json.getInt("filtering");
            } catch (JSONException e1) {}
            // The toast waits in toastMessage until the reload started by performRefresh reaches
            // requestSucceeded.
            toastMessage = "Filter \"" + FilterActivity.stack.peek().note + "\" Successfully Added";
            SystemTypes.getInstance().filters.addMember(FilterActivity.stack.peek());
            MainActivity.getInstance().updateCounts();
            // The saved filter is popped so a later saveChanges does not send it again.
            FilterActivity.stack.pop();
            performRefresh(false);
            requests.continueSpinner();
        } else if (PhonebookActivity.currentPhonebook != null) {
            try {
                // The new id arrives under "phonebook"; the toast is shown at once because no
                // reload follows this save.
                PhonebookActivity.currentPhonebook.id = json.getInt("phonebook");
            } catch (JSONException ignored) {}
            Toast toast = Toast.makeText(OS.appContext,
                "Phonebook \"" + PhonebookActivity.currentPhonebook.name +
                    "\" Successfully Added", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            SystemTypes.getInstance().phonebook.addMember(PhonebookActivity.currentPhonebook);
            MainActivity.getInstance().updateCounts();
            PhonebookActivity.currentPhonebook = null;
        } else if (removeFlag) {
            // The filter was already dropped from the local collection in onClick; this queues the
            // toast and reloads the log.
            removeFlag = false;
            toastMessage = "Filter Successfully Removed";
            MainActivity.getInstance().updateCounts();
            performRefresh(false);
            requests.continueSpinner();
        }
    }

    @Override
    public void saveFailed(boolean returnToEditor) {
        // Drops any pending removal so the next successful save is not taken for one.
        removeFlag = false;
        removeFilter = null;
        super.saveFailed(returnToEditor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SAVECHANGES reloads the log and rereads auto-listened. OKWITHOUTSAVE only rereads
        // auto-listened.
        if (resultCode == Values.SAVECHANGES) {
            makeRequest(false, false, true);
            updateAutoListen();
        } else if (resultCode == Values.OKWITHOUTSAVE) {
            updateAutoListen();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateAutoListen() {
        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        autoListened = prefs.getBoolean("checkAutoListened", true);
        mediaEngine.refreshSpeaker();
    }

    static public void executePrerequisites(PrerequisitesListener backTo, boolean refresh) {
        // The clear(refresh) result of each of six collections is added to one task, which gets
        // backTo as its listener, so prerequisitesMet runs on that listener.
        PrerequisitesTask prerequisites = new PrerequisitesTask(backTo);
        prerequisites.add(SystemTypes.getInstance().callTypes.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().billing.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().subAccounts.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().filters.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().phonebook.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().nameIDs.clear(refresh));
        prerequisites.execute();
    }

    @Override
    public void prerequisitesMet(boolean success) {
        // When Values.ver equals Values.vrr, the first fill is followed by one background refresh
        // (see postFill) and an initial load asks for defaults. With no cached details the log is
        // requested; otherwise the cached details are shown.
        if (Values.ver.equals(Values.vrr)) {
            clearWait = false;
        }
        if (SystemTypes.getInstance().details.size() == 0) {
            makeRequest(false, Values.ver.equals(Values.vrr), true);
        } else {
            requestSucceeded(SystemTypes.getInstance().details);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    protected String getContextName(int position) {
        // Takes the text inside the last parentheses of column 0, e.g. "Name (5551234)" gives
        // "5551234" and "Internal Call (Ext 101)" gives "Ext 101"; text not ending in ")" is
        // returned whole.
        String callerID = list.get(position).get(0);
        if (callerID.trim().endsWith(")")) {
            callerID = callerID.substring(callerID.lastIndexOf("(") + 1,
                callerID.length() - 1);
        }
        return callerID;
    }

    protected String getNameID(int position) {
        String nameID;

        // The text before the last "(", trimmed, e.g. "Name (5551234)" gives "Name"; without a
        // trailing ")" the result is empty.
        nameID = list.get(position).get(0);
        if (nameID.trim().endsWith(")")) {
            nameID = nameID.substring(0, nameID.lastIndexOf("(")).trim();
        } else {
            nameID = "";
        }
        return nameID;
    }

    @Override
    protected boolean allowContextMenu(int position) {
        // Header rows have two columns, so only call rows get a context menu.
        return list.get(position).size() > 5;
    }

    /**
     * Adds new contact to phone's contacts
     * @param position - list position for caller ID phone number
     */
    private void addNewContact(int position) {
        // The number comes from the row's CallDetail through xRef and is formatted per
        // listOptionsNumberFormat before the contacts app opens.
        CallDetail callDetail = xRef.get((Integer) position);

        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        String format = prefs.getString("listOptionsNumberFormat", "sss");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE,callDetail.callerID.getFormat(format));
        startActivity(intent);
        OS.enterAnimation(CallListActivity.this);
    }

    /**
     * Add number to existing contact in phone's contacts
     * @param position - list position for caller ID phone number
     */
    private void addToContact(int position) {
        CallDetail callDetail = xRef.get((Integer) position);

        // ACTION_INSERT_OR_EDIT lets the user choose an existing contact to receive the number.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        String format = prefs.getString("listOptionsNumberFormat", "sss");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE,
            callDetail.callerID.getFormat(format));
        startActivity(intent);
        OS.enterAnimation(CallListActivity.this);
    }

    /**
     * Adjusts menu's items for given call log items' capabilities
     * @param menu - menu to be adjusted
     * @param position - call log number to be tested
     */
    @Override
    protected void enableContextMenuItems(Menu menu, int position) {
        long number = 0;
        CallDetail callDetail = xRef.get( (Integer) position);

        // A raw caller ID that is not a plain number leaves number at 0, which disables the
        // contact, filter, join, phonebook and copy items below.
        try {
            number = Long.parseLong(callDetail.callerID.getRaw());
        } catch (NumberFormatException ignored) {}
        if (!xRef.containsKey( (Integer) position)
         || (callDetail == null)
         || (callDetail.callerID.isInContacts())
         || (number <= 0)) {
            // context menu to add contact not applicable for invalid numbers
            enableItem(menu, R.id.action_new_contact, false);
            enableItem(menu, R.id.action_add_to_contact, false);
        }
        Filter filter = SystemTypes.getInstance().filters.matchNumber(xRef.get((Integer) position)
            .callerID.getRaw());
        // A grouped match renames the add item to "Remove from Filters", matching the removal
        // branch of executeMenu.
        if (((filter  != null) && filter.grouped) || (number <= 0)) {
            // caller ID already in a grouped filter, or invalid number
            changeItemText(menu, R.id.action_add, "Remove from Filters");
            enableItem(menu, R.id.action_join_group, false);
        }
        String[] groupNames = SystemTypes.getInstance().filters.getGroupNames();
        if ((groupNames == null) || (groupNames.length == 0)) {
            // no grouped filters exist
            enableItem(menu, R.id.action_join_group, false);
        }
        if (SystemTypes.getInstance().phonebook.hasNumber(callDetail.callerID.getRaw()) || (number <= 0)) {
            // phone number already exists in phonebook, or invalid number
            enableItem(menu, R.id.action_add_phonebook, false);
        }
        if (number <= 0) {
            // context menu to add filter not applicable for invalid numbers
            enableItem(menu, R.id.action_add, false);
            enableItem(menu, R.id.action_copy_to_clipboard, false);
        }
        // Rights decide visibility separately from the enabled states set above.
        boolean okFilter, okPhonebook;
        okPhonebook = SystemTypes.getInstance().rights.getRights(29) == 3;
        okFilter = SystemTypes.getInstance().rights.getRights(15) == 3;
        showItem(menu, R.id.action_add, okFilter);
        showItem(menu, R.id.action_join_group, okFilter);
        showItem(menu, R.id.action_new_contact, okPhonebook);
        showItem(menu, R.id.action_add_to_contact, okPhonebook);
        showItem(menu, R.id.action_add_phonebook, okPhonebook);

        // Play items follow the same column tests as the tap dialog: column 10 for a message,
        // otherwise column 14 for a recording; play-without-marking is shown only for messages.
        if (!list.get(position).get(10).equals("-1")) {
            // linked voicemail message exists
            MenuItem item = enableItem(menu, R.id.action_play, true);
            if (item != null) {
                item.setTitle("Play Message");
            }
            item = enableItem(menu, R.id.action_play_without, true);
            if (item != null) {
                item.setVisible(true);
            }
        } else {
            if (list.get(position).get(14).equals("1")) {
                // as above allow for call recordings
                MenuItem item = enableItem(menu, R.id.action_play, true);
                if (item != null) {
                    item.setTitle("Play Recording");
                }
                item = enableItem(menu, R.id.action_play_without, true);
                if (item != null) {
                    item.setVisible(false);
                }
            } else {
                enableItem(menu, R.id.action_play, false);
            }
        }
    }

    /**
     * Enables or disables a menu item and returns the item object.
     * @param menu - menu in which to search
     * @param id - R.id to be enabled/disabled
     * @param enabled - true if item is to be enabled, false otherwise
     * @return the item so modified or null if not found
     */
    public MenuItem enableItem(Menu menu, int id, boolean enabled) {
        // Returns the item so callers can also change its title or visibility; an id absent from
        // the menu gives null.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setEnabled(enabled);
        }
        return item;
    }

    /**
     * Sets visible property on a specific menu item
     * @param menu - menu in which to search
     * @param id - R.id to be shown/hidden
     * @param make - set to true for display of menu item
     */
    public void showItem(Menu menu, int id, boolean make) {
        // Ids absent from this menu are ignored.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(make);
        }
    }

    public void changeItemText(Menu menu, int id, String text) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setTitle(text);
        }
    }

    public void setDefaults() {

        // set current options as the default
        final AlertDialog dialog = Alerts.question("Save current options as the default?",
            "Set Call Log Defaults", this,
            true, "Yes", null, "Cancel", null, "", null);
        // Confirming copies the current option keys into the default keys that getDefaults reads
        // back; Cancel changes nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("defaultPattern", prefs.getString("textCallsSearch", ""));
                editor.putString("defaultFromDate", prefs.getString("dateCallsFrom", ""));
                editor.putString("defaultToDate", prefs.getString("dateCallsTo", ""));
                editor.putString("defaultType", prefs.getString("listCallsType", ""));
                editor.putString("defaultBilling", prefs.getString("listCallsBilling", ""));
                editor.putString("defaultAccount", prefs.getString("listCallsAccount", ""));
                editor.putString("defaultNameID", prefs.getString("listCallsNameID", ""));
                editor.putBoolean("defaultCallsRecorded", prefs.getBoolean("checkCallsRecorded", true));
                editor.putBoolean("defaultCallsTranscription", prefs.getBoolean("checkCallsTranscription", true));
                editor.putBoolean("defaultAnswered", prefs.getBoolean("checkCallsAnswered", true));
                editor.putBoolean("defaultNoAnswer", prefs.getBoolean("checkCallsNoAnswer", true));
                editor.putBoolean("defaultBusy", prefs.getBoolean("checkCallsBusy", true));
                editor.putBoolean("defaultFailed", prefs.getBoolean("checkCallsFailed", true));
                editor.putBoolean("defaultInternal", prefs.getBoolean("checkCallsInternal", true));
                editor.putBoolean("defaultHidden", prefs.getBoolean("checkCallsHidden", false));
                editor.commit();
                showToast("New defaults have been set");
            }
        });
    }

    /**
     * restore options back to the default set, with the default date range
     */
    public static void getDefaults() {
        // The date range is reset by setDefaultDateRange rather than from the stored default
        // dates; every other option comes from its default key, with built-in fallbacks when none
        // was saved.
        setDefaultDateRange();
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("textCallsSearch", prefs.getString("defaultPattern", ""));
        editor.putString("listCallsType", prefs.getString("defaultType", "All Calls"));
        editor.putString("listCallsBilling", prefs.getString("defaultBilling", "All Calls"));
        editor.putString("listCallsAccount", prefs.getString("defaultAccount", "All Accounts"));
        editor.putString("listCallsNameID", prefs.getString("defaultNameID", "All Numbers"));
        editor.putBoolean("checkCallsRecorded", prefs.getBoolean("defaultCallsRecorded", true));
        editor.putBoolean("checkCallsTranscription", prefs.getBoolean("defaultCallsTranscription", true));
        editor.putBoolean("checkCallsAnswered", prefs.getBoolean("defaultAnswered", true));
        editor.putBoolean("checkCallsNoAnswer", prefs.getBoolean("defaultNoAnswer", true));
        editor.putBoolean("checkCallsBusy", prefs.getBoolean("defaultBusy", true));
        editor.putBoolean("checkCallsFailed", prefs.getBoolean("defaultFailed", true));
        editor.putBoolean("checkCallsInternal", prefs.getBoolean("defaultInternal", true));
        editor.putBoolean("checkCallsHidden", prefs.getBoolean("defaultHidden", false));
        editor.commit();
    }

    /**
     * copy current call log options into saved options
     */
    private void saveSettings() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Copies the current options into the save keys that restoreSettings reads when preference
        // edits are abandoned.
        editor.putString("savePattern", prefs.getString("textCallsSearch", ""));
        editor.putString("saveFromDate", prefs.getString("dateCallsFrom", ""));
        editor.putString("saveToDate", prefs.getString("dateCallsTo", ""));
        editor.putString("saveType", prefs.getString("listCallsType", ""));
        editor.putString("saveBilling", prefs.getString("listCallsBilling", ""));
        editor.putString("saveAccount", prefs.getString("listCallsAccount", ""));
        editor.putString("saveNameID", prefs.getString("listCallsNameID", ""));
        editor.putBoolean("saveCallsRecorded", prefs.getBoolean("checkCallsRecorded", true));
        editor.putBoolean("saveCallsTranscription", prefs.getBoolean("checkCallsTranscription", true));
        editor.putBoolean("saveAnswered", prefs.getBoolean("checkCallsAnswered", true));
        editor.putBoolean("saveNoAnswer", prefs.getBoolean("checkCallsNoAnswer", true));
        editor.putBoolean("saveBusy", prefs.getBoolean("checkCallsBusy", true));
        editor.putBoolean("saveFailed", prefs.getBoolean("checkCallsFailed", true));
        editor.putBoolean("saveInternal", prefs.getBoolean("checkCallsInternal", true));
        editor.commit();
    }

    /**
     * restore selected options from saved settings
     */
    public static void restoreSettings() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Reverses saveSettings, with built-in fallbacks for keys that were never saved.
        editor.putString("textCallsSearch", prefs.getString("savePattern", ""));

        // saved dates may be empty; keep current dates in that case
        String from = prefs.getString("saveFromDate", "");
        if (from.length() > 0) {
            editor.putString("dateCallsFrom", from);
        }
        from = prefs.getString("saveToDate", "");
        if (from.length() > 0) {
            editor.putString("dateCallsTo", from);
        }
        editor.putString("listCallsType", prefs.getString("saveType", "All Calls"));
        editor.putString("listCallsBilling", prefs.getString("saveBilling", "All Calls"));
        editor.putString("listCallsAccount", prefs.getString("saveAccount", "All Accounts"));
        editor.putString("listCallsNameID", prefs.getString("saveNameID", "All Numbers"));
        editor.putBoolean("checkCallsRecorded", prefs.getBoolean("saveCallsRecorded", true));
        editor.putBoolean("checkCallsTranscription", prefs.getBoolean("saveCallsTranscription", true));
        editor.putBoolean("checkCallsAnswered", prefs.getBoolean("saveAnswered", true));
        editor.putBoolean("checkCallsNoAnswer", prefs.getBoolean("saveNoAnswer", true));
        editor.putBoolean("checkCallsBusy", prefs.getBoolean("saveBusy", true));
        editor.putBoolean("checkCallsFailed", prefs.getBoolean("saveFailed", true));
        editor.putBoolean("checkCallsInternal", prefs.getBoolean("saveInternal", true));
        editor.commit();
    }

    /**
     * Sets date range to default, ending today
     */
    private static void setDefaultDateRange() {
        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        Calendar calendar = new GregorianCalendar();
        String today = Converters.convertDateToString(calendar.getTime());
        // listOptionsDays counts days including today, so the start lies one day fewer back; the
        // default "7" gives daysAgo 6 and a seven-day range ending today. An unparsable value
        // falls back to daysAgo 5.
        String parmDays = prefs.getString("listOptionsDays", "7");
        int daysAgo;
        try {
            daysAgo = Integer.parseInt(parmDays) - 1;
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            daysAgo = 5;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dateCallsTo", today);
        calendar.add(GregorianCalendar.DAY_OF_MONTH, -daysAgo);
        editor.putString("dateCallsFrom",Converters.convertDateToString(calendar.getTime()));
        editor.commit();
    }

    private void askForSearchString() {
        // OK and Cancel go to this activity's onClick(DialogInterface); Clear is rewired after the
        // dialog is shown.
        searchDialog = Alerts.question("", "", this,
            R.layout.popup_call_list_search,false, "OK", this,
            "Cancel", this, "Clear", null);
        searchDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's controls are looked up and wired when it is shown.
                final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                final EditText text = (EditText) searchDialog.findViewById(R.id.searchText);
                final CheckBox defRange = (CheckBox) searchDialog.findViewById(R.id.CheckDefaultRange);
                final CheckBox restore = (CheckBox) searchDialog.findViewById(R.id.CheckRestore);
                final Spinner searchSpinner = (Spinner) searchDialog.findViewById(R.id.spinnerSavedSearch);
                text.setText(prefs.getString("textCallsSearch", ""));
                // The two checkboxes exclude each other: checking one clears the other.
                defRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            restore.setChecked(false);
                        }
                    }
                });
                restore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            defRange.setChecked(false);
                        }
                    }
                });
                // populate with previously-defined searches
                if (SystemTypes.getInstance().searches.size() > 0) {
                    final CustomArrayAdapter groupAdapter = new CustomArrayAdapter(
                        CallListActivity.this,
                        android.R.layout.simple_spinner_item);
                    for (int index = 0;
                         index < SystemTypes.getInstance().searches.size();
                         index++) {
                        groupAdapter.add(SystemTypes.getInstance().searches.getSavedSearch(index).name);
                    }
                    // The prompt entry comes after all saved search names, and the spinner starts
                    // on the end position with no search chosen.
                    groupAdapter.add("Select a Saved Search ...");
                    groupAdapter.setSizeOffset(1);
                    searchSpinner.setAdapter(groupAdapter);
                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Editing the text away from the chosen saved search's string moves
                            // the spinner back to the end and forgets the selection.
                            if (selectedSearch != null) {
                                if ( ! editable.toString().equals(selectedSearch.searchString)) {
                                    // edits have occurred to chosen search string - ensure no saved searches are associated
                                    searchSpinner.setSelection(searchSpinner.getCount());
                                    selectedSearch = null;
                                }
                            }
                        }
                    });
                    searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                            ((TextView) parent.getChildAt(0)).setTextColor(Values.textColor);
                            // Picking a saved search copies its search string into the text field.
                            selectedSearch =
                                (SavedSearch) SystemTypes.getInstance().searches.getObjectByName(
                                    (String) groupAdapter.getItem(position));
                            if (selectedSearch != null) {
                                text.setText(selectedSearch.searchString);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    searchSpinner.setSelection(groupAdapter.getCount());
                    selectedSearch = null;
                } else {
                    searchSpinner.setVisibility(View.GONE);
                }
            }
        });
        searchDialog.show();
        OS.showKeyboard(false);

        // wire up CLEAR button so it does not close the pop-up
        searchDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText text = (EditText)searchDialog.findViewById(R.id.searchText);
                text.setText("");
                Spinner spinner = (Spinner)searchDialog.findViewById(R.id.spinnerSavedSearch);
                spinner.setSelection(spinner.getCount());
                selectedSearch = null;
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText text;
        // Search OK: the pattern is parsed to check it and stored in textCallsSearch; a parse
        // error shows an alert and stops there. Otherwise a checked range box reloads with new
        // dates, and with neither box the cached details are refilled, since includeItem applies
        // the pattern during the fill.
        if (dialog == searchDialog) {
            text = (EditText)searchDialog.findViewById(R.id.searchText);
            OS.hideKeyboard(text);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // parse search
                String pattern = text.getText().toString();
                SearchEngine searchEngine = new SearchEngine();
                SearchElement element = searchEngine.generateSearch(pattern);
                SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(
                        OS.appContext).edit();
                editor.putString("textCallsSearch", text.getText().toString());
                editor.commit();
                if (element.getError().length() > 0) {
                    // problem occurs with pattern being specified
                    Alerts.ok(element.getError(), "Improper Search", this);
                    return;
                } else {
                    CheckBox defRange =
                            (CheckBox)searchDialog.findViewById(R.id.CheckDefaultRange);
                    CheckBox restore =
                            (CheckBox)searchDialog.findViewById(R.id.CheckRestore);

                    if (defRange.isChecked()) {
                        setDefaultDateRange();
                        makeRequest(false, false, true);
                    } else if (restore.isChecked()) {
                        getDefaults();
                        makeRequest(false, false, true);
                    } else {
                        requestSucceeded(SystemTypes.getInstance().details);
                    }
                }
            }
        } else if (dialog == joinDialog) {
            Spinner spinner = (Spinner) joinDialog.findViewById(R.id.spinnerGroupSelector);
            if (spinner != null) {
                // The new filter copies the first member of the chosen group; its DID is kept when
                // all members share it and becomes "all" otherwise, e.g. members on two different
                // DIDs give "all".
                ArrayList<Filter> filters = SystemTypes.getInstance().filters.findGroupByName(spinner.getSelectedItem().toString());

                if (filters != null) {
                    TextView textName = (TextView) joinDialog.findViewById(R.id.textGroupName);
                    busy.showSpinner(true);

                    // define new filter ahead of time
                    Filter filter = new Filter();
                    filter.copyFilterElements(filters.get(0), true);
                    filter.memberName = textName.getText().toString();
                    String did = filters.get(0).did;
                    if (filters.size() > 1) {
                        for (int i = 1; i < filters.size(); i++) {
                            if (!filters.get(i).did.equals(did)) {
                                did = "all";
                                break;
                            }
                        }
                    }
                    filter.did = did;
                    filter.didPhone = new PhoneNumber(did);
                    filter.callerID = new PhoneNumber(getContextName(joinPosition));
                    FilterActivity.stack.push(filter);

                    SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(
                            OS.appContext);
                    // A stored asterisk count per name and routing keeps only that many trailing
                    // digits behind a "*", e.g. count 4 turns "5551234567" into "*4567"; a number
                    // no longer than the count just gains the "*".
                    int asterisks = prefs.getInt("AsteriskDigits-" + filter.getNameAndRouting(), 0);
                    String number = filter.callerID.getRaw();
                    if (asterisks > 0) {
                        int length = number.length();
                        if (length > asterisks) {
                            number = number.substring(length - asterisks);
                        }
                        number = "*" + number;
                    }
                    filter.callerID.setNumber(number);
                    filter.sendFilter(this, true, number, null);
                    requests.executeSaveTasks();
                }
            }
        } else if (dialog == removeDialog) {
            // The filter leaves the local collection before the server call, saveSucceeded then
            // refreshes, and removeFilter is cleared whichever button was pressed.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                removeFlag = true;

                // remove filter locally, temporarily and do full update on completion
                SystemTypes.getInstance().filters.removeMember(removeFilter);
                removeFilter.removeFilter(this, true);
                requests.executeSaveTasks();
            }
            removeFilter = null;
        }
        // The base class handles every dialog click after the local branches, including clicks
        // none of them matched.
        super.onClick(dialog, which);
    }

    private void joinGroup(int position) {
        // Kept for onClick, which builds the filter for this row once the dialog is confirmed.
        joinPosition = position;

        // stuff for creating list's Spinner contents
        String[] groupNames = SystemTypes.getInstance().filters.getGroupNames();
        joinDialog = Alerts.question("", "Add Number to Filter Group",
            this, R.layout.popup_filter_group_selector,true,
            "OK", this, "Cancel", null, "", null);
        Spinner spinner = (Spinner) joinDialog.findViewById(R.id.spinnerGroupSelector);

        TextView textGroup = (TextView) joinDialog.findViewById(R.id.textGroupName);
        // The member name starts as the row's name part.
        textGroup.setText(getNameID(position));
        CustomArrayAdapter groupAdapter = new CustomArrayAdapter(this, android.R.layout.simple_spinner_item);
        for (int i = 0; i < groupNames.length; i++) {
            groupAdapter.add(groupNames[i]);
        }
        spinner.setAdapter(groupAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Values.textColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void pickMonth() {
        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        final AlertDialog dialog = Alerts.question("", "Pick Month",
            this, R.layout.popup_pick_a_month,false, "Display", null,
            "Cancel", null, "", null);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The dialog window is pinned to the top centre before it is shown.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL ;
        layoutParams.y = 100;
        dialog.show();
        final String[] monthNames = getResources().getStringArray(R.array.array_months_human);
        final Spinner monthSpinner = ((Spinner )dialog.findViewById(R.id.spinnerMonth));
        CustomArrayAdapter adapter = new CustomArrayAdapter(this,
            android.R.layout.simple_spinner_item, monthNames);
        monthSpinner.setAdapter(adapter);
        final GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar start = new GregorianCalendar();
        final int currentYear = now.get(GregorianCalendar.YEAR);

        // set month list spinner to current start month
        int startYear;
        start.setTime(Converters.getDateFromString(prefs.getString("dateCallsFrom", "")));
        // GregorianCalendar months are zero-based, matching positions in the month array, so the
        // spinner starts on the current start date's month.
        monthSpinner.setSelection(start.get(GregorianCalendar.MONTH));
        startYear = start.get(GregorianCalendar.YEAR);
        int firstYear;
        if (Values.signUpDate != null) {
            start.setTime(Values.signUpDate);
            firstYear = start.get(GregorianCalendar.YEAR);
        } else {
            firstYear = 2000;
        }
        // Years run from the current year down to the sign-up year, or to 2000 without one, so
        // position j holds currentYear - j; sign-up three years back gives four entries.
        String[] years = new String[currentYear - firstYear + 1];
        for (int i = currentYear, j = 0; i >= firstYear; i --, j++) {
            years[j] = Integer.toString((i));
        }
        final CustomArrayAdapter adapterYears = new CustomArrayAdapter(this,
            android.R.layout.simple_spinner_item, years);
        final Spinner yearSpinner = ((Spinner )dialog.findViewById(R.id.spinnerYear));
        yearSpinner.setAdapter(adapterYears);

        // determine position of default year
        yearSpinner.setSelection(currentYear - startYear);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The range runs from the first day of the chosen month to its last day, one month
                // later minus one day.
                GregorianCalendar from = new GregorianCalendar(currentYear - yearSpinner.getSelectedItemPosition(),
                    monthSpinner.getSelectedItemPosition(), 1);
                GregorianCalendar to = new GregorianCalendar();
                to.setTime(from.getTime());
                to.add(GregorianCalendar.MONTH, 1);
                to.add(GregorianCalendar.DATE, -1);

                // ensure date range is for an existing month
                Date today = Converters.stripTime(new Date());
                // A month starting after today is refused, as is one ending before the sign-up
                // date; a month containing the sign-up date starts on that date instead.
                if (from.getTime().getTime() > today.getTime()) {
                    Alerts.ok("The selected month is in the future!", "Invalid Month", CallListActivity.this);
                } else if (to.getTime().getTime() < Values.signUpDate.getTime()) {
                    Alerts.ok("The selected month predates your VoIP.ms account!", "Invalid Month", CallListActivity.this);
                } else {
                    if (from.getTime().getTime() < Values.signUpDate.getTime()) {
                        from.setTimeInMillis(Values.signUpDate.getTime());
                    }

                    // set parameters in preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("dateCallsTo", Converters.convertDateToString(to.getTime()));
                    editor.putString("dateCallsFrom", Converters.convertDateToString(from.getTime()));
                    editor.commit();
                    makeRequest(false, false, true);
                }
            }
        });

    }

    void showUpdating(boolean onOff) {
        if (onOff) {
            // The null checks let this run without the views from onCreate, as after the early
            // restart return.
            if (updating != null) {
                updating.setVisibility(View.VISIBLE);
            }
            if (progressUpdate != null) {
                progressUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            if (updating != null) {
                updating.setVisibility(View.INVISIBLE);
            }
            if (progressUpdate != null) {
                progressUpdate.setVisibility(View.INVISIBLE);
            }
        }
    }
}
