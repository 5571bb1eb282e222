/*
 * Parses one voicemail message from JSON into mailbox, folder, number, time, caller, urgency,
 * listened flag and length in seconds, and sorts newest first. A JSONException stops parsing and
 * leaves the later fields at their defaults.
 */
package com.belsatec.voipconsole;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailMessage extends ObjectBase {

	public String mailbox = "";
	public String folder = "";
	public int number = 0;
	public Date date = DatePreference.defaultCalendar().getTime();
	public PhoneNumber callerID = new PhoneNumber("");
	public boolean urgent = false;
	public int duration = 0;
	public boolean listened = false;
  
	
	public VoicemailMessage(JSONObject jsonObj)
	{
		try {
			mailbox = jsonObj.getString("mailbox");
			folder = jsonObj.getString("folder");
			number = jsonObj.getInt("message_num");
			date = Converters.getDateFromString(Values.formatVoicemail, jsonObj.getString("date"));
			callerID = new PhoneNumber(jsonObj.getString("callerid"), true);
			urgent = jsonObj.getString("urgent").equals("yes");
			listened = jsonObj.getString("listened").equals("yes");
			// The duration arrives as hours:minutes:seconds, so "0:01:05" gives 0*3600 + 1*60 + 5
			// = 65.
			String[] timeParts = jsonObj.getString("duration").split(":");
			duration = (Integer.parseInt(timeParts[0]) * 3600) + (Integer.parseInt(timeParts[1]) * 60) + Integer.parseInt(timeParts[2]);
			// When the default time zone is in daylight time at the parsed moment, the time is
			// moved one hour later.
			if(TimeZone.getDefault().inDaylightTime(date))
			{
			  GregorianCalendar cal = new GregorianCalendar();
			  cal.setTime(date);
			  cal.add(Calendar.HOUR, 1);
			  date = cal.getTime();
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	public String getDuration()
	{
		return CallDetail.getDuration(duration);
	}
	
	@Override
	public int compareTo(ObjectBase arg0) 
	{
		VoicemailMessage test = (VoicemailMessage)arg0;
		Long one = date.getTime();
		Long two = test.date.getTime();
		return two.compareTo(one);
	}
}
