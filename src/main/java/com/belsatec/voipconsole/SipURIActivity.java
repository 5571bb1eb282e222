package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class displays a list of the SIP URIs stored in the
 * switch.
 */
public class SipURIActivity extends ViewActivity implements PrerequisitesListener {

    /**
     * Shared with the editor activity and fragment. The top entry is the URI being edited: pushed
     * on add or edit and popped after a save, or after a save fails without returning to the
     * editor.
     */
    public static GenericStack<SipURI> stack = new GenericStack<SipURI>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restart the rest of the setup is skipped.
        if (restart) return;
        setContentView(R.layout.activity_item_list);
        collection = SystemTypes.getInstance().uris;
        // 27 is also passed to createFinder and disableWriteIfNeeded in the editor fragment, so
        // these values must stay in step.
        elementType = 27;
        menuID = R.menu.sip_uri;
        contextMenuID = R.menu.standard_context;
        errorName = "SipURI";
        createListView(R.id.listServers);
        setTitle("SipURIs");
        // Builds the list from whatever uris already holds.
        requestSucceeded(SystemTypes.getInstance().uris);
    }

    /**
     * Create and retrieve the adapter for the list.
     *
     * @return the adapter specific for the activity
     * @param rowLayout the layout for each row
     */
    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        return new ItemListAdapter(this, list);
    }

    /**
     * The entry editor wants us to save.  So launch the save process.
     */
    @Override
    protected void saveChanges() {
        // immediate is true, so the save tasks run at once.
        stack.peek().saveToServer(this, true, null, true);
    }

    /**
     * Find the usage of this item.
     *
     * @param usageItem which one we are searching
     */
    @Override
    public void findUsages(int usageItem) {
        passParams(SystemTypes.getInstance().uris.getSipURI(usageItem).name, "SIP URI", "sip", SystemTypes.getInstance().uris.getSipURI(usageItem).id);
    }

    /**
     * Check to see if we can delete the given SIP URI
     * row.
     *
     * @param position which SIP URI row to check
     * @return true if we can delete it.
     */
    @Override
    public boolean isDeleteAllowed(int position) {
        //noinspection ConstantConditions
        return checkIfUsed(position, "SIP URI", SystemTypes.getInstance().uris.getSipURI(position).name, "SIP URI", "sip", SystemTypes.getInstance().uris.getSipURI(position).id, "");
    }

    @Override
    public void findOrphans() {
        for (int count = 0; count < SystemTypes.getInstance().uris.size(); count++) {
            if (!passParamsBool(SystemTypes.getInstance().uris.getSipURI(count).name, "SIP URI", "sip", SystemTypes.getInstance().uris.getSipURI(count).id)) {
                setGray(count, true);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Called from save tasks when they are successful.
     *
     * @param jsonObject the object returned from the switch
     */
    @Override
    public void saveSucceeded(JSONObject jsonObject) {
        String verb = "Saved";
        //noinspection ConstantConditions
        int oldID = stack.peek().id;
        try {
            stack.peek().id = jsonObject.getInt("sipuri");
            if (oldID == 0) {
                verb = "Added";
                // Only new URIs are added. An edited URI is the object taken from the collection
                // by getSipURI, so it is already a member.
                SystemTypes.getInstance().uris.addMember(stack.peek());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showToast("SipURI Successfully " + verb);
        // New entries trigger a full reload; edits only rebuild the list from memory.
        if (oldID == 0) {
            // Have to make another request to see how this effects things.
            SystemTypes.getInstance().uris.requestFull(this);
        } else {
            requestSucceeded(SystemTypes.getInstance().uris);
        }
        // Popped after the result is handled so the stack top is still valid above.
        popStack();
    }

    @Override
    public void saveFailed(boolean returnToEditor) {
        if (returnToEditor) {
            // The stack is not popped here, so the reopened editor still finds the same URI on
            // top.
            reLaunchEditor(SipURIEditorActivity.class);
        } else {
            busy.showSpinner(true);
            SystemTypes.getInstance().uris.requestFull(this);
            popStack();
        }
    }

    /**
     * The SIP URIs have been retrieved, so rebuild the list.
     */
    @Override
    public void requestSucceeded(CollectionBase collection) {
        super.requestSucceeded(collection);
        // Sorting before building rows keeps row index equal to getSipURI(index), which edit,
        // delete and findUsages depend on.
        SystemTypes.getInstance().uris.sort();
        for (int count = 0; count < SystemTypes.getInstance().uris.size(); count++) {
            SipURI current = SystemTypes.getInstance().uris.getSipURI(count);
            ArrayList<String> listItem = new ArrayList<String>();
            listItem.add(current.name);
            listItem.add(current.address);
            list.add(listItem);
        }
        listAdapter.notifyDataSetChanged();
        busy.showSpinner(false);
        refreshOrphans();
    }

    /**
     * Execute normal menu items.  We inherit from the base class, so we
     * have a better chance of having commonality.
     *
     * @param id the menu item to select
     */
    @Override
    public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
        HashMap<String, String> params;
        switch (id) {
            case R.id.action_sort_by_name:
                // 0 sorts by name and 1 by address, matching SipURI.compareTo.
                setSortOrder(0);
                break;
            case R.id.action_sort_by_address:
                setSortOrder(1);
                break;
            case R.id.action_refresh:
                refreshSipURIs();
                break;
            case R.id.action_add:
                stack.push(new SipURI());
                params = new HashMap<String, String>();
                params.put("title", "Add SIP URI");
                launchActivity(SipURIEditorActivity.class, params);
                break;
            case R.id.action_edit:
                stack.push(SystemTypes.getInstance().uris.getSipURI(position));
                launchActivity(SipURIEditorActivity.class);
                break;
            default:
                break;
        }
        // The base handler runs for every item after the cases above.
        super.executeMenu(id, position, isContext, item);
    }

    @Override
    public void popStack() {
        stack.pop();
    }

    /**
     * Update the list of SIPURIs.
     */
    public void refreshSipURIs() {
        busy.showSpinner(true);
        SystemTypes.getInstance().uris.requestFull(this);
    }


    /**
     * The prerequisites have been met, begin the rest of the processing.
     *
     * @param success false if something horrible happened
     */
    @Override
    public void prerequisitesMet(boolean success) {
        SystemTypes.getInstance().getObject(SystemTypes.getInstance().uris, this);
    }

    @Override
    public String getDeleteName(int position) {
        int id = SystemTypes.getInstance().uris.getSipURI(position).id;
        PhonebookCollection book = SystemTypes.getInstance().phonebook;
        for (int count = 0; count < book.size(); count++) {
            Phonebook phone = book.getPhonebook(count);
            // Phonebook entries with a sipID of 0 or less do not refer to a URI.
            if (phone.sipID > 0) {
                if (phone.sipID == id) {
                    Alerts.ok("This SIP URI is used in the Phonebook", "Can't Delete SIP UIR", this);
                    // An empty name is returned after the alert when the URI is still in use.
                    return "";
                }
            }
        }
        SipURI uri = SystemTypes.getInstance().uris.getSipURI(position);
        return uri.name;
    }

    /**
     * Remove this item after checking to see if we are allowed.
     */
    @Override
    public void removeMember(int oneToRemove) {
        deleteByID("delSIPURI", "sipuri", SystemTypes.getInstance().uris.getSipURI(oneToRemove).id);
    }

    /**
     * We successfully deleted a member.  Fix up the server object tree.  Local delete
     * is to remove it and reflect the change to the screen.
     */
    @Override
    public void memberSuccessfullyDeleted() {
        // deleteIndex is the position chosen for removal.
        SystemTypes.getInstance().uris.delete(deleteIndex);
        showToast("SipURI Successfully Deleted");
        requestSucceeded(SystemTypes.getInstance().uris);
    }

}
