/*
 * Builds the settings screen for the voicemail at the top of VoicemailActivity.stack. It registers
 * field checks with tester, loads the preferences from XML, wires the change listeners, and hides
 * whichever ID fields don't apply to a new (id 0) or an existing mailbox. Setup ends by starting
 * VoicemailActivity.executePrerequisites with a spinner shown. prerequisitesMet later fills the
 * summaries and list choices from the voicemail and hides the spinner, so every preference field
 * must already be looked up by then. Every preference key goes through vm.addExt, both when
 * finding preferences and when registering tester fields, so both sides use the same keys.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class VoicemailEditorFragment extends EditorFragment implements PrerequisitesListener {

	private Preference prefMessages = null;
	private EditTextPreference textVoicemailID = null;
	private Preference textVoicemailIDReadOnly = null;
	private EditTextPreference textVoicemailName = null;
	private EditTextPreference textVoicemailPassword = null;
	private EditTextPreference textVoicemailEmail = null;
	private CheckBoxPreference checkVoicemailSkipPassword = null;
	private CheckBoxPreference checkVoicemailInclude = null;
	private CheckBoxPreference checkVoicemailSync = null;
	private CheckBoxPreference checkVoicemailAttachMessage = null;
	private CheckBoxPreference checkVoicemailAutoDelete = null;
	private CheckBoxPreference checkVoicemailSayTime = null;
	private CheckBoxPreference checkVoicemailSayCallerID = null;
	private CheckBoxPreference checkVoicemailPlayInstructions = null;
	private ListPreference listVoicemailTimezone = null;
	private ListPreference listVoicemailLanguage = null;
	private ListPreference listVoicemailFormat = null;
	private ListPreference listUnavailableRecordings = null;
	private CheckBoxPreference checkVoicemailTranscribe = null;
	private ListPreference listVoicemailTransLocale = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so it already holds true during the base class setup.
		captureLongPress = true;
		super.onCreate(savedInstanceState);
		// During a pending restart all setup is skipped, including executePrerequisites, so
		// prerequisitesMet is not triggered from here.
		if(RestarterActivity.restart)
		{
			return;
		}

		final Voicemail vm = VoicemailActivity.stack.peek();

		// Name and password are registered with tester on every open. The name also passes the
		// voicemails collection and the "name" property, and the password gets setRequiredSize(4).
		tester.addNullDuplicateField(SystemTypes.getInstance().voicemails, VoicemailActivity.stack.peek(), "Name", vm.addExt("textVoicemailName"), "name");
		tester.addNullField(VoicemailActivity.stack.peek(), "Password", vm.addExt("textVoicemailPassword")).setRequiredSize(4);

		// The mailbox number gets the null check only for a new mailbox (id 0), the same case in
		// which the editable ID preference is kept below.
		if(VoicemailActivity.stack.peek().id == 0)
		{
			tester.addNullField(VoicemailActivity.stack.peek(), "Mailbox #", vm.addExt("textVoicemailID"));	
		}
		FieldDescription fdField = tester.addDuplicateField(SystemTypes.getInstance().voicemails, VoicemailActivity.stack.peek(), "Mailbox #", vm.addExt("textVoicemailID"), "id");
		// Keeps the mailbox-number key in a field so the anonymous retriever can read the stored
		// preference whenever tester calls it later.
		idfdField = vm.addExt("textVoicemailID");
		fdField.setOnRetrieve(new RetrieveFieldValue()
		{
			@Override
			public String getOurValue() 
			{
				// Full mailbox ID is the main account key offset by 100000, followed by the entered mailbox number
				String firstAccount = SystemTypes.getInstance().callAccounts.getMainAccount().key;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				// The int subtraction happens first, then string concatenation: a main key of
				// "100123" with "45" entered gives 123, then "12345".
				return Integer.parseInt(firstAccount) - 100000+ prefs.getString(idfdField, "");
			}

			@Override
			public String getOtherValue(ObjectBase lObject) 
			{
				return FieldDescription.USEDEFAULT;
			}

			@Override
			public String getFieldName() 
			{
				return FieldDescription.USEDEFAULT;
			}

			@Override
			public String getDescription() 
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				// The description is just the entered number, without the account prefix that
				// getOurValue adds.
				return prefs.getString(idfdField, "");
			}
		});

		addPreferencesFromResource(R.xml.voicemail_preferences);

		addExtensions(vm);

		prefMessages = findPreference(vm.addExt("prefMessages"));
		prefMessages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				HashMap<String, String> extras = new HashMap<String, String>();
				// The id is read when the preference is clicked, not when it is created, and is
				// passed as the MailboxNumber extra.
				extras.put("MailboxNumber", Long.toString(VoicemailActivity.stack.peek().id));
				MainActivity.getInstance().launchActivity(VoicemailMessagesActivity.class, extras);
				return false;
			}
			
		});
		textVoicemailID = (EditTextPreference)findPreference(vm.addExt("textVoicemailID"));
		textVoicemailIDReadOnly = findPreference(vm.addExt("textVoicemailIDReadOnly"));
		textVoicemailName = (EditTextPreference)findPreference(vm.addExt("textVoicemailName"));
		textVoicemailPassword = (EditTextPreference)findPreference(vm.addExt("textVoicemailPassword"));
		textVoicemailEmail = (EditTextPreference)findPreference(vm.addExt("textVoicemailEmail"));
		checkVoicemailInclude = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailInclude"));
		checkVoicemailSync = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailSync"));
		checkVoicemailSkipPassword = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailSkipPassword"));
		checkVoicemailAttachMessage = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailAttachMessage"));
		checkVoicemailAutoDelete = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailAutoDelete"));
		checkVoicemailSayTime = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailSayTime"));
		checkVoicemailSayCallerID = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailSayCallerID"));
		checkVoicemailPlayInstructions = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailPlayInstructions"));
		listVoicemailTimezone = (ListPreference)findPreference(vm.addExt("listVoicemailTimezone"));
		listVoicemailLanguage = (ListPreference)findPreference(vm.addExt("listVoicemailLanguage"));
		listVoicemailFormat = (ListPreference)findPreference(vm.addExt("listVoicemailFormat"));
		listUnavailableRecordings = (ListPreference)findPreference(vm.addExt("listUnavailableRecordings"));
		checkVoicemailTranscribe = (CheckBoxPreference)findPreference(vm.addExt("checkVoicemailTranscribe"));
		listVoicemailTransLocale = (ListPreference)findPreference(vm.addExt("listVoicemailTransLocale"));


		createFinder(17, vm);

		// The fragment itself handles changes for most preferences. The play-instructions checkbox
		// gets its own listener, and the unavailable-recordings list goes through recordingType.
		textVoicemailID.setOnPreferenceChangeListener(this);
		textVoicemailName.setOnPreferenceChangeListener(this);
		textVoicemailPassword.setOnPreferenceChangeListener(this);
		textVoicemailEmail.setOnPreferenceChangeListener(this);
		checkVoicemailInclude.setOnPreferenceChangeListener(this);
		checkVoicemailSync.setOnPreferenceChangeListener(this);
		checkVoicemailSkipPassword.setOnPreferenceChangeListener(this);
		checkVoicemailAttachMessage.setOnPreferenceChangeListener(this);
		checkVoicemailAutoDelete.setOnPreferenceChangeListener(this);
		checkVoicemailSayTime.setOnPreferenceChangeListener(this);
		checkVoicemailSayCallerID.setOnPreferenceChangeListener(this);
		checkVoicemailTranscribe.setOnPreferenceChangeListener(this);
		listVoicemailTransLocale.setOnPreferenceChangeListener(this);

		// instField names a separate string preference that mirrors the play-instructions checkbox
		// as "Yes" or "No".
		instField = vm.addExt("listVoicemailPlayInstructions");

		checkVoicemailPlayInstructions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
				if((Boolean)arg1){
					// commit writes synchronously, and returning true lets the checkbox also store
					// its own boolean.
					prefs.edit().putString(instField, "Yes").commit();
				}
				else {
					prefs.edit().putString(instField, "No").commit();
				}
				return true;
			}
		});
		listVoicemailTimezone.setOnPreferenceChangeListener(this);
		listVoicemailLanguage.setOnPreferenceChangeListener(this);
		listVoicemailFormat.setOnPreferenceChangeListener(this);
		recordingType(listUnavailableRecordings);

		// Existing mailboxes (id above 0) lose the editable ID, include and sync preferences and
		// keep the read-only ID; new ones drop the read-only ID instead. Removed preferences stay
		// in their fields, so prerequisitesMet can still set their summaries.
		if(VoicemailActivity.stack.peek().id > 0)
		{
			getPreferenceScreen().removePreference(textVoicemailID);
			getPreferenceScreen().removePreference(checkVoicemailInclude);
			getPreferenceScreen().removePreference(checkVoicemailSync);
		}
		else
		{
			getPreferenceScreen().removePreference(textVoicemailIDReadOnly);
		}
		prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				// The finder gets the name as the preference currently holds it, plus the current
				// stack id.
				launchFinder(textVoicemailName.getText(), "Voicemail", "vm", VoicemailActivity.stack.peek().id);
				return true;
			}
		});

		disableWriteIfNeeded(17);

		// Passes this fragment as the PrerequisitesListener whose prerequisitesMet turns the
		// spinner shown next back off.
		VoicemailActivity.executePrerequisites(this, false);
		busy.showSpinner(true);

	}

	/**
	 * Fills the summaries and list selections from the voicemail currently at the top of the
	 * stack.
	 */
	@Override
	public void prerequisitesMet(boolean success) {

		Voicemail voicemail = (VoicemailActivity.stack.peek());
		// The editable ID summary comes from the preference's entered text, while the read-only ID
		// shows voicemail.fullID.
		textVoicemailID.setSummary(withNone(textVoicemailID.getText()));
		textVoicemailIDReadOnly.setSummary(voicemail.fullID);
		textVoicemailName.setSummary(withNone(voicemail.name));
		textVoicemailPassword.setSummary(withNone(voicemail.password));
		textVoicemailEmail.setSummary(withNone(voicemail.email));
		// The stored timezone and language values go through find, and the resulting name is what
		// fillPreference receives to select the entry.
		String timezoneName = SystemTypes.getInstance().timezones.find(voicemail.timezone);
		SystemTypes.getInstance().timezones.fillPreference(listVoicemailTimezone, timezoneName);
		String languageName = SystemTypes.getInstance().languages.find(voicemail.language);
		SystemTypes.getInstance().languages.fillPreference(listVoicemailLanguage, languageName);
		String formatName = SystemTypes.getInstance().attachmentFormats.find(voicemail.attachmentFormat);
		// With no attachment format stored, the list preselects the first format name.
		if(voicemail.attachmentFormat.length() == 0)
		{
			formatName = SystemTypes.getInstance().attachmentFormats.getFirstName(); 
		}
		SystemTypes.getInstance().attachmentFormats.fillPreference(listVoicemailFormat, formatName);
		// The "+<None>" array is passed as extra entries alongside the recordings.
		fillRecordings(listUnavailableRecordings, voicemail.unavailableRecording, new String[] {"+<None>"});
		SystemTypes.getInstance().locales.fillPreference(listVoicemailTransLocale, voicemail.transcriptionLocale);
		// The transcribe checkbox is enabled and set only once the voicemail data is in place.
		checkVoicemailTranscribe.setEnabled(true);
		checkVoicemailTranscribe.setChecked(voicemail.transcribe);
		busy.showSpinner(false);

	}
	/**
	 * Both fields hold preference keys built by vm.addExt in onCreate.
	 */
	public String idfdField = "";
	public String instField = "";
}
