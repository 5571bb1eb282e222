package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio Conferences Activity.
 */
public class ConferenceActivity extends ViewActivity implements PrerequisitesListener {

    // PUBLIC VARIABLES
    public static GenericStack<Conference> stack = new GenericStack<>();

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parent class
        super.onCreate(savedInstanceState);
        // Stops all set-up while a restart is pending; not even the layout is set.
        if (RestarterActivity.restart) return;

        // Layout
        setContentView(R.layout.activity_item_list);

        // Override fields
        collection = SystemTypes.getInstance().conferences;
        this.elementType = 34;
        this.menuID = R.menu.conference;
        this.contextMenuID = R.menu.standard_context;
        this.errorName = "Audio Conferences";
        createListView(R.id.listServers);

        // Set title
        setTitle("Audio Conferences");

        // Request data or recreate list
        if (savedInstanceState == null) {
            // A fresh start loads the prerequisites, then prerequisitesMet fetches conferences;
            // after recreation the list is rebuilt from the cached collection without a request.
            busy.showSpinnerWithDim(true, 0.0f);
            executePrerequisites(this, false);
        } else {
            requestSucceeded(SystemTypes.getInstance().conferences);
        }
    }

    /**
     * Pop Stack.
     */
    @Override
    public void popStack() {
        // The static stack holds the conference being edited; it is pushed on add or edit and
        // popped once a save succeeds or fails without relaunching the editor.
        stack.pop();
    }

    /**
     * Create the list adapter that will be used to populate this ListView.
     *
     * @param resource An resource ID.
     * @return The list adapter.
     */
    @Override
    public BaseAdapter createAdapter(int resource) {
        return new ItemListAdapter(this, list);
    }

    /**
     * Save changes.
     */
    @Override
    protected void saveChanges(){
        saveChangesStatic(this);
    }

    /**
     * Save changes.
     *
     * @param c The class context.
     */
    public static void saveChangesStatic(ViewActivity c){
        // Saves the top of the stack at once with a toast, so the stack must not be empty.
        stack.peek().saveToServer(c, true, null, true);
    }

    /**
     * Find usages of the selected.
     *
     * @param index The selected index.
     */
    @Override
    public void findUsages(int index){
        Conference conference = SystemTypes.getInstance().conferences.getConference(index);
        // "cfb" must match Conference's shortForm for usages to be found.
        passParams(conference.name, "Conference", "cfb", conference.id);
    }

    /**
     * Is Delete Allowed.
     *
     * @param index The index of the object to check.
     * @return true = allowed, false = not allowed.
     */
    @Override
    public boolean isDeleteAllowed(int index) {
        Conference conference = SystemTypes.getInstance().conferences.getConference(index);
        return checkIfUsed(index,
                "Conference", conference.name,
                "Conference", "cfb", conference.id, "");
    }

    /**
     * Find objects that can be orphaned.
     */
    @Override
    public void findOrphans(){
        for (int i=0;i<SystemTypes.getInstance().conferences.size();i++) {
            Conference conference = SystemTypes.getInstance().conferences.getConference(i);
            // Conferences with no usages are shown grayed as orphans.
            if (!passParamsBool(conference.name, "Conference", "cfb", conference.id)){
                setGray(i, true);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Save succeeded.
     *
     * @param response The parsed response from the server.
     */
    @Override
    public void saveSucceeded(JSONObject response){
        String action = "Saved";
        // The id is captured before the server id overwrites it; 0 marks a conference that was
        // just added.
        int id = stack.peek().id;
        try {
            stack.peek().id = response.getInt("member");
            if (id == 0){
                action = "Added";
                SystemTypes.getInstance().conferences.addMember(stack.peek());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        showToast("Conference Successfully " + action);
        // An added conference triggers a full re-request; an edit just rebuilds the list from
        // local data.
        if (id == 0){
            // Re-request
            SystemTypes.getInstance().conferences.requestFull(this);
        } else {
            requestSucceeded(SystemTypes.getInstance().conferences);
        }
        // Pop stack
        popStack();
    }

    /**
     * Save failed.
     *
     * @param launch Whether should recall editor (true) or not.
     */
    @Override
    public void saveFailed(boolean launch){
        // When relaunching, the stack is left as is so the editor reopens with the same
        // conference.
        if (launch) {
            // Re-launch Editor
            reLaunchEditor(ConferenceEditorActivity.class);
        } else {
            // Re-request the data
            busy.showSpinner(true);
            SystemTypes.getInstance().conferences.requestFull(this);
            // Pop stack
            popStack();
        }
    }

    /**
     * Request succeeded.
     *
     * @param collection The collection that was requested.
     */
    @Override
    public void requestSucceeded(CollectionBase collection) {
        super.requestSucceeded(collection);
        // Sorted before building rows so the list shows display order; each row holds the name and
        // participant count.
        SystemTypes.getInstance().conferences.sort();
        for (int i = 0; i< SystemTypes.getInstance().conferences.size(); i++){
            Conference s = SystemTypes.getInstance().conferences.getConference(i);
            ArrayList<String> item = new ArrayList<String>();
            item.add(s.name);
            item.add(String.valueOf(s.participants.size()));
            list.add(item);
        }
        listAdapter.notifyDataSetChanged();
        busy.showSpinner(false);
    }

    /**
     * Request failed.
     *
     * @param collection The collection that could not be requested.
     */
    @Override
    public void requestFailed(CollectionBase collection, String message,
                                 String requestString) {
        super.requestFailed(collection, message, requestString);
        busy.showSpinner(false);
    }

    /**
     * Execute a menu on the concrete class.
     *
     * @param id The resource ID.
     * @param index The index of the selected row.
     */
    @Override
    public void executeMenu(int id, int index, boolean isContext, MenuItem item) {
        HashMap<String, String> params;

        switch (id){
            case R.id.action_refresh:
                refreshConferences();
                break;
            case R.id.action_add:
            // A new Conference has id 0, which saveSucceeded treats as an add.
            case R.id.action_add2:
                // Push new one
                stack.push(new Conference());
                params = new HashMap<String, String>();
                params.put("title", "Add Conference");
                launchActivity(ConferenceEditorActivity.class, params);
                break;
            case R.id.action_edit:
                // Push selected one
                stack.push(SystemTypes.getInstance().conferences.getConference(index));
                launchActivity(ConferenceEditorActivity.class);
                break;
        }
        // Parent's class
        super.executeMenu(id, index, isContext, item);
    }

    public void refreshConferences(){
        busy.showSpinner(true);
        SystemTypes.getInstance().conferences.requestFull(this);
    }

    /**
     * Languages, music on hold and participants are loaded before the conferences are requested.
     */
    public static void executePrerequisites(PrerequisitesListener listener, boolean refresh){
        PrerequisitesTask prerequisites = new PrerequisitesTask(listener);
        prerequisites.add(SystemTypes.getInstance().languages.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().musicOnHold.clear(refresh));
        prerequisites.add(SystemTypes.getInstance().participants.clear(refresh));
        prerequisites.execute();
    }

    @Override
    public void prerequisitesMet(boolean success){
        // Runs once the prerequisites finish and fetches the conferences with this activity as
        // listener.
        SystemTypes.getInstance().getObject(SystemTypes.getInstance().conferences, this);
    }

    /**
     * Get the Name of the currently selected item when deleting.
     *
     * @return The name of the object to delete.
     */
    @Override
    public String getDeleteName(int index) {
        return SystemTypes.getInstance().conferences.getConference(index).name;
    }

    /**
     * Remove the selected member at index.
     *
     * @param index The index of the member to remove.
     */
    @Override
    public void removeMember(int index) {
        Conference member = SystemTypes.getInstance().conferences.getConference(index);
        // The local entry is removed only after the server confirms, in memberSuccessfullyDeleted.
        deleteByID("delConference", "conference", member.id);
    }

    /**
     * Member was deleted successfully.
     */
    @Override
    public void memberSuccessfullyDeleted(){
        // Do local delete as well
        SystemTypes.getInstance().conferences.delete(deleteIndex);
        showToast("Conference Successfully Deleted");
        // The list is rebuilt from the local collection; nothing is requested again.
        requestSucceeded(SystemTypes.getInstance().conferences);
    }

}
