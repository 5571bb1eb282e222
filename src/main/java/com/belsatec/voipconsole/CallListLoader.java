/*
 * Builds the call-log request for the loader's from and to range. The range sent to the server is
 * widened by one day on each side, and every status, call type, billing and account filter is
 * turned on. The collection's matcher is created from the unwidened range before the request is
 * sent, because incoming items are passed to it as they are added.
 */
package com.belsatec.voipconsole;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CallListLoader extends LoaderBase {
	
	public CallListLoader(ViewActivity parent, boolean fullReread, boolean useSpinner) {
		super(parent, fullReread, useSpinner);
		collection = SystemTypes.getInstance().details;
	}

	public CallListLoader(ViewActivity parent, CallDetailCollection details) {
		super(parent, false, true);
		collection = details;
	}
	
	@Override
	protected void executeTask(boolean reset) {
		// The raw offset ignores daylight saving, and the conversion to hours truncates: -18000000
		// ms gives -5, and a +5:30 zone gives 5.
		int timezoneOffset = TimeZone.getDefault().getRawOffset();
		collection.newTask();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(from);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Date fromDate = new Date(cal.getTime().getTime());
		cal.setTime(to);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		Date toDate = new Date(cal.getTime().getTime());
		collection.addParam("date_from", Converters.convertDateToVoIPString(fromDate));
		collection.addParam("date_to",Converters.convertDateToVoIPString(toDate));
		collection.addParam("timezone", Long.toString(TimeUnit.HOURS.convert(timezoneOffset, TimeUnit.MILLISECONDS)));
		collection.addParam("answered", "1");
		collection.addParam("noanswer", "1");
		collection.addParam("busy", "1");
		collection.addParam("failed", "1");
		collection.addParam("calltype", "all");
		collection.addParam("callbilling", "all");
		collection.addParam("account", "all");
		// Must come before request, since the collection's addItem passes each new record to this
		// matcher.
		collection.createMatcher(from, to);
		collection.request(this, reset);
	}
}
