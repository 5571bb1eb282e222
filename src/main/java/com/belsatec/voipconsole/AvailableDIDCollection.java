package com.belsatec.voipconsole;

import org.json.JSONObject;

/**
 * Numbers available to order in one rate centre. method is getDIDsUSA (key "state") or
 * getDIDsCAN (key "province").
 */
public class AvailableDIDCollection extends CollectionBase
{
	private String provStateKey, provState, ratecenter;

	public AvailableDIDCollection (String method, String provStateKey, String provState, String ratecenter)
	{
		super (method);
		this.provStateKey = provStateKey;
		this.provState = provState;
		this.ratecenter = ratecenter;
	}

	@Override
	protected void addItem (JSONObject obj)
	{
		addMember (new AvailableDID (obj));
		super.addItem (obj);
	}

	public AvailableDID getAvailableDID (int index)
	{
		return (AvailableDID) members.get (index);
	}

	@Override
	public void addExtraParameters()
	{
		task.addParam (provStateKey, provState);
		task.addParam ("ratecenter", ratecenter);
	}
}
