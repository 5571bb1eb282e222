/*
 * Lists a conference's recordings grouped under day headers and plays one when its row is tapped.
 * Creation reads display and playback preferences, then runs prerequisite loads whose completion
 * calls makeRequest to fetch the recording list. requestSucceeded sends that result into the list
 * fill, where fillASyncList builds the rows and postFill shows or hides the empty notice. A tap
 * either plays an MP3 already saved in app storage or requests the file's Base64 data, which
 * requestSucceeded decodes, writes and plays. The fields set by a tap (ids, file path, tapped row)
 * carry state from the tap to the download result or to a permission reply.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ConferenceRecordingsActivity extends ViewActivity implements PrerequisitesListener, MediaPlayer.OnCompletionListener {

    /**
     * Recording list collection, created on the first makeRequest and reused after that;
     * requestSucceeded recognises its result by reference.
     */
    private ConferenceRecordingCollection recordings = null;
    /**
     * Collection for the single file requested by the latest tap that had no saved copy; each such
     * tap replaces it.
     */
    private ConferenceRecordingFileCollection recordingFile = null;
    /**
     * When true, recording rows put the time before the duration instead of after it; set only
     * when the listOptionsSwapTimes preference is "1".
     */
    private boolean swapTimes = false;
    private boolean showSeconds = false;

    private TextView noEntries = null;

    /**
     * Length of the tapped recording in milliseconds plus four seconds, set in tappedFile.
     */
    private long duration = 0;

    private boolean autoListened = true;
    private Boolean autoDownload = true;

    private String didNumberOnly = "";
    private String filename = "";
    /**
     * Where the downloaded MP3 is written. tappedFile sets it when auto download is on, and
     * requestSucceeded sets it to the temp file when auto download is off.
     */
    private File file = null;

    /**
     * Row last tapped, kept so that a storage permission grant can retry the same row.
     */
    private int tappedPosition = 0;
    /**
     * Conference id from the "Conference" intent extra, 0 when the extra is absent.
     */
    private int confID = 0;
    private int recordingID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // When a restart is pending, the activity returns right after the base setup, with no
        // layout, listeners or requests.
        if(RestarterActivity.restart == true) return;

	    setContentView(R.layout.activity_conference_recordings);
	    menuID = R.menu.conference_recordings;

        busy.showSpinnerWithDim(true, 0f);
        errorName = "Recordings";

        if(getIntent().hasExtra("Conference") == true)
        {
            confID = Integer.parseInt(getIntent().getStringExtra("Conference"));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        createListView(R.id.listRecordings);
        listView.setOnItemClickListener
        (
            new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                {
		            tappedPosition = pos;
                    // Playback needs the rights lookup to return at least 2; below that, the tap
                    // only shows an alert.
                    if(SystemTypes.getInstance().rights.getRights(34) < 2) {
                        Alerts.ok("You don't have the necessary access rights to play this message.", "Play Recordings", ConferenceRecordingsActivity.this);
                        return;
                    }
                    if(!autoDownload)
                    {
                        tappedFile(pos);
                    }
                    else
                    {
                        tappedFile(pos);
                    }
                }
            }
        );
        setTitle("Recordings");

        noEntries = (TextView) findViewById(R.id.textNoEntries);
        noEntries.setVisibility(View.GONE);

        if(prefs.getString("listOptionsSwapTimes", "0").equals("1") == true) swapTimes = true;

        showSeconds = prefs.getBoolean("checkOptionsShowSeconds", false);
        autoListened = prefs.getBoolean("checkAutoListened", true);
        autoDownload = prefs.getBoolean("checkAutoDownload", true);

        // The values just read are written back, so both keys exist with their current values
        // after the first launch.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("checkAutoListened", autoListened);
        prefsEditor.putBoolean("checkAutoDownload", autoDownload);
        prefsEditor.commit();

        // Prerequisites load without forcing; prerequisitesMet then starts the recordings request.
        executePrerequisites(this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked; on a grant, the row saved in tappedPosition is
        // tried again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Download file now that Storage permission is granted
            tappedFile(tappedPosition);
        } else {
            Alerts.ok("Without permission to access Storage, the app is unable to store downloaded MP3 files. Either grant this permission, or turn off Auto Download.", "Record a File", this);
        }
    }

    /**
     * Day header rows hold two strings and fail the size check, so tapping a header does nothing.
     * Recording rows supply duration seconds at index 3, id at 4, DID number at 5 and file name at
     * 6, as fillASyncList builds them.
     */
    private void tappedFile(int position)
    {
        ArrayList<String> entry = list.get(position);
        if(list.size() > position && entry.size() > 3)
        {
            recordingID = Integer.parseInt(entry.get(4));
            didNumberOnly = entry.get(5);
            filename = entry.get(6);
            // Example: a 30 second recording gives 30 * 1000 + 4000 = 34000 ms.
            duration = (Integer.parseInt(entry.get(3)) * 1000L) + 4000L;

            String storagePath = getFilesDir().getAbsolutePath();
            if(autoDownload) {
                File subFolder = new File(storagePath + File.separator + "Conference Recordings");
                if (!subFolder.exists()) {
                    subFolder.mkdir();
                }
                File subsubFolder = new File(storagePath + File.separator + "Conference Recordings" + File.separator + didNumberOnly);
                if (!subsubFolder.exists()) {
                    subsubFolder.mkdir();
                }

                file = new File(storagePath + File.separator + "Conference Recordings" + File.separator + didNumberOnly + File.separator + filename + ".mp3");

                // An existing file is played with no request, which is why a failed write deletes
                // its partial file.
                if (file.exists()) {
                    // Play the already downloaded file
                    mediaEngine.playFromURI(Uri.fromFile(file));
                    return;
                }
            }
            // Without a saved copy, the spinner stays up until requestSucceeded or requestFailed
            // hides it.
            busy.showSpinner(true);
            recordingFile = new ConferenceRecordingFileCollection(confID, recordingID);
            recordingFile.requestFull(this);
        }
    }

    @Override
    public BaseAdapter createAdapter(int res)
    {
        return new RecordingsAdapter(this, list);
    }

    /**
     * makeRequest
     *
     * start request for recordings
     */

    private void makeRequest(boolean sync, boolean reload)
    {
        // Created once; later calls, such as the one from taskSucceeded, reuse the same
        // collection, so requestSucceeded still matches it by reference.
        if(recordings == null) {
            recordings = new ConferenceRecordingCollection(confID);
        }

        recordings.requestFull(this);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    /**
     * requestSucceeded request successful handler
     *
     * @param collection success request collection.
     */

    @Override public void requestSucceeded(CollectionBase collection)
    {
        // The two collections are told apart by identity: the list result refills the rows, and
        // the file result is saved and played.
        if(collection == recordings) {
            requestFill(true, true);
        } else if(collection == recordingFile) {
            FileOutputStream fos = null;
            try
            {
                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

                // Without auto download, each file overwrites temp.mp3 in private storage; with
                // it, the data goes to the path tappedFile set.
                if (!autoDownload) {
                    fos = openFileOutput("temp.mp3", Context.MODE_PRIVATE);
                    file = new File(getFilesDir(), "temp.mp3");
                } else {
                    fos = new FileOutputStream(file);
                }

                // The file arrives as Base64 text and is decoded to raw MP3 bytes before writing.
                byte[] data = Base64.decode(recordingFile.getFile().data, Base64.DEFAULT);

                fos.write(data);
                fos.flush();
                fos.close();
                // Nulling the stream marks the write as complete, so a failure during playback
                // does not delete the finished file.
                fos = null;

                busy.showSpinner(false);
                mediaEngine.playFromURI(Uri.fromFile(file));
            }
            catch(Exception e)
            {
                if (fos != null) {
                    try { fos.close(); } catch (Exception ignored) { }
                    // A partly written auto-download file is removed, so the next tap requests it
                    // again instead of playing the fragment.
                    if (autoDownload && file != null) file.delete();
                }
                busy.showSpinner(false);
                Alerts.ok("Error: " + e.getMessage(), "Error", this);
            }
        }
    }

    /**
     * fillASyncList sync data with list
     */

    private boolean filling = false;

    @Override public void fillASyncList()
    {
        try
        {
            // The filling flag makes a call that arrives while a fill is running return at once.
            if(filling == true) return;
            filling = true;
            newList.clear();

            recordings.sort();
            String lastDate = null;

            for(int i = 0; i < recordings.size(); i++)
            {
                ConferenceRecording recording = recordings.getRecording(i);
                String dateNow = Converters.convertDateToString("dd-MMM-yyyy   (EEEE)", recording.date);

                // A two-string header row is added whenever a recording's day differs from the
                // previous recording's day, so consecutive same-day recordings share one header.
                if(lastDate == null || dateNow.equals(lastDate) == false) {
                    ArrayList<String> dateEntry = new ArrayList<>();
                    dateEntry.add("   " + dateNow);
                    dateEntry.add("");
                    newList.add(dateEntry);

                    lastDate = dateNow;
                }

                // Recording row layout: the DID name, then the time and duration display in normal
                // or swapped order, then duration seconds, id, DID number and file name.
                // tappedFile depends on indexes 3 to 6.
                ArrayList<String> entry = new ArrayList<>();
                entry.add(SystemTypes.getInstance().dids.findNameByNumber(recording.didNumber, true));

                String timeDisplay = "H:mm";
                // Times show as e.g. 9:05, or 9:05:30 when seconds are turned on.
                if(showSeconds == true) timeDisplay = "H:mm:ss";

                if(swapTimes == true) entry.add(Converters.convertDateToString(timeDisplay, recording.date));
                entry.add(recording.getDuration());

                if(swapTimes == false) entry.add(Converters.convertDateToString(timeDisplay, recording.date));

                entry.add(Integer.toString(recording.duration));
                entry.add(Integer.toString(recording.id));
                entry.add(recording.didNumber.getNumber());
                SimpleDateFormat sdf= new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                SimpleDateFormat sdtf = new SimpleDateFormat("H-mm", Locale.US);
                // The file name is the date plus the time written with a dash instead of a colon,
                // and it becomes the stored MP3 name.
                entry.add(Msg.format("%0 at %1", sdf.format(recording.date), sdtf.format(recording.date)));
                newList.add(entry);
            }
            filling = false;
        }
        catch (Exception e)
        {
            // Errors while building the list are logged and the next fill is allowed to run.
            Msg.print("Recordings fill failed = %0", e.toString());
            filling = false;
        }
    }

    @Override public void postFill() {
        // The empty notice is toggled from the freshly built list before the base class swaps it
        // in.
        if(newList.size() == 0) {
            noEntries.setVisibility(View.VISIBLE);
        } else {
            noEntries.setVisibility(View.GONE);
        }

        super.postFill();
    }

    @Override
    public void requestFailed(CollectionBase collection, String message, String requestString)
    {
        Msg.print("Request Failed = %0", message);
        // The spinner is hidden here because a failed file request would otherwise leave it
        // showing.
        busy.showSpinner(false);
        // The alert shows the message, not the request string.
        Alerts.ok(message, "Error Loading Conference Recordings", this);
        super.requestFailed(collection, message, requestString);
    }

    /**
     * executeMenu menu results
     *  @param itemId menu id.
     * @param position the selected row position.
     * @param isContext true when chosen from the context menu.
     * @param item menu item.
     */

    @Override public void executeMenu(int itemId, int position, boolean isContext, MenuItem item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Settings opens the preferences screen with a Recordings extra. Every item, settings
        // included, is also passed to the base menu handler.
        if (itemId == R.id.action_settings) {
            HashMap<String, String> extras = new HashMap<String,String>();
            extras.put("Recordings", "1");
            launchActivity(VoicemailMessagesPrefsActivity.class, extras);
        }

        super.executeMenu(itemId, position, isContext, item);
    }

    /**
     * onActivityResult call when preference activity complete.
     *  @param requestCode request code (same as start)
     * @param resultCode result code.
     * @param data intent data.
     */

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OKWITHOUTSAVE reloads the playback preferences and refreshes the speaker.
        if(resultCode == Values.OKWITHOUTSAVE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
            autoListened = prefs.getBoolean("checkAutoListened", true);
            autoDownload = prefs.getBoolean("checkAutoDownload", true);
            mediaEngine.refreshSpeaker();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onCreateOptionsMenu create option menu
     *
     * @param menu inflate menu resource into this menu when constructing.
     */

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * executePrerequisites execute prerequisites
     *
     * @param listener listener to fire off when completed.
     */

    public static void executePrerequisites(PrerequisitesListener listener, boolean force)
    {
        // The results of the five clear calls, each taken with force, are queued in one task whose
        // completion calls the listener.
        PrerequisitesTask task = new PrerequisitesTask(listener);
        task.add(SystemTypes.getInstance().callTypes.clear(force));
        task.add(SystemTypes.getInstance().subAccounts.clear(force));
        task.add(SystemTypes.getInstance().phonebook.clear(force));
        task.add(SystemTypes.getInstance().nameIDs.clear(force));
        task.add(SystemTypes.getInstance().folders.clear(force));
        task.execute();
    }

    /**
     * prerequisitesMet callback when prerequisites are met by task.
     *
     * @param success true if the prerequisites loaded before the timeout
     */

    @Override public void prerequisitesMet(boolean success)
    {
        // The list is requested whether or not the prerequisites loaded in time.
        makeRequest(false, true);
    }

    /**
     * For a first string like "Office (100)" this returns "100", the text inside the last
     * parentheses; text not ending in ")" comes back unchanged.
     */
    protected String getContextName(int position)
    {
        String text = list.get(position).get(0);
        if(text.trim().endsWith(")") == true) text = text.substring(text.lastIndexOf("(") + 1, text.length()- 1);
        return text;
    }

    /**
     * For "Office (100)" this returns "Office"; without a closing parenthesis it returns an empty
     * string.
     */
    protected String getNameID(int position)
    {
        String text = list.get(position).get(0);
        if(text.trim().endsWith(")") == true)
        {
            text = text.substring(0, text.lastIndexOf("(")).trim();
        }
        else
        {
            return "";
        }
        return text;
    }

    public void taskSucceeded(JSONObject result, RequestTask task, String returnedType, ObjectBase base)
    {
        super.taskSucceeded(result, task, returnedType, base);
        // After the base class handles a finished task, the recording list is requested again.
        makeRequest(true, true);
    }
}
