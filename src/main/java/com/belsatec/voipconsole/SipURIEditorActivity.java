/*
 * Editor activity for the SIP URI on top of SipURIActivity.stack: it writes that URI's name and
 * address into preferences and reads them back, using keys passed through addExt.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Class for the SIP URI editor activity.
 */
public class SipURIEditorActivity extends EditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is set up on a restart pass.
        if (restart) return;
        setTitle("Edit SIP URI");
        typeName = "SIP URI";
        // Stays 0 when the URI is new and not yet saved.
        typeID = SipURIActivity.stack.peek().id;
        createFragment(new SipURIEditorFragment());
    }

    @Override
    protected void writePreferences(SharedPreferences.Editor editor) {
        SipURI o = SipURIActivity.stack.peek();
        // These keys must match the ones the fragment looks up.
        editor.putString(o.addExt("textSIPURIName"), o.name);
        editor.putString(o.addExt("textSIPURIAddress"), o.address);
    }

    @Override
    protected void readPreferences(SharedPreferences preferences) {
        SipURI o = SipURIActivity.stack.peek();
        o.name = preferences.getString(o.addExt("textSIPURIName"), "");
        o.address = preferences.getString(o.addExt("textSIPURIAddress"), "");
    }

}
