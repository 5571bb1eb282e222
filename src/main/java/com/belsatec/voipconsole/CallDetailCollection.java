/*
 * Collects call-log records. It sends "getCDR", or "getResellerCDR" plus a client parameter once a
 * non-zero client ID is set, and it keeps cache segments and a member cache whose names are
 * prefixed per account when an account is given. Each incoming JSON record becomes a CallDetail
 * and is added only if the cache reports it as new. Before it is added, it is passed to the
 * matcher built for the requested date range.
 */
package com.belsatec.voipconsole;

import java.util.Date;

import org.json.JSONObject;

public class CallDetailCollection extends CollectionBase {

	public int clientID = 0;
	private CallListMatcher matcher = null;
	
	public CallDetailCollection(Account account) {
		super("getCDR");
		sortOrder = 0;
		if (account != null) {
			segments = new CacheSegments(account.getFullName("CallLogSegments"));
			cache = new MemberCache(this,account.getFullName("CallLogCache"));
		} else {
			segments = new CacheSegments("CallLogSegments");
			cache = new MemberCache(this,"CallLogCache");
		}
	}
	
	public void setClientID(int id) {
		// Switching clients clears the collection first, so records from two clients are never
		// mixed.
		if (clientID != id) {
			clear();
			clientID = id;
			if (clientID == 0)
				requestString = "getCDR"; 
			else
				requestString = "getResellerCDR";
		}

	}
	
	@Override
	public void createMatcher(Date from, Date to) {
		matcher = new CallListMatcher(from,to);
	}
	
	@Override
	protected void addItem(JSONObject item) {
		CallDetail detail = new CallDetail(item);
		if (cache.isNewMember(detail)) {
			// createMatcher must have been called before any item arrives, otherwise matcher is
			// null here.
			matcher.isMatch(detail);
			addMember(detail);
			super.addItem(item);
		}
	}
	
	@Override
	public void addMember(ObjectBase item) {
		CallDetail detail = (CallDetail)item;
		// Only client 0 records are written to the cache; reseller client records are kept in
		// memory only.
		if (clientID == 0)
			cache.addNewMember(detail);
		super.addMember(item);
	}
	
	public CallDetail getCallDetail(int location) {
		return (CallDetail)members.get(location);
	}
	
	@Override
	public void addExtraParameters() {
		if (clientID > 0)
			task.addParam("client", clientID);
	}
	
	@Override
	public ObjectBase createObjectFromString(String raw) {
		return new CallDetail(raw);
	}
	
	@Override
	public String extraID(String raw) {
		return CallDetail.extractID(raw);
	}
}
