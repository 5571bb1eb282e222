/*
 * Holds call parking lots from the getCallParking request, building one Parking per JSON item with
 * typed access by index.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class ParkingCollection extends CollectionBase {	
	public ParkingCollection() {
		super("getCallParking");
	}
		
	@Override
	protected void addItem(JSONObject jo) {
		addMember(new Parking(jo));
		super.addItem(jo);
	}
	
	public Parking getParking(int i) {return (Parking)members.get(i);}		
}
