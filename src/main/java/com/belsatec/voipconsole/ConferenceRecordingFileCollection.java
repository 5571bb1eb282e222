/*
 * Fetches one recording's data with the getConferenceRecordingFile request, sending both the
 * conference and recording IDs. Each returned item is wrapped as a ConferenceRecordingFile.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

/*-
 * Represents the collection that stores the data for one recording.
 */
public class ConferenceRecordingFileCollection extends CollectionBase
{
    public int confID;
    public int recordingID;

    public ConferenceRecordingFileCollection(int confID, int recordingID)
    {
        super("getConferenceRecordingFile");

        this.confID = confID;
        this.recordingID = recordingID;
    }

    @Override
    public void addExtraParameters()
    {
        addParam("conference", this.confID);
        addParam("recording", this.recordingID);
        // Both IDs are added before the base class adds its own parameters.
        super.addExtraParameters();
    }

    @Override
    protected void addItem(JSONObject item)
    {
        addMember(new ConferenceRecordingFile(item));
        super.addItem(item);
    }

    public ConferenceRecordingFile getFile()
    {
        // Returns the first member, so it must be called only after the request has added at least
        // one item.
        return ((ConferenceRecordingFile)members.get(0));
    }
}
