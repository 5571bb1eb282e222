package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * Class to hold a collection of static members
 */
public class StaticMemberCollection extends CollectionBase {

    public StaticMemberCollection() {
        super("getStaticMembers");
    }

    /**
     * Must be set before a fetch. It is sent as a request parameter and stored as queueID on every
     * member read.
     */
    int queue = 0;

    public StaticMember getStaticMember(int position) {
        return (StaticMember)members.get(position);
    }


    /**
     * Add one item to the internal representation.
     * @param jsonMember the static member as returned by the server
     */
    @Override
    protected void addItem(JSONObject jsonMember) {
        addMember(new StaticMember(jsonMember, queue));
        super.addItem(jsonMember);
    }

    /**
     * Tells the base class that we have an additional
     * parameter: the queue the members belong to.
     */
    @Override
    public void addExtraParameters() {
        // Sends the queue along with the getStaticMembers request.
        task.addParam("queue", queue);
    }


}
