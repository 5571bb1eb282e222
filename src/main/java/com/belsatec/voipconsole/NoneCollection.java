/*
 * Collection holding a single placeholder entry with key "none", flagged through noneCollection.
 */
package com.belsatec.voipconsole;

public class NoneCollection extends CollectionBase {

	public NoneCollection() {
		super("");
		noneCollection = true;
		addMember(new ObjectBase("none", "<None>"));
	}
	
}
