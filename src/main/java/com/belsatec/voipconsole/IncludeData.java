package com.belsatec.voipconsole;

/**
 * Stored form is "type~value", for example "sub~42", with the lookup key "sub:42". A value must
 * not contain "~", or split will cut it apart.
 */
public class IncludeData {
	
	public IncludeData() {
	}
	
	// Type is "did" or "sub":
	public String type = "";
	
	// If DID, the digits that make up the DID number:
	public String number = "";
	
	// If sub, the sub id:
	public int id = 0;

	// Initialize from datastring:
	public IncludeData(String toData) {
		
		// A string without "~" sets type and then fails on data[1]; a non-numeric sub id fails in
		// parseInt. Both are caught, leaving the remaining fields at their defaults.
		try {
			// Split the data:
			String[] data = toData.split("~");
			
			// See what kind of object this is:
			type = data[0];
			
			// If it's a DID, we pick up the number:
			if (type.equalsIgnoreCase("did"))
				number = data[1];
			
			// If it's a sub, we need to pick up the sub id:
			else
				id = Integer.parseInt(data[1]);
		}
		
		// This object cannot be initialized for some reason:
		catch (Exception e) {
		}
	}
	
	// Initialize from did:
	public IncludeData(DID did) {
		
		type = "did";
		id = 0;
	
		// Store the raw digits of the DID number:
		number = did.number.getRaw();
	}
	
	// Initialize from sub:
	public IncludeData(SubAccount sub) {
		
		type = "sub";
		id = sub.id;
		number = "";
	}
	
	// The string that represents this:
	@Override
	public String toString() {
		
		// Builder:
		StringBuilder buffer = new StringBuilder();
		
		// First argument is type:
		buffer.append(type);
		// The separator must match the split("~") in the string constructor.
		buffer.append("~");
		
		// For DID, we append the number:
		if (type.equalsIgnoreCase("did"))
			buffer.append(this.number);
		
		// For sub, we append the id:
		else
			buffer.append(this.id);
		
		// Return what we have:
		return buffer.toString();
	}
	
	// The string we use for identifying this name:
	public String fullName() {
		
		// The DID key must stay "did:" followed by the number, since IncludeCollection looks DIDs
		// up using that exact form.
		if (type.equalsIgnoreCase("did"))
			return "did:" + number;
		
		// Format like this so we can clearly differentiate the type and i.d.:
		return Msg.format("%0:%1", type, id);
	}
}
