/*
 * Lists time conditions and handles adding, editing, deleting and usage lookups. The static stack
 * holds the condition being edited. executeMenu pushes a new or existing condition before opening
 * TimeConditionEditorActivity, saveChangesStatic saves the top entry, and saveSucceeded or
 * saveFailed pop it after updating the collection. executePrerequisites queues the conditions and
 * fourteen other collections in one task. requestSucceeded redraws the rows from the sorted
 * conditions collection.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeConditionActivity extends ViewActivity implements PrerequisitesListener {
  /**
   * The stack is shared with TimeConditionEditorActivity, which reads the top entry with peek().
   */
  public static GenericStack<TimeCondition> stack = new GenericStack<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (RestarterActivity.restart) {
      return;
    }

    setContentView(R.layout.activity_item_list);

    collection = SystemTypes.getInstance().conditions;
    elementType = 28;

    menuID = R.menu.time_condition;
    contextMenuID = R.menu.standard_context;
    errorName = "Time Condition";

    createListView(R.id.listServers);
    setTitle("Time Conditions");

    // On a fresh start, prerequisites are queued with no listener and the conditions are fetched
    // at once; after recreation, the loaded collection is only redrawn.
    if (savedInstanceState == null) {
      busy.showSpinnerWithDim(true, 0.0f);
      executePrerequisites(null, false);
      SystemTypes.getInstance().getObject(SystemTypes.getInstance().conditions, this);
    } else {
      requestSucceeded(SystemTypes.getInstance().conditions);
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
  protected void saveChanges() {
    saveChangesStatic(this);
  }

  public static void saveChangesStatic(ViewActivity activity) {
    TimeCondition condition = stack.peek();

    // The save is sent at once with a newly created task, and the outcome arrives in saveSucceeded
    // or saveFailed.
    condition.saveToServer(activity, true, null, true);
  }

  @Override
  public void findUsages(int index) {
    TimeCondition condition = SystemTypes.getInstance().conditions.getTimeCondition(index);

    passParams(condition.name, "Time Condition", "tc", condition.id);
  }

  @Override
  public boolean isDeleteAllowed(int index) {
    TimeCondition condition = SystemTypes.getInstance().conditions.getTimeCondition(index);

    return checkIfUsed(index, "Time Condition", condition.name, "Time Condition", "tc", condition.id, "");
  }

  @Override
  public void findOrphans() {
    for (int i=0; i< SystemTypes.getInstance().conditions.size(); i++) {
      TimeCondition condition = SystemTypes.getInstance().conditions.getTimeCondition(i);
      // Conditions for which passParamsBool returns false are grayed, and the list is redrawn once
      // after the loop.
      if (!passParamsBool(condition.name, "Time Condition", "tc", condition.id)) {
        setGray(i, true);
      }
    }

    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void saveSucceeded(JSONObject response) {
    String operation = "Saved";
    // The id read before the response tells an add from an edit: 0 means the condition was new, so
    // it joins the collection and the toast says "Added".
    int id = stack.peek().id;

    try {
      // The new id comes from the "TimeConditioning" key. If that key is missing, the id and the
      // collection stay unchanged, while the toast and refresh below still run.
      stack.peek().id = response.getInt("TimeConditioning");
      if (id == 0) {
      	operation = "Added";
        SystemTypes.getInstance().conditions.addMember(stack.peek());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    showToast("Time Condition Successfully ".concat(operation));
    // A new condition triggers a full reload from the server, while an edit only redraws the
    // existing collection. The stack entry is popped in both cases.
    if (id == 0) {
      SystemTypes.getInstance().conditions.requestFull(this);
    } else {
      requestSucceeded(SystemTypes.getInstance().conditions);
    }
    popStack();
  }

  @Override
  public void saveFailed(boolean returnToEditor) {
    // With returnToEditor the editor is reopened and the stack entry stays for it; otherwise the
    // collection is reloaded and the entry is popped.
    if (returnToEditor) {
      reLaunchEditor(TimeConditionEditorActivity.class);
    } else {
      busy.showSpinner(true);
      SystemTypes.getInstance().conditions.requestFull(this);
      popStack();
    }
  }

  @Override
  public void requestSucceeded(CollectionBase collection) {
    super.requestSucceeded(collection);
    // Each row is the condition name plus an empty second string, appended to list after the base
    // handling.
    collection.sort();
    for (int i = 0; i < SystemTypes.getInstance().conditions.size(); i++) {
      TimeCondition condition = SystemTypes.getInstance().conditions.getTimeCondition(i);
      ArrayList<String> listItem = new ArrayList<>();
      listItem.add(condition.name);
      listItem.add("");
      this.list.add(listItem);

    }
    listAdapter.notifyDataSetChanged();
    busy.showSpinner(false);
  }

  @Override
  public void executeMenu(int action, int index, boolean fromDialog, MenuItem menuItem) {
    switch (action) {
      case R.id.action_add:
        // A new condition starts with "sys:hangup" and "none:" routings and no ranges. Edit pushes
        // the collection member itself, so editor changes apply to it directly.
        stack.push(new TimeCondition());
        HashMap<String, String> params = new HashMap<>();
        params.put("title", "Add Time Condition");
        launchActivity(TimeConditionEditorActivity.class, params);
        break;

      case R.id.action_edit:
        stack.push(SystemTypes.getInstance().conditions.getTimeCondition(index));
        launchActivity(TimeConditionEditorActivity.class);
        break;

      case R.id.action_refresh:
        refreshTimeConditions();
        break;

    }
    // The base executeMenu runs for every action, including the ones handled above.
    super.executeMenu(action, index, fromDialog, menuItem);
  }

  public void refreshTimeConditions() {
    busy.showSpinner(true);
    // force=true is passed to every clear call, and prerequisitesMet then fetches the conditions.
    executePrerequisites(this, true);
  }

  @Override
  public void prerequisitesMet(boolean success) {
    SystemTypes.getInstance().getObject(SystemTypes.getInstance().conditions, this);
  }

  @Override
  public String getDeleteName(int index) {
    return SystemTypes.getInstance().conditions.getTimeCondition(index).name;
  }

  @Override
  public void removeMember(int index) {
    deleteByID("delTimeCondition", "timecondition", SystemTypes.getInstance().conditions.getTimeCondition(index).id);
  }

  @Override
  public void memberSuccessfullyDeleted() {
    // The local entry at deleteIndex is removed only in this callback, after which the list is
    // redrawn.
    SystemTypes.getInstance().conditions.delete(deleteIndex);
    showToast("Time Condition Successfully Deleted");
    requestSucceeded(SystemTypes.getInstance().conditions);
  }

  public static void executePrerequisites(PrerequisitesListener listener, boolean force){
    PrerequisitesTask task = new PrerequisitesTask(listener);
    // All fifteen collections get the same force flag in one task; the listener may be null, as
    // onCreate passes it.
    task.add(SystemTypes.getInstance().conditions.clear(force));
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
    task.add(SystemTypes.getInstance().ivrs.clear(force));
    task.add(SystemTypes.getInstance().queues.clear(force));
    task.add(SystemTypes.getInstance().languages.clear(force));
    task.add(SystemTypes.getInstance().vmSetups.clear(force));

    task.execute();
  }

}
