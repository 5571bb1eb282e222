/*
 * Holds the records returned by the getDISAs request, turning each JSON item into a DISA member
 * that getDISA casts back by index.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class DISACollection extends CollectionBase {
  public DISACollection() {
    super("getDISAs");
  }






  @Override
  protected void addItem(JSONObject data) {
    addMember(new DISA(data));

    super.addItem(data);
  }






  public DISA getDISA(int index) {
    return (DISA) members.get(index);
  }
}
