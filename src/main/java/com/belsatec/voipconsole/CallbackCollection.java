package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * Collection/container class for the Callbacks on the system.
 * Extends CollectionBase.
 *
 */
public class CallbackCollection extends CollectionBase
{
	public CallbackCollection()
	{
		super("getCallbacks");
	}

	@Override
	protected void addItem(JSONObject response)
	{
		addMember(new Callback(response));
		super.addItem(response);
	}

	public Callback getCallback(int index)
	{
		return (Callback)members.get(index);
	}
}
