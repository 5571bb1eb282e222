/*
 * Hosts the TimeConditionRange editor for the Condition in others[0], using the inherited
 * category, parent, listener and newPiece values; setup is skipped on restart.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class TimeConditionRangeActivity extends MultipleActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restart) return;
		setTitle("Time Condition");
		typeName = "";
		createFragment(new TimeConditionRange(category, parent, parentFragment, listener, (Condition) others[0], newPiece));
	}
	
}
