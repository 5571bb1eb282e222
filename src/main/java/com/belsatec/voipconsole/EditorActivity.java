package com.belsatec.voipconsole;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.Stack;

import org.json.JSONObject;

/**
 * The <code>EditorActivity</code> is a base class for the activity
 * that provides an editor to modify an object.  This activity
 * is used by all of the object editors - one fragment per editor.
 * A final form of this activity must provide the code to open
 * the fragment.
 */
public class EditorActivity extends PreferenceActivity implements ExitResponse, DialogInterface.OnClickListener, ResponseReceiver {

	/**
	 * The list of the currently exiting editors.
	 */
	public static Stack<EditorActivity> viewStack = new Stack<EditorActivity>();
	
	/**
	 * The fragment containing the preferences for the editor.
	 */
	protected EditorFragment fragment = null;
	/**
	 * The narrative type name for the object.
	 */
	protected String typeName = "xxxx";
	/**
	 * The unique ID of the object being edited.
	 */
	protected long typeID = 0;
	/**
	 * A flag indicating if the object being edited is new or not.
	 */
	protected boolean newObject = false;
	/**
	 * A flag indicating the editor wants to restart the system.
	 */
	static public boolean restart = false;
	/**
	 * The ID for the options menu.
	 */
	protected int menuID = R.menu.standard_editor;
	/**
	 * The options menu for the editor and its fragment.
	 */
	protected Menu optionsMenu = null;
	
	private boolean displayCheck = false;

	/**
	 * The unique ID of the activity.  Used to identify it in the activity maps.
	 */
	public int uniqueID = 0;
	/**
	 * The duplicate options menu.
	 */
	private Menu optionsMenu2 = null;
	/**
	 * The reference to the list activity that is launching the editor activity.
	 */
	protected ViewActivity parentActivity = null;
	/**
	 * If the value is <code>true</code> the activities' <code>onBackPressed</code> will not ask
	 * the user for confirmation.  Normally this is set true when the activity wants to exit after
	 * the user answers a question.
	 */
	public boolean skipBack = false;

	/**
	 * Set up the activity's preferences for use.
	 * 
	 * @param savedInstanceState The saved state, passed on to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without SystemTypes the editor cannot work, so it flags a restart and backs out at once.
		// super.onCreate must still run before finishing, and onDestroy then relaunches the app.
		if (SystemTypes.hasInstance() == false) {
			restart = true;
			RestarterActivity.restart = true;
			super.onCreate(savedInstanceState);
			super.onBackPressed();
			return;
		}
		OS.setAppContext(this.getApplicationContext());
		// Each editor takes the next value of the shared counter, so onDestroy can remove exactly
		// this entry from activityMap.
		uniqueID = ObjectBase.nextUnique++;
		RestarterActivity.activityMap.put(uniqueID, this);
		SMSService sms = SMSService.getInstance();
		if (sms != null) sms.stopRingtone();
		// A failure in theme, action bar or default preference setup is not reported. It only
		// flags a restart, which onDestroy acts on. The activity is still added to OS.contexts
		// below.
		try {
			// The theme has to be set before super.onCreate for Android to apply it.
			setTheme(Values.getAppTheme());
			super.onCreate(savedInstanceState);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			this.writePreferences();
		} catch (Exception ee) {
			restart = true;
			RestarterActivity.restart = true;
		}
		OS.contexts.add(this);
	}
	
	/**
	 * When the view is destroyed, relaunch the application if a restart was requested.
	 */
	@Override
	protected void onDestroy() {
		RestarterActivity.activityMap.remove(uniqueID);
		// restart is static, so a restart requested by any editor relaunches the app when this one
		// is destroyed.
		if (restart == true) {
			Intent launch = this.getPackageManager().getLaunchIntentForPackage("com.belsatec.voipconsole");
			startActivity(launch);
		}
		OS.contexts.remove(this);
		super.onDestroy();
	}
	
	/**
	 * Resume the activity, stopping any ring tone that is playing.
	 */
	@Override
	protected void onResume() {
		SMSService sms = SMSService.getInstance();
		if (sms != null) sms.stopRingtone();
		super.onResume();
	}

	/**
	 * Adds an <code>EditorFragment</code> to the current activity.  This calls the other
	 * version of this method with an blank bundle.
	 * 
	 * @param future The fragment being added to the activity.
	 */
	protected void createFragment(EditorFragment future) {
		createFragment(future, new Bundle());
	}

