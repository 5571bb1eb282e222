/*
 * Lists ring groups and drives their add, edit, delete and save flows through the shared static
 * stack of RingGroup records. onCreate loads the ring groups and the collections they depend on
 * with executePrerequisites. prerequisitesMet then fetches the ring groups, and requestSucceeded
 * builds one row per group holding its name and member count. Add and edit push a record onto the
 * stack before launching RingGroupEditorActivity, which works on the top of the stack, and the
 * save callbacks pop it once the edit is finished. Add and edit first wait up to five seconds for
 * call accounts to load.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ring Group Management Activity class
 *
 */
public class RingGroupActivity extends ViewActivity implements PrerequisitesListener {

  /**
   * Ring Group editing stack
   */
  public static GenericStack<RingGroup> stack = new GenericStack<RingGroup>();

  // Override methods

  @Override
  public void popStack() {
    stack.pop();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When RestarterActivity.restart is set, setup stops here and no layout, list or request is
    // created.
    if (RestarterActivity.restart) return;
    setContentView(R.layout.activity_item_list);
    // The same 18 is passed to rights.getRights and createFinder in the editor classes.
    elementType = 18;
    menuID = R.menu.ringgroup_collection;
    contextMenuID = R.menu.standard_context;
    errorName = "Ring Group";
    createListView(R.id.listServers);
    setTitle("Ring Groups");
    // A fresh start shows a dimmed spinner and loads every prerequisite without forcing a clear. A
    // recreated activity renders the ringGroups collection it already holds.
    if (savedInstanceState == null) {
      busy.showSpinnerWithDim(true, 0.0f);
      executePrerequisites(this, false);
    } else {
      requestSucceeded(SystemTypes.getInstance().ringGroups);
    }
  }

  @Override
  public BaseAdapter createAdapter(int itemLayoutID) {
    return new ItemListAdapter(this, list);
  }

  @Override
  public void findUsages(int position) {
    // position indexes the ringGroups collection directly; this matches the list rows because
    // requestSucceeded sorts the collection before building them.
    RingGroup g = SystemTypes.getInstance().ringGroups.getRingGroup(position);
    passParams(g.name, "Ring Group", "grp", g.id);
  }

  @Override
  public boolean isDeleteAllowed(int position) {
    RingGroup g = SystemTypes.getInstance().ringGroups.getRingGroup(position);
    return checkIfUsed(position, "Ring Group", g.name, "Ring Group", "grp", g.id, "");
  }

  @Override
  public void findOrphans() {
    // Each group whose usage lookup passParamsBool returns false is grayed at its own row index.
    for (int idx = 0; idx < SystemTypes.getInstance().ringGroups.size(); idx += 1) {
      RingGroup g = SystemTypes.getInstance().ringGroups.getRingGroup(idx);
      if (!passParamsBool(g.name, "Ring Group", "grp", g.id)) {
        setGray(idx, true);
      }
    }
    listAdapter.notifyDataSetChanged();
  }

  /**
   * Executes prerequisites
   *
   * Requests the ring groups and the collections they depend on.
   *
   * @param callback   Caller
   * @param forceClear Passed to each collection's clear()
   */
  public static void executePrerequisites(PrerequisitesListener callback, boolean forceClear) {
    // Each collection's clear(forceClear) result is added to one task, which is then executed with
    // this callback.
    PrerequisitesTask task = new PrerequisitesTask(callback);
    task.add(SystemTypes.getInstance().ringGroups.clear(forceClear));
    task.add(SystemTypes.getInstance().subAccounts.clear(forceClear));
    task.add(SystemTypes.getInstance().voicemails.clear(forceClear));
    task.add(SystemTypes.getInstance().uris.clear(forceClear));
    task.add(SystemTypes.getInstance().forwards.clear(forceClear));
    task.add(SystemTypes.getInstance().languages.clear(forceClear));
    task.add(SystemTypes.getInstance().musicOnHold.clear(forceClear));
    task.add(SystemTypes.getInstance().recordings.clear(forceClear));
    task.execute();
  }

  @Override
  protected void saveChanges() {
    saveChangesStatic(this);
  }

  /**
   * Save Changes to Server
   * @param caller
   */
  public static void saveChangesStatic(ViewActivity caller) {
    // The record saved is the top of the stack, the one the editor modified.
    stack.peek().saveToServer(caller, true, null, true);
  }

