/*
 * Hosts the call parking editor and maps between the Parking on top of ParkingActivity.stack and
 * the stored editor preferences, whose keys are extended per lot with addExt. writePreferences
 * seeds only the name, while readPreferences copies every edited field back, turning display
 * choices into server values through reverse lookups on the SystemTypes collections.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class ParkingEditorActivity extends EditorActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		if (EditorActivity.restart)
			return;
		
		setTitle("Edit Call Parking");		
		typeName = "CallParking";	
		createFragment(new ParkingEditorFragment());
	}	
	
	@Override
	protected void writePreferences(SharedPreferences.Editor editor) {
		Parking parking = ParkingActivity.stack.peek();		
		editor.putString(parking.addExt("textParkingName"), parking.name);
	}
	
	@Override
	protected void readPreferences(SharedPreferences prefs) {
		Parking parking = ParkingActivity.stack.peek();
		parking.name = prefs.getString(parking.addExt("textParkingName"), "");	
		// Timeout goes through the minute-list parser while delay and BLF lamps use the time-list
		// parser; each falls back to "0" when unset.
		parking.timeout = parseMinuteList(prefs.getString(parking.addExt("listParkingTimeout"), "0"));
		parking.delay = parseTimeList(prefs.getString(parking.addExt("listParkingDelay"), "0"));
		parking.blfLamps = parseTimeList(prefs.getString(parking.addExt("listParkingBlfLamps"), "0"));
		
		String destination = prefs.getString(parking.addExt("listParkingDestination"), "parker") ;
		// The display choice "Parker" maps to the server value "parker"; any other choice is
		// looked up as a call account.
		if (destination.compareTo("Parker") == 0)
			parking.destination = "parker";
		else
			parking.destination = SystemTypes.getInstance().callAccounts.reverseKey(destination);
		
		String failOver = prefs.getString(parking.addExt("listParkingFailover"), "callback");
		parking.failOver = SystemTypes.getInstance().failOvers.reverseKey(failOver);
		// The voicemail choice is read only for a voicemail failover; otherwise the old number
		// stays, and saveToServer sends it only with "vm".
		if (parking.failOver.equalsIgnoreCase("vm"))
			parking.voicemail = SystemTypes.getInstance().voicemails.reverse(prefs.getString(parking.addExt("listParkingVoicemail"), "0"));			
		
		parking.musicOnHold = SystemTypes.getInstance().musicOnHold.reverseKey(prefs.getString(parking.addExt("listParkingMusicOnHold"), ""));
		parking.language = SystemTypes.getInstance().languages.reverseKey(prefs.getString(parking.addExt("listParkingLanguage"), "en"));		
	}
}
