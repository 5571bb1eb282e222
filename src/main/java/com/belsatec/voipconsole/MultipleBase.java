/*
 * Base editor fragment for one item of a parent list, shown by MultipleActivityBase. Subclasses
 * add controls through the getNew helpers, which need screen, set by initialize on the first
 * onStart. Subclasses fill those controls from stored preferences in assignValuesToControls and
 * write them back in updateOurselves(Editor). On back, edits are saved and checked by FieldTester
 * and confirmValidity; then the parent preference's title and summary are refreshed and the parent
 * fragment is marked changed. Delete and discard go through dialogs whose buttons land in onClick,
 * and onDestroy removes a new item that was never changed.
 */
package com.belsatec.voipconsole;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MultipleBase extends EditorFragment implements DialogInterface.OnClickListener {
	public PreferenceCategory parentCategory=null;
	public Preference parentPreference=null;
	public EditorFragment parentFragment=null;
	public boolean newPiece=false;
	protected FieldTester tester=null;
	protected AlertDialog deleteDialog=null;
	protected DeleteListener listener=null;
	/**
	 * Implemented by the owner of the item list; redraw tells whether the list should be refreshed
	 * at once.
	 */
	public interface DeleteListener {
		void deleteObject(Preference p, boolean redraw);
	}
	public MultipleBase() {}
	/**
	 * Stores the editing context; the no-argument constructor leaves all of these fields null.
	 */
	protected MultipleBase(PreferenceCategory category, Preference parent, EditorFragment frag, DeleteListener deleteListener, boolean newObj) {
		super();
		parentCategory=category;
		parentPreference=parent;
		parentFragment=frag;
		newPiece=newObj;
		listener=deleteListener;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.element_base);
		if (busy!=null) busy.showSpinner(false);
		// The media engine exists from onCreate on, and the later methods that use it depend on
		// that.
		mediaEngine=new MediaPlayerEngine(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View view=super.onCreateView(inflater,viewGroup,savedInstanceState);
		// captureLongPress must be set before the view is created to take effect.
		if (captureLongPress) mediaEngine.setLongWatcher(prefList);
		return view;
	}
	public boolean captureLongPress=false;
	public MediaPlayerEngine mediaEngine=null;
	@Override
	public void onStart() {
		super.onStart();
		// initialized limits initialize to the first start, so controls are not added again when
		// the fragment restarts.
		if (initialized==false) {
			initialize();
			initialized=true;
		}
	}
	protected boolean initialized=false;
	protected void initialize() {
		tester=new FieldTester(this);
		screen=getPreferenceScreen();
		// When the screen is clicked and has a dialog, this enables the dialog's up button and
		// removes its list padding. Returning false lets the click be handled as usual.
		screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
			@Override public boolean onPreferenceClick(Preference pref) {
				@SuppressWarnings("deprecation")
				Dialog dialog=((PreferenceScreen)pref).getDialog();
				if (dialog!=null) {
					dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
					dialog.getActionBar().setHomeButtonEnabled(true);
					View parentView=dialog.getWindow().getDecorView().findViewById(android.R.id.list);
					parentView.setPadding(0,0,0,0);
				}
				return false;
			}
		});
	}
	public PreferenceScreen screen=null;
	/**
	 * Each getNew helper creates a control with the activity's context, adds it to screen and
	 * returns it, so the order of the calls sets the display order.
	 */
	protected EditTextPreference getNewText(String title, String key, int inputType) {
		EditTextPreference edit=new EditTextPreference(getActivity());
		// An inputType of 0 keeps the default input type.
		if (inputType!=0) edit.getEditText().setInputType(inputType);
		edit.setTitle(title);
		edit.setDialogTitle(title);
		edit.setKey(key);
		screen.addPreference(edit);
		return edit;
	}
	protected ListPreference getNewList(String title, String key) {
		ListPreference pref=new ListPreference(getActivity());
		pref.setTitle(title);
		pref.setDialogTitle(title);
		pref.setKey(key);
		screen.addPreference(pref);
		return pref;
	}
	protected ListPreference getNewList(String title, String key, int entryValues, int entries) {
		ListPreference pref=getNewList(title,key);
		pref.setEntryValues(entryValues);
		pref.setEntries(entries);
		return pref;
	}
	protected CheckBoxPreference getNewCheckBox(String title, String key) {
		CheckBoxPreference check=new CheckBoxPreference(getActivity());
		check.setTitle(title);
		check.setKey(key);
		screen.addPreference(check);
		return check;
	}
	protected Preference getNewPreference(String title, String key) {
		Preference preference=new Preference(getActivity());
		preference.setTitle(title);
		preference.setKey(key);
		screen.addPreference(preference);
		return preference;
	}
	protected PreferenceCategory getNewCategory(String title) {
		PreferenceCategory category=new PreferenceCategory(getActivity());
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}
	protected DatePreference getNewDate(String title, String key, boolean is24, boolean dateInput) {
		DatePreference date=new DatePreference(getActivity(),null);
		date.set24Hours(is24);
		date.setTitle(title);
		date.setDialogTitle(title);
		date.setKey(key);
		date.setDateType(dateInput);
		screen.addPreference(date);
		return date;
	}
	/**
	 * Loads stored values into the controls first, then refreshes the parent's title and summary
	 * without marking anything changed or committing.
	 */
	protected void beginDialog() {
		assignValues();
		updateOurselves(false);
		updateParent(false);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {		
		// Yes in the delete question saves the current values, has the listener drop the parent's
		// preference with a redraw, and closes the screen; without a listener, the tap does
		// nothing.
		if (dialog==deleteDialog) {
			if (listener!=null) {
				updateOurselves();
				listener.deleteObject(parentPreference,true);
				getActivity().finish();
				OS.exitAnimation(getActivity());
			}
		} else if (which==DialogInterface.BUTTON_NEGATIVE) {
			resetValues();
			assignValues();
			changed=false;
			getActivity().finish();
			OS.exitAnimation(getActivity());
		}
	}
	protected void updateOurselves() {
		updateOurselves(true);
	}
	/**
	 * triggerChanged marks the item edited and shows the checkmark. In every case the parent's
	 * title is refreshed and the subclass's writes are committed synchronously.
	 */
	protected void updateOurselves(boolean triggerChanged) {
		if (triggerChanged) {
			changed=true;
			showCheckmark();
		}
		parentPreference.setTitle(getTitle());
		Editor editor=PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit();
		updateOurselves(editor);
		editor.commit();
	}
	protected void updateOurselves(Editor preferences) {}
	protected String getTitle() {return "";}
	protected String getSummary() {return "";}
	/**
	 * With show set, the subclass hook commits, the parent fragment shows its checkmark and is
	 * marked changed; without it, only the displayed texts change.
	 */
	protected void updateParent(boolean show) {
		parentPreference.setTitle(getTitle());
		parentPreference.setSummary(getSummary());
		if (show) {
			updateParentCommit(PreferenceManager.getDefaultSharedPreferences(OS.appContext));
			parentFragment.setCheckmark(true);
			parentFragment.membersChanged=true;
		}
	}
	protected void updateParentCommit(SharedPreferences preferences) {}
	private void assignValues() {
		Editor editor=PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit();
		assignValuesToControls(editor);
		editor.commit();
	}
	protected void assignValuesToControls(Editor preferences) {}
	protected void askDelete(String string) {
		// Only Yes has a listener, so No just closes the dialog; %0 takes the item's name.
		deleteDialog=Alerts.question(Msg.format("Are You Sure you want to Delete this %0?",string),"Confirmation",getActivity(),true,"Yes",this,"No",null,"",null);
	}
	@Override
	protected boolean onBackPressed() {
		mediaEngine.killPlayer(true);
		return testExit();
	}
	/**
	 * Returns true to keep the screen open, which happens only when changed is set and a check
	 * fails. Unchanged items exit at once without saving. On success, updateParent gets true,
	 * since updateOurselves has just set changed.
	 */
	protected boolean testExit() {
		boolean result=true;
		if (changed) {
			updateOurselves();
			result=tester.testForViolations(screen.getContext());
			if (result) result=confirmValidity();
			if (result) updateParent(changed);
		}
		return (result==false);
	}
	@Override
	protected void resetValues() {
		assignValues();
		updateParent(false);
	}
	public void cancelTapped() {
		mediaEngine.killPlayer(true);
		resetValues();
	}
	@Override
	public void onDestroy() {
		try {
			// A new item closed without edits is removed from the parent without a redraw.
			// Otherwise the parent list scrolls back to its saved position when that position is
			// above 0. Any exception is ignored, so super.onDestroy still runs.
			if (changed==false && newPiece==true && listener!=null) listener.deleteObject(parentPreference,false);
				else if (parentFragment.smoothScrollPosition>0) parentFragment.prefList.smoothScrollToPosition(parentFragment.smoothScrollPosition);
		} catch (Exception e) {}
		super.onDestroy();
	}
	public void recordingType(ListPreference prefList, RecordingListener listener) {
		mediaEngine.recordingType(prefList,listener);
	}
	@Override
	protected void fillRecordings(ListPreference prefList, String key, String... blank) {
		mediaEngine.fillRecordings(prefList,key,blank);
	}
	@Override
	protected void fillRecordings(ListPreference prefList, int blanks, String... blank) {
		// The count of blanks is passed to the engine as a string in the key argument.
		mediaEngine.fillRecordings(prefList,String.valueOf(blanks),blank);
	}
	protected void showSpeakerIcon(boolean show) {
		mediaEngine.showSpeakerIcon(show);
	}
}
