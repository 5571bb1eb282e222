/*
 * Loads the recordings of one conference with the getConferenceRecordings request, adding the
 * conference ID as a parameter. Each returned JSON item becomes a ConferenceRecording member.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

/*-
 * Represents the collection of recordings for one conference.
 */
public class ConferenceRecordingCollection extends CollectionBase
{
    private int confID;

    public ConferenceRecordingCollection(int confID)
    {
        super("getConferenceRecordings");

        this.confID = confID;
        this.sortOrder = 0;
    }

    @Override
    public void addExtraParameters()
    {
        // The conference parameter is added before the base class adds its own.
        addParam("conference", this.confID);
        super.addExtraParameters();
    }

    @Override
    protected void addItem(JSONObject item)
    {
        addMember(new ConferenceRecording(item));
        super.addItem(item);
    }

    public ConferenceRecording getRecording(int index)
    {
        // addItem adds members as ConferenceRecording, so the cast matches.
        return ((ConferenceRecording)members.get(index));
    }
}
