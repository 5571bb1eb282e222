/*
 * Keeps a call's date and a party string, the raw caller ID when isRecordingIn is true, else the
 * destination, and matches calls on both.
 */
package com.belsatec.voipconsole;

import java.util.Date;

class RecHolder {
	Date date;
	String caller = "";

	public RecHolder(CallDetail object) {
		date = object.date;
		if (object.isRecordingIn()) {
			caller = object.callerID.getRaw();
		} else {
			caller = object.destination;
		}
	}

	public boolean isMatch(CallDetail object) {
		RecHolder that = new RecHolder(object);
		return (date != null && date.getTime() == that.date.getTime()) && (caller.equals(that.caller));
	}
}
