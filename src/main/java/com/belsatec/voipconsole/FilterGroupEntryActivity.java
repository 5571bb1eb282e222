/*
 * Screen that hosts one filter group member's editor: it titles itself "Group Member" and builds a
 * FilterGroupEntry from the first passed object, cast to a Filter.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class FilterGroupEntryActivity extends MultipleActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (restart)
			return;

		setTitle("Group Member");
		this.typeName = "";

		createFragment(new FilterGroupEntry(this.category, parent, parentFragment, listener, newPiece, (Filter)others[0]));
	}
}
