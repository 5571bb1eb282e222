package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * A Collection of Ring Groups
 *
 */
public class RingGroupCollection extends CollectionBase {

  // Constructor

  /**
   * Initializes Ring Group Collection
   */
  public RingGroupCollection() {
    // "getRingGroups" is the request name handed to the base collection.
    super("getRingGroups");
    sortOrder = 0;
  }

  // Inherited Methods

  /**
   * Create Ring Group record from JSON and add to collection
   *
   * @param jRec JSON object
   */
  @Override
  protected void addItem(JSONObject jRec) {
    // The parsed record joins the collection before the base class handles the raw JSON.
    addMember(new RingGroup(jRec));
    super.addItem(jRec);
  }

  // Methods

  /**
   * Get Ring Group
   *
   * @param index Index in collection
   * @return Ring Group record
   */
  public RingGroup getRingGroup(int index) {
    return (RingGroup) members.get(index);
  }
}
