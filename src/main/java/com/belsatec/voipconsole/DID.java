/*
 * Holds one phone number (DID) record as loaded from a server JSON object and writes edits back as
 * one or more save requests. The JSON constructor fills every field, turning 0/1 integers into
 * booleans and date strings into Date objects with a fallback date. saveToServer sends the main
 * settings and adds separate SMS, reseller connect or disconnect requests only when the matching
 * flags or state changes call for them. The routing methods let a caller find and rewrite any
 * routing target that points at a given value, and compareTo orders records by the list's shared
 * sort setting.
 */
package com.belsatec.voipconsole;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DID extends ObjectBase {
    // Basic
    public PhoneNumber number = null;
    public String description = null;

    // Special Routing
    public String routing = null;
    public String unreachable = null;
    /**
     * The failover targets and routing are compared by plain equals in anyValidRoutingChanges, so
     * they must be non-null before those methods run.
     */
    public String busy = null;
    public String noAnswer = null;
    /**
     * Holds only the mailbox part; routing strings refer to it as "vm:" followed by this value.
     */
    public String voicemail = "";

    // Misc Settings
    public int pop = 0;
    public int ringTime = 0;
    public boolean cnam = false;
    public int e911Status = 0;
    public String callerIdPrefix = null;
    public String note = null;
    public long longID = 0;

    // Billing Info
    public int billingType = 0;
    /**
     * The value the user picked but has not saved yet; saveToServer copies it into billingType
     * before sending.
     */
    public int newBillingType = 0;
    public boolean recordCalls = false;
    public java.util.Date nextBilling = null;
    public java.util.Date orderDate = null;
    public java.util.Date nextResellerBilling = null;

    // SMS Info
    public boolean smsAvailable = false;
    public boolean mmsAvailable = false;
    /**
     * These SMS and SMPP fields are read from the server only when smsAvailable is true, so
     * otherwise they keep these defaults and smsForward stays null.
     */
    public boolean smsEnabled = false;
    public String smsEmail = "";
    public boolean smsEmailEnabled = false;
    public PhoneNumber smsForward = null;
    public boolean smsForwardEnabled = false;
    public String smsURLCallback = "";
    public boolean smsURLCallbackEnabled = false;
    public boolean smsURLCallbackRetry = false;

    public boolean smppEnabled = false;
    public String smppUrl = "";
    public String smppUser = "";
    public String smppPass = "";

    // Digital Reseller Info
    public String resellerAccount = "";
    public double resellerMonthly = 0;
    public double resellerSetUp = 0;
    public double resellerMinuteRate = 0;
    /**
     * Set elsewhere to tell saveToServer that the separate SMS or reseller request must be sent.
     */
    public boolean smsChanged = false;
    public boolean resellerChanged = false;
    /**
     * connectedState is the reseller link as last saved; newConnectedState is the wanted one, and
     * saveToServer compares them to choose between connect and disconnect requests.
     */
    public boolean connectedState = false;
    public boolean newConnectedState = false;

    // Transcription Info
    public String transcriptionLocale = "";
    public boolean transcribe = false;
    public String transcriptionEmail = "";
    public int transcriptionDelay = 0;

    public E911 e911 = null;

    public DID() {
        super();
        init();
    }

    /**
     * Any missing key makes getString throw JSONException, which ends parsing at that point, so
     * the fields after it keep their initial values.
     */
    public DID(JSONObject json) {
        super();
        init();
        try {
            key = json.getString("did");
            number = new PhoneNumber(key);
            name = number.getNumber();
            description = json.getString("description");

            routing = json.getString("routing");
            unreachable = json.getString("failover_unreachable");
            busy = json.getString("failover_busy");
            noAnswer = json.getString("failover_noanswer");
            voicemail = json.getString("voicemail");

            pop = getInt(json, "pop", 0);
            ringTime = getInt(json, "dialtime", 0);
            // getInt supplies 0 when a key can't be read, and any nonzero value counts as true, so
            // "2" turns on CNAM just like "1".
            cnam = getInt(json, "cnam", 0) != 0;
            e911Status = getInt(json, "e911", 0);
            recordCalls = getInt(json, "record_calls", 0) != 0;
            callerIdPrefix = json.getString("callerid_prefix");
            note = json.getString("note");
            if (note == null)
                note = "";

            billingType = getInt(json, "billing_type", 0);
            // Starting both equal means a save sends the loaded billing type unless the user
            // changes newBillingType.
            newBillingType = billingType;
            String nextBilling = json.getString("next_billing");
            String orderDate = json.getString("order_date");
            String nextResellerBilling = json.getString("reseller_next_billing");
            resellerAccount = json.getString("reseller_account");
            resellerMonthly = getDouble(json, "reseller_monthly", 0.0);
            resellerSetUp = getDouble(json, "reseller_setup", 0.0);
            resellerMinuteRate = getDouble(json, "reseller_minute", 0.0);
            transcribe = getInt(json, "transcribe", 0) != 0;
            transcriptionLocale = json.getString("transcription_locale");
            transcriptionEmail = json.getString("transcription_email");
            transcriptionDelay = getInt(json, "transcription_start_delay", 0);

            smsAvailable = getInt(json, "sms_available", 0) != 0;
            mmsAvailable = getInt(json, "mms_available", 0) != 0;
            if (smsAvailable) {
                smsEnabled = getInt(json, "sms_enabled", 0) != 0;
                smsEmail = json.getString("sms_email");
                smsEmailEnabled = getInt(json, "sms_email_enabled", 0) != 0;
                smsForward = new PhoneNumber(json.getString("sms_forward"));
                smsForwardEnabled = getInt(json, "sms_forward_enabled", 0) != 0;
                smsURLCallback = json.getString("sms_url_callback");
                smsURLCallbackEnabled = getInt(json, "sms_url_callback_enabled", 0) != 0;
                smsURLCallbackRetry = getInt(json, "sms_url_callback_retry", 0) != 0;
                smppEnabled = getInt(json, "smpp_enabled", 0) != 0;
                smppUrl = json.getString("smpp_url");
                smppUser = json.getString("smpp_user");
                smppPass = json.getString("smpp_pass");
            }

            try {
                // A non-numeric DID prints the error and leaves longID at 0.
                longID = Long.parseLong(key);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            // An account of "0" means no reseller. It is replaced by a display label and
            // connectedState and newConnectedState stay false.
            if (resellerAccount.equals("0"))
                resellerAccount = "<None>";
            else
                connectedState = newConnectedState = true;

            // A date that does not match the pattern falls back to the default calendar date, so
            // none of the three dates stays null after a failed parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                this.nextBilling = sdf.parse(nextBilling);
            } catch (ParseException e) {
                this.nextBilling = DatePreference.defaultCalendar().getTime();
            }
            try {
                this.nextResellerBilling = sdf.parse(nextResellerBilling);
            } catch (ParseException e) {
                this.nextResellerBilling = DatePreference.defaultCalendar().getTime();
            }
            // "h" is the 1 to 12 hour field, and the pattern has no AM/PM marker.
            sdf = new SimpleDateFormat("yyyy-MM-dd h:mm:ss");
            try {
                this.orderDate = sdf.parse(orderDate);
            } catch (ParseException e) {
                this.orderDate = DatePreference.defaultCalendar().getTime();
            }
            try {
                // This overrides the earlier getInt result: only the exact string "1" turns
                // recording on, and any failure turns it off.
                this.recordCalls = false;
                if (json.getString("record_calls").equals("1"))
                    this.recordCalls = true;
            } catch (Exception e) {
                this.recordCalls = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        elementName = "DID";
        shortForm = "did";
        writeString = "setDIDInfo";
    }

    @Override
    public void saveToServer(ViewActivity activity, boolean showSpinner, RequestTask rt, boolean executeTasks) {
        // A passed-in task means the caller already built the request, so no new main or
        // disconnect request is created.
        if (rt == null) {
            // Moving from connected to not connected first asks for a disconnect request for the
            // DID. The settings then go on a second request, created without the spinner so that
            // only the first one shows it.
            if (connectedState && !newConnectedState) {
                rt = activity.requests.getSaveTask("unconnectDID", showSpinner, null);
                rt.addParam("did", Long.parseLong(key));
                rt = activity.requests.getSaveTask("setDIDInfo", false, null);
            }
            else
                rt = activity.requests.getSaveTask("setDIDInfo", showSpinner, null);
        }
        if (key.length() > 0)
            rt.addParam("did", Long.parseLong(key));
        rt.addParam("routing", routing);
        rt.addParam("failover_unreachable", unreachable);
        rt.addParam("failover_busy", busy);
        rt.addParam("failover_noanswer", noAnswer);
        rt.addParam("voicemail", voicemail);
        rt.addParam("pop", pop);
        rt.addParam("dialtime", ringTime);
        rt.addParam("cnam", Converters.getBoolean(cnam));
        rt.addParam("record_calls", Converters.getBoolean(recordCalls));
        rt.addParam("callerid_prefix", callerIdPrefix);
        rt.addParam("note", note);
        rt.addParam("transcribe", Converters.getBoolean(transcribe));
        rt.addParam("transcription_locale", transcriptionLocale);
        rt.addParam("transcription_email", transcriptionEmail);
        rt.addParam("transcription_start_delay", transcriptionDelay);

        // Pending billing changes are committed locally here, before the request runs, so
        // billingType matches what is sent.
        if (newBillingType != billingType) {
          billingType = newBillingType;
        }
        rt.addParam("billing_type", billingType);
        if (smsChanged) {
            // smsTask is not used again in this method, so it reaches the server only through the
            // requests object that created it.
            RequestTask smsTask = activity.requests.getSaveTask("setSMS", false, null);
            smsTask.addParam("did", Long.parseLong(key));
            smsTask.addParam("enable", Converters.getBoolean(smsEnabled));
            smsTask.addParam("email_enabled", Converters.getBoolean(smsEmailEnabled));
            smsTask.addParam("email_address", smsEmail);
            smsTask.addParam("sms_forward_enable", Converters.getBoolean(smsForwardEnabled));
            smsTask.addParam("sms_forward", smsForward.getRaw());
            smsTask.addParam("url_callback_enable", Converters.getBoolean(smsURLCallbackEnabled));
            smsTask.addParam("url_callback", smsURLCallback);
            smsTask.addParam("url_callback_retry", Converters.getBoolean(smsURLCallbackRetry));
            smsTask.addParam("smpp_enabled", Converters.getBoolean(smppEnabled));
            smsTask.addParam("smpp_url", smppUrl);
            smsTask.addParam("smpp_user", smppUser);
            smsTask.addParam("smpp_pass", smppPass);
        }

        // A connect request is sent when the link goes from off to on, or when the reseller terms
        // changed on a DID that stays connected.
        if ((!connectedState && newConnectedState) || resellerChanged) {
            RequestTask resellerTask = activity.requests.getSaveTask("connectDID", false, null);
            resellerTask.addParam("did", key);
            resellerTask.addParam("account", resellerAccount);
            resellerTask.addParam("monthly", resellerMonthly);
            resellerTask.addParam("setup", resellerSetUp);
            resellerTask.addParam("minute", resellerMinuteRate);
        }
        // Recording the new state here stops a later save from sending the same connect or
        // disconnect again.
        connectedState = newConnectedState;

        // When executeTasks is false the queued requests wait for the caller to run them, which
        // lets several objects be saved in one batch.
        if (executeTasks)
            activity.requests.executeSaveTasks();
    }

    @Override
    public int compareTo(ObjectBase compare) {
        DID compareDID = (DID)compare;
        // The sort order is read from the shared DID collection, so changing it there reorders
        // every comparison. 0 compares raw numbers, 1 compares notes, and any other value compares
        // descriptions, all ignoring case except the numbers.
        int sortOrder = SystemTypes.getInstance().dids.sortOrder;
        switch(sortOrder) {
          case 0:
            return number.getRaw().compareTo(compareDID.number.getRaw());
          case 1:
            return note.compareToIgnoreCase(compareDID.note);
          default:
            return description.compareToIgnoreCase(compareDID.description);
        }
    }

    @Override
    public boolean anyValidRoutingChanges(String value, String compare) {
        // Routings to accounts are never changed
        if (isAccounts(compare))
            return false;
        // Returns true as soon as any routing, busy, unreachable or no-answer target equals value.
        if (routing.equals(value)) {
            return true;
        }
        else if (busy.equals(value)) {
            return true;
        } else if (unreachable.equals(value)) {
            return true;
        } else if (noAnswer.equals(value)) {
            return true;
        } else {
            // A voicemail match needs both sides to be voicemail routes. For example, voicemail
            // "101", value "vm:101" and compare "vm:202" returns true, while compare "sip:5"
            // returns false.
            if (value.equals("vm:" + voicemail) && compare.startsWith("vm:"))
                return true;
        }
        return false;
    }

    @Override
    public void updateRouting(String value, String compare) {
        // Each field is checked on its own, so several fields that point at the same value are all
        // rewritten in one call.
        if (routing.equals(value))
            routing = compare;
        if (busy.equals(value))
            busy = compare;
        if (unreachable.equals(value))
            unreachable = compare;
        if (noAnswer.equals(value))
            noAnswer = compare;

        // For voicemail only the value part that RoutingParts pulls from compare is stored,
        // without its "vm:" prefix. If parsing fails, voicemail is left unchanged.
        if (value.equals("vm:" + voicemail) && compare.startsWith("vm:")) {
            try {
                RoutingParts rp = new RoutingParts(compare);
                voicemail = rp.value;
            }
            catch (Exception e) {}
        }
    }
}
