/*
 * Lists all queues and drives adding, editing, saving and deleting them. The queue being edited
 * sits on the static stack: executeMenu pushes a new or existing Queue before opening
 * QueueEditorActivity, and saveChanges saves the top of the stack. The outcome arrives in
 * singleTaskSuccess, then saveSucceeded or saveFailed; saveSucceeded and the reload path of
 * saveFailed pop the stack. Before the list is shown, executePrerequisites loads the queues and
 * other system collections, prerequisitesMet fetches the queues, and requestSucceeded rebuilds the
 * rows.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueActivity extends ViewActivity implements PrerequisitesListener {

    /**
     * The top element is the queue being edited or saved; Queue.fixQueueID and the save callbacks
     * read it with peek.
     */
    public static GenericStack<Queue> stack = new GenericStack<>();

    /**
     * Id of the queue when its save started. A value of 0 means the save creates a new queue.
     */
    private int oldID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // During an app restart, the activity stops here without setting up its views or loading
        // data.
        if (RestarterActivity.restart)
            return;

        setContentView(R.layout.activity_item_list);

        collection = SystemTypes.getInstance().queues;
        elementType = 23;
        menuID = R.menu.queue;
        contextMenuID = R.menu.standard_context;
        errorName = "Queue";

        createListView(R.id.listServers);
        setTitle("Queues");

        // A first start loads everything behind a dimmed spinner; a recreated activity rebuilds
        // its rows from the queues already held.
        if (savedInstanceState == null) {
            busy.showSpinnerWithDim(true, 0);
            executePrerequisites(this, false, 0);
        } else {
            requestSucceeded(SystemTypes.getInstance().queues);
        }
    }

    @Override
    public void popStack() {
        stack.pop();
    }

    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        return new ItemListAdapter(this, list);
    }

    @Override
    public void findUsages(int position) {
        Queue queue = SystemTypes.getInstance().queues.getQueue(position);
        passParams(queue.name, "Calling Queue", "queue", queue.id);

    }

    @Override
    public boolean isDeleteAllowed(int position) {
        Queue queue = SystemTypes.getInstance().queues.getQueue(position);
        return checkIfUsed(position, "Queue", queue.name, "Calling Queue", "queue", queue.id, "");
    }

    @Override
    public void findOrphans() {
        Queue queue;
        for (int i=0;i<SystemTypes.getInstance().queues.size();i++) {
            queue = SystemTypes.getInstance().queues.getQueue(i);
            if (!passParamsBool(queue.name, "Calling Queue", "queue", queue.id)) {
                setGray(i, true);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Hands 18 collections to one PrerequisitesTask, each through clear(force). Force is true for
     * a manual refresh and false on first start. The set includes musicOnHold and ringStrategies,
     * whose first entries the no-argument Queue constructor reads.
     */
    public static void executePrerequisites(PrerequisitesListener masterActivity, boolean force, int requestCode) {
        PrerequisitesTask task = new PrerequisitesTask(masterActivity);
        task.add(SystemTypes.getInstance().queues.clear(force));
        task.add(SystemTypes.getInstance().subAccounts.clear(force));
        task.add(SystemTypes.getInstance().ringGroups.clear(force));
        task.add(SystemTypes.getInstance().routes.clear(force));
        task.add(SystemTypes.getInstance().dids.clear(force));
        task.add(SystemTypes.getInstance().voicemails.clear(force));
        task.add(SystemTypes.getInstance().disas.clear(force));
        task.add(SystemTypes.getInstance().callbacks.clear(force));
        task.add(SystemTypes.getInstance().recordings.clear(force));
        task.add(SystemTypes.getInstance().uris.clear(force));
        task.add(SystemTypes.getInstance().forwards.clear(force));
        task.add(SystemTypes.getInstance().conditions.clear(force));
        task.add(SystemTypes.getInstance().ivrs.clear(force));
        task.add(SystemTypes.getInstance().protocols.clear(force));
        task.add(SystemTypes.getInstance().languages.clear(force));
        task.add(SystemTypes.getInstance().ringStrategies.clear(force));
        task.add(SystemTypes.getInstance().musicOnHold.clear(force));
        task.add(SystemTypes.getInstance().estHoldTimes.clear(force));
        task.execute();
    }

    @Override
    protected void saveChanges() {
        // oldID must be captured before the save, because singleTaskSuccess overwrites a new
        // queue's id while the save runs; saveSucceeded then uses 0 to tell an add from an edit.
        oldID = stack.peek().id;
        saveChangesStatic(this);
    }

    public static void saveChangesStatic(ViewActivity activity) {
        stack.peek().saveToServer(activity, true, null, true);
    }

    @Override
    public void singleTaskSuccess(JSONObject jsonResponse, RequestTask task, boolean isNowRequesting) {
        if (!isNowRequesting) {
            // For a new queue the response carries the id the server assigned. Once the id is set,
            // the member tasks queued without it are dropped, and the members are tagged with it
            // and saved.
            if (stack.peek().id == 0 && jsonResponse.has("queue")) {
                // Guarded by id == 0, this runs only once per new queue, so the responses to the
                // resaved member tasks skip it. A JSONException from getInt leaves the id at 0.
                try {
                    stack.peek().id = jsonResponse.getInt("queue");
                    while (requests.size() > 1)
                        requests.remove(1);
                    stack.peek().fixQueueID(this);
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    public void saveSucceeded(JSONObject jsonResp) {
        String mode = "Saved";
        try {
            // When the last task saved a member, the id is the one setQueue already returned.
            if (jsonResp.has("queue"))
                stack.peek().id = jsonResp.getInt("queue");
            // oldID is 0 only when the queue was new, and only then is it added to the collection.
            if (oldID == 0) {
                mode = "Added";
                SystemTypes.getInstance().queues.addMember(stack.peek());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showToast("Queue Successfully " + mode);
        // A new queue triggers a full reload from the server, which returns through
        // requestSucceeded; an edited queue is already in the collection, so only the rows are
        // rebuilt.
        if (oldID == 0) {
            SystemTypes.getInstance().queues.requestFull(this);
        } else {
            requestSucceeded(SystemTypes.getInstance().queues);
        }

        // The stack is popped last, after the collection work above has read its top.
        popStack();
    }

    @Override
    public void saveFailed(boolean returnToEditor) {
        // returnToEditor reopens the editor with the queue still on the stack; otherwise the
        // queues are reloaded and the edit is dropped.
        if (returnToEditor) {
            reLaunchEditor(QueueEditorActivity.class);
        } else {
            busy.showSpinner(true);
            SystemTypes.getInstance().queues.requestFull(this);
            popStack();
        }
    }
    
    @Override
    public void requestSucceeded(CollectionBase collection) {
        super.requestSucceeded(collection);
        // Sorting uses Queue.compareTo with the current sortOrder, so the rows come out by name or
        // by number, each showing the name and the number.
        collection.sort();
        Queue queue;
        for (int c = 0; c < SystemTypes.getInstance().queues.size(); c++) {
            queue = SystemTypes.getInstance().queues.getQueue(c);
            ArrayList<String> items = new ArrayList<>();
            items.add(queue.name);
            items.add(Msg.format("Queue # %0", queue.queueNumber));
            list.add(items);
        }
        listAdapter.notifyDataSetChanged();
        busy.showSpinner(false);
        refreshOrphans();
    }

    @Override
    public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
        switch (id) {
            case R.id.action_refresh:
                refreshQueues();
                break;
            case R.id.action_sort_by_name:
                // Order 0 sorts by name and 1 by number, as read in Queue.compareTo.
                setSortOrder(0);
                break;
            case R.id.action_sort_by_number:
                setSortOrder(1);
                break;
            case R.id.action_add:
                // A new Queue takes its defaults and the next free number from the loaded
                // collections before the editor opens.
                stack.push(new Queue());
                HashMap<String,String> newData = new HashMap<>();
                newData.put("title", "Add Queue");
                launchActivity(QueueEditorActivity.class, newData);
                break;
            case R.id.action_edit:
                stack.push(SystemTypes.getInstance().queues.getQueue(position));
                launchActivity(QueueEditorActivity.class);
                break;
            default:
                break;
        }
        // The base class also handles every id, after the cases above.
        super.executeMenu(id, position, isContext, item);
    }

    public void refreshQueues() {
        busy.showSpinner(true);
        executePrerequisites(this, true, 0);
    }

    @Override
    public void prerequisitesMet(boolean success) {
        // The success flag is not checked; the queues are fetched either way.
        SystemTypes.getInstance().getObject(SystemTypes.getInstance().queues, this);
    }

    @Override
    public String getDeleteName(int position) {
        return SystemTypes.getInstance().queues.getQueue(position).name;
    }

    @Override
    public void removeMember(int deleteIndex) {
        // The server delete is keyed by the queue id; memberSuccessfullyDeleted then removes the
        // entry at deleteIndex locally and rebuilds the rows.
        deleteByID("delQueue", "queue", SystemTypes.getInstance().queues.getQueue(deleteIndex).id);
    }

    @Override
    public void memberSuccessfullyDeleted() {
        SystemTypes.getInstance().queues.delete(deleteIndex);
        showToast("Queue Successfully Deleted");
        requestSucceeded(SystemTypes.getInstance().queues);
    }

}
