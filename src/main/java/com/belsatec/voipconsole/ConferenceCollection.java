package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * Audio conferences collection.
 */
public class ConferenceCollection extends CollectionBase {

    /**
     * Default Constructor.
     */
    public ConferenceCollection(){
        // Sort order 0 makes Conference.compareTo sort by name.
        super("getConference");
        sortOrder = 0;
    }

    /**
     * An item was successfully added.
     *
     * @param item The item added.
     */
    @Override
    protected void addItem(JSONObject item){
        // Each JSON item becomes a Conference and is added before the base class handles it.
        addMember(new Conference(item));
        super.addItem(item);
    }

    /**
     * Get one concrete object.
     *
     * @param position The position of the object.
     * @return The specified object.
     */
    public Conference getConference(int position){
        return (Conference) members.get(position);
    }

    /**
     * Add extra parameters if needed.
     */
    @Override
    public void addExtraParameters(){
        // This request needs no extra parameters.
        return;
    }

}
