/*
 * Models a voicemail mailbox that is either built empty or parsed from a JSON object, then written
 * back with a save request. Both constructors first take language and timezone from the first
 * known voicemail or from the first timezone and language entries. saveToServer sends a field for
 * each value under the same keys the parser reads, and it updates an existing mailbox or creates a
 * new one depending on id. compareTo sorts by name or by mailbox number, following the shared
 * sortOrder, and the routing methods track which recording this mailbox uses when no one answers.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class Voicemail extends ObjectBase {
    /**
     * Set when the mailbox string does not fit in an int; id then holds a fixed number and fullID
     * the real digits.
     */
    public boolean largeVMID = false;
    public String password = "";
    public String fullID = "";
    public Boolean skipPassword = false;
    public String email = "";
    public Boolean attachMessage = false;
    public Boolean autoDelete = false;
    public Boolean sayTime = false;
    public Boolean sayCallerID = false;
    public String timezone = "";
    public String language = "";
    public String playInstructions = "";
    public String attachmentFormat = "";
    public int unavailableRecording = -1;
    public String transcriptionLocale = "";
    public boolean transcribe = false;
    public boolean sync = false;

    /**
     * Digits of the mailbox to create, sent only when id is not positive.
     */
    public String newID = "";

    public Voicemail(){
        initialize();
    }
    public Voicemail(JSONObject data){
        initialize();
        // A missing key raises JSONException, which is caught at the end; fields read before it
        // keep their parsed values and later ones keep their defaults.
        try {
            String code = "";
            if (SystemTypes.getInstance().callAccounts.getMainAccount() != null) {
                code = SystemTypes.getInstance().callAccounts.getMainAccount().key;
            }
            int len = code.length();
            if (len >= 5){
                code = code.substring(len - 5);
            }
            // The mailbox is kept as text in fullID; saves send this text, not id.
            fullID = data.getString("mailbox");

            largeVMID = false;
            try {
                // A value such as 12345678901 is too large for an int and throws, so it takes the
                // fallback path below.
                id = Integer.parseInt(fullID);
            } catch (Exception e) {
                largeVMID = true;
                // A positive value, so saveToServer still sends setVoicemail for this mailbox
                // instead of creating a new one.
                id = 1010101010;
            }

            name = data.getString("name");
            this.password = data.getString("password");
            this.skipPassword = (getInt(data, "skip_password", 0) != 0);
            this.email = data.getString("email");
            // Only an exact, lower-case "yes" counts as true; "YES" gives false.
            this.attachMessage = data.getString("attach_message").equals("yes");
            this.autoDelete = data.getString("delete_message").equals("yes");
            this.sayTime = data.getString("say_time").equals("yes");
            this.sayCallerID = data.getString("say_callerid").equals("yes");
            this.playInstructions = data.getString("play_instructions");
            // Replaces the timezone and language defaults chosen in initialize.
            this.timezone = data.getString("timezone");
            this.language = data.getString("language");
            this.attachmentFormat = data.getString("email_attachment_format");
            this.unavailableRecording = data.getInt("unavailable_message_recording");
            // Any value starting with y or Y, such as "yes" or "Y", turns transcription on.
            this.transcribe = data.getString("transcription").toUpperCase().startsWith("Y");
            this.transcriptionLocale = data.getString("transcription_locale");
            // An empty locale becomes en-US, so saves never send an empty transcription_locale.
            if (this.transcriptionLocale.length() == 0){
                this.transcriptionLocale = "en-US";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the names the base class uses for this type, then the default language and timezone.
     */
    private void initialize(){
        elementName = "Voicemail";
        shortForm = "vm";
        writeString = "setVoicemail";

        // Copying from the first existing mailbox makes a new mailbox match the others; without
        // one, the first timezone and language names in the lists are used.
        if (SystemTypes.getInstance().voicemails.size() > 0) {
            this.language = SystemTypes.getInstance().voicemails.getVoicemail(0).language;
            this.timezone = SystemTypes.getInstance().voicemails.getVoicemail(0).timezone;
        } else {
            this.timezone = SystemTypes.getInstance().timezones.getFirstName();
            this.language = SystemTypes.getInstance().languages.getFirstName();
        }
    }

    @Override
    public void saveToServer(ViewActivity act, boolean showPass, RequestTask request, boolean exec){
        // With no request passed in, a positive id means update by fullID and any other id means
        // create from newID.
        if (request == null) {
            if (this.id > 0) {
                request = act.requests.getSaveTask("setVoicemail", showPass, null);
                request.addParam("mailbox", fullID);
            } else {
                request = act.requests.getSaveTask("createVoicemail", showPass, null);
                request.addParam("digits", newID);
            }
        } else {
            // A request passed in by the caller is always treated as an update of fullID.
            request.addParam("mailbox", fullID);
        }

        request.addParam("name", name);
        request.addParam("password", password);
        request.addParam("skip_password", Converters.getBoolean(skipPassword));
        request.addParam("email", email);
        request.addParam("attach_message", Converters.getyesno(attachMessage));
        request.addParam("delete_message", Converters.getyesno(autoDelete));
        request.addParam("say_time", Converters.getyesno(sayTime));
        request.addParam("timezone", timezone);
        // Only this yes/no value is forced to lower case.
        request.addParam("say_callerid", Converters.getyesno(sayCallerID).toLowerCase());
        request.addParam("play_instructions", playInstructions);
        request.addParam("language", language);
        request.addParam("email_attachment_format", attachmentFormat);
        request.addParam("transcription", Converters.getyesno(this.transcribe));
        request.addParam("transcription_locale", this.transcriptionLocale);
        // The default of -1, or any value that is not positive, leaves the parameter out.
        if (unavailableRecording > 0) {
            request.addParam("unavailable_message_recording", unavailableRecording);
        }
        // Passing false lets a caller collect several saves and execute them together.
        if (exec) {
            act.requests.executeSaveTasks();
        }
    }

    @Override
    public int compareTo(ObjectBase o) {
        Voicemail compare = (Voicemail)o;
        // A sortOrder of -1 or 0 sorts by name; any other value sorts by mailbox number.
        int sortVal = SystemTypes.getInstance().voicemails.sortOrder;
        if ((sortVal == -1) || (sortVal == 0)){
            return this.name.compareTo(compare.name);
        }
        // Numbers are compared as longs, so mailbox 9 sorts before 10, where a text comparison
        // would put "10" first.
        return Long.valueOf(Long.parseLong(this.fullID)).compareTo(Long.parseLong(compare.fullID));
    }

    @Override
    public boolean anyValidRoutingChanges(String compare, String saveTo){
        if (isAccounts(saveTo)){
            return false;
        }
        RoutingParts routParts = new RoutingParts(compare);
        return (routParts.typeLower.equals("recording") && (this.unavailableRecording == routParts.intValue));
    }

    @Override
    public void updateRouting(String oldRouting, String newRouting) {
        RoutingParts oldParts = new RoutingParts(oldRouting);
        RoutingParts newParts = new RoutingParts(newRouting);

        if (oldParts.typeLower.equals("recording") && (this.unavailableRecording == oldParts.intValue)) {
            this.unavailableRecording = newParts.intValue;
        }
    }
}
