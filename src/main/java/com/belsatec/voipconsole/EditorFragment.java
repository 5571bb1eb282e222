package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base editor screen. It listens for preference changes and handles the buttons of the exit
 * question.
 */
public class EditorFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, DialogInterface.OnClickListener {

	
	//---- CLASS MEMBERS ----
	//
	
	protected boolean		changed			= false;										// Flag to detect any changes
	protected ExitResponse	exitListener	= null;											// Listener for the exit query responses
	protected boolean		autoSetChanged	= true;											// Automagically set the changed flag on preference events
	protected boolean		fieldsEnabled	= true;											// Enable or disable all fields
	protected Preference	prefFindUsage	= null;											// Link to the Find Usage button
	public    boolean		membersChanged	= false;										// Set when a change is detected in a sub-element
	public    boolean		captureLongPress= false;										// Need to detect a long click to play samples
	public	  WaitSpinnerController busy	= null;											// Reference for the busy indicator
	public    ListView		prefList		= null;											// A reference to the preference screen list
	public	  String		warning			= "";											// An extra warning added to the exit question if needed
	/**
	 * Stays -1 until clickOnNewItem stores a row index.
	 */
	public	  int			smoothScrollPosition	= -1;									// Used to smooth scroll to a newly added spot
	protected ObjectBase	holdData		= null;											// Hold data pushed on the stack while hidden
	protected GenericStack	holdStack		= null;											// The shared hold data stack
	public	  MediaPlayerEngine mediaEngine	= null;											// The unified media player engine
	/**
	 * Empty until addExtensions runs. While it is empty, onDestroyView skips its cleanup.
	 */
	private   String		uniquePattern	= "";											// Used for the extensions
	protected EditorActivity activity		= null;
	public    FieldTester	tester			= new FieldTester();							// Tests the fields before leaving
	
	//---- ABSTRACT FUNCTIONS ----
	//

	protected void	 resetValues() 	{ }														// Reset any misc values

	//---- OVERRIDABLE FUNCTIONS ----
	//
	
	public Intent	getResultData() 	   			{ return null; };						// Get a return intent from the sub-editor
	protected void 	createHoldData()     			{ }										// Do whatever to create the hold data that we might need
	protected void	readAllValues() 	   			{ }										// Read any other data not directly on the screen
	protected void  prefHasChanged(Preference pref, Object newValue) { }					// Something changed in the UI
	protected void	refreshPrefs()  	   			{ }										// Refresh any data already entered incase we return
	public boolean  specialChanged()      			{ return false; }						// Some special case that changed in a sub-element
	public void 	saveSucceeded(JSONObject result) { }									// The save was successful
	
	//---- BUILT IN FUNCTIONS ----
	//

	// Need to set things up
	//
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set things up
		mediaEngine = new MediaPlayerEngine(this);

