/*
 * Tracks which call directions earlier matches have claimed; test reports whether an action
 * overlaps them, then claims the action's own directions.
 */
package com.belsatec.voipconsole;

public class FilterActionDuplicates {
	private boolean in;
	private boolean out;

	public FilterActionDuplicates(boolean incoming, boolean outgoing) {
		in = incoming;
		out = outgoing;
	}

	public boolean test(FilterAction action) {
		boolean result = action.applyIn && in || action.applyOut && out;
		if (action.applyIn) {
			in = true;
		}

		if (action.applyOut) {
			out = true;
		}

		return result;
	}
}
