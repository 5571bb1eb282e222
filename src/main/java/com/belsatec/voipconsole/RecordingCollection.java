/*
 * Holds the Recording objects fetched by the "getRecordings" request, turning each JSON item into
 * a Recording before the base class handles it.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class RecordingCollection extends CollectionBase{
    public RecordingCollection(){
        super("getRecordings");
    }
    @Override
    protected void addItem(JSONObject json){
        addMember(new Recording(json));
        super.addItem(json);
    }
    public Recording getRecording(int ndx){
        // The cast holds because addItem only ever adds Recording instances.
        return (Recording) members.get(ndx);
    }
}