	/**
	 * Adds an <code>EditorFragment</code> to the current activity using the given
	 * <code>Bundle</code>.  The bundle is added to the <code>EditorFragment</code>
	 * prior to adding the <code>EditorFragment</code> to activity.  If any bundle
	 * values are expected to be used by the <code>EditorFragment</code> they must be
	 * present in the given bundle prior to calling this method.
	 * <p/>
	 * This method also sets the <code>Title</code> in it <code>ActionBar</code> based
	 * on the "title" value being present in the paramter <code>Intent</code>.
	 *
	 * @param future The fragment to be added to the current activity.
	 * @param args The bundle to be added to the <code>EditorFragment</code>.
	 */
	protected void createFragment(EditorFragment future, Bundle args) {
		fragment = future;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// A "title" intent extra both sets the title and marks the object as new. A "displayCheck"
		// extra makes the next menu creation show the accept icon.
		if (getIntent().hasExtra("title") == true) {
			setTitle(getIntent().getStringExtra("title"));
			newObject = true;
		}
		if (getIntent().hasExtra("displayCheck") == true) {
			displayCheck = true;
		}
		future.setArguments(args);
		transaction.replace(android.R.id.content, future);
		transaction.commit();
		future.busy = new WaitSpinnerController(this);
		future.prefList = ((ListView) findViewById(android.R.id.list));
	}

	/**
	 * Create the options menu with the given menu.  If this is called and the <code>displayCheck</code>
	 * flag has been set (by creating the activity with additional parameter "displayCheck") the Accept
	 * (check icon) will be visible and this will be treated as a change to the object (so that this
	 * editor will be exiting as if it was a save operation).
	 * 
	 * @param menu The menu to be linked to this activity.
	 * @return The result of the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// displayCheck is used up by one menu creation. It shows the accept icon and marks the
		// fragment changed, so leaving counts as a save. Any later rebuild of the menu hides the
		// icon again.
		optionsMenu = menu;
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuID, optionsMenu);
			MenuItem check = optionsMenu.findItem(R.id.action_accept);
			if (displayCheck == false) {
				if (check != null) check.setVisible(false);
			} else {
				displayCheck = false;
				if (check != null) fragment.setChangedState(true);
			}
		} catch (Exception ee) {}
		optionsMenu2 = menu;
		if (fragment != null && fragment.mediaEngine != null) {
			fragment.mediaEngine.setSpeaker(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Make the accept option visible in editors that control the media function
	 */
	public void showAccept() {
		// Needs onCreateOptionsMenu to have run first, since optionsMenu is null until then.
		MenuItem check = optionsMenu.findItem(R.id.action_accept);
		if (check != null) check.setVisible(true);		
	}
	
	/**
	 * Make the accept option hidden in editors that control the media function
	 */
	public void hideAccept() {
		MenuItem check = optionsMenu.findItem(R.id.action_accept);
		if (check != null) check.setVisible(false);
	}

	/**
	 * Handle an option from the optionsMenu being selected.
	 * 
	 * @param featureID Passed on to the superclass.
	 * @param item The item chosen.
	 * @return The result of the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_accept:
			// Test to make sure the external fields of the editor are filled properly.
			// Get the user to specify the exit method back to the parent.
			// If they are good, exit - setting resultCode to SUCEEDED.
			if (fragment.warning.length() > 0) {
				fragment.askToExit(typeName, this);
			} else {
				if (fragment.confirmValidity() == true) exitResponse(RESULT_OK);
			}
			break;
		case R.id.action_cancel:
			// Cancel the editor and reset any values that may have been altered.
			// Exit the editor with resultCode.  Make sure that changes to objects
			// are not actually performed.
			cancelTapped();
			fragment.resetValues();
			// BUTTON_NEGATIVE is neither RESULT_OK nor BUTTON_NEUTRAL, so exitResponse takes its
			// default path and returns DONTSAVE.
			exitResponse(DialogInterface.BUTTON_NEGATIVE);
			break;
		}
		return super.onMenuItemSelected(featureID, item);
	}
	
	public boolean isNew() {
		return newObject;
	}
	
	public void cancelTapped() {}

	/**
	 * This is called to handle a Back button from the phone.  The act of hitting
	 * the <code>Back</code> button is handled just like clicking the <code>Accept</code>
	 * button unless the <code>skipBack</code> flag is set true.
	 */
	@Override
	public void onBackPressed() {
		// With skipBack set, the editor closes without asking.
		if (skipBack == false) {
			if (fragment.askToExit(typeName, this) == true) {
				super.onBackPressed();
				fragment.mediaEngine.killPlayer(true);
				OS.exitAnimation(this);
			}
		} else {
			super.onBackPressed();
			fragment.mediaEngine.killPlayer(true);
			OS.exitAnimation(this);
		}
	}

	/**
	 * Handles the response given by the user when they are asked to <code>Accept</code>
	 * the fields value.
	 * 
	 * @param resultCode The resultCode from this editor.
	 */
	@Override
	public void exitResponse(int resultCode) {
		// Handle exitResponse here.  resultCode tells you the path that the
		// user took from the editor.
		switch (resultCode) {
		// Result codes: SAVECHANGES means changed and read back, OKWITHOUTSAVE means unchanged,
		// and DONTSAVE covers any other code, including cancel. BUTTON_NEUTRAL keeps the editor
		// open with no result.
		case RESULT_OK:
			if (fragment.isChanged() == true) {
				// A true result means the subclass has dealt with the exit itself, so no result is
				// set here.
				if (onCustomExit() == false) {
					readPreferences();
					fragment.readAllValues();
					setResult(Values.SAVECHANGES, fragment.getResultData());
				}
			} else {
				setResult(Values.OKWITHOUTSAVE, fragment.getResultData());
			}
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			// Stay in the editor without setting a result.
			return;
		default:
			setResult(Values.DONTSAVE, fragment.getResultData());
			break;
		}
		// The superclass handler is called so the confirmation in this class's onBackPressed is
		// not asked again. The player is stopped after the activity starts finishing.
		super.onBackPressed();
		fragment.mediaEngine.killPlayer(true);
		OS.exitAnimation(this);
	}
	
