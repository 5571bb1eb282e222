package com.belsatec.voipconsole;

import android.os.Bundle;

/* IVRResponseActivity
 * 
 * This is the main activity to manage a single IVRResponse.
 * 
 * Parameters expected: a Response object.
 */
public class IVRResponseActivity extends MultipleActivityBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The base call must come first, because restart and the values passed to IVRResponse are
		// only read after it has run.
		super.onCreate(savedInstanceState);
		
		// If this is a restart, we don't need to create anything -- it's already there as it has state:
		if (restart)
			return;

		// Set the Activity title:
		setTitle("IVR Response");

		// Indicate no type is specified for this activity; we always use our own title:
		typeName = "";
	
		// Create the menu structure & populate initial list:
		createFragment(new IVRResponse(category, parent, parentFragment, listener, (Response)others[0], newPiece));
	}
}
