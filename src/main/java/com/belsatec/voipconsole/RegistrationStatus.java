/*
 * Request object, built on CollectionBase with the "getRegistrationStatus" command, that holds the
 * registration details of the main account or of one sub-account. addExtraParameters sends the
 * main account's key or the sub-account's name as the account. addItem copies each field from the
 * reply, and taskCompleted stamps the check time and clears pending. reRead starts a new request
 * and resets the flags, and instances sort by description.
 */
package com.belsatec.voipconsole;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationStatus extends CollectionBase implements Comparable<RegistrationStatus> {
	/**
	 * pending stays true until taskCompleted, and failure is set only by taskFailed; reRead resets
	 * both.
	 */
	public boolean pending = true;
	public boolean registered = false;
	public boolean failure = false;
	public String server = "";
	public String serverShort = "";
	public String host = "";
	public String ip = "";
	public String country = "";
	public SubAccount subAccount = null;
	public String description = "";
	public int pop = 0;
	public String registerIP = "";
	public int port = 0;
	public Date next = new Date();
	public Date prev = new Date();
	public int subID = 0;
	public String protocol = "";
	public String transport = "";
	public String userAgent = "";
	public boolean rerouted = false;
	public boolean fromServerPop = false;

	RegistrationStatus(SubAccount subAccount, String title, CollectionListener listener) {
		super("getRegistrationStatus", listener);
		this.subAccount = subAccount;
		this.description = title;
		if(subAccount != null) {
			// subID stays 0 for the main account.
			this.subID = subAccount.id;
		}
	}

	protected void addItem(JSONObject con) {
		try {
			// registered is read from the reply's base object rather than from this item. A
			// missing field throws, so the fields after it keep their earlier values, while
			// super.addItem still runs.
			registered = baseObject.getString("registered").equals("yes");
			server = con.getString("server_name");
			serverShort = con.getString("server_shortname");
			host = con.getString("server_hostname");
			ip = con.getString("server_ip");
			country = con.getString("server_country");
			// pop and port fall back to 0 through getInt, while rerouted and from_server_pop are
			// read strictly and count any nonzero value as true.
			pop = getInt(con,"server_pop", 0);
			registerIP = con.getString("register_ip");
			port = getInt(con, "register_port", 0);
			// The pattern accepts a one- or two-digit hour.
			next = Converters.getDateFromString("yyyy-MM-dd H:mm:ss", con.getString("register_next"));
			protocol = con.getString("register_protocol");
			transport = con.getString("register_transport");
			userAgent = con.getString("register_useragent");
			rerouted = con.getInt("rerouted") != 0;
			fromServerPop = con.getInt("from_server_pop") != 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.addItem(con);
	}

	@Override
	protected void taskCompleted() {
		// prev is the time this reply completed, which is shown as the last-checked time.
		prev = new Date();
		pending = false;
	}

	@Override
	public void taskFailed(RequestTask task, String returnedText, boolean timeout) {
		failure = true;
		super.taskFailed(task, returnedText, timeout);
	}

	@Override
	public void addExtraParameters() {
		if(subAccount == null) {
			addParam("account", SystemTypes.getInstance().callAccounts.getMainAccount().key);
		}
		else {
			addParam("account", subAccount.name);
		}
	}

	@Override
	public int compareTo(RegistrationStatus o) {
		return description.compareTo(o.description);
	}

	public void reRead() {
		requestFull();
		// The flags are reset after the request starts, so the status reads as pending and not
		// registered until the reply comes.
		failure = false;
		registered = false;
		pending = true;
	}

	public String getDisplayName() {
		if(subAccount == null) return "Main Account";
		return subAccount.getDisplayName();
	}
}
