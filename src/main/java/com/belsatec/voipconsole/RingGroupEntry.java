/*
 * Edits a single ring group member held in a RingGroupElement through three preferences: whether
 * calls are routed to it, its ring time, and whether answering also needs a press of 1. Each
 * change listener writes the new value straight into element and then calls updateOurselves. The
 * constructor keeps a separate copy of the element, and resetValues copies it back to undo the
 * edits. The word used in the control labels comes from the prefix of the member's name.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

public class RingGroupEntry extends MultipleBase {
	private CheckBoxPreference checkRingGroupActive = null;
	private ListPreference listRingGroupRingTime = null;
	private CheckBoxPreference checkRingGroupPressOne = null;
	private RingGroupElement element = null;
	/**
	 * element is the very object passed in, so edits change it in place; this copy stays as it was
	 * at construction.
	 */
	private RingGroupElement originalElement = null;
	private String typeName = "";

	protected RingGroupEntry(PreferenceCategory category, Preference parent, EditorFragment parentFragment, DeleteListener listener, RingGroupElement value) {
		super(category, parent, parentFragment, listener, false);
		originalElement = null;

		element = value;
		originalElement = new RingGroupElement(value);
		// Only the name prefix sets the label word: "sip:..." gives "SIP URI", and a name with
		// none of the three prefixes gives "Member".
		if (value.name.startsWith("account:")){
			typeName = "Account";
		} else if (value.name.startsWith("sip:")){
			typeName = "SIP URI";
		} else if (value.name.startsWith("fwd:")){
			typeName = "Forward";
		} else {
			typeName = "Member";
		}

	}

	public RingGroupEntry(){
		element = null;
		originalElement = null;
	}

	@Override
	protected void initialize() {
		super.initialize();

		// setup the check box for active
		checkRingGroupActive = getNewCheckBox("Route to this " + typeName, "checkRingGroupActive");
		checkRingGroupActive.setSummary("If checked, this " + typeName + " will have the call routed to it");

		// the ring time
		listRingGroupRingTime = getNewList("Ring Time", "listRingGroupRingTime");

		// the check box for press one
		checkRingGroupPressOne = getNewCheckBox("Press 1", "checkRingGroupPressOne");
		checkRingGroupPressOne.setSummary("If checked, then picking up the phone must also be accompanied by the pressing of the 1 key");

		// set the on click listeners
		checkRingGroupActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				element.active = Converters.parseBoolean(newValue.toString());
				updateOurselves();
				return true;
			}
		});

		listRingGroupRingTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// convert to time
				String[] newTime = newValue.toString().split(" ");

				try {
					element.ringTime = Integer.parseInt(newTime[0]);
				} catch (NumberFormatException e){
					element.ringTime = 20;
				}

				preference.setSummary(newValue.toString());

				updateOurselves();
				return true;
			}
		});

		checkRingGroupPressOne.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				element.pressOne = Converters.parseBoolean(newValue.toString());
				updateOurselves();
				return true;
			}
		});

		beginDialog();
	}

	@Override
	protected String getTitle() {
		return element.title;
	}

	@Override
	protected String getSummary() {
		return element.getSummary();
	}

	@Override
	protected void assignValuesToControls(SharedPreferences.Editor editor) {
		checkRingGroupActive.setChecked(element.active);
		fillRingTimes(listRingGroupRingTime, element.ringTime, 1, 60);
		checkRingGroupPressOne.setChecked(element.pressOne);

		// The ring time is also stored as text under its own key in the editor.
		editor.putString("textRingGroupRingTime", Integer.toString(element.ringTime));
	}

	@Override
	protected void updateParentCommit(SharedPreferences prefs) {
		((CheckBoxPreference) parentPreference).setChecked(element.active);
		// now update the summary and such
		super.updateParentCommit(prefs);
	}

	@Override
	protected void resetValues(){
		// The snapshot is copied back first, so the base reset that follows sees the restored
		// values.
		element.copy(originalElement);

		super.resetValues();
	}
}
