/*
 * Opens the client sub-account editor: unless restarting, it takes the ClientSubAccount from
 * others[0] and hosts a ClientSubEntry for it.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class ClientSubEntryActivity extends MultipleActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (this.restart) return;
		
		setTitle("Client Sub Account");
		
		this.typeName = "";
		
		ClientSubAccount sub = (ClientSubAccount)others[0];
		
		this.createFragment(new ClientSubEntry(this.category, this.parent, this.parentFragment, this.listener, this.newPiece, sub));
	}	
}
