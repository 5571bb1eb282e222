/*
 * Holds one account transaction read from JSON (id, date, amount, description). compareTo orders
 * transactions newest first.
 */
package com.belsatec.voipconsole;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends ObjectBase {

	public Date date = null;
	public double amount = 0;
	public String description = "";
	public boolean chargeType = false;

	public Transaction(JSONObject o) {
		// A JSONException from any getter stops parsing at that point and leaves the later fields
		// at their defaults. The id is read through getInt with 0 as its default.
		try {
			id = getInt(o, "id", 0);
			date = Converters.getDateFromString(Values.formatVoIPDate, o.getString("date"));
			amount = o.getDouble("amount");
			description = o.getString("description");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Transaction() { }

	@Override
	public int compareTo(ObjectBase o) {
		Transaction p = (Transaction) o;
		// The other date is compared to this one, so later dates sort first. Equal dates fall back
		// to descending id, so id 7 comes before id 3.
		int result = p.date.compareTo(date);
		if (result == 0) {
			return Integer.valueOf(p.id).compareTo(id);
		} else return result;
	}

}
