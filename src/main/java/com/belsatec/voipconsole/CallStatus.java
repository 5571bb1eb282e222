package com.belsatec.voipconsole;

/**
 * How a call ended, as CallDetail works it out from its description and disposition.
 */
public enum CallStatus {
	INCOMING,
	OUTGOING,
	MISSED,
	BUSY,
	FAILED,
	RECORDING
}
