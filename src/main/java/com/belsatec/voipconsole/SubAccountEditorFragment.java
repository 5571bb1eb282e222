/*
 * Builds the preference screen that edits the sub-account at the top of SubAccountActivity.stack.
 * onCreate registers validation rules, inflates the XML, looks up each preference by a key
 * suffixed through sub.addExt, wires change listeners and starts the prerequisites with the
 * spinner showing. Once prerequisites finish, prerequisitesMet fills summaries and list choices
 * from SystemTypes and builds one row per IP restriction. preferenceMap ties each of those rows to
 * its IPRestriction, so a click opens the restriction editor and deleteObject removes both. Edits
 * are reported through setChangedFlag or setChangedState, plus two flags that isChanged adds, and
 * confirmValidity checks password, username and timeouts before the parent's checks.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Serves as its own PrerequisitesListener, so prerequisitesMet runs after executePrerequisites. It
 * is also the DeleteListener passed to MultipleActivityBase.setValues, so deleteObject is reached
 * when an IP restriction row is removed.
 */
public class SubAccountEditorFragment
    extends EditorFragment
    implements PrerequisitesListener, MultipleBase.DeleteListener
{
    // Convenience variables
    private EditTextPreference textSubName = null; 
    /**
     * Read-only rows shown instead of the editable username and protocol once the sub-account has
     * an id above zero. onCreate removes one row of each pair.
     */
    private Preference textSubUsernameReadOnly = null;
    private EditTextPreference textSubUsername = null; 
    private EditTextPreference textSubPassword = null;
    private EditTextPreference textSubIP = null;
    private Preference listSubProtocolReadOnly = null;
    private ListPreference listSubProtocol = null; 
    private ListPreference listSubAuthType = null; 
    private ListPreference listSubDevice = null; 
    private ListPreference listSubLanguage = null;
    private EditTextPreference textSubCallerID = null; 
    private ListPreference listSubCanadaRouting = null; 
    private ListPreference listSubIntlRoute = null; 
    private ListPreference listSubAllowIntl = null; 
    private ListPreference listSubAllow225 = null;
    private ListPreference listSubMusicOnHold = null;
    private EditTextPreference textSubExtension = null;
    private ListPreference listSubVoicemail = null;
    private ListPreference listSubDialTime = null;
    private MultiSelectListPreference listSubCodecs = null;
    private ListPreference listSubDTMF = null;
    private ListPreference listSubNAT = null;
    private ListPreference listSipTraffic = null;
	private ListPreference listSubRecordCalls = null; 
    private CheckBoxPreference checkSubHomeScreen = null;
    private CheckBoxPreference checkSubInclude = null;
    private CheckBoxPreference checkSubEnableIpRestriction = null;
    private CheckBoxPreference checkSubEnablePopRestriction = null;
    private MultiSelectListPreference listSubPOPRestriction = null;
    private ListPreference listSubParkingLot = null; 
    private PreferenceCategory groupSubReseller = null;
    private ListPreference listSubClient = null; 
    private ListPreference listSubPackage = null;
    private DatePreference dateSubNextBilling = null; 
    private CheckBoxPreference checkSubChargeSetup = null;
    private EditTextPreference textSubMaxExpiry = null;
    private EditTextPreference textSubRtpTimeout = null;
    private EditTextPreference textSubRtpHoldTimeout = null;
    private CheckBoxPreference checkSubTranscribe = null;
    private ListPreference listSubTransLocale = null;
    private EditTextPreference textSubTransEmail = null;
    private ListPreference listSubTransDelay = null;

    // Convenience variables (IP)
    private PreferenceCategory groupIPRestrictions = null;
    private PreferenceCategory groupPOPRestrictions = null;
    private Preference prefIPAdd = null;
    /**
     * Maps each IP restriction row to the IPRestriction it shows. The add button and
     * prerequisitesMet fill it, the click watcher reads it, and deleteObject removes one entry at
     * a time.
     */
    protected HashMap<Preference, IPRestriction> preferenceMap = new HashMap();
    /**
     * The home screen and include checkboxes never call setChangedFlag, so these two flags are how
     * their changes reach isChanged.
     */
    protected boolean homeStateChanged = false;
    protected boolean includeChanged = false;
    private CheckBoxPreference checkSubEnableCID = null;
    private EditTextPreference textSubIntCID = null;
    /**
     * Both fields hold the auth type list's key, set in onCreate. They are read whenever the
     * password or IP rule checks which auth type is stored.
     */
    private String pwfdField = "", ipfdField = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		// When RestarterActivity.restart is set, the method returns before inflating anything, so
		// every preference field stays null.
		if (RestarterActivity.restart)
			return;
        
		// Validation rules
		SubAccount sub = SubAccountActivity.stack.peek();
        // The name must be non-empty and unique among SystemTypes subAccounts, compared on
        // description. Every key passes through addExt so it matches the keys of the inflated
        // preferences.
        tester.addNullDuplicateField(SystemTypes.getInstance().subAccounts, SubAccountActivity.stack.peek(), 
        		"Name", sub.addExt("textSubName"), "description");
    	tester.addNullField(SubAccountActivity.stack.peek(), "Username", sub.addExt("textSubUsername"));
    	// The password and IP null rules are only enforced while their isActive returns true,
    	// which is set up just below.
    	FieldDescription pFD = tester.addNullField(SubAccountActivity.stack.peek(), "Password", 
    			sub.addExt("textSubPassword"));
    	FieldDescription iFD = tester.addNullField(SubAccountActivity.stack.peek(), "IP Address", 
    			sub.addExt("textSubIP"));
    	pwfdField = sub.addExt("listSubAuthType");
    	pFD.setOnActive(new ActivateNullField(){
			@Override
			public boolean isActive()
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		    	// The stored auth type is read each time validation asks, not captured now, so the
		    	// rule follows later changes to the list. A reverse result of 1 activates the
		    	// password rule.
		    	return SystemTypes.getInstance().authTypes.reverse(prefs.getString(pwfdField, "")) == 1;
			}});
      	ipfdField = sub.addExt("listSubAuthType");
      	iFD.setOnActive(new ActivateNullField(){
			@Override
			public boolean isActive()
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		    	// Same lookup as the password rule, but a reverse result of 2 activates the IP
		    	// rule, so at most one of the two is required at a time.
		    	return SystemTypes.getInstance().authTypes.reverse(prefs.getString(ipfdField, "")) == 2;
			}});

    	// Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.sub_account_preferences);
    
        // Runs between inflation and the lookups below, all of which search by sub.addExt keys.
        addExtensions(sub);
        
		// Convenience variables
        textSubName = (EditTextPreference)findPreference(sub.addExt("textSubName")); 
        textSubUsername = (EditTextPreference)findPreference(sub.addExt("textSubUsername"));
        textSubUsernameReadOnly = findPreference(sub.addExt("textSubUsernameReadOnly"));
        textSubPassword = (EditTextPreference)findPreference(sub.addExt("textSubPassword"));
        textSubIP = (EditTextPreference)findPreference(sub.addExt("textSubIP"));
        listSubProtocolReadOnly = findPreference(sub.addExt("listSubProtocolReadOnly"));
        listSubProtocol = (ListPreference)findPreference(sub.addExt("listSubProtocol"));
        listSubAuthType = (ListPreference)findPreference(sub.addExt("listSubAuthType"));
        listSubDevice = (ListPreference)findPreference(sub.addExt("listSubDevice"));
        textSubCallerID = (EditTextPreference)findPreference(sub.addExt("textSubCallerID"));
        listSubCanadaRouting = (ListPreference)findPreference(sub.addExt("listSubCanadaRouting"));
        listSubIntlRoute = (ListPreference)findPreference(sub.addExt("listSubIntlRoute"));
        listSubAllowIntl = (ListPreference)findPreference(sub.addExt("listSubAllowIntl"));
        listSubAllow225 = (ListPreference)findPreference(sub.addExt("listSubAllow225"));
        listSubMusicOnHold = (ListPreference)findPreference(sub.addExt("listSubMusicOnHold"));
        textSubExtension = (EditTextPreference)findPreference(sub.addExt("textSubExtension"));
        listSubVoicemail = (ListPreference)findPreference(sub.addExt("listSubVoicemail"));
        listSubDialTime = (ListPreference)findPreference(sub.addExt("listSubDialTime"));
        listSubCodecs = (MultiSelectListPreference)findPreference(sub.addExt("listSubAllowedCodecs"));
    	listSubDTMF = (ListPreference)findPreference(sub.addExt("listSubDTMF"));
        listSubNAT = (ListPreference)findPreference(sub.addExt("listSubNAT"));
        listSipTraffic = (ListPreference)findPreference(sub.addExt("listSipTraffic"));
		listSubRecordCalls = (ListPreference)findPreference(sub.addExt("listSubRecordCalls"));
        checkSubHomeScreen = (CheckBoxPreference)findPreference(sub.addExt("checkSubHomeScreen"));
        checkSubInclude = (CheckBoxPreference)findPreference(sub.addExt("checkSubInclude"));
        listSubLanguage = (ListPreference)findPreference(sub.addExt("listSubLanguage"));
        textSubMaxExpiry = (EditTextPreference)findPreference(sub.addExt("textSubMaxExpiry"));
        textSubRtpTimeout = (EditTextPreference)findPreference(sub.addExt("textSubRtpTimeout"));
        textSubRtpHoldTimeout = (EditTextPreference)findPreference(sub.addExt("textSubRtpHoldTimeout"));
        checkSubEnableIpRestriction = (CheckBoxPreference)findPreference(sub.addExt("checkSubEnableIPRestriction"));
        checkSubEnablePopRestriction = (CheckBoxPreference)findPreference(sub.addExt("checkSubEnablePOPRestriction"));
        listSubPOPRestriction = (MultiSelectListPreference)findPreference(sub.addExt("listSubPOPRestriction"));
        checkSubTranscribe = (CheckBoxPreference)findPreference(sub.addExt("checkSubTranscribe"));
        listSubTransLocale = (ListPreference)findPreference(sub.addExt("listSubTransLocale"));
        textSubTransEmail = (EditTextPreference)findPreference(sub.addExt("textSubTransEmail"));
        listSubTransDelay = (ListPreference)findPreference(sub.addExt("listSubTransDelay"));
        listSubParkingLot = (ListPreference)findPreference(sub.addExt("listSubParkingLot"));
        checkSubEnableCID = (CheckBoxPreference)findPreference(sub.addExt("checkSubEnableCID"));
        textSubIntCID = (EditTextPreference)findPreference(sub.addExt("textSubIntCID"));
        createFinder(43, sub);
        
        // Convenience variables (Reseller)
        groupSubReseller = (PreferenceCategory)findPreference(sub.addExt("groupSubReseller"));
        listSubClient = (ListPreference)findPreference(sub.addExt("listSubClient"));
        listSubPackage = (ListPreference)findPreference(sub.addExt("listSubPackage"));
        dateSubNextBilling = (DatePreference)findPreference(sub.addExt("dateSubNextBilling"));
        checkSubChargeSetup = (CheckBoxPreference)findPreference(sub.addExt("checkSubChargeSetup"));
        // With the reseller API off, the whole reseller group is removed. With a client set
        // (resellerClient above zero) but no package, only billing date and setup charge are
        // disabled. With no client, package, date and charge are all disabled.
        if (!Values.useResellerAPI){
        	getPreferenceScreen().removePreference(groupSubReseller);
        } else if (SubAccountActivity.stack.peek().resellerClient > 0){
        	if (SubAccountActivity.stack.peek().resellerPackage == 0){
        		dateSubNextBilling.setEnabled(false);
        		checkSubChargeSetup.setEnabled(false);
        	}
        } else {
	        listSubPackage.setEnabled(false);
        	dateSubNextBilling.setEnabled(false);
        	checkSubChargeSetup.setEnabled(false);
        }

        // Add change listener to each so we know when the user made changes
        textSubName.setOnPreferenceChangeListener(this); 
        textSubPassword.setOnPreferenceChangeListener(this);
        textSubUsername.setOnPreferenceChangeListener(this); 
        listSubProtocol.setOnPreferenceChangeListener(this); 
        listSubDevice.setOnPreferenceChangeListener(this); 
        listSubCanadaRouting.setOnPreferenceChangeListener(this); 
        listSubIntlRoute.setOnPreferenceChangeListener(this); 
        listSubAllowIntl.setOnPreferenceChangeListener(this); 
        listSubAllow225.setOnPreferenceChangeListener(this);
        listSubMusicOnHold.setOnPreferenceChangeListener(this);
        listSubVoicemail.setOnPreferenceChangeListener(this);
        listSubDialTime.setOnPreferenceChangeListener(this);
        listSubDTMF.setOnPreferenceChangeListener(this);
        listSubNAT.setOnPreferenceChangeListener(this);
      	listSipTraffic.setOnPreferenceChangeListener(this);
		listSubRecordCalls.setOnPreferenceChangeListener(this);
        listSubLanguage.setOnPreferenceChangeListener(this); 
        textSubMaxExpiry.setOnPreferenceChangeListener(this); 
        textSubRtpTimeout.setOnPreferenceChangeListener(this); 
        textSubRtpHoldTimeout.setOnPreferenceChangeListener(this); 
        textSubRtpHoldTimeout.setOnPreferenceChangeListener(this); 
        checkSubEnableIpRestriction.setOnPreferenceChangeListener(this);
        checkSubEnablePopRestriction.setOnPreferenceChangeListener(this);
        checkSubTranscribe.setOnPreferenceChangeListener(this); 
        listSubTransLocale.setOnPreferenceChangeListener(this); 
        textSubTransEmail.setOnPreferenceChangeListener(this); 
        listSubTransDelay.setOnPreferenceChangeListener(this); 
        listSubParkingLot.setOnPreferenceChangeListener(this); 
        // Ticking the box shows the stored internalCallerID from sub, not the text field's current
        // text. Unticking shows withNone of an empty string. Both cases are then flagged as
        // changed.
        checkSubEnableCID.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (((Boolean)newValue).booleanValue()){
					textSubIntCID.setSummary(withNone(sub.internalCallerID));
				} else {
					textSubIntCID.setSummary(withNone(""));
				}
				setChangedFlag(preference, newValue.toString());
				return true;
			}});
        textSubIntCID.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// A non-blank internal caller ID ticks the enable box and a blank one unticks it,
				// so the box follows the text.
				checkSubEnableCID.setChecked(newValue.toString().trim().length() > 0);
				setChangedFlag(preference, newValue.toString());
				return true;
			}});

        // IP Restrictions
        groupIPRestrictions = (PreferenceCategory)findPreference(sub.addExt("groupSubIPRestrictions"));
        groupPOPRestrictions = (PreferenceCategory)findPreference(sub.addExt("groupSubPOPRestrictions"));
        prefIPAdd = findPreference(sub.addExt("prefIPAdd"));
        prefIPAdd.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The new IPRestriction is appended to the sub-account straight away. Its row is
				// titled IP with an empty summary and is put in preferenceMap before being added,
				// so the click watcher can find the entry.
				IPRestriction ip = new IPRestriction(true);
				SubAccount subAcc = SubAccountActivity.stack.peek();
				subAcc.ipRestrictions.add(ip);
				
				// Add a preference for the new IP Restriction
				Preference prefNew = new Preference(getActivity());
				addClickWatcher(prefNew);
				prefNew.setTitle("IP");
				prefNew.setSummary("");
				preferenceMap.put(prefNew, ip);
				addNewSubElement(prefNew, groupIPRestrictions, true);
				return true;
			}});
        
        listSubClient.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The change is flagged before the dependent fields are adjusted.
				setChangedFlag(listSubClient, newValue.toString());
				// Choosing <None> as client resets the package to <None>, the billing date to
				// DatePreference.defaultCalendar and clears the setup charge, then disables all
				// three. Any other client only enables the package list, subject to fieldsEnabled.
				// Date and charge wait for a package choice.
				if (newValue.toString().equalsIgnoreCase("<None>")){
		        	listSubPackage.setValue("<None>");
					listSubPackage.setSummary("<None>");
					listSubPackage.setEnabled(false);
					dateSubNextBilling.setDate(DatePreference.defaultCalendar().getTime());
					dateSubNextBilling.setEnabled(false);
					checkSubChargeSetup.setChecked(false);
					checkSubChargeSetup.setEnabled(false);
				} else {
					listSubPackage.setEnabled(fieldsEnabled);
				}
				return true;
			}});
        
        listSubPackage.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				setChangedFlag(listSubPackage, newValue.toString());
				// A package of <None> disables date and charge. Any other package lets both follow
				// fieldsEnabled.
				if (newValue.toString().equalsIgnoreCase("<None>")){
					dateSubNextBilling.setEnabled(false);
					checkSubChargeSetup.setEnabled(false);
				} else {
					dateSubNextBilling.setEnabled(fieldsEnabled);
					checkSubChargeSetup.setEnabled(fieldsEnabled);
				}
				return true;
			}});

        // Authorization Type
        listSubAuthType.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Only a value that differs from the current summary is flagged and switches
				// fields. A value starting with "User" shows the password field; anything else
				// shows the IP field.
				if (preference.getSummary() == null || !preference.getSummary().equals(newValue)){
					setChangedFlag(listSubAuthType, newValue.toString());
					selectPasswordOrIP(newValue.toString().startsWith("User"));
				}
				return true;
			}});

        // IP
        textSubIP.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// An empty IP is flagged as the text <None> rather than as an empty string.
				if (newValue.toString().length() > 0){
					setChangedFlag(preference, newValue.toString());
				} else {
					setChangedFlag(preference, "<None>");
				}
				return true;
			}});

		// Allowed Codecs
        listSubCodecs.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Joins the selected codecs with "; " in the set's iteration order. For example, a
				// set holding a and b gives "a; b", and an empty set gives an empty string.
				Set<String> set = (Set<String>)newValue;
				StringBuilder str = new StringBuilder();
				boolean first = true;
				Iterator<String> iter = set.iterator();
				while (iter.hasNext()){
					if (!first){
						str.append("; ");
					} else {
						first = false;
					}
					str.append(iter.next());
				}
				setChangedFlag(preference, str.toString());
				return true;
			}});
        
        // POP Restriction
        listSubPOPRestriction.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Set<String> set = (Set<String>)newValue;
				StringBuilder str = new StringBuilder();
				Iterator<String> iter = set.iterator();
				// Values are copied to a list and sorted case-insensitively before joining, so a
				// set of b and A gives "A; b" whatever order the set iterates in.
				ArrayList<String> lst = new ArrayList();
				while (iter.hasNext())
					lst.add(iter.next());
				Collections.sort(lst, String::compareToIgnoreCase);
				for (int i = 0; i < lst.size(); i++)
				{
					if (i > 0)
						str.append("; ");
					str.append(lst.get(i));
				}
				setChangedFlag(preference, str.toString());
				return true;
			}});
        
        // Caller ID
        textSubCallerID.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Reformat
				PhoneNumber pn = new PhoneNumber(newValue.toString());
				textSubCallerID.getEditor().putString(textSubCallerID.getKey(), pn.getNumber()).commit();
				textSubCallerID.setText(pn.getNumber());
				setChangedFlag(preference, pn.getNumber());
				return false;
			}});
        
        // Extension
        textSubExtension.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String nv = newValue.toString();
				// An empty extension is flagged as <None>, matching the summary prerequisitesMet
				// shows for a negative extension.
				if (newValue.toString().length() == 0)
					nv = "<None>";
				setChangedFlag(preference, nv);
				return true;
			}});

        // Other change handlers
        dateSubNextBilling.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				// The billing date only sets the changed state; it passes no value through
				// setChangedFlag.
				setChangedState(true);
				return true;
			}});
        checkSubHomeScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				// Records the change and shows the checkmark without calling setChangedFlag;
				// isChanged picks the flag up.
				homeStateChanged = true;
				showCheckmark();
				return true;
			}});
        checkSubInclude.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				includeChanged = true;
				showCheckmark();
				// The home screen box stays usable only while include is now true and
				// fieldsEnabled holds.
				checkSubHomeScreen.setEnabled(newValue.toString().equalsIgnoreCase("true") && fieldsEnabled);
				return true;
			}});
        prefFindUsage.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
		    	// Passes the name currently typed, together with the stored name and id of the
		    	// sub-account being edited.
		    	launchFinder(textSubName.getText(), "Sub-Account", "account", SubAccountActivity.stack.peek().name, SubAccountActivity.stack.peek().id);
				return true;
			}});

        // Remove the editable username and protocol entries if this is not a new sub-account
        if (SubAccountActivity.stack.peek().id > 0){
            // An existing sub-account keeps only the read-only username and protocol rows. A new
            // one (id zero or below) keeps the editable ones.
            getPreferenceScreen().removePreference(listSubProtocol);
            getPreferenceScreen().removePreference(textSubUsername);
        } else {
        	getPreferenceScreen().removePreference(listSubProtocolReadOnly);
        	getPreferenceScreen().removePreference(textSubUsernameReadOnly);
        }
        
        // Disable sections the user lacks authority to modify
        disableWriteIfNeeded(13);

        // If the user is not an admin, remove the Include option
        if (!SystemTypes.getInstance().rights.administrator){
            getPreferenceScreen().removePreference(checkSubInclude);
        }

		// The spinner is shown while prerequisites run; prerequisitesMet hides it whether or not
		// they were met.
		SubAccountActivity.executePrerequisites(this, false); 
		busy.showSpinner(true);
    }

    /**
     * Attaches a click handler that opens the IP restriction editor
     */
    private void addClickWatcher(Preference pref){
        // Every IP restriction row, both new and loaded, gets this watcher so it can open its
        // editor.
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            @Override
    		public boolean onPreferenceClick(Preference preference){
    			
    			try
                {
	        		// For an entry that is not new, smoothScrollPosition is set to -1 before the
	        		// editor opens.
	        		IPRestriction ip = preferenceMap.get(preference);
	        		if (!ip.newPiece)
	        			smoothScrollPosition = -1; 
	
	        		if (ip != null){
		        		// MultipleActivityBase.setValues receives the group, the clicked row, this
		        		// fragment twice, the new-piece flag and the entry before
		        		// IPRestrictionActivity starts. Any exception is swallowed, and the
		        		// handler always returns false.
		        		MultipleActivityBase.setValues(groupIPRestrictions, preference, SubAccountEditorFragment.this, SubAccountEditorFragment.this, ip.newPiece, ip);
		                Intent intent = new Intent(OS.appContext, IPRestrictionActivity.class);
		                getActivity().startActivity(intent);
		                OS.enterAnimation(getActivity());
	        		}
                } catch (Exception ex)
                {
                }
	    		return false;
    		}});
    	}

    @Override
	public void prerequisitesMet(boolean met)
    {
		// Fields are populated only when met is true. When it is false, the method only hides the
		// spinner.
		if (met){
	        // Populate fields
	        SubAccount subAccount = SubAccountActivity.stack.peek();
	        textSubName.setSummary(withNone(subAccount.description));
	        textSubUsername.setSummary(withNone(subAccount.username));
	        textSubUsernameReadOnly.setSummary(withNone(subAccount.username));
	        listSubProtocolReadOnly.setSummary(SystemTypes.getInstance().protocols.find(subAccount.protocol));
	        textSubPassword.setSummary(withNone(subAccount.password));
	        // An empty IP shows <None>.
	        if (subAccount.ip.length() > 0)
		        textSubIP.setSummary(subAccount.ip);
	        else
		        textSubIP.setSummary("<None>");
	        textSubCallerID.setSummary(withNone(subAccount.callerID.getNumber()));
	        textSubMaxExpiry.setSummary(Integer.toString(subAccount.maxExpiry));
	        textSubRtpTimeout.setSummary(Integer.toString(subAccount.rtpTimeout));
	        textSubRtpHoldTimeout.setSummary(Integer.toString(subAccount.rtpHoldTimeout));
	        textSubTransEmail.setSummary(subAccount.transcriptionEmail);
	        // The internal caller ID shows only while it is enabled, the same rule the enable
	        // checkbox listener applies.
	        if (subAccount.enableInternalCallerID)
	        	textSubIntCID.setSummary(withNone(subAccount.internalCallerID));
	        else
	        	textSubIntCID.setSummary(withNone(""));
	        // A negative extension means none. Otherwise the string form extensionStr is shown,
	        // not the number.
	        if (subAccount.extension < 0)
		        textSubExtension.setSummary("<None>");
	        else
		        textSubExtension.setSummary(subAccount.extensionStr);
	        // The auth type's display name picks the password or IP field, using the same "User"
	        // prefix test as the list listener.
	        selectPasswordOrIP(SystemTypes.getInstance().authTypes.find(subAccount.authType).startsWith("User"));
			dateSubNextBilling.setDate(subAccount.resellerNextBilling);
			
	        ValueCollection codecs = SystemTypes.getInstance().codecs;
	        
			// Protocols
	        SystemTypes.getInstance().protocols.fillPreference(listSubProtocol, subAccount.protocol, new String[]{});
			
			// Authorization Method
	        SystemTypes.getInstance().authTypes.fillPreference(listSubAuthType, subAccount.authType, new String[]{});
	        
	        // Fill device listPreference with the appropriate values
	        SystemTypes.getInstance().deviceTypes.fillPreference(listSubDevice, subAccount.deviceType, new String[]{});
	        
	        // Canada Routing
	        SystemTypes.getInstance().routes.fillPreference(listSubCanadaRouting, subAccount.canadaRouting, new String[]{});
	        
	        // International Routing
	        SystemTypes.getInstance().routes.fillPreference(listSubIntlRoute, subAccount.internationalRoute, new String[]{});

	        // Lock International
	        String lockInternational = subAccount.lockInternational ? "1" : "0";
	        SystemTypes.getInstance().lockInt.fillPreference(listSubAllowIntl, lockInternational, new String[]{});
	        
	        // Dial Time
	        fillRingTimes(listSubDialTime, subAccount.dialtime, 1, 60);
	        
	        // Music on Hold
	        SystemTypes.getInstance().musicOnHold.fillPreference(listSubMusicOnHold, subAccount.musicOnHold, new String[]{});
	        
	        // Voicemail
	        SystemTypes.getInstance().voicemails.fillPreference(listSubVoicemail, subAccount.voicemail, new String[]{});

	        // Allowed Codecs
	        SystemTypes.getInstance().codecs.fillPreference(listSubCodecs, 
	        		subAccount.allowedCodecs, ";", ";", 1, SystemTypes.getInstance().codecs);
	        
	        // DTMF
	        SystemTypes.getInstance().dtmfModes.fillPreference(listSubDTMF, subAccount.dtmfMode, new String[]{});
	        
	        // NAT
	        SystemTypes.getInstance().nat.fillPreference(listSubNAT, subAccount.nat, new String[]{});
	        
	        // SIP Traffic
	        fillBooleanPreference(listSipTraffic, subAccount.sipTraffic);
	        
			// Call Recording
			fillBooleanPreference(listSubRecordCalls, subAccount.recordCalls);

	        // 225 Calls
	        fillBooleanPreference(listSubAllow225, subAccount.allow225);
	
	        // Parking Lot
	        SystemTypes.getInstance().parkings.fillPreference(listSubParkingLot, subAccount.parkingLot, new String[]{"+<None>"});
	        
	        // Populate fields (Reseller)
	        SystemTypes.getInstance().clients.fillPreference(listSubClient, subAccount.resellerClient, new String[]{"+<None>"});
	        // The package list is filled even when no client is set. onCreate has already disabled
	        // it in that case.
	        SystemTypes.getInstance().packages.fillPreference(listSubPackage, subAccount.resellerPackage, new String[]{});

	        // Fill the language preference
	        SystemTypes.getInstance().languages.fillPreference(listSubLanguage, subAccount.language, new String[]{});
	        
	        // POP Restriction
	        SystemTypes.getInstance().servers.fillPreference(listSubPOPRestriction, subAccount.popRestriction, 
	        		",", ";", 0, SystemTypes.getInstance().servers);
	        
			// Transcription Locale
	        SystemTypes.getInstance().locales.fillPreference(listSubTransLocale, subAccount.transcriptionLocale, new String[]{});
	        
	        // Transcription Delay
	        fillNumberPreferenceWithIncrement(listSubTransDelay, "second", subAccount.transcriptionDelay, 0, 60, 5);
	        
	        // These four checkboxes are enabled whatever fieldsEnabled is.
	        checkSubEnableIpRestriction.setEnabled(true);
	        checkSubEnableIpRestriction.setChecked(subAccount.enableIpRestriction);
	        checkSubEnablePopRestriction.setEnabled(true);
	        checkSubEnablePopRestriction.setChecked(subAccount.enablePopRestriction);
	        checkSubTranscribe.setEnabled(true);
	        checkSubTranscribe.setChecked(subAccount.transcribe);
	        checkSubEnableCID.setEnabled(true);
	        checkSubEnableCID.setChecked(subAccount.enableInternalCallerID);

		    // Display home page / include restrictions
			if (Values.vrr.equals(Values.ver)){

				// Enable the access controls
		        checkSubInclude.setEnabled(fieldsEnabled);

		        // Show which pages are included
				boolean checked = SystemTypes.getInstance().includes.isIncluded(subAccount);
		        checkSubInclude.setChecked(checked);
		        checkSubHomeScreen.setEnabled(checked && fieldsEnabled);
			} else {
				
				// Don't allow access controls
				checkSubInclude.setChecked(true);
		        checkSubInclude.setEnabled(false);
		        checkSubHomeScreen.setEnabled(fieldsEnabled);
			}
			
			// Add IP Restrictions to the list
			for (int i = 0; i < subAccount.ipRestrictions.size(); i++){
				Preference p = new Preference(getActivity());
				addClickWatcher(p);
	    		IPRestriction s = subAccount.ipRestrictions.get(i);
	    		p.setSummary("Test Summary");
	    		p.setTitle(s.ipAddress);
	    		if (s.mask.isEmpty())
	    			p.setSummary("Net Mask: <None>");
	    		else
	    			p.setSummary("Net Mask: " + s.mask);
	    		preferenceMap.put(p, s);
	    		addExistingSubElement(p, groupIPRestrictions);
			}
		}
        // Runs in both outcomes, ending the spinner started in onCreate.
        busy.showSpinner(false);
	}
    
    /**
     * Keeps one of the password and IP fields on the screen and removes the other. It is called
     * from the auth type listener and from prerequisitesMet.
     */
    public void selectPasswordOrIP(boolean password){
    	
    	if (password){
    		this.getPreferenceScreen().addPreference(textSubPassword);
    		this.getPreferenceScreen().removePreference(textSubIP);
    	} else {
    		this.getPreferenceScreen().addItemFromInflater(textSubIP);
    		this.getPreferenceScreen().removePreference(textSubPassword);
    	}
    }
    
    /**
     * Overriding the normal isChanged() 
     */
    @Override
	public boolean isChanged()
    {
    	// Home and include changes count as changes even though they bypass setChangedFlag.
    	return super.isChanged() || homeStateChanged || includeChanged;
    }
    
    @Override
    public boolean confirmValidity(){
    	
    	// Confirm that the password matches these requirements:
    	// 1) At least 8 characters in length
        // 2) At least one Uppercase, One Lowercase, One Numeric
        // 3) Optionally any of these special characters: ! # $ % & / ( ) = ? * [ ] _ : . , { } + -  
        String pwd = textSubPassword.getText() == null ? "" : textSubPassword.getText().trim();
        // The same reverse-equals-1 test as the password null rule. The character scan below still
        // runs for other auth types, but its result is only acted on when this is true.
        boolean pwdAuth = SystemTypes.getInstance().authTypes.reverse(
        		PreferenceManager.getDefaultSharedPreferences(OS.appContext).getString(pwfdField, "")) == 1;
        if (pwdAuth && pwd.length() < 8){
        	showError("Password must be at least 8 characters in length");
        	return false;
        }
        
        boolean numeric = false, uc= false, lc = false, invalidChar = false; 
        String specials = "!#$%&/()=?*[]_:.,{}+-";
        for (int i = 0; i < pwd.length(); i++){
        	// Characters are taken from pwd.getBytes() by index. A character sets invalidChar
        	// only when it is outside digits, letters and the allowed list, and the first such
        	// character ends the scan. For example, "Abcdefg1" passes, "abcdefg1" fails for lack
        	// of an uppercase letter, and "Abcdefg1~" fails because '~' is not in the list.
        	char c = (char)pwd.getBytes()[i];
        	if (c >= '0' && c <= '9')
        		numeric = true;
        	else if (c >= 'A' && c <= 'Z')
        		uc = true;
        	else if (c >= 'a' && c <= 'z')
        		lc = true;
        	else {
        		boolean match = false;
        		for (int j = 0; j < specials.length(); j++){
        			if (c == (char)specials.getBytes()[j]){
        				match = true;
        				break;
        			}
        		}
        		if (!match){
        			invalidChar = true;
        			break;
        		}
        	}
        }
        
        // Fails if any of the three character classes is missing or an invalid character was seen.
        if (pwdAuth && (!numeric || !uc || !lc || invalidChar)){
        	showError("Password must contain at least one uppercase letter, at least one lowercase letter, and at least one digit (plus any of the following characters: ! # $ % & / ( ) = ? * [ ] _ : . , { } + -");
        	return false;
        }
        
        // Every username character must be alphanumeric or a hyphen
        String val = textSubUsername.getText();
    	for (int i = 0; i < val.length(); i++){
    		char c = (char)val.getBytes()[i];
    		// The flags are reset for each character, so every character is tested on its own. For
    		// example, "user-1" passes, "user_1" fails at '_', and an empty username passes the
    		// loop.
    		boolean hasNum = false, hasUC = false, hasLC = false, hasHyphen = false;
    		if (c >= '0' && c <= '9') hasNum = true;
    		else if (c >= 'A' && c <= 'Z') hasUC = true;
    		else if (c >= 'a' && c <= 'z') hasLC = true;
    		else if (c == '-') hasHyphen = true;
    		if (!(hasNum || hasUC || hasLC || hasHyphen)){
    			showError("Username must be Alpha-Numeric only (include a hypen)");
        		return false;
    		}
    	}
    	
    	// Verify max expiry is in a valid range
    	int me = 0;
    	try {
    		// The number is read from the summary, not the text. A summary that does not parse
    		// leaves me at 0, which fails the lower bound. For example, 30 fails and 3600 passes.
    		me = Integer.parseInt(textSubMaxExpiry.getSummary().toString());
    	} catch (Exception ex){}
    	if (me < 60 || me > 3600){
    		showError("Maximum Expiry must be between 60 and 3600");
    		return false;
    	}
    	
    	// Verify RTP Timeout is in a valid range
    	int rt = 0;
    	try {
    		rt = Integer.parseInt(textSubRtpTimeout.getSummary().toString());
    	} catch (Exception ex){}
    	// Same summary parse for the RTP timeout. A parse failure leaves rt at 0 and fails the
    	// lower bound of 1.
    	if (rt < 1 || rt > 3600){
    		showError("RTP Timeout must be between 1 and 3600");
    		return false;
    	}

    	// Verify RTP Hold Timeout is in a valid range
    	rt = 0;
    	try {
    		rt = Integer.parseInt(textSubRtpHoldTimeout.getSummary().toString());
    	} catch (Exception ex){}
    	if (rt < 1 || rt > 3600){
    		showError("RTP Hold Timeout must be between 1 and 3600");
    		return false;
    	}

    	// The parent's validation runs only after every local check has passed.
    	return super.confirmValidity();
    }

    @Override
	public void deleteObject(Preference preference, boolean redraw)
	{
    	// The entry is removed from the sub-account's list, from the map and from the group, in
    	// that order.
    	IPRestriction ipRestriction = preferenceMap.get(preference);
    	SubAccountActivity.stack.peek().ipRestrictions.remove(ipRestriction);
    	preferenceMap.remove(preference);
    	groupIPRestrictions.removePreference(preference);
    	// Only an entry whose notSynchronized is false marks the members as changed. For other
    	// entries the row and object are still removed, but the checkmark is left alone.
    	if (ipRestriction != null && !ipRestriction.notSynchronized){
    		membersChanged = true;
    		showCheckmark();
    	}
	}
}
