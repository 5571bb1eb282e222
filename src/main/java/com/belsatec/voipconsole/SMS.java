/*
 * Models one SMS, built empty, from a backtick-separated cache string, or from a JSON record;
 * toString writes the same field order the string constructor reads. compareTo orders messages for
 * display and groups the parts of a multi-part message by subID and order. sendSMS folds accented
 * letters and splits the text into pages. It then queues one send task per page on a
 * MultipleRequests batch, tagging each task with an ordered SMS when the text is longer than one
 * SMS.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SMS extends ObjectBase {

	public static final int SENT = 0;
	public static final int RECEIVED = 1;
	
	public Date			date = null;
	public int 			order = -1;
	public int 			subID = -1;
	public int 			type = SENT;
	public PhoneNumber 	did = new PhoneNumber("");
	public PhoneNumber 	contact = new PhoneNumber("");
	public String 		message = "";
	public ArrayList<Integer>	linkedIDs = new ArrayList<Integer>();
	public int 			count = 0;
	public boolean 		anyUnread = false;
	public boolean 		unread = false;
	public int 			pending = 0;
	
	public SMS(){
		date = new Date();
	}
	
	/**
	 * Fields 0 to 6 must be present, or an index or parse exception escapes. Order and subID are
	 * optional and stay -1 when absent or unparsable, so seven-field strings still load.
	 */
	public SMS( String values ){
		// [0] Date, [1] ID, [2] Type, [3] DID, [4] Contact, [5] Message, [6] Unread
		String[] fields = values.split("`");
		date = new Date(Long.parseLong(fields[0]));
		id = Integer.parseInt(fields[1]);
		type = Integer.parseInt(fields[2]);
		did = new PhoneNumber(fields[3]);
		contact = new PhoneNumber(fields[4], true, false );
		message = fields[5];
		unread = Boolean.parseBoolean(fields[6]);
		order = -1;
		if ( fields.length > 7 ){
			try { order = Integer.parseInt(fields[7]);
			} catch( Exception e ){}
		}
		subID = -1;
		if ( fields.length > 8 ){
			try { subID = Integer.parseInt(fields[8]);
			} catch( Exception e ){}
		}
	}
	public SMS( JSONObject obj ){
		init (obj, SystemTypes.getInstance().unreadSMS);
	} 

	public SMS(JSONObject obj, SMSUnreadIDCollection unreadSMS ){
		init (obj, unreadSMS);
	}
	
	/**
	 * Only received messages get an unread flag: it is true when the id is absent from unreadSMS,
	 * and forced false when that collection reports didntExist. A JSONException is printed and
	 * leaves the fields after the failing one unchanged.
	 */
	private void init( JSONObject obj, SMSUnreadIDCollection unreadSMS ){
		try {
			id = getInt( obj, "id", 0 );
			date = Converters.getDateFromString("yyyy-MM-dd H:mm:ss", obj.getString("date") );
			type = getInt( obj, "type", 0 );
			did = new PhoneNumber( obj.getString("did") );
			contact = new PhoneNumber( obj.getString("contact"), true, false );
			message = obj.getString("message");
			if ( type == RECEIVED ){ // SMS Message
				unread = !unreadSMS.hasID( id );
				if (unreadSMS.didntExist) unread = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static String extractID( String values ){
		// [0] Date, [1] ID, [2] Type, [3] DID, [4] Contact, [5] Message, [6] Unread
		String[] fields = values.split("`");
		return fields[1];
	}
	// Members Overridden
	public String getID(){ // Main ID for Duplicate Testing - Msg id for SMS
		return Integer.toString(id);
	}
	protected void copy( ObjectBase o ){
		super.copy(o);
		copy( (SMS)o );
	}
	/**
	 * Writes into the existing did and contact objects rather than replacing them; pending and
	 * linkedIDs are not copied.
	 */
	public void copy(SMS o) {
		super.copy((ObjectBase)o);
		date = new Date( o.date.getTime() );
		type = o.type;
		did.setNumber( o.did.getRaw() );
		contact.setNumber( o.contact.getRaw() );
		message = o.message;
		count = o.count;
		anyUnread = o.anyUnread;
		unread = o.unread;
		subID = o.subID;
		order = o.order;
	}
	
	/**
	 * Pending messages sort ahead of non-pending ones. Two parts sharing a non-negative subID sort
	 * by order, so parts with order 0 and 1 keep that sequence whatever their dates. Everything
	 * else sorts newest first, with equal dates broken by subID when both have one.
	 */
	@Override
	public int compareTo(ObjectBase arg) {
		SMS obj = (SMS)arg;
		if ( pending > 0 && obj.pending <= 0 ) return -1;
		if ( obj.pending > 0 && pending <= 0 ) return 1;
		if ( subID >= 0 && obj.subID >= 0 ){
			if ( obj.subID == subID ){
				return Integer.valueOf(order).compareTo( obj.order );
			}
		}
		int res = -date.compareTo( obj.date );
		if ( res == 0 ) {
			// Sort the multi-part message phone based on null subID, and then subID
			if ( subID >= 0 && obj.subID >= 0 ){
				res = Integer.valueOf(subID).compareTo( obj.subID );
			}
		}
		return res;
	}
	
	public void clearLinks(){
		linkedIDs.clear();
	}
	public void addLink( SMS oSMS ){
		linkedIDs.add(oSMS.id);
	}
	public String toString(){
		return date.getTime() + "`" + id + "`" + type + "`" + did.getRaw() + "`" + contact.getRaw() + "`" + message + "`" + unread
				 + "`" + order + "`" + subID;
	}
	/**
	 * Paging and the length-text option come from preferences only when an app context exists;
	 * otherwise they are 3 and true. When didIsName is set, did is looked up as a DID name and
	 * replaced by its number before any task is built.
	 */
	public static void sendSMS( MultipleRequests requests, String message, String did, PhoneNumber contact, Boolean didIsName ){
		message = convertSpecialCharacters(message);
		int paging = 3;
		boolean removeLengthText = true;
		if ( OS.appContext != null ){ 	// Application Environment
			SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			paging = Integer.parseInt( PM.getString("listSMSPaging", "3") );
			removeLengthText = PM.getString("listSMSOutput", "1").equals("1");
		}
		SMSPageBreaker msgs = new SMSPageBreaker(message, paging, removeLengthText);
		requests.setRefKey( "sms" );
		if ( didIsName ) {
			did = SystemTypes.getInstance().dids.findNumberByName(did);
		}
		// Keep the Messages in Order
		int order = 0;
		boolean requiresTracking = false;
		// Tracked parts each get an SMS reference with order 0, 1, 2 and so on, so every task
		// carries its page position.
		if ( message.length() > Values.smsSize ) requiresTracking = true; // Only text messages longer than a single SMS
		for( int i=0; i < msgs.size(); i++ ){
			RequestTask task = requests.getSaveTask("sendSMS", i==0, null);
			if ( requiresTracking ){
				SMS m = new SMS();
				m.order = order;
				requests.addReference(task, m);
				order++;
			}
			task.addParam("did", did);
			task.addParam("dst", contact.getRaw() );
			task.addParam("message", msgs.getMsg(i) );
		}
		if ( OS.appContext != null ){ 	// Application Environment
			SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			// A stored 0 is bumped to 1 before requests.size() is added, so a first send with
			// three requests stores 4.
			int sentSMS = PM.getInt("sentSMS", 0);
			if ( sentSMS == 0 ) sentSMS = 1;
			sentSMS += requests.size();
			PM.edit().putInt("sentSMS", sentSMS).commit();
		}
		requests.executeSaveTasks();
	}
	/**
	 * Folds each listed accented character to its plain letter, and the two ligatures to
	 * two-letter pairs, one group at a time.
	 */
	public static String convertSpecialCharacters(String input) {
		input = convertAll( input, "\u00e2\u00e3\u00e4\u00e5\u00e0\u00e1",	"a");
		input = convertAll( input, "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5",	"A");
		input = convertAll( input, "\u00e8\u00e9\u00ea\u00eb",		"e");
		input = convertAll( input, "\u00c8\u00c9\u00ca\u00cb",		"E");
		input = convertAll( input, "\u00ec\u00ed\u00ee\u00ef",		"i");
		input = convertAll( input, "\u00cc\u00cd\u00ce\u00cf",		"I");
		input = convertAll( input, "\u00f0\u00f2\u00f3\u00f4\u00f5\u00f6",	"o");
		input = convertAll( input, "\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8",	"O");
		input = convertAll( input, "\u00f9\u00fa\u00fb\u00fc",		"u");
		input = convertAll( input, "\u00d9\u00da\u00db\u00dc",		"U");
		input = convertAll( input, "\u00e7",			"c");
		input = convertAll( input, "\u00c7",			"C");
		input = convertAll( input, "\u00d0",			"D");		
		input = convertAll( input, "\u00f1",			"n");		
		input = convertAll( input, "\u00d1",			"N");		
		input = convertAll( input, "\u00fd\u00ff",		"y");				
		input = convertAll( input, "\u00dd",			"Y");
		input = convertAll( input, "\u00e6",			"ae");
		input = convertAll( input, "\u00c6",			"AE");		
		return input;
	}
	/**
	 * Replaces every occurrence of each single character in chars with convert; an empty chars
	 * leaves input unchanged.
	 */
	private static String convertAll( String input, String chars, String convert ){
		for( int i=0; i < chars.length(); i++ ){
			String con = chars.substring(i, i+1);
			input = input.replace( con, convert );
		}
		return input;
	}
}
