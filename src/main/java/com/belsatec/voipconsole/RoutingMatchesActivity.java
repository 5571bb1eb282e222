/*
 * Lists the places where one routing target is referenced and lets the user open each referencing
 * object or search its own usages in turn. onCreate reads the target from the intent, applies the
 * daily lookup limit and reloads eleven object collections through a PrerequisitesTask;
 * prerequisitesMet then runs the UsageFinder search and shows either the list or the no-match
 * text. A row opens its object's editor by pushing the object onto that editor's static stack, or
 * starts a new instance of this activity for that object. The mass change sends the found
 * references to MassUpdateActivity, and saveChanges(Intent) applies the returned move and saves
 * the changed objects as one batch. editType records which editor was opened last, so that
 * saveChanges() and popStack() act on the matching stack.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class RoutingMatchesActivity extends ViewActivity implements PrerequisitesListener {

    private TextView textRoutingType = null;
    private TextView textRoutingName = null;
    private TextView textNoMatch = null;

    private String routingType = "";
    private String routingName = "";
    private String routingCode = "";
    private int routingID = -1;
    private String routingIDName = "";
    private String activityName = "";
    private String editType = "";
    /**
     * Set once in onCreate from the routing type shown at the top of the screen.
     */
    private Boolean isVM = false;
    private Boolean isRec = false;
    private final ArrayList<String> filterGroup = null;


    /**
     * Built with this activity in onCreate. Its finds list holds the references that are handed to
     * the mass update screen and that decide whether the mass change item is visible.
     */
    private UsageFinder finder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Returns right after the base setup when the restart flag is set, leaving the views and
        // finder unset.
        if(RestarterActivity.restart)
            return;

        setContentView(R.layout.activity_routing_matches);
        setTitle("Find Usage");

        menuID = R.menu.routing_matches;
        contextMenuID = R.menu.routing_matches_context;
        createListView(R.id.listMain);

        // Created before the prerequisites are loaded, because prerequisitesMet calls search on it
        // as soon as they finish.
        finder = new UsageFinder(this);


        activityName = getIntent().getStringExtra("activityName");
        routingType = getIntent().getStringExtra("RoutingType");
        routingName = getIntent().getStringExtra("RoutingName");
        routingCode = getIntent().getStringExtra("RoutingCode");
        // The field starts at -1, but it becomes 0 whenever the intent has no RoutingID extra.
        // That is the case when the string-ID form of launchFinder started this screen.
        routingID = getIntent().getIntExtra("RoutingID", 0);
        if(getIntent().hasExtra("RoutingIDName"))
            routingIDName = getIntent().getStringExtra("RoutingIDName");


        textRoutingType = (TextView)findViewById(R.id.textRoutingType);
        textRoutingName = (TextView)findViewById(R.id.textRoutingName);
        textNoMatch =(TextView)findViewById(R.id.textNoMatches);

        textRoutingType.setText(routingType);
        textRoutingName.setText(routingName);
        isVM = routingType.equals("Voicemail");
        isRec = routingType.equals("Recording");

        // When the daily limit blocks the lookup, nothing is loaded and no spinner is shown; the
        // limit dialog closes the activity instead. Otherwise the eleven collections are cleared
        // and reloaded, and prerequisitesMet runs when they finish.
        if(checkLimit(this)) {
            PrerequisitesTask tasks = new PrerequisitesTask(this);
            tasks.add(SystemTypes.getInstance().dids.clear(false));
            tasks.add(SystemTypes.getInstance().subAccounts.clear(false));
            tasks.add(SystemTypes.getInstance().callAccounts.clear(false));
            tasks.add(SystemTypes.getInstance().filters.clear(false));
            tasks.add(SystemTypes.getInstance().ringGroups.clear(false));
            tasks.add(SystemTypes.getInstance().queues.clear(false));
            tasks.add(SystemTypes.getInstance().ivrs.clear(false));
            tasks.add(SystemTypes.getInstance().conditions.clear(false));
            tasks.add(SystemTypes.getInstance().huntings.clear(false));
            tasks.add(SystemTypes.getInstance().participants.clear(false));
            tasks.add(SystemTypes.getInstance().conferences.clear(false));

            tasks.execute();
            busy.showSpinner(true);
        }

    }

    @Override
    public BaseAdapter createAdapter(int id) {
        // The adapter reads the shared list, which prerequisitesMet clears and refills through the
        // finder.
        return new MainScreenAdapter(this, list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Also called after each search, because the menu may be built before or after the search
        // finishes. Whichever happens last sets the visibility of the mass change item.
        showMassEdit();
        return result;
    }

    private void showMassEdit(){
        if(optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_mass_change);
            if (item != null)
                item.setVisible(finder.finds.size() > 0);
        }
    }

    @Override
    public void prerequisitesMet(boolean success) {
        list.clear();

        // After this search, the list size decides whether the list or the no-match text is shown,
        // and finder.finds decides the visibility of the mass change item.
        finder.search(routingType, routingName, routingCode, routingIDName, routingID );

        showMassEdit();
        listAdapter.notifyDataSetChanged();

        if(list.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            textNoMatch.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            textNoMatch.setVisibility(View.VISIBLE);
        }

        busy.showSpinner(false);

    }

    // The free version allows a limited number of lookups per day
    public boolean checkLimit(Context context){
        boolean result = true;

        if(!Values.ver.equals(Values.vrr)) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(OS.appContext);
            String today = Converters.convertDateToString("yyyyMMdd", new Date());
            String key = "lastFindDate";
            // If no date is stored yet, the stored date reads as today, so the call takes the
            // same-day branch.
            final String lastDay = prefs.getString(key, today);

            final int max = 3;
            if(!lastDay.equals(today))
            {
                Alerts.ok(Msg.format("The FREE version of the app allows for a " +
                        "maximum of " + max + " usage lookups/Gray-out Orphans per day. You have %0 left, including this one.", max ), "Usage Limit Warning", context);
                prefs.edit().putString(key, today)
                        .putInt("totalFinds", 1)
                        .apply();
            }else{

                int total = prefs.getInt("totalFinds", 0);
                if(total < max) {
                    int left = max-total;
                    if(left < 0)
                        left = 0;
                    Alerts.ok(Msg.format("The FREE version of the app allows for a " +
                            "maximum of " + max + " usage lookups/Gray-out Orphans per day. You have %0 left, including this one.", left), "Usage Limit Warning", context);
                    prefs.edit().putInt("totalFinds", total + 1)
                            .apply();
                }else{
                    // The OK button's listener is replaced so that closing the dialog also
                    // finishes this activity, because there is nothing to show without a lookup.
                    AlertDialog ad = Alerts.ok(
                            "The FREE version of the app allows for a " +
                            "maximum of " + max + " usage lookups/Gray-out Orphans per day and you have exceeded that. " +
                                    "Try again after midnight", "Usage Limit Reached", context);
                    ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    result = false;
                }

            }
        }


        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(item.getItemId() == R.id.action_help){
            HashMap<String, String> params = new HashMap<>(1);
            params.put("page", "FindUsages.htm");
            // The help page name goes to WebViewActivity as its "page" parameter. The item still
            // falls through to super afterwards.
            launchActivity(WebViewActivity.class, params, 1343);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void executeMenu(int id, int index, boolean onContext, MenuItem item) {
        switch(id) {

            // A plain tap follows the stored TapUsageFunction preference. The two context items
            // force the editor (true) or a usage search (false), whatever the preference says.
            case R.id.action_edit:
                processEdit(index, false, false);
                break;

            case R.id.action_context_editor:
                processEdit(index, true, true);
                break;

            case R.id.action_context_usages:
                processEdit(index, true, false);
                break;

            case R.id.action_usage_editor:
                // These two items only switch and save the default tap behaviour; no row is
                // opened.
                setTap(true);
                break;

            case R.id.action_usage_find:
                setTap(false);
                break;

            case R.id.action_mass_change:
                // editType becomes "Mass", so the single-object saveChanges() and popStack()
                // branches do nothing for this round trip. The current target is sent twice, once
                // joined with its numeric ID and once with its string ID, for example "queue:12"
                // and "queue:" followed by the string ID.
                editType = "Mass";
                Intent intent = new Intent(getApplicationContext(), MassUpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putStringArrayListExtra("elements", finder.finds);
                intent.putExtra("current", routingCode + ":" + routingID);
                intent.putExtra("current2", routingCode + ":" + routingIDName);
                startActivityForResult(intent, 1343);
                OS.enterAnimation(this);
                break;
        }
    }

    /**
     * Saves the tap preference read by processEdit and keeps the two checkable menu items in step,
     * one checked and the other not. optionsMenu must already exist when this runs.
     */
    private void setTap(Boolean func){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(OS.appContext);
        prefs.edit().putBoolean("TapUsageFunction", func).apply();

        optionsMenu.findItem(R.id.action_usage_editor).setChecked(func);
        optionsMenu.findItem(R.id.action_usage_find).setChecked(!func);
    }

    /**
     * Column 4 of a row holds the object type code and column 5 its ID. The ID is parsed twice: as
     * a long for DIDs and as an int for the other lookups. An ID such as "12345678901" fits the
     * long, but Integer.parseInt throws on it, which leaves intID at 0.
     */
    private void processEdit(int index, boolean context, boolean isEditor ){
        if(index < list.size() && list.get(index).size() > 4) {
            String code = list.get(index).get(4);
            long objectID = Long.parseLong(list.get(index).get(5));
            int intID = 0;
            try {
                intID = Integer.parseInt(list.get(index).get(5));
            } catch (Exception ex) {}

            // Stored so that saveChanges() and popStack() can later act on the stack of the editor
            // opened here.
            editType = code;
            // The preference defaults to true, so a tap opens the editor unless the user chose the
            // usage search.
            Boolean func = PreferenceManager.getDefaultSharedPreferences(OS.appContext)
                    .getBoolean("TapUsageFunction", true);

            if(context)
                func = isEditor;

            if (code.equalsIgnoreCase("did")) {
                // DIDs have no usage search, so that choice turns into a confirmation that offers
                // the editor instead. The positive button's listener is replaced, so the listener
                // must dismiss the dialog itself.
                if(!func) {
                    final AlertDialog dialog =Alerts.okCancel(
                            "DIDs can't be referenced in other objects. Do you wish to go the editor?",
                            "DID", this, null, null);

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DIDActivity.stack.push(SystemTypes.getInstance().dids.getByLongID(objectID));
                            launchActivity(DIDEditorActivity.class);
                            dialog.dismiss();
                        }
                    });
                }else{
                    DIDActivity.stack.push(SystemTypes.getInstance().dids.getByLongID(objectID));
                    launchActivity(DIDEditorActivity.class);
                }
            } else if (code.equalsIgnoreCase("filter")) {
                Filter filter = (Filter) SystemTypes.getInstance().filters.getObjectByID(intID);
                if(func) {
                    FilterActivity.stack.push(filter);
                    launchActivity(FilterEditorActivity.class);
                }else{
                    // A filter that belongs to a group is searched by the IDs of all group members
                    // joined into one string ID. For example, members 4, 7 and 9 give
                    // "Filters:4;7;9". A filter without a group is searched by its own numeric ID.
                    ArrayList<Filter> group = filter.getGroup();
                    if(group == null) {
                        launchFinder(filter.name, "Filter", "filter", filter.id);
                    }else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Filters:");
                        for (int i = 0; i < group.size(); i++) {
                            sb.append(group.get(i).id);
                            if(i < group.size()-1)
                                sb.append(";");
                        }
                        launchFinder(filter.name, "Filter", "filter", sb.toString());
                    }
                }
            } else if (code.equalsIgnoreCase("account")) {
                SubAccount account = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByID(intID);
                if(func) {
                    SubAccountActivity.stack.push(account);
                    launchActivity(SubAccountEditorActivity.class);
                }else{

                    // Sub-accounts are searched by their name as a string ID, while the screen
                    // title shows their display name.
                    launchFinder(account.getDisplayName(true), "Sub-Account", "account", account.name);
                }
            } else if (code.equalsIgnoreCase("grp")) {
                RingGroup grp = (RingGroup) SystemTypes.getInstance().ringGroups.getObjectByID(intID);
                if(func)
                {
                    RingGroupActivity.stack.push(grp);
                    launchActivity(RingGroupEditorActivity.class);
                }else{
                    launchFinder(grp.name, "Ring Group", "grp", grp.id);
                }
            }else if (code.equalsIgnoreCase("queue")) {
                Queue queue = (Queue) SystemTypes.getInstance().queues.getObjectByID(intID);
                if(func)
                {
                    QueueActivity.stack.push(queue);
                    launchActivity(QueueEditorActivity.class);
                }else{
                    launchFinder(queue.name, "Queue", "queue", queue.id);
                }
            }else if (code.equalsIgnoreCase("ivr")) {
                IVR ivr = (IVR) SystemTypes.getInstance().ivrs.getObjectByID(intID);
                if(func)
                {
                    IVRActivity.stack.push(SystemTypes.getInstance().ivrs.getObjectByID(intID) );
                    launchActivity(IVREditorActivity.class);
                }else{
                    launchFinder(ivr.name, "IVR", "ivr", ivr.id);
                }
            }else if (code.equalsIgnoreCase("tc")) {
                TimeCondition tc = (TimeCondition) SystemTypes.getInstance().conditions.getObjectByID(intID);
                if(func)
                {

                    TimeConditionActivity.stack.push(tc);
                    launchActivity(TimeConditionEditorActivity.class);
                }else{
                    launchFinder(tc.name, "Time Condition", "tc", tc.id);
                }
            }else if (code.equalsIgnoreCase("ch")) {
                Hunting hunting = (Hunting) SystemTypes.getInstance().huntings.getObjectByID(intID);
                if(func) {
                    HuntingActivity.stack.push(SystemTypes.getInstance().huntings.getObjectByID(intID));
                    launchActivity(HuntingEditorActivity.class);
                }else{
                    launchFinder(hunting.name, "Call Hunting", "ch", hunting.id);
                }
            }else if (code.equalsIgnoreCase("part")) {
                Participant part = (Participant) SystemTypes.getInstance().participants.getObjectByID(intID);
                if(func) {
                    ParticipantActivity.stack.push(SystemTypes.getInstance().participants.getObjectByID(intID));
                    launchActivity(ParticipantEditorActivity.class);
                }else{
                    launchFinder(part.name, "Member Profile", "part", part.id);
                }
            }else if (code.equalsIgnoreCase("cfb")) {
                Conference cfb = (Conference) SystemTypes.getInstance().conferences.getObjectByID(intID);
                if(func) {
                    ConferenceActivity.stack.push(cfb);
                    launchActivity(ConferenceEditorActivity.class);
                }else{
                    launchFinder(cfb.name, "Conference", "cfb", cfb.id);
                }
            }else if (code.equalsIgnoreCase("vm")) {
                Voicemail vm = (Voicemail) SystemTypes.getInstance().voicemails.getObjectByID(intID);
                if(func) {
                    VoicemailActivity.stack.push(vm);
                    launchActivity(VoicemailEditorActivity.class);
                }else{
                    launchFinder(vm.name, "Voicemail", "vm", vm.id);
                }
            }else if (code.equalsIgnoreCase("fwd")) {
                Forward fwd = (Forward) SystemTypes.getInstance().forwards.getObjectByID(intID);
                if(func) {
                    ForwardActivity.stack.push(fwd);
                    launchActivity(ForwardEditorActivity.class);
                }else{
                    launchFinder(fwd.name, "Call Forward", "fwd", fwd.id);
                }
            }else if (code.equalsIgnoreCase("cb")) {
                com.belsatec.voipconsole.Callback cb = (com.belsatec.voipconsole.Callback) SystemTypes.getInstance().callbacks.getObjectByID(intID);
                if(func) {
                    CallbackActivity.stack.push(cb);
                    launchActivity(CallbackEditorActivity.class);
                }else{
                    launchFinder(cb.name, "Callback", "cb", cb.id);
                }
            }else if (code.equalsIgnoreCase("recording")) {
                Recording rec = (Recording) SystemTypes.getInstance().recordings.getObjectByID(intID);
                if(func) {
                    RecordingActivity.stack.push(rec);
                    launchActivity(RecordingEditorActivity.class);
                }else{
                    launchFinder(rec.name, "Recording", "rec", rec.id);
                }
            }else if (code.equalsIgnoreCase("action")) {
                // Filter actions are looked up by unique ID and have no usage search, so this
                // works like the DID branch: a confirmation leads to the editor. next copies intID
                // as a final value for the click listener.
                if(!func) {
                    final AlertDialog dialog =Alerts.okCancel(
                            "Filter Actions can't be referenced in other objects. Do you wish to go the editor?",
                            "Filet Action", this, null, null);

                    final int next = intID;
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FilterActionActivity.stack.push(SystemTypes.getInstance().actions.getObjectByUniqueID(next));
                            launchActivity(FilterActionEditorActivity.class);
                            dialog.dismiss();
                        }
                    });
                }else{
                    FilterActionActivity.stack.push(SystemTypes.getInstance().actions.getObjectByUniqueID(intID));
                    launchActivity(FilterActionEditorActivity.class);
                }
            }else if (code.equalsIgnoreCase("part")) {
                Participant part = (Participant) SystemTypes.getInstance().participants.getObjectByID(intID);
                if(func) {
                    ParticipantActivity.stack.push(part);
                    launchActivity(ParticipantEditorActivity.class);
                }else{
                    launchFinder(part.name, "Member Profile", "part", part.id);
                }
            }else if (code.equalsIgnoreCase("parking")) {
                Parking parking = (Parking) SystemTypes.getInstance().parkings.getObjectByID(intID);
                if(func) {
                    ParkingActivity.stack.push(parking);
                    launchActivity(ParkingEditorActivity.class);
                }else{
                    launchFinder(parking.name, "Parking", "parking", parking.id);
                }
            }else if (code.equalsIgnoreCase("cli")) {
                Client item = (Client) SystemTypes.getInstance().clients.getObjectByID(intID);
                if(func) {
                    ClientActivity.stack.push(item);
                    launchActivity(ClientEditorActivity.class);
                }else{
                    launchFinder(item.getName(), "Client", "client", item.id);
                }
            }else if (code.equalsIgnoreCase("seq")) {
                Sequence item = (Sequence) SystemTypes.getInstance().sequences.getObjectByID(intID);
                if(func) {
                    SequenceActivity.stack.push(item);
                    launchActivity(SequenceEditorActivity.class);
                }else{
                    launchFinder(item.name, "Sequence", "seq", item.id);
                }
            }else if (code.equalsIgnoreCase("pb")) {
                Phonebook item = (Phonebook) SystemTypes.getInstance().phonebook.getObjectByID(intID);
                if(func) {
                    // Phonebooks are handed over through currentPhonebook rather than a stack.
                    // With the usage search chosen, a phonebook row does nothing.
                    PhonebookActivity.currentPhonebook = item;
                    launchActivity(PhonebookEditorActivity.class);
                }
            }
        }

    }

    /**
     * Starts a new instance of this screen for an object identified by a string ID. The new screen
     * reads it as RoutingIDName, and its RoutingID falls back to 0. activityName is passed on so
     * that later saves can find the screens that share the same origin.
     */
    protected void launchFinder(String name, String type, String code, String ID){
        Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), RoutingMatchesActivity.class);
        intent.putExtra("activityName", activityName);
        intent.putExtra("RoutingType",type );
        intent.putExtra("RoutingName", name);
        intent.putExtra("RoutingCode", code);
        intent.putExtra("RoutingIDName", ID);

        startActivity(intent);
        OS.enterAnimation(this);
    }

    /**
     * The same as above for numeric IDs, which go in RoutingID and leave RoutingIDName empty.
     */
    protected void launchFinder(String name, String type, String code, int ID){
        Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), RoutingMatchesActivity.class);
        intent.putExtra("activityName", activityName);
        intent.putExtra("RoutingType",type );
        intent.putExtra("RoutingName", name);
        intent.putExtra("RoutingCode", code);
        intent.putExtra("RoutingID", ID);

        startActivity(intent);
        OS.enterAnimation(this);
    }

    @Override
    protected void saveChanges(Intent intent) {
        ArrayList<String> items = intent.getStringArrayListExtra("elements");
        ArrayList<ObjectBase> changes = new ArrayList<ObjectBase>();

        String oldRouting = intent.getStringExtra("oldRoute");
        String newRouting = intent.getStringExtra("newRoute");
        String oldRoutingID = intent.getStringExtra("oldRouteID");
        String newRoutingID = intent.getStringExtra("newRouteID");

        MassMove move = SystemTypes.getInstance().moveStack.newMove(
                oldRouting, oldRoutingID, newRouting, newRoutingID);

        for(int index = 0; index < items.size(); index++) {
            ObjectBase match = SystemTypes.getInstance().types.findObjectByRouting(items.get(index));
            if (match != null) {
                if(match.getClass() == Client.class ){
                    if(match.anyValidRoutingChanges( oldRoutingID, newRoutingID)) {
                        match.updateRouting(oldRoutingID, newRoutingID);
                        changes.add(match);
                        move.addMember(match, oldRoutingID, newRoutingID);
                    }
                }else {
                    if (match.anyValidRoutingChanges(oldRouting, newRouting)) {
                        match.updateRouting(oldRouting, newRouting);
                        changes.add(match);
                        move.addMember(match, oldRouting, newRouting);
                    }
                }
            }
        }

        // Each changed object gets a save task linked to one MultipleRequests. The first task is
        // created with the index-0 flag set. All tasks run together in executeSaveTasks.
        MultipleRequests multi = new MultipleRequests(this);
        for(int index = 0; index < changes.size(); index++){
            RequestTask task =
                    multi.getSaveTask(changes.get(index).writeString, index == 0, changes.get(index));
            task.multiTask = multi;
            changes.get(index).saveToServerFromMassChange(this, false, task, false, multi);
        }
        // The undo option appears before the saves run, even when no object changed.
        MainActivity.getInstance().drawer.showUndo(true);
        multi.executeSaveTasks();

    }

    @Override
    public void singleTaskSuccess(JSONObject response, RequestTask request, boolean finalTask){

        // Only the final save of the batch refreshes screens. Open screens are walked from the
        // newest down, with the editor name reduced to its list screen, for example
        // "QueueEditorActivity" to "QueueActivity".
        if(finalTask) {
            // Clears this screen's rows. If this instance is among the open screens with the same
            // activityName, prerequisitesMet below rebuilds them.
            list.clear();

            String editor = activityName.replace("Editor", "");
            for (int index = OS.contexts.size() - 1 ; index >= 0; index--) {
                Context ctx = OS.contexts.get(index);

                // The walk stops at the newest list screen that matches, so older copies of that
                // screen are not rescanned. Result screens newer than it have been refreshed by
                // then.
                if (ctx.getClass().getSimpleName().equals(editor)) {
                     ((ViewActivity) ctx).rescanOrphans();
                     return;
                }else if(ctx.getClass().getSimpleName().equals("RoutingMatchesActivity")){
                    // Only result screens opened from the same origin run their search again. This
                    // reuses the collections already loaded, without a new prerequisite load.
                    if(((RoutingMatchesActivity)ctx).activityName.equals(activityName)){
                        ((RoutingMatchesActivity)ctx).prerequisitesMet(true);
                    }
                }
            }
        }

    }

    @Override
    protected void saveChanges() {
        if(editType == "did"){
            DIDActivity.saveChangesStatic(this);
        }else if(editType == "filter"){
            FilterActivity.saveChangesStatic(this);
        }else if(editType == "account"){
            SubAccountActivity.saveChangesStatic(this);
        }else if(editType == "grp"){
            RingGroupActivity.saveChangesStatic(this);
        }else if(editType == "queue"){
           QueueActivity.saveChangesStatic(this);
        }else if(editType == "ivr"){
            IVRActivity.saveChangesStatic(this);
        }else if(editType == "tc"){
           TimeConditionActivity.saveChangesStatic(this);
        }else if(editType == "ch"){
            HuntingActivity.saveChangesStatic(this);
        }else if(editType == "part"){
           ParticipantActivity.saveChangesStatic(this);
        }else if(editType == "cfb"){
           ConferenceActivity.saveChangesStatic(this);
        }else if(editType == "vm"){
            VoicemailActivity.saveChangesStatic(this);
        }else if(editType == "fwd"){
            ForwardActivity.saveChangesStatic(this);
        }else if(editType == "cb"){
            CallbackActivity.saveChangesStatic(this);
        }else if(editType == "recording"){
            RecordingActivity.saveChangesStatic(this);
        }else if(editType == "action"){
            FilterActionActivity.saveChangesStatic(this);
        }
    }

    @Override
    protected void popStack(){
        if(editType == "did"){
            DIDActivity.stack.pop();
        }else if(editType == "filter"){
            FilterActivity.stack.pop();
        }else if(editType == "account"){
            SubAccountActivity.stack.pop();
        }else if(editType == "grp"){
            RingGroupActivity.stack.pop();
        }else if(editType == "queue"){
            QueueActivity.stack.pop();
        }else if(editType == "ivr"){
            IVRActivity.stack.pop();
        }else if(editType == "tc"){
            TimeConditionActivity.stack.pop();
        }else if(editType == "ch"){
            HuntingActivity.stack.pop();
        }else if(editType == "part"){
            ParticipantActivity.stack.pop();
        }else if(editType == "cfb"){
            ConferenceActivity.stack.pop();
        }else if(editType == "vm"){
            VoicemailActivity.stack.pop();
        }else if(editType == "fwd"){
            ForwardActivity.stack.pop();
        }else if(editType == "cb"){
            CallbackActivity.stack.pop();
        }else if(editType == "recording"){
            RecordingActivity.stack.pop();
        }else if(editType == "action"){
            FilterActionActivity.stack.pop();
        }
    }

    @Override
    public void saveSucceeded(JSONObject newObject){
        // The stack is popped before the base handling runs, so the editor's object is off the
        // stack by then.
        popStack();
        super.saveSucceeded(newObject);
    }

    @Override
    protected String getContextName(int contextID){
        return "Choose Action";
    }
}
