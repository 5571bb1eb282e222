/*
 * Decides whether a single CallDetail belongs in the filtered call log. The constructor reads the
 * user's filter choices once from the default shared preferences, converting the chosen call type
 * and account from their displayed descriptions into keys through SystemTypes. isMatch then checks
 * a call against the date range of the base Matcher, the status flags, the call type, the account
 * and the billing setting, and a call must pass every one of them.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class CallListMatcher extends Matcher {
    private boolean answered;
    private boolean noAnswer;
    private boolean busy;
    private boolean failed;
    private boolean recorded;
    private boolean transcription;
    private String typeDesc;
    private String type;
    private String billing;
    private String account;

    /**
     * Every checkbox defaults to true and the call type to "All" when no preference is stored, so
     * a fresh install lets every call through the status, type and account tests.
     */
    public CallListMatcher(Date dateFrom, Date dateTo) {
        super(dateFrom, dateTo);
        answered = false;
        noAnswer = false;
        busy = false;
        failed = false;
        recorded = false;
        transcription = false;
        typeDesc = "";
        type = "";
        billing = "";
        account = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        recorded = prefs.getBoolean("checkCallsRecorded", true);
        transcription = prefs.getBoolean("checkCallsTranscription", true);
        answered = prefs.getBoolean("checkCallsAnswered", true);
        noAnswer = prefs.getBoolean("checkCallsNoAnswer", true);
        busy = prefs.getBoolean("checkCallsBusy", true);
        failed = prefs.getBoolean("checkCallsFailed", true);
        typeDesc = prefs.getString("listCallsType", "All");
        type = SystemTypes.getInstance().callTypes.reverseKey(typeDesc);
        billing = prefs.getString("listCallsBilling", "");
        account = prefs.getString("listCallsAccount", "All Accounts");
        // An account whose name begins with "all " (for example "All Accounts") is kept as text
        // and means no account filter, so only a specific account name is turned into a key.
        if (!account.toLowerCase().startsWith("all "))
            account = SystemTypes.getInstance().callAccounts.reverseKey(account);
    }

    @Override
    public boolean isMatch(CallDetail data) {
        // Each "dis" flag describes the call itself, while the fields of the same name without
        // that prefix hold what the user chose to show.
        boolean disrecorded = data.callRecording;
        boolean distranscript = data.isCallTrans() || data.isVMTrans();
        boolean disanswered = data.disposition.equalsIgnoreCase("ANSWERED");
        boolean disnoanswer = data.disposition.equalsIgnoreCase("NO ANSWER");
        boolean disbusy = data.disposition.equalsIgnoreCase("BUSY");
        boolean disfailed = data.disposition.equalsIgnoreCase("FAILED");

        boolean types;
        if (!type.equalsIgnoreCase("all")) {
            switch (type.toLowerCase()) {
                case "incoming":
                    types = data.isIncomingCall();
                    break;
                case "outgoing":
                    types = data.isOutgoingCall();
                    break;
                case "incoming_usa":
                    types = data.isUSAIn();
                    break;
                case "outgoing_usa":
                    types = data.isUSAOut();
                    break;
                case "incoming_int":
                    types = data.isInternationalIn();
                    break;
                case "outgoing_int":
                    types = data.isInternationalOut();
                    break;
                case "incoming_can":
                    types = data.isCanadaIn();
                    break;
                case "outgoing_can":
                    types = data.isCanadaOut();
                    break;
                case "incoming_tf":
                    types = data.isTollFreeIn();
                    break;
                case "outgoing_tf":
                    types = data.isTollFreeOut();
                    break;
                case "incoming_calleridfilter":
                    types = data.getFilter() != null;
                    break;
                case "incoming_rec":
                    types = data.isRecordingIn();
                    break;
                case "outgoing_rec":
                    types = data.isRecordingOut();
                    break;
                case "all_calltrans":
                    types = data.isCallTrans();
                    break;
                case "all_voicemailtrans":
                    types = data.isVMTrans();
                    break;
                default:
                    types = false;
            }
            // A description beginning with "to: " selects calls to one destination, so the type
            // key is compared exactly with the call's destination, replacing any result from the
            // switch.
            if (typeDesc.toLowerCase().startsWith("to: "))
                types = data.destination.equals(type);
        }
        else types = true;

        boolean accounts;
        if (account.toLowerCase().startsWith("all ")) accounts = true;
        else accounts = data.account.equalsIgnoreCase(account);

        // The value "All Calls" accepts everything and "Free Calls" keeps only calls with a total
        // of exactly 0.0. Any other value, including the empty default, keeps only calls whose
        // total is above zero.
        boolean billings = billing.equalsIgnoreCase("All Calls");
        if (!billings) {
            if (billing.equalsIgnoreCase("Free Calls")) billings = data.total == 0.0;
            else billings = data.total > 0.0;
        }

        boolean match;
        // Status checks are ranked: a recorded call is judged only by the recorded setting, then a
        // transcribed call only by the transcription setting. For example, a recorded ANSWERED
        // call is hidden when recorded is false, even if answered is true.
        if (disrecorded) match = recorded;
        else if (distranscript) match = transcription;
        else {
            // Each enabled disposition can turn match on, so a call passes if its disposition is
            // any one of the selected ones.
            match = answered && disanswered;
            if (noAnswer && disnoanswer) match = true;
            if (busy && disbusy) match = true;
            if (failed && disfailed) match = true;
        }

        return super.isMatch(data) && match && types && accounts && billings;
    }
}
