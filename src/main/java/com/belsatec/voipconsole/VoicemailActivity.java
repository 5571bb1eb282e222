/*
 * Shows the voicemail boxes as a list in one of two modes: normal browsing, where a tap opens
 * messages or the editor, and sync mode, where a tap toggles each box's sync flag. The static
 * stack holds the box being edited or saved. It is pushed before the editor or a save starts and
 * popped in saveSucceeded or saveFailed, and VoicemailEditorActivity reads the same top item.
 * Loading runs executePrerequisites, then prerequisitesMet fetches the voicemails, and
 * requestSucceeded rebuilds the rows. In sync mode fillSync copies stored flags onto each
 * Voicemail, and readSync writes them back to vmCollection and saves it.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VoicemailActivity extends ViewActivity implements PrerequisitesListener {
    /**
     * Shared with VoicemailEditorActivity, which peeks at the top item; pushes here are matched by
     * pops in saveSucceeded and saveFailed.
     */
    public static GenericStack<Voicemail> stack = new GenericStack<>();
    private boolean directEdit = false;
    /**
     * sync marks sync mode; syncChanges records an unsaved toggle so that back asks before
     * leaving; selectOnly means the screen was opened only to choose boxes and closes on accept or
     * cancel.
     */
    private boolean sync = false,syncChanges=false,selectOnly=false;
    private String selectText="Sync";
    /**
     * Store that fillSync reads from and readSync writes to; select-only mode swaps in vmSyncsComb
     * instead.
     */
    VoicemailSyncCollection vmCollection=SystemTypes.getInstance().vmSyncs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pending restart skips all setup, including the layout.
        if (RestarterActivity.restart) return;
        setContentView(R.layout.activity_item_list);
        collection= SystemTypes.getInstance().voicemails;
        elementType = 17;
        menuID = R.menu.voicemail;
        contextMenuID = R.menu.voicemail_context;
        errorName = "Voicemail";
        // Select-only mode sets sync and fills the flags before any rows are built, so the first
        // rows are drawn in sync form with the Include label.
        if (getIntent().hasExtra("SelectOnly")){
            vmCollection=SystemTypes.getInstance().vmSyncsComb;
            sync=selectOnly=true;
            selectText="Include";
            syncChanges=false;
            fillSync();
        }
        createListView(R.id.listServers);
        setTitle("Voicemails");
        // A fresh start loads prerequisites behind a spinner; after recreation the already loaded
        // global collection is redrawn at once.
        if (savedInstanceState == null) {
            busy.showSpinnerWithDim(true, 0.0f);
            executePrerequisites(this, false);
        } else {
            requestSucceeded(SystemTypes.getInstance().voicemails);
        }
        directEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("DirectEditVoicemail",false);
    }
    @Override
    public void popStack() {
        stack.pop();
    }

    @Override
    public BaseAdapter createAdapter(int layout) {
        return new VoicemailAdapter(this, list);
    }

    @Override
    public void findUsages(int index) {
        Voicemail item = SystemTypes.getInstance().voicemails.getVoicemail(index);
        passParams(item.name, "Voicemail", "vm", item.id);
    }

    @Override
    public boolean isDeleteAllowed(int index) {
        Voicemail item = SystemTypes.getInstance().voicemails.getVoicemail(index);
        return (checkIfUsed(index, "Voicemail", item.name, "Voicemail", "vm", item.id, ""));
    }

    @Override
    public void findOrphans() {
        // Grays each row whose box passParamsBool reports as unused; row indexes match collection
        // indexes because requestSucceeded builds rows in collection order.
        Voicemail item;
        for (int i = 0; i<SystemTypes.getInstance().voicemails.size(); i++) {
            item = SystemTypes.getInstance().voicemails.getVoicemail(i);
            if (!passParamsBool(item.name, "Voicemail", "vm", item.id)) {
                setGray(i,true);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Queues each collection's clear(force) result into one task with app as listener;
     * refreshVoicemails passes true and onCreate passes false.
     */
    public static void executePrerequisites(PrerequisitesListener app,boolean force) {
        PrerequisitesTask tasks = new PrerequisitesTask(app);
        tasks.add(SystemTypes.getInstance().voicemails.clear(force));
        tasks.add(SystemTypes.getInstance().timezones.clear(force));
        tasks.add(SystemTypes.getInstance().playInstructions.clear(force));
        tasks.add(SystemTypes.getInstance().languages.clear(force));
        tasks.add(SystemTypes.getInstance().attachmentFormats.clear(force));
        tasks.add(SystemTypes.getInstance().locales.clear(force));
        tasks.execute();
    }

    @Override
    protected void saveChanges() {
        saveChangesStatic(this);
    }

    public static void saveChangesStatic(final ViewActivity app) {
        // Saves whatever is on top of the stack, so the box must be pushed first.
        stack.peek().saveToServer(app, true, null, true);
    }

    @Override
    public void saveSucceeded(JSONObject json) {
        // An id of 0 marks a box not yet on the server: it is added to the collection and the list
        // is refetched in full, while an existing box only redraws. popStack runs last because
        // every step above peeks at the same item.
        String suffix = "Saved";
        if (stack.peek().id == 0) {
            SystemTypes.getInstance().voicemails.addMember(stack.peek());
            suffix = "Added";
        }
        showToast("Voicemail Successfully " + suffix);
        if (stack.peek().id == 0) {
            SystemTypes.getInstance().voicemails.requestFull(this);
        } else {
            requestSucceeded(SystemTypes.getInstance().voicemails);
        }
        popStack();
    }

    @Override
    public void saveFailed(boolean edit) {
        // With edit true the editor reopens on the still-pushed box; otherwise the list is
        // reloaded and the box popped.
        if (edit) {
            reLaunchEditor(VoicemailEditorActivity.class);
        } else {
            busy.showSpinner(true);
            SystemTypes.getInstance().voicemails.requestFull(this);
            popStack();
        }
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {
        // Rows are built from the sorted global voicemails, not from the argument, so the sync
        // handlers pass null just to redraw.
        super.requestSucceeded(collection);
        ArrayList<String> names;
        SystemTypes.getInstance().voicemails.sort();
        for (int i = 0; i < SystemTypes.getInstance().voicemails.size(); i++) {
            Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(i);
            // Each row is name, secondary text and transcribe flag; sync mode appends an empty
            // name colour and a status colour, the columns VoicemailAdapter reads. executeMenu
            // later rewrites columns 1 and 4 in place.
            names = new ArrayList<>();
            names.add(vm.name);
            if (sync){
                if (vm.sync)names.add(selectText); else names.add("--");
            } else if (vm.fullID.length() > 10) {
                names.add(vm.fullID.substring(5));
            } else {
                names.add(vm.fullID);
            }
            if (vm.transcribe) {
                names.add("1");
            } else {
                names.add("0");
            }
            if(sync){
                names.add("");
                // Colours are stored as decimal strings of the packed int, which the adapter
                // parses back.
                if (vm.sync) names.add(Integer.toString(Color.GREEN)); else names.add(Integer.toString(Color.RED));
            }
            list.add(names);
        }
        listAdapter.notifyDataSetChanged();
        busy.showSpinner(false);
        refreshOrphans();
    }

    /**
     * Sync mode hides the browsing actions and shows the selection ones; each lookup is
     * null-checked because a menu may lack an item. optionsMenu must already exist, and every
     * caller runs after the menu is created.
     */
    private void setVisibility(){
        MenuItem menuItem = optionsMenu.findItem(R.id.action_refresh);
        if (menuItem!=null) menuItem.setVisible(!sync);
        menuItem = optionsMenu.findItem(R.id.action_add);
        if (menuItem!=null) menuItem.setVisible(!sync);
        menuItem = optionsMenu.findItem(R.id.action_select_all);
        if (menuItem!=null) menuItem.setVisible(sync);
        menuItem = optionsMenu.findItem(R.id.action_select_none);
        if (menuItem!=null) menuItem.setVisible(sync);
        menuItem = optionsMenu.findItem(R.id.action_cancel);
        if (menuItem!=null) menuItem.setVisible(sync);
        menuItem = optionsMenu.findItem(R.id.action_accept);
        if (menuItem!=null) menuItem.setVisible(sync);
        menuItem = optionsMenu.findItem(R.id.action_help);
        if (menuItem!=null) menuItem.setVisible(sync);
        menuItem = optionsMenu.findItem(R.id.action_sync);
        if (menuItem!=null) menuItem.setVisible(!sync);
        menuItem = optionsMenu.findItem(R.id.action_sort_by_name);
        if (menuItem!=null) menuItem.setVisible(!sync);
        menuItem = optionsMenu.findItem(R.id.action_sort_by_id);
        if (menuItem!=null) menuItem.setVisible(!sync);
        menuItem = optionsMenu.findItem(R.id.action_direct_access);
        if (menuItem!=null) menuItem.setVisible(!sync);
        menuItem = optionsMenu.findItem(R.id.action_orphans);
        if (menuItem!=null) menuItem.setVisible(!sync);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result= super.onCreateOptionsMenu(menu);
        setDirect();
        // Only select-only mode starts in sync mode, so only it needs the items switched when the
        // menu is created.
        if (selectOnly) setVisibility();
        return result;
    }

    /**
     * The title names the behaviour a toggle would switch to, so it shows the opposite of the
     * current directEdit.
     */
    private void setDirect(){
        MenuItem menuItem = optionsMenu.findItem(R.id.action_direct_access);
        if (menuItem!=null) {
            if (directEdit) {
                menuItem.setTitle("Messages on Tap");
            } else {
                menuItem.setTitle("Edit on Tap");
            }
        }
    }

    @Override
    public void executeMenu(int id, int index, boolean isContext, MenuItem item) {
        Voicemail vm;
        HashMap<String, String> params = new HashMap<>(1);
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switch (id) {
            case R.id.action_edit:
                // In sync mode a tap flips the box's flag and patches columns 1 and 4 of that row
                // without rebuilding the list.
                if (sync){
                    vm=SystemTypes.getInstance().voicemails.getVoicemail(index);
                    Msg.print("New Sync for "+vm.name+" = "+vm.sync);
                    vm.sync=!vm.sync;
                    if(vm.sync) {
                        list.get(index).set(1, selectText);
                        list.get(index).set(4, Integer.toString(Color.GREEN));
                    } else {
                        list.get(index).set(1, "--");
                        list.get(index).set(4, Integer.toString(Color.RED));
                    }
                    listAdapter.notifyDataSetChanged();
                    syncChanges=true;
                } else {
                    // A plain tap shows messages unless directEdit is set; a context pick or
                    // directEdit opens the editor, but only with a rights level of 2 or more for
                    // element type 17.
                    stack.push (SystemTypes.getInstance().voicemails.getVoicemail(index));
                    if (!isContext && !directEdit ) {
                        showMessages();
                    } else if (SystemTypes.getInstance().rights.getRights(17) >= 2) {
                        launchActivity(VoicemailEditorActivity.class);
                    }
                }
                break;
            case R.id.action_add:
                stack.push(new Voicemail());
                params.put("title", "Add Voicemail");
                launchActivity(VoicemailEditorActivity.class, params);
                break;
            case R.id.action_direct_access:
                directEdit=!directEdit;
                // commit writes the preference synchronously, so onCreate reads the new value next
                // time.
                prefs.edit().putBoolean("DirectEditVoicemail",directEdit).commit();
                setDirect();
                break;
            case R.id.action_show_messages:
                stack.push (SystemTypes.getInstance().voicemails.getVoicemail(index));
                showMessages();
                break;
            case R.id.action_sort_by_id:
                setSortOrder(1);
                break;
            case R.id.action_sort_by_name:
                setSortOrder(0);
                break;
            case R.id.action_refresh:
                refreshVoicemails();
                break;
            // Entering sync mode clears syncChanges and reloads the flags from vmCollection before
            // redrawing.
            case R.id.action_sync:
                sync=true;
                syncChanges=false;
                fillSync();
                setVisibility();
                requestSucceeded(null);
                break;
            case R.id.action_accept:
                // Accept saves the flags through readSync; select-only mode then leaves through
                // the base back handler, skipping this class's save prompt.
                readSync();
                if(selectOnly){
                    super.onBackPressed();
                } else {
                    sync = false;
                    setVisibility();
                    requestSucceeded(null);
                }
                break;
            case R.id.action_cancel:
                // Cancel saves nothing: toggled flags stay on the Voicemail objects until fillSync
                // next overwrites them.
                if(selectOnly) {
                    super.onBackPressed();
                } else {
                    sync = false;
                    setVisibility();
                    requestSucceeded(null);
                }
                break;
            case R.id.action_select_none:
                // Select none and select all set every box and its row alike, keeping columns 1
                // and 4 in step with the flags.
                for (int i=0;i<SystemTypes.getInstance().voicemails.size();i++){
                    vm=SystemTypes.getInstance().voicemails.getVoicemail(i);
                    vm.sync=false;
                    list.get(i).set(1, "--");
                    list.get(i).set(4, Integer.toString(Color.RED));
                }
                listAdapter.notifyDataSetChanged();
                syncChanges=true;
                break;
            case R.id.action_select_all:
                for (int i=0;i<SystemTypes.getInstance().voicemails.size();i++){
                    vm=SystemTypes.getInstance().voicemails.getVoicemail(i);
                    vm.sync=true;
                    list.get(i).set(1, selectText);
                    list.get(i).set(4, Integer.toString(Color.GREEN));
                }
                listAdapter.notifyDataSetChanged();
                syncChanges=true;
                break;
            case R.id.action_help:
                params.put("page", "VoicemailSyncs.htm");
                launchActivity(WebViewActivity.class, params);
                break;
        }
        // The base handler runs for every id, including those handled above.
        super.executeMenu(id, index, isContext, item);
    }

    @Override
    public void onBackPressed(){
        // Unsaved toggles in sync mode prompt first: Yes saves through readSync and then leaves,
        // No leaves without saving, and the third button gets no listener here.
        if(sync && syncChanges){
            final AlertDialog dialog= Alerts.question("Save Sync Changes?",
                    "Voicemail Syncs",
                    this,true,
                    "Yes",null,
                    "No",null,
                    "Cancel",null);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                    readSync();
                    // VoicemailActivity.super reaches the base handler, so leaving does not prompt
                    // again.
                    VoicemailActivity.super.onBackPressed();
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                    VoicemailActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With sync true each box defaults to unselected and then takes the stored flag for its fullID
     * when one exists; both callers set sync before calling.
     */
    private void fillSync(){
        Voicemail vm;
        VoicemailSync vms;
        for (int i=0;i<SystemTypes.getInstance().voicemails.size();i++){
            vm=SystemTypes.getInstance().voicemails.getVoicemail(i);
            vm.sync=!sync;
            vms=vmCollection.findSync(vm.fullID);
            if (vms!=null){
                vm.sync=vms.sync;
            }
        }
    }
    /**
     * Stores every box's flag by fullID, false ones included, and saves once; selecting more than
     * 35, so 36 or more, shows a warning.
     */
    private void readSync(){
        Voicemail vm;
        int syncCount=0;
        for (int i=0;i<SystemTypes.getInstance().voicemails.size();i++){
            vm=SystemTypes.getInstance().voicemails.getVoicemail(i);
            vmCollection.set(vm.fullID,vm.sync);
            if (vm.sync) syncCount++;
        }
        vmCollection.save();
        if (syncCount>35){
            Alerts.ok("You have selected more than 35 voicemails to be synchronized. Do this at your own risk, as this MAY CAUSE the VoIP.ms server to spit a bunch of errors when you display a Call Log. If you do get a cascade of errors, close the app and wait one minutes before relaunching. If you relaunch too soon, you'll get the same cascade of errors then too.","WARNING",this);
        }
    }

    private void showMessages() {
        HashMap<String, String> params = new HashMap<>();
        // Opens the messages for the box on top of the stack, so it must be pushed first.
        params.put("MailboxNumber",stack.peek().fullID);
        MainActivity.getInstance().launchActivity(VoicemailMessagesActivity.class,params);
    }

    public void refreshVoicemails() {
        busy.showSpinner(true);
        executePrerequisites(this,true);
    }

    @Override
    public void prerequisitesMet(boolean success) {
        ValueCollection zones = SystemTypes.getInstance().timezones;
        String zoneName = zones.getObject(100).key;
        String zoneCity = zones.getObject(100).name;
        // Fetches the voicemails with this as listener whether or not the prerequisites succeeded.
        SystemTypes.getInstance().getObject(SystemTypes.getInstance().voicemails, this);
    }


    @Override
    public String getDeleteName(int index) {
        Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(index);
        return vm.name;
    }

    @Override
    public void removeMember(int index) {
        Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(index);
        // Deletion is keyed by fullID, not the numeric id; memberSuccessfullyDeleted then removes
        // the entry at deleteIndex and redraws.
        deleteByID("delVoicemail", "mailbox", vm.fullID);
    }

    @Override
    public void memberSuccessfullyDeleted() {
        SystemTypes.getInstance().voicemails.delete(deleteIndex);
        showToast("Voicemail Successfully Deleted");
        requestSucceeded(SystemTypes.getInstance().voicemails);
    }

    @Override
    public boolean transcriptionState(int index) {
        Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(index);
        if (vm != null) return vm.transcribe;
        return false;
    }

    @Override
    public boolean transcriptionAvailable(int index) {
        Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(index);
        // Transcription can be toggled only when the box has a non-empty email.
        return (vm != null && vm.email.length() > 0);
    }

    @Override
    public void changeTranscriptionState(int index) {
        Voicemail vm = SystemTypes.getInstance().voicemails.getVoicemail(index);
        if (vm != null) {
            // The box is pushed so that saveChangesStatic saves it, and its flag is flipped
            // locally before the save is sent.
            stack.push(vm);
            vm.transcribe = !vm.transcribe;
            saveChangesStatic(this);
        }
    }

    @Override protected boolean allowContextMenu(int index){
        // Context menus are off in sync mode, where a tap only toggles selection.
        return(!sync);
    }

}
