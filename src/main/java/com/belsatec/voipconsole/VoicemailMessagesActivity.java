/*
 * Shows a list of voicemail messages and lets the user play, mark, move, email and delete them.
 * The list covers either one mailbox passed in the intent or, with the "All" extra, the shared
 * all-mailbox collection kept on MainActivity. At start-up the prerequisite collections are
 * loaded, and then prerequisitesMet either reuses a recent all-mailbox update or requests the list
 * again. requestSucceeded and fillASyncList turn the collection into rows of string fields grouped
 * under date headings. Tapping a row plays a cached MP3, or downloads it as Base64 first, and
 * every successful save task reloads the list.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives its own start-up through PrerequisitesListener and playback completion through
 * MediaPlayer.OnCompletionListener, while collection and save results arrive through the inherited
 * request callbacks overridden below.
 */
public class VoicemailMessagesActivity extends ViewActivity implements PrerequisitesListener, MediaPlayer.OnCompletionListener {

    // Controls
    private boolean filling = false;
    /**
     * Mailbox from the "MailboxNumber" extra, or empty when the extra is absent; it names both the
     * per-mailbox list request and the cache sub-folder.
     */
    private String mailboxNumber = "";
    /**
     * In all-mailbox mode this is the same object held by MainActivity, so clearing or filling it
     * here changes that shared copy.
     */
    private VoicemailMessageCollection voicemailMessages = null;
    /**
     * Download in progress for the tapped message; requestSucceeded tells it apart from the list
     * load by object identity.
     */
    private VoicemailFileCollection voicemailFile = null;
    private boolean nameFirst = true;
    private boolean swapTimes = false;
    private boolean showSeconds = false;
    private TextView noEntries = null;
    /**
     * Mirrors the "checkAutoListened" preference: when true, playing an unheard message sends a
     * listened save, except through the play-without-marking menu item.
     */
    private boolean autoListened = true;
    /**
     * Whether the tapped message was already heard, taken from row field 5, so playback marks only
     * messages not yet heard.
     */
    private boolean listened = false;
    /**
     * The cache name and its file are set by tappedFile; requestSucceeded writes the download into
     * the file, or deletes it if the write fails.
     */
    private String filename = "";
    private File file = null;
    /**
     * Kept so that a granted permission result can retry playback of the same row.
     */
    private int tappedPosition = 0;

    // Request values
    private String mailbox = "";
    /**
     * mailbox, folder and number describe the selected message, filled from row fields 6, 3 and 7,
     * and are sent as the mailbox, folder and message_num parameters of each save request.
     */
    private String folder = "";
    private int number = 0;
    /**
     * Automark choice of the pending download, applied only once the file arrives asynchronously.
     */
    private boolean markAsHeard = false;
    private String newFolder = "";
    /**
     * Set only by the presence of the "All" extra; its value is never read.
     */
    private boolean allVMs = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int rights;

        // When the restarter flag is set, onCreate returns before any layout is set or any request
        // is made.
        if (RestarterActivity.restart) return;

        setContentView(R.layout.activity_voicemail_messages);

        // This switches makeRequest, prerequisitesMet and the refresh menu item over to the shared
        // all-mailbox updater.
        if (getIntent().hasExtra("All")) allVMs = true;

        // Populate the array
        voicemailMessages = MainActivity.getInstance().voicemailMessages;

        // Store the client details
        SystemTypes.getInstance().details.setClientID(clientID);

        // Create the menu
        menuID = R.menu.voicemail_messages;

        // Set the context menu
        rights = SystemTypes.getInstance().rights.getRights(5);

        // A long-press menu is attached only when right 5 equals exactly 3; the items inside it
        // are gated again by right 17 in onCreateContextMenu.
        if (rights == 3) {
            contextMenuID = R.menu.voicemail_message_context;
        }

        // Show a busy spinner
        busy.showSpinnerWithDim(true, 0);

        // Set parameters
        errorName = "Voicemail Messages";

        // Create a preferences object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        // Because this numbers can change names, get rid of any cached lookups
        PhoneNumber.clearLookups();

        // Just to make sure that if the user came from the Phonebook, it is not still being filtered
        PhonebookActivity.currentPhonebook = null;

        // Create the listview
        createListView(R.id.listVoicemails);

        // Add a listener to manage clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Saved before the rights check so that onRequestPermissionsResult can replay the
                // same row.
                tappedPosition = position;

