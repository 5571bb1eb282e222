/*
 * Describes one login account with name, email and password, saved as "name~email~password~id"
 * text and ordered by name ignoring case. New accounts draw their id from the account collection.
 * getFullName builds per-account preference keys.
 */
package com.belsatec.voipconsole;

public class Account extends ObjectBase {

	public String email = "";
	public String password = "";
	public boolean newAccount = false;

	public Account currentAccount = null;

	public Account() {
		id = SystemTypes.getInstance().accounts.getNextID();
		newAccount = true;
	}
	
	public Account(AccountCollection xCollection, String dName, String dEmail, String dPassword) {
		id = xCollection.getNextID();
		key = dName;
		name = dName;
		email = dEmail; 
		password = dPassword;
	}
	
	/**
	 * Parsing stops at the first problem and keeps what was read. Fewer than three words leaves
	 * the later fields empty, and without a fourth word the id keeps the value it had before
	 * parsing.
	 */
	public Account(String desc) {
		
		try {
			
			String[] words = desc.split("~");
			
			name = words[0];
			email = words[1];
			password = words[2];
			
			if (words.length > 3) {
				id = Integer.parseInt(words[3]);
			}
			
		} catch ( Exception ex ) { }
	}
	
	public String toString() {
		return name + "~" + email + "~" + password + "~" + id;
	}
	
	public int compareTo(ObjectBase obj) {
		return name.compareToIgnoreCase(obj.name);
	}
	
	public String getFullName(String prefix) {
		
		// Ids below 2 use the bare prefix. Id 3 with "SMSCache" gives the prefix followed by 3.
		if (id < 2) return prefix;
		return Msg.format("%0%1", prefix, id);
    }
	
	/**
	 * The name is ignored: email matches without regard to case, and password must match exactly.
	 */
	public boolean isSameAccount(Account other) {
		
		boolean same = true;
		
		if (!email.equalsIgnoreCase(other.email))
			same = false;
		
		if (!password.equals(other.password))
			same = false;
		
		return same;
	}
	
	public boolean isSameID(Account other) {
		
		if (other == null) return false;
		
		boolean same = true;
		
		if (other.id != id)
			same = false;

		return same;	
	}
}
