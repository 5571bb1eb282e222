/*
 * Shows one package's fields as preference summaries. It takes the package from the top of
 * PackageActivity.stack, inflates the package preference screen, and after addExtensions looks
 * each preference up under a key extended with the package's addExt. Each summary is then filled
 * with a formatted value, and route ids are shown through the routes collection that
 * PackageActivity's prerequisites load. The find-usage entry launches the finder for the package
 * on top of the stack.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.preference.Preference;

public class PackageEditorFragment extends EditorFragment {

	private Preference textPackageName = null;
	private Preference textPackageMarkupFixed = null;
	private Preference textPackageMarkupPercent = null;
	private Preference textPackagePulse = null;
	private Preference textPackageMonthlyFee = null;
	private Preference textPackageSetupFee = null;
	private Preference textPackageFreeMinutes = null;
	private Preference textPackageIntRoute = null;
	private Preference textPackageCanadaRoute = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		if (RestarterActivity.restart)
			return;

		// The stack must be non-empty here; PackageActivity pushes the package before launching
		// the editor.
		Package packag = PackageActivity.stack.peek();
		
		// first set the preference screen
		addPreferencesFromResource(R.xml.package_preferences);	
		
		// Must run after the screen is inflated and before the findPreference calls below, which
		// use keys built by addExt.
		addExtensions(packag);		
		
		textPackageName = findPreference(packag.addExt("textPackageName"));
		textPackageMarkupFixed = findPreference(packag.addExt("textPackageMarkupFixed"));
		textPackageMarkupPercent = findPreference(packag.addExt("textPackageMarkupPercent"));
		textPackagePulse = findPreference(packag.addExt("textPackagePulse"));
		textPackageMonthlyFee = findPreference(packag.addExt("textPackageMonthlyFee"));
		textPackageSetupFee = findPreference(packag.addExt("textPackageSetupFee"));
		textPackageFreeMinutes = findPreference(packag.addExt("textPackageFreeMinutes"));
		textPackageIntRoute = findPreference(packag.addExt("textPackageIntRoute"));
		textPackageCanadaRoute = findPreference(packag.addExt("textPackageCanadaRoute"));

		// 32 is the same elementType that PackageActivity sets for packages.
		createFinder(32, packag);
					
		textPackageName.setSummary(withNone(packag.name));		
		// Fixed markup and the fees go through formatDollars; pulse and free minutes are shown as
		// plain integers.
		textPackageMarkupFixed.setSummary(Msg.formatDollars("$%0", packag.markupFixed));
		textPackageMarkupPercent.setSummary(Msg.format("%0%%", packag.markupPercent));
		textPackagePulse.setSummary(Integer.toString(packag.pulse));		
		textPackageMonthlyFee.setSummary(Msg.formatDollars("$%0", packag.monthlyFee));		
		textPackageSetupFee.setSummary(Msg.formatDollars("$%0", packag.setupFee));		
		textPackageFreeMinutes.setSummary(Integer.toString(packag.freeMinutes));	
		// Route ids become display text through the routes collection that executePrerequisites
		// loads alongside packages.
		textPackageIntRoute.setSummary(SystemTypes.getInstance().routes.find(packag.internationalRoute));				
		textPackageCanadaRoute.setSummary(SystemTypes.getInstance().routes.find(packag.canadaRoute));
		
		prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Reads the stack at click time rather than capturing packag, so it uses whichever
				// package is then on top.
				launchFinder(PackageActivity.stack.peek().name, "Package", "package", PackageActivity.stack.peek().id);		    	  
		    	return true;
		      }
		    });	
	}
}
