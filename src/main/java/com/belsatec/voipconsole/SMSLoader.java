/*
 * Builds and sends the request that fetches SMS messages into the shared
 * SystemTypes.getInstance().sms collection, using the from and to range inherited from LoaderBase.
 * executeTask starts a new task on the collection, adds range, limit, timezone and optional DID
 * parameters, then issues the request with this loader as the callback.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SMSLoader extends LoaderBase {

	
	public SMSLoader(ViewActivity parent, boolean showSpinner) {
		super(parent, showSpinner, true);
		
		collection = SystemTypes.getInstance().sms;
	}


	@Override
	protected void executeTask(boolean showSpinner) {
		// create an SMS request
		collection.newTask();
		
		// Widens the requested range by one day on each side, so day 5 to day 7 is sent as day 4
		// to day 8.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(from);
		cal.add(Calendar.DATE, -1);
		Date test = cal.getTime();
		Date realFrom = new Date(test.getTime());
		
		cal.setTime(to);
		cal.add(Calendar.DATE, 1);
		test = cal.getTime();
		Date realTo = new Date(test.getTime());
		
		
		String startDate = Converters.convertDateToVoIPString(realFrom);
		String endDate = Converters.convertDateToVoIPString(realTo);
		
		collection.addParam("from", startDate);
		collection.addParam("to", endDate);
        collection.addParam("limit", 9999);
		
		// The raw offset ignores daylight saving and the conversion truncates: UTC-5 (-18,000,000
		// ms) sends "-5", while +5:30 (19,800,000 ms) sends "5".
		int offset = TimeZone.getDefault().getRawOffset();
		collection.addParam("timezone", Long.toString(TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS)));
		
		
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parent);
			String did = pref.getString("defaultDID", "");
			// The DID filter is left out only for "All"; any other stored value, including the
			// empty default, is sent as it is.
			if (!did.equals("All"))
				collection.addParam("did", did);

			collection.request(this, showSpinner);
		} catch (Exception ex) {
			// Any exception while reading preferences or sending is reported through requestFailed
			// rather than propagating.
			requestFailed(collection, "Unable to request SMS messages", "");
		}
	}

}
