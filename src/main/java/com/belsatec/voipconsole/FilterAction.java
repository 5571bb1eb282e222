/*
 * Stores one filter action as a "~"-separated record of name, routing, hex color, applyName,
 * linkType and four hide and apply flags; the string constructor parses it and toString writes the
 * same field order back. Saving adds a new action to the shared actions collection and persists
 * the whole collection. The static helpers turn display names into "filter:" and "filtergroup:"
 * routing strings.
 */
package com.belsatec.voipconsole;

public class FilterAction extends ObjectBase {

	public int applyName = 0;
	
	public String routing = "sys:hangup";

	public int linkType = 0;
	
	public int color = -1;

	public boolean applyOut = true;
	
	public boolean applyIn = true;
	
	public boolean hideOut = false;
	
	public boolean hideIn = false;
	
	public FilterAction() {
		init();
	}

	/**
	 * Reads e.g. "Work~sys:hangup~FF0000~1~2~0~0~1~1". The first bad or missing field stops
	 * parsing and leaves the rest at defaults; a bad applyName leaves color at -1, and fewer than
	 * five parts keep linkType 0. id 1 marks the action as already stored.
	 */
	public FilterAction(String original) {
		init();
		id = 1;
		String parts[] = original.split("~");
		try {
			name = parts[0];
			if (name.length() == 0)
				name = "Unnamed";
			routing = parts[1];
			applyName = Integer.parseInt(parts[3]);
			if (parts.length > 4)
				linkType = Integer.parseInt(parts[4]);
			// Adds full alpha so a six-digit hex color becomes an opaque ARGB value; toString
			// masks it off again.
			color = Integer.parseInt(parts[2].trim(), 16) | 0xFF000000;
			if (parts.length > 5)
				hideOut = parts[5].equals("1");
			if (parts.length > 6)
				hideIn = parts[6].equals("1");
			if (parts.length > 7)
				applyOut = parts[7].equals("1");
			if (parts.length > 8)
				applyIn = parts[8].equals("1");
		} catch (Exception e) {}
	}

	private void init() {
		elementName = "Filter Action";
		shortForm = "action";
	}
	
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append(name);
		output.append("~");
		output.append(routing);
		output.append("~");
		output.append(Integer.toHexString(color & 0xFFFFFF).toUpperCase());
		output.append("~");
		output.append(applyName);
		output.append("~");
		output.append(linkType);
		output.append("~");
		if (hideOut)
			output.append("1");
		else
			output.append("0");
		output.append("~");
		if (hideIn)
			output.append("1");
		else
			output.append("0");
		output.append("~");
		if (applyOut)
			output.append("1");
		else
			output.append("0");
		output.append("~");
		if (applyIn)
			output.append("1");
		else
			output.append("0");
		return output.toString();
	}

	/**
	 * Does nothing without a listener. id 0 marks an unsaved action, which is set to 1 and added
	 * once before the whole collection is saved.
	 */
	@Override
	public void saveToServer(ViewActivity listener, boolean execute, RequestTask saveTask, boolean changeList) {
		if (listener != null) {
			if (id == 0) {
				id = 1;
				SystemTypes.getInstance().actions.addMember(this);
			}  
			SystemTypes.getInstance().actions.saveActions();
		}
	}
	
	/**
	 * Takes a name in Filter.getName's form: one line is looked up by name, two lines by name and
	 * number. Returns "filter:0" when nothing is found.
	 */
	public static String findFilterString(String name) {
		String[] parts = name.split("\n");
		Filter filter;
		if (parts.length == 1) {
			filter = (Filter)SystemTypes.getInstance().filters.getObjectByName(parts[0]);
		} else {
			filter = SystemTypes.getInstance().filters.GetByNameAndNumber(parts[0].trim(), parts[1].trim());
		}
		if (filter != null) {
			return Msg.format("filter:%0", filter.id);
		}
		return "filter:0";
	}
	
	/**
	 * An unknown group yields "filtergroup:" with an empty name.
	 */
	public static String findFilterGroupString(String name) {
		if (SystemTypes.getInstance().filters.findGroup(name) != null)
			return "filtergroup:" + name;
		return "filtergroup:";
	}

	public String getExtendedRouting() {
		return Msg.format("%0~%1~%2", routing, applyIn, applyOut);
	}
}
