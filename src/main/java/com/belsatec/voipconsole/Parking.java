/*
 * Models one call parking lot: the field defaults and init apply to a new lot, the JSON
 * constructor fills them from a server item, and saveToServer sends them back as setCallParking
 * parameters. A failover of the form vm:<n> is split on load into failOver "vm" plus the voicemail
 * number, and joined again on save. The routing methods rewrite the destination when the account
 * route it matches is replaced.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class Parking extends ObjectBase {
	
	int timeout = 300;
	String musicOnHold = "default";
	String failOver = "callback";
	String language = "en";
	String destination = "parker";
	int voicemail = 0;
	int delay = 1;
	int blfLamps = 0;
		
	public Parking() {
		init();
	}
	
	public Parking(JSONObject jo) {
		init();		
		try {
			// A missing string key throws, and the catch leaves that field and every later one at
			// its default.
			id = getInt(jo, "callparking", 0);
			name = jo.getString("name");
			timeout = getInt(jo, "timeout", 0);
			musicOnHold = jo.getString("musiconhold");
			failOver = jo.getString("failover");
			language = jo.getString("language");
			destination = jo.getString("destination");
			delay = getInt(jo, "delay", 0);
			blfLamps = getInt(jo, "blf_lamps", 0);
			// A failover such as "VM:12" is matched case-insensitively; the number goes into
			// voicemail via RoutingParts and failOver becomes "vm", which saveToServer turns back
			// into "vm:" plus that number.
			if (failOver.toLowerCase().startsWith("vm:")){
				voicemail = (new RoutingParts(failOver)).intValue;
				failOver = "vm";
			}
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	private void init() {
		elementName = "Call Parking";
		shortForm = "parking";		
		writeString = "setCallParking";
	}
	
	@Override
	public void saveToServer(ViewActivity activity, boolean showSpinner, RequestTask addToThisTask, boolean executeTaskImmediate) {		
		// When a task is passed in, the parameters are appended to it; otherwise a new
		// setCallParking save task is created.
		RequestTask task = addToThisTask;
		if (task == null)
			task = activity.requests.getSaveTask("setCallParking", showSpinner, null);
		// An id of 0 marks a lot not yet on the server, so no callparking id is sent.
		if (id > 0)
			task.addParam("callparking", id);
		task.addParam("name", name);		
		task.addParam("timeout", timeout);
		// Music on hold is sent under both the music and musiconhold keys.
		task.addParam("music", musicOnHold);
		task.addParam("musiconhold", musicOnHold);
		if (failOver.equalsIgnoreCase("vm"))
			task.addParam("failover", "vm:" + voicemail);
		else
			task.addParam("failover", failOver);		
		task.addParam("destination", destination);
		task.addParam("delay", delay);
		task.addParam("language", language);				
		task.addParam("blf_lamps", blfLamps);		
		
		if (executeTaskImmediate)
			activity.requests.executeSaveTasks();
	}
	
	@Override
	public boolean anyValidRoutingChanges(String oldRoute, String newRoute) {
		// Only account routes count; true when the old route is an account whose value equals this
		// lot's destination, ignoring case.
		if (!isAccounts(newRoute))
			return false;

		RoutingParts curr = new RoutingParts(oldRoute);
						
		return (curr.typeLower.equals("account") &&
				destination.equalsIgnoreCase(curr.value));
	}
	
	@Override
	public void updateRouting(String oldRoute, String newRoute) {		
		RoutingParts curr = (new RoutingParts(oldRoute));
				
		if (curr.typeLower.equals("account"))
			if (destination.equalsIgnoreCase(curr.value)) {
				// Only the value part of the new route is kept as the destination.
				destination = (new RoutingParts(newRoute)).value;				
		}
	}
}
