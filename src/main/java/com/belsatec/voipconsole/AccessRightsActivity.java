/*
 * Hosts the access-rights editor fragment as the whole content view, with a help menu entry. On
 * back it reports to the caller whether options changed. The fragment clears the
 * boolOptionsChanged preference when it is created. onBackPressed reads that preference once the
 * fragment confirms its values are valid, then returns SAVECHANGES or DONTSAVE.
 */
package com.belsatec.voipconsole;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;

public class AccessRightsActivity extends BackActivity {

	private AccessRightsFragment fragment = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		// A theme that can't be applied is ignored, and the default theme stays.
		try { setTheme(Values.getAppTheme());} catch (Exception ex) { }
	
        super.onCreate(savedInstanceState);
        
        // A pending restart skips creating the fragment, so nothing else on this screen is set up.
        if (RestarterActivity.restart) 
        	return;      

    	FragmentManager mgr = getFragmentManager();
        FragmentTransaction trans = mgr.beginTransaction();
        fragment = new AccessRightsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        trans.replace(android.R.id.content,  fragment);
        trans.commit();

		setTitle("Access Rights");
        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_only, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

	    if (item.getItemId() == R.id.action_help) {
	    	
	    	HashMap<String,String> params = new HashMap<String,String>(1);
	    	params.put("page", "AccessRights.htm");
	    	// Opens the help page for this screen in the app's web viewer. The selection still
	    	// goes on to the base handler.
	    	MainActivity.getInstance().launchActivity(WebViewActivity.class, params, this);
	    }
	    
        return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back stays on this screen while the fragment reports invalid values.
		if (!fragment.confirmValidity())
			return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
		boolean changed = prefs.getBoolean("boolOptionsChanged", false);
				
		if (changed) // SAVECHANGES tells the parent that options changed
			setResult(Values.SAVECHANGES);
		else
			setResult(Values.DONTSAVE);
			
		finish();
		OS.exitAnimation(this);

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an SMS preferences result that reports a changed interval restarts the SMS timer.
		if (requestCode == SMSPrefsFragment.PREFS && resultCode == SMSPrefsFragment.INTERVALCHANGED)
    		MainActivity.getInstance().startSMSTimer(false, this);
		
        super.onActivityResult(requestCode, resultCode, data);
    }
}