                int rights = 0;
                rights = SystemTypes.getInstance().rights.getRights(17);
                // Playing needs right 17 of at least 2, while marking, moving, emailing and
                // deleting need 3.
                if (rights < 2) {
                    Alerts.ok("You don't have the necessary access rights to play this message.", "Play Message", VoicemailMessagesActivity.this);
                    return;
                }

                // A normal tap passes automark true, so it may mark the message as heard.
                tappedFile(position, true);

            } // onItemClick
        });


        // Set the title
        setTitle("VM Msgs");

        // Set the variables
        noEntries = (TextView)this.findViewById(R.id.textNoEntries);
        noEntries.setVisibility(View.GONE);

        // Get the selected mailbox
        if (getIntent().hasExtra("MailboxNumber")) mailboxNumber = getIntent().getStringExtra("MailboxNumber");

        // Get the order of the name and number
        String order = prefs.getString("listOptionsSwapName", "0");
        // "1" gives rows as "number (name)"; getContextName and getNameID read whichever part sits
        // inside the parentheses.
        if (order.equals("1")) nameFirst = false;

        // Get the time ordering
        String times = prefs.getString("listOptionsSwapTimes", "0");
        // When true, fillASyncList puts the time before the duration in fields 1 and 2.
        if (times.equals("1")) swapTimes = true;

        // Show seconds
        showSeconds = prefs.getBoolean("checkOptionsShowSeconds", false);

        // Auto mark as listened
        autoListened = prefs.getBoolean("checkAutoListened", true);
        // Writes the value straight back so the key is stored (default true) before the options
        // screen reads it with its own default of false.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("checkAutoListened", autoListened);
        editor.commit();

        // Execute the prerequisites
        executePrerequisites(this, false);


    } // onCreate

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first permission in the result is checked; if it was granted, the row saved in
        // tappedPosition is played with automark on.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // User accepted the request - play the selected file

            tappedFile(tappedPosition, true);

        } else {

            Alerts.ok("Without permission to access Storage, the app is unable to store downloaded MP3 files. Either grant this permission, or turn off Auto Download.", "Record a File", this);
        }

    } // onRequestPermissionsResult

    /**
     * Resolves a row to its message, then plays the file from the app-private cache path
     * "Voicemail Messages/<mailboxNumber>/<name>.mp3" when it exists. When the file is not cached,
     * it requests the file and lets requestSucceeded write and play it. automark false suppresses
     * the listened save on both paths.
     */
    private void tappedFile(int position, boolean automark) {

        // Create a list to work with
        ArrayList<String> list;

        // Get the tapped row
        if (this.list.size() <= position) return;
        list = this.list.get(position);

        // Date heading rows carry only two fields, so this returns on them; message rows have
        // eleven fields.
        if (list.size() <= 3) return;

        // Extract the message details
        mailbox = list.get(6);
        folder = list.get(3);
        number = Integer.parseInt(list.get(7));

        // Cache name is "<caller> - <dd-MMM-yyyy> at <H-mm>", with path separators replaced. The
        // time uses a dash rather than a colon, so it stays a plain file name.
        filename = Msg.format("%0 - %1", list.get(0), list.get(9)).replace(File.separator, "_");

        // Field 5 is "n" for an unheard message, and any other value (normally "") counts as
        // heard.
        listened = (list.get(5).compareToIgnoreCase("n") != 0);

        // First check if we've cached this
        String basePath = getFilesDir().getAbsolutePath();

        // Each level is created by its own mkdir call, since mkdir makes only the last directory
        // of a path.
        File directory = new File(basePath + File.separator + "Voicemail Messages");
        if (!directory.exists()) directory.mkdir();

        directory = new File(basePath + File.separator + "Voicemail Messages" + File.separator + mailboxNumber);
        if (!directory.exists()) directory.mkdir();

        file = new File(basePath + File.separator + "Voicemail Messages" + File.separator + mailboxNumber + File.separator + filename + ".mp3");

        // A cached file plays at once with no request; a message that is not cached is downloaded
        // first.
        if (file.exists()) {
            // Play it
            mediaEngine.playFromURI(Uri.fromFile(file));

            // If not listened to, mark as listened to
            if (!listened && autoListened && automark) markListened(mailbox, folder, number, true);

        } else {

            // Spinner
            busy.showSpinner(true);

            this.markAsHeard = automark;

            // Load the file
            voicemailFile = new VoicemailFileCollection(mailbox, folder, number, listened);
            // Returns through requestSucceeded or requestFailed, both of which hide the spinner
            // shown above.
            voicemailFile.requestFull(this);
        }

    } // tappedFile

    @Override
    public BaseAdapter createAdapter(int layout) {

        // The adapter is given the current list of field rows, laid out by fillASyncList.
        return new VoicemailsAdapter(this, list);
    } // createAdapter

    /**
     * In all-mailbox mode nothing is requested here: it makes sure the shared collection and
     * updater exist, empties the list, and points the updater's listener at requestFill, so rows
     * appear when the updater next reports success. Failures are ignored on that path. In
     * single-mailbox mode it builds a new collection for mailboxNumber and loads it with this
     * activity as the listener.
     */
    private void makeRequest(boolean refresh, boolean lock) {

        if (allVMs) {

            if (voicemailMessages == null) {
                MainActivity.getInstance().update = new AllVoicemailUpdater(MainActivity.getInstance().voicemailMessages, false);
                MainActivity.getInstance().voicemailMessages = new VoicemailMessageCollection("");
                voicemailMessages = MainActivity.getInstance().voicemailMessages;
            }

            // Emptied before the listener is set, so the screen shows no stale rows while it waits
            // for the updater.
            voicemailMessages.clear();
            MainActivity.getInstance().update.setListener(new CollectionListener() {
                @Override
                public void requestSucceeded(CollectionBase collection) {
                    requestFill(true, true);
                }

                @Override
                public void requestFailed(CollectionBase collection, String message, String requestString) {

                }
            });

        } else {

            // Create the request
            voicemailMessages = new VoicemailMessageCollection(mailboxNumber);
            voicemailMessages.requestFull(this);
        }

    } // makeRequest

    @Override
    public void requestSucceeded(CollectionBase collection) {

        // Compared by identity because a list load and a file download can both be pending and
        // share this callback.
        if (collection == voicemailMessages) {

            // Fill the list
            requestFill(true, true);

        } else if (collection == voicemailFile) {
            // Decode the Base64 data into a byte array
            try {
                // The file arrives as Base64 text; the decoded bytes are written unchanged as the
                // cached MP3.
                byte[] data = Base64.decode(voicemailFile.getFile().data, Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    // The stream closes even if the write throws, after which the catch below
                    // removes the partial file so a later tap downloads it again.
                    fos.close();
                }

                // Clear the spinner
                busy.showSpinner(false);

                // Play the file
                mediaEngine.playFromURI(Uri.fromFile(file));

                // If not listened to, mark as listened to
                if (!listened && autoListened && markAsHeard) markListened(mailbox, folder, number, true);


            } catch (Exception e) {
                // Remove any partial cache file
                if (file != null) file.delete();

                // Clear the spinner
                busy.showSpinner(false);

                // Decode, write and playback errors all end here with the exception message shown
                // to the user.
                Alerts.ok("Error: " + e.getMessage(), "Error", this);
            }
        }
    } // requestSucceeded

    /**
     * Rebuilds newList from the sorted collection, adding a heading row whenever the formatted
     * date changes, then one eleven-field row per message. The fields are: 0 caller text, 1 and 2
     * the formatted duration and the time (order set by swapTimes), 3 folder, 4 blank, 5 "n" if
     * unheard, 6 mailbox, 7 message number, 8 raw duration, 9 "<date> at H-mm", and 10 mailbox
     * name or "". Other methods read these positions by index.
     */
    @Override
    public void fillASyncList() {
        try {
            // While a build is running, a second call returns without doing anything.
            if (!filling) {
                filling = true;

                ArrayList<String> fields;
                String date = "";
                String numberName = "";
                String timeFormat = "H:mm";

                // Clear the list
                newList.clear();

                // Sort the list
                voicemailMessages.sort();

                String previousDate = null;

                for (int c = 0; c < voicemailMessages.size(); c++) {

                    // Get the Voicemail message
                    VoicemailMessage vmMsg = voicemailMessages.getVoicemailMessage(c);

                    // Add the date heading line if necessary
                    date = Converters.convertDateToString("dd-MMM-yyyy   (EEEE)", vmMsg.date);

                    // Consecutive messages with the same formatted date share one heading. For
                    // example, two messages on one day and one on the next give two headings and
                    // five rows in all.
                    if (previousDate == null || !date.equals(previousDate)) {
                        fields = new ArrayList<>();
                        // The leading spaces and the two-field size mark a heading row; tappedFile
                        // and the context menu skip rows this short.
                        String dateHeading = "   " + date;
                        fields.add(dateHeading);
                        fields.add("");
                        newList.add(fields);

                        previousDate = date;
                    }

                    // Start of the Voicemail List
                    fields = new ArrayList<>();

                    // Add the Caller ID
                    if (vmMsg.callerID.getName().length() == 0) {
                        // With no name the row shows only the number, such as "201"; with a name
                        // it shows "Sales (201)", or "201 (Sales)" when nameFirst is false.
                        numberName = vmMsg.callerID.getNumber();
                    } else if (nameFirst) {
                        numberName = vmMsg.callerID.getName() + " (" + vmMsg.callerID.getNumber() + ")";
                    } else {
                        numberName = vmMsg.callerID.getNumber() + " (" + vmMsg.callerID.getName() + ")";
                    }

                    fields.add(numberName);

                    // Time format
                    timeFormat = "H:mm";
                    if (showSeconds) timeFormat = "H:mm:ss";

                    // Add times
                    if (swapTimes) fields.add(Converters.convertDateToString(timeFormat, vmMsg.date));
                    // The folder stays at index 3 whichever way the time and duration are ordered.
                    fields.add(vmMsg.getDuration());
                    if (!swapTimes) fields.add(Converters.convertDateToString(timeFormat, vmMsg.date));

                    // Add the folder
                    fields.add(vmMsg.folder);

                    // Add a blank field
                    fields.add("");

                    // Add the listened flag
                    if (vmMsg.listened) {
                        fields.add("");
                    } else {
                        // Read back by tappedFile, by the context menu title and by the listened
                        // toggle in executeMenu.
                        fields.add("n");
                    }

                    // Add the mailbox
                    fields.add(vmMsg.mailbox);

                    // Message number
                    fields.add(Integer.toString(vmMsg.number));

                    // Duration
                    fields.add(Integer.toString(vmMsg.duration));

                    // Date/Time field
                    SimpleDateFormat dateOnlyFormat = new SimpleDateFormat(Values.formatDate, Locale.US);
                    // Both formatters use Locale.US, so field 9, and the cache file names built
                    // from it, do not change with the device language.
                    SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("H-mm", Locale.US);

                    fields.add(Msg.format("%0 at %1", dateOnlyFormat.format(vmMsg.date), timeOnlyFormat.format(vmMsg.date)));

                    // Get the VM name
                    Voicemail vm = SystemTypes.getInstance().voicemails.findbyFullID(vmMsg.mailbox);
                    // Field 10 stays empty when no known voicemail box matches the message's
                    // mailbox ID.
                    if (vm != null) {
                        fields.add(vm.name);
                    } else {
                        fields.add("");
                    }

                    newList.add(fields);

                }

                // The catch below also clears the flag, so one failed build does not block every
                // later fill.
                filling = false;
            }

        } catch (Exception e) {
            // If it fails, try again next time
            filling = false;
        }

    } // fillASyncList

    @Override
    public void postFill() {

        // The "no entries" text is shown only when the rebuilt list has no rows at all, headings
        // included.
        if (newList.size() == 0) {
            noEntries.setVisibility(View.VISIBLE);
        } else {
            noEntries.setVisibility(View.GONE);
        }

        super.postFill();
    } // postFill

    @Override
    public void requestFailed(CollectionBase collection, String message, String requestString) {
        Msg.print("Request Failed = %0", message);
        // Handles both list and file failures, hiding the spinner that either kind of request may
        // have left visible.
        busy.showSpinner(false);
        Alerts.ok(message, "Error Loading Voicemail Messages", this);

        super.requestFailed(collection, message, requestString);
    } // requestFailed

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);

        // Refresh only re-points the shared updater, so it is hidden when a single mailbox is
        // shown.
        if (!allVMs) {
            MenuItem menuItem = menu.findItem(R.id.action_refresh);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        return result;
    } // onCreateOptionsMenu


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        MenuItem menuItem;
        // A heading row or an out-of-range position gets no menu, because message fields are read
        // by index below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int rights = 0;

        // Check the method has not been called erroneously
        if (info.position < 0 || info.position >= list.size() || list.get(info.position).size() <= 8) return;

        // Create the object
        super.onCreateContextMenu(menu, v, menuInfo);

        // Check for edit rights
        rights = SystemTypes.getInstance().rights.getRights(17);

        // Right 17 below 3 disables urgent, listened, the folder submenu and delete; play and
        // email are left enabled.
        boolean noRights = rights < 3;

        // Urgent rights
        menuItem = menu.findItem(R.id.action_mark_urgent);
        if (menuItem != null) {
            if (noRights) menuItem.setEnabled(false);

            // The folder is compared in lower case, so a message already in Urgent, however it is
            // capitalised, cannot be marked urgent again.
            if (list.get(longClickPosition).get(3).toLowerCase().compareTo("urgent") == 0) menuItem.setEnabled(false);
        }

        // Listened rights
        menuItem = menu.findItem(R.id.action_mark_listened);
        if (menuItem != null) {
            if (noRights) menuItem.setEnabled(false);

            // The title follows field 5, so the same item toggles the heard state either way.
            if (list.get(longClickPosition).get(5).toLowerCase().compareTo("n") == 0) {
                menuItem.setTitle("Mark as Listened");
            } else {
                menuItem.setTitle("Mark as Unlistened");
            }
        }

        // Folders rights
        menuItem = menu.findItem(R.id.submenu_folders);

        if (menuItem != null && noRights) menuItem.setEnabled(false);

        // Delete method
        menuItem = menu.findItem(R.id.action_delete);

        if (menuItem != null && noRights) menuItem.setEnabled(false);

        // Load any other folders into these
        String thisFolder = list.get(longClickPosition).get(3);
        // Twelve fixed slots from the menu resource are filled in folder order with each folder
        // that is neither the message's own folder nor Urgent. executeMenu later uses a slot's
        // title as the target folder.
        MenuItem[] menus = {
                menu.findItem(R.id.action_folder_0),
                menu.findItem(R.id.action_folder_1),
                menu.findItem(R.id.action_folder_2),
                menu.findItem(R.id.action_folder_3),
                menu.findItem(R.id.action_folder_4),
                menu.findItem(R.id.action_folder_5),
                menu.findItem(R.id.action_folder_6),
                menu.findItem(R.id.action_folder_7),
                menu.findItem(R.id.action_folder_8),
                menu.findItem(R.id.action_folder_9),
                menu.findItem(R.id.action_folder_10),
                menu.findItem(R.id.action_folder_11)
        };

        int menuNo = 0;
        VoicemailFolder folder;
        for (int c = 0; c < SystemTypes.getInstance().folders.size(); c++) {

            // Get the folder
            folder = SystemTypes.getInstance().folders.getVoicemailFolder(c);

            // If this is not the same as the current folder, and not urgent, you can move the message there.
            if (folder.name.compareToIgnoreCase(thisFolder) != 0 && folder.name.compareToIgnoreCase("Urgent") != 0) {
                menus[menuNo].setTitle(folder.name);
                menus[menuNo].setTitleCondensed(folder.name);
                menus[menuNo].setVisible(true);
                menuNo++;
            }
        }


    } // onCreateContextMenu


    @Override
    public void executeMenu(int id, int position, boolean longClick, MenuItem item) {

        // Get the preferences
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ArrayList<String> tappedItem = null;

        // The request fields are loaded only when the long-pressed row is a message row, one with
        // more than eight fields.
        if (longClickPosition >= 0 && longClickPosition < list.size()) {
            tappedItem = list.get(longClickPosition);
            if (tappedItem.size() > 8) {
                mailbox = tappedItem.get(6);
                folder = tappedItem.get(3);
                number = Integer.parseInt(tappedItem.get(7));
            }

        }
        
        switch (id) {
            case R.id.action_settings:
                launchActivity(VoicemailMessagesPrefsActivity.class);
                break;

            case R.id.action_mark_urgent:

                if (tappedItem != null) markUrgent(mailbox, folder, number);
                break;


            case R.id.action_mark_listened:

                // Passes true when field 5 is "n" (unheard), and false otherwise.
                if (tappedItem != null) markListened(mailbox, folder, number, (tappedItem.get(5).toLowerCase().compareTo("n") == 0));
                break;


            case R.id.action_folder_0:
            case R.id.action_folder_1:
            case R.id.action_folder_2:
            case R.id.action_folder_3:
            case R.id.action_folder_4:
            case R.id.action_folder_5:
            case R.id.action_folder_6:
            case R.id.action_folder_7:
            case R.id.action_folder_8:
            case R.id.action_folder_9:
            case R.id.action_folder_10:
            case R.id.action_folder_11:

                // The slot title, set in onCreateContextMenu, is the destination folder name.
                if (tappedItem != null) moveFolder(mailbox, folder, number, item.getTitle().toString());
                break;


            case R.id.action_play_without:
                // Uses the menu's position and automark false, so this playback never sends a
                // listened save.
                tappedFile(position, false);
                break;


            case R.id.action_send_email:
                if (tappedItem != null) sendEmail();
                break;


            case R.id.action_delete:
                if (tappedItem != null) {

                    final AlertDialog dialog = Alerts.question("Are you sure you wish to delete this message?", "Delete Voicemail Message", this, true, "Yes", null, "No", null, "", null);

                    // Deletion runs from the Yes button's own listener; mailbox, folder and number
                    // are read from the fields when the button is clicked.
                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteMessage(mailbox, folder, number);
                            dialog.dismiss();
                        }
                    });
                }
                break;


            case R.id.action_refresh:

                // Show the refresher
                busy.showSpinner(true);

                // Change response handler
                MainActivity.getInstance().update.setListener(new CollectionListener() {

                    @Override
                    public void requestSucceeded(CollectionBase collection) {
                        // Hide the spinner
                        busy.showSpinner(false);

                        // Generate the list
                        requestFill(true, true);
                    } // requestSucceeded

                    @Override
                    public void requestFailed(CollectionBase collection, String message, String requestString) {
                        busy.showSpinner(false);
                        Alerts.ok(message, "Error Loading Voicemail Messages", VoicemailMessagesActivity.this);
                    }
                });
                break;

        }

        // The base class still receives every menu id, including those handled above.
        super.executeMenu(id, position, longClick, item);

    } // executeMenu


    /**
     * Opens a contact picker limited to email entries; the address comes back in onActivityResult.
     */
    private void sendEmail() {

        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            // GETEMAILADDRESS tags the contact pick here, and the matching email save in
            // onActivityResult and saveSucceeded.
            startActivityForResult(intent, Values.GETEMAILADDRESS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Values.GETEMAILADDRESS && data != null) {

            Uri contactData = data.getData();
            Cursor cursor = null;

            try {
                // Query the contact
                cursor = getContentResolver().query(contactData, null, null, null, null);

                // Check if the cursor is really valid. Just return if it isn't.
                if (cursor.getCount() == 0) {
                    return;
                }

                // Move the cursor to the first row and get the email address
                cursor.moveToFirst();
                // Takes the email address from the first row of the picked contact.
                String email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1));

                // Create the save task and execute
                RequestTask task = requests.getSaveTask("sendVoicemailEmail", true, null);
                // mailbox, folder and number are still the fields set by the last long-press,
                // which identify the message to send.
                task.addParam("mailbox", mailbox);
                task.addParam("folder", folder);
                task.addParam("message_num", number);
                task.addParam("email_address", email);
                requests.continueSpinner();
                // The request code and the address are kept on requests, so saveSucceeded can
                // recognise this save and show the address.
                requests.executeSaveTasks(Values.GETEMAILADDRESS, email);


            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (resultCode == Values.OKWITHOUTSAVE) {

            // We need to turn on or off the speaker
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

            // Reload the auto mark as listened setting
            autoListened = prefs.getBoolean("checkAutoListened", true);

            // Determine if the user wants the speaker on
            mediaEngine.refreshSpeaker();

        }

        // Other results, such as a return from the options screen with OKWITHOUTSAVE, reload
        // autoListened and the speaker setting above before reaching the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void saveSucceeded(JSONObject result) {
        // Only the email save shows a toast; all other saves go straight to the base class.
        if (requests.requestCode == Values.GETEMAILADDRESS) showToast("Email successfully sent to:\n" + requests.requestData);
        super.saveSucceeded(result);
    }


    /**
     * Static so other screens can run the same loads. It queues the clear(lock) result of five
     * SystemTypes collections and runs them as one task, and prerequisitesMet handles the outcome
     * for this activity.
     */
    public static void executePrerequisites(PrerequisitesListener activity, boolean lock) {

        PrerequisitesTask prereq = new PrerequisitesTask(activity);

        prereq.add(SystemTypes.getInstance().callTypes.clear(lock));
        prereq.add(SystemTypes.getInstance().subAccounts.clear(lock));
        prereq.add(SystemTypes.getInstance().phonebook.clear(lock));
        prereq.add(SystemTypes.getInstance().nameIDs.clear(lock));
        prereq.add(SystemTypes.getInstance().folders.clear(lock));

        prereq.execute();

    } // executePrerequisites

    @Override
    public void prerequisitesMet(boolean success) {

        // The list is reused without a new request only in all-mailbox mode, when the updater
        // exists and recentUpdate(30) is true; otherwise makeRequest runs.
        if (allVMs && MainActivity.getInstance().update != null && MainActivity.getInstance().update.recentUpdate(30)) {
            requestFill(true, true);

        } else {
            makeRequest(false, true);
        }

    } // prerequisitesMet

    @Override
    protected String getContextName(int position) {
        // Returns the text inside the last parentheses of field 0: "Sales (201)" gives "201", "201
        // (Sales)" gives "Sales", and a bare "201" is returned unchanged.
        String name = list.get(position).get(0);

        if (!name.trim().endsWith(")")) {
            return name;
        } else {
            return name.substring(name.lastIndexOf("(") + 1, name.length() - 1);
        }
    } // getContextName


    /**
     * Returns the text before the last parentheses of field 0: "Sales (201)" gives "Sales", and a
     * row without a closing parenthesis gives "".
     */
    protected String getNameID(int position) {
        String nameID = list.get(position).get(0);
        if (!nameID.trim().endsWith(")")) {
            return "";
        } else {
            return nameID.substring(0, nameID.lastIndexOf("(")).trim();
        }
    } // getNameID


    private void markUrgent(String mailbox, String folder, int number) {

        // Create a request task to make the request
        RequestTask request = requests.getSaveTask("markUrgentVoicemailMessage", true, null);

        request.addParam("mailbox", mailbox);
        request.addParam("folder", folder);
        request.addParam("message_num", number);
        // Only "yes" is ever sent; no option here clears the urgent mark.
        request.addParam("urgent", "yes");

        // Start the request
        requests.continueSpinner();
        requests.executeSaveTasks();
    } // markUrgent


    /**
     * Sends listened as "yes" or "no", then updates the local voicemail links right away without
     * waiting for the server.
     */
    private void markListened(String mailbox, String folder, int number, boolean listened) {

        // Create a request task to make the request
        RequestTask request = requests.getSaveTask("markListenedVoicemailMessage", true, null);

        request.addParam("mailbox", mailbox);
        request.addParam("folder", folder);
        request.addParam("message_num", number);

        if (listened) {
            request.addParam("listened", "yes");
        } else {
            request.addParam("listened", "no");
        }

        // Start the request
        requests.continueSpinner();
        requests.executeSaveTasks();

        // Update the local voicemail links
        SystemTypes.getInstance().vmLinks.markAsListened(mailbox, folder, number);
    } // markListened


    /**
     * Stores the details in the request fields before sending, so they still describe this message
     * when the save completes.
     */
    private void moveFolder(String mailbox, String currentFolder, int messageNum, String newFolder) {

        // Save the details
        this.mailbox = mailbox;
        this.folder = currentFolder;
        this.newFolder = newFolder;
        this.number = messageNum;

        // Create a request task to make the request
        RequestTask request = requests.getSaveTask("moveFolderVoicemailMessage", true, null);
        request.addParam("mailbox", mailbox);
        request.addParam("folder", currentFolder);
        request.addParam("message_num", messageNum);
        request.addParam("new_folder", newFolder);

        // Start the request
        requests.continueSpinner();
        requests.executeSaveTasks();
    } // moveFolder

    /**
     * Like moveFolder, it stores the request fields and then runs one save task.
     */
    private void deleteMessage(String mailbox, String folder, int number) {

        // Save the details
        this.mailbox = mailbox;
        this.folder = folder;
        this.number = number;

        // Create a request task to make the request
        RequestTask request = requests.getSaveTask("delMessages", true, null);
        request.addParam("mailbox", mailbox);
        request.addParam("folder", folder);
        request.addParam("message_num", number);

        // Start the request
        requests.continueSpinner();
        requests.executeSaveTasks();

    } // deleteMessage

    @Override
    public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
        super.taskSucceeded(returnedObject, task, returnedType, refObj);

        // Any successful save task reloads the list, so marks, moves and deletions show once
        // accepted. In all-mailbox mode this clears the shared collection and waits for the
        // updater.
        makeRequest(true, true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    } // onCompletion

} // VoicemailMessagesActivity