		// Get to the base activity
		try {
			activity = (EditorActivity)getActivity();
		} catch (Exception e) { }
	}

	// We need to always clean the shared preferences on exit
	//
	@Override
	public void onDestroyView() {

		// Only if we have a live preference
		if (uniquePattern.length()>0) {

			// Get the list and then loop to delete
			String cleanup = "uuu" + uniquePattern + ".";
			// Removes every shared preference whose key starts with "uuu" + pattern + ".". The
			// sweep only runs after addExtensions has set a non-empty pattern, so other keys are
			// never touched.
			SharedPreferences SPrefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			Map<String,?> prefs = SPrefs.getAll();
			SharedPreferences.Editor editor = SPrefs.edit();

			// Do the removal
			for(String key : prefs.keySet()) {
				if (key.startsWith(cleanup)) {
					editor.remove(key);
				}
			}
			// apply() updates memory at once and writes to disk in the background.
			editor.apply();
		}

		// Let the parent finish
		super.onDestroyView();
	}

	// We just need to capture the reference to the list area as we create the view
	//
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Finish the initial creation
		View v =  super.onCreateView(inflater, container, savedInstanceState);

		// Steal the reference
		prefList = (ListView)v.findViewById(android.R.id.list);
		prefList.setPadding(0,0,0,0);

		// Try to setup the long detector
		if (captureLongPress) {
			// captureLongPress must be set before the view is created for this to take effect.
			mediaEngine.setLongWatcher(prefList);
		}

		// Return like normal
		return v;
	}

	// Save the data at the start of the hide on the stack
	//
	@Override
	public void onStop() {
		if (holdStack!=null) {
			if (holdData==null) createHoldData();
			// The hold data must sit on the shared stack while the values are read and the
			// activity saves its preferences, and it comes off again before the fragment stops.
			// onStart repeats the same push, work and pop in the other direction.
			holdStack.push(holdData);
			readAllValues();
			((EditorActivity)getActivity()).readPreferences();
			holdStack.pop();
		}
		super.onStop();
	}

	// Restore things at the end of the hide from the stack
	//
	@Override
	public void onStart() {
		// Restoring happens only if a hold object was created by an earlier onStop.
		if (holdData!=null) {
			holdStack.push(holdData);
			((EditorActivity)getActivity()).writePreferences();
			refreshPrefs();
			holdStack.pop();
		}
		super.onStart();
	}

	// Build the extensions for the extra preferences
	//
	@SuppressWarnings("deprecation")
	protected void addExtensions(ObjectBase obj) {

		// Yah...this is easy
		uniquePattern = obj.getUniquePattern();
		// At the top level the source and the target are the same screen, so each original is
		// replaced in place by a copy under the extended key.
		addExtensions(obj, getPreferenceScreen(), getPreferenceScreen());
	}

	// Our recursive add preferences that will just move stuff around while mucking with the keys
	//
	@SuppressWarnings("deprecation")
	protected void addExtensions(ObjectBase obj, PreferenceGroup target, PreferenceGroup source) {

		// We need a list of pairs in order to add and remove the targets properly
		ArrayList<Preference>		source_list		= new ArrayList<>();
		// Children of a category are only processed after the new category has been added to its
		// target, because a PreferenceGroup has to be attached to a PreferenceManager before
		// preferences can be added to it. The four lists exist so that the removing, adding and
		// recursing all happen after the scan.
		ArrayList<Preference>		target_list		= new ArrayList<>();
		ArrayList<PreferenceGroup>	target_recurse1 = new ArrayList<>();
		ArrayList<PreferenceGroup>	target_recurse2 = new ArrayList<>();

		// Load the shared preferences
		SharedPreferences SPrefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

		// Loop through the existing list
		for (int i=0; i<source.getPreferenceCount(); i++) {
			// Every element is copied, since the last branch accepts any Preference. Only the
			// attributes set in each branch carry over, and no listeners or values do.
			// CheckBoxPreference has to be tested before the plain Preference branch.
			Preference elm = source.getPreference(i);

			// Grab the key and add the pattern
			String key = obj.addExt(elm.getKey());

			// We will handle all sub-elements first and delegate if a preference category
			if (elm instanceof PreferenceCategory) {

				// Cast it
				PreferenceCategory catElm = (PreferenceCategory)elm;

				// Create a new item
				PreferenceCategory elmNew = new PreferenceCategory(getActivity());
				elmNew.setKey(key);
				elmNew.setSummary(catElm.getSummary());
				elmNew.setTitle(catElm.getTitle());

				// Add it to a list
				target_list.add(elmNew);
				source_list.add(elm);

				// Pair so we can remove easier
				target_recurse1.add(elmNew);
				target_recurse2.add(catElm);
			}

			// EditTextPreference
			else if (elm instanceof EditTextPreference) {

				// Cast it
				EditTextPreference eltElm = (EditTextPreference)elm;

				// Create a new item with the new key
				EditTextPreference eltElmNew = new EditTextPreference(getActivity());
				eltElmNew.setKey(key);
				eltElmNew.setSummary(eltElm.getSummary());
				eltElmNew.setTitle(eltElm.getTitle());
				eltElmNew.setDialogTitle(eltElm.getDialogTitle());
				eltElmNew.getEditText().setInputType(eltElm.getEditText().getInputType());
				eltElmNew.getEditText().setFilters(eltElm.getEditText().getFilters());

				// Add it to a list
				target_list.add(eltElmNew);
				source_list.add(elm);
			}

			// ListPreference
			else if (elm instanceof ListPreference) {

				// Cast it
				ListPreference lstElm = (ListPreference)elm;

				// Create a new item with the new key
				ListPreference lstElmNew = new ListPreference(getActivity());
				lstElmNew.setKey(key);
				lstElmNew.setSummary(lstElm.getSummary());
				lstElmNew.setTitle(lstElm.getTitle());
				lstElmNew.setDialogTitle(lstElm.getDialogTitle());
				lstElmNew.setEntries(lstElm.getEntries());
				lstElmNew.setEntryValues(lstElm.getEntryValues());

				// Add it to a list
				target_list.add(lstElmNew);
				source_list.add(elm);
			}

			// MultiSelectListPreference
			else if (elm instanceof MultiSelectListPreference) {

				// Cast it
				MultiSelectListPreference lstElm = (MultiSelectListPreference)elm;

				// Create a new item with the new key
				MultiSelectListPreference lstElmNew = new MultiSelectListPreference(getActivity());
				lstElmNew.setKey(key);
				lstElmNew.setSummary(lstElm.getSummary());
				lstElmNew.setTitle(lstElm.getTitle());
				lstElmNew.setDialogTitle(lstElm.getDialogTitle());

				// Add it to a list
				target_list.add(lstElmNew);
				source_list.add(elm);
			}

			// Check box goes before the plain Preference because it extends Preference
			else if (elm instanceof CheckBoxPreference) {

				// Cast it
				CheckBoxPreference lstElm = (CheckBoxPreference)elm;

				// Create a new item with the new key
				CheckBoxPreference lstElmNew = new CheckBoxPreference(getActivity());
				lstElmNew.setKey(key);
				lstElmNew.setSummary(lstElm.getSummary());
				lstElmNew.setTitle(lstElm.getTitle());

				// Add it to a list
				target_list.add(lstElmNew);
				source_list.add(elm);
			}

			// DatePreference
			else if (elm instanceof DatePreference) {

				// Cast it
				DatePreference lstElm = (DatePreference)elm;

				// Create a new item with the new key
				DatePreference lstElmNew = new DatePreference(getActivity(), null);
				lstElmNew.setKey(key);
				lstElmNew.setSummary(lstElm.getSummary());
				lstElmNew.setTitle(lstElm.getTitle());
				lstElmNew.setDialogTitle(lstElm.getDialogTitle());

				// Add it to a list
				target_list.add(lstElmNew);
				source_list.add(elm);
			}

			// Any other preference
			else if (elm instanceof Preference) {

				// Create a new item with the new key
				Preference lstElmNew = new Preference(getActivity());
				lstElmNew.setKey(key);
				lstElmNew.setSummary(elm.getSummary());
				lstElmNew.setTitle(elm.getTitle());

				// Add it to a list
				target_list.add(lstElmNew);
				source_list.add(elm);
			}
		}

		// Remove all of the existing preferences from the display
		for (int i=0; i<source_list.size(); i++) source.removePreference(source_list.get(i));

		// Add the new elements to the list
		for (int i=0; i<target_list.size(); i++) target.addPreference(target_list.get(i));
		
		// Recursively process the sub-elements now
		for (int i=0; i<target_recurse1.size(); i++) {
			// target_recurse1 and target_recurse2 are index aligned, so the new category at
			// position i takes the children of the original category at position i.
			addExtensions(obj, target_recurse1.get(i), target_recurse2.get(i));
		}
	}
	
	// We have to disable the whole editor if the security is wrong
	//
	protected void disableWriteIfNeeded(int obj) {
		
		// If we are reading this then we have to disable it
		if (obj>0 && SystemTypes.getInstance().rights.getRights(obj)!=3) {
			for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {
				getPreferenceScreen().getPreference(i).setEnabled(false);
			}
			fieldsEnabled = false;
		}
	}
	
	// Set up the finder preference, or remove it when it can't be used
	//
	protected void createFinder(int obj, ObjectBase rel) {
		
		// We need to refrence the preference pointer
		prefFindUsage = findPreference(rel.addExt("prefFindUsage"));
		
		// Remove the finder without read rights or for a new object
		if (SystemTypes.getInstance().rights.getRights(obj)<2 || activity.newObject) {
			getPreferenceScreen().removePreference(prefFindUsage);
		}
	}
	
	// Launch the finder and do what it takes if it requires two name pieces
	//
	protected void launchFinder(String name, String type, String code, String key1) {
		
		// Setup the intent
		Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), RoutingMatchesActivity.class);
		intent.putExtra("activityName", activity.getClass().getSimpleName());
		intent.putExtra("RoutingType", type);
		intent.putExtra("RoutingName", name);
		intent.putExtra("RoutingCode",  code);
		intent.putExtra("RoutingIDName",  key1);
		getActivity().startActivity(intent);
		OS.enterAnimation(getActivity());
	}
	
	// Launch the finder and do what it takes
	//
	protected void launchFinder(String name, String type, String code, int id) {

		// Setup the intent
		Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), RoutingMatchesActivity.class);
		intent.putExtra("activityName", activity.getClass().getSimpleName());
		intent.putExtra("RoutingType", type);
		intent.putExtra("RoutingName", name);
		intent.putExtra("RoutingCode",  code);
		intent.putExtra("RoutingID",  id);
		getActivity().startActivity(intent);
		OS.enterAnimation(getActivity());
	}
	
	// Launch the finder and do what it takes if it requires two name pieces
	//
	protected void launchFinder(String name, String type, String code, String key1, int id) {
		
		// Setup the intent
		Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), RoutingMatchesActivity.class);
		intent.putExtra("activityName", activity.getClass().getSimpleName());
		intent.putExtra("RoutingType", type);
		intent.putExtra("RoutingName", name);
		intent.putExtra("RoutingCode",  code);
		intent.putExtra("RoutingID",  id);
		intent.putExtra("RoutingIDName",  key1);
		getActivity().startActivity(intent);
		OS.enterAnimation(getActivity());
	}
	
	// Normal preference change listener
	//
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		prefHasChanged(preference, newValue);
		setChangedFlag(preference, newValue.toString());
		// true accepts the new value.
		return true;
	}
	
	// We have a lot of smilar code when creating a preference after splitting values
	// or just changing the display value
	//
	public void setChangedFlag(Preference pref, String out) {
		setChangedFlag(pref, out, "<None>");
	}
	
	public void setChangedFlag(Preference pref, String out, String defOut) {
		
		// Insure the old value is not the same
		if (pref.getSummary()==null || !pref.getSummary().equals(out)) {

			// Assume it's changed and set the value
			setChangedState(true);
			
			// Update the sumary at the end of the chain
			if (pref.getClass()!=CheckBoxPreference.class) {
				// Uses an exact class comparison, so only a plain CheckBoxPreference keeps its own
				// summary. An empty out shows defOut.
				if (out.length()>0)	pref.setSummary(out); else pref.setSummary(defOut);
			}
		}
	}
	
	// We have a lot of smilar code when creating a preference after splitting values
	// or just changing the display value
	//
	public void setChangedFlag(Preference pref, String out, PreferenceGroup target, EditTextPreference elm) {
		setChangedFlagSuppress(pref,out,target,elm,false);
	}
	
	// Show or hide a dependent preference, optionally without scrolling to it
	//
	public void setChangedFlagSuppress(Preference pref, String out, PreferenceGroup target, EditTextPreference elm, boolean suppress) {
		
		// Call the basic one
		setChangedFlag(pref, out);
		
		// Add or remove as needed
		if (target==null) target = getPreferenceScreen();
		// Only "true", in any case, shows the dependent preference. Any other value removes it.
		if (out.equalsIgnoreCase("true")) {

			// Add it to hand down the chain
			target.addPreference(elm);
			if (!suppress)
				scrollToPreference(elm);
		}
		else {
			target.removePreference(elm);
		}
	}
	
	// We need a setChangedFlag version for phone numbers
	//
	public void setChangedFlagPhone(Preference pref, String out) {
		
		// Get the number based upon what we passed in
		PhoneNumber number = new PhoneNumber(out);
		setChangedFlag(pref, number.getNumber());
		
		// Blank it out if needed
		if (number.getRaw().length()==0) {
			// Runs after setChangedFlag so that an empty raw number ends up showing "<None>".
			pref.setSummary("<None>");
		}
	}

	// We have to have a special method for turning a phone number into a summary
	//
	static public String getPhoneSummary(PhoneNumber number) {

		// Do what we should
		if (number.getRaw().length()==0) return "<None>"; else return number.getNumber();
	}
	
	// We need to be able to ask the question for this activity
	//
	public boolean askToExit(String screenName, Activity aExit) {
		
		// This will be the activity that has implemented the interface
		exitListener = (ExitResponse)aExit;
		
		// We only need to act on the condition that we have a change
		if (isChanged() && screenName.length()>0) {
			String question = "Save changes to " + screenName + "?";
			
			// Add on any warning we may have
			if (warning.length()>0) question += "\n\n" + warning;
			
			// Ask the qquestion and then report back to the listener
			Alerts.question(question, "Options have changed", aExit, true, "Yes", this, "No", this, "Cancel", this);
		}
		else
			return true;
		
		// Halt the action so we can finish the question
		return false;
	}
	
	public void displayMessage(String headline, String message) {
		Alerts.ok(message, headline, getActivity());
	}
	
	// Make the list completely change class with the drop down
	//
	public boolean setNewType(ListPreference objType, ListPreference objName, PreferenceGroup parent, String keySummary, String newType) {
		return setNewType(objType, objName, parent, keySummary, newType, false);
	}

	// Set the new type of the route (if needed)
	//
	public boolean setNewType(ListPreference objType, ListPreference objName, PreferenceGroup parent, String keySummary, String newType, boolean noChange) {

		// Nothing to do if the type is unchanged
		if (objType.getSummary()!=null && objType.getSummary().toString().equals(newType)) return false;

		// Make sure the collection is available before proceeding
		CollectionBase chk = SystemTypes.getInstance().types.getCollectionByName(newType);
		if (chk!=null && chk.isUnavailable()) {
			Alerts.ok("This routing type is temporarily unavailable", "Option Unavailable", getActivity());
			return false;
		}

		// Let's switch the display value of the type preference
		if (chk!=null && chk.size()!=0) {

			// Setup the new type
			objType.setSummary(newType);

			// Lastly make the new default value and reload
			String objectTypeName = SystemTypes.getInstance().types.reverseKey(newType);
			// The new value has the form "<reversed type key>:<first member name>".
			String newValue = objectTypeName+":"+chk.getFirstName();
			SystemTypes.getInstance().types.setNewValue(this, objName, parent, keySummary, newValue);
			// noChange updates the display without marking the editor as changed.
			if (autoSetChanged && !noChange) setChangedState(true);
			scrollToPreference(objName);

			// We did something
			return true;
		}

		// None exist and we can't change
		else {
			Alerts.ok("There are no objects of this type", "Option Unavailable", getActivity());
			return false;
		}
	}
	
	// The user has clicked on an exit button
	//
	public void onClick(DialogInterface dialog, int id) {
		
		// Validate for a the return to work
		if (id==DialogInterface.BUTTON_POSITIVE && confirmValidity()==false) return;
		
		// Report back the response
		if (exitListener!=null) exitListener.exitResponse(id);
	}
	
	// Check to see if we are ready to leave
	//
	public boolean confirmValidity() {
		
		// Write the flag and run the tester
		PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit().putBoolean("EditorChanges",changed).commit();
		Activity activity = getActivity();
		return tester.testForViolations(activity);
	}
	
	// Return changed
	//
	public boolean isChanged() {
		// A change in either the fragment or a sub-element counts.
		return changed || membersChanged;
	}
	
	// Set the changed status
	//
	public void setChangedState(boolean set) {
		changed	= set; 
		setCheckmark(set);
	}
	
	// Two way to control this...just turn it on
	//
	public void forceCheckMark() {
		showCheckmark();
	}

	// Set the checkmark
	//
	public void setCheckmark(boolean set) {
		if (set) showCheckmark(); else hideCheckmark();
	}
	
	// Show the check mark
	//
	protected void showCheckmark() {
		try {
			((EditorActivity)(getActivity())).showAccept();
		} catch (Exception e) {
			// Exceptions are swallowed, so calls made while detached or from another host activity
			// do nothing.
			Msg.print("");
		}
	}

	// Hide the checkmark
	//
	protected void hideCheckmark() {
		try {
			((EditorActivity)(getActivity())).hideAccept();
		} catch (Exception e) {
		}
	}

	// A shortcut that replaces an empty string with "<None>"
	//
	public static String withNone(String source) {
		// Null and empty both become "<None>".
		if (source!=null && source.length()>0) return source;
		return "<None>";
	}

	// A shortcut that replaces an empty string with provided default
	//
	public static String withCustomNone(String source, String defaultValue) {
		if (source!=null && source.length()>0) return source;
		return defaultValue;
	}

	// This class will fill the code for a number field dropdown
	//
	public void fillNumberPreference(ListPreference elm, String c1, int def, int min, int max, String... extras ) {
		fillNumberPreferenceWithIncrement(elm, c1, def, min, max, 1, extras);
	}

	// This class will fill the code for a number field dropdown
	//
	public void fillNumberPreferenceWithIncrement(ListPreference elm, String c1, int def, int min, int max, int incr, String... extras) {

		// Need a list to start with
		ArrayList<String> source = new ArrayList<String>();
		HashMap<Integer,Boolean> excl = new HashMap<Integer, Boolean>();

		// Gather the extras; a leading "-" marks a value to exclude
		for (int i=0; i<extras.length; i++) {
			if (extras[i].startsWith("-")) {
				try {
					// A "-N" extra excludes the value N from the range. If the text after "-" is
					// not a number, the extra is ignored and is not listed. All other extras come
					// first in the list, ahead of the range.
					excl.put(Integer.parseInt(extras[i].substring(1)), true);
				} catch (Exception e) { }
			}
			else {
				source.add(extras[i]);
			}
		}

		// Loop through the range
		String chooseName1 = "";
		String chooseName2 = (c1.length()>0) ? " " : "";
		int    defaultIndex = 0;
		for (int i=min; i<=max; i+=incr) {

			// Use the plural once we are past one
			if (i>1 && chooseName1.length()==0 && c1.length()>0) chooseName1 = "s";

			// Skip anything we need to
			if (excl.containsKey(i)) continue;

			// Add the entry and remember the default
			source.add(i + chooseName2 + c1 + chooseName1);
			// The default index counts the extras too. If def is never reached, the first entry is
			// selected. The list must end up with at least one entry.
			if (def==i) defaultIndex = source.size()-1;
		}

		// Now we can populate the dropdown list
		String[] entries = source.toArray(new String[0]);
		elm.setEntries(entries);
		elm.setEntryValues(entries);

		// Select the proper element and fix the summary
		elm.setValue(entries[defaultIndex]);
		elm.setSummary(entries[defaultIndex]);
	}

	// This class will fill the code for a rings field dropdown
	//
	public void fillRingTimes(ListPreference elm, int def, int min, int max) {

		// Need a list to start with
		ArrayList<String> source = new ArrayList<String>();

		// Loop through the range
		String chooseName1 = "";
		int    defaultIndex = 0;
		for (int i=min; i<=max; i++) {

			// Use the plural once we are past one
			if (i>1 && chooseName1.length()==0) chooseName1 = "s";

			// Add the entry, showing the rings on every fifth second
			source.add(i + " second" + chooseName1 + ((i%5==0) ? " (~" + i/5 + " Rings)" : ""));
			if (def==i) defaultIndex = source.size()-1;
		}

		// Now we can populate the dropdown list
		String[] entries = source.toArray(new String[0]);
		elm.setEntries(entries);
		elm.setEntryValues(entries);

		// Select the proper element and fix the summary
		elm.setValue(entries[defaultIndex]);
		elm.setSummary(entries[defaultIndex]);
	}

	// This class will fill the code for a boolean field dropdown
	//
	public void fillBooleanPreference(ListPreference elm, boolean def) {

		// Just as easy...convert the boolean
		String values[] = { "No", "Yes" };
		elm.setEntries(values);
		elm.setEntryValues(values);

		// Select the proper element and fix the summary
		String dispVal = def ? "Yes" : "No";
		elm.setValue(dispVal);
		elm.setSummary(dispVal);
	}

	// This class will fill the code for a string field dropdown
	//
	public void fillStringPreferences(ListPreference elm, String defVal, String... values) {

		// Find the default in the list
		int defaultIndex = -1;
		for (int i=0; i<values.length; i++) {
			if (defVal.equalsIgnoreCase(values[i])) {
				defaultIndex = i;
				break;
			}
		}

		// Setup the preference
		elm.setEntries(values);
		elm.setEntryValues(values);

		// Select the proper element and fix the summary
		if (defaultIndex>=0) {
			// An unmatched default, compared ignoring case, leaves the value and summary as they
			// were.
			elm.setValue(values[defaultIndex]);
			elm.setSummary(values[defaultIndex]);
		}
	}

	// Scroll the list to the item
	//
	public void scrollToPreference(Preference target) {
		int i = findIndexOfPreference(target);
		if (i>=0) prefList.smoothScrollToPosition(i);
	}

	// We need an absolute index
	//
	private int findIndexOfPreference(Preference target) {
		int offset = 0;

		// Loop through the list
		for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {

			// First item?
			if (getPreferenceScreen().getPreference(i)==target) return i+offset;

			// Catgegory so we need to check the sub elements
			else if (getPreferenceScreen().getPreference(i).getClass()==PreferenceCategory.class) {

				// Cast for the list
				PreferenceCategory pc = (PreferenceCategory)getPreferenceScreen().getPreference(i);

				// Check the subs
				for (int n=0; n<pc.getPreferenceCount(); n++) {
					offset++;
					if (pc.getPreference(n)==target) return i+offset;
				}
			}
		}

		// No match
		return -1;
	}
	
	// We have a single display for all of the errors
	//
	protected void showError(String format, Object ...param) {
		Alerts.ok(Msg.format(format, param), "Errors Found", getActivity());
	}

	// Add a new sub-element and optionally open it
	//
	protected void addNewSubElement(Preference elm, PreferenceCategory nd, boolean smoothScroll) {
		
		// Add and see if it's all we need
		if (!smoothScroll) {
			addExistingSubElement(elm,nd);
		}
		else {
		
			// Must do this in two steps
			addExistingSubElement(elm,nd);
	
			// Use a finish out the scroll
			new CountDownTimer(50, 50) {
				public void onTick(long millisUntilFinished) { }
				public void onFinish() {
					clickOnNewItem(nd);
				}
			}.start();
		}
	}

	// Adding and existing sub-element is easy
	//
	protected void addExistingSubElement(Preference elm, PreferenceCategory nd) {
		
		// Add
		getPreferenceScreen().removePreference(elm);
		nd.addPreference(elm);
	}
	
	// This should move the new element into view so they know the add worked
	//
	protected void clickOnNewItem(Preference elm) {
		
		// Just do it as normal and the layout will take care of the ask question
		smoothScrollPosition = getElementIndex((PreferenceCategory)elm);
		// Simulates a tap on the computed row. The null views are passed as they are.
		getPreferenceScreen().onItemClick(null, null, smoothScrollPosition, 0);
	}
	
	// We need to handle the posibility that there are categories
	//
	private int getElementIndex(PreferenceCategory elm) {
		int runner = 0;
		
		// Need to loop through all of the preferences to get the index
		for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++) {
			Preference pref = getPreferenceScreen().getPreference(i);
			if (pref==elm) break;
			
			// Check for a preference category
			if (pref.getClass()==PreferenceCategory.class) {
				PreferenceCategory cat = (PreferenceCategory)pref;
				runner += cat.getPreferenceCount()+1;
			}
			else {
				runner++;
			}
		}
		
		// Return the index in the list
		return runner + elm.getPreferenceCount();
	}
	
	// We interpose so we can kill the player if we need to
	//
	protected boolean onBackPressed() {
		
		// Kill it and then the parent
		mediaEngine.killPlayer(true);
		// false lets the caller carry on with its own back handling.
		return false;
	}
	
	// Fill a dropdown with times in half minute steps
	//
	public void fillMinutePreference(ListPreference elm, int def, int max, boolean minutesAndHalf, String... extras) {

		// Entry count: one per 30 s step from 60 to max, which is max/30 - 1 entries, plus one for
		// "30 Seconds", plus one if an extra is given, plus two more when the quarter entries
		// replace the single one. With max=300 and no extras this is 10. max has to be at least
		// 30, and only extras[0] is used.
		int len = (max/30) + ((extras.length>0) ? 1 : 0);		
		if ( minutesAndHalf ) len += 2;
		String[] entries = new String[len];
		int index  = 0;
		int chosen = 0;
			
		// Add the optional extra entry first
		if ( extras.length > 0 ) entries[index++]  = extras[0];
		
		// Add the first one which is always special
		if ( minutesAndHalf ) {
			entries[index++] = "15 Seconds";
			entries[index++] = "30 Seconds";
			entries[index++] = "45 Seconds";
		}
		else
			entries[index++] = "30 Seconds";
		
		// Now we can loop through the raw
		for (int i=60; i<=max; i+=30) {
			StringBuilder chooseName = new StringBuilder();
			int mark = i;
			
			// If necessary
			if (mark>=60) {
				int mins = mark/60;
				chooseName.append(mins + " Minute");
				if (mark>=120) chooseName.append("s");
				mark -= 60*mins;
			}
			if (mark>0) {
				if (chooseName.length()>0)
					chooseName.append(", 30 Seconds");
				else
					chooseName.append("30 Seconds");
			}
			
			// Set it & save the selected index
			entries[index] = chooseName.toString();
			// Only values of 60 s and above can be chosen through def. Any other def leaves index
			// 0 selected.
			if (def==i) {
				chosen = index;
			}
			
			// increment
			index++;
		}
		
		// Now setup the list
		elm.setEntries(entries);
		elm.setEntryValues(entries);
		
		// Select the proper element and fix the summary
		elm.setValue(entries[chosen]);
		elm.setSummary(entries[chosen]);
	}
	
	// Hand the recording type preference to the media engine
	//
	public void recordingType(ListPreference elm) {
		mediaEngine.recordingType(elm);
	}

	// Fill the recordings picker
	//
	protected void fillRecordings(ListPreference elm, int def, String... extras) {

		// Copy all of the entries in the extras
		String[] newList = new String[extras.length + 1];
		for (int i=0; i<extras.length; i++) newList[i] = extras[i];

		// Add the option to make the new recording
		newList[extras.length] = "+<Make New Recording>";

		// And send along
		mediaEngine.fillRecordings(elm, String.valueOf(def), newList);
	}

	// Fill the recordings picker
	//
	protected void fillRecordings(ListPreference elm, String defOption, String... extras) {
		mediaEngine.fillRecordings(elm, defOption, extras);
	}

	// Get the recording ID from the entry
	//
	protected int getRecID(String recName) {

		// Look up the recording
		Recording rec = (Recording)SystemTypes.getInstance().recordings.getObjectByName(recName);
		// An unknown name gives 0.
		if (rec==null) return 0; else return rec.id;
	}

	// Set the current recording
	//
	protected void setRecording(Recording rec) {
		recording = rec;
		// Keeps the engine's recording in step with this fragment's.
		mediaEngine.recording = recording;
	}

	// Some screens must set the recording immediately
	//
	protected Recording getRecording() {
		return recording;
	}

	private Recording recording		= null;			// The current recording
	public  ListPreference recPreference = null;	// The preference to refresh

	// We have to be able to test any additional result information
	//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Did we get a new recording back?
		if (data!=null && data.hasExtra("filename")) {

			// Show the busy spinner while we work
			busy.showSpinner(true);

			// Create a new one
			final String filename = data.getStringExtra("filename");
			final Recording rec = new Recording();
			rec.name = filename;
			// The stored filename is the returned name plus ".wav".
			rec.filename = filename + ".wav";

			// Save quickly
			rec.save(new ResponseReceiver() {
				public void taskSucceeded(JSONObject result, RequestTask task, String returnedType, ObjectBase rawObj) {

					try {
						// If the id can't be read, the recording is still added under its default
						// id.
						rec.id = result.getInt("recording");
					} catch (JSONException e) {e.printStackTrace();}

					// Add it to the collection
					SystemTypes.getInstance().recordings.addMember(rec);

					// Do the entire set of tasks
					prefHasChanged(recPreference, rec.name);
					setChangedFlag(recPreference, rec.name);
					recPreference.setValue(rec.name);
					String recLabel = recPreference.getTitle().toString();
					// The suffix is added only once. A title already ending in "to Play)" is left
					// alone.
					if (!recLabel.endsWith("to Play)")) recPreference.setTitle(recLabel + " (Long Press to Play)");
					busy.showSpinner(false);
				}

				public void taskFailed(RequestTask task, String returnedText, boolean timeout) {
					// The spinner is cleared on both the success and failure paths. busy and
					// recPreference must be set before a recording comes back.
					busy.showSpinner(false);
					Alerts.ok("Something went wrong while trying to create the Recording", "Crate Recording", EditorFragment.this.activity);
				}
			});
		}

		// Pass along to the parent
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Select the display's top element
	//
	void selectTopEntry(ListPreference elm) {
		selectTopEntry(elm, true);
	}

	// Select the display's top element
	//
	void selectTopEntry(ListPreference elm, boolean needOne) {

		// If we just have <None> or nothing
		String value = elm.getValue();
		// needOne always replaces the value with the first entry. Otherwise only an empty value or
		// "<None>" is replaced. The list must have entries.
		if (needOne || value.length()==0 || value.equalsIgnoreCase("<None>")) {

			// The top of the list has to be better than nothing
			String first = elm.getEntries()[0].toString();
			elm.setValue(first);
			elm.setSummary(first);
		}
	}

	// Launch the activity and then come back
	//
	protected void launchActivity(Class<?> calledActivity, HashMap<String,String> memberList, int spot) {

		// Build the intent with the extras
		Intent intent = new Intent(OS.appContext, calledActivity);
		if (memberList!=null) {
			for (String key : memberList.keySet()) {
				intent.putExtra(key, memberList.get(key));
			}
		}

		// Set the return action & finish
		intent.putExtra("CallingActivity", this.getClass().getSimpleName());
		// Because the fragment starts the activity, the result comes back to this fragment's
		// onActivityResult, with spot as the request code.
		startActivityForResult(intent, spot);
		com.belsatec.voipconsole.OS.enterAnimation(getActivity());
	}

}
