package com.belsatec.voipconsole;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * The <code>BackActivity</code> is the base class for the simple screens that are not lists:
 * it shows the Up arrow in the action bar and leaves with the app's exit animation.
 */
public class BackActivity extends RestarterActivity {

	/**
	 * Apply the app theme and turn on the Up arrow.
	 * 
	 * @param savedInstanceState The saved state, passed on to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for Android to apply it.
		setTheme(Values.getAppTheme());
		super.onCreate(savedInstanceState);
		// RestarterActivity has already backed out, so there is nothing to set up.
		if (RestarterActivity.restart)
			return;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Up (home) behaves like the Back button.  Subclasses that override
	 * <code>onMenuItemSelected</code> reach this through the superclass.
	 * 
	 * @param item The item chosen.
	 * @return True for home, otherwise the result of the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Close the activity with the exit animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		OS.exitAnimation(this);
	}
}
