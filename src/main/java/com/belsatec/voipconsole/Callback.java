package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Callback on the system, and all its configuration properties. It is only ever a
 * routing target, written as "cb:" plus its id.
 */
public class Callback extends ObjectBase
{
	public PhoneNumber number = new PhoneNumber("");
	public PhoneNumber callerID = new PhoneNumber("");
	public int delay = 5;
	public int responseTimeout = 10;
	public int digitTimeout = 5;

	public Callback(JSONObject obj)
	{
		init();

		try
		{
			// A missing "callback" field gives id 0, which saveToServer treats as a new callback.
			this.id = getInt(obj, "callback", 0);
			this.name = obj.getString("description");
			this.number = new PhoneNumber(obj.getString("number"));
			this.delay = getInt(obj, "delay_before", 0);
			this.responseTimeout = getInt(obj, "response_timeout", 0);
			this.digitTimeout = getInt(obj, "digit_timeout", 0);
			this.callerID = new PhoneNumber(obj.optString("callerid_number", ""));
		}
		catch (JSONException e)
		{
			// A JSONException leaves the failing field and all later fields at their earlier
			// values.
			e.printStackTrace();
		}
	}

	public Callback()
	{
		super();
		init();
	}

	private void init()
	{
		elementName = "Callback";
		shortForm = "cb";
		writeString = "setCallback";
	}

	@Override
	public void saveToServer(ViewActivity caller, boolean isAdd, RequestTask task, boolean execute)
	{
		if (task == null)
			task = caller.requests.getSaveTask(writeString, isAdd, null);

		// Only saved callbacks (id > 0) send their id. Without one the request adds a callback.
		if (this.id > 0)
			task.addParam("callback", this.id);

		task.addParam("description", this.name);
		task.addParam("number", this.number.getRaw());
		task.addParam("delay_before", this.delay);
		task.addParam("response_timeout", this.responseTimeout);
		task.addParam("digit_timeout", this.digitTimeout);
		task.addParam("callerid_number", this.callerID.getRaw());

		if (execute)
			caller.requests.executeSaveTasks();
	}

	@Override
	public int compareTo(ObjectBase other)
	{
		Callback otherCallback = (Callback)other;

		// Sort orders -1 and 0 sort by name. Any other order sorts by raw number, ignoring case.
		switch (SystemTypes.getInstance().callbacks.sortOrder)
		{
			case -1:
			case 0:
				return this.name.compareTo(otherCallback.name);

			default:
				return this.number.getRaw().compareToIgnoreCase(otherCallback.number.getRaw());
		}
	}
}
