/*
 * Keeps the member profiles from "getConferenceMembers", turning each JSON item into a Participant
 * before the base class handles it.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class ParticipantCollection extends CollectionBase
{
	public int index = 0;
	
	public ParticipantCollection()
	{
		super("getConferenceMembers");
	}
	
	protected void addItem(JSONObject item)
	{
		addMember(new Participant(item));
		super.addItem(item);
	}

	public Participant getParticipant(int index)
	{
		return (Participant)members.get(index);
	}
}
