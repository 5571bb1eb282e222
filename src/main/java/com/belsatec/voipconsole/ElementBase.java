package com.belsatec.voipconsole;

/**
 * IDs come from a static counter starting at 1. copy takes over the source's ID, so isMatch treats
 * a copy and its source as the same element.
 */
public class ElementBase {
	private static int nextID = 0;
	private int uniqueID;

	// If this is set true the object has just been created and not yet synchronized
	// with the system.  This is set true when created on the phone and a
	// new pseudo entry is created in a collection; the entry is corrected 
	// at a later time during synchronization.  If the object is being cloned, 
	// the fact that the new object is not synchronized is propagated in the copy.
	public boolean newPiece = false;
	public boolean notSynchronized = false;
	
	public ElementBase() {
		uniqueID = ++nextID;
	}

	public ElementBase(boolean isNew) {
		uniqueID = ++nextID;
		newPiece = isNew;
		notSynchronized = isNew;
	}
	
	public void copy(ElementBase source) {
		uniqueID = source.uniqueID;
		// copy always clears newPiece, while notSynchronized keeps the source's value.
		newPiece = false;
		notSynchronized = source.notSynchronized;
	}
	
	public boolean isMatch(ElementBase target) {
		return (uniqueID == target.uniqueID);
	}
	
	public int getUniqueID() {
		return uniqueID;
	}
}
