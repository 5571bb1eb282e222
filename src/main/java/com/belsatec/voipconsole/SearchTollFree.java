/*
 * Holds one toll-free number search result parsed from a JSON object: the number plus monthly,
 * setup and per-minute rates.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTollFree extends ObjectBase
{
	public PhoneNumber did = new PhoneNumber("");

	// rates
	public double monthly = 0, minute = 0, minuteCanada = 0, minutePuertoRico = 0, minuteAlaska = 0, setup = 0;
	
	public SearchTollFree (JSONObject object)
	{
		try
		{
			// "did", "monthly" and "setup" are required. If one is missing, the exception is
			// printed and the fields not yet set keep their defaults.
			did = new PhoneNumber (object.getString ("did"));
			monthly = object.getDouble ("monthly");
			setup = object.getDouble ("setup");
			// "minute" is used when present, otherwise "minute_usa". Region rates stay 0 when
			// absent.
			if (object.has  ("minute"))
				minute = object.getDouble ("minute");
			else if (object.has ("minute_usa"))
				minute = object.getDouble ("minute_usa");
			if (object.has ("minute_canada"))
				minuteCanada = object.getDouble ("minute_canada");
			if (object.has ("minute_puertorico"))
				minutePuertoRico = object.getDouble ("minute_puertorico");
			if (object.has ("minute_alaska"))
				minuteAlaska = object.getDouble ("minute_alaska");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
