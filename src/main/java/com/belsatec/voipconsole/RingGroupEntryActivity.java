/*
 * Opens the ring group member editor, returning early on restart, and otherwise edits the first
 * entry of others as a RingGroupElement.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class RingGroupEntryActivity extends MultipleActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (restart) return;

		setTitle("Ring Group Member");
		typeName = "";
		createFragment(new RingGroupEntry(category, parent, parentFragment, listener, (RingGroupElement) others[0]));
	}
}
