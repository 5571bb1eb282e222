/*
 * Edits the Voicemail on top of VoicemailActivity.stack through a preference-backed fragment.
 * writePreferences copies the box's fields into keys built by addExt. readPreferences copies the
 * edited values back onto the same object and turns list choices into keys through reverseKey
 * lookups. The caller must push the box before launching, and VoicemailActivity saves it from the
 * stack afterwards.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class VoicemailEditorActivity extends EditorActivity {
    public boolean createVoicemail = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restart) return;
        setTitle("Edit Voicemail");
        typeName = "Voicemail";
        // typeID is 0 for a new box pushed by the add action.
        typeID = VoicemailActivity.stack.peek().id;
        menuID = R.menu.standard_context_with_speaker;
        createFragment(new VoicemailEditorFragment());
    }

    @Override
    protected void writePreferences(SharedPreferences.Editor editor) {
        Voicemail vm = VoicemailActivity.stack.peek();
        // An existing box shows its numeric id under a read-only key; a new box shows newID under
        // the editable key that readPreferences reads back.
        if (vm.id>0){
            editor.putString(vm.addExt("textVoicemailIDReadOnly"), Integer.toString(vm.id));    // ID
        } else {
            editor.putString(vm.addExt("textVoicemailID"), vm.newID);    // ID
        }
        editor.putString(vm.addExt("textVoicemailName"), vm.name); // Name
        editor.putString(vm.addExt("textVoicemailPassword"), vm.password);
        editor.putString(vm.addExt("textVoicemailEmail"), vm.email);
        editor.putBoolean(vm.addExt("checkVoicemailSkipPassword"), vm.skipPassword);
        editor.putBoolean(vm.addExt("checkVoicemailAttachMessage"), vm.attachMessage);
        editor.putBoolean(vm.addExt("checkVoicemailAutoDelete"), vm.autoDelete);
        editor.putBoolean(vm.addExt("checkVoicemailSayTime"), vm.sayTime);
        editor.putBoolean(vm.addExt("checkVoicemailSayCallerID"), vm.sayCallerID);
        // The stored play-instructions value becomes a boolean for the checkbox, and
        // readPreferences maps it back through getYesNo and reverseKey.
        editor.putBoolean(vm.addExt("checkVoicemailPlayInstructions"),
                parseBoolean(SystemTypes.getInstance().playInstructions.find(vm.playInstructions)));

    }

    @Override
    protected void readPreferences(SharedPreferences prefs) {
        Voicemail vm = VoicemailActivity.stack.peek();
        try {
            // Only the editable ID key is read; the read-only key written for existing boxes is
            // never read back here.
            vm.newID = prefs.getString(vm.addExt("textVoicemailID"), "");
        } catch (NumberFormatException nfe) {
            vm.newID = "";
        }
        vm.name = prefs.getString(vm.addExt("textVoicemailName"), ""); // Name
        vm.password = prefs.getString(vm.addExt("textVoicemailPassword"), "");
        vm.email = prefs.getString(vm.addExt("textVoicemailEmail"), "");
        vm.skipPassword = prefs.getBoolean(vm.addExt("checkVoicemailSkipPassword"), false);
        vm.attachMessage = prefs.getBoolean(vm.addExt("checkVoicemailAttachMessage"), false);
        vm.autoDelete = prefs.getBoolean(vm.addExt("checkVoicemailAutoDelete"), false);
        vm.sayTime = prefs.getBoolean(vm.addExt("checkVoicemailSayTime"), false);
        vm.sayCallerID = prefs.getBoolean(vm.addExt("checkVoicemailSayCallerID"), false);
        String playInstructions = Converters.getYesNo(prefs.getBoolean(vm.addExt("checkVoicemailPlayInstructions"), false));
        vm.playInstructions = SystemTypes.getInstance().playInstructions.reverseKey(playInstructions);
        // List values are mapped back to keys; the language falls back to "en" and the
        // transcription locale to "English" when unset.
        vm.timezone = SystemTypes.getInstance().timezones.reverseKey(prefs.getString(vm.addExt("listVoicemailTimezone"), ""));
        vm.language = SystemTypes.getInstance().languages.reverseKey(prefs.getString(vm.addExt("listVoicemailLanguage"), "en"));
        vm.attachmentFormat = SystemTypes.getInstance().attachmentFormats.reverseKey(prefs.getString(vm.addExt("listVoicemailFormat"), ""));
        vm.unavailableRecording = SystemTypes.getInstance().recordings.reverse(prefs.getString(vm.addExt("listUnavailableRecordings"), "<None>"));
        vm.transcribe = prefs.getBoolean(vm.addExt("checkVoicemailTranscribe"), false);
        vm.transcriptionLocale = SystemTypes.getInstance().locales.reverseKey(prefs.getString(vm.addExt("listVoicemailTransLocale"), "English"));
        // A new box's sync choices are stored under newID: the Include checkbox into vmSyncs and
        // the Sync checkbox into vmSyncsComb, each saved at once. Existing boxes have neither.
        if (vm.id == 0) {
            SystemTypes.getInstance().vmSyncs.set(vm.newID,prefs.getBoolean(vm.addExt("checkVoicemailInclude"),false));
            SystemTypes.getInstance().vmSyncs.save();
            SystemTypes.getInstance().vmSyncsComb.set(vm.newID,prefs.getBoolean(vm.addExt("checkVoicemailSync"),false));
            SystemTypes.getInstance().vmSyncsComb.save();
        }

    }
}
