/*
 * Lets the user compose or reply to an SMS, pick the sending DID and send it through SMS.sendSMS,
 * whose answer arrives in taskSucceeded or taskFailed. onCreate reads the intent extras and
 * preferences to fill in the recipient, the original text, the DID and the character limit. It
 * then wires listeners that keep a PendingSMS draft in step with the reply text, the recipient and
 * the selected DID. The draft lives in pendingMessage and is written back to the
 * PendingSMSCollection in onDestroy, unless sending, cancelling or abandoning cleared it first.
 * launch is the entry point and, when Values.ver differs from Values.vrr, enforces a five-per-day
 * send quota kept in the default SharedPreferences.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSEditorActivity extends BackActivity
		implements DialogInterface.OnClickListener {

	private TextView textSMSCount = null;
	private TextView textSMSOriginal = null;
	private TextView textSMSOriginalTitle = null;
	private TextView textSMSFrom = null;
	private EditText editSMSReply = null;
	private TextView textConversationLast = null;
	private CustomAutoCompleteTextView editSMSRecipient = null;
	private ProgressBar progress = null;

	private String did = "";
	private String fromAddress = "";
	/**
	 * Set once the reply holds text or a draft was restored; askToExit only asks for confirmation
	 * while this is true.
	 */
	private boolean changed = false;
	/**
	 * Length cap for the reply box, read from the listSMSCharacters preference and applied through
	 * an InputFilter in onCreate.
	 */
	private int maxChars = 160;
	/**
	 * Page size handed to SMSPageBreaker; onCreate overwrites this initial value with the
	 * listSMSPaging preference, which defaults to 3.
	 */
	private int paging = 160;
	private boolean wordBreak = true;
	private PendingSMSCollection pendings = null;
	/**
	 * Draft tracked by this editor; onDestroy replaces its stored copy in pendings only while this
	 * is non-null and unfinishedMessage is true, so clearing either one before finishing discards
	 * the draft.
	 */
	private PendingSMS pendingMessage = null;
	private boolean unfinishedMessage = false;

	private Spinner spinnerSMSDID = null;
	private Menu optionsMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips all setup while RestarterActivity.restart is set, leaving the views and pendings
		// unassigned.
		if (RestarterActivity.restart)
			return;
		
		setContentView(R.layout.activity_new_sms);
		pendings = new PendingSMSCollection(this);
		
		textSMSCount = (TextView)findViewById(R.id.textSMSCount);
		textSMSOriginal = (TextView)findViewById(R.id.textSMSOriginal);
		textSMSOriginalTitle = (TextView)findViewById(R.id.textSMSOriginalTitle);
		textConversationLast = (TextView)findViewById(R.id.textConversationLast);
		textSMSFrom = (TextView)findViewById(R.id.textSMSFrom);
		editSMSRecipient = (CustomAutoCompleteTextView)findViewById(R.id.editSMSRecipient);
		editSMSReply = (EditText)findViewById(R.id.editSMSReply);
		spinnerSMSDID = (Spinner)findViewById(R.id.spinnerSMSDID);
		progress = (ProgressBar)findViewById(R.id.spinner);

		// Contact List
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Each contact string is split on "~": the first field is the display name and the second,
		// if present, the type; a contact with no "~" gets the type "[None]".
		for (int i=0; i<Values.contacts.size(); i++) {
			HashMap<String, String> person = new HashMap<String, String>();
			String[] fields = Values.contacts.get(i).split("~");
			person.put("Name", fields[0]);
			if (fields.length > 1)
				person.put("Type", fields[1]);
			else
				person.put("Type", "[None]");
			list.add(person);
		}

		String[] from = { "Name", "Type" };
		int[] to = { R.id.textContactName, R.id.textContactType };
		ContactsAdapter adapter = new ContactsAdapter(this, list, R.layout.row_contacts, from, to);

		editSMSRecipient.setAdapter(adapter);
		
		textSMSOriginal.setMovementMethod(new ScrollingMovementMethod());
		
		textSMSOriginalTitle.setTextColor(Values.textColorCyan);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

    		if (extras.containsKey("Original"))
    			textSMSOriginal.setText(extras.getString("Original"));
    		
    		// A reply to a known sender hides the recipient box; getNumber then uses fromAddress
    		// instead of the box text.
    		if (extras.containsKey("From")) {
    			editSMSRecipient.setVisibility(View.INVISIBLE);
    			fromAddress = extras.getString("From");
    			textSMSFrom.setText(fromAddress);
    		}
    		
    		if (extras.containsKey("to")) {
    			editSMSRecipient.setText(extras.getString("to"));
    			editSMSReply.requestFocus();
    		}
    		
    		// A restored draft: its text goes into the reply box with the cursor at the end, and
    		// it counts as changed so that leaving asks for confirmation.
    		if (extras.containsKey("pending")) {
    			pendingMessage = new PendingSMS(extras.getString("pending"));
    			unfinishedMessage = true;
    			editSMSReply.setText(pendingMessage.message);
    			editSMSReply.setSelection(pendingMessage.message.length());
    			changed = true;
    		}
    	}
		
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The DID ends up as a display name that can match a spinner entry: an extras DID is used
		// as given, a new message converts the defaultDID number to its name, and a restored
		// draft's DID overrides both.
		did = pref.getString("defaultDID", "");
		
		// get the DID for the editor
		if (extras != null && extras.containsKey("DID")) {
			did = extras.getString("DID");
		} else {
			// this is a new SMS
			if (textSMSFrom.getText().length() == 0)
				textSMSFrom.setVisibility(View.INVISIBLE);

			textSMSOriginalTitle.setVisibility(View.INVISIBLE);
			textSMSOriginal.setVisibility(View.INVISIBLE);
			textConversationLast.setText("Your Message:");
			PhoneNumber defaultNum = new PhoneNumber(did);
			did = SystemTypes.getInstance().dids.findNameByNumber(defaultNum);
		}
		
		if (pendingMessage != null)
			did = SystemTypes.getInstance().dids.findNameByNumber(pendingMessage.did);
		
		// character limit
		maxChars = Integer.parseInt(pref.getString("listSMSCharacters", "160"));
		// When Values.ver differs from Values.vrr the limit is fixed at 160 whatever the
		// preference says.
		if (!Values.ver.equals(Values.vrr))
			maxChars = 160;
		textSMSCount.setText(Integer.toString(maxChars));
		
		// paging info
		paging = Integer.parseInt(pref.getString("listSMSPaging", "3"));
		
		// word break option
		String wb = pref.getString("listSMSOutput", "1");
		// Only the value "1" turns on word-aware page breaks.
		wordBreak = wb.equals("1");
		
		// set or reset the length filter
		InputFilter[] FilterArray = new InputFilter[1];
		// LengthFilter truncates input beyond maxChars, so the remaining count shown by the
		// watcher never drops below zero.
		FilterArray[0] = new InputFilter.LengthFilter(maxChars);
		editSMSReply.setFilters(FilterArray);
		
		// when the recipient box loses focus, normalize the number, keeping any contact name before the brackets
		editSMSRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
				String number = editSMSRecipient.getText().toString();
				PhoneNumber phone = new PhoneNumber(number);
				
				// Example: "Ann (555-0100)" has " (" at index 3, so the box becomes "Ann (" plus
				// the PhoneNumber form of the whole text plus ")". Plain input is replaced by the
				// normalized number alone; b > 0 requires a name before the bracket.
				int b = number.indexOf(" (");
				if (b > 0) {
					editSMSRecipient.setText(number.substring(0, b + 2) + phone.getNumber() + ")");
				} else {
					editSMSRecipient.setText(phone.getNumber());
				}
				}
				
			}
		});
		
		// populate and adjust the Count field when the message changes
		editSMSReply.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// The first edit creates the draft and stamps its contact, DID and date
					// through setPending.
					if (pendingMessage == null) {
						pendingMessage = new PendingSMS();
						unfinishedMessage = true;
						setPending();
					}
					
					pendingMessage.message = s.toString();
					int length = pendingMessage.message.length();
					
					// Example: with maxChars 480 and 200 typed characters the label reads "280 /
					// n" in yellow, n being the page count from SMSPageBreaker; at 160 or fewer
					// characters it shows only the remaining count.
					if (length > 160) {
						
						// if more than 160 characters, show how many pages this will take
						SMSPageBreaker breaker = new SMSPageBreaker(s.toString(), paging, wordBreak);
						textSMSCount.setText(Msg.format("%0 / %1", maxChars - length, breaker.size()));
						textSMSCount.setTextColor(Values.textColorYellow);
						
					} else {
						
						// otherwise just show how many characters
						textSMSCount.setText(Msg.format("%0", maxChars - length));
						textSMSCount.setTextColor(Values.textColor);
						
					}
					
					
					// The send action shows only when there is text and, if the recipient box is
					// visible, a recipient too; with the box hidden, fromAddress supplies the
					// number.
					MenuItem item = optionsMenu.findItem(R.id.action_accept);
					if (item != null) {
						if (editSMSRecipient.isShown()) {
							int rlength = editSMSRecipient.getText().toString().length();
							item.setVisible(length > 0 && rlength > 0);
						} else {
							item.setVisible(length > 0);
						}
					}
					
					if (length > 0)
						changed = true;
					
				} catch (Exception ex) { }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		});
		
		// a restored draft was set before the watcher existed, so set it again to update the count
		if (pendingMessage != null) {
			editSMSReply.setText(pendingMessage.message);
			editSMSReply.setSelection(editSMSReply.getText().length());
		}
		
		// update the pending message when the DID changes
		spinnerSMSDID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {

				((TextView) parentView.getChildAt(0)).setTextColor(Values.textColor);
				
				// Any selection creates a draft if none exists and refreshes its contact and DID
				// from the current recipient and spinner.
				if (pendingMessage == null) {
					pendingMessage = new PendingSMS();
					unfinishedMessage = true;
				}
					
				setPending();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		OS.showKeyboard(true);

		String[] smsDIDs = SystemTypes.getInstance().dids.getSMSNames();
		CustomArrayAdapter<String> dataAdapter = new CustomArrayAdapter<String>(this, android.R.layout.simple_spinner_item, smsDIDs);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		spinnerSMSDID.setAdapter(dataAdapter);

		// Preselects the spinner entry whose name equals did; if none matches, the adapter's
		// default selection stays.
		for (int i=0; i<smsDIDs.length; i++) {
			int compare = smsDIDs[i].compareTo(did);
			if (compare == 0) {
				spinnerSMSDID.setSelection(i);
				break;
			}
		}
	}
	
	@Override
    protected void onDestroy() {
		// Removes the stored copy and then re-adds the current one, so the collection's draft is
		// replaced by the latest text, contact and DID.
		if (pendingMessage != null) {
			pendings.remove(pendingMessage);
			if (unfinishedMessage)
				pendings.add(pendingMessage);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Requires pendingMessage to be non-null and a spinner item to be selected. The selected DID
	 * name is mapped back to its number, and the date is set only once so later edits keep the
	 * draft's first timestamp.
	 */
	private void setPending() {
		pendingMessage.contact = getNumber();
		
		String selectedDID = spinnerSMSDID.getSelectedItem().toString();
		PhoneNumber did = new PhoneNumber(SystemTypes.getInstance().dids.findNumberByName(selectedDID));
		pendingMessage.did = did;
		
		if (pendingMessage.date == null)
			pendingMessage.date = new Date();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sms_editor, menu);
		
		try {
			MenuItem item = menu.findItem(R.id.action_accept);
			// The send action starts visible only when a draft already exists, such as one
			// restored from the pending extra.
			item.setVisible(pendingMessage != null);
		} catch (Exception ex) { }
		
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		try {
			
			// Handle item selection
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				OS.hideKeyboard(editSMSReply);
				break;
			case R.id.action_accept:
				sendSMS();
				break;
			case R.id.action_cancel:
				// Dropping the draft reference means onDestroy neither removes nor re-adds
				// anything in pendings.
				pendingMessage = null;
				unfinishedMessage = false;
				setResult(Activity.RESULT_CANCELED);
				finish();
				OS.exitAnimation(this);
				OS.hideKeyboard(editSMSReply);
				break;
			}
		} catch (Exception ex) { }

		return true;
	}
	
	/**
	 * Sends the reply text from the selected DID name to getNumber's recipient; the outcome comes
	 * back through taskSucceeded or taskFailed, and the draft stays until a success. activateBoost
	 * is called on the running SMSService only when an instance exists.
	 */
	private void sendSMS() {
		OS.hideKeyboard(editSMSReply);
		String message = editSMSReply.getText().toString();
		String selectedDID = spinnerSMSDID.getSelectedItem().toString();
		PhoneNumber number = getNumber();
		SMS.sendSMS(requests, message, selectedDID, number, true);
		SMSService service = SMSService.getInstance();
		if (service != null)
			service.activateBoost();
	}
	
	
	/**
	 * Prefers fromAddress when a sender was supplied; otherwise it parses whatever is typed in the
	 * recipient box, which may be empty.
	 */
	private PhoneNumber getNumber() {
		PhoneNumber number = null;
		
		if (fromAddress.length() == 0)
			number = new PhoneNumber(editSMSRecipient.getText().toString());
		else
			number = new PhoneNumber(fromAddress);
		
		return number;
	}



	@Override
	public void taskSucceeded(JSONObject result, RequestTask request, String returnedType,
			ObjectBase refObj) {
		showSpinner(false);
		
		// A null result means no JSON came back; the raw returned string becomes the error reason.
		if (result == null) {
			displayErrorMessage(request.getReturnedString());
			return;
		}

		try {
			
			String status = result.getString("status");
			// On success the draft is cleared so onDestroy does not keep it, and for sendSMS the
			// returned sms id is stored as lastSMSID.
			if (status.equals("success")) {
				pendingMessage = null;
				unfinishedMessage = false;
				
				if (request.function.equals("sendSMS")) {
					int smsid = result.getInt("sms");
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					pref.edit().putInt("lastSMSID", smsid).commit();
					// Under the same Values.ver check, a successful send also adds one to
					// totalSent.
					if (!Values.ver.equals(Values.vrr)) {
						int total = pref.getInt("totalSent", 0);
						pref.edit().putInt("totalSent", ++total).commit();
					}
				}

				setResult(Activity.RESULT_OK);
				finish();
				OS.exitAnimation(this);

			} else
				displayErrorMessage(status.replace("_", " "));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Maps the reason "invalid dst" (any case) to "Invalid Recipient"; a status such as
	 * "invalid_dst" arrives here as "invalid dst" after the underscore replacement in
	 * taskSucceeded.
	 */
	private void displayErrorMessage(String reason) {
		WaitSpinnerController.killSpinner();
		
		if (reason.compareToIgnoreCase("invalid dst") == 0)
			reason = "Invalid Recipient";
		Alerts.ok("Reason: " + reason, "Failed to send SMS", this);
	}
	
	

	@Override
	public void taskFailed(RequestTask request, String message, boolean timeout) {
		showSpinner(false);
		Alerts.ok(message, "Error Sending SMS", this);
	}
	
	

	public void showSpinner(boolean show) {
		if (progress != null) {
			if (show)
				progress.setVisibility(View.VISIBLE);
			else
				progress.setVisibility(View.INVISIBLE);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back leaves at once only when nothing changed; otherwise the dialog's onClick completes
		// the exit.
		if (askToExit()) {
			pendingMessage = null;
			unfinishedMessage = false;
			super.onBackPressed();
		}
	}
	
	
	
	/**
	 * Returns true when leaving needs no confirmation. With changes it shows a Yes/No dialog whose
	 * listener is this activity and returns false, so the caller must not finish.
	 */
	public boolean askToExit() {
		if (changed) {
			Alerts.question("Are you sure you want to abandon this message?", "SMS Editor", this, true, "Yes", this, "No", this, "", null);
			return false;
		}
		
		return true;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // Yes clears the draft and calls the base onBackPressed directly, bypassing askToExit so
	    // the dialog is not shown again.
	    if(which == DialogInterface.BUTTON_POSITIVE) {
	    	pendingMessage = null;
			unfinishedMessage = false;
			super.onBackPressed();
	    }	
	}
	
	
	
	public static void launch(ViewActivity activity) {
		launch(activity, null);
	}
	
	
	
	/**
	 * The quota is keyed by a yyyyMMdd string: first use seeds today with 0, a launch on the
	 * stored day fails once 5 are counted and otherwise increments, and a new day resets the count
	 * to 1. Example: a fifth launch today finds 4, stores 5 and opens; the next finds 5 and shows
	 * the alert.
	 */
	public static void launch(ViewActivity activity, HashMap<String, String> params) {
		if (!Values.ver.equals(Values.vrr)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			String today = Converters.convertDateToString("yyyyMMdd", new Date());
			String last = pref.getString("lastSentDate", "");
			if (last.length() == 0) {
				pref.edit().putString("lastSentDate", today).putInt("totalSent", 0).commit();
				last = today;
			}
			
			if (last.equals(today)) {
				int sent = pref.getInt("totalSent", 0);
				if (sent >= 5) {
					Alerts.ok("The FREE version of the app allows you to SEND a maximum of 5 SMS per day (incoming SMS are unlimited).", "SMS Limit Reached", activity);
					return;
				} else {
					pref.edit().putInt("totalSent", ++sent).commit();
				}
					
			} else {
				pref.edit().putString("lastSentDate", today).putInt("totalSent", 1).commit();
			}
		}
		
		activity.launchActivity(SMSEditorActivity.class, params);
	}
	
	
}
