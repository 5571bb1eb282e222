/*
 * Tests whether a call detail's date falls within an inclusive range; the constructor fixes both
 * bounds once, so isMatch needs only two comparisons.
 */
package com.belsatec.voipconsole;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Matcher {
	protected long from = 0;
	protected long to = 0;
	
	public Matcher(Date from, Date to) {
		this.from = Converters.stripTime(from).getTime();
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(Converters.stripTime(to));
		// One day past the stripped end date minus one millisecond makes the upper bound
		// inclusive.
		cal.add(Calendar.DATE, 1);
		this.to = cal.getTime().getTime() - 1;
	}
	
	public boolean isMatch(CallDetail subject) {
		long date = subject.date.getTime();
		return (date >= this.from && date <= this.to);
	}
}
