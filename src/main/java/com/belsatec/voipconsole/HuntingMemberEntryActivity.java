/*
 * Hosts a HuntingMemberEntry built from the values set by MultipleActivityBase.setValues, taking
 * the member from others[0]; on a restart it builds nothing.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class HuntingMemberEntryActivity extends MultipleActivityBase {


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restart) return;

        setTitle("Hunting Member");
        typeName = "";
        HuntingMemberEntry entry = new HuntingMemberEntry(category, parent, parentFragment, listener, (HuntingMember) others[0], newPiece);
        createFragment(entry);
    }

}
