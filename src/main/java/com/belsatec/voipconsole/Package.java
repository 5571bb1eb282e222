/*
 * A pricing package record read from a JSON object: markups, fees, routes, pulse and free minutes.
 * Sorting follows the sortOrder of the shared package collection.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class Package extends ObjectBase {

	public double markupFixed;
	public int markupPercent;
	public int pulse;
	public int canadaRoute;
	public int internationalRoute;
	public double monthlyFee;
	public double setupFee;
	public int freeMinutes;
	
	public Package() {
		init();
		markupFixed = 0;
		markupPercent = 0;
		pulse = 0;
		canadaRoute = 0;
		internationalRoute = 0;
		monthlyFee = 0;
		setupFee = 0;
		freeMinutes = 0;
	}
	
	public Package(JSONObject json) {
		init();
		try {
			// Integer fields fall back to 0 through getInt. The name and the doubles use strict
			// getters, so one missing value throws and leaves every later field at 0. For example,
			// a missing "markup_fixed" leaves markupPercent onward at 0.
			id = getInt(json, "package", 0);
			name = json.getString("name");
			markupFixed = json.getDouble("markup_fixed");
			markupPercent = getInt(json, "markup_percentage", 0);
			pulse = getInt(json, "pulse", 0);
			canadaRoute = getInt(json, "canada_route", 0);
			internationalRoute = getInt(json, "international_route", 0);
			monthlyFee = json.getDouble("monthly_fee");
			setupFee = json.getDouble("setup_fee");
			freeMinutes = getInt(json, "free_minutes", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void init() {
		elementName = "Package";
		shortForm = "package";
	}
	
	
	
	@Override
	public int compareTo(ObjectBase another) {
		// A sortOrder of -1 or 0 sorts by name, and any other value sorts by numeric id. The cast
		// expects the other object to be a Package.
		Package anotherPackage = (Package) another;
		int sortOrder = SystemTypes.getInstance().packages.sortOrder;
		if (sortOrder != -1 && sortOrder != 0) {
			return ((Integer) id).compareTo(anotherPackage.id);
		}
		return this.name.compareTo(anotherPackage.name);
	}
	
}
