/*
 * Preference screen for editing the filter action on top of FilterActionActivity.stack. onCreate
 * loads the preference layout, finds each control by its addExt key and wires the change
 * listeners; executePrerequisites then leads to prerequisitesMet, which fills the controls from
 * the action. The link type decides which pickers are on screen: routing type and routing for
 * contacts, or a single filter picker titled Filter or Filter Group. confirmValidity reads the
 * edited values back from shared preferences and rejects a name or target already used by another
 * action in an overlapping direction, using FilterActionDuplicates.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class FilterActionEditorFragment extends EditorFragment implements
		PrerequisitesListener {
	private EditTextPreference textActionName = null;
	private ListPreference listActionType = null;
	private ListPreference listActionRoutingType = null;
	private ListPreference listActionRouting = null;
	private ListPreference listActionFilter = null;
	private ListPreference listActionColor = null;
	private ListPreference listActionOverride = null;
	private CheckBoxPreference checkActionApplyOut = null;
	private CheckBoxPreference checkActionApplyIn = null;
	private CheckBoxPreference checkActionHideOut = null;
	private CheckBoxPreference checkActionHideIn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RestarterActivity.restart) {
			return;
		}

		// The action is peeked, not popped, so it stays on the stack for the activity's
		// readPreferences and writePreferences.
		FilterAction filterAction = FilterActionActivity.stack.peek();
		addPreferencesFromResource(R.xml.actions_preferences);
		addExtensions(filterAction);
		// Each control is found under its key passed through filterAction.addExt, the same keys
		// the editor activity reads and writes.
		textActionName = (EditTextPreference) findPreference(filterAction
				.addExt("textActionName"));
		listActionType = (ListPreference) findPreference(filterAction
				.addExt("listActionType"));
		listActionRoutingType = (ListPreference) findPreference(filterAction
				.addExt("listActionRoutingType"));
		listActionRouting = (ListPreference) findPreference(filterAction
				.addExt("listActionRouting"));
		listActionFilter = (ListPreference) findPreference(filterAction
				.addExt("listActionFilter"));
		listActionColor = (ListPreference) findPreference(filterAction
				.addExt("listActionColor"));
		listActionOverride = (ListPreference) findPreference(filterAction
				.addExt("listActionOverride"));
		checkActionApplyOut = (CheckBoxPreference) findPreference(filterAction
				.addExt("checkActionApplyOutgoing"));
		checkActionApplyIn = (CheckBoxPreference) findPreference(filterAction
				.addExt("checkActionApplyIncoming"));
		checkActionHideOut = (CheckBoxPreference) findPreference(filterAction
				.addExt("checkActionHideOutgoing"));
		checkActionHideIn = (CheckBoxPreference) findPreference(filterAction
				.addExt("checkActionHideIncoming"));
		textActionName.setOnPreferenceChangeListener(this);
		listActionType
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is the list entry's index as a string; it picks the
						// human-readable summary and decides which pickers to show. For 0, the
						// filter picker is removed and the routing pickers are restored and
						// refilled starting at sys:none. For 1 or 2, the routing pickers are
						// removed and the filter picker is refilled, with "+<None>" for plain
						// filters or "GROUP" for filter groups.
						int newInt = Integer.parseInt(newValue.toString());
						String[] actionTypes = getResources().getStringArray(
								R.array.array_action_link_human);
						listActionType.setSummary(actionTypes[newInt]);
						setChangedState(true);
						if (newInt == 0) {
							getPreferenceScreen().removePreference(
									listActionFilter);
							getPreferenceScreen().addPreference(
									listActionRouting);
							getPreferenceScreen().addPreference(
									listActionRoutingType);
							SystemTypes.getInstance().types
									.fillRoutePreference(
											FilterActionEditorFragment.this,
											listActionRoutingType,
											listActionRouting, null, "Routing",
											"sys:none", "-<None>");
						} else {
							getPreferenceScreen().removePreference(
									listActionRouting);
							getPreferenceScreen().removePreference(
									listActionRoutingType);
							getPreferenceScreen().addPreference(
									listActionFilter);
							if (newInt == 1) {
								listActionFilter.setTitle("Filter");
								SystemTypes
										.getInstance()
										.filters
										.fillPreference(listActionFilter,
												"<None>", new String[] { "+<None>" });
							} else {
								listActionFilter.setTitle("Filter Group");
								SystemTypes.getInstance().filters
										.fillPreference(listActionFilter,
												"<None>", new String[] { "GROUP" });
							}
						}
						return true;
					}
				});
		listActionRoutingType
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Choosing the type already shown as the summary returns false, which
						// rejects the change, so setNewType does not rebuild the routing list.
						if (preference.getSummary() != null
								&& preference.getSummary().equals(newValue)) {
							return false;
						}
						return setNewType(listActionRoutingType,
								listActionRouting, null, "Routing",
								newValue.toString());
					}
				});
		listActionRouting
				.setOnPreferenceChangeListener(FilterActionEditorFragment.this);
		listActionFilter
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Filter entries can span two lines, a name and an indented caller number,
						// as built in prerequisitesMet. They are flattened for change tracking;
						// for example, "Office\n   200" becomes "Office - 200".
						String routing = newValue.toString();
						String[] routingLines = routing.split("\n");
						if (routingLines.length > 1) {
							routing = routingLines[0].trim() + " - "
									+ routingLines[1].trim();
						}
						prefHasChanged(preference, routing);
						setChangedFlag(preference, routing);
						return true;
					}
				});
		listActionColor
				.setOnPreferenceChangeListener(FilterActionEditorFragment.this);
		listActionOverride
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is an index into the human-readable override names, which
						// supply the text passed to setChangedFlag.
						String[] names = getResources().getStringArray(
								R.array.array_name_override_human);
						int choice = Integer.parseInt(newValue.toString());
						setChangedFlag(preference, names[choice]);
						return true;
					}
				});
		checkActionApplyOut
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Clearing one apply box checks the other, so at least one of incoming and
						// outgoing stays applied. setChecked does not call a preference's change
						// listener, so the two boxes do not trigger each other in a loop.
						setChangedFlag(preference, newValue.toString());
						if (newValue.toString().equals("false")) {
							checkActionApplyIn.setChecked(true);
						}
						return true;
					}
				});
		checkActionApplyIn
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						setChangedFlag(preference, newValue.toString());
						if (newValue.toString().equals("false")) {
							checkActionApplyOut.setChecked(true);
						}
						return true;
					}
				});
		checkActionHideOut
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						setChangedFlag(preference, newValue.toString());
						return true;
					}
				});
		checkActionHideIn
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						setChangedFlag(preference, newValue.toString());
						return true;
					}
				});
		disableWriteIfNeeded(16);
		// Filling the controls is left to prerequisitesMet, which this call leads to, rather than
		// done here.
		FilterActionActivity.executePrerequisites(this, false);
	}

	@Override
	public void prerequisitesMet(boolean success) {
		// Starts as <None> and changes only when the stored routing parses as a filter or filter
		// group that still exists, so a dangling reference shows as <None>.
		String routing = "<None>";
		FilterAction filterAction = FilterActionActivity.stack.peek();
		textActionName.setSummary(withNone(filterAction.name));
		// linkType indexes both the list value and the summary array, so it must lie within
		// array_action_link_human.
		listActionType.setValueIndex(filterAction.linkType);
		String[] actionTypes = getResources().getStringArray(
				R.array.array_action_link_human);
		listActionType.setSummary(actionTypes[filterAction.linkType]);
		if (filterAction.linkType == 0) {
			getPreferenceScreen().removePreference(listActionFilter);
			SystemTypes.getInstance().types.fillRoutePreference(this,
					listActionRoutingType, listActionRouting, null, "Routing",
					filterAction.routing, "-<None>");
		} else {
			getPreferenceScreen().removePreference(listActionRouting);
			getPreferenceScreen().removePreference(listActionRoutingType);
			RoutingParts curParts = new RoutingParts(filterAction.routing);
			if (curParts.valid) {
				if (curParts.typeLower.equals("filter")
						|| curParts.typeLower.equals("filtergroup")) {
					if (filterAction.linkType == 1) {
						// A filter is shown by its name alone, or as the name, a newline and the
						// indented caller number when it has one; this is the two-line form that
						// the filter listener flattens.
						int id = curParts.intValue;
						Filter filter = (Filter) SystemTypes.getInstance().filters
								.getObjectByID(id);
						if (filter != null) {
							if (filter.callerID.getNumber().length() == 0) {
								routing = filter.name;
							} else {
								routing = filter.name.trim() + "\n   "
										+ filter.callerID.getNumber().trim();
							}
						}
					} else {
						// A group is shown by name only if filters.findGroup still finds it.
						if (SystemTypes.getInstance().filters.findGroup(curParts.value) != null) {
							routing = curParts.value;
						}
					}
				}
			}
			if (filterAction.linkType == 1) {
				listActionFilter.setTitle("Filter");
				SystemTypes.getInstance().filters.fillPreference(
						listActionFilter, routing, new String[] { "+<None>" });
			} else {
				listActionFilter.setTitle("Filter Group");
				SystemTypes.getInstance().filters.fillPreference(
						listActionFilter, routing, new String[] { "GROUP" });
			}
		}
		SystemTypes.getInstance().colors.fillPreference(listActionColor,
				filterAction.color, new String[0]);
		String[] nameOverrides = getResources().getStringArray(
				R.array.array_name_override_human);
		// applyName is used directly as an index into the override names, so it must lie within
		// that array.
		int tmpIndex = filterAction.applyName;
		listActionOverride.setValue(Integer.toString(tmpIndex));
		listActionOverride.setSummary(nameOverrides[tmpIndex]);
		checkActionApplyOut.setChecked(filterAction.applyOut);
		checkActionApplyIn.setChecked(filterAction.applyIn);
		checkActionHideOut.setChecked(filterAction.hideOut);
		checkActionHideIn.setChecked(filterAction.hideIn);
	}

	@Override
	public boolean confirmValidity() {
		// Values are read from shared preferences, where the controls keep the edited values,
		// rather than from filterAction.
		FilterAction filterAction = FilterActionActivity.stack.peek();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(OS.appContext);
		boolean applyOutgoing = settings.getBoolean(
				filterAction.addExt("checkActionApplyOutgoing"), false);
		boolean applyIncoming = settings.getBoolean(
				filterAction.addExt("checkActionApplyIncoming"), false);
		String newValue = settings.getString(
				filterAction.addExt("textActionName"), "");
		// The constructor takes (incoming, outgoing), hence applyIncoming before applyOutgoing. A
		// name or target may repeat only when the directions do not overlap. For example, if this
		// action is outgoing-only, another incoming-only match passes, but any further match
		// applying outgoing fails.
		FilterActionDuplicates dups = new FilterActionDuplicates(applyIncoming, applyOutgoing);
		for (int x = 0; x < SystemTypes.getInstance().actions.size(); x++) {
			FilterAction testAction = SystemTypes.getInstance().actions
					.getFilterAction(x);
			// The action being edited is skipped by identity, so its own stored name never counts
			// as a clash.
			if (testAction != filterAction) {
				if (newValue.equalsIgnoreCase(testAction.name)) {
					if (dups.test(testAction)) {
						showError(
								"You have already used the value:\n\n - %0\n\nfor Name in a another FilterAction\n\nBut you are allowed to have two Actions with the same name if they each APPLY separately in incomimg and outgoing calls",
								newValue);
						return false;
					}
				}
			}
		}
		if (listActionType.getValue().equals("0")) {
			String routing = Converters.getRouting(settings,
					filterAction.addExt("listActionRouting"));
			// A fresh tracker is built for each check, so directions claimed by name matches do
			// not carry into the target check.
			dups = new FilterActionDuplicates(applyIncoming, applyOutgoing);
			for (int x = 0; x < SystemTypes.getInstance().actions.size(); x++) {
				FilterAction testAction = SystemTypes.getInstance().actions
						.getFilterAction(x);
				if (testAction != filterAction) {
					if (testAction.routing.equals(routing)) {
						if (dups.test(testAction)) {
							showError("You have already used this Filter in another Filter Action\n\nBut you are allowed to have two Actions that refer to the same Filter if they each APPLY separately in incomimg and outgoing calls");
							return false;
						}
					}
				}
			}
			// Only the contact branch defers to super.confirmValidity; the filter and group
			// branches return true directly once no clash is found.
			return super.confirmValidity();
		} else if (listActionType.getValue().equals("1")) {
			// The chosen filter name is turned into a routing string by findFilterString, the same
			// conversion readPreferences applies, and compared with each action's stored routing.
			String actionFilter = FilterAction.findFilterString(settings
					.getString(filterAction.addExt("listActionFilter"), ""));
			dups = new FilterActionDuplicates(applyIncoming, applyOutgoing);
			for (int x = 0; x < SystemTypes.getInstance().actions.size(); x++) {
				FilterAction testAction = SystemTypes.getInstance().actions
						.getFilterAction(x);
				if (testAction != filterAction) {
					if (testAction.routing.equals(actionFilter)) {
						if (dups.test(testAction)) {
							showError("You have already used this Filter in another Filter Action\n\nBut you are allowed to have two Actions that refer to the same Filter if they each APPLY separately in incomimg and outgoing calls");
							return false;
						}
					}
				}
			}
		} else {
			// Group targets are compared after findFilterGroupString, matching how readPreferences
			// stores group routings.
			String actionFilter = FilterAction
					.findFilterGroupString(settings.getString(
							filterAction.addExt("listActionFilter"), ""));
			dups = new FilterActionDuplicates(applyIncoming, applyOutgoing);
			for (int x = 0; x < SystemTypes.getInstance().actions.size(); x++) {
				FilterAction testAction = SystemTypes.getInstance().actions
						.getFilterAction(x);
				if (testAction != filterAction) {
					if (testAction.routing.equals(actionFilter)) {
						if (dups.test(testAction)) {
							showError("You have already used this Filter Group in another Filter Action\n\nBut you are allowed to have two Actions that refer to the same Filter Group if they each APPLY separately in incomimg and outgoing calls");
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
