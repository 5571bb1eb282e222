package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LastMonthCollection extends CollectionBase {
	
	public LastMonthCollection() {
		
		// Just call the base:
		super("getCDR");
	}
	
	/**
	 * Rows are kept here instead of in the base members, so size() and getCallDetail read this
	 * list.
	 */
	private final ArrayList<CallDetail> callDetails = new ArrayList<CallDetail>();
	
	/**
	 * 0 means the account's own calls; any other value selects the reseller request.
	 */
	private int clientID = 0;
	
	// Set the client to use:
	public void setClientID(int clientID) {
		
		// We only do anything if ID actually different:
		if (this.clientID != clientID) {
			
			// The items in the collection are no longer compatible:
			clear();

			// The old client's rows are cleared before the ID changes, so results from two clients
			// are never mixed.
			this.clientID = clientID;
			
			// Client is zero means this account, provided client means a reseller client:
			if (clientID == 0)
				requestString = "getCDR";
			else
				requestString = "getResellerCDR";
		}
	}
	
	/* addExtraParameters()
	 * 
	 * This method is called by the requestFull method (Collection parent base) when additional
	 * parameters need to be supplied to the new task in order to fulfil the required information for
	 * the type of collection being handled.
	 */
	@Override
	public void addExtraParameters() {
		
		// Add client to parameters if one is defined which indicates a reseller-client:
		if (clientID > 0) {
		
			task.addParam("client", clientID);
		}
	}
	
	// Add the child item:
	@Override
	protected void addItem(JSONObject object) {
		
		// Get the CallDetail object from the generic object:
		CallDetail callDetail = new CallDetail(object);
		
		// Save it:
		callDetails.add(callDetail);
		
		// Run the base to finish off:
		super.addItem(object);	
	}
	
	@Override
	public CollectionBase internalClear() {
		callDetails.clear();
		return super.internalClear();
	}
	
	public CallDetail getCallDetail(int which) {
		return callDetails.get(which);
	}
	
	@Override
	public int size() {
		return callDetails.size();
	}

	// Pull the call details from the start of last month until now from the server.
	@Override
	public RequestTask requestFull() {
		
		// Only request if we are not already waiting for a result:
		if (!waiting) {
			
			// Get timezone:
			int timezoneOffset = TimeZone.getDefault().getRawOffset();
	
			// Get current time:
			GregorianCalendar todayDate = new GregorianCalendar();
			int thisYear = todayDate.get(Calendar.YEAR);
			// Calendar months run from 0 to 11. In January this gives -1, which wraps to December
			// (11) of the previous year.
			int thisMonth = todayDate.get(Calendar.MONTH)-1;
			if (thisMonth < 0) {
				thisYear--;
				thisMonth = 11;
			}
	
			// The range runs from the first day of last month up to now. On the 15th, for example,
			// that covers about six weeks.
			GregorianCalendar beginDate = new GregorianCalendar(thisYear, thisMonth, 1);
	
			// 1 new task:
			newTask();
			addParam("date_from", Converters.convertDateToVoIPString(beginDate.getTime()));
			addParam("date_to", Converters.convertDateToVoIPString(todayDate.getTime()));
			// getRawOffset ignores daylight saving, and the conversion truncates to whole hours. A
			// +5:30 offset (19,800,000 ms) is sent as "5".
			addParam("timezone", Long.toString(TimeUnit.HOURS.convert(timezoneOffset, TimeUnit.MILLISECONDS)));
			// All call outcomes and billing types are requested, so the totals count every call.
			addParam("answered", 1);
			addParam("noanswer", 1);
			addParam("busy", 1);
			addParam("failed", 1);
			addParam("callbilling", "all");
			
			// Send it:
			request(true);
		}
		
		// While a request is still pending, the task already in progress is returned and no new
		// one is started.
		return task;
	}
	
	// Totals calculated:

	public int getTotalCalls(int month) {
		
		int total = 0;
		for (int i=0; i<callDetails.size(); i++) {
			if (callDetails.get(i).month == month)
				total++;
		}
		return total;
	}
	
	public String getTotalTime(int month) {
		
		// The durations of matching calls are summed in seconds before being formatted.
		int total = 0;
		for (int i=0; i<callDetails.size(); i++) {
			if (callDetails.get(i).month == month)
				total += callDetails.get(i).seconds;
		}
		return CallDetail.getDuration(total);
	}
	
	public double getTotalSpent(int month) {
		
		double total = 0;
		for (int i=0; i<callDetails.size(); i++) {
			if (callDetails.get(i).month == month)
				total += callDetails.get(i).total;
		}
		return total;
	}

}
