/*
 * Holds one DISA record, its name, PIN, digit timeout and caller ID override, built from server
 * JSON and written back as a setDISA save request. init sets the element name, short form and
 * write command that saveToServer reuses, and compareTo orders records by name or PIN according to
 * the collection's sort order.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class DISA extends ObjectBase {
  public DISA() {
    // empty constructor
    init();
  }


  public DISA(JSONObject data) {
    // load from json
    init();
    // If any getString call throws, the catch ends loading, so the fields after it keep their
    // defaults.
    try {
      id = getInt(data, "disa", 0);
      name = data.getString("name");
      pin = data.getString("pin");
      timeout = getInt(data, "digit_timeout", 0);
      callerID = new PhoneNumber(data.getString("callerid_override"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  private void init() {
    elementName = "DISA";
    shortForm = "disa";
    writeString = "setDISA";
  }


  public String pin = "";
  public int timeout = 0;
  public PhoneNumber callerID = new PhoneNumber("");








  @Override
  public void saveToServer(ViewActivity activity, boolean allowLogging, RequestTask task, boolean execute) {
    // Without a caller-supplied task, one is taken from the activity's save queue.
    if (task == null)
      task = activity.requests.getSaveTask(writeString, allowLogging, null);


    // don't write this ID if it is zero
    if (id > 0)
      task.addParam(shortForm, id);


    task.addParam("name", name);
    task.addParam("pin", pin);
    task.addParam("digit_timeout", timeout);
    task.addParam("callerid_override", callerID.getRaw());


    // Passing execute as false lets a caller add more parameters or tasks before sending.
    if (execute)
      activity.requests.executeSaveTasks();
  }








  @Override
  public int compareTo(ObjectBase other) {
    // cast it to the correct type for this class
    DISA od =
      (DISA)other;
    // get the sort order
    int sortOrder = SystemTypes.getInstance().disas.sortOrder;


    // Sort order -1 or 0 sorts by name; any other value sorts by PIN.
    if (sortOrder == -1 || sortOrder == 0)	return name.compareTo(od.name);
    else return pin.compareTo(od.pin);
  }
}
