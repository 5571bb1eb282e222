/*
 * Holds the SMS list, backed by a MemberCache and CacheSegments whose store names include the
 * account name when an account is given. Incoming JSON records become SMS objects using the shared
 * unread-ID collection and replace any existing entry with the same id. postProcess groups bursts
 * of replies into multi-part threads by assigning subIDs. It then renumbers temporary subIDs above
 * the stored counter, re-sorts the list and saves the cache.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SMSCollection extends CollectionBase {
	private SMSUnreadIDCollection unreadSMS = null;
	
// Constructor
	public SMSCollection( SMSUnreadIDCollection unreadSMS, Account acct ){
		super( "getSMS" );
		this.sortOrder = 0;
		this.unreadSMS = unreadSMS;
		if ( acct != null ){
			this.segments = new CacheSegments( acct.getFullName( "SMSSegments" ) );
			this.cache = new MemberCache( this, acct.getFullName( "SMSCache" ) );				
		} else {
			this.segments = new CacheSegments("SMSSegments");
			this.cache = new MemberCache( this, "SMSCache" );
		}
	}
	/**
	 * Only records the cache reports as new are merged: an existing member with the same id is
	 * passed to updateMember and then overwritten in place; otherwise the message is added.
	 */
	protected void addItem( JSONObject obj ){ // Overridden
		SMS o = new SMS( obj, unreadSMS );
		if ( cache.isNewMember( o ) ) {
			SMS elem = (SMS)getObjectByID(o.id);
			if ( elem != null ){ // Object Already Exists
				updateMember( elem, o );
				elem.copy(o);
			} else {
				addMember( o );
			}
			cache.isNewMember( o );
			super.addItem(obj);
		}
	}
	public void addMember( ObjectBase elem ){ // Overridden
		SMS o = (SMS)elem;
		cache.addNewMember( o );
		super.addMember(elem);
	}
	public SMS getSMS( int index ){ // Convenience Method
		return (SMS)members.get(index);
	}
	public int getHighestID(){
		SMS o = null;
		int result = 0;
		for( int i=0; i < this.size(); i++ ){
			o = getSMS(i);
			if ( o.id > result ) result = o.id;
		}
		return result;
	}
	public ObjectBase createObjectFromString(String vals) {
		return new SMS( vals );
	}
	public String extraID( String vals ){
		return SMS.extractID(vals);
	}
	public boolean isInCache( SMS o ){
		return cache.exists(o);
	}
	public void deleteByID( int id, boolean save ){
	}
	public String deleteByID( int ID ){
		SMS o = (SMS)getObjectByID(ID);
		cache.remove(o);
		return super.deleteByID( ID );
	}
	// Override - Post Processes that can be stopped
	public void postProcess(){
		int nextSubID = 0;
		if ( OS.appContext != null ){ 	// Application Environment
			SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			nextSubID = PM.getInt("nextSubID", 0 );
			Msg.print("Highest as read from store = %0", nextSubID);
		}
		int writeToPreferences = 0;
		int tempSubID = 999999;
		HashMap<String, SMS> replies = new HashMap<String, SMS>();
		HashMap<Integer, SMS> entries = new HashMap<Integer, SMS>();
		SMS o = null;
		String key = "";
		this.sort();
		// Walks the sorted list from its end. Messages without a subID are keyed by type, contact
		// and DID, and each is compared with the previous message seen under the same key.
		for( int i=this.size()-1; i >= 0; i-- ){
			o = this.getSMS(i);
			if ( o.subID < 0 ){ // Could be a multi-reply
				key = Msg.format("%0|%1|%2", o.type, o.contact.getRaw(), o.did.getRaw());
				SMS comp = replies.get(key);
				if ( comp != null ){
					long diff = Math.abs(o.date.getTime() - comp.date.getTime());
					// Two same-key messages less than 10 seconds apart join one thread unless the
					// newer text carries a page marker. The first gets a temporary subID above
					// 999999 and order 0, and each later one gets an order one higher than the
					// message before it.
					if ( diff < 10000 ){ // Reply has come within 10 Seconds
						if ( !containsPageNumber(o.message) ){ 
							if ( comp.subID < 0 ){
								tempSubID++;
								comp.subID = tempSubID;
								comp.order = 0;
								writeToPreferences = 1;
							}
							o.subID = comp.subID;
							o.order = comp.order + 1;
							Msg.print("Temp SubID = %0 - %1", o.subID, o.id );
						}
					}
				}
				replies.put( key, o );
			} else {
				Msg.print("SubID = %0  -  %1", o.subID, o.message);
				SMS comp = entries.get(o.subID);
				if ( comp == null ){ // Not in Hash
					entries.put( o.subID, o );
				}
				if ( nextSubID < o.subID ) nextSubID = o.subID;
			}
		}
		// Fixup Items Over 999999
		int maxID = nextSubID;
		for( int i=0; i < members.size(); i++ ){
			o = this.getSMS(i); 
			if ( o.subID > 999999 ){
				o.subID = o.subID - 999999 + nextSubID;
				if ( maxID < o.subID ) maxID = o.subID;
			}
		}
		if ( OS.appContext != null ){ 	// Application Environment
			if ( writeToPreferences == 1 ){
				SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				PM.edit().putInt("nextSubID", maxID+1).commit();
				Msg.print("Write to Store: %0", maxID+1);
			}
		}
		this.sort();
		this.cache.save();		
	}
	/**
	 * True for trimmed messages longer than five characters whose first or last five characters
	 * start with "[", end with "]" and contain "/", e.g. "Hi there [1/2]".
	 */
	public static boolean containsPageNumber( String message ){
		message = message.trim();
		if ( message.length() <= 5 ) return false;
		if ( isPageNumber( message.substring(0,5) ) ) return true;
		int len = message.length();
		return isPageNumber( message.substring( len - 5, len ));
	}
	private static boolean isPageNumber( String pge ){
		pge = pge.trim();
		if ( !pge.startsWith("[") ) return false;
		if ( !pge.endsWith("]") ) return false;
		if ( !pge.contains("/") ) return false;
		return true;
	}
}
