/*
 * Holds the TimeCondition objects loaded by the "getTimeConditions" request; each JSON item is
 * converted before the base addItem runs.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class TimeConditionCollection extends CollectionBase {

  public TimeConditionCollection() {
    super("getTimeConditions");
    sortOrder = 0;
  }

  @Override
  protected void addItem(JSONObject jsonObject) {
    addMember(new TimeCondition(jsonObject));

    super.addItem(jsonObject);
  }

  public TimeCondition getTimeCondition(int index) {
    return (TimeCondition) members.get(index);
  }

}
