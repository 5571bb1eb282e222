/*
 * Fills one international city from a JSON object: the location id and name, its country and area
 * code, the count in stock, and its monthly, setup and per-minute prices.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class InternationalCity extends ObjectBase {
	
	public InternationalCity(JSONObject object) {
		
		// If any field is missing, parsing stops there with only a stack trace; fields read
		// earlier keep their values and the rest keep the defaults below, which Java assigns
		// before this body runs.
		try {
			// Set base ones:
			this.id = getInt(object, "location_id", 0);
			this.name = object.getString("location_name");
			
			// Add the local ones:
			this.country = object.getString("country");
			this.areaCode = object.getString("area_code");
			this.stock = getInt(object, "stock", 0);
			this.monthly = object.getDouble("monthly");
			this.setup = object.getDouble("setup");
			this.minute = object.getDouble("minute");
		}
		
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String country = "";
	public String areaCode = "";
	public int stock = 0;
	public double monthly = 0;
	public double setup = 0;
	public double minute = 0;
}
