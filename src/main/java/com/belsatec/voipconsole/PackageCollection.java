/*
 * Holds packages from the getPackages request, building one Package per JSON item and giving typed
 * access by index.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class PackageCollection extends CollectionBase {	
	public PackageCollection() {
		super("getPackages");
	}
		
	@Override
	protected void addItem(JSONObject jo) {
		addMember(new Package(jo));
		super.addItem(jo);
	}
	
	public Package getPackage(int i) {return (Package)members.get(i);}		
}
