/*
 * Loads hunting members through the base request "getHuntingMembers", sending index as a
 * parameter. Each JSON item gets a HuntingMember carrying that index, marked as not new.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class HuntingMemberCollection extends CollectionBase {

    public HuntingMemberCollection() {
        super("getHuntingMembers");
    }

    int index = 0;

    protected void addItem(JSONObject o) {
        addMember(new HuntingMember(index, false));
        super.addItem(o);
    }

    public HuntingMember getHuntingMember(int index) {
        return (HuntingMember) members.get(index);
    }

    public void addExtraParameters() {
        task.addParam("index", index);
    }

}
