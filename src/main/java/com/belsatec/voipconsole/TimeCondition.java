/*
 * Models a time condition with a name, a match routing, a no-match routing and a list of time
 * ranges. The JSON constructor splits six semicolon-separated fields into parallel arrays and
 * builds one Condition per position, keeping a copy of each in originalConditions. saveToServer
 * joins the current conditions back into the same six fields and refreshes that copy. resetValues
 * restores conditions from the copy. Routing strings can be retargeted through
 * anyValidRoutingChanges and updateRouting.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeCondition extends ObjectBase {

  /**
   * These defaults are used by a new, unsaved condition; the JSON constructor replaces them.
   */
  public String routingMatch = "sys:hangup";
  public String routingNoMatch = "none:";
  /**
   * Holds copies of the last loaded or saved ranges, made with Condition's copy constructor, which
   * resetValues uses to discard edits.
   */
  private final ArrayList<Condition> originalConditions = new ArrayList<>();

  public ArrayList<Condition> conditions = new ArrayList<>();

  public TimeCondition() {
    init();
  }

  public TimeCondition(JSONObject object) {
    init();

    try {
      // A missing key throws JSONException at that point, so later fields keep their defaults and
      // no ranges are added.
      id = getInt(object, "timecondition", 0);
      name = object.getString("name");

      routingMatch = object.getString("routing_match");
      // A routing shorter than 2 characters, such as an empty string, becomes "none:".
      if (routingMatch.length() < 2) {
        routingMatch = "none:";
      }
      routingNoMatch = object.getString("routing_nomatch");
      if (routingNoMatch.length() < 2) {
        routingNoMatch = "none:";
      }

      // The empty check matters because "".split(";") yields one empty entry, which would
      // otherwise create a range. The entry count of starthour decides how many ranges are built,
      // and the other five arrays are read at the same positions.
      String[] hourStart = object.getString("starthour").isEmpty() ? new String[0] : object.getString("starthour").split(";");
      String[] hourMinuteStart = object.getString("startminute").split(";");
      String[] hourStop = object.getString("endhour").split(";");
      String[] hourMinuteStop = object.getString("endminute").split(";");
      String[] weekdayStart = object.getString("weekdaystart").split(";");
      String[] weekdayEnd = object.getString("weekdayend").split(";");

      for (int i = 0; i < hourStart.length; i++) {
        Condition condition = new Condition();
        // A "*" in any of the four time fields makes that range 0:0–0:0. For example, starthour
        // "8;*", startminute "30;*", endhour "17;*" and endminute "0;*" give a first range of
        // 8:30–17:0 and an all-zero second range.
        if ((hourStart[i].equals("*")) || (hourMinuteStart[i].equals("*")) || (hourStop[i].equals("*")) || (hourMinuteStop[i].equals("*"))) {
          condition.startHour = 0;
          condition.startMinute = 0;
          condition.endHour = 0;
          condition.endMinute = 0;
        } else {
          condition.startHour = Integer.parseInt(hourStart[i]);
          condition.startMinute = Integer.parseInt(hourMinuteStart[i]);
          condition.endHour = Integer.parseInt(hourStop[i]);
          condition.endMinute = Integer.parseInt(hourMinuteStop[i]);
        }
        condition.startDOW = weekdayStart[i];
        condition.endDOW = weekdayEnd[i];
        // The copy goes to originalConditions and the parsed object to conditions, so later edits
        // can be undone by resetValues.
        originalConditions.add(new Condition(condition));
        conditions.add(condition);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void init() {
    elementName = "Time Condition";
    shortForm = "tc";
    writeString = "setTimeCondition";
  }

  @Override
  public void saveToServer(ViewActivity activity, boolean dialogCaller, RequestTask task, boolean execute) {
    // Without a task from the caller, a new setTimeCondition save task is taken from the
    // activity's requests. With execute false, the parameters wait for a later executeSaveTasks
    // call.
    if (task == null) {
      task = activity.requests.getSaveTask("setTimeCondition", dialogCaller, null);
    }

    // An id of 0 marks an unsaved condition, so no timecondition parameter is sent;
    // TimeConditionActivity.saveSucceeded then reads the assigned id from the response.
    if (id > 0) {
      task.addParam("timecondition", id);
    }

    task.addParam("name", name);
    task.addParam("routing_match", routingMatch);
    task.addParam("routing_nomatch", routingNoMatch);

    StringBuilder startHours = new StringBuilder();
    StringBuilder startMinutes = new StringBuilder();
    StringBuilder endHours = new StringBuilder();
    StringBuilder endMinutes = new StringBuilder();
    StringBuilder startDays = new StringBuilder();
    StringBuilder endDays = new StringBuilder();

    // The ranges being sent become the new baseline for resetValues.
    originalConditions.clear();
    for (int i=0; i<conditions.size(); i++) {
      Condition condition = conditions.get(i);
      originalConditions.add(new Condition(condition));

      // Each entry after the first is preceded by a separator in all six builders, which keeps the
      // lists aligned; two ranges give, for example, "8;*".
      if (i > 0) {
        startHours.append(";");
        startMinutes.append(";");
        endHours.append(";");
        endMinutes.append(";");
        startDays.append(";");
        endDays.append(";");
      }

      // An all-zero range is written as "*" for both hours and both minutes, mirroring the parser,
      // while 8:30–17:0 is written as 8, 30, 17 and 0. Weekdays are written as stored.
      if ((condition.startHour == 0) && (condition.startMinute == 0) && (condition.endHour == 0) && (condition.endMinute == 0)) {
        startHours.append("*");
        startMinutes.append("*");
      } else {
        startHours.append(condition.startHour);
        startMinutes.append(condition.startMinute);
      }
      startDays.append(condition.startDOW);
      if ((condition.startHour == 0) && (condition.startMinute == 0) && (condition.endHour == 0) && (condition.endMinute == 0)) {
        endHours.append("*");
        endMinutes.append("*");
      } else {
        endHours.append(condition.endHour);
        endMinutes.append(condition.endMinute);
      }
      endDays.append(condition.endDOW);
    }

    task.addParam("starthour", startHours.toString());
    task.addParam("startminute", startMinutes.toString());
    task.addParam("weekdaystart", startDays.toString());
    task.addParam("endhour", endHours.toString());
    task.addParam("endminute", endMinutes.toString());
    task.addParam("weekdayend", endDays.toString());

    // initiate requests
    if (execute) {
      activity.requests.executeSaveTasks();
    }
  }

  public Condition addRange() {
    // The new range is appended only to conditions, so resetValues drops it again.
    Condition condition = new Condition(true);
    conditions.add(condition);

    return condition;
  }

  public void resetValues() {
    // The list is rebuilt from copies, so the restored ranges can be edited without altering the
    // baseline.
    conditions.clear();

    for (int i = 0; i < originalConditions.size(); i++) {
      conditions.add(new Condition(originalConditions.get(i)));
    }
  }

  @Override
  public int compareTo(ObjectBase o) {
    TimeCondition other = (TimeCondition) o;

    // The order comes from String.compareTo on the names, so it is case-sensitive.
    return name.compareTo(other.name);
  }

  @Override
  public boolean anyValidRoutingChanges(String origRouting, String newRouting) {
    // A new routing for which isAccounts is true is rejected. Otherwise a change applies when
    // either routing equals the original, ignoring case.
    if (isAccounts(newRouting)) {
      return false;
    }

    return ((routingMatch.equalsIgnoreCase(origRouting)) || (routingNoMatch.equalsIgnoreCase(origRouting)));
  }

  @Override
  public void updateRouting(String origRouting, String newRouting) {
    // The two routings are checked independently, so when both point at the original target, both
    // are replaced.
    if (routingMatch.equalsIgnoreCase(origRouting)) {
      routingMatch = newRouting;
    }

    if (routingNoMatch.equalsIgnoreCase(origRouting)) {
      routingNoMatch = newRouting;
    }
  }

}
