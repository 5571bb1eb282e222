/*
 * Represents one call-log record, built either from a backtick-separated cache line or from a
 * server JSON object. After the fields are parsed, the display caller ID, the account name and a
 * CallStatus are derived from description, disposition and destinationType. toString writes the
 * same backtick layout that the string constructor reads, and extractID takes the unique ID from
 * such a line without parsing the rest of it. compareTo puts newer calls first, and it breaks ties
 * at the same time so that recordings, then internal or transfer calls, then incoming calls come
 * before the others.
 */
package com.belsatec.voipconsole;

import java.util.Date;

import org.json.JSONObject;

public class CallDetail extends ObjectBase {

	public Date date = null;
	/**
	 * Zero-based month, or -1 if it was never parsed; in the JSON path a date whose second
	 * dash-separated field is "03" gives 2.
	 */
	public int month = -1;
	public PhoneNumber callerID = null;
	public String destination = null;
	public String description = "";
	public String account = "";
	public String accountName = "";
	public String disposition = "";
	public String duration = "";
	public int seconds = 0;
	public double rate = 0.0;
	public double total = 0.0;
	public String uniqueID = "";
	public CallStatus status = CallStatus.FAILED;
	public String destinationType = "";
	public boolean callRecording = false;
	public boolean incomingRecording = false;
	public String mailBox = "";
	public String vmID = "";
	public String originalCallerID = null;

