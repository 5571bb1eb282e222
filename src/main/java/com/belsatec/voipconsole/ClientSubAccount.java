/*
 * Holds one sub-account entry of a client: the sub-account's name and id, its package name and id,
 * the next billing date and two flags. copy duplicates every field and makes a new Date, so later
 * changes to the copy's date do not reach the source. setSubAccount fills the entry from a
 * SubAccount and looks up the display names in the SystemTypes collections.
 */
package com.belsatec.voipconsole;

import java.util.Date;

public class ClientSubAccount extends ElementBase
{
	/**
	 * Stays "<None>" until setSubAccount or copy sets a name.
	 */
	public String subAccountName = "<None>";
	public int subAccountId = 0;
	public String packageName = "";
	public int packageId = 0;
	public Date nextBilling = DatePreference.defaultCalendar ().getTime ();
	public boolean chargeSetup = false;
	public boolean needsResending = false;
	
	public ClientSubAccount ()
	{
	}
	
	public ClientSubAccount (ClientSubAccount source)
	{
		copy (source);
	}
	
	public ClientSubAccount (boolean newPiece)
	{
		super (newPiece);
	}
	
	public void copy (ClientSubAccount source)
	{
		super.copy (source);
		
		subAccountName = source.subAccountName;
		subAccountId = source.subAccountId;
		packageName = source.packageName;
		packageId = source.packageId;
		nextBilling = new Date (source.nextBilling.getTime ());
		chargeSetup = source.chargeSetup;
		needsResending = source.needsResending;
	}
	
	public void setSubAccount (SubAccount subAccount)
	{
		subAccountId = subAccount.id;
		packageId = subAccount.resellerPackage;
		subAccountName = SystemTypes.getInstance ().callAccounts.find (subAccount.name);
		packageName = SystemTypes.getInstance ().packages.find (subAccount.resellerPackage);
		// Unlike copy, this keeps the SubAccount's own Date object rather than a new one.
		nextBilling = subAccount.resellerNextBilling;
	}
}
