/*
 * Edits the Filter on top of FilterActivity.stack. onCreate inflates the preference screen, looks
 * each preference up by a key built with filter.addExt, and attaches the change and click
 * listeners. It then starts FilterActivity.executePrerequisites with a spinner showing.
 * prerequisitesMet fills every list from SystemTypes, hides the preferences that do not apply to
 * the filter's format, and builds one row per group member. Member rows live in the static
 * preferenceMap, which addAMember, deleteObject and the row click handler all share.
 * confirmValidity rejects a lone "*" pattern, and it rejects a filter whose format and caller ID
 * match another filter's on the same DID or on all DIDs.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FilterEditorFragment extends EditorFragment implements PrerequisitesListener, MultipleBase.DeleteListener
{
    /**
     * Maps each member row on screen to its member Filter. Being static, one map is shared by
     * every instance of this fragment. It is cleared only when a grouped filter is loaded, and its
     * size limits how many members a non-pattern filter may get.
     */
    static public HashMap<Preference, Filter> preferenceMap = new HashMap<Preference, Filter>();

    private EditTextPreference textFilterName = null;
    private EditTextPreference textFilterSecondary = null;
    private EditTextPreference textFilterCallerID = null;
    private ListPreference listFilterFormat = null;
    private ListPreference listFilterRoutingType = null;
    private ListPreference listFilterRouting = null;
    private ListPreference listFilterDID = null;
    private ListPreference listAsteriskDigits = null;
    private ListPreference listFilterBusyType = null;
    private ListPreference listFilterBusy = null;
    private ListPreference listFilterNoAnswerType = null;
    private ListPreference listFilterNoAnswer = null;
    private ListPreference listFilterUnreachableType = null;
    private ListPreference listFilterUnreachable = null;
    private ListPreference listFilterGroup = null;
    private CheckBoxPreference checkAddAsterisk = null;
    private PreferenceCategory groupFilterMembers = null;
    private Preference prefFilterAddMember = null;

    /**
     * Set by the asterisk checkbox and the digits list listeners. specialChanged reports it only
     * when no other change is pending.
     */
    private boolean addAsteriskChanged = false;
    /**
     * Holds either the current filter alone (when converting) or the members returned by
     * item.getGroup().
     */
    private ArrayList<Filter> group = null;

    static private final String ANONYMOUS = "~~~A~~~";
    static private final String NON_NORTH_AMERICAN = "~~~N~~~";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // During a restart the whole setup is skipped, so every preference field stays null and no
        // listener is attached.
        if (RestarterActivity.restart)
            return;

        final Filter filter = FilterActivity.stack.peek();

        // Registers the name field as required. Like every key in this fragment, its key goes
        // through filter.addExt.
        tester.addNullField(FilterActivity.stack.peek(), "Name", filter.addExt("textFilterName"));

        // Caller ID is only required for an ungrouped "Specify Pattern" filter
        tester.addNullField(FilterActivity.stack.peek(), "Caller ID", filter.addExt("textFilterCallerID")).setOnActive(new ActivateNullField() {
            public boolean isActive()
            {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                // Reads the format the list last stored in the default SharedPreferences at check
                // time, not item.format, so an unsaved format change on this screen is taken into
                // account.
                if (SystemTypes.getInstance().formats.reverse(sp.getString(FilterActivity.stack.peek().addExt("listFilterFormat"), "")) == 0 && !FilterActivity.stack.peek().grouped)
                    return true;
                else
                    return false;
            }
        });


        // Cleared here and set again by setChangedState on the first edit.
        Filter.mainChanges = false;

        addPreferencesFromResource(R.xml.filter_preferences);

        // Runs between inflating the XML and the findPreference lookups below, and each of those
        // lookups uses the addExt key.
        addExtensions(filter);

        textFilterName =  (EditTextPreference) findPreference(filter.addExt("textFilterName"));
        textFilterSecondary =  (EditTextPreference) findPreference(filter.addExt("textFilterSecondary"));
        textFilterCallerID =  (EditTextPreference) findPreference(filter.addExt("textFilterCallerID"));
        listFilterFormat =  (ListPreference) findPreference(filter.addExt("listFilterFormat"));
        listFilterRoutingType =  (ListPreference) findPreference(filter.addExt("listFilterRoutingType"));
        listFilterRouting =  (ListPreference) findPreference(filter.addExt("listFilterRouting"));
        listFilterDID =  (ListPreference) findPreference(filter.addExt("listFilterDID"));
        listAsteriskDigits =  (ListPreference) findPreference(filter.addExt("listAsteriskDigits"));
        listFilterBusyType =  (ListPreference) findPreference(filter.addExt("listFilterBusyType"));
        listFilterBusy =  (ListPreference) findPreference(filter.addExt("listFilterBusy"));
        listFilterNoAnswerType =  (ListPreference) findPreference(filter.addExt("listFilterNoAnswerType"));
        listFilterNoAnswer =  (ListPreference) findPreference(filter.addExt("listFilterNoAnswer"));
        listFilterUnreachableType =  (ListPreference) findPreference(filter.addExt("listFilterUnreachableType"));
        listFilterUnreachable =  (ListPreference) findPreference(filter.addExt("listFilterUnreachable"));
        listFilterGroup =  (ListPreference) findPreference(filter.addExt("listFilterGroup"));
        checkAddAsterisk =  (CheckBoxPreference) findPreference(filter.addExt("checkAddAsterisk"));
        groupFilterMembers =  (PreferenceCategory) findPreference(filter.addExt("groupFilterMembers"));
        prefFilterAddMember =  findPreference(filter.addExt("prefFilterAddMember"));

        // The same 15 is passed to disableWriteIfNeeded near the end of onCreate.
        createFinder(15, filter);

        String[] items = getResources().getStringArray(R.array.array_asterisk_digits_human);
        String[] values = getResources().getStringArray(R.array.array_asterisk_digits);

        // The human labels and the stored values come from two arrays that must stay
        // index-aligned, so entry i is shown for value i.
        listAsteriskDigits.setEntries(items);
        listAsteriskDigits.setEntryValues(values);

        // The name and secondary text fields use the fragment's own onPreferenceChange.
        Preference.OnPreferenceChangeListener opcl = this;
        textFilterName.setOnPreferenceChangeListener(opcl);
        textFilterSecondary.setOnPreferenceChangeListener(opcl);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Caller ID edits go through the phone-specific change flag rather than
                // setChangedFlag.
                setChangedFlagPhone(preference, newValue.toString());
                return true;
            }
        };
        textFilterCallerID.setOnPreferenceChangeListener(opcl);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setChangedFlag(preference, withNone(newValue.toString()));
                return true;
            }
        };
        listFilterRouting.setOnPreferenceChangeListener(opcl);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The DID summary is passed through withNone before it is recorded, so an empty
                // choice is shown as the placeholder text.
                setChangedFlag(preference, withNone(newValue.toString()));
                return true;
            }
        };
        listFilterDID.setOnPreferenceChangeListener(opcl);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only marks the asterisk state as changed and shows the checkmark. specialChanged
                // lets this count as a change even when isChanged is false.
                addAsteriskChanged = true;
                setCheckmark(true);
                return true;
            }
        };
        listAsteriskDigits.setOnPreferenceChangeListener(opcl);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue))
                {
                    // Value hasn't really changed; accept it without further work
                    return true;
                }
                // Records the format change first, then shows or hides the dependent preferences.
                setChangedFlag(listFilterFormat, newValue.toString());
                // Matching is by prefix of the chosen format name. With the names in
                // FilterFormatCollection, only "Specify Pattern" starts with "Spec" and only
                // "Phonebook Group" starts with "Phone" ("All Phonebook" does not). So Anonymous,
                // Non-North American and All Phonebook hide both the caller ID field and the group
                // list.
                if (newValue.toString().startsWith("Spec"))
                {
                    getPreferenceScreen().removePreference(listFilterGroup);
                    getPreferenceScreen().addPreference(textFilterCallerID);
                    // An empty pattern gets a prompt as its summary instead of a blank line.
                    if (textFilterCallerID.getText().length() == 0)
                        textFilterCallerID.setSummary("Enter Caller ID Pattern");
                    else
                        textFilterCallerID.setSummary(textFilterCallerID.getText());
                }
                else
                {
                    getPreferenceScreen().removePreference(textFilterCallerID);
                    if (newValue.toString().startsWith("Phone"))
                        getPreferenceScreen().addPreference(listFilterGroup);
                    else
                        getPreferenceScreen().removePreference(listFilterGroup);
                }
                return true;
            }
        };
        listFilterFormat.setOnPreferenceChangeListener(opcl);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue))
                {
                    // Value hasn't really changed
                    return false;
                }
                // setNewType works on the type list and its paired value list. Its result is
                // returned from this listener, and a false return tells Android not to store the
                // new type.
                return setNewType(listFilterRoutingType, listFilterRouting, null, "Routing", newValue.toString());
            }
        };
        listFilterRoutingType.setOnPreferenceChangeListener(opcl);

        // Each route value list uses the fragment's own listener, while its type list goes through
        // setNewType.
        listFilterRouting.setOnPreferenceChangeListener(this);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue))
                {
                    // Value hasn't really changed
                    return false;
                }
                return setNewType(listFilterBusyType, listFilterBusy, null, "Busy", newValue.toString());
            }
        };
        listFilterBusyType.setOnPreferenceChangeListener(opcl);

        listFilterBusy.setOnPreferenceChangeListener(this);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue))
                {
                    // Value hasn't really changed
                    return false;
                }
                return setNewType(listFilterNoAnswerType, listFilterNoAnswer, null, "No Answer", newValue.toString());
            }
        };
        listFilterNoAnswerType.setOnPreferenceChangeListener(opcl);

        listFilterNoAnswer.setOnPreferenceChangeListener(this);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference.getSummary() != null && preference.getSummary().equals(newValue))
                {
                    // Value hasn't really changed
                    return false;
                }
                return setNewType(listFilterUnreachableType, listFilterUnreachable, null, "Unreachable", newValue.toString());
            }
        };
        listFilterUnreachableType.setOnPreferenceChangeListener(opcl);

        listFilterUnreachable.setOnPreferenceChangeListener(this);

        opcl = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                addAsteriskChanged = true;
                setCheckmark(true);
                return true;
            }
        };
        checkAddAsterisk.setOnPreferenceChangeListener(opcl);

        listFilterGroup.setOnPreferenceChangeListener(this);

        checkAddAsterisk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The click listener runs after the checkbox has toggled, so isChecked is the new
                // state. Ticking it resets the digits list to "10" and enables it. Unticking
                // changes nothing here.
                if (checkAddAsterisk.isChecked())
                {
                    listAsteriskDigits.setValue("10");
                    listAsteriskDigits.setEnabled(true);
                }
                // Returning false leaves the default click handling in place, so the change
                // listener above still fires.
                return false;
            }
        });

        prefFilterAddMember.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                // Only non-pattern formats are limited. They may have at most one more member than
                // there are DIDs. For example, with 3 DIDs a fourth existing member blocks any
                // further addition.
                if (SystemTypes.getInstance().formats.reverse(sp.getString(FilterActivity.stack.peek().addExt("listFilterFormat"), "")) != 0)
                {
                    if (preferenceMap.size() >= SystemTypes.getInstance().dids.size() + 1)
                    {
                        Alerts.ok("There are no further DIDs to assign a new Filter to.", "Filter Full", activity);
                        return false;
                    }
                }
                // Adds an empty member row and focuses it.
                addAMember("", "", "", true);
                return false;
            }
        });

        prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                Filter item = FilterActivity.stack.peek();
                ArrayList<Filter> groups = item.getGroup();
                // An ungrouped filter is searched by its own id. A grouped filter is searched by
                // "Filters:" followed by its members' ids joined with ";". For example, ids 7 and
                // 9 give "Filters:7;9".
                if (groups == null)
                    launchFinder(textFilterName.getText(), "Filter", "filter", item.id);
                else
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Filters:");
                    for (int i = 0; i < groups.size(); i++)
                    {
                        sb.append(groups.get(i).id);
                        if (i < groups.size() - 1)
                            sb.append(";");
                    }

                    launchFinder(textFilterName.getText(), "Filter", "filter", sb.toString());
                }
                return true;
            }
        });


        disableWriteIfNeeded(15);

        // prerequisitesMet ends by hiding the spinner turned on next.
        FilterActivity.executePrerequisites(this, false);

        busy.showSpinner(true);
    }

    /**
     * Creates a new member from a pending addition or from the add button, and registers its row
     * in preferenceMap and in the member category. note, callerID and name are each applied only
     * when non-empty.
     */
    private void addAMember(String note, String callerID, String name, boolean focus)
    {
        if (preferenceMap.size() > 0)
        {
            Iterator<Filter> iter = preferenceMap.values().iterator();
            String didChecker = iter.next().did;
            while (iter.hasNext() && didChecker.equals(iter.next().did))
            {
            }
        }

        Preference preference = new Preference(getActivity());
        addClickWatcher(preference);
        Filter item = new Filter(true);
        item.format = 0;
        // A non-empty note copies name into memberName and copies note into both name and note.
        if (note.length() > 0)
        {
            item.memberName = name;
            item.name = note;
            item.note = note;
        }
        if (callerID.length() > 0)
            item.callerID = new PhoneNumber(callerID);
        if (note.length() == 0)
            preference.setTitle("Member");
        else
            preference.setTitle(name);
        preference.setSummary(item.callerID.getNumber());
        preferenceMap.put(preference, item);
        // The focus flag is passed on, so only the add button focuses the new row.
        addNewSubElement(preference, groupFilterMembers, focus);
    }

    /**
     * Returns true only when the asterisk settings are the sole change. Whenever isChanged is true
     * it returns false.
     */
    public boolean specialChanged()
    {
        if (isChanged())
            return false;
        else
            return addAsteriskChanged;
    }

    /**
     * Called once FilterActivity.executePrerequisites has run. It fills the screen from the filter
     * on top of the stack.
     */
    public void prerequisitesMet(boolean success)
    {
        Filter item = FilterActivity.stack.peek();

        textFilterName.setSummary(withNone(item.note));
        textFilterSecondary.setSummary(withNone(item.memberName));

        // Show only the preferences that apply to the filter's format
        switch (item.format)
        {
            // Only the pattern format keeps the caller ID field. Group formats remove it again
            // further down.
            case 0: // Specify Pattern
                getPreferenceScreen().removePreference(listFilterGroup);
                textFilterCallerID.setSummary(withNone(item.callerID.getNumber()));
                break;
            case 1: // Anonymous
            case 2: // Non-North-American
            case 3: // All Phonebook
                getPreferenceScreen().removePreference(listFilterGroup);
                getPreferenceScreen().removePreference(textFilterCallerID);
                break;
            case 4: // Phonebook Group
                getPreferenceScreen().addPreference(listFilterGroup);
                getPreferenceScreen().removePreference(textFilterCallerID);
                break;
        }

        SystemTypes.getInstance().formats.fillPreference(listFilterFormat, item.format);

        SystemTypes.getInstance().types.fillRoutePreference(this, listFilterRoutingType, listFilterRouting, null, "Routing", item.routing, false, false, true);

        String value;
        // "all" in any letter case is passed to the DID list as the literal "all". Any other
        // stored value is a number and is translated to the DID's name.
        if (!item.did.equalsIgnoreCase("all"))
            value  = SystemTypes.getInstance().dids.findNameByNumber(new PhoneNumber(item.did));
        else
            value = "all";
        SystemTypes.getInstance().dids.fillPreference(listFilterDID, value);

        SystemTypes.getInstance().types.fillRoutePreference(this, listFilterBusyType, listFilterBusy, null, "Busy", item.busy, false, false, true);

        SystemTypes.getInstance().types.fillRoutePreference(this, listFilterNoAnswerType, listFilterNoAnswer, null, "No Answer", item.noAnswer, false, false, true);

        SystemTypes.getInstance().types.fillRoutePreference(this, listFilterUnreachableType, listFilterUnreachable, null, "Unreachable", item.unreachable, false, false, true);

        int id = item.phonebookGroup;
        // A group id of zero or less means none is set, so the first phonebook group is
        // preselected. For example, -1 becomes getFirstID().
        if (id <= 0)
            id = SystemTypes.getInstance().phoneGroup.getFirstID();
        SystemTypes.getInstance().phoneGroup.fillPreference(listFilterGroup, id);

        final FilterEditorActivity activity = (FilterEditorActivity) this.activity;

        if (item.grouped)
        {
            getPreferenceScreen().removePreference(textFilterSecondary);
            getPreferenceScreen().removePreference(textFilterCallerID);

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
            // The digits list starts disabled unless the add-asterisk setting is stored as true.
            if (!sp.getBoolean("checkAddAsterisk", false))
                listAsteriskDigits.setEnabled(false);

            // Clearing here drops rows left in the static map by an earlier editor before this
            // group's rows are added.
            preferenceMap.clear();

            if (item.groups != null)
            {
                // Members come in name / caller ID pairs, starting at index 1
                for (int i = 1; i < item.groups.size(); i += 2)
                {
                    Preference preference = new Preference(getActivity());
                    addClickWatcher(preference);
                    Filter cmi = new Filter();
                    cmi.memberName = item.groups.get(i);
                    cmi.callerID = new PhoneNumber(item.groups.get(i+1));
                    preference.setTitle(cmi.getMemberName());
                    preference.setSummary(cmi.getMemberSummary());
                    preferenceMap.put(preference, cmi);
                    addExistingSubElement(preference, groupFilterMembers);
                }
                // Setting groups to null makes a later call take the else branch and load the
                // members through getGroup() or conversion.
                item.groups = null;
            }
            else
            {
                if (activity.convert)
                {
                    // Treat the current Filter as the only member of the group
                    group = new ArrayList<Filter>();
                    group.add(item);
                }
                else
                    group = item.getGroup(); // See if the group is already established

                if (group != null)
                {
                    for (int gi = 0; gi < group.size(); gi++)
                    {
                        Preference preference = new Preference(getActivity());
                        addClickWatcher(preference);
                        Filter cmi = group.get(gi);
                        preference.setTitle(cmi.getMemberName());
                        preference.setSummary(cmi.getMemberSummary());
                        // The map holds a new Filter built from cmi, not the group's own entry
                        // object.
                        preferenceMap.put(preference, new Filter(cmi));
                        addExistingSubElement(preference, groupFilterMembers);
                    }
                }
            }
        }
        else
        {
            // An ungrouped filter has no asterisk options and no member list, so all three are
            // hidden.
            getPreferenceScreen().removePreference(checkAddAsterisk);
            getPreferenceScreen().removePreference(listAsteriskDigits);

            getPreferenceScreen().removePreference(groupFilterMembers);
        }

        // Process any pending additions, each encoded as "note~name~callerID"
        for (int i = 0; i < activity.additions.size(); i++)
        {
            // The -1 limit keeps trailing empty fields. For example, "Home~Mom~" splits into
            // "Home", "Mom" and "", so split[2] exists and the caller ID falls back to "Member".
            String[] split = activity.additions.get(i).split("~", -1);
            String newPhone;
            if (split[2].length() > 0)
                newPhone = split[2];
            else
                newPhone = "Member";
            // The order is note, caller ID, name, which matches addAMember's parameters rather
            // than the encoded order.
            addAMember(split[0], newPhone, split[1], false);
        }

        busy.showSpinner(false);
    }

    /**
     * Marks the main filter as edited before the base class updates the checkmark.
     */
    public void setChangedState(boolean checkmark)
    {
        Filter.mainChanges = true;
        super.setChangedState(checkmark);
    }

    public boolean confirmValidity()
    {
        // Base checks, such as the required fields registered in onCreate, must pass before the
        // duplicate checks below.
        if (!super.confirmValidity())
            return false;

        Filter item = FilterActivity.stack.peek();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        String callerID = sp.getString(item.addExt("textFilterCallerID"), "");
        if (callerID.trim().equals("*"))
        {
            tester.showError("A Filter containing just an asterisk will catch ALL numbers and is therefore not valid");
            return false;
        }

        // No stored DID counts as "all". A chosen DID name is translated to its number so it can
        // be compared with filter.did.
        String did = sp.getString(item.addExt("listFilterDID"), "all");
        if (!did.equalsIgnoreCase("all"))
            did = SystemTypes.getInstance().dids.findNumberByName(did);
        int format = SystemTypes.getInstance().formats.reverse(sp.getString(item.addExt("listFilterFormat"), ""));
        String phrase;
        // The phrase only words the error message. Format 0 and any other value fall back to the
        // caller ID wording.
        switch (format)
        {
            case 1:
                phrase = "using Anonymous";
                break;
            case 2:
                phrase = "using Non-North American";
                break;
            case 3:
                phrase = "for all Phonebook entries";
                break;
            default:
                phrase = "with this Caller ID";
        }

        for (int i = 0; i < SystemTypes.getInstance().filters.size(); i++)
        {
            Filter filter = SystemTypes.getInstance().filters.getFilter(i);
            // The filter being edited is skipped by id, so saving it unchanged does not conflict
            // with itself.
            if (item.id != filter.id)
            {
                if (filter.format == format)
                {
                    // Pattern filters conflict only when their raw caller IDs match exactly. Other
                    // formats conflict on format alone.
                    if (format == 0)
                    {
                        if (!callerID.equals(filter.callerID.getRaw()))
                            continue;
                    }
                    // Two filters conflict only when both cover all DIDs or both use the same DID.
                    // For example, an existing Anonymous filter on "all" blocks a second one on
                    // "all", but not one on a specific DID.
                    if (filter.did.equalsIgnoreCase("all") && did.equalsIgnoreCase("all"))
                    {
                        tester.showError("Another Filter " + phrase + " is already assigned to ALL DIDs.");
                        return false;
                    }
                    else
                    {
                        if (did.equalsIgnoreCase(filter.did))
                        {
                            tester.showError("Another Filter " + phrase + " is already using the selected DID. Choose one that is not already assigned.");
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Removes the member from the map and from the screen. The checkmark appears only for members
     * whose notSynchronized flag is clear.
     */
    public void deleteObject(Preference preference, boolean redraw)
    {
        // The entry is read before removal so its notSynchronized flag can still be checked. For a
        // preference not in the map, item is null and no change is recorded.
        Filter item = preferenceMap.get(preference);
        preferenceMap.remove(preference);
        groupFilterMembers.removePreference(preference);

        if (item != null && !item.notSynchronized)
        {
            membersChanged = true;
            showCheckmark();
        }
    }

    /**
     * Every member row gets this listener. It opens FilterGroupEntryActivity for the clicked
     * member after passing the member category, the row, this fragment (as both listeners) and the
     * member to MultipleActivityBase.setValues.
     */
    private void addClickWatcher(Preference preference)
    {
         preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
         {
             public boolean onPreferenceClick(Preference preference)
             {
                 try {
                     Filter cmi = preferenceMap.get(preference);
                     // Existing members, those without the newPiece flag, reset
                     // smoothScrollPosition to -1 before opening.
                     if (cmi != null && !cmi.newPiece)
                         smoothScrollPosition = -1;
                    if (cmi != null)
                    {
                        MultipleActivityBase.setValues(groupFilterMembers, preference, FilterEditorFragment.this, FilterEditorFragment.this, cmi.newPiece, cmi);
                        Intent intent = new Intent(OS.appContext, FilterGroupEntryActivity.class);
                        getActivity().startActivity(intent);
                        OS.enterAnimation(getActivity());
                    }
                 }
                 catch (Exception ex)
                 {
                 }
                 // Any exception during the lookup or launch is swallowed, and the click still
                 // returns false.
                 return false;
             }
         });
    }
}
