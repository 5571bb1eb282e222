package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * One number that can be ordered, from getDIDsUSA or getDIDsCAN. The name is the formatted
 * number, which is what the order screen lists and later parses back.
 */
public class AvailableDID extends ObjectBase
{
	// Per-minute plan and flat plan: setup, monthly and per minute
	public double perMinuteSetup = 0, perMinuteMonthly = 0, perMinute = 0;
	public double flatSetup = 0, flatMonthly = 0, flat = 0;

	public AvailableDID (JSONObject object)
	{
		try
		{
			name = new PhoneNumber (object.getString ("did")).getNumber ();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// A missing price stays 0.
		perMinuteSetup = getDouble (object, "perminute_setup", 0);
		perMinuteMonthly = getDouble (object, "perminute_monthly", 0);
		perMinute = getDouble (object, "perminute_minute", 0);
		flatSetup = getDouble (object, "flat_setup", 0);
		flatMonthly = getDouble (object, "flat_monthly", 0);
		flat = getDouble (object, "flat_minute", 0);
	}
}
