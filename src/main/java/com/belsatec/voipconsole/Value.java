package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class Value extends ObjectBase {

    /**
     * useKey picks a string key or an int id. An empty key name falls back to "value". On a JSON
     * error the trace is printed and the object may be left partly filled.
     */
    public Value(JSONObject jItem, boolean useKey, String key, boolean upperWords) {
        if (key.length() == 0) key = "value";

        try {
            if (useKey) this.key = jItem.getString(key);
            else this.id = getInt(jItem, key, 0);
            this.name = jItem.getString("description");
            if (upperWords) this.name = ValueCollection.getUpperWords(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Value(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
