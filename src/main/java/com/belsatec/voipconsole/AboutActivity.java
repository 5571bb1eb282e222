/*
 * Shows the app's version screen. onCreate sets the window title, and onResume fills the version
 * and build text in the current text colour. Each picks a Pro or Free wording by whether
 * Values.ver equals Values.vrr.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

public class AboutActivity extends BackActivity {
	
	private final String buildDate = "04-Mar-2024";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		super.onCreate(savedInstanceState);
        
        if (RestarterActivity.restart) 
        	return;       

		setContentView(R.layout.activity_about);

		// set title
		if (Values.ver.equals(Values.vrr))
        	setTitle("VoIP.ms Console Pro");
		else
			setTitle("VoIP.ms Console");
		
	}
	
	@Override
	protected void onResume() {

		TextView textVersion = (TextView)findViewById(R.id.textVersion);
		TextView textBuild = (TextView)findViewById(R.id.textBuildDate);
		
		textVersion.setTextColor(Values.textColor);
		textBuild.setTextColor(Values.textColor);
		
		try {
			PackageInfo pInfo;
			// versionName comes from the installed package. If the lookup throws, neither text is
			// set and the trace is only printed.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (Values.ver.equals(Values.vrr))
				textVersion.setText(Msg.format("Version %0 - Pro", pInfo.versionName));
			else
				textVersion.setText(Msg.format("Version %0 - Free", pInfo.versionName));
			textBuild.setText("Build Date: " + buildDate);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}
}
