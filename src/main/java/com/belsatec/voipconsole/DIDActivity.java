/*
 * Shows the account's DIDs as a list and handles the actions on them: refresh, sort, edit, order,
 * include or hide, delete, and quick recording or transcription toggles. On first creation it
 * loads the DID collection and every related collection through a prerequisites task, then fetches
 * the DIDs and builds one row of strings per DID. The static stack passes the DID being edited or
 * saved between this screen and the editor: edit and toggle actions push a DID, saveChangesStatic
 * saves the top one, and success or a non-retry failure pops it. Deletion goes through a custom
 * dialog whose fields must be set before removeMember and deleteExtraParams read them.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

public class DIDActivity extends ViewActivity implements CollectionListener, PrerequisitesListener {
    /**
     * Static so the editor screen and saveChangesStatic work on the same DID. Each push is matched
     * by a pop in saveSucceeded or in saveFailed, unless the edit is retried.
     */
    public static GenericStack<DID> stack = new GenericStack<DID>();

    public boolean twoLine = true;
    public boolean nameFirst = true;
    private EditText editReason = null;
    private EditText editAgree = null;
    private CheckBox checkPorted = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // During an app restart the layout and data setup are skipped entirely.
        if (RestarterActivity.restart)
            return;
        setContentView(R.layout.activity_item_list);
        collection = SystemTypes.getInstance().dids;
        elementType = 11;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        twoLine = prefs.getBoolean("didTwoLine", true);
        nameFirst = prefs.getBoolean("didNameFirst", true);
        menuID = R.menu.did;
        contextMenuID = R.menu.did_context;
        errorName = "DID";
        createListView(R.id.listServers);
        setTitle("DIDs");
        // A fresh start loads everything with a dimmed spinner. A recreated activity rebuilds its
        // rows from the DIDs already held in SystemTypes without a network request.
        if (savedInstanceState == null) {
            busy.showSpinnerWithDim(true, 0f);
            executePrerequisites(this, false);
        }
        else
            requestSucceeded(SystemTypes.getInstance().dids);
    }

    @Override
    public void popStack() {
        stack.pop();
    }

    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        return new DIDAdapter(this, list);
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {
        super.requestSucceeded(collection);
        fillList();
        busy.showSpinner(false);
    }

    public void fillList() {
        // Each row is seven strings. With nameFirst the order is note, description, name;
        // otherwise it is name, description, note. Four "1"/"0" flags follow: included, recording,
        // transcription and two-line. The adapter and includeOrHide both depend on these
        // positions.
        list.clear();
        // Sorting first makes row i match getDid(i), which the menu handlers rely on when they
        // turn a selected index back into a DID.
        SystemTypes.getInstance().dids.sort();
        for (int i = 0; i < SystemTypes.getInstance().dids.size(); i++) {
            DID did = SystemTypes.getInstance().dids.getDid(i);
            ArrayList<String> elem = new ArrayList<String>();
            if (nameFirst) {
                elem.add(did.note);
                elem.add(did.description);
                elem.add(did.name);
            } else {
                elem.add(did.name);
                elem.add(did.description);
                elem.add(did.note);
            }
            if (SystemTypes.getInstance().includes.isIncluded(did))
                elem.add("1");
            else
                elem.add("0");
            if (did.recordCalls)
                elem.add("1");
            else
                elem.add("0");
            if (did.transcribe)
                elem.add("1");
            else
                elem.add("0");
            if (twoLine)
                elem.add("1");
            else
                elem.add("0");
            list.add(elem);
        }
        listAdapter.notifyDataSetChanged();
        refreshOrphans();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_two_line);
        if (item != null)
            item.setChecked(twoLine);
        item = menu.findItem(R.id.action_name_first);
        if (item != null)
            item.setChecked(nameFirst);
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Find is not offered on a single DID's context menu.
        menu.removeItem(R.id.action_find);
    }

    @Override
    public void executeMenu(int action, final int selected, boolean isContext, MenuItem item) {
        switch (action) {
            case R.id.action_refresh:
                busy.showSpinner(true);
                executePrerequisites(this, true);
                break;
            case R.id.action_sort_by_number:
                // These values are the sort orders read by DID.compareTo: 0 compares numbers, 1
                // compares notes, and 2 falls to the description comparison.
                setSortOrder(0);
                break;
            case R.id.action_sort_by_name:
                setSortOrder(1);
                break;
            case R.id.action_sort_by_location:
                setSortOrder(2);
                break;
            case R.id.action_edit:
                // Pushing before launch lets the editor and a later saveChangesStatic find this
                // DID on top of the stack.
                stack.push(SystemTypes.getInstance().dids.getDid(selected));
                launchActivity(DIDEditorActivity.class);
                break;
            case R.id.action_add:
                // Ordering a new number opens only once the international types collection is
                // available.
                launchActivityOnAvailable(DIDOrderActivity.class, SystemTypes.getInstance().intlTypes);
                break;
            case R.id.action_two_line:
                setTwoLine();
                break;
            case R.id.action_name_first:
                setNameFirst();
                break;
            case R.id.action_include:
                includeOrHide(selected);
                break;
            default:
                break;
        }
        // The base class still runs for every action, including the ones handled above.
        super.executeMenu(action, selected, isContext, item);
    }

    private void setTwoLine() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag is flipped, saved under the same preference key that onCreate reads, shown on
        // the menu check mark, and then every row is rebuilt so the new flag reaches the adapter.
        twoLine = !twoLine;
        prefs.edit().putBoolean("didTwoLine", twoLine).apply();
        MenuItem item = optionsMenu.findItem(R.id.action_two_line);
        if (item != null)
            item.setChecked(twoLine);
        fillList();
    }

    private void setNameFirst() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        nameFirst = !nameFirst;
        prefs.edit().putBoolean("didNameFirst", nameFirst).apply();
        MenuItem item = optionsMenu.findItem(R.id.action_name_first);
        if (item != null)
            item.setChecked(nameFirst);
        fillList();
    }

    public static void executePrerequisites(PrerequisitesListener listener, boolean fullRefresh) {
        PrerequisitesTask pq = new PrerequisitesTask(listener);
        // clear(fullRefresh) is called on each collection that can go stale. The lookup tables
        // after the queues are added as they are, without clearing.
        pq.add(SystemTypes.getInstance().dids.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().servers.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().ringGroups.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().routes.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().voicemails.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().disas.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().callbacks.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().recordings.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().uris.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().forwards.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().conditions.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().ivrs.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().queues.clear(fullRefresh));
        pq.add(SystemTypes.getInstance().locales);
        pq.add(SystemTypes.getInstance().e911AddressTypes);
        pq.add(SystemTypes.getInstance().didProvinces);
        pq.add(SystemTypes.getInstance().didStates);
        pq.execute();
    }

    @Override
    public void prerequisitesMet(boolean success) {
        // The DID list is requested whether or not the prerequisites succeeded.
        SystemTypes.getInstance().getObject(SystemTypes.getInstance().dids, this);
    }

    @Override
    protected void saveChanges() {
        saveChangesStatic(this);
    }

    public static void saveChangesStatic(ViewActivity activity) {
        // Saves whichever DID is on top of the stack, with a spinner, and runs its queued requests
        // at once. The SMS service is then told to update the account only if it is running.
        stack.peek().saveToServer(activity, true, null, true);
        SMSService service = SMSService.getInstance();
        if (service != null)
            service.updateAccount(false);
    }

    @Override
    public void saveSucceeded(JSONObject json) {
        showToast("DID Successfully Saved");
        requestSucceeded(SystemTypes.getInstance().dids);
        // The saved DID is removed from the stack only after the list has been rebuilt.
        popStack();
    }

    @Override
    public void saveFailed(boolean retryEdit) {
        // On a retry the stack is kept so the editor reopens on the same DID. Otherwise the whole
        // DID list is reloaded from the server, dropping local changes, and the stack is popped.
        if (retryEdit)
            reLaunchEditor(DIDEditorActivity.class);
        else {
            busy.showSpinner(true);
            SystemTypes.getInstance().dids.requestFull(this);
            popStack();
        }
    }

    @Override
    public String getDeleteName(int member) {
        return SystemTypes.getInstance().dids.getDid(member).name;
    }

    @Override
    public void removeMember(int selected) {
        OS.hideKeyboard(deleteDialog.findViewById(R.id.editAgree));
        deleteDialog.dismiss();
        String agree = editAgree.getText().toString();
        // Deletion goes ahead only when the confirm field holds "AGREE" in any letter case.
        // Anything else, including an empty field, shows an error and deletes nothing.
        if (agree.equalsIgnoreCase("AGREE"))
            deleteByKey("cancelDID", "did", SystemTypes.getInstance().dids.getDid(selected).key);
        else
            Alerts.ok("You failed to type the word AGREE as directed.", "Delete not Performed", this);
    }

    @Override
    public void deleteExtraParams(RequestTask task) {
        // These dialog fields are set in customDeleteQuestion. The cancel comment is sent only if
        // it is not empty, and portout is added only when the ported box is checked.
        String cancelComment = editReason.getText().toString();
        if (cancelComment.length() > 0)
            task.addParam("cancelcomment", cancelComment);
        if (checkPorted.isChecked())
            task.addParam("portout", 1);
    }

    @Override
    public void memberSuccessfullyDeleted() {
        // deleteIndex is the row chosen for deletion, removed here only after the server confirms
        // the delete. The list is then rebuilt from the shortened collection.
        SystemTypes.getInstance().dids.delete(deleteIndex);
        showToast("DID Successfully Deleted");
        SMSService service = SMSService.getInstance();
        if (service != null)
            service.updateAccount(false);
        requestSucceeded(SystemTypes.getInstance().dids);
    }

    @Override
    public AlertDialog customDeleteQuestion(int selected) {
        final AlertDialog dlg = Alerts.question("", Msg.format("Delete \"%0\"?", getDeleteName(selected)), this, R.layout.popup_delete_did, true, "Yes", this, "No", null, "", null);
        // The dialog's views are stored so removeMember and deleteExtraParams can read what the
        // user typed after the dialog closes.
        checkPorted = (CheckBox) dlg.findViewById(R.id.checkPorted);
        editReason = (EditText) dlg.findViewById(R.id.editReason);
        editAgree = (EditText) dlg.findViewById(R.id.editAgree);
        OS.showKeyboard(true);
        // The No button is overridden so it also hides the keyboard opened for the confirm field
        // before dismissing.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OS.hideKeyboard(dlg.findViewById(R.id.editAgree));
                dlg.dismiss();
            }
        });
        return dlg;
    }

    @Override
    protected void enableContextMenuItems(Menu menu, int selected) {
        MenuItem item = menu.findItem(R.id.action_include);
        if (item != null) {
            DID did = SystemTypes.getInstance().dids.getDid(selected);
            // The menu title reflects the current state, so choosing it toggles to the opposite
            // state.
            if (SystemTypes.getInstance().includes.isIncluded(did))
              item.setTitle("Hide from App");
            else
              item.setTitle("Include in App");
        }
        // Non-administrators never see the include or hide item, whatever its title.
        if (!SystemTypes.getInstance().rights.administrator) {
            item = menu.findItem(R.id.action_include);
            if (item != null)
                item.setVisible(false);
        }

    }

    private void includeOrHide(int selected) {
        DID did = SystemTypes.getInstance().dids.getDid(selected);
        if (did != null) {
            // Column 3 of the list row holds the included flag
            if (SystemTypes.getInstance().includes.toggleState(did))
                list.get(selected).set(3, "1");
            else
                list.get(selected).set(3, "0");
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean callRecordingState(int selected) {
        DID did = SystemTypes.getInstance().dids.getDid(selected);
        // A null DID, for example from an index with no matching entry, reports off.
        if (did != null)
            return did.recordCalls;
        return false;
    }

    @Override
    public boolean transcriptionState(int selected) {
        DID did = SystemTypes.getInstance().dids.getDid(selected);
        if (did != null)
            return did.transcribe;
        return false;
    }

    @Override
    public boolean transcriptionAvailable(int selected) {
        DID did = SystemTypes.getInstance().dids.getDid(selected);
        // Transcription is offered only when the DID has a transcription email set.
        if (did != null && did.transcriptionEmail.length() > 0)
            return true;
        return false;
    }

    @Override
    public void changeRecordingState(int selected) {
        DID did = SystemTypes.getInstance().dids.getDid(selected);
        if (did != null) {
            // The flag is flipped on the shared DID before the server answers. The DID is pushed
            // so saveChangesStatic saves it and saveSucceeded pops it; a failure without retry
            // reloads the list to undo the local change.
            stack.push(did);
            did.recordCalls = !did.recordCalls;
            saveChangesStatic(this);
        }
    }

    @Override
    public void changeTranscriptionState(int selected) {
        DID did = SystemTypes.getInstance().dids.getDid(selected);
        if (did != null) {
            stack.push(did);
            // Works the same way as the recording toggle, but flips the transcription flag.
            did.transcribe = !did.transcribe;
            saveChangesStatic(this);
        }
    }
}