	public CallDetail(String item) {
		// Fields: 0 epoch millis, 1 month, 2 original caller ID, 3 destination, 4 description, 5
		// account, 6 disposition, 7 duration text, 8 seconds, 9 rate, 10 total, 11 unique ID, 12
		// destinationType, 13 mailBox, 14 vmID. String.split drops trailing empty strings, so an
		// empty mailBox or vmID shortens the array; that is why those two are read only when
		// present.
		String[] params = item.split("`");
		date = new Date(Long.parseLong(params[0]));
		month = Integer.parseInt(params[1]);
		destination = params[3];
		description = params[4];
		account = params[5];
		disposition = params[6];
		duration = params[7];
		try {
			// Only seconds, rate and total fall back to zero on bad numbers; a bad date or month,
			// or a missing field, throws to the caller.
			seconds = Integer.parseInt(params[8]);
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		try {
			rate = Double.parseDouble(params[9]);
		} catch (NumberFormatException e) {
			rate = 0.0;
		}
		try {
			total = Double.parseDouble(params[10]);
		} catch (NumberFormatException e) {
			total = 0.0;
		}
		uniqueID = params[11];
		destinationType = params[12];
		if (params.length > 13)
			mailBox = params[13];
		if (params.length > 14)
			vmID = params[14];
		originalCallerID = params[2];
		// The caller ID is built after destinationType is set, because the direction flags passed
		// to PhoneNumber are computed from it.
		callerID = new PhoneNumber(params[2],true,true,!isIncomingCall(),isInternalIn());
		setAccountName();
		setStatus();
	}
	
	public CallDetail(JSONObject item) {
		try {
			String dateString = item.getString("date");
			date = Converters.getDateFromString("yyyy-MM-dd H:mm:ss", dateString);
			String[] params = dateString.split("-");
			if (params.length >= 2)
				month = Integer.parseInt(params[1]) - 1;
			destination = item.getString("destination");
			destinationType = item.getString("destination_type");
			description = item.getString("description");
			account = item.getString("account");
			disposition = item.getString("disposition");
			duration = item.getString("duration");
			seconds = getInt(item, "seconds", 0);
			originalCallerID = item.getString("callerid");
			// The description overrides the direction prefix: an outbound call typed "IN:USA"
			// becomes "OUT:USA", and an inbound call typed "OUT:USA" becomes "IN:USA". The
			// substring keeps the ":" and the suffix.
			if ((description.toLowerCase().contains("outbound")) && (destinationType.startsWith("IN:")))
				destinationType = "OUT" + destinationType.substring(2);
			if ((description.toLowerCase().contains("inbound")) && (destinationType.startsWith("OUT:")))
				destinationType = "IN" + destinationType.substring(3);
			// For an outgoing recording whose destination does not start with the main account
			// key, the destination becomes the caller ID shown for it.
			if ((description.equalsIgnoreCase("Call Recording")) && (destinationType.startsWith("OUT"))) {
				String mainAccountKey = SystemTypes.getInstance().callAccounts.getMainAccount().key;
				if (!destination.startsWith(mainAccountKey))
					originalCallerID = destination;
			}
			callerID = new PhoneNumber(originalCallerID,true,true,!isIncomingCall(),isInternalIn());
			try {
				// rate is optional; if it is missing or unparsable it stays 0.0.
				if (item.has("rate"))
					rate = Double.parseDouble(item.getString("rate"));
			} catch (NumberFormatException e) {
			}
			try {
				total = Double.parseDouble(item.getString("total"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			uniqueID = item.getString("uniqueid");
			if (item.has("mailBox"))
				mailBox = item.getString("mailBox");
			if (item.has("vmID"))
				vmID = item.getString("vmID");
			setStatus();
			setAccountName();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setStatus() {
		// Recordings are checked first, so a recording is never classified by its disposition.
		if (description.equalsIgnoreCase("Call Recording")) {
			callRecording = true;
			if (destinationType.equals("IN:RECS"))
				incomingRecording = true;
			status = CallStatus.RECORDING;
			if (isInternalIn()) {
				Msg.print("");
			} else if (isInternalOut()) {
				Msg.print("");
			}
		} else if ((disposition.toLowerCase().startsWith("ans")) || (disposition.toLowerCase().startsWith("busy")) || (disposition.toLowerCase().startsWith("no ans"))) {
			if (description.toLowerCase().startsWith("inbound")) {
				status = CallStatus.INCOMING;
				if (disposition.toLowerCase().startsWith("no ans"))
					status = CallStatus.MISSED;
			} else {
				status = CallStatus.OUTGOING;
				if (disposition.toLowerCase().startsWith("busy"))
					status = CallStatus.BUSY;
				callerID = new PhoneNumber(destination,true,true,!isIncomingCall(),isInternalIn());
			}
		} else 
			status = CallStatus.FAILED;
	}
	
	private void setAccountName() {
		// An account without "_" is the main account. Otherwise the raw account string is used,
		// replaced by the sub-account description when one is found.
		if (account.indexOf("_") < 0)
			accountName = "Main Account";
		else {
			accountName = account;
			SubAccount subAccount = (SubAccount)SystemTypes.getInstance().subAccounts.getObjectByName(account);
			if (subAccount != null)
				accountName = subAccount.getDescription();
		}
	}
	
	public String getDuration() {
		return getDuration(seconds);
	}
	
	/**
	 * Accepts "s", "m:s" or "h:m:s" and reformats it. For example "75" gives 75 seconds, shown as
	 * "1:15", and "1:05:07" gives 3907 seconds, shown as "1:05:07". Blank text gives "0:00". Extra
	 * fields beyond three are ignored, and non-numeric parts throw NumberFormatException.
	 */
	public static String reprocessTime(String text) {
		String[] times = text.split(":");
		int sec = 0;
		if (text.trim().length() > 0) {
			switch (times.length) {
			case 1 :
				sec = Integer.parseInt(text);
				break;
			case 2 :
				sec = Integer.parseInt(times[1]) + (Integer.parseInt(times[0])*60);
				break;
			default : 
				sec = Integer.parseInt(times[2]) + (Integer.parseInt(times[1])*60) + (Integer.parseInt(times[0])*3600);
				break;
			}
		}
		return getDuration(sec);
	}

	/**
	 * Adding 100 and dropping the first digit pads a value to two digits, so 7 becomes "107" and
	 * then "07". For example 3725 seconds gives "1:02:05" and 65 seconds gives "1:05"; minutes are
	 * left unpadded when there are no hours.
	 */
	public static String getDuration(int dur) {
		int seconds = 0;
		int minutes = 0;
		int hours = 0;
		if (dur >= 3600) {
			hours = dur/3600;
			dur -= hours*3600;
		}
		if (dur >= 60) {
			minutes = dur/60;
			dur -= minutes*60;
		}
		seconds = dur;
		if (hours == 0) {
			seconds += 100;
			return minutes + ":" + Integer.toString(seconds).substring(1);
		} else {
			minutes += 100;
			seconds += 100;
			String minutesString = Integer.toString(minutes).substring(1); 
			String secondsString = Integer.toString(seconds).substring(1); 
			return hours + ":" + minutesString + ":" + secondsString;
		}
	}

	@Override
	public String toString() {
		return date.getTime() + 
			"`" + month +
			"`" + originalCallerID + 
			"`" + destination + 
			"`" + description +
			"`" + account + 
			"`" + disposition + 
			"`" + duration + 
			"`" + seconds + 
			"`" + rate + 
			"`" + total + 
			"`" + uniqueID + 
			"`" + destinationType + 
			"`" + mailBox + 
			"`" + vmID;
	}

	public static String extractID(String raw) {
		String[] params = raw.split("`");
		// Gives "" when the line has fewer than 12 fields.
		try {
			return params[11];
		} catch (Exception e) {
			return "";
		}
	}
	
	@Override
	public int compareTo(ObjectBase another) {
		CallDetail details = (CallDetail)another;
		Long one = date.getTime();
		Long two = details.date.getTime();
		// Returning 1 places this record after the other one. At the same time, a recording
		// therefore sorts first, then internal or transfer calls, then incoming ahead of outgoing
		// calls.
		if ((two.compareTo(one) == 0)) {
			if (details.callRecording)
				return 1;
			else if (callRecording)
				return -1;
			if (details.isInternalIn() || details.isInternalOut() || details.isCallTrans() || details.isVMTrans())
				return 1;
			else if (isInternalIn() || isInternalOut() || isCallTrans() || isVMTrans())
				return -1;
			else if ((isIncomingCall()) && (details.isOutgoingCall()))
				return -1;
			else if ((isOutgoingCall()) && (details.isIncomingCall()))
				return 1;
		}
		return two.compareTo(one);
	}
	
	public boolean isInternalIn() {
		return destinationType.equalsIgnoreCase("IN:INTERNAL");
	}

	public boolean isInternalOut() {
		// The *97 and *98 destinations are not counted as internal outgoing calls.
		return (!destination.equals("*97")) && (!destination.equals("*98")) && (destinationType.equalsIgnoreCase("OUT:INTERNAL"));
	}
	
	public boolean isIncomingCall() {
		return destinationType.toUpperCase().startsWith("IN:");
	}

	public boolean isOutgoingCall() {
		return destinationType.toUpperCase().startsWith("OUT:");
	}

	public boolean isRecordingIn() {
		return destinationType.equalsIgnoreCase("IN:RECS");
	}
	
	public boolean isRecordingOut() {
		return destinationType.equalsIgnoreCase("OUT:RECS");
	}

	public boolean isTollFreeIn() {
		return destinationType.equalsIgnoreCase("IN:TOLLFREE");
	}
	
	public boolean isTollFreeOut() {
		return destinationType.equalsIgnoreCase("OUT:TOLLFREE");
	}

	public boolean isUSAIn() {
		return destinationType.equalsIgnoreCase("IN:USA");
	}
	
	public boolean isUSAOut() {
		return destinationType.equalsIgnoreCase("OUT:USA");
	}
	
	public boolean isCanadaIn() {
		return destinationType.equalsIgnoreCase("IN:CAN");
	}
	
	public boolean isCanadaOut() {
		return destinationType.equalsIgnoreCase("OUT:CAN");
	}
	
	public boolean isInternationalIn() {
		return destinationType.equalsIgnoreCase("IN:INTL");
	}
	
	public boolean isInternationalOut() {
		return destinationType.equalsIgnoreCase("OUT:INTL");
	}
	
	public boolean isVMTrans() {
		return destinationType.equalsIgnoreCase("IN:VTRANS");
	}
	
	public boolean isCallTrans() {
		return (destinationType.equalsIgnoreCase("IN:CTRANS") || destinationType.equalsIgnoreCase("OUT:CTRANS"));
	}
	
	public Filter getFilter() {
		// Only incoming, non-recording calls are matched against filters, using the raw caller ID;
		// all other calls return null.
		if (destinationType.toUpperCase().startsWith("IN:")) {
			if(!isRecordingIn())
				return SystemTypes.getInstance().filters.matchNumber(callerID.getRaw());
		}
		return null;
	}
	
	@Override
	public String getID() {
		return uniqueID;
	}

	@Override
	public String getIdentifyingString() {
		return uniqueID;
	}
}
