/*
 * Edit screen for AccountActivity.currentAccount. writePreferences copies its name, email and
 * password into the preference keys that AccountEditorFragment edits, and readPreferences copies
 * them back.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class AccountEditorActivity extends EditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips setup while restarting.
        if (restart) return;
        setTitle("Edit Account");
        typeName = "Account";
        createFragment(new AccountEditorFragment());
    }

    protected void writePreferences(SharedPreferences.Editor editor) {
        Account account = AccountActivity.currentAccount;
        editor.putString("textAccountName", account.name);
        editor.putString("textAccountEmail", account.email);
        editor.putString("textAccountPassword", account.password);
    }

    /**
     * Empty strings replace missing keys, so absent preferences blank the account fields.
     */
    protected void readPreferences(SharedPreferences prefs) {
        Account account = AccountActivity.currentAccount;
        account.name = prefs.getString("textAccountName", "");
        account.email = prefs.getString("textAccountEmail", "");
        account.password = prefs.getString("textAccountPassword", "");
    }
}
