/*
 * Edits one range of a time condition: a start and an end time of day, each with a day of the
 * week, plus an Anytime (24/7) checkbox and a delete entry. The constructor keeps a copy of the
 * Condition so that resetValues can restore it. initialize builds the controls, and each change
 * handler writes straight into the Condition and then calls showRange and updateOurselves.
 * confirmValidity checks the edited range against the other ranges of the condition on
 * TimeConditionActivity.stack and uses performOverlapTest for ranges of the same day kind.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.GregorianCalendar;

public class TimeConditionRange extends MultipleBase {

	private DatePreference dateConditionFrom = null;
	private DatePreference dateConditionTo = null;
	private ListPreference listConditionDOWFrom = null;
	private ListPreference listConditionDOWTo = null;
	private Preference prefConditionDelete = null;
	private CheckBoxPreference checkConditionAnytime = null;
	
	private Condition condition = null;
	/**
	 * Snapshot taken at construction through the copy constructor. resetValues copies it back into
	 * condition, which undoes every edit made on this screen.
	 */
	private Condition originalCondition = null;
	
	public TimeConditionRange(PreferenceCategory parent, Preference pref, EditorFragment parentInstance,	
			DeleteListener listener, Condition condition, boolean newPiece) {
		super(parent, pref, parentInstance, listener, newPiece);
		this.condition = condition;
		originalCondition = new Condition(condition);
	}
	
	public TimeConditionRange() { }
	
	@Override
	protected void initialize() {
		super.initialize();
		
		getNewCategory("From");
		dateConditionFrom = getNewDate("Time", "dateConditionFrom", true, false);
		listConditionDOWFrom = getNewList("Day of the Week", "listConditionDOWFrom");
		listConditionDOWFrom.setSummary(listConditionDOWFrom.getValue());
		
		getNewCategory("To");
		dateConditionTo = getNewDate("Time", "dateConditionTo", true, false);
	
		listConditionDOWTo = getNewList("Day of the Week", "listConditionDOWTo");
		listConditionDOWTo.setSummary(listConditionDOWTo.getValue());

		getNewCategory("Options");
		checkConditionAnytime = getNewCheckBox("Anytime (24/7)", "checkConditionAnytime");
		prefConditionDelete = getNewPreference("Remove this Condition", "prefConditionDelete");
		checkConditionAnytime.setSummary("Check this to create a condition that covers ALL TIMES");

		dateConditionFrom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference dateConditionFrom, Object o) {
				// Only a value that differs from the shown summary is applied. The text is split
				// at ":" into hour and minute, so "9:30" gives startHour 9 and startMinute 30.
				// showRange then recomputes the Anytime state from the updated fields.
				if ((dateConditionFrom.getSummary() == null) || !dateConditionFrom.getSummary().toString().equals(o.toString())) {
					dateConditionFrom.setSummary(o.toString());
					String[] timeParts = o.toString().split(":");
					condition.startHour = Integer.parseInt(timeParts[0]);
					condition.startMinute = Integer.parseInt(timeParts[1]);
					showRange();
					updateOurselves();
				}
				
				return true;
		}});
		
		listConditionDOWFrom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference listConditionDOWFrom, Object o) {
				if ((listConditionDOWFrom.getSummary() == null) || !listConditionDOWFrom.getSummary().toString().equals(o.toString())) {
					listConditionDOWFrom.setSummary(o.toString());
					// The shown day label is mapped back to its stored key with reverseKey.
					// showRange and confirmValidity compare that key with "*".
					condition.startDOW = SystemTypes.getInstance().daysOfWeek.reverseKey(o.toString());
					showRange();
					updateOurselves();
				}
				return true;
		}});
	
		dateConditionTo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference dateConditionTo, Object o) {
				if ((dateConditionTo.getSummary() == null) || !dateConditionTo.getSummary().toString().equals(o.toString())) {
					dateConditionTo.setSummary(o.toString());
					// Parsed the same way as the start time, into endHour and endMinute.
					String[] timeParts = o.toString().split(":");
					condition.endHour = Integer.parseInt(timeParts[0]);
					condition.endMinute = Integer.parseInt(timeParts[1]);
					showRange();
					updateOurselves();
				}
				return true;
		}});
	
		listConditionDOWTo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference listConditionDOWTo, Object o) {
				if ((listConditionDOWTo.getSummary() == null) || !listConditionDOWTo.getSummary().toString().equals(o.toString())) {
					listConditionDOWTo.setSummary(o.toString());
					// Stores the key for the label, as the start day handler does.
					condition.endDOW = SystemTypes.getInstance().daysOfWeek.reverseKey(o.toString());
					showRange();
					updateOurselves();
				}
				return true;
		}});

		prefConditionDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference prefConditionDelete) {
				askDelete("Condition");
				return true;
		}});
		
		checkConditionAnytime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference dateConditionFrom, Object o) {
				// The new checkbox value arrives as text. Unticking it ("false") passes true,
				// which enables the range controls. Ticking it passes false, which zeroes both
				// times and sets both days to Any.
				showRange(o.toString().equalsIgnoreCase("false"));
				updateOurselves();
				return true;
		}});

		beginDialog();
	}
	
	protected void showRange() {
		// value ends up true as soon as any of the four parts differs from the anytime state. For
		// example, 0:00 to 0:00 with both days "*" leaves it false, so the box is ticked and the
		// controls are disabled, while an end of 17:00 alone makes it true.
		boolean value = ((condition.startHour != 0) || (condition.startMinute != 0)) ? true : false;
		if ((condition.endHour != 0) || (condition.endMinute != 0)) value = true;
		if (!condition.startDOW.equals("*")) value = true;
		if (!condition.endDOW.equals("*")) value = true;
		checkConditionAnytime.setChecked(!value);
		showRange(value);
	}
	
	private void showRange(boolean value) {
		 // With value false the range is forced to the anytime state: both pickers are set to
		 // midnight, both day lists to "Any", and the Condition to 0:00 with the key for "Any".
		 // Whether the controls are enabled follows value in both cases.
		 if (!value) {
			GregorianCalendar time = new GregorianCalendar(1900,0,1,0,0,0);
			dateConditionFrom.setDate(time.getTime());
			dateConditionTo.setDate(time.getTime());
			listConditionDOWFrom.setValue("Any");
			listConditionDOWTo.setValue("Any");
			listConditionDOWFrom.setSummary("Any");
			listConditionDOWTo.setSummary("Any");
			condition.startHour = 0;
			condition.startMinute = 0;
			condition.startDOW = SystemTypes.getInstance().daysOfWeek.reverseKey("Any");
			condition.endHour = 0;
			condition.endMinute = 0;
			condition.endDOW = SystemTypes.getInstance().daysOfWeek.reverseKey("Any");
		}
		dateConditionFrom.setEnabled(value);
		dateConditionTo.setEnabled(value);
		listConditionDOWFrom.setEnabled(value);
		listConditionDOWTo.setEnabled(value);
	}

	@Override
	protected String getSummary() {
		return condition.toString();
	}
	
	@Override
	protected void assignValuesToControls(SharedPreferences.Editor ed) {
		dateConditionFrom.setDate(condition.getStartTime());
		dateConditionFrom.setSummary(condition.getStartTime());
		dateConditionTo.setDate(condition.getEndTime());
		dateConditionTo.setSummary(condition.getEndTime());
		SystemTypes.getInstance().daysOfWeek.fillPreference(listConditionDOWFrom, condition.startDOW);
		SystemTypes.getInstance().daysOfWeek.fillPreference(listConditionDOWTo, condition.endDOW);
		// A new range always starts unticked with its controls enabled, even when all its fields
		// are zero. A stored range follows isUnconditional.
		if (newPiece) {
			checkConditionAnytime.setChecked(false);
			showRange(true);
		} else {
			checkConditionAnytime.setChecked(condition.isUnconditional());
			showRange(!condition.isUnconditional());
		}
	}

	@Override
	protected void updateOurselves(SharedPreferences.Editor editor) {
		// Writes the text shown in each control's summary under that control's key.
		editor.putString("dateConditionFrom", dateConditionFrom.getSummary().toString());
		editor.putString("dateConditionTo", dateConditionTo.getSummary().toString());
		editor.putString("listConditionDOWFrom", listConditionDOWFrom.getSummary().toString());
		editor.putString("listConditionDOWTo", listConditionDOWTo.getSummary().toString());
	}

	@Override
	protected void updateParentCommit(SharedPreferences prefs) {
		// After a commit the range no longer counts as new. The parent's click handler and
		// assignValuesToControls read this flag the next time the range is opened.
		condition.newPiece = false;
	}
	
	@Override
	public boolean confirmValidity() {
		// An ANYTIME range is refused while the condition's list holds more than one range.
		if (condition.isUnconditional() && (TimeConditionActivity.stack.peek().conditions.size() > 1)) {
			tester.showError("You cannot define an ANYTIME condition if there are already other conditions assigned");
			return false;
		}
		// Equal values from getStartMinutes and getEndMinutes are rejected as an empty range.
		if (condition.getStartMinutes() == condition.getEndMinutes()) {
			tester.showError("No range has been specified. Start and end times do not differ");
			return false;
		}
		// Both days must be "*" or both must be set. A start of "*" with a specific end day fails,
		// and so does the reverse.
		if (condition.startDOW.equals("*") && !condition.endDOW.equals("*")
				|| !condition.startDOW.equals("*") && condition.endDOW.equals("*")) {
			tester.showError("If one time specifies a day-of-the-week, so must the other");
			return false;
		}
		// Ranges for which isMatch is true are skipped. An existing ANYTIME range blocks the save.
		// Overlap is tested only when both ranges use "*" days or both use specific days, so a "*"
		// range is never compared with a day-specific one.
		for (int i=0; i < TimeConditionActivity.stack.peek().conditions.size(); i++) {
			Condition op = TimeConditionActivity.stack.peek().conditions.get(i);
			if (!op.isMatch(condition)) {
				if (op.isUnconditional()) {
					tester.showError("An ANYTIME condition already exists");
					return false;
				}
				if (condition.startDOW.equals("*")) {
					if (op.startDOW.equals("*"))
						if (!performOverlapTest(op)) return false;
				} else {
					if (!op.startDOW.equals("*"))
						if (!performOverlapTest(op)) return false;
				}
			}
		}
		
		return true;
	}
	
	private boolean performOverlapTest(Condition op) {
		boolean tpi, tpo, clear;
		// A range whose start value is not below its end value is treated as wrapping past the end
		// of the day.
		int timeStart = condition.getStartMinutes();
		int timeEnd = condition.getEndMinutes();
		int pWindowStart = op.getStartMinutes();
		int pWindowEnd = op.getEndMinutes();
		tpi = timeStart < timeEnd; // this range lies within one day
		tpo = pWindowStart < pWindowEnd; // the existing range lies within one day
		if (tpi && !tpo) {
			clear = (pWindowEnd <= timeStart) && (pWindowStart >= timeEnd);
		} else if (!tpi && tpo) {
			clear = (timeEnd <= pWindowStart) && (timeStart >= pWindowEnd);
		} else if (tpi && tpo) {
			// With both ranges inside one day, values 540–720 against 720–840 are clear because
			// timeEnd 720 <= pWindowStart 720, while 600–780 against 720–840 fails both tests.
			clear = (timeEnd <= pWindowStart)
					|| (timeStart >= pWindowEnd);
		} else { // two ranges that both cross midnight always overlap
			clear = false;
		}
		if (clear) return true;
		// The overlapping range is passed along with the message to fill the %0 placeholder.
		tester.showError("This range overlaps an existing range of:\n\n%0", op);
		return false;
	}
	
	@Override
	protected void resetValues() {
		// Restores the Condition's fields before the superclass reset runs.
		condition.copy(originalCondition);
		super.resetValues();
	}
	
	@Override
	protected String getTitle() {
		return "Condition";
	}
}
