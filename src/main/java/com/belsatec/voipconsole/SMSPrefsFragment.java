/*
 * Builds the SMS settings screen: polling and boost timing, the account to poll, the ringtone, the
 * default DID, and the look of the popup window. onCreate loads the display-string arrays and the
 * preference XML, binds each control by key, attaches change listeners, then fills summaries from
 * the default SharedPreferences and calls enableFields. Listeners validate a choice, rewrite
 * summaries, and sometimes write extra keys or notify SMSService directly. Each check of
 * Values.ver against Values.vrr splits PRO from free behaviour. A static instance lets other code
 * reach the fragment once onCreate has stored it.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import java.util.ArrayList;
import java.util.Date;

/**
 * Color, size and character lists register this fragment as their change listener, so
 * EditorFragment or one of its ancestors must implement Preference.OnPreferenceChangeListener and
 * handle those keys.
 */
public class SMSPrefsFragment extends EditorFragment
{

	//Result Codes
	public static int PREFS = 4411;
	/**
	 * Passed to getActivity().setResult when the polling interval or the polling checkbox changes,
	 * so the host activity can see that polling timing needs reapplying.
	 */
	public static int INTERVALCHANGED = 4412;
	public static int REORDER = 4413;

	//Static instance
	private static SMSPrefsFragment instance = null;

	//Controls
	private ListPreference listSMSStyle = null;
	private ListPreference listSMSInterval = null;
	private ListPreference listSMSAccount = null;
	private CheckBoxPreference checkSMSPoll = null;
	private CheckBoxPreference checkSMSReminder = null;
	private RingtonePreference ringSMSTone = null;
	private CheckBoxPreference checkSMSBoost = null;
	private ListPreference listSMSBoostInterval = null;
	private ListPreference listSMSBoostLength = null;
	private CheckBoxPreference checkSMSAsk = null;
	private CheckBoxPreference checkSMSPopupActive = null;
	private ListPreference listSMSActiveDID = null;
	private ListPreference listSMSPopupBackground = null;
	private ListPreference listSMSPopupTextColor = null;
	private ListPreference listSMSPopupContactColor = null;
	private ListPreference listSMSPopupDateColor = null;
	private ListPreference listSMSPopupArrowColor = null;
	private ListPreference listSMSPopupTextSize = null;
	private ListPreference listSMSPopupContactSize = null;
	private ListPreference listSMSPopupDateSize = null;
	private ListPreference listSMSPopupArrangement = null;
	private CheckBoxPreference checkSMSPopupLock = null;
	private EditTextPreference textSMSPopupNumber = null;
	private ListPreference listSMSCharacters = null;
	private ListPreference listSMSOutput = null;
	private ListPreference listSMSPaging = null;
	private ListPreference listSMSReduction = null;
	private Preference prefSMSPopupTest = null;
	private PreferenceCategory catSMSPolling = null;

	/**
	 * Display strings indexed by the numeric string a list stores; for example a stored style of
	 * "2" shows styles[2] as the summary.
	 */
	private String[] styles = null;
	private String[] arrangements = null;
	private String[] outputs = null;
	private String[] pageBreaks = null;
	private String[] reductions = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// When RestarterActivity.restart is set, onCreate returns just after this call, so the
		// instance is not stored, every control field stays null and no listener is attached.
		super.onCreate(savedInstanceState);

		//Check for forced Restart
		if(RestarterActivity.restart) return;

		//Save Instance
		instance = this;

		//Load summary arrays and layout
		styles = getResources().getStringArray(R.array.array_sms_style_human);
		arrangements = getResources().getStringArray(R.array.array_popup_order_human);
		outputs = getResources().getStringArray(R.array.array_sms_output_human);
		pageBreaks = getResources().getStringArray(R.array.array_sms_multi_paging_human);
		reductions = getResources().getStringArray(R.array.array_sms_reduction_human);
		// Must run before any findPreference call below, since the keys only exist once this XML
		// is inflated.
		addPreferencesFromResource(R.xml.sms_preferences);

