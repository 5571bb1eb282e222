/*
 * Holds one voicemail message's file from JSON (mailbox, folder, message number and data string);
 * a missing key stops parsing and leaves the later fields at their defaults.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailFile extends ObjectBase {
	public String mailbox = "";
	public String folder = "";
	public int number = 0;
	public String data = "";

	public VoicemailFile(JSONObject jsonObj)
	{
		try {
			mailbox = jsonObj.getString("mailbox");
			folder = jsonObj.getString("folder");
			number = jsonObj.getInt("message_num");
			data = jsonObj.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
