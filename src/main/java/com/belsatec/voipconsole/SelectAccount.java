/*
 * Shows a dialog that lists account names and reports the tapped account back to the calling
 * activity. The constructor builds the dialog, sorts the shared account collection, and fills the
 * list from it. A row click looks the account up again by name, cancels the dialog and calls
 * accountSelected with the caller's callback ID.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectAccount
{
    private AccountListener listener = null;
    private int callbackID = 0;

    public SelectAccount(Activity parent, boolean exclude, String title, int callbackID)
    {
        final ArrayList<ArrayList<String>> listAccounts;

        // The parent activity must implement AccountListener, or this cast throws
        // ClassCastException.
        this.listener = (AccountListener) parent;
        this.callbackID = callbackID;

        // An empty title falls back to a default.
        if (title.length() == 0)
            title = "Select Account";

        final AlertDialog dialog = Alerts.question("", title, parent, R.layout.popup_account, true, "", null, "Cancel", null, "", null);
        ListView listView = (ListView) dialog.findViewById(R.id.listSelectAccount);

        //create the adapter

        listAccounts = new ArrayList<>();
        // The adapter holds the same list object that the loop below fills, so
        // notifyDataSetChanged after the loop is what makes the rows appear.
        BaseAdapter adapter = new AccountSelectionAdapter(parent, listAccounts);

        // Set Background Color for Items
        if (!Values.blackTheme) {
            listView.setBackgroundColor(Values.backgroundColor);
        }

        listView.setAdapter(adapter);

        //add the items

        SystemTypes.getInstance().accounts.sort();

        for (int i = 0; i < SystemTypes.getInstance().accounts.size(); i++) {
            ArrayList<String> item;
            Account account = SystemTypes.getInstance().accounts.getAccount(i);

            // With exclude set, the account whose id matches the current account is left out. Each
            // row is a one-element list holding only the name.
            if (!exclude || account.id != SystemTypes.getInstance().accounts.currentAccount.id) {
                item = new ArrayList<>();
                item.add(account.name);
                listAccounts.add(item);
            }
        }

        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Account account;
                ArrayList<String> strings = listAccounts.get(i);

                // The account is found again by name rather than by position, because excluded
                // rows shift the positions relative to the collection.
                account = SystemTypes.getInstance().accounts.getAccount(strings.get(0));
                dialog.cancel();

                if (listener != null) {
                    listener.accountSelected(account, SelectAccount.this.callbackID);
                }
            }
        });
    }
}