  @Override
  public void saveSucceeded(JSONObject jObj) {
    String verb = "Saved";
    // origID is captured before id is overwritten with the server's "sipuri" value. An origID of 0
    // marks a new record: for example, a new group with id 0 and a reply with sipuri 42 gets id
    // 42, is added to the collection, and the toast reads "Ring Group Successfully Added". If
    // getInt throws, id and verb keep their earlier values.
    int origID = stack.peek().id;
    try {
      stack.peek().id = jObj.getInt("sipuri");
      if (origID == 0) {
        verb = "Added";
        SystemTypes.getInstance().ringGroups.addMember(stack.peek());
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    showToast("Ring Group Successfully " + verb);
    // An id that is still 0 after the reply triggers a full reload. Any other id re-renders from
    // the local collection.
    if (stack.peek().id == 0) {
      SystemTypes.getInstance().ringGroups.requestFull(this);
    } else {
      requestSucceeded(SystemTypes.getInstance().ringGroups);
    }
    // The pop comes last because every step above reads stack.peek().
    popStack();
  }

  @Override
  public void saveFailed(boolean returnToEditor) {
    // With returnToEditor the editor is relaunched and the record stays on the stack. Otherwise the
    // list reloads and the edit is discarded.
    if (returnToEditor) {
      reLaunchEditor(RingGroupEditorActivity.class);
    } else {
      busy.showSpinner(true);
      SystemTypes.getInstance().ringGroups.requestFull(this);
      popStack();
    }
  }

  @Override
  public void requestSucceeded(CollectionBase collection) {
    super.requestSucceeded(collection);
    // Sorting before the rows are built keeps row indices aligned with getRingGroup(position),
    // which edit, delete and usage lookups use.
    SystemTypes.getInstance().ringGroups.sort();
    for (int idx = 0; idx < SystemTypes.getInstance().ringGroups.size(); idx += 1) {
      RingGroup group = SystemTypes.getInstance().ringGroups.getRingGroup(idx);
      ArrayList<String> row = new ArrayList<String>();
      row.add(group.name);
      row.add(Integer.toString(group.members.size()));
      list.add(row);
    }
    listAdapter.notifyDataSetChanged();
    busy.showSpinner(false);
  }

  @Override
  public void executeMenu(int featureId, final int position, boolean contextMenu, MenuItem item) {
    switch (featureId) {
      case R.id.action_add:
      case R.id.action_add2:
        // When no call accounts are loaded yet, waitForAccounts returns false and replays this
        // same action itself once they arrive. A new RingGroup starts with id 0, and saveSucceeded
        // treats that id as an addition.
        if (waitForAccounts(featureId, position, contextMenu, item)) {
          stack.push(new RingGroup());
          HashMap<String, String> extras = new HashMap<String, String>();
          extras.put("title", "Add Ring Group");
          launchActivity(RingGroupEditorActivity.class, extras);
        }
        break;
      case R.id.action_edit:
        if (waitForAccounts(featureId, position, contextMenu, item)) {
          // The collection's own record object is pushed, so the editor's changes apply to the
          // listed group.
          stack.push(SystemTypes.getInstance().ringGroups.getRingGroup(position));
          launchActivity(RingGroupEditorActivity.class);
        }
        break;
      case R.id.action_refresh:
        refreshRingGroups();
        break;
      default:
    }
    // The base handler runs for every item, including those handled above.
    super.executeMenu(featureId, position, contextMenu, item);
  }

  /**
   * Ensure we have server Accounts before continuing
   *
   * @param menuID    Menu ID
   * @param position
   * @param contextMenu
   * @param item
   * @return Return true if Accounts exist
   */
  private Boolean waitForAccounts(final int menuID, final int position, final boolean contextMenu, final MenuItem item) {
    // Polls every 100 ms for up to 5000 ms. When accounts appear, the timer is cancelled and the
    // original menu action is replayed, and this time it passes the check. If the time runs out,
    // the spinner is hidden and the action is dropped.
    if (SystemTypes.getInstance().callAccounts.size() == 0) {
      busy.showSpinner(true);
      new CountDownTimer(5000, 100) {

        public void onTick(long millisUntilFinished) {
          if (SystemTypes.getInstance().callAccounts.size() > 0) {
            cancel();
            busy.showSpinner(false);
            executeMenu(menuID, position, contextMenu, item);
          }
        }

        public void onFinish() {
          busy.showSpinner(false);
        }
      }.start();
      return false;
    }
    return true;
  }

  /**
   * Requests the ring groups and the collections they depend on
   */
  public void refreshRingGroups() {
    busy.showSpinner(true);
    // forceClear true is passed to every collection's clear().
    executePrerequisites(this, true);
  }

  @Override
  public void prerequisitesMet(boolean success) {
    // The success flag is not consulted here. The ring groups are fetched either way.
    SystemTypes.getInstance().getObject(SystemTypes.getInstance().ringGroups, this);
  }

  @Override
  public String getDeleteName(int position) {
    return SystemTypes.getInstance().ringGroups.getRingGroup(position).name;
  }

  @Override
  public void removeMember(int position) {
    // When the server confirms the deletion, memberSuccessfullyDeleted removes the local entry at
    // the inherited deleteIndex.
    deleteByID("delRingGroup", "ringgroup", SystemTypes.getInstance().ringGroups.getRingGroup(position).id);
  }

  @Override
  public void memberSuccessfullyDeleted() {
    SystemTypes.getInstance().ringGroups.delete(deleteIndex);
    showToast("Ring Group Successfully Deleted");
    // The list is re-rendered from the local collection without refetching it.
    requestSucceeded(SystemTypes.getInstance().ringGroups);
  }

}
