/*
 * A named search string that can be stored as a single "name~search" text. The constructor parses
 * that text and toString rebuilds it. Saving stores the whole collection in shared preferences.
 */
package com.belsatec.voipconsole;

public class SavedSearch extends ObjectBase
{
	public String searchString = "";
	
	public SavedSearch ()
	{}
	
	public SavedSearch (String text)
	{
		id = 1;
		// The limit of 2 keeps any later "~" inside the search string. With no "~" at all,
		// stuff[1] throws, the exception is caught, and searchString stays empty.
		String[] stuff = text.split ("~", 2);
		try
		{
			name = stuff[0];
			searchString = stuff[1];
		}
		catch (Exception e)
		{}
	}
	
	public String toString()
	{
		return name + "~" + searchString;
	}
	
	public void saveToServer (ViewActivity caller, boolean newObject, RequestTask task, boolean refresh)
	{
		if (caller != null)
		{
			// An id of 0 marks a search that is not yet in the collection, so it is added once and
			// then flagged with id 1.
			if (id == 0)
			{
				id = 1;
				SystemTypes.getInstance().searches.addMember (this);
			}
			SystemTypes.getInstance().searches.saveSearches();
		}
	}
}
