/*
 * A dialog-backed preference that lets the user pick either a calendar date or a time of day,
 * depending on dateType, and stores the choice as a formatted string. The stored text is
 * "dd-MMM-yyyy" for dates and "H:mm" for times, both in US locale. The picker reports each change
 * into changedValue; only a positive dialog close copies it into dateString, persists it and
 * refreshes the summary. getDate() turns the current string back into a Calendar, falling back to
 * the start of 1970, and that fallback is shown as "<Unassigned>".
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("unused")
public class DatePreference extends DialogPreference implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {

	/**
	 * Shared by every instance; US locale keeps the month abbreviation stable, so persisted
	 * strings parse back regardless of the device language.
	 */
	private final static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
	private final static SimpleDateFormat timeFormatter = new SimpleDateFormat("H:mm", Locale.US);

	/**
	 * True shows a DatePicker, false a TimePicker; both setters must run before the dialog view is
	 * created, because onCreateDialogView reads them.
	 */
	private boolean dateType = true;
	private boolean time24 = false;

	/**
	 * Current committed value in the active format; changedValue holds the picker's pending value
	 * until the dialog closes.
	 */
	private String dateString;
	private String changedValue;

	private DatePicker datePicker;
	private TimePicker timePicker;

	public DatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

	@Override
	protected View onCreateDialogView() {
		// Changes the default locale for the whole process, not just this dialog.
		Locale.setDefault(Locale.US);
		Calendar theDate = getDate();
		if (dateType) {
			datePicker = new DatePicker(getContext());
			datePicker.setCalendarViewShown(false);
			// Seeds the picker from the stored value, and passing this makes onDateChanged fire on
			// every user edit.
			datePicker.init(theDate.get(Calendar.YEAR),
							theDate.get(Calendar.MONTH),
                            theDate.get(Calendar.DAY_OF_MONTH), this);
			return datePicker;
		} else {
			timePicker = new TimePicker(getContext());
			timePicker.setIs24HourView(time24);
			timePicker.setCurrentHour(theDate.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(theDate.get(Calendar.MINUTE));
			timePicker.setOnTimeChangedListener(this);
			return timePicker;
		}
	}

	/**
	 * Parses the current string with the formatter for the active mode; on a parse failure it
	 * returns defaultCalendar(). defaultValue() fills in the default date string first when
	 * nothing is set yet.
	 */
	public Calendar getDate() {
		Date theDate;
		try {
			if (dateType) theDate = dateFormatter.parse(defaultValue());
			else		  theDate = timeFormatter.parse(defaultValue());
		}
		catch (ParseException e) {
			return defaultCalendar();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(theDate);
		return cal;
	}

	public void setDate(int year, int month, int dayOfMonth) {
		// getInstance() keeps the current time of day and only the date fields are replaced; the
		// date formatter then drops the time.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, dayOfMonth);
		setDate(cal.getTime());
	}

	public void setDate(Date theDate) {
		if (dateType)
			dateString = dateFormatter.format(theDate);
		else
			dateString = timeFormatter.format(theDate);
		// Persists and updates the summary in one step, unlike setDate(String), which only
		// assigns.
		persistDate(dateString);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// Takes the persisted text (or the default date string if none) and persists it again
			// so the summary is refreshed.
			setTheDate(dateString = getPersistedString(defaultValue()));
		} else {
			// Records whether a value existed before, so only a first-time default gets written to
			// storage.
			boolean haveValue = (dateString != null);
			setDate((String) defaultValue);

			if (!haveValue) persistDate(dateString);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference is reloaded from storage, so only non-persistent ones carry the
		// value through the saved state.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final DatePreference.SavedState myState = new DatePreference.SavedState(superState);
		myState.dateValue = dateString;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Exact class match, so state saved by the superclass alone goes straight to super.
		if (state == null || !state.getClass().equals(DatePreference.SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		DatePreference.SavedState myState = (DatePreference.SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());

		setTheDate(myState.dateValue);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based, as in Calendar, so 0 formats as "Jan".
		Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		changedValue = dateFormatter.format(calendar.getTime());
		// The listener's return value is ignored; the value is only applied when the dialog
		// closes.
		callChangeListener(dateFormatter.format(calendar.getTime()));
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute matter because the formatter prints just "H:mm"; for example hour 7
		// and minute 5 give "7:05".
		Calendar calendar   = new GregorianCalendar(1, 1, 1,
								timePicker.getCurrentHour().intValue(),
								timePicker.getCurrentMinute().intValue());
		changedValue = timeFormatter.format(calendar.getTime());
		callChangeListener(timeFormatter.format(calendar.getTime()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Without a pending change, for example when the picker was never touched, nothing is
		// saved. Clearing changedValue keeps an old edit from being applied on the next close.
		if (positiveResult && changedValue != null) {
			setTheDate(changedValue);
			changedValue = null;
		}
	}

	private void setTheDate(String value) {
		setDate(value);
		persistDate(value);
	}

	/**
	 * The summary is rebuilt from getDate(), so it always reflects the parsed dateString rather
	 * than the raw argument. A date equal to midnight of the start of 1970 is shown as
	 * "<Unassigned>".
	 */
	private void persistDate(String value) {
		persistString(value);
		if (dateType) {
			if (getDate().getTime().getTime() == defaultCalendar().getTime().getTime())
					setSummary("<Unassigned>");
			else 	setSummary(dateFormatter.format(getDate().getTime()));
		}
		else
			setSummary(timeFormatter.format(getDate().getTime()));
	}

	/**
	 * Midnight at the start of 1970 in the default time zone acts as the "no date chosen" marker
	 * that persistDate compares against.
	 */
	public static Calendar defaultCalendar() {
		return new GregorianCalendar(1970, 0, 1);
	}

	public static String defaultCalendarString() {
		return dateFormatter.format(defaultCalendar().getTime());
	}

	/**
	 * Lazily assigns the default date string when nothing is set, so callers always get a non-null
	 * value.
	 */
	private String defaultValue() {
		if (dateString == null)
			setDate(defaultCalendarString());
		return dateString;
	}

	/**
	 * Carries dateValue through a configuration change for non-persistent preferences; write and
	 * read order must match.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		String dateValue;

		public SavedState(Parcel source) {
			super(source);
			dateValue = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(dateValue);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<DatePreference.SavedState> CREATOR =
				new Parcelable.Creator<DatePreference.SavedState>() {

				@Override
				public DatePreference.SavedState createFromParcel(Parcel source) {
					return new DatePreference.SavedState(source);
				}
				@Override
				public DatePreference.SavedState[] newArray(int size) {
					return new DatePreference.SavedState[size];
				}
			};
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (dateType) {
			// Clearing focus commits any value still being typed into the picker before it is read
			// back.
			datePicker.clearFocus();
			// Re-reads the picker so changedValue holds its final state, then applies it only for
			// the positive button.
			onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		} else {
			timePicker.clearFocus();
			onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		}
		onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
	}

	public void set24Hours(boolean value) {
		time24 = value;
	}

	public void setDate(String theDate) {
		dateString = theDate;
	}

	public void setDateType(boolean value) {
		dateType = value;
	}
}
