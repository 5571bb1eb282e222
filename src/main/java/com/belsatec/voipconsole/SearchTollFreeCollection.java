/*
 * Collects toll-free search results for a country. Each JSON item becomes a SearchTollFree, and
 * the search type and text are added to the request.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class SearchTollFreeCollection extends CollectionBase
{
	private String searchType, searchString;
	
	public SearchTollFreeCollection (String country, String type, String search)
	{
		// type is "All" or starts with "Start" or "Contain"; anything else searches by ending
		// search is whatever is searched
		super (country);
		searchType = type;
		searchString = search;
	}
	
	protected void addItem (JSONObject obj)
	{
		addMember (new SearchTollFree (obj));
		super.addItem (obj);
	}
	
	public SearchTollFree getSearchTollFree (int index)
	{
		return (SearchTollFree) members.get (index);
	}
	
	public void addExtraParameters()
	{
		if (!searchType.equals ("All"))
		{
			// Example: "Containing" maps to "contains". Any type not starting with "Start" or
			// "Contain" maps to "ends".
			String type = searchType.startsWith ("Start") ?  "starts" : (searchType.startsWith ("Contain") ?  "contains" : "ends"); 
			task.addParam ("type", type);
			task.addParam ("query", searchString);
		}
	}
	
	public String[] getNames()
	{
		String[] s = new String[members.size()];
		for (int x = 0;  x < members.size();  x++)
			s[x] = getSearchTollFree (x).did.getNumber();
		return s;
	}
}
