/*
 * Splits a routing item such as "type:value" into a trimmed type and value, keeping lowercase
 * copies and integer and long parses of the value for comparisons; getFullRoute joins them back.
 */
package com.belsatec.voipconsole;

public class RoutingParts {
	String type = "";
	String value = "";
	String typeLower = "";
	String valueLower = "";
	int intValue = 0;
	long longValue = 0;
	boolean valid = false;
	
	/**
	 * Only the text before a second colon is kept, so "a:b:c" gives type "a" and value "b"; with
	 * no colon the whole item becomes a lowercased value and valid stays false.
	 */
	public RoutingParts( String item ) {
		String[] parts = item.split(":");
		if (parts.length > 1){
			valid = true;
			changeType(parts[0].trim());
			changeValue(parts[1].trim());
		} else { // Is a just a Value
			if (parts.length > 0){
				changeValue(parts[0].toLowerCase());
			}
		}
	}

	public void changeType( String value ){
		type = value;
		typeLower = type.toLowerCase();
	}
	public void changeValue( int value ){
		this.value = String.valueOf(value);
		valueLower = this.value.toLowerCase();
		intValue = value;
		longValue = value;
	}
	public void changeValue( String value ){
		this.value = value;
		valueLower = value.toLowerCase();
		try { intValue = Integer.parseInt( this.value );
		} catch ( Exception e ){}
		try { longValue = Long.parseLong( this.value );
		} catch ( Exception e ){}
	}
	String getFullRoute(){
		if ( type.length() == 0 ){	return value;
		} else { return type + ":" + value;
		}
	}
}
