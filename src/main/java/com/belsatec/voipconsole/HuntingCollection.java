/*
 * Fetches call-hunting entries with the getCallHuntings request, builds a Hunting from each JSON
 * item and sorts by name by default.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class HuntingCollection extends CollectionBase {

	public int index = 0;

	public HuntingCollection() {
		super("getCallHuntings");
		sortOrder = 0;
	}

	@Override
	protected void addItem(JSONObject src) {
		addMember(new Hunting(src));
		super.addItem(src);
	}

	public Hunting getHunting(int index) {
		return (Hunting) members.get(index);
	}

}
