/*
 * Holds the sequences fetched by the getSequences request and builds a Sequence from each JSON
 * object received.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

class SequenceCollection extends CollectionBase
{
    protected void addItem(JSONObject obj)
    {
        addMember(new Sequence(obj));
        super.addItem(obj);
    }

    public Sequence getSequence(int index)
    {
        return ((Sequence) members.get(index));
    }

    public SequenceCollection()
    {
        super("getSequences");
    }
}
