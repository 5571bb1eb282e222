/*
 * Adds per-row check state to a list adapter. The checked list runs parallel to the rows, exists
 * only while checkmarks are shown, and only rows whose view type equals validType may be set
 * through setChecked, setAll, the default index or the checkbox click. showChecks creates or drops
 * the list and refreshes the view. displayCheck binds each row's checkbox and label to the list
 * and grows it when a row index lies past its end. The bulk helpers read and write the list
 * directly, so they expect checks to be showing.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipleSelectAdapter extends AdapterBase {
	protected List<Boolean> checked = null;
	protected boolean showCheckmarks = false;
	protected int validType = 0;
	
	public MultipleSelectAdapter(Activity context, ArrayList<ArrayList<String>> list) {
		super(context, list);
	}
	
	/**
	 * Pads the list with false up to itemIndex so set stays in range; with size 3 and index 5,
	 * three entries are added. Nothing happens while checks are hidden.
	 */
	public void setChecked(int itemIndex, boolean isChecked) {
		if (showCheckmarks) {
			if (itemIndex >= checked.size()) {
				for (int i = checked.size(); i <= itemIndex; i++) {
					checked.add(false);
				}
			}
			if (getItemViewType(itemIndex) == validType) {
				checked.set(itemIndex, isChecked);		
			}
		}
	}
	
	public boolean isChecked(int itemIndex) {
		boolean checkedValue = false;
		// An index out of range, or hidden checks, read as unchecked.
		if (showCheckmarks && itemIndex >= 0 && itemIndex < checked.size()) {
			checkedValue = checked.get(itemIndex);
		}
		return checkedValue;
	}
	
	public void showChecks(boolean showCheckmarks) {
		showChecks(showCheckmarks, -1);
	}
	
	public void showChecks(boolean showCheckmarks, int defaultIdx) {
		this.showCheckmarks = showCheckmarks;
		if (showCheckmarks) {
			// A fresh all-false list replaces any previous selection. The default index is marked
			// only if its row has the valid view type.
			checked = new ArrayList<Boolean>(list.size());
			for (int i = 0; i < list.size(); i++) {
				checked.add(false);
				
			}
			if (defaultIdx >= 0) {
				if (getItemViewType(defaultIdx) == validType) {
					checked.set(defaultIdx, true);
				}
			}
		} else {
			checked = null;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Rows of other view types are skipped, so an empty list or one with no valid rows counts as
	 * all selected.
	 */
	public boolean isAllSelected() {
		for (int i = 0; i < checked.size(); i++) {
			if (!checked.get(i) && getItemViewType(i) == validType) {
				return false;
			}
		}
		return true;
	}
	
	public void setAll(boolean check) {
		for (int i = 0; i < checked.size(); i++) {
			if (getItemViewType(i) == validType) {
				checked.set(i, check);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts every true entry, whatever the row's view type.
	 */
	public int selectedCount() {
		int count = 0;
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(i)) {
				count++;
			}
		}
		
		return count;
	}
	
	protected void displayCheck(final int position, final CheckBox checkmark, TextView label, View spacer) {
		if (checkmark != null) {
			if (showCheckmarks) {
				if (position >= checked.size()) {
					for (int i = checked.size(); i <= position; i++) {
						checked.add(false);
					}
				}
				if (spacer != null) {
					spacer.setVisibility(View.GONE);
				}
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				checkmark.setVisibility(View.VISIBLE);
				checkmark.setChecked(checked.get(position));
				// A click stores the box's new state only for rows of the valid view type.
				checkmark.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (getItemViewType(position) == validType) {
							checked.set(position, checkmark.isChecked());
						}
					}
				});
				
				if (label != null) {
					// A tap on the label toggles the box and stores the state without checking the
					// view type.
					label.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							checkmark.setChecked(!checkmark.isChecked());
							checked.set(position, checkmark.isChecked());
						}
					});
				}
			} else {
				// With checks hidden, the label is hidden too and the spacer takes the checkbox's
				// place.
				checkmark.setVisibility(View.GONE);
				if (spacer != null) {
					spacer.setVisibility(View.VISIBLE);
				}
				if (label != null) {
					label.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public boolean isShowingChecks() {
		return showCheckmarks;
	}
	
}
