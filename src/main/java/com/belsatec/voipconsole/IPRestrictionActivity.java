/*
 * Hosts an IPRestrictionFragment built from the values set by MultipleActivityBase.setValues,
 * taking the restriction from others[0]; on a restart it builds nothing.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class IPRestrictionActivity extends MultipleActivityBase {


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restart) return;

        setTitle("IP Restriction");
        typeName = "";
        IPRestrictionFragment entry = new IPRestrictionFragment(category, parent, parentFragment, listener, (IPRestriction) others[0], newPiece);
        createFragment(entry);
    }

}
