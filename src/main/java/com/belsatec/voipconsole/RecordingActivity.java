/*
 * Shows the recording list and routes its menu actions. On first creation, the collection is
 * cleared through a prerequisites task and then fetched, and requestSucceeded sorts it and
 * rebuilds the rows. Add and edit push a Recording onto the static stack and open the editor; the
 * editor and its fragment read the stack top, and saveChanges sends that top to the server. The
 * save callbacks record the returned id, add new entries to the collection and pop the stack, so
 * each push is matched by a pop. Call dials "068" plus the id once CALL_PHONE is granted, and play
 * hands the recording to mediaEngine.
 */
package com.belsatec.voipconsole;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingActivity extends ViewActivity implements PrerequisitesListener {
    /**
     * Static so the editor activity and fragment see the same stack; its top is the recording
     * being edited or added.
     */
    public static GenericStack<Recording> stack = new GenericStack<Recording>();
    private int callID = 0;
    private int clickedPosition = 0;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When RestarterActivity.restart is set, all setup is skipped, including the layout and
        // list view.
        if (RestarterActivity.restart) return;
        setContentView(R.layout.activity_item_list);
        collection  = SystemTypes.getInstance().recordings;
        // The same type number 24 is used for the rights check in onCreateOptionsMenu and by the
        // editor fragment's finder and write check.
        elementType = 24;
        menuID = R.menu.recordings;
        contextMenuID = R.menu.recordings_context;
        errorName = "Recording";
        createListView(R.id.listServers);

        setTitle("Recordings");

        // A fresh start shows the spinner and loads from the server; a recreated activity rebuilds
        // rows from the collection already in memory.
        if (savedInstanceState == null) {
            busy.showSpinnerWithDim(true, 0.0F);
            executePrerequisites(this, false);
        } else {
            requestSucceeded(SystemTypes.getInstance().recordings);
        }
    }

    @Override
    public void popStack() {
        // Popping an empty stack throws; the exception is swallowed so an extra pop after a failed
        // save does no harm.
        try {
            stack.pop();
        } catch (Exception e) {
        }
    }

    @Override
    public BaseAdapter createAdapter(int layoutID) {
        ItemListAdapter itemListAdapter = new ItemListAdapter(this, list);
        itemListAdapter.secondaryGray = Values.textColorGreen;
        return itemListAdapter;
    }

    @Override
    public void findUsages(int index) {
        Recording recording = SystemTypes.getInstance().recordings.getRecording(index);
        passParams(recording.name, "Recording","recording",recording.id);
    }

    @Override
    public boolean isDeleteAllowed(int index) {
        Recording recording = SystemTypes.getInstance().recordings.getRecording(index);
        return checkIfUsed(index,"Recording", recording.name,"Recording","recording", recording.id,"");
    }

    @Override
    public void findOrphans() {
        // Each recording the finder cannot find referenced anywhere is greyed out.
        for (int i = 0; i < SystemTypes.getInstance().recordings.size(); i++) {
            Recording recording = SystemTypes.getInstance().recordings.getRecording(i);
            if (!finder.search("Recording",recording.name, "recording","",recording.id)) {
                setGray(i,true);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = super.onCreateOptionsMenu(menu);
        // The WAV folder action stays visible only when the rights level for type 24 is exactly 3.
        if (SystemTypes.getInstance().rights.getRights(24) != 3) {
            MenuItem settingsItem = menu.findItem(R.id.action_wav);
            if (settingsItem != null) settingsItem.setVisible(false);
        }
        return retVal;
    }

    public static void executePrerequisites(PrerequisitesListener listener, boolean force) {
        PrerequisitesTask task = new PrerequisitesTask(listener);
        // force is false on first load and true from refreshRecordings; clear's result is the
        // prerequisite the task runs.
        task.add(SystemTypes.getInstance().recordings.clear(force));
        task.execute();
    }

    @Override
    protected void saveChanges() {
        saveChangesStatic(this);
    }

    public static void saveChangesStatic(ViewActivity va) {
        // Always saved in add mode and executed at once, from the recording on top of the stack.
        stack.peek().saveToServer(va,true,null,true);
    }

    @Override
    public void saveSucceeded(JSONObject json) {
        String newOrSaved = "Saved";
        // The old id is kept first: 0 means the save created the recording. For example, id 0 with
        // reply sipuri 15 becomes id 15, is added to the collection and reports "Added".
        int id = stack.peek().id;
        try {
            stack.peek().id = json.getInt("sipuri");
            if (id == 0){
                newOrSaved = "Added";
                SystemTypes.getInstance().recordings.addMember(stack.peek());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showToast("Recording Successfully "+newOrSaved);
        // If the id is still 0 because the reply had no "sipuri", the full list is reloaded from
        // the server; otherwise rows are rebuilt locally.
        if (stack.peek().id == 0)
            SystemTypes.getInstance().recordings.requestFull(this);
        else
            requestSucceeded(SystemTypes.getInstance().recordings);
        popStack();
    }

    @Override
    public void saveFailed(boolean returnToEditor) {
        // With returnToEditor the editor reopens on the same stack top; otherwise the list reloads
        // from the server, discarding local changes.
        if (returnToEditor) {
            reLaunchEditor(RecordingEditorActivity.class);
        } else {
            busy.showSpinner(true);
            SystemTypes.getInstance().recordings.requestFull(this);
            // The list reload runs before the pop, so the edited object is discarded whether or
            // not the request has finished.
            popStack();
        }
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {
        super.requestSucceeded(collection);
        ArrayList<String> item = null;
        SystemTypes.getInstance().recordings.sort();
        for (int i = 0; i < SystemTypes.getInstance().recordings.size(); i++) {
            Recording recording = SystemTypes.getInstance().recordings.getRecording(i);
            // Each row holds name, "068"+id, two blanks and the id; for id 12 that is "06812" and
            // "12". Column 4 is what recordingSelected parses back.
            item = new ArrayList<String>();
            item.add(recording.name);
            item.add("068" + recording.id);
            item.add("");
            item.add("");
            item.add("" + recording.id);
            list.add(item);
        }

        listAdapter.notifyDataSetChanged();
        busy.showSpinner(false);
        refreshOrphans();
    }

    @Override
    public void executeMenu(int itemID, int index, boolean isContext, MenuItem item) {
        clickedPosition = index;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switch (itemID) {
            case R.id.action_add:
                mediaEngine.killPlayer(true);
                stack.push(new Recording());
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("title", "Add Recording");
                launchActivity(RecordingEditorActivity.class, params);
                break;
            case R.id.action_edit:
                mediaEngine.killPlayer(true);
                stack.push(SystemTypes.getInstance().recordings.getRecording(index));
                launchActivity(RecordingEditorActivity.class);
                break;
            case R.id.action_call:
                mediaEngine.killPlayer(true);
                // The number to dial comes from the collection's reverse lookup of the row's name
                // in column 0.
                callID = SystemTypes.getInstance().recordings.reverse(list.get(index).get(0));
                // Without permission, the request goes out with code 4 and the method returns
                // before super.executeMenu; onRequestPermissionsResult then places the call.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.CALL_PHONE}, 4
                    );
                    return;
                }
                makeACall();
                break;

            case R.id.action_play:
                mediaEngine.killPlayer(true);
                recordingSelected(index);
                break;

            case R.id.action_wav:
                mediaEngine.killPlayer(true);
                Intent intent =  new Intent(getApplicationContext(), PickFolderActivity.class);
                // Request code 1343 is what onActivityResult checks to refresh the speaker after
                // the folder picker returns.
                startActivityForResult(intent,1343);
                break;
            case R.id.action_refresh:
                refreshRecordings();
                break;
            case R.id.action_sort_by_name:
                setSortOrder(0);
                break;
            case R.id.action_sort_by_id:
                setSortOrder(1);
                break;
        }
        // Every action except a call waiting for permission also reaches the base handler, which
        // sees the same item id.
        super.executeMenu(itemID, index, isContext,item);
    }

    private void recordingSelected(int index) {
        // user selected a recording - play it
        int ID = Integer.parseInt(list.get(index).get(4));
        mediaEngine.playRecording((Recording) SystemTypes.getInstance().recordings.getObjectByID(ID));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            // An empty grantResults array, which occurs when the request is interrupted, counts as
            // a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                makeACall();
            } else {
                Alerts.ok("Without this permission, the app cannot make calls your device.","Make Phone Call",this);
            }
        }
    }
    private void makeACall(){
        // For callID 12, the dialled URI is "tel:06812".
        String tel="tel:068"+callID;
        startActivity(new Intent(Intent.ACTION_CALL,  Uri.parse(tel)));
        OS.enterAnimation(this);
    }

    public void refreshRecordings() {
        busy.showSpinner(true);
        executePrerequisites(this, true);
    }

    @Override
    public void prerequisitesMet(boolean success) {
        // Runs whether or not the prerequisites succeeded; the fetched collection arrives through
        // requestSucceeded.
        SystemTypes.getInstance().getObject(SystemTypes.getInstance().recordings, this);
    }

    @Override
    public String getDeleteName(int index) {
        Recording obj = SystemTypes.getInstance().recordings.getRecording(index);
        return obj.name;
    }

    @Override
    public void removeMember(int index) {
        Recording recording = SystemTypes.getInstance().recordings.getRecording(index);
        deleteByID("delRecording","recording",recording.id);
    }

    @Override
    public void memberSuccessfullyDeleted(){
        // deleteIndex is the row chosen for deletion; the list is then rebuilt from the shrunken
        // collection.
        SystemTypes.getInstance().recordings.delete(deleteIndex);
        showToast("Recording Successfully Deleted");
        requestSucceeded(SystemTypes.getInstance().recordings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1343) mediaEngine.refreshSpeaker();
        super.onActivityResult(requestCode, resultCode, data);
    }

}
