package com.belsatec.voipconsole;

/**
 * The <code>ExitResponse</code> should be implemented by any class
 * that responds to the resultCode describing how the user chose to
 * leave an editor.
 */
public interface ExitResponse {

	/**
	 * In EditorActivity, RESULT_OK accepts, DialogInterface.BUTTON_NEUTRAL stays in the editor, and
	 * any other code exits as a cancel.
	 */
	public void exitResponse(int resultCode);
	
}
