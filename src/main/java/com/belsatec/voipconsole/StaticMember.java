package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to do processing for the static members of a queue
 */
public class StaticMember extends ObjectBase {

    public int queueNumber = 0;
    public int queueID     = 0;
    /**
     * Read at construction time, so subAccounts must already be loaded.
     */
    public String account  = SystemTypes.getInstance().subAccounts.getFirstName();
    public int    priority = 0;
    public boolean changed = false;


    /**
     * Create an empty struct
     */
    public StaticMember(int parent) {
        // parent is not used. A new member starts as changed so that it is saved.
        changed = true;
    }

    /**
     * Create a copy
     *
     * @param other the one to copy
     */
    public StaticMember(StaticMember other) {
        // A copy starts unchanged; copy does not carry over the flag.
        changed = false;
        copy(other);
    }

    public StaticMember(boolean prepMenu) {
        super(prepMenu);
        changed = false;
    }

    /**
     * Copy member by member.
     * @param other object to copy
     */
    public void copy(StaticMember other) {
        super.copy(other);
        queueNumber = other.queueNumber;
        queueID = other.queueID;
        account = other.account;
        priority = other.priority;
    }

    /**
     * Create this object from a JSON object.
     * @param json the JSON data from the server
     */
    public StaticMember(JSONObject json, int queue){
        changed = false;
        queueID = queue;
        try {
            id = getInt(json, "member", 0);
            name = json.getString("name");
            queueNumber = getInt(json, "queue_number", 0);
            account = json.getString("account");
            priority = getInt(json, "priority", 0);
            // Example: "x/100" splits into ["x", "100"] and keeps "100". "a/b/c" keeps only "b".
            String[] pieces = account.split("/");
            // If there are slashes, keep what follows the first slash.
            if (pieces.length > 1) {
                account = pieces[1].trim();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save this information back to the switch.
     * @param multi the multiple processor keeping track of our save tasks.
     */
    public void saveToServer(MultipleRequests multi) {
        // Members that are unchanged send nothing.
        if (! changed) return;
        // The task is only queued in multi; this method does not execute it.
        RequestTask task = multi.getSaveTask("setStaticMember", false, null);
        if (id > 0) task.addParam("member", id);
        task.addParam("member_name", name);
        task.addParam("account", account);
        task.addParam("queue", queueID);
        task.addParam("priority", priority);
    }

    /**
     * Set the name of this member
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
        changed = true;
    }

    /**
     * See if the account can be compressed based on what is in
     * the search system types.
     * @return a compressed version of our account to display in the list.
     */
    public String getAccountName() {
        String actual;
        int index = account.indexOf("/");
        // With no slash, indexOf gives -1 and the whole string is kept. Unlike the constructor,
        // everything after the first slash is kept, further slashes included.
        actual = account.substring(index + 1).trim();
        String found = SystemTypes.getInstance().callAccounts.find(actual);
        // An empty result from find means no match, so the raw account is shown.
        if (found.length() != 0) actual = found;
        return actual;
    }

    /**
     * Set the display of our account.
     * @param account what to show in switch.
     */
    public void setAccount(String account) {
        this.account = account;
        changed = true;
    }

    /**
     * Set the priority value.
     * @param val toSet
     */
    public void setPriority(int val) {
        priority = val;
        changed = true;
    }

}
