package com.belsatec.voipconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

/* This is the class that implements the creation of a shortcut that
 * executes a VoIP Console activity directly, as if it were a command line
 * argument.
 */
public class IconNamePopup {
	
	private Activity activity = null;
	private String shortName = "";
	private String fullName = "";
	private String key = "";

	/**
	 * shortName is the default label and dialog title, fullName is used in the question, and key
	 * is the page the shortcut opens.
	 */
	public IconNamePopup(Activity activity, String shortName, String fullName, String key) {
		
		this.activity = activity;
		this.shortName = shortName;
		this.fullName = fullName;
		this.key = key;
	}
	
	public void execute() {
		
		final AlertDialog dialog = Alerts.question(
			Msg.format("Do you wish to create a Home Screen shortcut to %0?", fullName),
			Msg.format("Create %0 Shortcut", shortName),
			activity,
			R.layout.popup_icon_name,
			true,
			"Yes",
			null, 
			"No",
			null,
			"",
			null
		);
		
		// The name field comes from R.layout.popup_icon_name. It starts as shortName, and whatever
		// the user types there becomes the shortcut label.
		final TextView textIconName = (TextView) dialog.findViewById(R.id.textIconName);
		textIconName.setText(shortName);
		
		// Click on Yes:
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					
					// The shortcut runs an invisible activity to avoid interference with the application UI:
					Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
					// The component is named explicitly, so the shortcut always opens
					// InvisibleActivity. That activity then forwards the StartPage extra to the
					// main activity.
					shortcutIntent.setComponent(new ComponentName("com.belsatec.voipconsole", "com.belsatec.voipconsole.InvisibleActivity"));
					
					// The invisible activity needs to know what page to show:
					shortcutIntent.putExtra("StartPage", key);
			
					// For API 26 and higher, the pinned shortcut method is used:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						
						// Create the shortcut the newer way:
					    ShortcutManager shortcutManager = OS.appContext.getSystemService(ShortcutManager.class);
					    // If the launcher cannot pin shortcuts, nothing is created, but the dialog
					    // is still dismissed.
					    if (shortcutManager.isRequestPinShortcutSupported()) {

					    	// Build the shortcut:
					        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(OS.appContext, "shortcutID_" + key).setIcon(Icon.createWithResource(OS.appContext, R.drawable.ic_launcher)).setShortLabel(textIconName.getText().toString()).setIntent(shortcutIntent).build();
					        // Each page gets its own shortcut ID, "shortcutID_" followed by the page key.
					        // Because the callback is null, no result of the pin request comes
					        // back.
					        shortcutManager.requestPinShortcut(pinShortcutInfo, null);
					    }
					}
					else {
							
						// Intent used to create the desired shortcut with new properties:
						Intent addIntent = new Intent();
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, textIconName.getText().toString());
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(), R.drawable.ic_launcher));
						// Older launchers take the shortcut through this broadcast. The page key
						// travels inside shortcutIntent, not on addIntent.
						addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
								
						// Broadcast -- send the request to Android to create the shortcut:
						activity.getApplicationContext().sendBroadcast(addIntent);
					}
					
					// We're no longer needed:
					dialog.dismiss();
				}
			}
		);

	}
}