		//Bind Controls
		this.listSMSStyle = (ListPreference)this.findPreference("listSMSStyle");
		this.listSMSInterval = (ListPreference)this.findPreference("listSMSInterval");
		this.listSMSAccount = (ListPreference)this.findPreference("listSMSAccount");
		this.checkSMSPoll = (CheckBoxPreference)this.findPreference("checkSMSPoll");
		this.checkSMSReminder = (CheckBoxPreference)this.findPreference("checkSMSReminder");
		this.ringSMSTone = (RingtonePreference)this.findPreference("ringSMSTone");
		this.checkSMSBoost = (CheckBoxPreference)this.findPreference("checkSMSBoost");
		this.listSMSBoostInterval = (ListPreference)this.findPreference("listSMSBoostInterval");
		this.listSMSBoostLength = (ListPreference)this.findPreference("listSMSBoostLength");
		this.checkSMSAsk = (CheckBoxPreference) findPreference("checkSMSAsk");
		this.checkSMSPopupActive	 = (CheckBoxPreference)this.findPreference("checkSMSPopupActive");
		// Bound to the key "listSMSDefaultDID", not the field's own name; the listener below
		// stores the choice separately under "defaultDID".
		this.listSMSActiveDID = (ListPreference)findPreference("listSMSDefaultDID");
		this.listSMSPopupBackground = (ListPreference)this.findPreference("listSMSPopupBackground");
		this.listSMSPopupTextColor = (ListPreference)this.findPreference("listSMSPopupTextColor");
		this.listSMSPopupContactColor = (ListPreference)this.findPreference("listSMSPopupContactColor");
		this.listSMSPopupDateColor = (ListPreference)this.findPreference("listSMSPopupDateColor");
		this.listSMSPopupArrowColor = (ListPreference)this.findPreference("listSMSPopupArrowColor");
		this.listSMSPopupTextSize = (ListPreference)this.findPreference("listSMSPopupTextSize");
		this.listSMSPopupContactSize = (ListPreference)this.findPreference("listSMSPopupContactSize");
		this.listSMSPopupDateSize = (ListPreference)this.findPreference("listSMSPopupDateSize");
		this.listSMSPopupArrangement = (ListPreference)this.findPreference("listSMSPopupArrangement");
		this.checkSMSPopupLock = (CheckBoxPreference)this.findPreference("checkSMSPopupLock");
		this.textSMSPopupNumber = (EditTextPreference)this.findPreference("textSMSPopupNumber");
		this.listSMSCharacters  = (ListPreference)this.findPreference("listSMSCharacters");
		this.listSMSOutput  = (ListPreference)this.findPreference("listSMSOutput");
		this.listSMSPaging  = (ListPreference)this.findPreference("listSMSPaging");
		// The key is "listSMSPopupReduction", which is also the key read for its summary further
		// down.
		this.listSMSReduction  = (ListPreference)this.findPreference("listSMSPopupReduction");
		this.prefSMSPopupTest = this.findPreference("prefSMSPopupTest");
		// Kept only so the account list can be removed from this category when there are fewer
		// than two accounts.
		this.catSMSPolling = (PreferenceCategory)this.findPreference("groupSMSPolling");
		//Set Defaults
		getActivity().setResult(Activity.RESULT_OK);


