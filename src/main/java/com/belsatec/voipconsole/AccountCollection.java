/*
 * Keeps the user's accounts in default SharedPreferences as a string set under "Accounts". Each
 * account is written with toString and rebuilt with the Account(String) constructor. The members
 * list and the idLookup map by id are updated together by add, remove and restore, each of which
 * then saves. nextID is kept one past the highest id seen, and accounts read back with id 0 get
 * fresh ids. backup and restore move the same strings through a JSON array.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCollection extends CollectionBase {
    private SharedPreferences prefs = null;
    /**
     * Starts at 1, so assigned ids begin at 1; getAccount(String) falls back to id 1.
     */
    private int nextID = 1;
    public boolean administrator = false;
    public Account currentAccount = null;

    public AccountCollection() {
        super("");
        useKey = true;
        load();
        // Null when the stored set exists but is empty; otherwise the first member.
        currentAccount = size() > 0 ? getAccount(0) : null;
    }

    public void add(Account account) {
        members.add(account);
        account.newAccount = false;
        idLookup.put(account.id, account);
        save();
    }

    /**
     * Removes by list position and returns the name, but leaves currentAccount unchanged even if
     * it was the removed account.
     */
    public String remove(int index) {
        ObjectBase account = members.remove(index);
        String name = account.name;
        idLookup.remove(account.id);
        save();
        return name;
    }

    public void load() {
        members.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        Set<String> set = prefs.getStringSet("Accounts", null);
        // A null set means nothing has been saved yet. In that case the else branch builds one
        // "Primary" account from the username and password preferences, without saving it or
        // entering it in idLookup.
        if (set != null) {
            Set<String> accounts = Collections.synchronizedSet(set);
            boolean write = false;
            // Set iteration order is unspecified, so member order after load may differ from save
            // order.
            for (Iterator<String> entry = accounts.iterator(); entry.hasNext(); ) {
                Account account = new Account(entry.next());
                members.add(account);
                // First pass finds the highest id. With ids 3, 0 and 5, nextID becomes 6; the
                // second pass gives the 0 account id 6 and leaves nextID at 7.
                if (account.id >= nextID) nextID = account.id + 1;
            }
            for (int i = 0; i < members.size(); i++) {
                Account account = getAccount(i);
                if (account.id == 0) {
                    account.id = nextID++;
                    write = true;
                }
                idLookup.put(account.id, account);
            }
            // Saves only when new ids were handed out, so they persist.
            if (write) save();
        } else {
            Account account = new Account(this, "Primary", prefs.getString("textOptionsUsername", ""), prefs.getString("textOptionsPassword", ""));
            members.add(account);
        }
    }

    public void save() {
        // Removes the old set in its own commit, then writes a freshly built HashSet instead of
        // altering the one preferences returned.
        prefs.edit().remove("Accounts").commit();
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> accounts = new HashSet<>();
        for (int i = 0; i < members.size(); i++) accounts.add(members.get(i).toString());
        editor.putStringSet("Accounts", accounts);
        // When there is no current account, picks the first one and copies its email and password
        // into the username and password preferences.
        if (currentAccount == null && size() > 0) {
            currentAccount = getAccount(0);
            editor.putString("textOptionsUsername", currentAccount.email);
            editor.putString("textOptionsPassword", currentAccount.password);
        }
        editor.commit();
    }

    /**
     * Writes the account whose name matches the "currentAccount" preference first and the rest
     * after it. A single account is written as is; no members gives an empty array.
     */
    public void backup(JSONObject backup) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        String currentName = prefs.getString("currentAccount", "");
        try {
            JSONArray array = new JSONArray();
            if (members.size() == 1) array.put(members.get(0).toString());
            else if (members.size() > 1) {
                for (int i = 0; i < members.size(); i++) {
                    if (((Account) members.get(i)).name.equals(currentName)) array.put(members.get(i).toString());
                }
                for (int i = 0; i < members.size(); i++) {
                    if (!((Account) members.get(i)).name.equals(currentName)) array.put(members.get(i).toString());
                }
            }
            backup.put("Accounts", array);
        } catch (JSONException e) {}
    }

    /**
     * Every entry is parsed before members are cleared, so a bad entry aborts with the old list
     * intact. Any exception is swallowed.
     */
    public void restore(JSONObject backup) {
        try {
            if (backup.has("Accounts")) {
                JSONArray array = backup.getJSONArray("Accounts");
                List<Account> restored = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    restored.add(new Account(array.getString(i)));
                }
                members.clear();
                idLookup.clear();
                for (Account account : restored) {
                    members.add(account);
                    // An id of 0 takes nextID, and nextID then rises past every restored id. It is
                    // not reset, so it continues from its earlier value.
                    if (account.id == 0) account.id = nextID++;
                    if (account.id >= nextID) nextID = account.id + 1;
                    idLookup.put(account.id, account);
                }
                save();
            }
        } catch (Exception e) {}
    }

    public int size() {
        return members.size();
    }

    public Account getAccount(int index) {
        return (Account) members.get(index);
    }

    /**
     * Matches the name case-insensitively, then falls back to id 1, then to the first member,
     * which fails if the list is empty.
     */
    public Account getAccount(String accountName) {
        for (int i = 0; i < members.size(); i++) {
            ObjectBase account = members.get(i);
            if (account.name.equalsIgnoreCase(accountName)) return getAccount(i);
        }
        for (int i = 0; i < members.size(); i++) {
            ObjectBase account = members.get(i);
            if (account.id == 1) return getAccount(i);
        }
        return getAccount(0);
    }

    public void sort() {
        // Uses the members' natural ordering.
        Collections.sort(members);
    }

    public void setCurrent(String accountName) {
        currentAccount = getAccount(accountName);
    }

    public String getFullName(String emailDestination) {
        if (currentAccount != null) return currentAccount.getFullName(emailDestination);
        return emailDestination;
    }

    /**
     * Sorting reorders members, so indexes used with getAccount(int) change after this call.
     */
    public String[] getNames(int include) {
        sort();
        return super.getNames(include);
    }

    /**
     * Compares ids rather than references, so a rebuilt copy of the current account still matches.
     */
    public boolean isCurrent(Account account) {
        if (currentAccount == null) return false;
        return account.id == currentAccount.id;
    }

    public static boolean isSameAccount(Account accountToCheck, Account baseAccount) {
        if (accountToCheck == null || baseAccount == null) return false;
        return accountToCheck.id == baseAccount.id;
    }

    /**
     * Returns the current value and then advances it, so each call hands out a distinct id.
     */
    public int getNextID() {
        return nextID++;
    }
}
