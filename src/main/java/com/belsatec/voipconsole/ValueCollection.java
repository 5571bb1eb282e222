/*
 * Holds Value items read from JSON or built from key and name pairs, applying optional word
 * capitalisation to names on every add path. useKey and keyString are handed to each JSON-built
 * Value and decide whether it is keyed by a string or an int id and which field holds it.
 */
package com.belsatec.voipconsole;

import android.preference.PreferenceManager;

import org.json.JSONObject;

public class ValueCollection extends CollectionBase {

    /**
     * When set, names pass through getUpperWords, e.g. "JOHN smith" becomes "John Smith".
     */
    private boolean upperWords = false;

    public ValueCollection(String key, boolean useKey) {
        super(key);
        this.useKey = useKey;
    }

    public ValueCollection(String key, boolean useKey, String custom_key) {
        super(key);
        this.useKey = useKey;
        this.keyString = custom_key;
    }

    public ValueCollection(String key, boolean useKey, String custom_key, boolean upperWords) {
        super(key);
        this.useKey = useKey;
        this.keyString = custom_key;
        this.upperWords = upperWords;
    }

    public ValueCollection(boolean useKey) {
        this.useKey = useKey;
    }

    @Override
    protected void addItem(JSONObject jItem) {
        // The member is added before super.addItem sees the same JSON item.
        addMember(new Value(jItem, this.useKey, this.keyString, this.upperWords));
        super.addItem(jItem);
    }

    @Override
    protected void addItem(String key, String name) {
        if (upperWords) name = getUpperWords(name);
        addMember(new Value(key, name));
    }

    public void insertItem(String key, String name, int i) {
        if (upperWords) name = getUpperWords(name);
        insertMember(new Value(key, name), i);
    }

    public Value getValue(int i) {
        return (Value) members.get(i);
    }

    /**
     * Returns the first member whose key has no underscore and is not "all" in any case, saving
     * that key under "mainAccount" with a synchronous commit; returns null and leaves the
     * preference unchanged when none qualifies.
     */
    public Value getMainAccount() {
        Value x;
        for (int i = 0; i < this.members.size(); i++)
            if (!members.get(i).key.contains("_") && !members.get(i).key.equalsIgnoreCase("all")) {
                x = (Value) members.get(i);
                PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putString("mainAccount", x.key).commit();
                return x;
            }
        return null;
    }

    /**
     * Splitting on single spaces yields empty pieces for repeated spaces, which are skipped, so "
     * aLICE   bOB" becomes "Alice Bob".
     */
    public static String getUpperWords(String words) {
        StringBuilder pbuilder = new StringBuilder();
        String[] list = words.split(" ");
        for (int i = 0; i < list.length; i++) {
            String name = list[i];
            if (!name.isEmpty()) {
                if (pbuilder.length() > 0) pbuilder.append(" ");
                pbuilder.append(name.substring(0, 1).toUpperCase());
                pbuilder.append(name.substring(1).toLowerCase());
            }
        }
        return pbuilder.toString();
    }

}
