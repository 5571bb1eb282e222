/*
 * Opens the package editor read-only: unless a restart is pending it sets title and type name and
 * shows PackageEditorFragment, and both preference hooks are empty so nothing is written back.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class PackageEditorActivity extends EditorActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (EditorActivity.restart)
			return;
		setTitle("Package (Read-Only)");		
		typeName = "Package";
		createFragment(new PackageEditorFragment());
	}
	@Override
	protected void writePreferences(SharedPreferences.Editor editor) {}
	@Override
	protected void readPreferences(SharedPreferences prefs) {}
}
