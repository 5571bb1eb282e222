/*
 * Edits one DID, the entry on top of DIDActivity.stack, as a preference screen inflated from
 * did_preferences, with every preference key extended through did.addExt. onCreate looks up the
 * preferences and wires change and click listeners. Those listeners mark the editor changed and
 * set the DID's smsChanged or resellerChanged flags. onCreate then asks DIDActivity to run
 * prerequisites with this fragment as listener. prerequisitesMet fills summaries, list choices and
 * section visibility from the DID's fields, and setStatus shows or hides the E911 cancel and test
 * entries according to e911Status. E911 status is reloaded from the server after a status click or
 * a cancel, and the E911 editor and the test call return through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.belsatec.voipconsole;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

/**
 * Receives prerequisite completion through PrerequisitesListener, and widens the base
 * EditorFragment change state with the include checkbox in isChanged.
 */
public class DIDEditorFragment
   extends EditorFragment
   implements PrerequisitesListener
{
   /**
    * Preference handles, each resolved in onCreate from a key built by did.addExt; they stay null
    * when onCreate returns early on a restart, and every method below that touches them assumes a
    * normal onCreate has run.
    */
   private ListPreference     listDIDRoutingType        = null;
   private ListPreference     listDIDRouting            = null;
   private ListPreference     listDIDBusyType           = null;
   private ListPreference     listDIDBusy               = null;
   private ListPreference     listDIDNoAnswerType       = null;
   private ListPreference     listDIDNoAnswer           = null;
   private ListPreference     listDIDUnreachableType    = null;
   private ListPreference     listDIDUnreachable        = null;
   private ListPreference     listDIDVoicemail          = null;
   private ListPreference     listDIDRingTime           = null;
   private ListPreference     listDIDPop                = null;
   /**
    * The four E911 entries: status is clicked to reload, info opens the E911 editor, and cancel
    * and test are added to or removed from groupDIDE911 by setStatus.
    */
   private Preference         prefDIDE911Status         = null;
   private Preference         prefDIDE911Info           = null;
   private Preference         prefDIDE911Cancel         = null;
   private Preference         prefDIDE911Test           = null;
   private ListPreference     listDIDRecordCalls        = null;
   private ListPreference     listDIDLookup             = null;
   private EditTextPreference textDIDPrefix             = null;
   private EditTextPreference textDIDName               = null;
   private ListPreference     listDIDBillingType        = null;
   /**
    * groupDIDRouting is passed with each route pair to setNewType and fillRoutePreference;
    * groupDIDSMS and groupDIDE911 lose children in prerequisitesMet and setStatus, and both are
    * removed whole from the screen when SMS is not available.
    */
   private PreferenceGroup    groupDIDRouting           = null;
   private PreferenceGroup    groupDIDSMS               = null;
   private PreferenceGroup    groupDIDE911              = null;
   private CheckBoxPreference checkDIDSMSEnabled        = null;
   private CheckBoxPreference checkDIDEmailEnabled      = null;
   private EditTextPreference textDIDEmail              = null;
   private CheckBoxPreference checkDIDForwardEnabled    = null;
   private EditTextPreference textDIDForward            = null;
   private CheckBoxPreference checkDIDURLEnabled        = null;
   private EditTextPreference textDIDURL                = null;
   private CheckBoxPreference checkDIDRetry             = null;
   private CheckBoxPreference checkDIDInclude           = null;
   private CheckBoxPreference checkDIDSmppEnabled       = null;
   private EditTextPreference textDIDSmppUrl            = null;
   private EditTextPreference textDIDSmppUser           = null;
   private EditTextPreference textDIDSmppPass           = null;
   /**
    * Transcription settings, all handled by the fragment's shared change listener and filled from
    * the DID in prerequisitesMet.
    */
   private CheckBoxPreference checkDidTranscribe        = null;
   private ListPreference     listDidTransLocale        = null;
   private EditTextPreference textDidTransEmail         = null;
   private ListPreference     listSubTransDelay         = null;

   /**
    * Read-only date displays filled in prerequisitesMet, followed by the reseller category and its
    * sub account and cost fields, which are taken off the screen when Values.useResellerAPI is
    * false.
    */
   private Preference           textDIDNextBilling        = null;
   private Preference           textDIDOrderDate          = null;
   private Preference           textDIDResellerNextBilling = null;
   private PreferenceCategory   groupDIDReseller           = null;
   private ListPreference       listDIDSubAccount         = null;
   private EditTextPreference   textDIDMonthly            = null;
   private EditTextPreference   textDIDSetUp              = null;
   private EditTextPreference   textDIDMinuteRate         = null;

   /**
    * Set by the include checkbox listener and never reset here; isChanged ORs it in because that
    * checkbox does not go through setChangedFlag.
    */
   protected boolean           includeChanged              = false;

   /**
    * The DID being edited, taken from the top of DIDActivity.stack in onCreate and again in
    * prerequisitesMet; many listeners write their flags straight onto DIDActivity.stack.peek()
    * rather than through this field.
    */
   protected DID did = null;


   @Override
   public void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);
      // After a forced restart the fragment skips all setup, so every preference field and
      // listener stays unset.
      if(RestarterActivity.restart)
         return;

      did = DIDActivity.stack.peek();

      // Registers the name field with the tester against the system's DID list; the key is the
      // same extended key later used to find textDIDName.
      tester.addNullDuplicateField(SystemTypes.getInstance().dids,DIDActivity.stack.peek(), "Name", did.addExt("textDIDName"), "note");
      // Both flags start false for each editor session; listeners below set them true when SMS or
      // reseller values are edited, and choosing <None> as sub account clears resellerChanged
      // again.
      DIDActivity.stack.peek().smsChanged = false;
      DIDActivity.stack.peek().resellerChanged  = false; 

      // Inflation and addExtensions come before the lookups, and every lookup asks for its key
      // through did.addExt with this same DID.
      addPreferencesFromResource(R.xml.did_preferences);
      addExtensions(did);
      
      checkDIDInclude        = (CheckBoxPreference)findPreference(did.addExt("checkDIDInclude"));

      listDIDRoutingType     = (ListPreference) findPreference(did.addExt("listDIDRoutingType"));
      listDIDRouting         = (ListPreference) findPreference(did.addExt("listDIDRouting"));
      listDIDBusyType        = (ListPreference) findPreference(did.addExt("listDIDBusyType"));
      listDIDBusy            = (ListPreference) findPreference(did.addExt("listDIDBusy"));
      listDIDNoAnswerType    = (ListPreference) findPreference(did.addExt("listDIDNoAnswerType"));
      listDIDNoAnswer        = (ListPreference) findPreference(did.addExt("listDIDNoAnswer"));
      listDIDUnreachableType = (ListPreference) findPreference(did.addExt("listDIDUnreachableType"));
      listDIDUnreachable     = (ListPreference) findPreference(did.addExt("listDIDUnreachable"));
      listDIDVoicemail       = (ListPreference) findPreference(did.addExt("listDIDVoicemail"));
      listDIDRingTime        = (ListPreference) findPreference(did.addExt("listDIDRingTime"));
      listDIDPop             = (ListPreference) findPreference(did.addExt("listDIDPop"));
      groupDIDE911           = (PreferenceGroup)findPreference(did.addExt("groupDIDE911"));
      prefDIDE911Status      = findPreference(did.addExt("listDIDE911"));
      prefDIDE911Info        = findPreference(did.addExt("listDIDE911Info"));
      prefDIDE911Cancel      = findPreference(did.addExt("listDIDE911Cancel"));
      prefDIDE911Test        = findPreference(did.addExt("listDIDE911Test"));
      listDIDRecordCalls     = (ListPreference) findPreference(did.addExt("listDIDRecordCalls"));
      listDIDLookup          = (ListPreference) findPreference(did.addExt("listDIDLookup"));
      textDIDPrefix          = (EditTextPreference)findPreference(did.addExt("textDIDPrefix"));
      textDIDName            = (EditTextPreference)findPreference(did.addExt("textDIDName"));
      listDIDBillingType     = (ListPreference) findPreference(did.addExt("listDIDBillingType"));
      textDIDNextBilling     = findPreference(did.addExt("textDIDNextBilling"));
      textDIDOrderDate       = findPreference(did.addExt("textDIDOrderDate"));
      textDIDResellerNextBilling= findPreference(did.addExt("textDIDResellerNextBilling"));
      groupDIDRouting        = (PreferenceGroup)findPreference(did.addExt("groupDIDRouting"));
      groupDIDSMS            = (PreferenceGroup)findPreference(did.addExt("groupDIDSMS"));
      checkDIDSMSEnabled     = (CheckBoxPreference)findPreference(did.addExt("checkDIDSMSEnabled"));
      checkDIDEmailEnabled   = (CheckBoxPreference)findPreference(did.addExt("checkDIDEmailEnabled"));
      textDIDEmail           = (EditTextPreference)findPreference(did.addExt("textDIDEmail"));
      checkDIDForwardEnabled = (CheckBoxPreference)findPreference(did.addExt("checkDIDForwardEnabled"));
      textDIDForward         = (EditTextPreference)findPreference(did.addExt("textDIDForward"));
      checkDIDURLEnabled     = (CheckBoxPreference)findPreference(did.addExt("checkDIDURLEnabled"));
      textDIDURL             = (EditTextPreference)findPreference(did.addExt("textDIDURL"));
      checkDIDRetry          = (CheckBoxPreference)findPreference(did.addExt("checkDIDRetry"));
      checkDIDSmppEnabled    = (CheckBoxPreference)findPreference(did.addExt("checkDIDSmppEnabled"));
      textDIDSmppUrl         = (EditTextPreference)findPreference(did.addExt("textDIDSmppUrl"));
      textDIDSmppUser        = (EditTextPreference)findPreference(did.addExt("textDIDSmppUser"));
      textDIDSmppPass        = (EditTextPreference)findPreference(did.addExt("textDIDSmppPass"));

      groupDIDReseller       = (PreferenceCategory)findPreference(did.addExt("groupDIDReseller"));
      listDIDSubAccount      = (ListPreference) findPreference(did.addExt("listDIDSubAccount"));
      textDIDMonthly         = (EditTextPreference)findPreference(did.addExt("textDIDMonthly"));
      textDIDSetUp           = (EditTextPreference)findPreference(did.addExt("textDIDSetUp"));
      textDIDMinuteRate      = (EditTextPreference)findPreference(did.addExt("textDIDMinuteRate"));
      checkDidTranscribe     = (CheckBoxPreference)findPreference(did.addExt("checkDidTranscribe"));
      listDidTransLocale     = (ListPreference) findPreference(did.addExt("listDidTransLocale"));
      textDidTransEmail      = (EditTextPreference)findPreference(did.addExt("textDidTransEmail"));
      listSubTransDelay      = (ListPreference) findPreference(did.addExt("listDIDTransDelay"));

      // Without the reseller API the whole reseller category leaves the screen, but its preference
      // objects are still kept and still receive listeners below.
      if(!Values.useResellerAPI)
         getPreferenceScreen().removePreference(groupDIDReseller);
      
      // Each route setting is a pair of a type list and a value list. The value list uses the
      // fragment's shared listener, while the type list has its own listener that hands the pair
      // to setNewType.
      listDIDRouting.setOnPreferenceChangeListener(this);
      listDIDRoutingType.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Picking the type already shown as summary returns false, so the framework keeps
               // the old value and setNewType does not run; any other type goes on to setNewType.
               if(preference.getSummary() != null && preference.getSummary().equals(newValue))
                  return false;
               
               // setNewType receives both lists of the pair, groupDIDRouting, the label and the
               // new type as text; its return value decides whether the new type is stored.
               return setNewType(listDIDRoutingType, listDIDRouting, groupDIDRouting, "Routing", newValue.toString());
            }
         }
      );

      listDIDBusy.setOnPreferenceChangeListener(this);
      listDIDBusyType.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Same rejection of an unchanged type as for routing, here for the busy pair.
               if(preference.getSummary() != null && preference.getSummary().equals(newValue))
                  return false;
               
               return setNewType(listDIDBusyType, listDIDBusy, groupDIDRouting, "Busy", newValue.toString());
            }
         }
      );

      listDIDNoAnswer.setOnPreferenceChangeListener(this);
      listDIDNoAnswerType.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Same rejection of an unchanged type, for the no-answer pair.
               if(preference.getSummary() != null && preference.getSummary().equals(newValue))
                  return false;
               
               return setNewType(listDIDNoAnswerType, listDIDNoAnswer, groupDIDRouting, "No Answer", newValue.toString());
            }
         }
      );

      listDIDUnreachable.setOnPreferenceChangeListener(this);
      listDIDUnreachableType.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Same rejection of an unchanged type, for the unreachable pair.
               if(preference.getSummary() != null && preference.getSummary().equals(newValue))
                  return false;
               
               return setNewType(listDIDUnreachableType, listDIDUnreachable, groupDIDRouting, "Unreachable", newValue.toString());
            }
         }
      );

      prefDIDE911Status.setOnPreferenceClickListener
      (
         new Preference.OnPreferenceClickListener()
         {
            public boolean onPreferenceClick(Preference aPref)
            {
               // The spinner is shown here and again inside refreshE911Status; it is hidden only
               // when that server request ends, on success or failure.
               busy.showSpinner(true);
               refreshE911Status();
               // Returning false leaves the click to default handling after the reload has been
               // started.
               return false;
            }
         }
      );

      prefDIDE911Info.setOnPreferenceClickListener
      (
         new Preference.OnPreferenceClickListener()
         {
            public boolean onPreferenceClick(Preference aPref)
            {
               // did.e911 is cleared before the editor opens; request code 1343 is what
               // onActivityResult checks to redraw the status on return.
               did.e911 = null;
               
               Intent in = new Intent(getActivity(), E911EditorActivity.class);
               startActivityForResult(in, 1343);
               
               OS.enterAnimation(getActivity());
               return true;
            }
         }
      );

      prefDIDE911Cancel.setOnPreferenceClickListener
      (
         new Preference.OnPreferenceClickListener()
         {
            public boolean onPreferenceClick(Preference aPref)
            {
               // Asks for confirmation with a layout holding an editAgree text field; both button
               // handlers are set below so the dialog can hide the keyboard before dismissing.
               final AlertDialog dialog = 
                  Alerts.question
                  (
                     "", "Delete E911?",
                     activity,
                     R.layout.popup_delete_e911, 
                     true, "Yes", null, "No", null, "", null
                  );

               final TextView editAgree = (TextView) dialog.findViewById(R.id.editAgree);
                  
               // The keyboard opens for the agreement field, and each of the two button handlers
               // closes it again.
               OS.showKeyboard(true);
               
               dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener
               (
                  new View.OnClickListener()
                  {
                     public void onClick(View view)
                     {
                        OS.hideKeyboard(dialog.findViewById(R.id.editAgree));
                        dialog.dismiss();

                        // The match is exact and case-sensitive with no trimming: "AGREE"
                        // proceeds, while "agree" or "AGREE " with a trailing space gets the error
                        // alert and nothing is sent.
                        if(editAgree.getText().toString().equals("AGREE"))
                        {
                           busy.showSpinner(true);
                           
                           // Sends the E911 request for this DID while the spinner runs.
                           new E911(did).requestFull
                           (
                              new CollectionListener()
                              {
                                 @Override
                                 public void requestSucceeded(CollectionBase collection)
                                 {
                                    busy.showSpinner(false);
                                    displayMessage("Cancel E911", "E911 Registration Successfully Cancelled");
                                    // The status is set to 0 before refreshE911Status, so cancel
                                    // and test disappear even if the reload fails or does not find
                                    // the DID.
                                    did.e911Status = 0;
                                    setStatus();
                                    refreshE911Status();
                                 }

                                 @Override
                                 public void requestFailed(CollectionBase collection, String message, String requestString)
                                 {
                                    busy.showSpinner(false);
                                    // Underscores in the error message become spaces and the words
                                    // are capitalized. A message starting "did_" then begins with
                                    // "Did ", and those four characters are dropped before
                                    // display.
                                    String msg  = ValueCollection.getUpperWords(message.replaceAll("_", " "));
                                    
                                    if(msg.startsWith("Did "))
                                       msg = msg.substring(4);
                                    
                                    displayMessage("Cancel E911", msg);
                                 }
                              }
                           );
                        }
                        else
                           Alerts.ok("You failed to type the word AGREE as directed.", "Cancel not Performed", activity);
                     }
                  }
               );

               dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener
               (
                  new View.OnClickListener()
                  {
                     public void onClick(View view)
                     {
                        OS.hideKeyboard(dialog.findViewById(R.id.editAgree));
                        dialog.dismiss();
                     }
                  }
               );
               return true;
            }
         }
      );

      prefDIDE911Test.setOnPreferenceClickListener
      (
         new Preference.OnPreferenceClickListener()
         {
            public boolean onPreferenceClick(Preference aPref)
            {
               // Dialing needs CALL_PHONE; when it is missing, the request uses code 4, and the
               // call is placed later from onRequestPermissionsResult only if the permission is
               // granted.
               if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
               {
                  ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CALL_PHONE}, 4);
               }
               else
                  callE911Test();

               return true;
            }
         }
      );


      listDIDUnreachable.setOnPreferenceChangeListener(this);
      // The remaining plain settings all go through the fragment's shared change listener.
      listDIDVoicemail.setOnPreferenceChangeListener(this);
      listDIDRingTime.setOnPreferenceChangeListener(this);
      listDIDPop.setOnPreferenceChangeListener(this);
      listDIDRecordCalls.setOnPreferenceChangeListener(this);
      listDIDLookup.setOnPreferenceChangeListener(this);
      textDIDPrefix.setOnPreferenceChangeListener(this);
      textDIDName.setOnPreferenceChangeListener(this);
      checkDidTranscribe.setOnPreferenceChangeListener(this);
      listDidTransLocale.setOnPreferenceChangeListener(this);
      textDidTransEmail.setOnPreferenceChangeListener(this);
      listSubTransDelay.setOnPreferenceChangeListener(this);

      listDIDSubAccount.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
            	// The sub account summary shows the raw choice. Choosing <None>, in any letter
            	// case, disables the three cost fields and clears resellerChanged; any other
            	// choice enables them and leaves resellerChanged as it was, so it turns true only
            	// after a cost field is edited.
            	preference.setSummary(newValue.toString());
            	boolean subNone = newValue.toString().equalsIgnoreCase("<None>");
            	  
            	textDIDMonthly.setEnabled(!subNone);
         		textDIDSetUp.setEnabled(!subNone);
         		textDIDMinuteRate.setEnabled(!subNone);

         		setChangedState(true);
         		if(subNone)
         		   DIDActivity.stack.peek().resellerChanged  = false;
            	
            	return true;
            }
         }
      );

      textDIDMonthly.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Text that does not parse as a double is shown as 0 in the summary, yet the
               // listener still returns true, so the typed text is stored as entered. Example:
               // "4.5" shows 4.5 through the dollar format, while "abc" shows 0.
               double cost = 0.0D;
               
               try { cost = Double.parseDouble(newValue.toString()); }
               catch (NumberFormatException nfe) { }
               preference.setSummary(Msg.formatDollarsWithBlank("$%0", cost));
               setChangedState(true);
               DIDActivity.stack.peek().resellerChanged  = true;
               return true;
            }
         }
      );

      textDIDSetUp.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Same parsing and zero fallback as the monthly cost field.
               double cost = 0.0D;
               
               try { cost = Double.parseDouble(newValue.toString()); }
               catch (NumberFormatException nfe) { }
               preference.setSummary(Msg.formatDollarsWithBlank("$%0", cost));
               setChangedState(true);
               DIDActivity.stack.peek().resellerChanged  = true;
               return true;
            }
         }
      );

      textDIDMinuteRate.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Same parsing and zero fallback as the monthly cost field.
               double cost = 0.0D;
               
               try { cost = Double.parseDouble(newValue.toString()); }
               catch (NumberFormatException nfe) { }
               preference.setSummary(Msg.formatDollarsWithBlank("$%0", cost));
               setChangedState(true);
               DIDActivity.stack.peek().resellerChanged  = true;
               return true;
            }
         }
      );
      
      listDIDBillingType.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // The alert shows the plain warning text, after which the warning field holds that
               // text with a "Remember: " prefix.
               setChangedFlag(preference, newValue.toString());
               warning = "You can only change your Billing Type ONCE PER BILLING CYCLE. After you save this change you will have to wait until the end of your current billing cycle to change it back.";

               Alerts.ok(warning, "Caution", getActivity());
               warning = "Remember: " + warning;
               return true;
            }
         }
      );

      checkDIDSMSEnabled.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // Every SMS setting listener ends by setting smsChanged on the DID at the top of
               // the stack.
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      checkDIDEmailEnabled.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // The enable checkboxes also pass groupDIDSMS and their matching text field, the
               // same field that prerequisitesMet removes from that group while the option is off.
               setChangedFlag(preference, newValue.toString(), groupDIDSMS, textDIDEmail);
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      textDIDEmail.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );
      
      checkDIDForwardEnabled.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString(), groupDIDSMS, textDIDForward);
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      textDIDForward.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // The forward number goes through the phone variant of the change flag, matching
               // getPhoneSummary, which formats its summary in prerequisitesMet.
               setChangedFlagPhone(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );
      
      checkDIDURLEnabled.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString(), groupDIDSMS, textDIDURL);
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      textDIDURL.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      checkDIDRetry.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      checkDIDInclude.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // The include choice does not mark the editor through setChangedFlag; it sets
               // includeChanged, which isChanged reads, and shows the checkmark directly.
               includeChanged = true;
               showCheckmark();
               return true;
            }
         }
      );

      checkDIDSmppEnabled.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               // One checkbox drives three fields: the URL and user calls go through the suppress
               // variant with true, the password call uses plain setChangedFlag, and the list then
               // scrolls to the password field.
               setChangedFlagSuppress(preference, newValue.toString(), groupDIDSMS, textDIDSmppUrl, true);
               setChangedFlagSuppress(preference, newValue.toString(), groupDIDSMS, textDIDSmppUser, true);
               setChangedFlag(preference, newValue.toString(), groupDIDSMS, textDIDSmppPass);

               scrollToPreference(textDIDSmppPass);
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      textDIDSmppUrl.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      textDIDSmppUser.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      textDIDSmppPass.setOnPreferenceChangeListener
      (
         new Preference.OnPreferenceChangeListener()
         {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
               setChangedFlag(preference, newValue.toString());
               DIDActivity.stack.peek().smsChanged = true;
               return true;
            }
         }
      );

      disableWriteIfNeeded(11);

      // Only administrators see the include checkbox; the object remains, and prerequisitesMet
      // still sets its enabled and checked state.
      if(!SystemTypes.getInstance().rights.administrator)
         this.getPreferenceScreen().removePreference(checkDIDInclude);

      // Prerequisites run only on a fresh create; when the fragment is rebuilt from a saved bundle
      // this call is skipped, so prerequisitesMet is not triggered from here.
      if (bundle == null)
      {
         DIDActivity.executePrerequisites(this, false);
         busy.showSpinner(false);
      }
   }

   /**
    * Reloads the full DID list from the server and copies only e911Status from the entry whose
    * longID matches the edited DID, then redraws through setStatus. If the DID is missing from the
    * list, or the request fails, the status stays as it was; both paths hide the spinner.
    */
   private void refreshE911Status()
   {
      busy.showSpinner(true);
   
      new DIDCollection().requestFull
      (
         new CollectionListener()
         {
            @Override
            public void requestSucceeded(CollectionBase collection)
            {
               DID reloadedDID = ((DIDCollection)collection).getByLongID(did.longID);
               
               if(reloadedDID != null)
               {
                  did.e911Status = reloadedDID.e911Status;
                  setStatus();
               }
               busy.showSpinner(false);
            }

            @Override
            public void requestFailed(CollectionBase collection, String message, String requestString)
            {
               busy.showSpinner(false);
            }
         }
      );
   }
   
   /**
    * Starts a direct call to the fixed number in the URI. It needs CALL_PHONE, so it is reached
    * only after the check in the test listener or after a grant in onRequestPermissionsResult.
    */
   private void callE911Test()
   {
      Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1-555-555-0911"));
      startActivity(in);
      
      OS.enterAnimation(activity);
   }
   
   /**
    * Handles only request code 4 from the E911 test. The grant is read from the first result
    * alone, and an empty result array, as Android returns when the request is interrupted, counts
    * as denied and shows the alert.
    */
   public void onRequestPermissionsResult(int requestCode, String permissions[],   int[] grantResults)
   {
      switch (requestCode) 
      {
         case 4: 
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              callE911Test();
         else
            Alerts.ok("Without this permission, the app cannot make calls your device.", "Make Phone Call", activity);
         return;
      }
   }
   
   /**
    * Code 1343 marks a return from the E911 editor, and the E911 entries are redrawn from
    * did.e911Status; every code is still passed on to the base class.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent resultData)
   {
      if(requestCode == 1343)
         setStatus();
      super.onActivityResult(requestCode, resultCode, resultData);
   }

   public void prerequisitesMet(boolean success)
   {
      // The DID is read from the stack again, so the summaries below reflect whatever entry is on
      // top when the prerequisites finish.
      did = DIDActivity.stack.peek();

      textDIDPrefix.setSummary(withNone(did.callerIdPrefix));
      // The name summary shows did.note, the same field named in the tester registration in
      // onCreate.
      textDIDName.setSummary(did.note);
      
      // Dates are optional: a null date leaves the summary as the layout set it.
      if(did.nextBilling != null)
         textDIDNextBilling.setSummary(Converters.convertDateToString("dd-MMM-yyyy", did.nextBilling));
   
      if(did.orderDate != null)
         textDIDOrderDate.setSummary(Converters.convertDateToString("dd-MMM-yyyy' at 'H:mm:ss", did.orderDate));

      if(did.nextResellerBilling != null)
      {
         // Date.getYear counts from 1900, so a negative value means a date before 1900, which is
         // shown as <Not Set> instead of a formatted date.
         if(did.nextResellerBilling.getYear() < 0)
            textDIDResellerNextBilling.setSummary("<Not Set>");
         else
            textDIDResellerNextBilling.setSummary(Converters.convertDateToString("dd-MMM-yyyy", did.nextResellerBilling));
      }
      
      
      // SMS summaries are filled only when SMS is available. Each option that is off then has its
      // text field removed from groupDIDSMS, and the SMPP option removes all three of its fields.
      if(did.smsAvailable)
      {
         textDIDEmail.setSummary(did.smsEmail);
         textDIDForward.setSummary(getPhoneSummary(did.smsForward));
         textDIDURL.setSummary(did.smsURLCallback);
         textDIDSmppUrl.setSummary(did.smppUrl);
         textDIDSmppUser.setSummary(did.smppUser);
         textDIDSmppPass.setSummary(did.smppPass);
         
         if(!did.smsEmailEnabled)
            groupDIDSMS.removePreference(textDIDEmail);
         
         if(!did.smsForwardEnabled)
            groupDIDSMS.removePreference(textDIDForward);
         
         if(!did.smsURLCallbackEnabled)
            groupDIDSMS.removePreference(textDIDURL);

         if(!did.smppEnabled)
         {
            groupDIDSMS.removePreference(textDIDSmppUrl);
            groupDIDSMS.removePreference(textDIDSmppUser);
            groupDIDSMS.removePreference(textDIDSmppPass);
         }
      }
      
      
      if(Values.useResellerAPI)
      {
         textDIDMonthly.setSummary(Msg.formatDollars("$%0", did.resellerMonthly));
         textDIDSetUp.setSummary(Msg.formatDollars("$%0", did.resellerSetUp));
         textDIDMinuteRate.setSummary(Msg.formatDollars("$%0", did.resellerMinuteRate));

         // With sub account <None>, compared ignoring case as the sub account listener does, the
         // three cost fields start disabled.
         if(did.resellerAccount.equalsIgnoreCase("<None>"))
         {
            textDIDMonthly.setEnabled(false);
            textDIDSetUp.setEnabled(false);
            textDIDMinuteRate.setEnabled(false);
         }   
      }    

      // Ring time choices span 1 to 60, with the DID's current value selected.
      fillRingTimes(listDIDRingTime, did.ringTime, 1, 60);

      // Only the main routing pair passes extra flags and an added "-<None>" entry; busy, no
      // answer and unreachable use the short form.
      SystemTypes.getInstance().types.fillRoutePreference(this,listDIDRoutingType, listDIDRouting, groupDIDRouting, "Routing",
                                                          did.routing, true, false, true, new String[] {"-<None>"});
      SystemTypes.getInstance().types.fillRoutePreference(this, listDIDBusyType, listDIDBusy, groupDIDRouting, "Busy", 
                                                          did.busy);
      SystemTypes.getInstance().types.fillRoutePreference(this, listDIDNoAnswerType, listDIDNoAnswer, groupDIDRouting, "No Answer", 
                                                          did.noAnswer);
      SystemTypes.getInstance().types.fillRoutePreference(this, listDIDUnreachableType, listDIDUnreachable, groupDIDRouting, 
                                                          "Unreachable", did.unreachable);
      // Voicemail, POP server, locale, billing type and sub account lists are filled from the
      // shared SystemTypes collections, each with the DID's current value.
      SystemTypes.getInstance().voicemails.fillPreference(listDIDVoicemail, did.voicemail, new String[0]);
      SystemTypes.getInstance().servers.fillPreference(listDIDPop, did.pop, new String[0]);
      fillBooleanPreference(listDIDRecordCalls, did.recordCalls);
      fillBooleanPreference(listDIDLookup, did.cnam);
      
      SystemTypes.getInstance().locales.fillPreference(listDidTransLocale, did.transcriptionLocale, new String[0]);
      SystemTypes.getInstance().ratePlans.fillPreference(listDIDBillingType, did.billingType, new String[0]);
      SystemTypes.getInstance().callAccounts.fillPreferenceConnectable(listDIDSubAccount, did.resellerAccount);
      
      // Transcription delay choices run from 0 to 60 in steps of 5, labelled in seconds.
      fillNumberPreferenceWithIncrement(listSubTransDelay, "second",  did.transcriptionDelay, 0, 60, 5);
      
      checkDidTranscribe.setEnabled(true);
      checkDidTranscribe.setChecked(did.transcribe);

      textDidTransEmail.setSummary(did.transcriptionEmail);
      
      // Without SMS, both the SMS and the E911 categories are removed; setStatus below still adds
      // and removes children of groupDIDE911 while it is off screen.
      if(!did.smsAvailable)
      {
         getPreferenceScreen().removePreference(groupDIDSMS);
         getPreferenceScreen().removePreference(groupDIDE911);
      }

      // When Values.vrr equals Values.ver, the include checkbox is editable and shows whether
      // includes lists this DID; otherwise it is forced checked and locked.
      if(Values.vrr.equals(Values.ver))
      {
         checkDIDInclude.setEnabled(true);
         boolean included = SystemTypes.getInstance().includes.isIncluded(did);
         checkDIDInclude.setChecked(included);
      }
      else
      {
         checkDIDInclude.setChecked(true);
         checkDIDInclude.setEnabled(false);
      }
      
      // Runs last so the E911 entries match the status just loaded.
      setStatus();
   }


   /**
    * Maps did.e911Status to a summary and decides which of cancel and test sit in groupDIDE911: 1
    * and 3 show both, 2 shows cancel only, 0 hides both, and any other value shows cancel and
    * displays the number, such as "Unknown = 7".
    */
   public void setStatus()
   {
      switch(did.e911Status)
      {
         default:
            prefDIDE911Status.setSummary("Unknown = " + did.e911Status);
            groupDIDE911.addPreference(prefDIDE911Cancel);
            groupDIDE911.removePreference(prefDIDE911Test);
            break;
            
         case 0:
            prefDIDE911Status.setSummary("Disabled");
            groupDIDE911.removePreference(prefDIDE911Cancel);
            groupDIDE911.removePreference(prefDIDE911Test);
            break;
            
         case 1:
            prefDIDE911Status.setSummary("Enabled");
            groupDIDE911.addPreference(prefDIDE911Cancel);
            groupDIDE911.addPreference(prefDIDE911Test);
            break;
            
         case 2:
            prefDIDE911Status.setSummary("Disabled, but Provisioning being processed");
            groupDIDE911.addPreference(prefDIDE911Cancel);
            groupDIDE911.removePreference(prefDIDE911Test);
            break;
            
         case 3:
            prefDIDE911Status.setSummary("Enable, but Update being processed");
            groupDIDE911.addPreference(prefDIDE911Cancel);
            groupDIDE911.addPreference(prefDIDE911Test);
            break;
      }
   }

   /**
    * Adds the include checkbox to the base change state, since its listener sets includeChanged
    * instead of a changed flag.
    */
   @Override
   public boolean isChanged()
   {
      return(super.isChanged() || includeChanged);
   }
}
