/*
 * Hosts the static member editor: unless onCreate reports a restart, it sets the title and creates
 * a StaticMemberEntry for the StaticMember passed first in others.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class StaticMemberEntryActivity extends MultipleActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.restart) {
            return;
        }

        setTitle("Static Member");
        this.typeName = "";

        createFragment(new StaticMemberEntry(this.category, this.parent, this.parentFragment, this.listener, (StaticMember) this.others[0], this.newPiece));
    }

}
