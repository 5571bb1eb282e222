/*
 * Lists the main account and each included sub account with its VoIP registration state, and lets
 * the user re-check registration, view details, edit a sub account, or toggle whether it shows on
 * the home screen. Each row in list holds three strings: display name, status text, and a "1" or
 * "" show-on-home marker. accounts holds each row's account key at the same index, and
 * regs/revRegs map registration objects to row indexes and back. fillList rebuilds all four
 * together so they stay aligned. requestSucceeded and requestFailed use regs to find the row whose
 * status text to update.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class AllConnectionsActivity extends ViewActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no live instance exists.
     */
    static public AllConnectionsActivity instance = null;

    /**
     * Registration to row index; only rows that have a registration get entries, and revRegs below
     * is the exact inverse.
     */
    private final HashMap<RegistrationStatus, Integer> regs = new HashMap<RegistrationStatus, Integer>();
    private final HashMap<Integer, RegistrationStatus> revRegs = new HashMap<Integer, RegistrationStatus>();
    /**
     * Same index as list; the entry is null when the main account key could not be read.
     */
    private final ArrayList<String> accounts = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // During a restart, setup stops here with no layout, list or listeners.
        if (RestarterActivity.restart) {
            return;
        }

        instance = this;

        this.setContentView(R.layout.activity_item_list);

        collection = SystemTypes.getInstance().callbacks;
        menuID = R.menu.voip_connections;
        errorName = "All VoIP Connections";

        // Subscribes to registration updates; onDestroy removes this listener.
        SystemTypes.getInstance().registrations.addListener(this);

        super.createListView(R.id.listServers);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                itemClicked(view, position);
            }
        });

        this.setTitle("All VoIP Connections");

        fillList();
    }

    /**
     * Clears and rebuilds every row; it briefly changes the shared sub account sort order for
     * display and restores it afterwards.
     */
    private void fillList() {
        list.clear();
        accounts.clear();
        regs.clear();
        revRegs.clear();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SubAccountCollection subAccounts = SystemTypes.getInstance().subAccounts;
        int orgSort = subAccounts.getSortOrder();
        // Preference "3" or "4" selects sort order 2, "0" selects 1, and any other value selects
        // 0.
        String listOption = settings.getString("listOptionsConnection", "0");
        boolean neverLimit = listOption.equals("0");
        boolean defaultLimit = listOption.equals("3");
        defaultLimit = defaultLimit || listOption.equals("4");
        if (defaultLimit) {
            subAccounts.setSortOrder(2);
        } else {
            if (neverLimit) {
                subAccounts.setSortOrder(1);
            } else {
                subAccounts.setSortOrder(0);
            }
        }
        subAccounts.sort();
        // Row 0 is always the main account (null sub), which is why editing is disabled for row 0.
        createEntry(null, neverLimit);
        for (int i = 0; i < subAccounts.size(); i++) {
            SubAccount sub = subAccounts.getSubAccount(i);
            // Excluded sub accounts get no row, so a row index is not a sub account index.
            if (SystemTypes.getInstance().includes.isIncluded(sub)) {
                createEntry(subAccounts.getSubAccount(i), neverLimit);
            }
        }
        // Restoring the original order keeps other users of the collection in their own ordering.
        subAccounts.setSortOrder(orgSort);
        subAccounts.sort();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        SystemTypes.getInstance().registrations.removeListener(this);
        instance = null;
        super.onDestroy();
    }

    /**
     * Adjusts the popup to the row: while a check is pending, Check is disabled; once a result
     * exists, it reads "Re-check" and Details is enabled. Rows with no registration keep the menu
     * defaults.
     */
    private void itemClicked(View view, final int row) {
        PopupMenu popup = new PopupMenu(AllConnectionsActivity.this, view);
        getMenuInflater().inflate(R.menu.connections_popup, popup.getMenu());
        if (revRegs.containsKey(row)) {
            MenuItem check = popup.getMenu().findItem(R.id.action_check);
            if (revRegs.get(row).pending) {
                check.setEnabled(false);
            } else {
                check.setTitle("Re-check");
                popup.getMenu().findItem(R.id.action_details).setEnabled(true);
            }
        }
        try {
            MenuItem item = popup.getMenu().findItem(R.id.action_show);
            // Without an account key, there is nothing to toggle on the home screen.
            if (accounts.get(row) == null) {
                item.setEnabled(false);
            } else {
                if (SystemTypes.getInstance().accountExtras.getShowOnHome(accounts.get(row))) {
                    item.setTitle("Remove from Home");
                }
            }
            MenuItem edit = popup.getMenu().findItem(R.id.action_edit);
            // Row 0 is the main account, which is not a sub account.
            edit.setEnabled(row > 0);
            // Sub account editing depends on the user's rights.
            int rights = SystemTypes.getInstance().rights.getRights(13);
            // Rights level 1 or less hides editing, 2 allows viewing only, and higher keeps the
            // menu's edit entry.
            if (rights <= 1) {
                edit.setVisible(false);
            } else if (rights == 2) {
                edit.setTitle("View Sub Account");
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    handleSelection(row, item);
                    return false;
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * row is the list row index, not an account id.
     */
    private void handleSelection(int row, MenuItem item) {
        // The account key for the row; it is null for the main account if its key was unavailable.
        final String sub = accounts.get(row);
        RegistrationStatus reg;
        switch (item.getItemId()) {
            case R.id.action_details:
                // Passes the row's registration and its display name (element 0).
                MainActivity.getInstance().showDetails(revRegs.get(row), list.get(row).get(0), AllConnectionsActivity.this);
                break;
            case R.id.action_check:
                reg = revRegs.get(row);
                // A row with no registration gets a new one, which is requested at once.
                if (reg == null) {
                    newRegistration(row);
                } else {
                    list.get(row).set(1, "[Checking]");
                    // Both activities are registered before reRead so each receives the result.
                    reg.addListener(MainActivity.getInstance());
                    reg.addListener(AllConnectionsActivity.this);
                    reg.reRead();
                }
                listAdapter.notifyDataSetChanged();
                // Redraws the home screen so it also shows the pending state.
                MainActivity.getInstance().redrawMainScreen(true);
                break;
            case R.id.action_edit:
                SubAccount subAccount = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByName(sub);
                if (subAccount != null) {
                    HashMap<String, String> params;
                    // The edited sub account goes on the shared stack; onActivityResult for
                    // request 4341 reads it back.
                    SubAccountActivity.stack.push(subAccount);
                    params = new HashMap<String, String>(1);
                    params.put("noToast", "1");
                    launchActivity(SubAccountEditorActivity.class, params, 4341);
                }
                break;
            case R.id.action_show:
                // Inverts the stored flag and persists it immediately.
                boolean val = !SystemTypes.getInstance().accountExtras.getShowOnHome(sub);

                SystemTypes.getInstance().accountExtras.setShowOnHome(sub, val);
                SystemTypes.getInstance().accountExtras.save();
                if (val) {
                    // Element 2 of the row is the show-on-home marker shown by the adapter.
                    list.get(row).set(2, "1");
                    reg = revRegs.get(row);
                    // Showing an account on home needs a registration, so one is started if the
                    // row lacks one.
                    if (reg == null) {
                        newRegistration(row);
                    }
                } else {
                    list.get(row).set(2, "");
                }
                listAdapter.notifyDataSetChanged();
                MainActivity.getInstance().redrawMainScreen(true);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        // 4341 is the request code used when launching the sub account editor.
        if (requestCode == 4341) {
            // Only a SAVECHANGES result saves the edited sub account. Any result of request 4341
            // rebuilds the list.
            if (resultCode == Values.SAVECHANGES) {
                // Reads the sub account pushed before the editor was launched.
                SubAccount s = SubAccountActivity.stack.peek();
                s.saveToServer(this, true, null, true);
            }
            fillList();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void saveSucceeded(JSONObject result) {
        SubAccountActivity.successfullySavedSub(result, this);
    }

    /**
     * Replaces the row's registration: the old mapping is dropped from both maps, a new
     * registration is created with both activities and requested, and both maps are then updated
     * so the result callback finds this row.
     */
    private void newRegistration(int row) {
        RegistrationStatus reg = revRegs.remove(row);
        regs.remove(reg);
        String sub = accounts.get(row);
        // Marks the row as checking before the request so the list shows progress.
        list.get(row).set(1, "[Checking]");
        SubAccount subAcct = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByName(sub);
        reg = SystemTypes.getInstance().registrations.newRegistration(subAcct, list.get(row).get(0), MainActivity.getInstance(), this);
        reg.request(true);
        regs.put(reg, row);
        revRegs.put(row, reg);
    }

    /**
     * Appends one row to list and accounts; status precedence is failure, then pending, then
     * registered, else "n/c". For example, failure and pending both true give "[Failure]".
     */
    private void createEntry(SubAccount sub, boolean loadRegs) {
        RegistrationStatus reg = SystemTypes.getInstance().registrations.getBySubAccount(sub);
        ArrayList<String> entry = new ArrayList<String>();
        String key;
        if (sub == null) {
            entry.add("Main Account");
            // The main account key, or "" when there is no main account.
            if (SystemTypes.getInstance().callAccounts.getMainAccount() != null) {
                key = SystemTypes.getInstance().callAccounts.getMainAccount().key;
            } else {
                key = "";
            }
        } else {
            entry.add(sub.getDisplayName());
            key = sub.name;
        }
        if (reg != null) {
            // list.size() is the index this row will get, because list.add runs last.
            regs.put(reg, list.size());
            revRegs.put(list.size(), reg);
            entry.add(reg.failure ? "[Failure]" : reg.pending ? "[Checking]" : reg.registered ? "Reg" : "n/c");
            if (SystemTypes.getInstance().accountExtras.getShowOnHome(key)) {
                entry.add("1");
            } else {
                entry.add("");
            }
        } else {
            // With no registration the row shows "---", no marker, and gets no map entries.
            entry.add("---");
            entry.add("");
        }
        if (sub != null) {
            accounts.add(sub.name);
        } else {
            try {
                // A null main account throws here, and the catch adds null so indexes still match.
                accounts.add(SystemTypes.getInstance().callAccounts.getMainAccount().key);
            } catch (Exception ignore) {
                // Keep accounts aligned with the list rows.
                accounts.add(null);
            }
        }
        list.add(entry);
    }

    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        // The adapter renders the three-string rows held in list.
        return new ConnectionAdapter(this, list);
    }

    @Override
    public void requestSucceeded(CollectionBase collection) {
        // An exact class check; results from other collections this activity listens to are left
        // alone.
        if (collection.getClass() == RegistrationStatus.class) {
            RegistrationStatus reg = (RegistrationStatus) collection;

            // Registrations with no current row, such as ones from before a rebuild, are ignored.
            if (regs.containsKey(reg)) {
                int row = regs.get(reg);
                if (reg.registered) {
                    list.get(row).set(1, "Reg");
                } else {
                    list.get(row).set(1, "n/c");
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void requestFailed(CollectionBase collection, String message, String requestString) {
        if (collection.getClass() == RegistrationStatus.class) {
            RegistrationStatus reg = (RegistrationStatus) collection;

            if (regs.containsKey(reg)) {
                int row = regs.get(reg);
                list.get(row).set(1, "[Failed]");
                listAdapter.notifyDataSetChanged();
            }
        }
        // The base class still runs its default failure handling.
        super.requestFailed(collection, message, requestString);
    }

    @Override
    public void executeMenu(int itemId, int position, boolean isContext, MenuItem item) {
        switch (itemId) {
            // Re-checks every row that has a registration; rows without one are left alone.
            case R.id.action_refresh:
                Collection<RegistrationStatus> regColl = revRegs.values();
                for (RegistrationStatus s : regColl) {
                    int rowID = regs.get(s);
                    if (s == null) {
                        newRegistration(rowID);
                    } else {
                        list.get(rowID).set(1, "[Checking]");
                        s.addListener(MainActivity.getInstance());
                        s.addListener(this);
                        s.reRead();
                    }
                }
                listAdapter.notifyDataSetChanged();
                MainActivity.getInstance().redrawMainScreen(true);
                break;
            case R.id.action_help:
                HashMap<String, String> params = new HashMap<String, String>(1);
                params.put("page", "VoipConnections.htm");
                launchActivity(WebViewActivity.class, params);
                break;
        }
        // The base menu handling always runs after the local handling.
        super.executeMenu(itemId, position, isContext, item);
    }
}
