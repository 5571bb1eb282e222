package com.belsatec.voipconsole;

/**
 * A range of whole days, from the midnight of the first day to the midnight of the last, both in
 * epoch milliseconds. Stored form is "from~to".
 */
public class CacheSegment {

	public long from = 0;
	public long to = 0;

	public CacheSegment(long from, long to) {
		this.from = from;
		this.to = to;
	}

	// Initialize from the stored string; bad input leaves an empty range (to before from):
	public CacheSegment(String stored) {
		try {
			String[] parts = stored.split("~");
			from = Long.parseLong(parts[0]);
			to = Long.parseLong(parts[1]);
		}
		catch (Exception e) {
			from = 1;
			to = 0;
		}
	}

	public boolean contains(long day) {
		return day >= from && day <= to;
	}

	// The separator must match the split("~") in the string constructor.
	@Override
	public String toString() {
		return from + "~" + to;
	}
}
