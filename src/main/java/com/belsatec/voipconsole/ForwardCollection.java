/*
 * Keeps the system's forwards, loaded through the "getForwardings" request, building one Forward
 * per JSON record. getSortedArray returns a by-name copy without changing the collection's own
 * sort order.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Collection/container class for the Forwards on the system.
 * Extends CollectionBase.
 *
 */
public class ForwardCollection extends CollectionBase
{
	public ForwardCollection()
	{
		super("getForwardings");
	}
	
	@Override
	protected void addItem(JSONObject response)
	{
	    addMember(new Forward(response));
	    super.addItem(response);
	}
	
	public Forward getForward(int index)
	{
		return (Forward)members.get(index);
	}
	
	public ArrayList<Forward> getSortedArray()
	{
		ArrayList<Forward> sorted = new ArrayList<Forward>();
		
		for (int i = 0; i < size(); i++)
			sorted.add(getForward(i));
		
		// Forward.compareTo reads the sort order of SystemTypes' forwards collection, where 0
		// means by name; the previous order is restored after sorting.
		int lastOrder = sortOrder;
		sortOrder = 0;
		
		Collections.sort(sorted);
		
		sortOrder = lastOrder;
		
		return sorted;
	}
}
