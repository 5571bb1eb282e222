package com.belsatec.voipconsole;

import org.json.JSONObject;

/*-
 * Represents the call recordings of a date range. CallRecordingsLoader sets the range and fills
 * it, and each recording read is also kept as a link for the call log.
 */
public class CallRecordingCollection extends CollectionBase
{
    public CallRecordingCollection()
    {
        // The request name sent to the service for this collection.
        super("getCallRecordings");

        // CallRecording sorts newest first, and the recordings screen groups its rows by day in
        // that order, so the sort must always run.
        this.sortOrder = 0;
    }

    @Override
    protected void addItem(JSONObject item)
    {
        CallRecording recording = new CallRecording(item);
        addMember(recording);
        // Recordings seen here can then also be played from the call log.
        SystemTypes.getInstance().recLinks.addRec(recording);
        super.addItem(item);
    }

    @Override
    protected void taskCompleted()
    {
        // Links are only added in memory by addItem; this persists them once per response.
        SystemTypes.getInstance().recLinks.save();
    }

    public CallRecording getCallRecording(int index)
    {
        // The cast holds because addItem only ever adds CallRecording members.
        return ((CallRecording)members.get(index));
    }

    /**
     * The hash is the recording's "callrecording" id, which is also its name.
     */
    public CallRecording getByHash(String hash)
    {
        return ((CallRecording)getObjectByName(hash));
    }
}
