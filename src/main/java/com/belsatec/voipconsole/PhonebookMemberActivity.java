/*
 * Hosts a PhonebookMember editor for the Phonebook passed first in others, and stops setup early
 * when RestarterActivity.restart is set.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;

public class PhonebookMemberActivity extends MultipleActivityBase{
				
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 		
		if (RestarterActivity.restart) return;
		
		setTitle("Phonebook Member");
		typeName = "";
        createFragment(new PhonebookMember(category, parent, parentFragment, listener, (Phonebook) others[0], newPiece));
	}	
}
