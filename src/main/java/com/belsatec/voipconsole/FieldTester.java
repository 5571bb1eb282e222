/*
 * Gathers field checks for an editor in three lists and runs them in a fixed order: blank fields
 * first, then duplicates, then required checkboxes. testForViolations stops at the first failure,
 * shows its message and returns false. With a click listener the message is a question whose
 * "Re-Edit" and "Exit" buttons both report to that listener; without one it is a plain OK alert.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class FieldTester {
	
	private final ArrayList<FieldDescription> nullFields = new ArrayList<FieldDescription>();
	private final ArrayList<FieldDescription> duplicateFields = new ArrayList<FieldDescription>();
	private final ArrayList<FieldDescription> checkFields = new ArrayList<FieldDescription>();
	static public String USEDEFAULT = "~~~~~~";
	private DialogInterface.OnClickListener listener = null;
	private Context context = null;

	public FieldTester() {
		
	}
	
	public FieldTester(DialogInterface.OnClickListener respond) {
		listener = respond;
	}
	
	public void clear() {
		nullFields.clear();
		duplicateFields.clear();
		checkFields.clear();
	}

	/**
	 * Has no collection or variable name, so only isBlank can be used on it.
	 */
	public FieldDescription addNullField(ObjectBase owner, String fieldName, String pref) {
		FieldDescription test = new FieldDescription(null, owner, fieldName, pref, "");
		nullFields.add(test);
		return test;
	}
	
	public FieldDescription addDuplicateField(CollectionBase children, ObjectBase owner, String fieldName, String pref, String variable) {
		FieldDescription test = new FieldDescription(children, owner, fieldName, pref, variable);
		duplicateFields.add(test);
		return test;
	}
	
	/**
	 * Registers two separate descriptions for the same preference, one in each list, and returns
	 * neither, so no callbacks can be attached.
	 */
	public void addNullDuplicateField(CollectionBase children, ObjectBase owner, String fieldName, String pref, String variable) {
		FieldDescription test = new FieldDescription(owner, fieldName, pref);
		nullFields.add(test);
		test = new FieldDescription(children, owner, fieldName, pref, variable);
		duplicateFields.add(test);
	}
	
	public FieldDescription addCheckField(ObjectBase owner, String fieldName, String...pref) {
		FieldDescription test = new FieldDescription(owner, fieldName, pref);
		checkFields.add(test);
		return test;
	}
	
	/**
	 * The context must be stored before any showError call, which builds the alert with it.
	 */
	public boolean testForViolations(Context ourContext) {
		this.context = ourContext;
		String error;
		for (int i=0; i<nullFields.size(); i++) {
			error = nullFields.get(i).isBlank();
			Msg.print("Error = %0", error);
			if (error.length() > 0) {
				showError(error);
				return false;
			}
		}
		for (int i=0; i<duplicateFields.size(); i++) {
			error = duplicateFields.get(i).isDuplicate();
			if (error.length() > 0) {
				showError(error);
				return false;
			}
		}
		for (int i=0; i<checkFields.size(); i++) {
			error = checkFields.get(i).isChecked();
			if (error.length() > 0) {
				showError(error);
				return false;
			}
		}
		return true;
	}
	
	public void showError(String format, Object... parms) {
		WaitSpinnerController.killSpinner();
		if (listener != null) {
			String message =  Msg.format(format, parms);
			Alerts.question(message, "Errors Found", context, true, "Re-Edit", listener, "Exit", listener, "", null);
		} else {
			Alerts.ok(Msg.format(format, parms), "Errors Found", context);
		}
	}

}
