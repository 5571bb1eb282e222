package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Collection of the SIP URIs.
 */
public class SipURICollection extends CollectionBase {

    public SipURICollection() {
        super("getSIPURIs");
    }

    @Override
    protected void addItem(JSONObject jsonSipURI) {
        addMember(new SipURI(jsonSipURI));
        super.addItem(jsonSipURI);
    }

    /**
     * Get a sipURI at a given position
     * @param which the one we want to get
     * @return the requested sipuri
     */
    public SipURI getSipURI(int which){
        return (SipURI)members.get(which);
    }

    /**
     * Get a version of our list of SIP URIs sorted by name.
     *
     * @return a sorted arrayList of the SIP URIs
     */
    public ArrayList<SipURI> getSortedArray() {
        // Sorting a separate list leaves the order of members unchanged, so row positions still
        // match.
        ArrayList<SipURI> unsorted = new ArrayList<SipURI>();
        for (int count = 0; count < size(); count++) {
            unsorted.add(getSipURI(count));
        }
        // compareTo reads sortOrder from the uris instance in SystemTypes. It is forced to 0 (by
        // name) for this sort, then the user's choice is restored.
        int oldOrder = sortOrder;
        sortOrder = 0;
        Collections.sort(unsorted);
        sortOrder = oldOrder;
        return unsorted;
    }

}
