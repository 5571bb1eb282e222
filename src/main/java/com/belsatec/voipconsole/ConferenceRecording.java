/*
 * Holds one conference recording built from a JSON object: its ID, date, DID number, conference ID
 * and duration. If reading a field fails, that field and every later one keep their defaults.
 */
package com.belsatec.voipconsole;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*-
 * Represents a single recording for a conference.
 */
public class ConferenceRecording extends ObjectBase
{
    /**
     * Taken from DatePreference's default calendar and kept if the JSON date cannot be read.
     */
    public Date date = DatePreference.defaultCalendar().getTime();
    public PhoneNumber didNumber = new PhoneNumber("");
    public int duration = 0;
    public int confID = 0;

    public ConferenceRecording(JSONObject item)
    {
        try
        {
            this.id = item.getInt("recording");
            this.date = Converters.getDateFromString("yyyy-MM-dd H:mm:ss", item.getString("date"));
            this.didNumber = new PhoneNumber(item.getString("did"), true);
            this.confID = item.getInt("conference");
            this.duration = item.getInt("duration");
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getDuration()
    {
        return (CallDetail.getDuration(this.duration));
    }

    /*-
     * Sorts by date, newest first.
     */
    @Override
    public int compareTo(ObjectBase item)
    {
        ConferenceRecording cast = (ConferenceRecording)item;
        // Compares the other item's time against this one's, the reverse of natural order, so
        // later dates sort first.
        Long ld = this.date.getTime();
        Long cd = cast.date.getTime();

        return (cd.compareTo(ld));
    }
}
