/*
 * Builds a rate center from one JSON record: name from "ratecenter", available from "available"
 * parsed by Converters.parseBoolean.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class RateCenter extends ObjectBase {
	public boolean available = false;
	
	public RateCenter(JSONObject data) {
		try {
			name = data.getString("ratecenter");
			available = Converters.parseBoolean(data.getString("available"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
