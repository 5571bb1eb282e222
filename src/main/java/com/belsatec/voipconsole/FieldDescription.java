/*
 * Checks one editor field against the values the editor has stored in the default
 * SharedPreferences, giving an empty string when the check passes and a formatted message when it
 * fails. isBlank tests that the preference is filled in, that a routing is not "none" and that an
 * exact length is met; isDuplicate compares the value with the same field on every other object in
 * a collection; isChecked needs at least one of several boolean preferences to be true. Optional
 * callbacks set through the setters can supply values, turn the field off or redefine what counts
 * as blank, and setActive(false) makes all three checks pass.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class FieldDescription {

	private String fieldName;
	public String prefName = "";
	private String prefsName;
	private ArrayList<String> prefsCollection = null;
	private String fieldVariable = "";
	private CollectionBase collection;
	private ObjectBase base;
	private RetrieveFieldValue external = null;
	private ActivateNullField nullField = null;
	private BlankField blankField = null;
	private boolean routingType = false;
	private int requiredSize = 0;
	private boolean active = true;
	
	static public String USEDEFAULT = "~~~~~~";
	
	public FieldDescription(CollectionBase children, ObjectBase owner, String name, String pref, String variable) {
		collection = children;
		base = owner;
		fieldName = name;
		prefsName = pref;
		fieldVariable = variable;
		// A preference key ending in "Routing" (for example "inboundRouting") marks a routing
		// field, whose value is read and reported differently in isBlank and isDuplicate.
		routingType = prefsName.endsWith("Routing");
	}
	
	public FieldDescription(ObjectBase owner, String name, String pref) {
		base = owner;
		fieldName = name;
		prefsName = pref;
		routingType = prefsName.endsWith("Routing");
	}
	
	/**
	 * A call with exactly one preference string binds to the three-argument constructor above, so
	 * this one is reached with zero, two or more names, or with an array as addCheckField passes.
	 */
	public FieldDescription(ObjectBase owner, String name, String... checks) {
		prefsName = "";
		base = owner;
		fieldName = name;
		prefsCollection = new ArrayList<String>(checks.length);
		for (int i=0; i<checks.length; i++) {
			prefsCollection.add(checks[i]);
		}
	}
	
	public void addCheck(String pref) {
		if (prefsCollection == null) prefsCollection = new ArrayList<String>();
		prefsCollection.add(pref);
	}
	
	public void setOnRetrieve(RetrieveFieldValue ourExternal) {
		external = ourExternal;
	}
	
	public void setOnActive(ActivateNullField nf) {
		nullField = nf;
	}
	
	public void setOnBlank(BlankField bf) {
		blankField = bf;
	}
	
	public void setRequiredSize(int size) {
		requiredSize = size;
	}
	
	/**
	 * Passes when the field is inactive, when the ActivateNullField hook says so, or when there is
	 * no preference key, as with checkbox-only fields.
	 */
	public String isBlank() {
		if (active == false) return "";
		if (nullField != null && nullField.isActive() == false) return "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		if (prefsName.length() > 0) {
			String value = prefs.getString(prefsName, "");
			if (blankField != null && blankField.isBlank(value) == true) value = "";			
			if (routingType == true && (value.toLowerCase().startsWith("none") || value.toLowerCase().startsWith("<none>") || value.trim().length() == 0)) {
				if (fieldName.equalsIgnoreCase("routing")) {
					return Msg.format("You must provide a valid routing for this %1", fieldName, base.getTypeName());
				} else {
					return Msg.format("You must provide a valid routing in %0 for this %1", fieldName, base.getTypeName());
				}
			} else if (value.trim().length() == 0) {
				return Msg.format("'%0' must not be blank for this %1", fieldName, base.getTypeName());
			}
			// With requiredSize 4, a trimmed value "123" fails with "... must be 4 digits long"; a
			// size of 0 skips this test.
			if (requiredSize > 0 && value.trim().length() != requiredSize) {
				return Msg.format("%0 must be %1 digits long", fieldName, requiredSize);
			}
		}
		return "";
	}

	public String isDuplicate() {
		if (active == false) return "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		String originalValue = "";
		String collectionValue = "";
		String originalFieldName = "";
		String originalDescription = "";
		String blankSubstitute = USEDEFAULT;
		// The callback's value is preferred; an empty result or the USEDEFAULT marker makes the
		// code fall back to the stored preference.
		if (external != null) originalValue = external.getOurValue();
		if (prefsName.length() > 0 && originalValue.length() == 0 || originalValue.equals(blankSubstitute) == true) {
			if (routingType == true) {
				originalValue = Converters.getRouting(prefs, prefsName);
			} else {
				originalValue = prefs.getString(prefsName, "");				
			}
		}
		for (int rec=0; rec<collection.size(); rec++) {
			ObjectBase check = collection.getObject(rec);
			// The owner may itself be in the collection and must not be reported as its own
			// duplicate.
			if (check == base) continue;
			collectionValue = "";
			if (external != null) collectionValue = external.getOtherValue(check);
			// Comparison ignores case, so "Sales" and "sales" count as the same value.
			if (collectionValue.length() == 0 || collectionValue.equals(blankSubstitute) == true) collectionValue = getValue(check, false);
			if (originalValue.compareToIgnoreCase(collectionValue) == 0) {
				originalFieldName = "";
				if (external != null) {
					originalDescription = external.getDescription();
					originalFieldName = external.getFieldName();
				}
				// The message shows the other object's value in its display form, unless the
				// callback gives a description and field name.
				if (originalDescription.length() == 0 || originalDescription.equals(blankSubstitute)  == true) {
					originalDescription = getValue(check, true);
				}
				if (originalFieldName.length() == 0 || originalFieldName.equals(blankSubstitute)  == true) {
					originalFieldName = fieldName;
				}
				if (routingType == true) {
					return Msg.format("You have already using the routing specified in %0 in another %1", originalFieldName, base.getTypeName());
				} else {
					return Msg.format("You have already used the value:\n\n - %0\n\nfor %1 in a another %2", originalDescription, originalFieldName, base.getTypeName());
				}
			}
		}
		return "";
	}

	public String isChecked() {
		if (active == false) return "";
		if (prefsCollection.size() > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
			for (int i=0; i<prefsCollection.size(); i++) {
				if (prefs.getBoolean(prefsCollection.get(i), false) == true) return "";
			}
			return Msg.format("You must check at least one of the %0 checkboxes", fieldName);
		}
		return "";
	}
	
	/**
	 * Reads the public field named fieldVariable by reflection; a PhoneNumber gives its raw form
	 * for comparison and its display number for messages, and boxed ints, longs and booleans
	 * become strings. Any other type, or a reflection error that is printed, yields a fixed
	 * fallback string.
	 */
	private String getValue(ObjectBase check, boolean description) {
		try {
			Object detail = check.getClass().getField(fieldVariable).get(check);
			if (detail.getClass() == PhoneNumber.class) {
				if (description == true) {
					return ((PhoneNumber) detail).getNumber();
				} else {
					return ((PhoneNumber) detail).getRaw();
				}
			} else if (detail.getClass() == String.class) {
				return detail.toString();
			} else if (detail.getClass() == Integer.class) {
				int value = check.getClass().getField(fieldVariable).getInt(check);
				return Integer.toString(value);
			} else if (detail.getClass() == Long.class) {
				long value = check.getClass().getField(fieldVariable).getLong(check);
				return Long.toString(value);
			} else if (detail.getClass() == Boolean.class) {
				boolean value = check.getClass().getField(fieldVariable).getBoolean(check);
				return Boolean.toString(value);
			}	
		} catch (Exception ee) {
			Msg.print("    - Error = %0", ee.getMessage());
			ee.printStackTrace();
		}
		return "xxxxxx";
	}

	public void setActive(boolean truth) {
		active = truth;
	}
}
