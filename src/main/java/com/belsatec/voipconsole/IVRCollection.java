/*
 * Holds the IVRs loaded by getIVRs. Each JSON item becomes an IVR member, and getIVR casts members
 * back by position.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class IVRCollection extends CollectionBase
{
	public IVRCollection()
	{
		super("getIVRs");
	}
	
	@Override
	protected void addItem(JSONObject properties)
	{
		IVR ivr = new IVR(properties);
		
		addMember(ivr);
		
		super.addItem(properties);
	}
	
	public IVR getIVR(int which)
	{
		return (IVR)members.get(which);
	}
}
