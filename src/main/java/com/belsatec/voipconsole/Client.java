/*
 * Holds a client's contact and login details plus the sub-accounts assigned to it, and sends them
 * to the server as a setClient or signupClient request. Sub-accounts are held twice.
 * originalSubAccounts is rebuilt from the SystemTypes sub-account list by matching resellerClient
 * to this id, and subAccounts is the editable set made by resetValues. saveToServer compares the
 * two and queues setSubAccount requests for assignments that were added, changed or dropped.
 * updateRouting stores oldSub and newSub, which saveToServerFromMassChange later reads, so it must
 * run first.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Client extends ObjectBase{

	public String email = "";
	public String password = "";
	public String company = "";
	public String firstName = "";
	public String lastName = "";
	public String address = "";
	public String city = "";
	public String state = "";
	public String country = "";
	public String zip = "";
	public PhoneNumber number = new PhoneNumber("");
	public int balanceManagement = 0;
	public boolean activate = false;
	public String confirmEmail = "";
	public String confirmPassword = "";
	public ArrayList<ClientSubAccount> originalSubAccounts = new ArrayList<ClientSubAccount>();
	public ArrayList<ClientSubAccount> subAccounts = new ArrayList<ClientSubAccount>();
	/**
	 * Scratch list for one saveToServer run: cleared at its start, filled with sub-accounts whose
	 * assignment was dropped or replaced, and trimmed of any that are re-sent.
	 */
	private final ArrayList<SubAccount> removedSubs = new ArrayList<SubAccount>();
	private SubAccount oldSub = null;
	private SubAccount newSub = null;

	public Client()
	{
		init();
	}
	
	public Client(JSONObject c)
	{
		init();
		
		// getString throws when a key is absent, so one missing field ends parsing there and skips
		// populateSubAccounts and resetValues, leaving later fields at their defaults.
		try {
			id = getInt(c, "client", 0);
			email = c.getString("email");
			password = c.getString("password");
			company = c.getString("company");
			firstName = c.getString("firstname");
			lastName = c.getString("lastname");
			address = c.getString("address");
			city = c.getString("city");
			state = c.getString("state");
			country = c.getString("country");
			zip = c.getString("zip");
			number = new PhoneNumber(c.getString("phone_number"));
			balanceManagement = getInt(c, "balance_management", 0);
			
			populateSubAccounts();
			
			resetValues();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks every sub-account in the shared list whose resellerClient equals this id; with id 0 it
	 * picks those whose resellerClient is 0, the value saveToServer gives removed ones.
	 */
	private void populateSubAccounts() {
		originalSubAccounts.clear();
		
		for (int i=0; i < SystemTypes.getInstance().subAccounts.size(); i ++)
		{
			SubAccount sub = SystemTypes.getInstance().subAccounts.getSubAccount(i);
			
			if (sub.resellerClient == id)
			{
				ClientSubAccount csub = new ClientSubAccount();
				csub.setSubAccount(sub);
				originalSubAccounts.add(csub);
			}
		}
	}
	
	private void init()
	{
		elementName = "Client";
		shortForm = "cli";
		writeString = "setClient";
	}

	@Override
	public void saveToServer(ViewActivity activity, boolean isView,
			RequestTask task, boolean execute) {
		
		this.task = task;
		saveToServer(activity, execute);
	}
	
	public void saveToServer(ViewActivity activity, boolean execute)
	{
		// With no caller-supplied task, an existing client (id above 0) gets a setClient request
		// and a new one gets a signupClient request with the confirmation fields; a supplied task
		// only gets the client id added.
		if (task == null)
		{
			if (id > 0)
			{
				task = activity.requests.getSaveTask("setClient", true, null);
				task.addParam("client", id);
			}
			else
			{
				task = activity.requests.getSaveTask("signupClient", true, null);
				task.addParam("activate", Converters.getBoolean(activate));
				task.addParam("confirm_email", confirmEmail);
				task.addParam("confirm_password", confirmPassword);
			}
			
			task.multiTask = activity.requests;
		}
		else
		{
			task.addParam("client", id);
		}
		
		task.addParam("firstname", firstName);
		task.addParam("lastname", lastName);
		task.addParam("company", company);
		task.addParam("address", address);
		task.addParam("city", city);
		task.addParam("state", state);
		task.addParam("country", country);
		task.addParam("zip", zip);
		task.addParam("phone_number", number.getRaw());
		
		task.addParam("email", email);
		// An existing client sends its own email and password as the confirmation values; only a
		// new client uses confirmEmail and confirmPassword.
		task.addParam("confirm_email", id > 0 ? email : confirmEmail);
		task.addParam("password", password);
		task.addParam("confirm_password", id > 0 ? password : confirmPassword);

		task.addParam("balance_management", balanceManagement);

		if (activate)
		{
			task.addParam("activate", 1);
		}
		
		removedSubs.clear();
		
		// An original assignment is marked for removal when no current entry matches it, or when
		// the matching entry now points at a different sub-account id. csubx is read only after a
		// match, so it is the matching entry.
		for (int i=0; i < originalSubAccounts.size(); i ++)
		{
			ClientSubAccount csub = originalSubAccounts.get(i);
			boolean found = false;
			ClientSubAccount csubx = null;
			
			for (int k=0; k < subAccounts.size(); k++)
			{
				csubx = subAccounts.get(k);
				
				if (csub.isMatch(subAccounts.get(k)))
				{
					found = true;
					break;
				}
			}
			
			if (found)
			{
				if (csub.subAccountId != csubx.subAccountId)
				{
					addToRemovedList(csub.subAccountId);
				}
			}
			else
			{
				addToRemovedList(csub.subAccountId);
			}
		}
		
		for (int i=0; i < subAccounts.size(); i ++)
		{
			ClientSubAccount csub = subAccounts.get(i);
			// Only entries flagged needsResending are sent; a re-sent sub-account is first taken
			// off removedSubs so the loop below does not clear it again.
			if (!csub.needsResending)
				continue;
			SubAccount sub = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByID(csub.subAccountId);
			if (sub != null)
			{
				RequestTask atask = task.multiTask.getSaveTask("setSubAccount", false, null);
				removedSubs.remove(sub);

				sub.resellerClient = id;
				sub.resellerPackage = csub.packageId;
				sub.resellerNextBilling = csub.nextBilling;
				sub.resellerChargeSetUp = csub.chargeSetup;
				sub.sendSubAccount(activity, "setSubAccount", false, atask);
			}
			csub.needsResending = false;
		}
		
		// Whatever is left had its assignment dropped: resellerClient and resellerPackage go to 0
		// and next billing to DatePreference's default, then a setSubAccount request is queued.
		for (int i=0; i < removedSubs.size(); i++)
		{
			RequestTask atask = task.multiTask.getSaveTask("setSubAccount", false, null);
			SubAccount sub = removedSubs.get(i);
			sub.resellerClient = 0;
			sub.resellerPackage = 0;
			sub.resellerNextBilling = DatePreference.defaultCalendar().getTime();
			sub.sendSubAccount(activity, "setSubAccount", false, atask);
		}
		
		// Rebuilds originalSubAccounts from the shared list once the reseller fields above have
		// been set.
		populateSubAccounts();
		
		if (execute)
		{
			activity.requests.executeSaveTasks();
		}
	}

	private void addToRemovedList(int id) {
		SubAccount sub = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByID(id);
		if (sub != null)
		{
			removedSubs.add(sub);
		}
	}

	public String fullName()
	{
		// Trimming drops the joining space when either name is empty, so a client with neither
		// name returns an empty string.
		return (firstName + " " + lastName).trim();
	}
	
	@Override
	public int compareTo(ObjectBase arg0) {

		Client cr = (Client) arg0;
		// Sort order -1 or 0 compares full names as case-sensitive strings; any other value
		// compares ids numerically.
		int sortOrder = SystemTypes.getInstance().clients.sortOrder;
		
		if (sortOrder == -1 || sortOrder == 0)
			return fullName().compareTo(cr.fullName());
		else
			return ((Integer)id).compareTo(cr.id);
			
	}

	public HashMap<String, String> getExtras() {
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("clientID", Integer.toString(id));
		extras.put("clientName", fullName());
		extras.put("clientCompany", company);
	
		return extras;
	}
	
	@Override
	public String getName() {
		return fullName();
	}
	
	
	void resetValues()
	{
		subAccounts.clear();
		
		for (int i=0; i < originalSubAccounts.size(); i++)
		{
			subAccounts.add(new ClientSubAccount(originalSubAccounts.get(i)));
		}
	}
	
	
	@Override
	public boolean anyValidRoutingChanges(String oldValue, String newValue) {
		boolean doIt = false;
		// After the old and new names are resolved to ids, a change counts only when this client
		// holds the old sub-account and not the new one.
		if (!isAccounts(oldValue))
			return false;
		
		RoutingParts op = new RoutingParts(oldValue);
		RoutingParts np = new RoutingParts(newValue);
		
		// Unlike updateRouting, the old value is always looked up by name, even when it already
		// parsed as a number; an unknown name resolves to 0, which makes the result false.
		SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(op.value);
		
		if (sub != null)
			op.changeValue(sub.id);
		else
			op.changeValue(0);
		
		// The new value is looked up by name only when it did not already yield a number; an
		// unmatched name becomes 0.
		if (np.intValue == 0)
		{
			SubAccount nsub = SystemTypes.getInstance().callAccounts.getSubAccountByName(np.value);
			
			if (nsub != null)
				np.changeValue(nsub.id);
			else
				np.changeValue(0);
		}
		
		if (op.intValue > 0)
		{
			boolean oldMatch = false;
			boolean newMatch = false;
			
			for (int i=0; i < subAccounts.size(); i++)
			{
				ClientSubAccount csub = subAccounts.get(i);

				if (csub.subAccountId == op.intValue)
					oldMatch = true;

				if (csub.subAccountId == np.intValue)
					newMatch = true;
			}
			
			if (oldMatch && !newMatch)
				doIt = true;
				
		}
		
		return doIt;
	}

	@Override
	public void updateRouting(String oldValue, String newValue) {
		
		if (!isAccounts(oldValue))
			return;
		
		RoutingParts op = new RoutingParts(oldValue);
		RoutingParts np = new RoutingParts(newValue);
		
		if (op.intValue == 0)
		{
			SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(op.value);
			
			if (sub != null)
				op.changeValue(sub.id);
			else
				op.changeValue(0);
		}
		
		if (np.intValue == 0)
		{
			SubAccount sub = SystemTypes.getInstance().callAccounts.getSubAccountByName(np.value);
			
			if (sub != null)
				np.changeValue(sub.id);
			else
				np.changeValue(0);
		}
		
		if (op.intValue > 0)
		{
			// When newSub is null, no entry is rewritten and saveToServerFromMassChange returns
			// early.
			oldSub = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByID(op.intValue);
			newSub = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByID(np.intValue);
			
			for (int i=0; i < subAccounts.size(); i++)
			{
				ClientSubAccount csub = subAccounts.get(i);

				if (csub.subAccountId == op.intValue && newSub != null)
				{
					// Each entry holding the old sub-account is switched to the new one's id and
					// to the name callAccounts.find gives for it.
					csub.subAccountId = newSub.id;
					csub.subAccountName = SystemTypes.getInstance().callAccounts.find(newSub.name);
				}
				
			}
		}
		
	}

	@Override
	public void saveToServerFromMassChange(ViewActivity activity, boolean execute,
			RequestTask atask, boolean execute2) {
	
		// Drops the last task queued on the shared multiTask before queueing this client's own
		// setSubAccount requests.
		atask.multiTask.remove(atask.multiTask.size()-1);
		
		if (newSub == null)
			return;
		
		// The old sub-account's client, package and next-billing date move to the new one. The old
		// one is reset to no client, package 0 and the default date, and both are then queued, new
		// first.
		newSub.resellerClient = oldSub.resellerClient;
		newSub.resellerPackage = oldSub.resellerPackage;
		newSub.resellerNextBilling  = oldSub.resellerNextBilling;

		oldSub.resellerClient = 0;
		oldSub.resellerPackage = 0;
		oldSub.resellerNextBilling = DatePreference.defaultCalendar().getTime();

		RequestTask btask = atask.multiTask.getSaveTask("setSubAccount", false, null);
		newSub.sendSubAccount(activity, "setSubAccount", false, btask);
		
		RequestTask ctask = atask.multiTask.getSaveTask("setSubAccount", false, null);
		oldSub.sendSubAccount(activity, "setSubAccount", false, ctask);
		
	}	
}