	protected boolean onCustomExit() {
		return false;
	}

	protected void displayErrorMessage(String reason, String title, boolean askForReedit) {
		WaitSpinnerController.killSpinner();
		String error = "Reason: " + reason;
		// This activity listens for both answers, and its onClick ignores them.
		if (askForReedit == true) {
			Alerts.question(error + "\n\nReturn to editor?", "Failed to " + title, this, true, "Yes", this, "No", this, "", null);
		} else {
			Alerts.ok(error, "Failed to " + title, MainActivity.getInstance());
		}
	}
	
	/**
	 * The response to the "Return to editor?" question is ignored here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	protected void showFailureError() {}
	
	/**
	 * This method is required by the RequestTask ResponseReceiver interface.  This editor does not
	 * spawn a RequestTask and therefore it does not need to do anything here.  The
	 * ViewActivity is the one the spawns these and knows what to do when they return.
	 */
	@Override
	public void taskSucceeded(JSONObject response, RequestTask task, String returnedType, ObjectBase object) {
		
	}
	
	/**
	 * This method is required by the RequestTask ResponseReceiver interface.  It hides the
	 * spinner and tells the user that the server could not be reached.
	 */
	@Override
	public void taskFailed(RequestTask task, String msg, boolean timeout) {
		fragment.busy.showSpinner(false);
		Alerts.oneOkOnly("Failed to connect with server", "General Failure", this);
	}

	/**
	 * Handle the passing of a menu item to the <code>mediaEngine</code>.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up (home) behaves like Back with confirmation. Every item, home included, is also
		// forwarded to the media engine, and true is always returned.
		if (item.getItemId() == android.R.id.home) {
			if (fragment != null) {
				if (fragment.askToExit(typeName, this) == true) {
					super.onBackPressed();
					fragment.mediaEngine.killPlayer(true);
					OS.exitAnimation(this);
				}
			}
		}
		fragment.mediaEngine.onOptionsItemSelected(item.getItemId());
		return true;
	}	
	
	/**
	 * Sets the default preferences for the a new editor.
	 */
	protected void writePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		SharedPreferences.Editor editor = prefs.edit();
		writePreferences(editor);
		// commit writes synchronously, so the defaults are stored before onCreate goes on.
		editor.commit();
	}

	/**
	 * Writes the default values for any and all fields in the preferences.
	 * 
	 * @param prefs The shared preferences.
	 */
	protected void writePreferences(SharedPreferences.Editor prefs) {}

	/**
	 * Read in all of the preferences for the form.
	 */
	protected void readPreferences() {
		readPreferences(PreferenceManager.getDefaultSharedPreferences(OS.appContext));
	}

	/**
	 * Read all of the preferences for the form.
	 * 
	 * @param prefs The shared preferences.
	 */
	protected void readPreferences(SharedPreferences prefs) {}
	
	/**
	 * Returns the first space-separated token as an integer. "15 minutes" gives 15. A non-numeric
	 * first token or an empty string gives 0.
	 */
	protected int parseTimeList(String cur) {
		int batch = 0;
		int pos = 0;
		String[] elements = cur.split(" ");
		try {
			batch = Integer.parseInt(elements[pos]); 
		} catch (NumberFormatException ee) {
			batch = 0;
		}
		return batch;
	}
	
	/**
	 * "1", or anything starting with y or Y such as "Yes", is true. Everything else is false.
	 */
	protected boolean parseBoolean(String value) {
		return (value.equals("1") || value.toLowerCase().startsWith("y"));
	}
	
	protected boolean specialChanged() {
		return false;
	}
	
	/**
	 * "2 Minutes, 30 Seconds" gives 2*60 + 30 = 150, and "45 Seconds" gives 45. A unit at index 0
	 * is skipped. Non-numeric parts throw NumberFormatException.
	 */
	protected int parseMinuteList(String value) {
		int total = 0;
		int pos = 0;
		pos = value.indexOf(" Minute");
		if (pos > 0) {
			String cur = value.substring(0, pos).trim();
			total = Integer.parseInt(cur) * 60;
		}
		pos = value.indexOf(" Second");
		if (pos > 0) {
			int pre = value.lastIndexOf(",", pos);
			String cur = value.substring(pre+1, pos).trim();
			total += Integer.parseInt(cur);
		}
		return total;	
	}	
}
