/*
 * Loads termination rates from the "rates" array into TerminationRate members, adding a route and
 * a search query to the request parameters.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class TerminationRateCollection extends CollectionBase {
	
	/**
	 * Held in fields because addExtraParameters reads them from here; they stay empty and zero
	 * until the three-argument requestFull sets them.
	 */
	private String query;
	private int route;
	
	public TerminationRateCollection() {
		super("getTerminationRates");
		targetArray = "rates";
		query = "";
		route = 0;
	}
	
	/**
	 * Each JSON item is wrapped as a TerminationRate member before the base class handles it.
	 */
	@Override
	protected void addItem(JSONObject item) {
		addMember(new TerminationRate(item));
		super.addItem(item);
	}
	
	public TerminationRate getRate(int index) {
		return (TerminationRate) members.get(index);
	}
	
	@Override
	public void addExtraParameters() {
		addParam("route", route);
		addParam("query", query);
	}
	
	/**
	 * Stores route and query before requesting, so addExtraParameters sends these values on this
	 * request and on any later one until they are changed again.
	 */
	public void requestFull(String query, int route, CollectionListener listener) {
		this.route = route;
		this.query = query;
		requestFull(listener);
	}
}
