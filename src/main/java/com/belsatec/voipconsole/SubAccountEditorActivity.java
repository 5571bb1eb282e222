/*
 * Edits the sub account on top of SubAccountActivity.stack through a preference-backed editor
 * fragment. writePreferences copies the account's fields into preference keys built by addExt, and
 * readPreferences copies them back, turning list labels into IDs or keys through SystemTypes
 * lookups. Each override peeks the stack again, so the top must stay the same account while the
 * editor is open. initHomeState and initInclude are set only in writePreferences, so the change
 * checks in readPreferences and onCustomExit depend on it having run first.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SubAccountEditorActivity extends EditorActivity
{
    /**
     * Home-screen and include flags as they stood when the preferences were written; later
     * checkbox values are compared against these to detect a change.
     */
    private boolean initHomeState = false;
    private boolean initInclude   = false;
    /**
     * Cleared when the launching intent carries a noToast extra, which suppresses the success
     * toast in onCustomExit.
     */
    private boolean useToast      = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // restart comes from the base class; when it is set, none of the setup below runs.
        if(restart == true) return;
        setTitle("Edit Sub Account");
        typeName = "Sub Account";
        // The account being edited is whatever is on top of the stack; it is peeked again in each
        // override rather than kept in a field.
        SubAccount peek = SubAccountActivity.stack.peek();
        typeID   = peek.id;
        createFragment(new SubAccountEditorFragment());
        if(getIntent().hasExtra("noToast") == true) useToast = false;
    }
    
    @Override
    protected void writePreferences(SharedPreferences.Editor editor)
    {
        SubAccount sa = SubAccountActivity.stack.peek();
        // Every key goes through sa.addExt, and readPreferences must build keys with the same
        // addExt calls to find the values again.
        editor.putString(sa.addExt("textSubName"), sa.description);
        editor.putString(sa.addExt("textSubUsername"), sa.username);
        editor.putString(sa.addExt("textSubPassword"), sa.password);
        editor.putString(sa.addExt("textSubIP"), sa.ip);
        editor.putString(sa.addExt("textSubCallerID"), sa.callerID.getNumber());
        editor.putString(sa.addExt("textSubDialTime"), Integer.toString(sa.dialtime));
        // When the internal caller ID is disabled the field is written empty, so the editor shows
        // nothing even if a value is stored.
        if(sa.enableInternalCallerID) editor.putString(sa.addExt("textSubIntCID"), sa.internalCallerID);
        else editor.putString(sa.addExt("textSubIntCID"), "");
        // A negative extension means none; readPreferences maps an empty string back to -1, so -1
        // is written as empty and read back as -1.
        if(sa.extension < 0) editor.putString(sa.addExt("textSubExtension"), "");
        else editor.putString(sa.addExt("textSubExtension"), sa.extensionStr);
        editor.putString(sa.addExt("textSubMaxExpiry"), Integer.toString(sa.maxExpiry));
        editor.putString(sa.addExt("textSubRtpTimeout"), Integer.toString(sa.rtpTimeout));
        editor.putString(sa.addExt("textSubRtpHoldTimeout"), Integer.toString(sa.rtpHoldTimeout));
        editor.putString(sa.addExt("textSubIPRestriction"), sa.ipRestriction);
        editor.putString(sa.addExt("textSubTransEmail"), sa.transcriptionEmail);
        
        // Taken from the extras collection rather than sa.showOnHomeScreen, so the checkbox shows
        // the persisted home-screen setting.
        initHomeState = SystemTypes.getInstance().accountExtras.getShowOnHome(sa.name);
        editor.putBoolean(sa.addExt("checkSubHomeScreen"), initHomeState);
        
        initInclude = SystemTypes.getInstance().includes.isIncluded(sa);
        editor.putBoolean(sa.addExt("checkSubInclude"), initInclude);
    }
    
    @Override
    protected void readPreferences(SharedPreferences prefs)
    {
        // Rebuilds the editable fields from stored values; list preferences hold display labels,
        // which reverse and reverseKey turn back into IDs or keys.
        SubAccount sa = SubAccountActivity.stack.peek();
        sa.description      = prefs.getString(sa.addExt("textSubName"), "");
        sa.username         = prefs.getString(sa.addExt("textSubUsername"), "");
        sa.authType         = SystemTypes.getInstance().authTypes.reverse(prefs.getString(sa.addExt("listSubAuthType"), ""));
        // auth type 1 uses a password, auth type 2 a sending IP
        if(sa.authType==1) sa.password = prefs.getString(sa.addExt("textSubPassword"), "");
        else sa.password = "";
        // Only one credential survives: changing the auth type clears the other field.
        if(sa.authType==2) sa.ip = prefs.getString(sa.addExt("textSubIP"), "");
        else sa.ip = "";
        sa.protocol         = SystemTypes.getInstance().protocols.reverse(prefs.getString(sa.addExt("listSubProtocol"), ""));
        sa.deviceType         = SystemTypes.getInstance().deviceTypes.reverse(prefs.getString(sa.addExt("listSubDevice"), ""));
        sa.callerID         = new PhoneNumber(prefs.getString(sa.addExt("textSubCallerID"), ""));
        sa.canadaRouting    = SystemTypes.getInstance().routes.reverse(prefs.getString(sa.addExt("listSubCanadaRouting"), ""));
        sa.internationalRoute = SystemTypes.getInstance().routes.reverse(prefs.getString(sa.addExt("listSubIntlRoute"), ""));
        String ls                = prefs.getString(sa.addExt("listSubAllowIntl"), "0");
        // lockInternational is true only when the selected label's key is exactly "1".
        sa.lockInternational    = SystemTypes.getInstance().lockInt.reverseKey(ls).equals("1");
        sa.language            = SystemTypes.getInstance().languages.reverseKey(prefs.getString(sa.addExt("listSubLanguage"), "English"));
        sa.musicOnHold        = SystemTypes.getInstance().musicOnHold.reverseKey(prefs.getString(sa.addExt("listSubMusicOnHold"), ""));
        int    voicemailID        = SystemTypes.getInstance().voicemails.reverse(prefs.getString(sa.addExt("listSubVoicemail"), ""));
        Voicemail v  = (Voicemail)SystemTypes.getInstance().voicemails.getObjectByID(voicemailID);
        // A label that matches no voicemail stores "0"; otherwise the voicemail's fullID is
        // stored.
        if(v == null) sa.voicemail = "0";
        else sa.voicemail = v.fullID;
        sa.dialtime            = parseTimeList(prefs.getString(sa.addExt("listSubDialTime"), "1"));
        sa.allowedCodecs    = Converters.getAllOptions(prefs, sa.addExt("listSubAllowedCodecs"), ";", 
                SystemTypes.getInstance().codecs);
        sa.dtmfMode            = SystemTypes.getInstance().dtmfModes.reverseKey(prefs.getString(sa.addExt("listSubDTMF"), ""));
        sa.nat                = SystemTypes.getInstance().nat.reverseKey(prefs.getString(sa.addExt("listSubNAT"), ""));
        // These Yes/No lists become booleans; anything but exactly "Yes", including the "No"
        // default for a missing key, gives false.
        sa.sipTraffic        = prefs.getString(sa.addExt("listSipTraffic"), "No").equals("Yes");
        sa.recordCalls        = prefs.getString(sa.addExt("listSubRecordCalls"), "No").equals("Yes");
        sa.allow225          = prefs.getString(sa.addExt("listSubAllow225"), "No").equals("Yes");
        sa.extensionStr     = prefs.getString(sa.addExt("textSubExtension"), "");
        // An empty extension maps to -1; any other text must be an integer, or parseInt throws
        // NumberFormatException.
        if(sa.extensionStr.length() == 0) sa.extension = -1;
        else sa.extension = Integer.parseInt(sa.extensionStr);
        // These keys must be present: the empty default string would make parseInt throw
        // NumberFormatException.
        sa.maxExpiry        = Integer.parseInt(prefs.getString(sa.addExt("textSubMaxExpiry"), ""));
        sa.rtpTimeout        = Integer.parseInt(prefs.getString(sa.addExt("textSubRtpTimeout"), ""));
        sa.rtpHoldTimeout    = Integer.parseInt(prefs.getString(sa.addExt("textSubRtpHoldTimeout"), ""));
        sa.enableIpRestriction = prefs.getBoolean(sa.addExt("checkSubEnableIPRestriction"), false);
        sa.ipRestriction    = prefs.getString(sa.addExt("textSubIPRestriction"), "");
        sa.showOnHomeScreen    = prefs.getBoolean(sa.addExt("checkSubHomeScreen"), false);
        sa.transcribe         = prefs.getBoolean(sa.addExt("checkSubTranscribe"), false);
        sa.transcriptionLocale = SystemTypes.getInstance().locales.reverseKey(prefs.getString(sa.addExt("listSubTransLocale"), "English"));
        sa.transcriptionEmail = prefs.getString(sa.addExt("textSubTransEmail"), "");
        sa.transcriptionDelay = parseTimeList(prefs.getString(sa.addExt("listSubTransDelay"), "0"));
        sa.enablePopRestriction = prefs.getBoolean(sa.addExt("checkSubEnablePOPRestriction"), false);
        sa.popRestriction    = Converters.getAllOptions(prefs, sa.addExt("listSubPOPRestriction"), ",", 
                SystemTypes.getInstance().servers);
        sa.parkingLot         = SystemTypes.getInstance().parkings.reverse(prefs.getString(sa.addExt("listSubParkingLot"), ""));
        sa.enableInternalCallerID = prefs.getBoolean(sa.addExt("checkSubEnableCID"), false);
        sa.internalCallerID    = prefs.getString(sa.addExt("textSubIntCID"), "");
        
        // On a change the extras are updated and the main screen redrawn here; saving the extras
        // to storage happens in onCustomExit.
        if(sa.showOnHomeScreen != initHomeState)
        {
            SystemTypes.getInstance().accountExtras.setShowOnHome(sa.name, sa.showOnHomeScreen);
            MainActivity.getInstance().redrawMainScreen(true);
        }
        // Reseller fields are read only when the reseller API is enabled; otherwise they keep
        // their previous values.
        if(Values.useResellerAPI == true)
        {
            int id  = 0;
            Client c = SystemTypes.getInstance().clients.getByFullName(prefs.getString(sa.addExt("listSubClient"), ""));
            // A client label that matches no client leaves resellerClient at 0.
            if(c!= null) id  = c.id;
            sa.resellerClient    = id;
            sa.resellerPackage    = SystemTypes.getInstance().packages.reverse(prefs.getString(sa.addExt("listSubPackage"), ""));
            sa.resellerNextBilling = Converters.getDateFromString(prefs.getString(sa.addExt("dateSubNextBilling"), "01-Jan-1970"));
        }
    }
    
    /**
     * Applies the home-screen and include checkboxes when the editor exits, then returns false if
     * the fragment reports changes and true otherwise.
     */
    @Override
    protected boolean onCustomExit()
    {
        SubAccount sa     = SubAccountActivity.stack.peek();
        SharedPreferences prefs    = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // compare the home screen setting against the original state
        boolean changedHome = false;
        // Read from the default SharedPreferences, the same store the editor fields use, so this
        // is the checkbox's current value.
        boolean currentHomeState   = prefs.getBoolean(sa.addExt("checkSubHomeScreen"), false);
        if(currentHomeState != initHomeState) 
        {
            // set the setting
            SystemTypes.getInstance().accountExtras.setShowOnHome(sa.name, currentHomeState);
            // Saved straight away, unlike the in-memory update made in readPreferences.
            SystemTypes.getInstance().accountExtras.save();
            changedHome = true;
        }
        
        // compare the include setting against the original state
        boolean currentIncludeState  = prefs.getBoolean(sa.addExt("checkSubInclude"), true);
        // An include change refreshes the sub account list and the main screen; the else branch
        // covers a home-only change, so the main screen is redrawn once at most.
        if(currentIncludeState != initInclude)
        {
            // set the setting
            SystemTypes.getInstance().includes.set(sa, currentIncludeState);
            ((SubAccountActivity)SubAccountActivity.getInstance()).fillList();
            MainActivity.getInstance().redrawMainScreen(true);
        }
        else if(changedHome == true)
        {
            // redraw the main screen
            MainActivity.getInstance().redrawMainScreen(true);
        }
        
        if(fragment.isChanged()) return false;
        else
        {
            // The toast shows only on the true path, when the noToast extra was absent and the
            // home-screen state differs from the starting one.
            if(useToast == true && currentHomeState != initHomeState)
                MainActivity.getInstance().showToast("Successfully Changed Home Screen Visibility");
            return true;
        }
    }
}
