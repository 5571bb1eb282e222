/*
 * Static helpers shared across the app. Every method resolves system services, preferences or
 * resources through appContext, so setAppContext must run first. The class holds storage paths and
 * shows or hides the soft keyboard. It loads contact photos into badges through an in-memory
 * bitmap cache keyed by photo URI. It applies activity transition animations chosen by a stored
 * preference and shows centred toasts.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.QuickContactBadge;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;

public class OS {
	/**
	 * Both paths are built from external storage when the class loads. setAppContext rebuilds
	 * rootPath in the same form.
	 */
	public static String baseRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data";
	public static String rootPath = OS.baseRootPath + "/VoIPConsole/";
	public static Context appContext;
	public static ArrayList<Context> contexts = null;
	/**
	 * Nothing here removes entries, so each decoded bitmap stays cached for the life of the
	 * process. The default picture is stored under "none".
	 */
	private static final HashMap<String, Bitmap> images = new HashMap<>();
	
	public static void setAppContext(Context context) {
		OS.appContext = context;
		if (OS.contexts == null) {
			OS.contexts = new ArrayList<Context>();
		}
		OS.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/VoIPConsole/";
	}
	
	public static void showKeyboard(boolean forceShow) {
		// In landscape the keyboard is toggled only when forceShow is true. Because this toggles,
		// calling it while the keyboard is up can hide it.
		if (forceShow || getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			InputMethodManager imm = (InputMethodManager) OS.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	
	public static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) OS.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public static int getScreenOrientation() {
		return OS.appContext.getResources().getConfiguration().orientation;
	}

	public static void loadContactPhoto(QuickContactBadge contactBadge, String photoUriStr, String contactIdStr, String lookupUri) {
		try {
			// A null, empty or literal "null" URI string falls back to the default picture.
			if (photoUriStr != null && photoUriStr.length() > 0 && !photoUriStr.equalsIgnoreCase("null")) {
				if (images.containsKey(photoUriStr)) {
					if (contactBadge != null) {
						contactBadge.setImageBitmap(images.get(photoUriStr));
					}
				} else {
					Uri photoUri = Uri.parse(photoUriStr);
					AssetFileDescriptor input;
					// A URI not yet cached is decoded once here; later calls reuse the cached
					// bitmap.
					input = OS.appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
					try {
						FileDescriptor fd = input.getFileDescriptor();
						if (fd != null) {
							Bitmap iconBitmap = BitmapFactory.decodeFileDescriptor(fd, null, null); 
							images.put(photoUriStr, iconBitmap);
							if (contactBadge != null) {
								contactBadge.setImageBitmap(iconBitmap);
							}
						}
					} finally {
						// The descriptor is closed even when decoding throws.
						input.close();
					}
				}
			} else {
				if (images.containsKey("none")) {
					if (contactBadge != null) {
						contactBadge.setImageBitmap(images.get("none"));
					}
				} else {
					// The default picture is decoded from a resource on first use and then served
					// from the cache.
					Bitmap iconBitmap = BitmapFactory.decodeResource(contactBadge.getContext().getResources(),  R.drawable.ic_contact_picture_2);
					images.put("none", iconBitmap);
					if (contactBadge != null) {
						contactBadge.setImageBitmap(iconBitmap);
					}
				}
			}
		} catch (Exception e1) {
			
		}
		// Any photo-loading error above is swallowed, so the contact link is still attempted. It
		// is assigned only when both the id and the lookup key are non-empty, and a non-numeric id
		// is skipped.
		if (contactBadge != null && contactIdStr.length() > 0 && lookupUri.length() > 0) {
			try {
				contactBadge.assignContactUri(ContactsContract.Contacts.getLookupUri(Long.parseLong(contactIdStr), lookupUri)); 
			} catch (NumberFormatException e) {
				
			}
		}
	}
	
	static void enterAnimation(Activity activity) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			// The preference is stored as a string and defaults to "1", a crossfade. A non-numeric
			// value skips the override, and a number outside 1 to 5 keeps the system transition.
			int transitionIndex = Integer.parseInt(prefs.getString("listOptionsTransitions", "1"));
			switch (transitionIndex) {
				case 1: activity.overridePendingTransition(R.animator.enter_crossfade, R.animator.exit_crossfade);
				break;
				case 2: activity.overridePendingTransition(R.animator.enter_slide1, R.animator.enter_slide2);
				break;
				case 3: activity.overridePendingTransition(R.animator.enter_slide1, R.animator.enter_slide3);
				break;
				case 4: activity.overridePendingTransition(R.animator.enter_slide1, R.animator.enter_slide4);
				break;
				case 5: activity.overridePendingTransition(R.animator.enter_vertical_slide, R.animator.enter_slide3);
				break;
			}
			
		} catch (NumberFormatException e1) {
			
		}
	}
	
	static void exitAnimation(Activity activity) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			int transitionIndex = Integer.parseInt(prefs.getString("listOptionsTransitions", "1"));
			switch (transitionIndex) {
				case 1: activity.overridePendingTransition(R.animator.enter_crossfade, R.animator.exit_crossfade);
				break;
				case 2: activity.overridePendingTransition(R.animator.exit_slide1, R.animator.exit_slide2);
				break;
				// An enter animation of 0 means none, so only the exiting screen animates.
				case 3: activity.overridePendingTransition(0, R.animator.exit_slide2);
				break;
				case 4: activity.overridePendingTransition(R.animator.exit_slide4, R.animator.exit_slide2);
				break;
				case 5: activity.overridePendingTransition(0, R.animator.exit_vertical_slide);
				break;
			}
			
		} catch (NumberFormatException e1) {
			
		}
	}
	
	public static void showToast(String message) {
		// Shows the message for the long duration, centred on screen rather than at the default
		// position.
		Toast toast = Toast.makeText(OS.appContext, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
