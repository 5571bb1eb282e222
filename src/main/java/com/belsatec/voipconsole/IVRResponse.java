package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

/* IVR Response Activity
 * 
 * This activity is used to display and correct values on a single IVR
 * Response piece for an IVR. An IVR is composed of multiple responses.
 * Each response represents a single caller input that will initiate
 * another part of the menu or an exit (hang up) or a new call (transfer).
 * 
 * Example: Press 1 for sales, Press 2 for support. Pressing 1 or 2 is an
 * input that falls under this type of response.
 */
public class IVRResponse extends MultipleBase {

	// The controls specific to IVR Responses:
	private EditTextPreference textIVRDigits = null;
	private ListPreference listIVRRoutingType = null;
	private ListPreference listIVRRouting = null;
	private ListPreference listIVRType = null;
	private Preference prefIVRDelete = null;
	
	// The containing parent IVR Activity:
	private IVR ivr = null;
	
	// The IVR Response object we are currently working with for this Activity:
	private Response response = null;
	/**
	 * Snapshot of the response taken at construction; resetValues copies it back when the user
	 * leaves with the back button.
	 */
	private Response originalResponse = null;
		
	/**
	 * The response passed as which is edited in place. checkFor skips the current response by
	 * identity, so which must be the same object held in ivr.responses.
	 */
	public IVRResponse(PreferenceCategory category, Preference parent, EditorFragment fragment, MultipleBase.DeleteListener listener, Response which, boolean newPiece) {
		// The base constructor needs to run first, always:
		super(category, parent, fragment, listener, newPiece);

		// Locate the IVR this IVR Response is within:
		ivr = IVRActivity.stack.peek();
		
		// Save the IVRResponse object we are working with:
		response = which;
		// The listeners below write straight into response, so this copy is the only record of the
		// values from before editing.
		originalResponse = new Response(which);
	}	
	
