/*
 * Base for server-backed records. It holds id, name, key and display fields, receives request
 * responses, and parses successful payloads through overridable hooks. newTask builds a
 * RequestTask from requestString and registers this object as both the response receiver and the
 * post-request handler. taskSucceeded and taskFailed update waiting, timeout and unavailable and
 * notify the ObjectListener. executePostRequest reads the payload through readJson or readRaw and
 * then calls taskCompleted on every path. Each instance takes a unique suffix from a static
 * counter for addExt, and the base save methods only start a spinner.
 */
package com.belsatec.voipconsole;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectBase extends ElementBase implements Comparable<ObjectBase>, ResponseReceiver, PostRequest {

	public String elementName;
	public String shortForm;
	public int id;
	public String name;
	public String key;
	public String writeString;
	public CollectionBase collection;
	
	/**
	 * Replaced with ".N" from nextUnique by every constructor, so even a copy gets its own suffix.
	 */
	private String unique = ".0";
	protected RequestTask task;
	protected boolean waiting;
	protected String requestString;
	protected boolean timeout;
	protected boolean unavailable;
	
	protected ObjectListener listener;

	protected MultipleRequests multipleRequests;

	/**
	 * Shared counter, advanced once per constructed instance.
	 */
	public static int nextUnique = 1;  

	public ObjectBase() {
		id = 0;
		name = "";
		key = "";
		collection = null;
		elementName = "";
		shortForm = "";
		writeString = "";
		task = null;
		waiting = false;
		timeout = false;
		requestString = "";
		unavailable = false;
		listener = null;
		multipleRequests = null;
		setUnique();
	}

	public ObjectBase(boolean isNew) {
		super(isNew);
		id = 0;
		name = "";
		key = "";
		collection = null;
		elementName = "";
		shortForm = "";
		writeString = "";
		task = null;
		waiting = false;
		timeout = false;
		requestString = "";
		unavailable = false;
		listener = null;
		multipleRequests = null;
		setUnique();
	}

	/**
	 * Request state such as the task, listener and waiting stays reset, and only data fields come
	 * from the original.
	 */
	public ObjectBase(ObjectBase original) {
		id = 0;
		name = "";
		key = "";
		collection = null;
		elementName = "";
		shortForm = "";
		writeString = "";
		task = null;
		waiting = false;
		timeout = false;
		requestString = "";
		unavailable = false;
		listener = null;
		multipleRequests = null;
		copy(original);
		setUnique();
	}

	
	public ObjectBase(String key, String name) {
		id = 0;
		this.key = key;
		this.name = name;
		collection = null;
		elementName = "";
		shortForm = "";
		writeString = "";
		task = null;
		waiting = false;
		timeout = false;
		requestString = "";
		unavailable = false;
		listener = null;
		multipleRequests = null;
		setUnique();
	}

	public ObjectBase(int id, String name) {
		this.id = id;
		this.name = name;
		key = "";
		collection = null;
		elementName = "";
		shortForm = "";
		writeString = "";
		task = null;
		waiting = false;
		timeout = false;
		requestString = "";
		unavailable = false;
		listener = null;
		multipleRequests = null;
		setUnique();
	}

	/**
	 * When nextUnique is 7, unique becomes ".7" and the counter moves to 8.
	 */
	private void setUnique() {
		unique = ".";
		unique += nextUnique++;
	}

	/**
	 * With unique ".7" and a request string "list", the result is "uuu.7.list".
	 */
	public String addExt(String requestString) {
		String ext = "uuu";
		ext += unique;
		ext += "." + requestString;
		return ext;
	}

	protected void copy(ObjectBase source) {
		super.copy(source);
		elementName = source.elementName;
		shortForm = source.shortForm;
		id = source.id;
		name = source.name;
		key = source.key;
		collection = source.collection;
		writeString = source.writeString;
	}

	public String getTypeName() {
		return this.getClass().getSimpleName();
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return "";
	}
	
	public String getWriteString() {
		return "";
	}
	
	public void updateID(JSONObject json) {
		
	}
	
	public String getUniquePattern() {
		return unique;
	}

	public void updateRouting(String originalGroup, String newGroup) {

	}
	
	/**
	 * The given batch object is used only for this call. Afterwards the field is set to
	 * activity.requests, not to its earlier value.
	 */
	public void saveToServerFromMassChange(ViewActivity activity, boolean checkErrors, RequestTask referenceTask, boolean waitForExecution, MultipleRequests multipleRequests) {
		this.multipleRequests = multipleRequests;
		saveToServerFromMassChange(activity, checkErrors, referenceTask, waitForExecution);
		this.multipleRequests = activity.requests;
	}
	
	public void saveToServerFromMassChange(ViewActivity activity, boolean checkErrors, RequestTask referenceTask, boolean waitForExecution) {
		saveToServer(activity, checkErrors, referenceTask, waitForExecution);
	}
	
	public void saveToServer(ViewActivity activity, boolean checkErrors, RequestTask referenceTask, boolean waitForExecution, MultipleRequests multipleRequests) {
		this.multipleRequests = multipleRequests;
		saveToServer(activity, checkErrors, referenceTask, waitForExecution);
		this.multipleRequests = activity.requests;
	}
	
	/**
	 * The base only shows the spinner; subclasses perform the actual save.
	 */
	public void saveToServer(ViewActivity activity, boolean checkErrors, RequestTask referenceTask, boolean waitForExecution) {
		activity.busy.showSpinner(true, true);
	}
	
	public boolean anyValidRoutingChanges(String original, String update) {
		
		return false;
	}

	/**
	 * Natural order is the case-sensitive String order of name.
	 */
	public int compareTo(ObjectBase another) {
		return this.name.compareTo(another.name);
	}

	/**
	 * Any exception, such as a missing key or a non-numeric value, returns defaultValue.
	 */
	int getInt(JSONObject json, String key, int defaultValue) {
		try {
			return json.getInt(key);
		} catch (Exception e) {

		}
		return defaultValue;
	}

	double getDouble(JSONObject json, String key, double defaultValue) {
		try {
			return json.getDouble(key);
		} catch (Exception e) {

		}
		return defaultValue;
	}

	public String getIdentifyingString() {
		return Integer.toString(id);
	}

	/**
	 * A running task is cancelled first. With an empty requestString no new task is made and task
	 * stays null, but the listener is still stored.
	 */
	public void newTask(ObjectListener listener) {
		this.listener = listener;
		if (task != null) {
			task.cancel();
			task = null;
			waiting = false;
		}
		if (requestString.length() > 0) {
			task = new RequestTask(this, requestString);
			addExtraParameters();
			task.setPostRequest(this);
		}
	}

	protected void addExtraParameters() {

	}

	// ResponseReceiver implementation methods

	@Override
	public void taskSucceeded(JSONObject json, RequestTask task, String text, ObjectBase entity) {
		try {
			String status = "";
			if (json != null) {
				status = json.getString("status");
			}
			// A "method_maintenance" status sets unavailable and then falls through to the success
			// notification. A null JSON leaves status empty, which is reported as a failure with
			// an empty status.
			if (status.equals("method_maintenance")) {
				unavailable = true;
			} else if ((!status.startsWith("no_") || status.equals("no_base64file")) && !status.equals("success")) {
				// "no_" statuses other than no_base64file are treated as a successful empty result
				waiting = false;
				if (listener != null) {
					listener.objectRequestFailed(this, status, requestString);
				}
				return;
			}
		} catch (JSONException e) {
			// A response without a status logs the error and is then reported as a success.
			e.printStackTrace();
		}
		timeout = false;
		waiting = false;
		if (listener != null) {
			listener.objectRequestSucceeded(this);
		}
	}

	@Override
	public void taskFailed(RequestTask task, String rawResult, boolean timeout) {
		// Marks the object as no longer waiting before the listener hears of the failure.
		this.timeout = timeout;
		waiting = false;
		if (listener != null) {
			listener.objectRequestFailed(this, rawResult, requestString);
		}
	}

	// END ResponseReceiver implementation methods	

	// PostRequest methods

	@Override
	public void executePostRequest(JSONObject json, RequestTask task, String text) {
		try {
			if (json != null) {
				if (json.getString("status") != null) {
					String status = json.getString("status");
					if (status.equals("success")) {
						// With processFirst set, the payload is looked up under the key given by
						// text. If that key holds an array, only its first element is read.
						// Otherwise text itself is passed to readRaw.
						if (task.processFirst) {
							JSONArray jsonList = json.optJSONArray(text);
							if (jsonList != null) {
								if (jsonList.length() > 0) {
									JSONObject jsonObj = jsonList.getJSONObject(0);
									readJson(jsonObj);
								}
							} else {
								JSONObject jsonO = json.getJSONObject(text);
								if (jsonO != null) {
									readJson(jsonO);
								}
							}
						} else {
							readRaw(text);
						}
					}
				}
			}
		} catch (Exception e) {

		} finally {
			// Parse errors are swallowed above, and taskCompleted still runs for a non-success
			// status or a null JSON.
			taskCompleted();
		}
	}

	protected void taskCompleted() {

	}

	protected boolean isAccounts(String user) {
		// True for names starting with "account", or equal to one fixed name ignoring case.
		return user.startsWith("account") || user.equalsIgnoreCase("parker");
	}

	protected void readJson(JSONObject json) {

	}

	protected void readRaw(String input) {

	}

	// END PostRequest methods

}
