/*
 * Holds one access level, 0 to 3, for one numbered item, stored as "id~rights" text. Also builds
 * the parallel label and value arrays that list pickers use, with chosen levels left out.
 */
package com.belsatec.voipconsole;

public class AccessRight {
	
	public static final int NONE = 0;
	public static final int LISTONLY = 1;
	public static final int READONLY = 2;
	public static final int ALL = 3;
	
	public int id = 0;
	public int rights = 0;
	
	public AccessRight() { }
	
	public AccessRight(int id, int rights) {
		this.id = id;
		this.rights = rights;
	}
	
	/**
	 * Reverse of toString: "12~2" gives id 12 and rights 2. Text without a tilde, or with
	 * non-numbers, throws.
	 */
	public AccessRight(String value) {
		String[] words = value.split("~");
		id = Integer.parseInt(words[0]);
		rights = Integer.parseInt(words[1]);
	}

	public String toString() {
		return id + "~" + rights;
	}
	
	public static String[] getDescriptions(int[] exclude) {
		
		// The array size assumes each excluded level is in 0..3 and listed once.
		String[] items = new String[4 - exclude.length];
		int count = 0;
		
		for (int i = 0; i < 4; i++) {
			boolean excluded = false;
			for (int j = 0; j < exclude.length; j++) 
				if (i == exclude[j]) {
			 		excluded = true;
			 		break;
			 	}
			
			if (!excluded) {
				items[count] = getDescription(i);
				count++;
			}
		}
		
		return items;
	}
	
	/**
	 * Walks the levels in the same order as getDescriptions, so value k here is the level of label
	 * k there. Excluding 1 and 2 gives "0" and "3".
	 */
	public static String[] getDescriptionValues(int[] exclude) {

		String[] items = new String[4 - exclude.length];
		int count = 0;
		
		for (int i = 0; i < 4; i++) {
			boolean excluded = false;
			 for (int j = 0; j < exclude.length; j++) 
			 	if (i == exclude[j]) {
			 		excluded = true;
			 		break;
			 	}

			if (!excluded) {
				items[count] = Integer.toString(i);
				count++;
			}
		}
		
		return items;
	}
	
	public static String getDescription(int rights) {
		switch (rights) {
		case NONE: return "No Access";
		case LISTONLY: return "List Only";
		case READONLY: return "Read Only";
		case ALL: return "Full Access";
		// Any level outside 0..3 gets an empty label.
		default: return "";
		}
	}
}