	/* initialize()
	 * 
	 * The initialize function is always considered the main starting point. After the constructor runs,
	 * this method is immediately called to define the preference controls and their related handlers:
	 */
	@Override
	protected void initialize() {
		
		// Run this first:
		super.initialize();
		
		// Get new preferences:
		// These are the user keypad input settings: either a digit or a special condition like timeout or invalid response.
		listIVRType = getNewList("Response Type", "listIVRType");
		textIVRDigits = getNewText("Digits", "textIVRDigits", InputType.TYPE_CLASS_PHONE);
		
		// Where does this response go when it is actioned by the user?
		listIVRRoutingType = getNewList("Routing", "listIVRRoutingType");
		listIVRRouting = getNewList("Routing", "listIVRRouting");
		
		// The delete option for deleting this response:
		getNewCategory("Options");
		prefIVRDelete = getNewPreference("Remove this Response", "prefIVRDelete");
		
		// The digits and do nothing event:
		textIVRDigits.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// This sets the value of the digits the user selects to execute this response:
					String value = newValue.toString();
					
					// Display the digits in the preference summary:
					preference.setSummary(EditorFragment.withNone(value));
					
					// Change the object:
					response.digits = value;
					
					// Enable the OK menu item:
					updateOurselves();
					
					// Indicate to Android that we are handling this question ourselves:
					return true;
				}
			}	
		);
		
		// Where does this IVR response go when called?
		listIVRRoutingType.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					// Picking the routing type that is already shown returns true at once, so
					// setNewType is not run again for an unchanged type.
					public boolean onPreferenceChange(Preference preference, Object objectValue) {
						
						// Make sure we aren't already here:
						if (preference.getSummary() != null && preference.getSummary().toString().equals(objectValue.toString())) {
							
							// We are already set: no need to take any action:
							return true;
						}
						
						// The result of setNewType is passed back to Android; returning false
						// rejects the new value and the list keeps its previous selection.
						boolean result = parentFragment.setNewType(listIVRRoutingType, listIVRRouting, screen, "Routing", objectValue.toString(), true);
						
						// Enable the OK menu item:
						updateOurselves();
						
						return result;
					}				
				}
		);
		
		// Which specific entity is used for the selected routing type:
		listIVRRouting.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					// Only the summary changes here; response.routing is read back from the
					// preferences in updateParentCommit when OK is pressed.
					public boolean onPreferenceChange(Preference preference, Object objectValue) {
						
						// Set the summary to use the new value:
						listIVRRouting.setSummary(objectValue.toString());
						
						// Enable the OK menu item:
						updateOurselves();
						
						return true;
					}				
				}
		);
		
		// Allow deleting of IVR Menu Item:
		prefIVRDelete.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						
						askDelete("Response");
						return true;
					}					
				}
		);
		
		// Type can be Digit, Timeout or Invalid Response:
		// Note: Timeout and Invalid Response types are one-hit wonders: only one of each per IVR is permitted.
		listIVRType.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					// Returning false on a duplicate rejects the selection, so the list and
					// response.type keep their old type. Switching away from Digits only hides the
					// control; response.digits keeps its last value.
					public boolean onPreferenceChange(Preference preference, Object objectValue) {
						
						// Are we Timing Out?
						if (objectValue.toString().equalsIgnoreCase("Timeout")) {
							
							// Make sure there are no other Timeout types in the IVR:
							if (!checkFor("t")) {
								
								// Tell user they can only have one Timeout type in an IVR and abort the change:
								Alerts.ok("You've already used Timeout in another Response", "Duplicate Timeout", activity);
	
								// Not allowed to properly set type:
								return false;
							}
							
							// It's OK:

							// Set summary of response to reflect change:
							listIVRType.setSummary("Timeout");
							
							// Place it in the object:
							response.type = "t";
							
							// Digits can no longer be selected:
							getPreferenceScreen().removePreference(textIVRDigits);
						}
						else
							
						// Are we Invalid?
						if (objectValue.toString().equalsIgnoreCase("Invalid Response")) {
							
							// Make sure there are no other Invalid types in the IVR:
							if (!checkFor("i")) {
								
								// Tell user they can only have one Invalid type in an IVR and abort the change:
								Alerts.ok("You've already used Invalid in another Response", "Duplicate Invalid", activity);
								
								// Not allowed to properly set type:
								return false;
							}
							
							// It's OK:
							
							// Set summary of response to reflect change:
							listIVRType.setSummary("Invalid Response");
							
							// Place it in the object:
							response.type = "i";
							
							// Digits can no longer be selected:
							getPreferenceScreen().removePreference(textIVRDigits);
						}
						
						// Otherwise, set it as a Digit:
						else {
							
							// Indicate what is currently selected:
							listIVRType.setSummary("Digits");
							
							// Place it in the object:
							response.type = "d";
							
							// Restore the Digits control so it can be used again:
							getPreferenceScreen().addPreference(textIVRDigits);
						}
						
						// Enable the OK menu item:
						updateOurselves();
						
						return true;
					}					
				}
		);
			
		// Allow the dialog to show:
		beginDialog();
	}
	
	/* checkFor()
	 * 
	 * This method is called to check if there is any other response of the same type in the current IVR Menu.
	 * If we are looking for a type "t" for example, we cannot have more than one per menu.
	 * This ensures that we don't choose "t" twice or "i" twice for a menu.
	 * 
	 * :: Parameters ::
	 * type: a string indicating the character to search for.
	 * 
	 * :: Output ::
	 * Returns TRUE if "type" character is not found.
	 * Returns FALSE if "type" is found as a response in the current menu.
	 */
	private boolean checkFor(String type) {
		
		// Loop through each response on the current IVR Menu:
		for (int i=0; i<ivr.responses.size(); i++) {
			
			// Grab the response:
			Response response = ivr.responses.get(i);
			
			// We want to skip the one we are on:
			if (response == this.response)
				continue;
			
			// Does this response use the type we are looking for?
			if (response.type.equalsIgnoreCase(type)) {
				
				// Yes, it does, so stop now and send back "not found" which is FALSE:
				return false;
			}
		}
		
		// Type was not found, so return TRUE:
		return true;
	}
	
	/* getTitle()
	 * 
	 * Override the getTitle() method that is responsible for displaying the Activity title.
	 * For the IVR Response, the title is "Response: " followed by the digit or type.
	 */
	@Override
	protected String getTitle() {

		// Is this represented by Timeout?
		if (response.type.equalsIgnoreCase("t")) {
			
			// Yes, so indicate this is the Timeout preference:
			return "Response: Timeout";
		}
		else
			
		// Is this represented by Invalid Response?
		if (response.type.equalsIgnoreCase("i")) {
			
			// Yes, so indicate this is the Invalid preference:
			return "Response: Invalid";
		}
			
		// Return response type and digit. n.b. May not have a digit for some types.
		return "Response: " + textIVRDigits.getSummary();
	}
	
	/* getSummary()
	 * 
	 * Override the getSummary() method that is responsible for displaying the second line Activity Summary.
	 * For the IVR Response, the summary is the routing type of the response followed by the specific
	 * entity value if one is required
	 * 
	 * For example: Queue: Sales
	 */
	@Override
	protected String getSummary() {
		// If either summary is null, Java string concatenation inserts the text "null", for
		// example "Queue: null".
		return listIVRRoutingType.getSummary() + ": " + listIVRRouting.getSummary();
	}
	
	/* assignValuesToControls()
	 * 
	 * This method is responsible for assigning the IVR response object's values into
	 * the shared preferences so the preference controls display the proper data.
	 */
	@Override
	protected void assignValuesToControls(SharedPreferences.Editor editor) {
	
		// The digit the caller inputs to configure this response:
		textIVRDigits.setText(response.digits);
		
		// Also update summary to reflect initial value:
		textIVRDigits.setSummary(EditorFragment.withNone(response.digits));
		
		// Fill routing preference:
		SystemTypes.getInstance().types.fillRoutePreference(
				parentFragment,
				listIVRRoutingType,
				listIVRRouting,
				screen,
				"Routing",
				response.routing,
				false,
				true,
				false,
				new String[] {"-<None>"}
		);

		// How will this response be handled?  Options are Digits, Invalid Response and Timeout:
		SystemTypes.getInstance().ivrTypes.fillPreference(listIVRType, response.type, new String[0]);
		
		// The Digits field is only used when type is Digits; remove for other types:
		if (response.type.equalsIgnoreCase("t") || response.type.equalsIgnoreCase("i"))
			getPreferenceScreen().removePreference(textIVRDigits);
	}
	
	/* updateOurselves()
	 * 
	 * This method is responsible for update the shared preferences with the current
	 * value of each of the preference controls. This ensures they are initialized as expected.
	 */
	@Override
	protected void updateOurselves(SharedPreferences.Editor editor) {
		
		// Update the shared preferences with the current value of the IVR Response controls:
		editor.putString("listIVRType", listIVRType.getValue());
		// The values are stored under the same keys the controls were created with, so the shared
		// preferences mirror what is on screen.
		editor.putString("textIVRDigits", textIVRDigits.getText());
		// Only this routing value is read back in updateParentCommit. Type and digits have already
		// been written into response by the change listeners.
		editor.putString("listIVRRouting", listIVRRouting.getValue());
		editor.putString("listIVRRoutingType", listIVRRoutingType.getValue());
	}

	/* updateParentCommit()
	 * 
	 * This method is responsible for updating the IVR Response object with the current preference
	 * control values when the OK menu item is clicked.
	 */
	@Override
	protected void updateParentCommit(SharedPreferences preferences) {
	
		// The action of the response:
		
		// How is it being routed?
		response.routing = Converters.getRouting(preferences, "listIVRRouting");

		// Marking object committed:
		response.newPiece = false;		
	}
	
	/* toString()
	 * 
	 * Override the toString() method for IVR Response that generates the proper IVR text
	 * to represent the IVR and to be uploaded to VoIP.ms.
	 */
	@Override
	public String toString() {
		
		// If no digit has been selected, there is nothing to output:
		if (textIVRDigits.getSummary().toString().startsWith("<"))
			return "";
		
		// Decide where the call goes:
		CollectionBase selectListCollection = SystemTypes.getInstance().types.getCollection(
			SystemTypes.getInstance().types.reverseKey(listIVRRoutingType.getSummary().toString())
		);
		
		// In case a collection type is chosen for which the code is not written:
		if (selectListCollection == null)
			return "" + textIVRDigits.getSummary();
		
		// The typical result:
		String selectListValue = selectListCollection.useKey ?
			selectListCollection.reverseKey(listIVRRouting.getSummary().toString())
			:
			Integer.toString(selectListCollection.reverse(listIVRRouting.getSummary().toString()));
		
		// Return the digit to pick this route and the route:
		return (
				textIVRDigits.getSummary() + "=" +
				SystemTypes.getInstance().types.reverseKey(listIVRRoutingType.getSummary().toString()) + ":" + 
				selectListValue
		);
	}
	
	/* resetValues()
	 *
	 * For IVR Response, we also need to reset the local "response" object back to its
	 * original value when the back button is clicked.
	 */
	@Override
	protected void resetValues() {
		
		// Reset the local response:
		response.copy(originalResponse);
		
		// Run the base to take care of the rest:
		super.resetValues();
	}
}
