package com.belsatec.voipconsole;

import java.util.Date;

/**
 * One saved link to a call recording. It is stored as the backtick-separated text
 * "time`caller`name`account", where time is in epoch milliseconds, and links sort newest first.
 */
class RecordingLink implements Comparable<RecordingLink> {
	//	time`caller`name`account
	public String caller = "";
	public Date date = null;
	public String name = "";
	public String account = "";

	public RecordingLink(CallRecording rec) {
		// The date is copied, so later changes to rec.date do not move this link.
		date = new Date(rec.date.getTime());
		// For an incoming call the other party is the caller; for any other type it is the
		// destination.
		if(rec.type.equalsIgnoreCase("incoming")) {
			caller = rec.caller;
		}
		else {
			caller = rec.destination;
		}
		name = rec.name;
		account = rec.account;
	}

	public RecordingLink(String s) {
		// Fields are set in order. If one fails to parse or is missing, the fields before it keep
		// their parsed values and the rest keep their defaults.
		String[] parts = s.split("`");
		try {
			// Inside a TRY in case there is any problems, we don't want the app to crash so we create the object
			// even if some of the fields were blank.
			date = new Date(Long.parseLong(parts[0]));
			caller = parts[1];
			name = parts[2];
			account = parts[3];
		} catch(Exception e){}
	}

	@Override
	public String toString() {
		return date.getTime()+"`"+caller+"`"+name+"`"+account;
	}

	public void addRecording(CallRecording rec) {
		date = rec.date;
		if(rec.type.equalsIgnoreCase("incoming")) {
			caller = rec.caller;
		}
		else {
			caller = rec.destination;
		}
		name = rec.name;
		account = rec.account;
	}

	@Override
	public int compareTo(RecordingLink obj) {
		// The comparison is reversed, so sorting puts the latest date first.
		return obj.date.compareTo(date);
	}

	public String getKey() {
		// This must match the key that RecordingLinkCollection.findRec builds.
		return caller+"-"+date.getTime();
	}

}
