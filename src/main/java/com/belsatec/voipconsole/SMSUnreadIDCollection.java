package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SMSUnreadIDCollection
{
	public boolean didntExist = false;

	private final HashMap<Integer, Boolean> idMap = new HashMap<Integer, Boolean>();
	private int startID = 0;
	private String filename = "", filenameStartID = "";
	private int accountID = 0;

	// create an ID collection for the specified account, load the ID's
	public SMSUnreadIDCollection (Account account)
	{
		accountID = account.id;
		filename = account.getFullName  ("unreadSMS");
		filenameStartID = account.getFullName  ("unreadSMSStartID");
		load();
	}

	// load the ID set and start id
	public void load()
	{
		idMap.clear();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (OS.appContext);
		Set<String> idSet = preferences.getStringSet (filename, null);
		startID = preferences.getInt (filenameStartID, 0);
		if (!preferences.contains (filenameStartID))
			didntExist = true;
		if (idSet != null)
		{
			Set<String> synchronizedSet = Collections.synchronizedSet (idSet);
			for (String idText: synchronizedSet)
			{
				try
				{
					int id = Integer.parseInt (idText);
					idMap.put (id, true);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

	// add a message id, but only for this account, or for any account when none is given
	public void setID (int messageID, Account account)
	{
		if (account == null  ||  accountID == account.id)
			idMap.put (messageID, true);
	}

	// remove a message id, but only for this account, or for any account when none is given
	public void clearID (int messageID, Account account)
	{
		if (account == null  ||  accountID == account.id)
			idMap.remove  (messageID);
	}

	// see if a message id is in the set, or is at or before the start id
	public boolean hasID (int messageID)
	{
		if (messageID <= startID)
			return true;
		return idMap.containsKey  (messageID);
	}

	// store the start id; any id at or before it counts as present in the set
	public void setStartID (int messageID)
	{
		PreferenceManager.getDefaultSharedPreferences (OS.appContext).edit().putInt (filenameStartID, messageID).commit();
		startID = messageID;
		didntExist = false;
	}

	// save the id set to sharedPreferences
	public void save (Account account)
	{
		if (account == null  ||  accountID == account.id)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (OS.appContext);
			if (idMap.size() == 0)
				preferences.edit().remove (filename).commit();
			else
			{
				Set<String> idSet = new HashSet<String> (idMap.size());
				for (int messageID: idMap.keySet())
					idSet.add (Integer.toString (messageID));
				preferences.edit().remove (filename).commit();
				preferences.edit().putStringSet (filename, idSet).commit();
			}
			didntExist = false;
		}
	}
}
