/*
 * Edits one time condition, the one on top of TimeConditionActivity.stack, as a preference screen.
 * onCreate builds and wires the name field, the match and no-match routing lists, the add-range
 * entry and the find-usage entry, then calls executePrerequisites and shows a spinner.
 * prerequisitesMet later fills the routing lists, adds one child preference per stored range and
 * hides the spinner. preferenceMap links each child preference to its Condition, so a click opens
 * TimeConditionRangeActivity for that range and deleteObject can remove it from the map, the list
 * and the screen.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.HashMap;

public class TimeConditionEditorFragment extends EditorFragment 
	implements PrerequisitesListener, MultipleBase.DeleteListener {

    private EditTextPreference textConditionName = null;
    private ListPreference listConditionMatchType = null;
    private ListPreference listConditionMatch = null;
    private ListPreference listConditionNoMatchType = null;
    private ListPreference listConditionNoMatch  = null;
    private PreferenceCategory groupConditionRange = null;
    private Preference prefConditionAdd = null;
    /**
     * Keyed by the child preference shown in groupConditionRange. For stored ranges the value is
     * the very object taken from the edited condition's conditions list, so edits made on the
     * range screen act on that list's entry.
     */
    protected HashMap<Preference, Condition> preferenceMap = new HashMap<Preference, Condition>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // When the activity is being restarted, setup stops here and none of the preference fields
        // below are assigned.
        if (EditorActivity.restart) return;
        
        TimeCondition condition = TimeConditionActivity.stack.peek();
        // Passes the system conditions list, the condition being edited and the name field's key
        // to the tester before the preference XML is loaded.
        tester.addNullDuplicateField(SystemTypes.getInstance().conditions, TimeConditionActivity.stack.peek(), 
        	"Name", condition.addExt("textConditionName"), "name");
        addPreferencesFromResource(R.xml.time_condition_preferences);
        addExtensions(condition);

        // Every lookup passes its base key through condition.addExt, the same form used for the
        // tester key above.
        textConditionName = (EditTextPreference) findPreference(condition.addExt("textConditionName"));
        listConditionMatchType = (ListPreference) findPreference(condition.addExt("listConditionMatchType"));
        listConditionMatch = (ListPreference) findPreference(condition.addExt("listConditionMatch"));
        listConditionNoMatchType = (ListPreference) findPreference(condition.addExt("listConditionNoMatchType"));
        listConditionNoMatch = (ListPreference) findPreference(condition.addExt("listConditionNoMatch"));
        groupConditionRange = (PreferenceCategory) findPreference(condition.addExt("groupConditionRange"));
        prefConditionAdd = findPreference(condition.addExt("prefConditionAdd"));
        createFinder(28, condition);

        textConditionName.setOnPreferenceChangeListener(this);

        listConditionMatchType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference listPreference, Object o) {
            	// Choosing the entry already shown as the summary is refused. setNewType receives
            	// both the type list and its target list, and its result decides whether the new
            	// value is kept.
            	if ((listPreference.getSummary() != null) && listPreference.getSummary().equals(o)) return false;
            	return setNewType(listConditionMatchType, listConditionMatch, null, "Match", o.toString());
            }});
        
        listConditionMatch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference listPreference, Object o) {
            	// Unlike the no-match target below, a match target change also goes through
            	// prefHasChanged and setChangedFlag before the screen is marked changed.
            	prefHasChanged(listPreference, o);
            	setChangedFlag(listPreference, o.toString());
            	setChangedState(true);
                return true;
            }});
        
        listConditionNoMatchType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
        	public boolean onPreferenceChange(Preference listPreference, Object o) {
            	if ((listPreference.getSummary() != null) && listPreference.getSummary().equals(o)) return false;
            	return setNewType(listConditionNoMatchType, listConditionNoMatch, null, "No Match", o.toString());
        	}});
        
        listConditionNoMatch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference listPreference, Object o) {
        	setChangedState(true);
        	return true;
        }});

        prefConditionAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// A single range that is unconditional (ANYTIME) already covers every time. Adding
            	// any further range is therefore refused with an alert, and the click is not
            	// consumed.
            	if ((preferenceMap.size() == 1) && preferenceMap.values().iterator().next().isUnconditional()) {
            		Alerts.ok("You've Already set this Time Condition to ANYTIME, so no further conditions may be added",
            			"Can't Add a Condition", getActivity());
            		return false;
            	}
            	// The new range comes from addRange on the edited condition. Its preference gets
            	// the same click handler and map entry as stored ranges, but it is added through
            	// addNewSubElement with true, where prerequisitesMet uses addExistingSubElement.
            	Condition op = TimeConditionActivity.stack.peek().addRange();
            	Preference alertPreference = new Preference(getActivity());
				addClickWatcher(alertPreference);
            	alertPreference.setTitle("Condition");
            	alertPreference.setSummary(op.toString());
            	preferenceMap.put(alertPreference, op);
            	addNewSubElement(alertPreference, TimeConditionEditorFragment.this.groupConditionRange, true);
            	return true;
            }
        });
        
        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Searches usages by the name currently in the name field, with the label "Time
        		// Condition", the code "tc" and the condition's id.
        		launchFinder(textConditionName.getText(), "Time Condition", "tc", TimeConditionActivity.stack.peek().id);
        		return true;
        }});

        textConditionName.setSummary(withNone(condition.name));
        disableWriteIfNeeded(28);
        TimeConditionActivity.executePrerequisites(TimeConditionEditorFragment.this, false);
        // The spinner stays up until prerequisitesMet hides it.
        busy.showSpinner(true);
    }

    /**
     * Called after executePrerequisites. It fills both routing lists and adds one child preference
     * per stored condition. The success flag is not consulted.
     */
    @Override
    public void prerequisitesMet(boolean success) {
    	
    	TimeCondition condition = TimeConditionActivity.stack.peek();
    	// Only the match list gets the extra null argument and the "-<None>" entry; the no-match
    	// call passes neither.
    	SystemTypes.getInstance().types.fillRoutePreference(this, listConditionMatchType, listConditionMatch, null, "Match", condition.routingMatch, "-<None>");
    	SystemTypes.getInstance().types.fillRoutePreference(this, listConditionNoMatchType, listConditionNoMatch, "No Match", condition.routingNoMatch);
    
    	for (int i=0; i < condition.conditions.size(); i++) {
        	Preference alertPreference = new Preference(getActivity());
			addClickWatcher(alertPreference);
        	alertPreference.setTitle("Condition");
        	Condition op = condition.conditions.get(i);
        	alertPreference.setSummary(op.toString());
        	preferenceMap.put(alertPreference, op);
        	addExistingSubElement(alertPreference, groupConditionRange);
    	}

		busy.showSpinner(false);
    }

    private void addClickWatcher(Preference pref) {
		// Each range preference opens the range editor. setValues receives the category, the
		// clicked preference, this fragment as both editor and delete listener, the range's
		// newPiece flag and the Condition itself, and then TimeConditionRangeActivity is started.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Condition op = preferenceMap.get(preference);
					if (!op.newPiece) smoothScrollPosition = -1;
					if (op != null) {
						MultipleActivityBase.setValues(groupConditionRange, preference, TimeConditionEditorFragment.this, TimeConditionEditorFragment.this, op.newPiece, op);
						Intent intent = new Intent(OS.appContext, TimeConditionRangeActivity.class);
						getActivity().startActivity(intent);
						OS.enterAnimation(getActivity());
					}
    			} catch (Exception e) {}
				return false;
		}});
	}

	@Override
	public void deleteObject(Preference deletedPreference, boolean redraw) {
		// The Condition must be looked up before its map entry is removed. It is then taken out of
		// the edited condition's list, the map and the screen.
		Condition deletedCondition = preferenceMap.get(deletedPreference);
		TimeConditionActivity.stack.peek().conditions.remove(deletedCondition);
		preferenceMap.remove(deletedPreference);
		groupConditionRange.removePreference(deletedPreference);
    	// Only a deleted condition whose notSynchronized flag is clear marks the members as changed
    	// and shows the checkmark.
    	if ((deletedCondition != null) && !deletedCondition.notSynchronized) {
			membersChanged = true;
			showCheckmark();
    	}
	}
	
	@Override
	public boolean confirmValidity() {
		// Counts the map entries rather than the condition's list; deleteObject removes from both,
		// which keeps them in step.
		if (preferenceMap.size() == 0) {
			showError("You must include at least one Condition");
			return false;
		} else return super.confirmValidity();
	}
}
