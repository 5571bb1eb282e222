/*
 * Fixed collection of four filter choices with ids 0 to 3, marked valid as soon as it is built.
 */
package com.belsatec.voipconsole;

public class NameIDCollection extends CollectionBase {

	public NameIDCollection() {
		super("");
		
		addMember(new ObjectBase(0, "All Numbers"));
		addMember(new ObjectBase(1, "Without Name ID"));
		addMember(new ObjectBase(2, "With Name ID"));
		addMember(new ObjectBase(3, "Filtered"));

		valid = true;
	}
	
}
