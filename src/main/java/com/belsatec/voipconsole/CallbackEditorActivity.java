package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class CallbackEditorActivity extends EditorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (restart)
			return;

		setTitle("Edit Callback");
		this.typeName = "Callback";
		// Stays 0 for a callback that has not been saved yet.
		this.typeID = CallbackActivity.stack.peek().id;

		createFragment(new CallbackEditorFragment());
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor prefs)
	{
		Callback callback = CallbackActivity.stack.peek();

		// Keys pass through addExt so that each callback stores its own values. The fragment sets
		// only the summaries of the three lists, so their values are seeded here, in the same
		// "N Seconds" form as the summaries.
		prefs.putString(callback.addExt("textCallbackName"), callback.name);
		prefs.putString(callback.addExt("textCallbackNumber"), callback.number.getNumber());
		prefs.putString(callback.addExt("textCallbackCallerID"), callback.callerID.getNumber());
		prefs.putString(callback.addExt("listCallbackDelay"), getSeconds(callback.delay));
		prefs.putString(callback.addExt("listCallbackResponse"), getSeconds(callback.responseTimeout));
		prefs.putString(callback.addExt("listCallbackDigit"), getSeconds(callback.digitTimeout));
	}

	@Override
	protected void readPreferences(SharedPreferences prefs)
	{
		Callback callback = CallbackActivity.stack.peek();

		callback.name = prefs.getString(callback.addExt("textCallbackName"), "");
		callback.number = new PhoneNumber(prefs.getString(callback.addExt("textCallbackNumber"), ""));
		callback.callerID = new PhoneNumber(prefs.getString(callback.addExt("textCallbackCallerID"), ""));
		// A missing key falls back to "0" before parsing.
		callback.delay = parseTimeList(prefs.getString(callback.addExt("listCallbackDelay"), "0"));
		callback.responseTimeout = parseTimeList(prefs.getString(callback.addExt("listCallbackResponse"), "0"));
		callback.digitTimeout = parseTimeList(prefs.getString(callback.addExt("listCallbackDigit"), "0"));
	}

	/**
	 * 1 gives "1 Second", any other count "N Seconds".
	 */
	private String getSeconds(int seconds)
	{
		return seconds + " Second" + (seconds == 1 ? "" : "s");
	}
}
