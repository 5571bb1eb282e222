/*
 * Holds one call forward, with its description, destination number and caller ID override, and
 * moves it between the server's JSON and the app. It is filled either from a JSON record or empty
 * for a new entry, written back through a save request task, and ordered by name or number
 * according to the shared forwards collection's sort order.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Forward on the system, and all their configuration properties.
 *
 */

public class Forward extends ObjectBase
{
	public PhoneNumber number = new PhoneNumber("");
	public PhoneNumber override = new PhoneNumber("");

	public Forward(JSONObject obj)
	{
		// Sets the element name, short form and write command before parsing, so they are present
		// even if a JSON field is missing.
		init();
		
		try 
		{
			// A missing "forwarding" value gives id 0, the value the save and list code treat as a
			// not-yet-added forward.
			this.id = getInt(obj, "forwarding", 0);
			this.name = obj.getString("description");
			this.number = new PhoneNumber(obj.getString("phone_number"));
			this.override = new PhoneNumber(obj.getString("callerid_override"));
		} 
		catch (JSONException e) 
		{
			// On a missing key, the fields read before it keep their parsed values and the rest
			// keep their defaults.
			e.printStackTrace();
		}
	}
	
	public Forward()
	{
		super();
		init();
	}
	
	private void init()
	{
		elementName = "Forward";
		shortForm = "fwd";
		writeString = "setForwarding";
	}

	@Override
	public void saveToServer(ViewActivity caller, boolean isAdd, RequestTask task, boolean execute) 
	{
		// A caller may pass a shared task so several objects go out in one batch; otherwise a new
		// save task is taken from the caller's request queue.
		if (task == null)
			task = caller.requests.getSaveTask(writeString, isAdd, null);

		// The id is sent only for an existing forward; a new one (id 0) omits it.
		if (this.id > 0)
			task.addParam("forwarding", this.id);

		task.addParam("description", this.name);
		task.addParam("phone_number", this.number.getNumber());
		task.addParam("callerid_override", this.override.getNumber());

		// With execute false the parameters stay queued until the caller runs the save tasks
		// itself.
		if (execute)
			caller.requests.executeSaveTasks();
	}	

	@Override
	public int compareTo(ObjectBase other)
	{
		Forward otherForward = (Forward)other;
		
		// Orders -1 and 0 sort by description (case-sensitive); any other order compares raw
		// numbers ignoring case.
		switch (SystemTypes.getInstance().forwards.sortOrder)
		{
			case -1:
			case 0:
				return this.name.compareTo(otherForward.name);

			default:
				return this.number.getRaw().compareToIgnoreCase(otherForward.number.getRaw());				
		}		
	}
}
