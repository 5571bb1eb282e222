/*
 * Holds one sub account's settings: it fills them from a server JSON object, sends them back as
 * request parameters, and orders and labels accounts for display. The JSON constructor sets
 * defaults first, then reads each field, normalises the IP restriction list, parses the next
 * billing date and extension, and links any registration status with the same id to this object.
 * IP restrictions are kept in two lists: originalIPRestrictions holds the saved set and
 * ipRestrictions an editable copy. resetValues() copies the saved set into the editable list, and
 * buildChoices() copies the editable list back while building the parameter string. saveToServer()
 * picks create or set, and sendSubAccount() adds the parameters and moves the account between
 * reseller clients when its client changed. updateRouting() and anyValidRoutingChanges() rewrite
 * parking lot, voicemail, client or package references.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class SubAccount extends ObjectBase {
    public String username;
    public int protocol;
    public String description;
    public int authType;
    public String password;
    public String ip;
    public int deviceType;
    public PhoneNumber callerID;
    public int canadaRouting;
    public boolean lockInternational;
    public boolean recordCalls;
    public int internationalRoute;
    public String language;
    public String musicOnHold;
    public String allowedCodecs;
    public String dtmfMode;
    public String nat;
    public boolean sipTraffic;
    /**
     * -1 means no extension; sendSubAccount() then sends an empty internal_extension instead of
     * extensionStr.
     */
    public int extension;
    /**
     * Text form of the extension; compareTo() sorts by it and getDisplayName() shows it in mode 4.
     */
    public String extensionStr;
    public String voicemail;
    public int dialtime;
    public int resellerClient;
    /**
     * Client read at load time; sendSubAccount() compares it with resellerClient to decide whether
     * the ClientSubAccount entry must move to another client.
     */
    public int originalResellerClient;
    public int resellerPackage;
    public Date resellerNextBilling;
    /**
     * One-shot flag: sendSubAccount() sends reseller_chargesetup=1 once and then clears it.
     */
    public boolean resellerChargeSetUp;
    public boolean showOnHomeScreen;
    public int maxExpiry;
    public int rtpTimeout;
    public int rtpHoldTimeout;
    public boolean enableIpRestriction;
    public String ipRestriction;
    public String popRestriction;
    public int parkingLot;
    /**
     * Last saved restrictions, sorted when built from JSON; only resetValues() reads them, and
     * only buildChoices() replaces them.
     */
    public ArrayList<IPRestriction> originalIPRestrictions;
    public boolean enablePopRestriction;
    public boolean allow225;
    public String transcriptionLocale;
    public boolean transcribe;
    public String transcriptionEmail;
    public int transcriptionDelay;
    public boolean enableInternalCallerID;
    public String internalCallerID;
    /**
     * Editable copies of originalIPRestrictions; edits stay here until buildChoices() copies them
     * back during a send.
     */
    public ArrayList<IPRestriction> ipRestrictions;

    /**
     * Builds a blank account with client-side defaults; it is not linked to any registration
     * status.
     */
    public SubAccount() {
        super();

        init();

        this.username = "";
        this.description = "";
        this.protocol = 1;
        this.authType = 1;
        this.password = "";
        this.ip = "";
        this.deviceType = 2;
        this.callerID = new PhoneNumber("");
        this.canadaRouting = 0;
        this.lockInternational = false;
        this.recordCalls = false;
        this.internationalRoute = 1;
        this.language = "en";
        this.musicOnHold = "default";
        this.allowedCodecs = "ulaw;g729";
        this.dtmfMode = "auto";
        this.nat = "yes";
        this.sipTraffic = false;
        this.extension = -1;
        this.extensionStr = "0";
        this.voicemail = "";
        this.dialtime = 20;
        this.resellerClient = 0;
        this.originalResellerClient = 0;
        this.resellerPackage = 0;
        this.resellerNextBilling = DatePreference.defaultCalendar().getTime();
        this.resellerChargeSetUp = false;
        this.showOnHomeScreen = false;
        this.maxExpiry = 3600;
        this.rtpTimeout = 60;
        this.rtpHoldTimeout = 600;
        this.enableIpRestriction = false;
        this.ipRestriction = "";
        this.popRestriction = "";
        this.parkingLot = 0;
        this.allow225 = false;
        this.transcriptionLocale = "";
        this.transcribe = false;
        this.transcriptionEmail = "";
        this.transcriptionDelay = 0;
        this.enableInternalCallerID = false;

        this.originalIPRestrictions = new ArrayList<IPRestriction>();
        this.ipRestrictions = new ArrayList<IPRestriction>();
    }

    /**
     * The same defaults are set before parsing, because one failed read (a missing key for
     * getString, or a bad number) jumps to the catch and leaves every later field at its default.
     */
    public SubAccount(JSONObject j) {
        super();

        this.username = "";
        this.description = "";
        this.protocol = 1;
        this.authType = 1;
        this.password = "";
        this.ip = "";
        this.deviceType = 2;
        this.callerID = new PhoneNumber("");
        this.canadaRouting = 0;
        this.lockInternational = false;
        this.recordCalls = false;
        this.internationalRoute = 1;
        this.language = "en";
        this.musicOnHold = "default";
        this.allowedCodecs = "ulaw;g729";
        this.dtmfMode = "auto";
        this.nat = "yes";
        this.sipTraffic = false;
        this.extension = -1;
        this.extensionStr = "0";
        this.voicemail = "";
        this.dialtime = 20;
        this.resellerClient = 0;
        this.originalResellerClient = 0;
        this.resellerPackage = 0;
        this.resellerNextBilling = DatePreference.defaultCalendar().getTime();
        this.resellerChargeSetUp = false;
        this.showOnHomeScreen = false;
        this.maxExpiry = 3600;
        this.rtpTimeout = 60;
        this.rtpHoldTimeout = 600;
        this.enableIpRestriction = false;
        this.ipRestriction = "";
        this.popRestriction = "";
        this.parkingLot = 0;
        this.allow225 = false;
        this.transcriptionLocale = "";
        this.transcribe = false;
        this.transcriptionEmail = "";
        this.transcriptionDelay = 0;
        this.enableInternalCallerID = false;

        this.originalIPRestrictions = new ArrayList<IPRestriction>();
        this.ipRestrictions = new ArrayList<IPRestriction>();

        // init() only sets labels, so it can run after the defaults.
        init();

        try {
            // Read first, because the registration lookup further down uses it.
            this.id = getInt(j, "id", 0);
            // The server's "account" key becomes the object's name, which compareTo() and
            // getDisplayName() use.
            this.name = j.getString("account");
            this.username = j.getString("username");
            this.description = j.getString("description");
            this.protocol = getInt(j, "protocol", 0);
            this.authType = getInt(j, "auth_type", 0);
            this.password = j.getString("password");
            this.ip = j.getString("ip");
            this.deviceType = getInt(j, "device_type", 0);
            this.callerID = new PhoneNumber(j.getString("callerid_number"));
            this.canadaRouting = getInt(j, "canada_routing", 0);
            // Flags arrive as integers; any non-zero value means true.
            this.lockInternational = getInt(j, "lock_international", 0) != 0;
            this.recordCalls = getInt(j, "record_calls", 0) != 0;
            this.internationalRoute = getInt(j, "international_route", 0);
            this.language = j.getString("language");
            this.musicOnHold = j.getString("music_on_hold");
            this.allowedCodecs = j.getString("allowed_codecs");
            this.dtmfMode = j.getString("dtmf_mode");
            this.nat = j.getString("nat");
            this.sipTraffic = getInt(j, "sip_traffic", 0) != 0;
            this.voicemail = j.getString("internal_voicemail");
            this.dialtime = getInt(j, "internal_dialtime", 0);
            this.resellerClient = getInt(j, "reseller_client", 0);
            // Keeps the loaded client so a later change can be detected.
            this.originalResellerClient = this.resellerClient;
            this.resellerPackage = getInt(j, "reseller_package", 0);
            // Starts at the epoch and is replaced below only when the server gives a later, real
            // date.
            this.resellerNextBilling = new GregorianCalendar(1970, 0, 1).getTime();
            this.resellerChargeSetUp = false;
            // These three read with non-zero fallbacks that match the defaults above.
            this.maxExpiry = getInt(j, "max_expiry", 3600);
            this.rtpTimeout = getInt(j, "rtp_timeout", 60);
            this.rtpHoldTimeout = getInt(j, "rtp_hold_timeout", 600);
            this.transcribe = getInt(j, "transcribe", 0) != 0;
            this.transcriptionLocale = j.getString("transcription_locale");
            this.transcriptionEmail = j.getString("transcription_email");
            this.transcriptionDelay = getInt(j, "transcription_start_delay", 0);
            this.enableIpRestriction = getInt(j, "enable_ip_restriction", 0) != 0;
            this.enablePopRestriction = getInt(j, "enable_pop_restriction", 0) != 0;
            this.parkingLot = getInt(j, "parking_lot", 0);
            this.allow225 = getInt(j, "allow225", 0) != 0;

            // Drops blank entries and rejoins the rest with ", "; for example "a, ,b" splits into
            // "a", " ", "b" and becomes "a, b". The separator is added after each kept entry
            // unless it is the last element of the split.
            String ipList = j.getString("ip_restriction");
            String[] ips = ipList.split(",");

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < ips.length; i++) {
                if (!ips[i].trim().isEmpty()) {
                    builder.append(ips[i].trim());

                    if (i < (ips.length - 1)) {
                        builder.append(", ");
                    }
                }
            }

            this.ipRestriction = builder.toString();

            this.popRestriction = j.getString("pop_restriction");

            // The first four characters are parsed as the year, so a shorter or non-numeric value
            // throws into the catch. Only a year of 1970 or later that is not the epoch string
            // itself replaces the placeholder.
            String resellerNextBilling = j.getString("reseller_nextbilling");
            int year = Integer.parseInt(resellerNextBilling.substring(0, 4));

            if ((year >= 1970) && (!resellerNextBilling.equals("1970-01-01"))) {
                this.resellerNextBilling = Converters.getDateFromString(Values.formatVoIPDate, resellerNextBilling);
            }

            // An empty extension maps to -1; any other text must parse as an int or the catch is
            // reached.
            this.extensionStr = j.getString("internal_extension");

            if (this.extensionStr.length() == 0) {
                this.extension = -1;
            } else {
                this.extension = Integer.parseInt(this.extensionStr);
            }

            this.enableInternalCallerID = getInt(j, "enable_internal_cnam", 0) != 0;

            // The caller ID is kept only when the key exists and the feature is enabled; otherwise
            // it is an empty string.
            if (j.has("internal_cnam") && this.enableInternalCallerID) {
                this.internalCallerID = j.getString("internal_cnam");
            } else {
                this.internalCallerID = "";
            }

            // Registrations are looked up by this account's id and pointed back at this object.
            RegistrationStatus rs = SystemTypes.getInstance().registrations.getBySubID(this.id);
            if (rs != null) {
                rs.subAccount = this;
            }

            // Runs after ipRestriction is normalised, because it splits that string.
            buildRestrictions();

            // Applied after the read, so an empty server locale becomes "en-US".
            if (this.transcriptionLocale.length() == 0) {
                this.transcriptionLocale = "en-US";
            }
        } catch (Exception ex) {
            // The exception is only printed; the caller still gets a partly filled object.
            ex.printStackTrace();
        }
    }

    /**
     * Sets the type labels kept by ObjectBase; both constructors call it.
     */
    private void init() {
        this.elementName = "Sub Account";
        this.shortForm = "account";
        this.writeString = "setSubAccount";
    }

    /**
     * Splits the normalised restriction string at commas, sorts the parsed entries, then fills the
     * editable list through resetValues(). An empty string leaves both lists empty.
     */
    private void buildRestrictions() {
        if (this.ipRestriction.isEmpty()) {
            return;
        }

        String[] restrictions = this.ipRestriction.split(",");

        for (int i = 0; i < restrictions.length; i++) {
            this.originalIPRestrictions.add(new IPRestriction(restrictions[i]));
        }

        Collections.sort(this.originalIPRestrictions);
        resetValues();
    }

    /**
     * Throws away edits by rebuilding the editable list from fresh copies, so later edits never
     * touch the saved entries.
     */
    void resetValues() {
        this.ipRestrictions.clear();

        for (int i = 0; i < this.originalIPRestrictions.size(); i++) {
            this.ipRestrictions.add(new IPRestriction(this.originalIPRestrictions.get(i)));
        }
    }

    /**
     * Makes the current editable entries the new saved set and returns their formatted text joined
     * with ", ". For two entries A and B the result is "A, B"; an empty list gives "".
     */
    private String buildChoices() {
        StringBuilder ret = new StringBuilder();

        this.originalIPRestrictions.clear();

        for (int i = 0; i < ipRestrictions.size(); i++) {
            this.originalIPRestrictions.add(new IPRestriction(ipRestrictions.get(i)));

            if (ret.length() > 0) {
                ret.append(", ");
            }

            ret.append(ipRestrictions.get(i).getFormatted());
        }

        return ret.toString();
    }

    /**
     * Without a task, an id of 0 selects "createSubAccount", the request is queued through the
     * activity, and its save tasks are executed. With a caller's task, the parameters go into it
     * under "setSubAccount" with justSave false, and nothing is executed here.
     */
    @Override
    public void saveToServer(ViewActivity activity, boolean justSave, RequestTask task, boolean multiple) {
        String saveTo = "setSubAccount";

        if (task == null) {
            if (this.id == 0) {
                saveTo = "createSubAccount";
            }

            sendSubAccount(activity, saveTo, justSave, null);
            activity.requests.executeSaveTasks();
        } else {
            sendSubAccount(activity, "setSubAccount", false, task);
        }
    }

    /**
     * When it creates its own task, clientCheck starts at -1 and the reseller client move runs at
     * the end. When a task is passed in, the move is skipped.
     */
    public void sendSubAccount(ViewActivity activity, String saveTo, boolean justSave, RequestTask task) {
        int clientCheck;
        boolean needClientCheck;
        if (task == null) {
            task = activity.requests.getSaveTask(saveTo, justSave, null);
            clientCheck = -1;
            needClientCheck = false;
        } else {
            clientCheck = 0;
            needClientCheck = true;
        }

        // New accounts with an id of 0 or less send no id.
        if (this.id > 0) {
            task.addParam("id", this.id);
        }

        task.addParam("username", this.username);
        task.addParam("protocol", this.protocol);
        task.addParam("description", this.description);
        task.addParam("auth_type", this.authType);
        task.addParam("password", this.password);
        task.addParam("ip", this.ip);
        task.addParam("device_type", this.deviceType);
        task.addParam("callerid_number", this.callerID.getRaw());
        task.addParam("canada_routing", this.canadaRouting);
        task.addParam("lock_international", Converters.getBoolean(this.lockInternational));
        task.addParam("record_calls", Converters.getBoolean(this.recordCalls));
        task.addParam("international_route", this.internationalRoute);
        task.addParam("language", this.language);
        task.addParam("music_on_hold", this.musicOnHold);
        task.addParam("allowed_codecs", this.allowedCodecs);
        task.addParam("dtmf_mode", this.dtmfMode);
        task.addParam("nat", this.nat);
        task.addParam("sip_traffic", Converters.getBoolean(this.sipTraffic));

        if (this.extension < 0) {
            task.addParam("internal_extension", "");
        } else {
            task.addParam("internal_extension", this.extensionStr);
        }

        task.addParam("internal_voicemail", this.voicemail);
        task.addParam("internal_dialtime", this.dialtime);
        task.addParam("max_expiry", this.maxExpiry);
        task.addParam("rtp_timeout", this.rtpTimeout);
        task.addParam("rtp_hold_timeout", this.rtpHoldTimeout);
        task.addParam("transcribe", Converters.getBoolean(this.transcribe));
        task.addParam("transcription_locale", this.transcriptionLocale);
        task.addParam("transcription_email", this.transcriptionEmail);
        task.addParam("transcription_start_delay", this.transcriptionDelay);
        // buildChoices() also replaces originalIPRestrictions, so every send commits the edited
        // restrictions locally.
        task.addParam("ip_restriction", buildChoices());
        task.addParam("pop_restriction", this.popRestriction);
        task.addParam("parking_lot", this.parkingLot);
        task.addParam("allow225", Converters.getBoolean(this.allow225));
        task.addParam("enable_ip_restriction", Converters.getBoolean(this.enableIpRestriction));
        task.addParam("enable_pop_restriction", Converters.getBoolean(this.enablePopRestriction));
        task.addParam("enable_internal_cnam", Converters.getBoolean(this.enableInternalCallerID));
        task.addParam("internal_cnam", this.internalCallerID);

        // Reseller fields are sent only when the reseller API is in use.
        if (Values.useResellerAPI) {
            task.addParam("reseller_client", this.resellerClient);
            task.addParam("reseller_package", this.resellerPackage);
            task.addParam("reseller_nextbilling", Converters.convertDateToVoIPString(this.resellerNextBilling));

            if (this.resellerChargeSetUp) {
                task.addParam("reseller_chargesetup", 1);
                // Cleared at once, so the setup charge is requested only by this send.
                this.resellerChargeSetUp = false;
            }
        }

        // Runs only for self-created tasks and only when the client differs from the loaded one.
        // It scans the old client's subAccounts from index 0 (-1 + 1), moves the first entry with
        // this id to the new client, and returns; if no entry matches, nothing moves.
        if (!needClientCheck) {
            if (this.resellerClient != this.originalResellerClient) {
                Client c = (Client) SystemTypes.getInstance().clients.getObjectByID(this.originalResellerClient);
                Client newClient = (Client) SystemTypes.getInstance().clients.getObjectByID(this.resellerClient);

                clientCheck += 1;
                while (clientCheck < c.subAccounts.size()) {
                    ClientSubAccount csa = c.subAccounts.get(clientCheck);

                    if (csa.subAccountId == this.id) {
                        c.subAccounts.remove(clientCheck);
                        newClient.subAccounts.add(csa);

                        return;
                    }

                    clientCheck += 1;
                }
            }
        }
    }

    @Override
    public int compareTo(ObjectBase o) {
        SubAccount c = (SubAccount) o;

        // Sort modes -1 and 0 compare names, 1 compares descriptions case-insensitively, and any
        // other mode compares extensions.
        int sortType = SystemTypes.getInstance().subAccounts.sortOrder;

        if ((sortType == -1) || (sortType == 0)) {
            return this.name.compareTo(c.name);
        } else if (sortType == 1) {
            return this.getDescription().compareToIgnoreCase(c.getDescription());
        } else {
            Integer ourExt = -1;
            Integer otherExt = -1;

            try {
                // The "10" prefix makes leading zeros count: "5" gives 105 and "05" gives 1005,
                // and an empty extension gives 10. Text that cannot parse, including values too
                // long for an int, becomes -1 and sorts before all others.
                ourExt = Integer.parseInt("10" + this.extensionStr);
            } catch (Exception e) {
                ourExt = -1;
            }

            try {
                otherExt = Integer.parseInt("10" + c.extensionStr);
            } catch (Exception e) {
                otherExt = -1;
            }

            // Equal extensions are ordered by the "nameFirst" setting (default true): by
            // description when it is set, otherwise by name.
            if (ourExt.equals(otherExt)) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(OS.appContext.getApplicationContext());
                boolean nameFirst = p.getBoolean("nameFirst", true);

                if (nameFirst) {
                    return getDescription().compareToIgnoreCase(c.getDescription());
                } else {
                    return this.name.compareTo(c.name);
                }
            } else {
                return ourExt.compareTo(otherExt);
            }
        }
    }

    /**
     * Falls back to the account name when there is no description.
     */
    public String getDescription() {
        if (this.description.length() == 0) {
            return this.name;
        } else {
            return this.description;
        }
    }

    public String getDisplayName() {
        return getDisplayName(false);
    }

    /**
     * The "listOptionsConnection" setting picks the label, and onlyUsername forces mode 3. Modes 0
     * and 3 show the description, 1 shows the name, and 2 shows the name after its first '_'
     * ("12_bob" gives "bob"; a leading '_' is kept). Mode 4 shows "extension: description". An
     * empty result falls back to the name.
     */
    public String getDisplayName(boolean onlyUsername) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        int listChoice = Integer.parseInt(p.getString("listOptionsConnection", "0"));

        if (onlyUsername) {
            listChoice = 3;
        }

        String ret = this.description;

        if (listChoice == 4) {
            ret = this.extensionStr + ": " + this.description;
        }

        if (((listChoice > 0) && (listChoice < 3)) || (ret.length() == 0)) {
            ret = name;

            if (listChoice == 2) {
                int offset = ret.indexOf("_");

                if (offset > 0) {
                    ret = ret.substring(offset + 1);
                }
            }
        }

        return ret;
    }

    @Override
    public boolean anyValidRoutingChanges(String original, String replace) {
        // A replacement that isAccounts() accepts is never reported as a change here.
        if (isAccounts(replace)) {
            return false;
        }

        // Handles parking, vm, client and package references: the result is true only when the
        // original points at this account's matching field and the replacement has the same type.
        // Any other case returns false.
        RoutingParts parts = new RoutingParts(original);
        RoutingParts newParts = new RoutingParts(replace);

        if (parts.typeLower.equals("parking")) {
            if (this.parkingLot == parts.intValue) {
                return newParts.typeLower.equals("parking");
            }
        } else if (parts.typeLower.equals("vm")) {
            if (this.voicemail.equals(parts.value)) {
                return newParts.typeLower.equals("vm");
            }
        } else if (parts.typeLower.equals("client")) {
            if (this.resellerClient == parts.intValue) {
                return newParts.typeLower.equals("client");
            }
        } else if (parts.typeLower.equals("package")) {
            if (this.resellerPackage == parts.intValue) {
                return newParts.typeLower.equals("package");
            }
        }

        return false;
    }

    @Override
    public void updateRouting(String original, String replace) {
        // Uses the same matching as anyValidRoutingChanges(); a field is changed only when both
        // references share a type.
        RoutingParts parts = new RoutingParts(original);
        RoutingParts newParts = new RoutingParts(replace);

        if (parts.typeLower.equals("parking")) {
            if (this.parkingLot == parts.intValue) {
                if (newParts.typeLower.equals("parking")) {
                    this.parkingLot = newParts.intValue;
                }
            }
        } else if (parts.typeLower.equals("vm")) {
            if (this.voicemail.equals(parts.value)) {
                if (newParts.typeLower.equals("vm")) {
                    this.voicemail = newParts.value;
                }
            }
        } else if (parts.typeLower.equals("client")) {
            if (this.resellerClient == parts.intValue) {
                if (newParts.typeLower.equals("client")) {
                    // The old client is looked up before resellerClient changes, and the new one
                    // after.
                    Client c = (Client) SystemTypes.getInstance().clients.getObjectByID(this.resellerClient);
                    this.resellerClient = newParts.intValue;
                    Client newClient = (Client) SystemTypes.getInstance().clients.getObjectByID(this.resellerClient);

                    // Moves the first ClientSubAccount with this id from the old client to the new
                    // one and stops; originalResellerClient is left as it was.
                    for (int i = 0; i < c.subAccounts.size(); i++) {
                        ClientSubAccount csa = c.subAccounts.get(i);

                        if (csa.subAccountId == this.id) {
                            c.subAccounts.remove(i);
                            newClient.subAccounts.add(csa);

                            return;
                        }
                    }
                }
            }
        } else if (parts.typeLower.equals("package")) {
            if (this.resellerPackage == parts.intValue) {
                if (newParts.typeLower.equals("package")) {
                    this.resellerPackage = newParts.intValue;
                }
            }
        }
    }
}
