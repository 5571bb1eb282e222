/*
 * Hosts the general settings screen: it shows a settings fragment, switches it to setup-only mode
 * when the launching intent carries a "setup" extra, and on back returns a result chosen from the
 * stored "boolOptionsChanged" preference. The setupMode flag set in onCreate also decides which
 * help page the help menu opens.
 */
package com.belsatec.voipconsole;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;

public class GeneralPrefsActivity extends BackActivity {

	private GeneralPrefsFragment fragment = null;
	private boolean setupMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// If the configured theme cannot be applied, the error is ignored and the activity opens
		// with its default theme instead of failing.
		try {
			setTheme(Values.getAppTheme());
		} catch (Exception e) {
		}

		super.onCreate(savedInstanceState);

		// Stops after the base setup while a restart is pending, so no fragment is created.
		if (RestarterActivity.restart) return;

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragment = new GeneralPrefsFragment();
		Bundle fragmentArgs = new Bundle();
		fragment.setArguments(fragmentArgs);
		fragmentTransaction.replace(android.R.id.content, fragment);
		fragmentTransaction.commit();

		setTitle("Settings");

		Intent i = getIntent();
		if (i.hasExtra("setup")) {
			fragment.hideAllButSetup();
			setupMode = true;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_only, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		if (item.getItemId() == R.id.action_help) {
			HashMap<String, String> values = new HashMap<String, String>(1);
			if (setupMode) {
				values.put("page", "SetupSettings.htm");
			} else {
				values.put("page", "PrimarySettings.htm");
			}
			MainActivity.getInstance().launchActivity(WebViewActivity.class, values, this);
		}
		return super.onMenuItemSelected(featureID, item);
	}

	@Override
	public void onBackPressed() {

		// Back is ignored while the fragment reports invalid values, which keeps the user on the
		// screen until they are corrected.
		if (!fragment.confirmValidity()) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

		if (preferences.getBoolean("boolOptionsChanged", false)) {
			setResult(Values.SAVECHANGES);
		} else {
			setResult(Values.DONTSAVE);
		}

		finish();
		OS.exitAnimation(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SMS timer is restarted only when the SMS settings screen reports that its interval
		// changed.
		if (requestCode == SMSPrefsFragment.PREFS) {
			if (resultCode == SMSPrefsFragment.INTERVALCHANGED) {
				MainActivity.getInstance().startSMSTimer(false, this);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