		//Bind Events
		this.listSMSStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				try
				{
					// A value that does not parse returns false, which rejects the change so the
					// stored value is left as it was.
					int value = Integer.parseInt(objValue.toString());
					preference.setSummary(styles[value]);
					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}

		});

		this.listSMSInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				try
				{
					// Example: a free user picking 5 gets the alert and the change is refused. A
					// PRO user picking 30 while boost is checked and the boost interval is 60
					// moves the boost interval to "30" as well.
					int interval = Integer.parseInt(objValue.toString());
					//Refuse intervals under 10 minutes unless the PRO version is installed
					if(!Values.ver.equals(Values.vrr) && interval < 10)
					{
						Alerts.ok("You must purchase the PRO version to use this polling interval", "Pro Version Required", getActivity());
						return false;
					}
					setIntervalSummary(preference, interval);

					//Set Flag
					getActivity().setResult(INTERVALCHANGED);

					//If Boost interval is higher, lower it
					int current = Integer.parseInt(listSMSBoostInterval.getValue());
					// Only clamps when boost is on; with boost off, a boost interval longer than
					// the new standard interval is left alone until boost is toggled.
					if(checkSMSBoost.isChecked() && current > interval)
					{
						listSMSBoostInterval.setValue(objValue.toString());
						setIntervalSummary(listSMSBoostInterval, interval);
					}
					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
		});

		this.listSMSAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				//Update Account
				preference.setSummary(objValue.toString());
				//Set Setting
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				// Written to the separate key "smsAccount", which is the key onCreate reads to
				// select the account; commit writes synchronously before the service is told.
				prefs.edit().putString("smsAccount", objValue.toString()).commit();

				//Update Reference
				SMSService service = SMSService.getInstance();
				// The new account goes to SMSService only when getInstance returns an instance;
				// otherwise only the stored setting changes.
				if(service!=null) service.setAccount(objValue.toString(), true);

				return true;
			}
		});

		this.listSMSBoostInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				try
				{
					int interval = Integer.parseInt(objValue.toString());

					//Refuse intervals under 10 minutes unless the PRO version is installed
					if(!Values.ver.equals(Values.vrr) && interval < 10)
					{
						Alerts.ok("You must purchase the PRO version to use this boost interval", "Pro Version Required", getActivity());
						return false;
					}

					// A boost interval longer than the standard one is still accepted; the user
					// only gets a warning. For example standard 60 and boost 120 warns, then
					// returns true.
					if(interval > Integer.parseInt(listSMSInterval.getValue()))
					{
						Alerts.ok("Note that you have selected a boosted polling time that is LONGER than your standard polling time", "Warning", getActivity());
					}

					setIntervalSummary(preference, interval);
					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
		});

		this.listSMSBoostLength.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				try
				{
					int length = Integer.parseInt(objValue.toString());
					// setLengthSummary always writes to listSMSBoostLength, not to the preference
					// passed to this listener.
					setLengthSummary(length);
					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
		});

		checkSMSPoll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				//Notify Main Activity
				getActivity().setResult(INTERVALCHANGED);

				// The listener runs before the framework stores the new value, so setChecked is
				// called first; otherwise enableFields would still read the old state from
				// isChecked.
				boolean isChecked = objValue.toString().equalsIgnoreCase("true");
				checkSMSPoll.setChecked(isChecked);
				enableFields();
				return true;
			}

		});

		checkSMSBoost.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				try
				{
					boolean isChecked = objValue.toString().equalsIgnoreCase("true");
					checkSMSBoost.setChecked(isChecked);
					// Clamps the boost interval to the standard interval whenever boost is
					// toggled, on or off. For example standard 60 and boost 120 sets the boost
					// list to "60" and updates its summary.
					int interval = Integer.parseInt(listSMSInterval.getValue());
					//If Boost interval is higher, lower it
					int current = Integer.parseInt(listSMSBoostInterval.getValue());
					if(current > interval)
					{
						listSMSBoostInterval.setValue(listSMSInterval.getValue());
						setIntervalSummary(listSMSBoostInterval, interval);
					}
					enableFields();
					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}

		});

		// These checkboxes need no side effect; returning true just lets the new value be stored.
		checkSMSReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				//Do Nothing!
				return true;
			}

		});

		checkSMSPopupActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				//Do Nothing!
				return true;
			}

		});

		checkSMSPopupLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				//Do Nothing
			return true;
			}
		});

		ringSMSTone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				// objValue is the chosen ringtone's URI as a string, which is resolved to a title
				// for the summary.
				setRingToneName(objValue.toString());
				return true;
			}
		});

		listSMSActiveDID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				//Update screen
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				// "All" is stored as is. Any other entry is a DID name that findNumberByName turns
				// into a number, so "defaultDID" holds a number while the summary keeps showing
				// the name.
				String value = objValue.toString();

				//Translate value
				if(value.equals("All"))
					prefs.edit().putString("defaultDID","All").commit();
				else
				{
					value = SystemTypes.getInstance().dids.findNumberByName(value);
					prefs.edit().putString("defaultDID", value).commit();
				}

				//Set Summary
				preference.setSummary(objValue.toString());
				return true;
			}
		});

		textSMSPopupNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				// Only the summary is formatted through PhoneNumber; returning true stores the
				// text exactly as it was typed.
				PhoneNumber number = new PhoneNumber(objValue.toString());
				preference.setSummary(number.getNumber());
				return true;
			}

		});

		//Color Updaters
		this.listSMSPopupBackground.setOnPreferenceChangeListener(this);
		// These colour lists, like the size lists and listSMSCharacters, are handled by the
		// fragment's inherited onPreferenceChange rather than by an inline listener.
		this.listSMSPopupTextColor.setOnPreferenceChangeListener(this);
		this.listSMSPopupContactColor.setOnPreferenceChangeListener(this);
		this.listSMSPopupDateColor.setOnPreferenceChangeListener(this);
		this.listSMSPopupArrowColor.setOnPreferenceChangeListener(this);

		//Size Updaters
		this.listSMSPopupTextSize.setOnPreferenceChangeListener(this);
		this.listSMSPopupContactSize.setOnPreferenceChangeListener(this);
		this.listSMSPopupDateSize.setOnPreferenceChangeListener(this);
		this.listSMSPopupArrangement.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				try
				{
					//Set Arrangement Summary
					int style = Integer.parseInt(objValue.toString());
					preference.setSummary(arrangements[style]);
					return true;
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
		});

		//Test Updaters
		this.prefSMSPopupTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				preview();
				// Returning false leaves the click unconsumed after the preview has been launched.
				return false;
			}

		});

		this.listSMSCharacters.setOnPreferenceChangeListener(this);
		this.listSMSOutput.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				// The stored value is an index into outputs; for example "1" shows outputs[1].
				int index = Integer.parseInt(objValue.toString());
				String value = outputs[index];
				preference.setSummary(value);
				return true;
			}
		});
		this.listSMSPaging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				int index = Integer.parseInt(objValue.toString());
				String value = pageBreaks[index];
				preference.setSummary(value);
				return true;
			}
		});
		this.listSMSReduction.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object objValue)
			{
				int index = Integer.parseInt(objValue.toString());
				String value = reductions[index];
				preference.setSummary(value);
				return true;
			}

		});

		//Configure Controls
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

		//Set Style Summary
		int style = Integer.parseInt(prefs.getString("listSMSStyle", "0"));
		// Each read falls back to a literal when the key is unset, so boost shows as 10 minutes on
		// a fresh install.
		int boost = Integer.parseInt(prefs.getString("listSMSBoostInterval", "10"));
		listSMSStyle.setSummary(styles[style]);

		//Popup Look
		style = Integer.parseInt(prefs.getString("listSMSPopupArrangement", "0"));
		listSMSPopupArrangement.setSummary(arrangements[style]);

		// The fallback of 120 makes setIntervalSummary show "2 Hours" before the user has ever
		// chosen an interval.
		int interval = Integer.parseInt(prefs.getString("listSMSInterval", "120"));
		int length = Integer.parseInt(prefs.getString("listSMSBoostLength", "5"));
		setIntervalSummary(listSMSInterval, interval);
		setIntervalSummary(listSMSBoostInterval, boost);
		setLengthSummary(length);
		// An unset tone gives an empty string, which still goes through setRingToneName; any
		// exception there only raises the alert.
		this.ringSMSTone.setDefaultValue(prefs.getString("ringSMSTone", ""));
		setRingToneName(prefs.getString("ringSMSTone",""));
		if(!Values.ver.equals(Values.vrr)) //Free Version
		{
			// Free version: these three lists are disabled and show upsell text, while the
			// reduction list below stays usable in both versions.
			this.listSMSCharacters.setEnabled(false);
			this.listSMSOutput.setEnabled(false);
			this.listSMSPaging.setEnabled(false);

			this.listSMSCharacters.setSummary("160 Characters, but get up to 640 with the PRO version.");
			this.listSMSOutput.setSummary("Unlock this feature with the PRO version.");
			this.listSMSPaging.setSummary("Unlock this feature with the PRO version.");
		}
		else
		{
			// Example: a stored "320" shows "320 Characters". The output and paging fallbacks "1"
			// and "3" are array indexes, not counts.
			this.listSMSCharacters.setSummary(prefs.getString("listSMSCharacters", "") + " Characters");
			int sOutput = Integer.parseInt(prefs.getString("listSMSOutput", "1"));
			this.listSMSOutput.setSummary(outputs[sOutput]);
			int ssbCount = Integer.parseInt(prefs.getString("listSMSPaging", "3"));
			this.listSMSPaging.setSummary(pageBreaks[ssbCount]);
		}
		// Indexes reductions the same way as the output and paging lists.
		int sReduction = Integer.parseInt(prefs.getString("listSMSPopupReduction", "0"));
		this.listSMSReduction.setSummary(reductions[sReduction]);

		//Colors and Sizes
		FilterColorCollection colors = SystemTypes.getInstance().colors;
		// reverse turns the stored colour name into an ID, which fillPreference then uses as the
		// selected entry; the empty array excludes nothing.
		int colorID = colors.reverse(prefs.getString("listSMSPopupBackground", "Dark Gray"));
		colors.fillPreference(listSMSPopupBackground, colorID, new String[0]);
		colorID = colors.reverse(prefs.getString("listSMSPopupTextColor", "Black"));
		colors.fillPreference(listSMSPopupTextColor, colorID, new String[0]);
		colorID = colors.reverse(prefs.getString("listSMSPopupContactColor", "Blue"));
		colors.fillPreference(listSMSPopupContactColor, colorID, new String[0]);
		colorID = colors.reverse(prefs.getString("listSMSPopupDateColor", "Red"));
		colors.fillPreference(listSMSPopupDateColor, colorID, new String[0]);
		colorID = colors.reverse(prefs.getString("listSMSPopupArrowColor", "Black"));
		colors.fillPreference(listSMSPopupArrowColor, colorID, new String[0]);
		// Each size is both selected in the list and echoed as the summary, for example the
		// fallback "22" shows "22 sp".
		String size = prefs.getString("listSMSPopupTextSize", "22");
		listSMSPopupTextSize.setValue(size);
		listSMSPopupTextSize.setSummary(size + " sp");
		size = prefs.getString("listSMSPopupDateSize", "22");
		listSMSPopupDateSize.setValue(size);
		listSMSPopupDateSize.setSummary(size + " sp");
		size = prefs.getString("listSMSPopupContactSize", "22");
		listSMSPopupContactSize.setValue(size);
		listSMSPopupContactSize.setSummary(size + " sp");
		// Shows the stored popup number unformatted; the PhoneNumber formatting applies only after
		// the user edits it.
		textSMSPopupNumber.setSummary(prefs.getString("textSMSPopupNumber", ""));

		//Default DID
		String defaultDID = prefs.getString("defaultDID", "");
		// With nothing stored, the first SMS-capable DID name is selected and its number is saved.
		// The local variable keeps the name, while on later runs it holds whatever string was
		// stored.
		if(defaultDID.length()<=0)
		{
			String[] dids = SystemTypes.getInstance().dids.getSMSNames();
			if(dids.length>0)
			{
				defaultDID = dids[0];
				prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				String number = SystemTypes.getInstance().dids.findNumberByName(defaultDID);
				prefs.edit().putString("defaultDID", number).commit();
			}
		}
		// These entries are passed to fillPreference as exclusions for the default-DID list.
		String[] excludes = new String[] {"~SMS~", "All"};
		SystemTypes.getInstance().dids.fillPreference(listSMSActiveDID, defaultDID, excludes);

		//SMS Popup
		if(Values.ver.equals(Values.vrr)) //Pro
		{
			// Only the PRO version may enable the popup itself, but both versions can open the
			// preview.
			prefSMSPopupTest.setSummary("Display a preview of the current visual settings for the Popup SMS window.");
			this.checkSMSPopupActive.setEnabled(true);
		}
		else
		{
			prefSMSPopupTest.setSummary("As a user of the FREE version, you may display the preview to see what you're missing, but the PRO version is needed to use this feature.");
			this.checkSMSPopupActive.setEnabled(false);
		}

		//Load Accounts
		String acctNumber = prefs.getString("smsAccount", "");
		// The stored account number is resolved to an Account whose name both selects the list
		// entry and becomes the summary.
		Account acct = SystemTypes.getInstance().accounts.getAccount(acctNumber);
		SystemTypes.getInstance().accounts.fillPreference(listSMSAccount, acct.name, new String[0]);
		listSMSAccount.setSummary(acct.name);
		// With zero or one account there is nothing to choose, so the list is removed and its
		// change listener can never fire.
		if(SystemTypes.getInstance().accounts.size() < 2) catSMSPolling.removePreference(listSMSAccount);

		//Enable
		enableFields();
	}

	/**
	 * Any exception while parsing the URI or resolving its title is caught and shown as an alert,
	 * so a bad stored tone does not stop the screen from loading.
	 */
	private void setRingToneName(String ringPath)
	{
		try
		{
			Uri path = Uri.parse(ringPath);
			Ringtone ring = RingtoneManager.getRingtone(getActivity(), path);
			ringSMSTone.setSummary(ring.getTitle(getActivity()));
		}
		catch(Exception e)
		{
			//Don't let this crash the app
			Alerts.ok("Problem Setting Ringtone", "Ringtone", getActivity());
		}
	}

	/********************************************************************
	 * Purpose: Take a polling interval and set the summary to a friendly
	 * description of the polling interval
	 ********************************************************************/
	private void setIntervalSummary(Preference control, int interval)
	{
		// Named cases are matched first: 120 gives "2 Hours", 60 gives "1 Hour", 1 and 0 get fixed
		// Pro-only text. Any other value is formatted as minutes, and values under 10 such as 5
		// also get " (Pro Only)" appended.
		if(interval == 120)
			control.setSummary("2 Hours");
		else if(interval == 60)
			control.setSummary("1 Hour");
		else if(interval == 1)
			control.setSummary("1 Minute (Pro Only)");
		else if(interval == 0)
			control.setSummary("Super-Fast (Pro Only)");
		else
		{
			String summary = Msg.format("%0 Minutes",  interval);
			if(interval<10) summary += " (Pro Only)";
			control.setSummary(summary);
		}
	}

	/********************************************************************
	 * Purpose: Take a length (in cycles) and set the summary to a friendly
	 * description of the boost duration.
	 ********************************************************************/
	private void setLengthSummary(int length)
	{
		// Only 1 is singular; 0 and every other length use the plural pattern.
		if(length == 1)
			listSMSBoostLength.setSummary("1 Cycle");
		else
			listSMSBoostLength.setSummary(Msg.format("%0 Cycles", length));
	}

	/**
	 * Called at the end of onCreate and from the polling and boost checkbox listeners after they
	 * call setChecked, so it reads the new states.
	 */
	private void enableFields()
	{
		// Polling gates all polling controls, and the boost lists need both flags. For example
		// polling on with boost off enables the boost checkbox but disables its two lists.
		boolean checked = this.checkSMSPoll.isChecked();
		boolean boost = this.checkSMSBoost.isChecked();
		this.listSMSInterval.setEnabled(checked);
		this.ringSMSTone.setEnabled(checked);
		this.checkSMSAsk.setEnabled(checked);
		this.checkSMSReminder.setEnabled(checked);
		this.checkSMSBoost.setEnabled(checked);
		this.listSMSBoostInterval.setEnabled(boost && checked);
		this.listSMSBoostLength.setEnabled(boost && checked);
	}

	private void preview()
	{
		// Reads the same default SharedPreferences file the rest of the fragment reaches through
		// OS.appContext.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		//Create DataSet
		ArrayList<String> ids = new ArrayList<String>();
		// The five lists are parallel: index i of each list describes the same sample message, so
		// every message must add exactly one entry to each.
		ArrayList<String> bodies = new ArrayList<String>();
		ArrayList<String> froms = new ArrayList<String>();
		ArrayList<String> dates = new ArrayList<String>();
		ArrayList<String> dids = new ArrayList<String>();

		//Message 1 of 3
		ids.add("1");
		// The first body is deliberately long so the preview shows how a multi-part message fills
		// the popup.
		bodies.add("This is the first of 3 messages. Use the arrow keys to move back and forth between them. It is quite long to demonstrate how the popup could potentially look. It consists of multile SMS to also demonstrate how a really long message would be displyed in the pop-up window. When multiple SMS are combined, the total length of the message may well exceed 160 characters and thus use up a lot of screen space in the pop-up window.");
		String contact = "416.555.1212";

		//User setting
		String setting = prefs.getString("textSMSPopupNumber", "416.555.1212");
		// A blank or whitespace-only saved number falls back to the sample contact.
		if(setting.trim().length()!=0) contact = setting;
		froms.add(contact);
		Date now = new Date();
		// Dates are epoch milliseconds as strings. The second adds 1,080,000 ms and the third adds
		// 2,170,000 ms, so the three timestamps show distinct times.
		dates.add(Long.toString(now.getTime()));
		dids.add(SystemTypes.getInstance().dids.getFirstName());

		//Message 2 of 3
		ids.add("2");
		bodies.add("This is the second of three messages to test the the display with. Here is a link: www.voip.ms");
		froms.add(contact);
		dates.add(Long.toString(now.getTime()+(18*60*1000))); //Add 18 minutes
		dids.add(SystemTypes.getInstance().dids.getFirstName());

		//Message 3 of 3
		ids.add("3");
		bodies.add("This is the final message.");
		froms.add(contact);
		dates.add(Long.toString(now.getTime()+(36*60*1000)+ 10000)); //Add 36 minutes + 10 seconds
		dids.add(SystemTypes.getInstance().dids.getFirstName());

		//Create Intent
		Intent intent = new Intent();
		// The extra keys "IDs", "Bodies", "Froms", "Dates" and "DIDs" carry the parallel lists to
		// SMSPopupWindow.
		intent.putStringArrayListExtra("IDs", ids);
		intent.putStringArrayListExtra("Bodies", bodies);
		intent.putStringArrayListExtra("Froms", froms);
		intent.putStringArrayListExtra("Dates", dates);
		intent.putStringArrayListExtra("DIDs", dids);
		// Marks the intent as a preview built from sample data rather than received messages.
		intent.putExtra("Test", true);

		//Launch Window
		boolean locked = prefs.getBoolean("checkSMSPopupLock", false);
		// A locked popup gets no "WindowType" extra, while an unlocked one is given WindowType 0;
		// the window is built from the intent in both cases.
		if(locked)
		{
			new SMSPopupWindow(intent);
		}
		else
		{
			intent.putExtra("WindowType", 0);
			new SMSPopupWindow(intent);
		}
	}

	/**
	 * Drops the static reference that onCreate stored, so getInstance returns null afterwards.
	 */
	public static void clearInstance()
	{
		instance = null;
	}

	/**
	 * Returns null before onCreate has run, after clearInstance, or when onCreate returned early
	 * for a forced restart.
	 */
	public static SMSPrefsFragment getInstance()
	{
		return instance;
	}

}
