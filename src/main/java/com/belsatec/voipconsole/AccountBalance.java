/*
 * Holds the balance and call totals from one of two requests: the own-balance request, or the
 * reseller balance request for a client when built with a client id. addItem copies the response
 * fields. Only dollars survives a Bundle round trip through save and the Bundle constructor.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalance extends CollectionBase {

	public double dollars = 0;
	public double spentTotal = 0;
	public int callsTotal = 0;
	public String timeTotal = "0:00";
	public double spentToday = 0;
	public int callsToday = 0;
	public String timeToday = "0:00";
	
	private int clientID = 0;

	public AccountBalance() {
		super ("getBalance");
	}
	
	public AccountBalance(int clientID) {
		super ("getResellerBalance");
		this.clientID = clientID;
	}
	
	public AccountBalance(Bundle b, String code) {
		super ("", null);
		dollars = b.getDouble(code + "dollars");
	}
	
	@Override
	protected void addItem(JSONObject obj) {
		
    	try {

    		// If a field is missing or malformed, the JSONException stops parsing there. Fields
    		// already read keep their new values, and super.addItem still runs.
    		dollars = obj.getDouble("current_balance");

    		spentTotal = obj.getDouble("spent_total");
    		callsTotal = getInt(obj, "calls_total", 0);
        	timeTotal = CallDetail.reprocessTime(obj.getString("time_total")); 

    		spentToday = obj.getDouble("spent_today");
    		callsToday = getInt(obj, "calls_today", 0);
    		timeToday = CallDetail.reprocessTime(obj.getString("time_today"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		super.addItem(obj);
	}
	
	public void save(Bundle b, String code) {
		b.putDouble(code + "dollars", dollars);
	}
	
	@Override
    public void addExtraParameters() {
    	
    	try {
    		
    		// A positive client id sends client=id; otherwise the request sends advanced=true.
    		if (clientID > 0) {
        		task.addParam("client", clientID);
    		} else {
    			task.addParam("advanced", "true");
    		}
    	
    	} catch (Exception ex) {}
    }
}
