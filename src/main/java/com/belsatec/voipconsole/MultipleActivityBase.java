/*
 * Hosts a MultipleBase fragment as an editor activity and routes back, accept, cancel and menu
 * actions to that fragment and its media engine. setValues stores the editing context in static
 * fields shared by every instance, and each call overwrites all six.
 */
package com.belsatec.voipconsole;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;

public class MultipleActivityBase extends EditorActivity {	
	protected static Object[] others=null;
	protected static PreferenceCategory category=null;
	protected static Preference parent=null;
	protected static EditorFragment parentFragment=null;
	protected static MultipleBase.DeleteListener listener=null;
	protected static boolean newPiece=false;

	@Override
	public void onBackPressed() {
		((MultipleBase)fragment).mediaEngine.killPlayer(true);
		// The player is stopped first. The activity then closes only if the fragment does not keep
		// it open, which MultipleBase does when validation fails.
		if (fragment.onBackPressed()==false) super.onBackPressed();
	}
	@Override
	public void cancelTapped() {
		((MultipleBase)fragment).cancelTapped();
		// Cleared after the fragment's reset so the discarded edits count as unchanged.
		fragment.changed=false;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// Accept behaves exactly like back, saving and validating through the fragment.
			case R.id.action_accept:
				onBackPressed();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MultipleBase fragment=(MultipleBase)this.fragment;
		boolean created=super.onCreateOptionsMenu(menu);
		fragment.mediaEngine.setSpeaker(menu);
		return created;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// There is no break, so home also reaches the media engine call, and every item is
			// reported as handled.
			case android.R.id.home:
				onBackPressed();
		}
		((MultipleBase)fragment).mediaEngine.onOptionsItemSelected(item.getItemId());
		return true;
	}
	public static void setValues(PreferenceCategory parentCategory, Preference parentPreference, EditorFragment frag, MultipleBase.DeleteListener deleteListener, boolean newObj,Object... otherValues) {
		category=parentCategory;
		parent=parentPreference;
		parentFragment=frag;
		listener=deleteListener;
		newPiece=newObj;
		others=otherValues;
	}
}
