/*
 * Holds rate centers loaded through the base collection's request, which carries keyString set to
 * provState as an extra parameter. addItem wraps each JSON record in a RateCenter, and getNames
 * lists available centers first, then the rest with " (Order)" appended.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class RateCenterCollection extends CollectionBase {
	private String keyString = null;
	private String provState = null;
	
	public RateCenterCollection(String requestString, String keyString, String provState) {
		super(requestString);
		this.keyString = keyString;
		this.provState = provState;
	}

	@Override
	protected void addItem(JSONObject data) {
		addMember(new RateCenter(data));
		super.addItem(data);
	}
	
	public RateCenter getRateCenter(int at) {
		return (RateCenter)members.get(at);
	}
	
	@Override
	public void addExtraParameters() {
		task.addParam(keyString, provState);
	}

	@Override
	public String[] getNames() {
		// Both loops together fill every slot exactly once, e.g. three members with only B
		// unavailable give A, C, "B (Order)".
		String[] result = new String[members.size()];
		int x = 0;
		for(int i = 0; i < members.size(); i++) {
			if(getRateCenter(i).available) {
				result[x++] = members.get(i).name;
			}
		}
		for(int i = 0; i < members.size(); i++) {
			if(!getRateCenter(i).available) {
				result[x++] = members.get(i).name + " (Order)";
			}
		}
		return result;
	}
}
