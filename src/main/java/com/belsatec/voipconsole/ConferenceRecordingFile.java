/*
 * Holds the data string and ID of one recording read from JSON. A parse failure leaves the
 * remaining fields at their defaults.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

/*-
 * Represents the data for a single recording file.
 */
public class ConferenceRecordingFile extends ObjectBase
{
    public String data = "";

    public ConferenceRecordingFile(JSONObject item)
    {
        try
        {
            this.id = item.getInt("recording");
            this.data = item.getString("data");
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
