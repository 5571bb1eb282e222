/*
 * Edits the DID at the top of DIDActivity.stack through a DIDEditorFragment. DID fields are copied
 * into shared preferences under keys extended by did.addExt and read back into the same DID
 * object. writePreferences also saves whether the DID was in the include set, and onCustomExit
 * compares that with the checkbox to update includes and refill the DID list, so writePreferences
 * must run first for initInclude to hold the starting state. readPreferences ends by pushing the
 * edited note into the shared DID collection.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class DIDEditorActivity extends EditorActivity  {

	
	/**
	 * Starts false and is set in writePreferences to the DID's include state when editing began;
	 * onCustomExit compares the final checkbox value with it.
	 */
	private boolean initInclude = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Stop if app was restarted
		if (restart) return;
		
		// Needs a DID on DIDActivity.stack; every method here peeks at the same element.
		setTitle("Edit: " + DIDActivity.stack.peek().number.getNumber());
		
		typeName = "DID";
		typeID = DIDActivity.stack.peek().longID;
		
		createFragment(new DIDEditorFragment());
	}

	@Override
	protected void writePreferences(SharedPreferences.Editor ed) {
		
		// Get the current did at the top of the stack.
		DID did = DIDActivity.stack.peek();

		ed.putString(did.addExt("textDIDPrefix"), did.callerIdPrefix);
		ed.putString(did.addExt("textDIDName"), did.note);
		ed.putString(did.addExt("textDidTransEmail"),did.transcriptionEmail);
		
		// Dates are written only when present. The order date format also adds the time of day
		// after a literal " at ".
		if (did.nextBilling != null) {
			ed.putString(did.addExt("textDIDNextBilling"), Converters.convertDateToString("dd-MMM-yyyy", did.nextBilling));
		}
		
		if (did.orderDate != null) {
			ed.putString(did.addExt("textDIDOrderDate"), Converters.convertDateToString("dd-MMM-yyyy' at 'H:mm:ss", did.orderDate));
		}
		
		
		if (did.nextResellerBilling != null) {
			ed.putString(did.addExt("textDIDResellerNextBilling"), Converters.convertDateToString("dd-MMM-yyyy", did.nextResellerBilling));
		}
		
		// The reseller price fields are filled only when the reseller API is in use, matching the
		// guard in readPreferences.
		if (Values.useResellerAPI) {
			ed.putString(did.addExt("textDIDMonthly"), Msg.formatDollarsWithBlank("%0",did.resellerMonthly));
			ed.putString(did.addExt("textDIDSetUp"), Msg.formatDollarsWithBlank("%0",did.resellerSetUp));
			ed.putString(did.addExt("textDIDMinuteRate"), Msg.formatDollarsWithBlank("%0",did.resellerMinuteRate));
		}
		
		// SMS and SMPP settings are written and read only for DIDs with SMS available, so other
		// DIDs keep their values untouched.
		if (did.smsAvailable) {
			ed.putBoolean(did.addExt("checkDIDSMSEnabled"), did.smsEnabled);
			ed.putBoolean(did.addExt("checkDIDEmailEnabled"), did.smsEmailEnabled);
			ed.putString(did.addExt("textDIDEmail"), did.smsEmail);
			ed.putBoolean(did.addExt("checkDIDForwardEnabled"), did.smsForwardEnabled);
			ed.putString(did.addExt("textDIDForward"), did.smsForward.getRaw());
			ed.putBoolean(did.addExt("checkDIDURLEnabled"), did.smsURLCallbackEnabled);
			ed.putString(did.addExt("textDIDURL"), did.smsURLCallback);
			ed.putBoolean(did.addExt("checkDIDRetry"), did.smsURLCallbackRetry); 
			
			ed.putBoolean(did.addExt("checkDIDSmppEnabled"), did.smppEnabled);
			ed.putString(did.addExt("textDIDSmppUrl"), did.smppUrl);
			ed.putString(did.addExt("textDIDSmppUser"), did.smppUser);
			ed.putString(did.addExt("textDIDSmppPass"), did.smppPass);
		}
		
		initInclude= SystemTypes.getInstance().includes.isIncluded(did);
		ed.putBoolean(did.addExt("checkDIDInclude"), initInclude);
		
	}
	
	@Override
	protected void readPreferences(SharedPreferences prefs) {

		// Get the current did at the top of the stack.
		DID did = DIDActivity.stack.peek();
		
		did.routing = Converters.getRouting(prefs, did.addExt("listDIDRouting"));
		did.busy = Converters.getRouting(prefs, did.addExt("listDIDBusy"));
		did.noAnswer = Converters.getRouting(prefs, did.addExt("listDIDNoAnswer"));
		did.unreachable = Converters.getRouting(prefs, did.addExt("listDIDUnreachable"));
		String voice = prefs.getString(did.addExt("listDIDVoicemail"), "");
		
		// The list stores a voicemail name. When no voicemail has that name, for example with the
		// empty default, the DID gets "0"; otherwise it gets the voicemail's fullID.
		Voicemail vm = (Voicemail)SystemTypes.getInstance().voicemails.getObjectByName(voice);
		if (vm == null) {
			did.voicemail = "0";
		} else {
			did.voicemail = vm.fullID;
		}

		did.pop = SystemTypes.getInstance().servers.reverse(prefs.getString(did.addExt("listDIDPop"), ""));
		did.ringTime = parseTimeList(prefs.getString(did.addExt("listDIDRingTime"), "20"));
		// These Yes/No lists become booleans, and any value other than "Yes", including a missing
		// key, gives false.
		did.cnam = prefs.getString(did.addExt("listDIDLookup"), "No").equals("Yes")?true:false;
		did.recordCalls = prefs.getString(did.addExt("listDIDRecordCalls"), "No").equals("Yes")?true:false;
		did.callerIdPrefix = prefs.getString(did.addExt("textDIDPrefix"), "");
		did.note = prefs.getString(did.addExt("textDIDName"), "");
		did.newBillingType = SystemTypes.getInstance().ratePlans.reverse(prefs.getString(did.addExt("listDIDBillingType"), ""));
		did.transcribe = prefs.getBoolean(did.addExt("checkDidTranscribe"), false);
		did.transcriptionLocale = SystemTypes.getInstance().locales.reverseKey(prefs.getString(did.addExt("listDidTransLocale"), "English"));
		did.transcriptionEmail = prefs.getString(did.addExt("textDidTransEmail"), "");
		did.transcriptionDelay = parseTimeList(prefs.getString(did.addExt("listDIDTransDelay"), "0"));

		
		if (did.smsAvailable) {  
			did.smsEnabled = prefs.getBoolean(did.addExt("checkDIDSMSEnabled"), false);
			did.smsEmailEnabled = prefs.getBoolean(did.addExt("checkDIDEmailEnabled"), false);
			did.smsEmail = prefs.getString(did.addExt("textDIDEmail"), "");
			did.smsForwardEnabled = prefs.getBoolean(did.addExt("checkDIDForwardEnabled"), false);
			did.smsForward = new PhoneNumber(prefs.getString(did.addExt("textDIDForward"), ""));
			did.smsURLCallbackEnabled = prefs.getBoolean(did.addExt("checkDIDURLEnabled"), false);
			did.smsURLCallback = prefs.getString(did.addExt("textDIDURL"), "");
			did.smsURLCallbackRetry = prefs.getBoolean(did.addExt("checkDIDRetry"), false); 
			did.smppEnabled = prefs.getBoolean(did.addExt("checkDIDSmppEnabled"), false);
			did.smppUrl = prefs.getString(did.addExt("textDIDSmppUrl"), "");
			did.smppUser = prefs.getString(did.addExt("textDIDSmppUser"), "");
			did.smppPass = prefs.getString(did.addExt("textDIDSmppPass"), "");
		}
		
		if (Values.useResellerAPI) {
			// The connection and prices are reset first. Choosing "<None>" leaves the DID
			// unconnected with zero prices, and any parse failure below leaves that price at 0.0;
			// for example, "abc" throws NumberFormatException and is ignored.
			did.newConnectedState = false;
			did.resellerAccount = prefs.getString(did.addExt("listDIDSubAccount"), "");
			did.resellerMonthly = 0.0;
			did.resellerSetUp = 0.0;
			did.resellerMinuteRate = 0.0;
			if (!did.resellerAccount.equals("<None>")) {
				did.newConnectedState = true;
				// The list holds the displayed account name, which is mapped back to its key
				// before it is stored.
				did.resellerAccount = SystemTypes.getInstance().callAccounts.reverseKey(did.resellerAccount);
				try {
					did.resellerMonthly = Double.parseDouble(prefs.getString(did.addExt("textDIDMonthly"), "0.0"));
				} catch (NumberFormatException ne) {	}
				try {
					did.resellerSetUp = Double.parseDouble(prefs.getString(did.addExt("textDIDSetUp"), "0.0"));
				} catch (NumberFormatException ne) {	}
				try {
					did.resellerMinuteRate = Double.parseDouble(prefs.getString(did.addExt("textDIDMinuteRate"), "0.0"));
				} catch (NumberFormatException ne) {	}
			}
		
		}
		
		// Refreshes the number-to-note map so findNameByNumber shows the edited note at once.
		SystemTypes.getInstance().dids.updateItem(did);
		
	}
	
	@Override
	protected boolean onCustomExit() {
		DID did = DIDActivity.stack.peek();
		// Defaults to true when the checkbox key is missing. The include set is changed and the
		// list refilled only when the value differs from the starting state.
		boolean includeNow = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(did.addExt("checkDIDInclude"), true);
		if (includeNow != initInclude) {
			SystemTypes.getInstance().includes.set(did, includeNow);
			((DIDActivity)DIDActivity.getInstance()).fillList();
		}

		// Returns true only when the fragment reports no changes.
		return !fragment.changed;

	}
	
}
