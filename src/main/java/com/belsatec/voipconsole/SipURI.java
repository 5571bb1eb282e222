/*
 * Holds one SIP URI entry (an id, its description kept as name, and its uri as address), built
 * from switch JSON or empty, and writes it back through a setSIPURI save task. compareTo orders
 * entries by name or address according to the collection's sortOrder.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class SipURI extends ObjectBase {

    public String address = "";

    public SipURI(JSONObject jsonObject){
        // Called first so the element labels are set even if parsing below throws.
        init();
        // A missing key throws and stops parsing; fields not yet read keep their defaults.
        try {
            id = getInt(jsonObject, "sipuri", 0);
            name = jsonObject.getString("description");
            address = jsonObject.getString("uri");
        } catch (JSONException ex) {
        }

    }

    /**
     * Create an empty SIP URI.
     */
    public SipURI() {
        init();
    }

    /**
     * Set up the values common to every SIP URI.
     */
    private void init() {
        elementName = "Sip URI";
        shortForm = "sip";
        writeString = "setSIPURI";
    }

    @Override
    public void saveToServer(ViewActivity activity, boolean incrementOutstanding, RequestTask newtask, boolean immediate) {
        if (newtask == null) newtask = activity.requests.getSaveTask("setSIPURI", incrementOutstanding, null);
        // A new URI has id 0, so no sipuri parameter is sent for it.
        if (id > 0) newtask.addParam("sipuri", id);
        newtask.addParam("description",name);
        newtask.addParam("uri",address);
        // Only execute the save tasks when asked to do it immediately.
        if (immediate) activity.requests.executeSaveTasks();
    }

    @Override
    public int compareTo(ObjectBase comparee) {
        SipURI other = (SipURI)comparee;
        int order = SystemTypes.getInstance().uris.sortOrder;
        // Orders -1 and 0 compare by name; any other value, such as 1 from the sort-by-address
        // menu, compares by address.
        switch(order){
            case -1:
            case 0:
                return name.compareTo(other.name);
        }
        return address.compareTo(other.address);
    }
}
