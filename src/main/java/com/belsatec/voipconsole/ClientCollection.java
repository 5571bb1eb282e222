/*
 * Holds the clients fetched by the "getClients" request. It keeps a second index from full name to
 * client, which getByFullName reads. addItem fills the member list and the name map together, and
 * internalClear empties both.
 */
package com.belsatec.voipconsole;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientCollection extends CollectionBase
{
	/**
	 * Clients that share a full name share one key, so the client added last replaces the earlier
	 * one here.
	 */
	HashMap<String, Client> fullNames = new HashMap<String, Client> ();
	
	public ClientCollection ()
	{
		super ("getClients");
	}

	protected void addItem (JSONObject item)
	{
		Client client = new Client (item);
		
		super.addMember (client);
		fullNames.put (client.fullName (), client);
		
		super.addItem (item);
	}
	
	public CollectionBase internalClear ()
	{
 		fullNames.clear ();
		
		return super.internalClear ();
	}

	public Client getClient (int index)
	{
		return (Client) members.get (index);
	}
	
	public Client getByFullName (String name)
	{
		return fullNames.get (name);
	}
	
	public String find (int id)
	{
		// Returns "[id]" while the collection is unavailable and "<None>" when no client has that
		// id; otherwise it returns the full name.
		if (isUnavailable ()) return "[" + id + "]";
		
		Client client = (Client) getObjectByID (id);

		if (client == null) return "<None>";
		
		return client.fullName ();
	}
	
	public String delete (int index)
	{
		// The name is read before super.delete removes the client at that index.
		String name = getClient (index).fullName ();
		
		super.delete (index);
		
		return name;
	}
}
