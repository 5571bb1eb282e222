/*
 * Parses one drawer resource entry of the form "id~name" or "id~name~icon", or "id~-" for a
 * divider; for example "5~Log" gives id 5 with no icon. toString() rebuilds the same text without
 * the id, and items compare by their position in the source array.
 */
package com.belsatec.voipconsole;

public class DrawerItem implements Comparable<DrawerItem> {
	public String	name	= "";
	public String	icon	= "";
	public int	  	id		= 0;
	public boolean 	visible	= true;
	public boolean 	divider	= false;

	private Integer index 	= null;

	public DrawerItem(String drawerItem, int theIndex) {
		index = theIndex;

		String[] rawItem = drawerItem.split("~");
		// The entry must contain at least an id and a second field, or parsing or indexing throws.
		id = Integer.parseInt(rawItem[0]);
		if (rawItem[1].equals("-")) divider = true;
		else {
			name = rawItem[1];
			if (rawItem.length > 2)
				icon = rawItem[2];
		}
	}

	public String toString() {
		if (divider)
			return "-";
		else
		if (icon.length() == 0)
			return name;
		else
			return name + "~" + icon;
	}

	@Override
	public int compareTo(DrawerItem cmpItem) {
		return index.compareTo(cmpItem.index);
	}
}
