package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The date ranges whose members are already in a collection's MemberCache, persisted as one
 * SharedPreferences string set named prefsName ("from~to" entries, midnight timestamps). Only
 * finished days are recorded: today is never stored, so it is always fetched again.
 */
public class CacheSegments {

	private String prefsName = "";
	private final ArrayList<CacheSegment> segments = new ArrayList<CacheSegment>();

	public CacheSegments(String prefsName_) {

		prefsName = prefsName_;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		Set<String> stored = prefs.getStringSet(prefsName, null);
		if (stored != null) {
			for (String s : new ArrayList<String>(stored)) {
				CacheSegment seg = new CacheSegment(s);
				// A bad entry parses to an empty range and is dropped.
				if (seg.from <= seg.to)
					segments.add(seg);
			}
			merge();
		}

	}


	/**
	 * Returns the part of the days from..to that still has to be fetched, as one range from the
	 * first to the last day not yet cached. Null means that no cached range touches from..to
	 * (or that it starts after today), so the whole range is read. When every day is cached, the
	 * last day is returned, as the loader always fetches something once it has a range.
	 */
	public CacheSegment isNecessary(long from, long to) {

		long today = Converters.stripTime(new Date()).getTime();
		if (from > today)
			return null;

		long end = Math.min(to, today);

		boolean touched = false;
		for (CacheSegment seg : segments) {
			if (seg.from <= end && seg.to >= from) {
				touched = true;
				break;
			}
		}
		if (!touched)
			return null;

		// Segments are merged, so a day inside one is followed by the day after that segment's end.
		long first = from;
		CacheSegment seg;
		while (first <= end && (seg = find(first)) != null)
			first = addDays(seg.to, 1);

		if (first > end)
			return new CacheSegment(end, end);

		long last = end;
		while ((seg = find(last)) != null)
			last = addDays(seg.from, -1);

		return new CacheSegment(first, last);

	}


	/**
	 * Records from..to as cached, leaving out today and later days, merges it with the ranges it
	 * overlaps or touches and saves. Nothing is recorded unless Values.ver equals Values.vrr, as
	 * the member cache is only written then.
	 */
	public void addSegment(long from, long to) {

		if (!Values.ver.equals(Values.vrr))
			return;

		from = Converters.stripTime(new Date(from)).getTime();
		to = Converters.stripTime(new Date(to)).getTime();
		long yesterday = addDays(Converters.stripTime(new Date()).getTime(), -1);
		if (to > yesterday)
			to = yesterday;
		if (from > to)
			return;

		segments.add(new CacheSegment(from, to));
		merge();
		save();

	}


	public void clear() {

		segments.clear();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		prefs.edit().remove(prefsName).commit();

	}


	private CacheSegment find(long day) {
		for (CacheSegment seg : segments) {
			if (seg.contains(day))
				return seg;
		}
		return null;
	}


	/**
	 * Sorts by start and joins ranges that overlap or follow each other with no day between.
	 */
	private void merge() {

		Collections.sort(segments, new Comparator<CacheSegment>() {
			@Override
			public int compare(CacheSegment a, CacheSegment b) {
				return a.from < b.from ? -1 : (a.from > b.from ? 1 : 0);
			}
		});

		ArrayList<CacheSegment> merged = new ArrayList<CacheSegment>();
		for (CacheSegment seg : segments) {
			CacheSegment prev = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (prev != null && seg.from <= addDays(prev.to, 1))
				prev.to = Math.max(prev.to, seg.to);
			else
				merged.add(new CacheSegment(seg.from, seg.to));
		}

		segments.clear();
		segments.addAll(merged);

	}


	private void save() {

		Set<String> stored = new HashSet<String>();
		for (CacheSegment seg : segments)
			stored.add(seg.toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		prefs.edit().remove(prefsName).commit();
		prefs.edit().putStringSet(prefsName, stored).commit();

	}


	// Calendar days, so a daylight saving change does not move the midnight.
	private static long addDays(long day, int days) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(day);
		cal.add(GregorianCalendar.DATE, days);
		return cal.getTimeInMillis();
	}

}
