/*
 * A termination rate entry holding a destination name, prefix, increment and rate, read from a
 * JSON object and ordered by the sort mode stored on the shared rates collection.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminationRate extends ObjectBase {
	
	public String prefix;
	public int increment;
	public double rate;

	public TerminationRate () {
		super();
		prefix = "";
		increment = 0;
		rate = 0;
	}
	
	/**
	 * Defaults come from this(). If a key is missing, the fields after it keep those defaults
	 * while fields parsed before it keep their values.
	 */
	public TerminationRate (JSONObject o) {
		this();
		try {
			name = o.getString("destination");
			prefix = o.getString("prefix");
			increment = o.getInt("increment");
			rate = o.getDouble("rate");
    	} catch (JSONException e1) {
    	}
	}
	
	/**
	 * Mode 1 sorts by prefix, mode 2 by rate with equal rates ordered by name, and any other mode
	 * by name; text comparisons ignore case.
	 */
	@Override
	public int compareTo(ObjectBase another) {
		TerminationRate other = (TerminationRate) another;
		int sortOrder = SystemTypes.getInstance().rates.sortOrder;
		if (sortOrder == 1) {
			return prefix.compareToIgnoreCase(other.prefix);
		} else if (sortOrder == 2) {
			if (rate == other.rate) {
				return name.compareToIgnoreCase(other.name);
			}
			return Double.compare(rate, other.rate);
		}
		return name.compareToIgnoreCase(other.name);
	}
}
