/*
 * Keeps the caller-ID filters built from JSON nodes through addItem, plus indexes that let an
 * incoming number be matched quickly. addMember feeds each filter into a raw-number map, a list of
 * wildcard filters, two special slots for formats 1 and 2, and group lists keyed both by
 * name-and-routing and by lowercased name; removeMember and internalClear undo these. matchNumber
 * tries the exact or special lookup in getFilterByNumber first, then scans the wildcard filters.
 * compare orders members by the inherited sortOrder, which sortForGetNames switches temporarily.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class FilterCollection extends CollectionBase implements Comparator<Filter>
    {
    /**
     * Keyed by raw caller ID; a later filter with the same raw number replaces the earlier entry.
     */
    private final HashMap<String, Filter> numberLookup = new HashMap<>();
    /**
     * Filters whose raw caller ID holds '#' or '*', tried one by one with match() when no exact
     * entry exists.
     */
    private final ArrayList<Filter> softFilters = new ArrayList<>();
    /**
     * Keyed by getNameAndRouting(); getGroupNames takes the text before the first '~' of each key
     * as the group name.
     */
    private final HashMap<String, ArrayList<Filter>> groups = new HashMap<>();
    /**
     * Set only when a group list is first created, so it points at the same list object as the
     * matching entry in groups.
     */
    private final HashMap<String, ArrayList<Filter>> groupNames = new HashMap<>();
    /**
     * Slots for the format 1 and format 2 filters; the last one added with that format wins.
     */
    private Filter unavailableFilter = null, nonNAFilter = null;

    public FilterCollection()
        {
        super("getCallerIDFiltering");
        }

    @Override
    protected void addItem(JSONObject node)
        {
        addMember(new Filter(node));
        }

    @Override
    public void addMember(ObjectBase member)
        {
        Filter filter = (Filter) member;

        numberLookup.put(filter.callerID.getRaw(),filter);

        if(filter.format == 1)
            unavailableFilter = filter;
        else if(filter.format == 2)
            nonNAFilter = filter;

        if(filter.callerID.getRaw().contains("#") || filter.callerID.getRaw().contains("*"))
            softFilters.add(filter);

        if(filter.grouped)
            {
            if(filter.format != 0)
                {
                filter.getNameAndRouting();
                Msg.print("");
                }

            ArrayList<Filter> group;

            // The first filter with a given name-and-routing key creates the list and registers it
            // under both keys; later ones join that list.
            if(groups.containsKey(filter.getNameAndRouting()))
                group = groups.get(filter.getNameAndRouting());
            else
                {
                group = new ArrayList<>();
                groups.put(filter.getNameAndRouting(),group);
                groupNames.put(filter.name.toLowerCase(),group);
                }

            group.add(filter);
            }

        // The indexes are filled before the base class stores the member.
        super.addMember(member);
        }

    @Override
    public void removeMember(ObjectBase member)
        {
        super.removeMember(member);

        Filter filter = (Filter) member;
        softFilters.remove(filter);
        // Only drop the map entry if it still points at this filter, since a later filter with the
        // same raw number may have replaced it.
        if(numberLookup.get(filter.callerID.getRaw()) == filter)
            numberLookup.remove(filter.callerID.getRaw());

        if(unavailableFilter == filter)
            unavailableFilter = null;
        if(nonNAFilter == filter)
            nonNAFilter = null;

        // The group list stays in the map even when this removal empties it.
        ArrayList<Filter> group = groups.get(filter.getNameAndRouting());
        if(group != null)
            group.remove(filter);
        }

    @Override
    public CollectionBase internalClear()
        {
        // Every index is reset before the base clear so no entry from the old member set survives
        // a reload.
        numberLookup.clear();
        softFilters.clear();
        groups.clear();
        groupNames.clear();
        unavailableFilter = null;
        nonNAFilter = null;

        return super.internalClear();
        }

    public Filter getFilter(int index)
        {
        return (Filter) members.get(index);
        }

    public Filter getFilterByNumber(String number)
        {
        // Any capitalisation of "unavailable" returns the format 1 filter, which is null if none
        // was added.
        if(number.compareToIgnoreCase("unavailable") == 0)
            return unavailableFilter;

        Filter filter = numberLookup.get(number);

        if(filter == null)
            {
            // Counts digits without a country prefix: "+442071234567" has 13 characters minus 1
            // for '+' giving 12, so the format 2 filter is returned; "+15551234567" gives 12 minus
            // 2 equals 10, so null is returned.
            int len = number.length();

            if(number.startsWith("+1"))
                len -= 2;
            else if(number.startsWith("+") || number.startsWith("1"))
                len--;

            // longer than a North American number
            if(len > 10)
                return nonNAFilter;
            }

        return filter;
        }

    @Override
    public String delete(int index)
        {
        Msg.print("Delete function: index = %0 | name = %1",index,getFilter(index).name);
        return super.delete(index);
        }

    public void updateValue(Filter filter)
        {
        // Rekeys the filter after its number changed; oldNumber is the key it was stored under.
        numberLookup.remove(filter.oldNumber);
        numberLookup.put(filter.callerID.getRaw(),filter);
        }

    @Override
    protected String modifySummary(String summary)
        {
        // Joins a two-line summary onto one line, so "Name\n   555" becomes "Name - 555".
        if(summary.indexOf("\n") >= 0)
            summary = summary.replace("\n   "," - ");

        return summary;
        }

    @Override
    public int compare(Filter o1, Filter o2)
        {
        // Order 0 sorts by raw caller ID, 1 by name; any other value reports every pair equal.
        switch(sortOrder)
            {
            case 0:
                return o1.callerID.getRaw().compareTo(o2.callerID.getRaw());
            case 1:
                return o1.name.compareTo(o2.name);
            case 2:
            default:
                return 0;
            }
        }

    public Filter matchNumber(String tempNumber)
        {
        Filter tempFilter = getFilterByNumber(tempNumber);

        // Wildcard filters are consulted only when getFilterByNumber gives null, and the first
        // match in insertion order wins.
        if(tempFilter == null)
            for(int i = 0; i < softFilters.size(); i++)
                if(softFilters.get(i).match(tempNumber))
                    return softFilters.get(i);

        return tempFilter;
        }

    public Filter GetByNameAndNumber(String name, String number)
        {
        name = name.trim();

        // The number is normalised to the same raw form stored in callerID so the comparison lines
        // up; the trimmed name is compared case-sensitively.
        number = new PhoneNumber(number,false).getRaw();

        for(int i = 0; i < members.size(); i++)
            {
            Filter tempFilter = getFilter(i);

            if(tempFilter.name.equals(name) && tempFilter.callerID.getRaw().equals(number))
                return tempFilter;
            }

        return null;
        }

    public Filter findGroup(String identity)
        {
        for(int i = 0; i < members.size(); i++)
            {
            Filter tempFilter = getFilter(i);

            // Matches on note, ignoring case, and returns the first grouped member found.
            if(tempFilter.grouped && tempFilter.note.equalsIgnoreCase(identity))
                return tempFilter;
            }

        return null;
        }

    public ArrayList<Filter> findGroupByName(String groupName)
        {
        for(int i = 0; i < members.size(); i++)
            {
            Filter tempFilter = getFilter(i);

            if(tempFilter.grouped && tempFilter.note.equalsIgnoreCase(groupName))
                return getGroup(tempFilter.getNameAndRouting());
            }

        return null;
        }

    public ArrayList<Filter> getGroup(String key)
        {
        return groups.get(key);
        }

    public ArrayList<Filter> getGroupByName(String groupName)
        {
        return groupNames.get(groupName.toLowerCase());
        }

    public String[] getGroupNames()
        {
        return getGroupNames(false);
        }

    public String[] getGroupNames(boolean addNone)
        {
        String[] names = null;

        // With no groups this returns null rather than an empty array.
        if(groups.size() == 0)
            return names;

        int count = groups.size();
        if(addNone)
            count++;

        ArrayList<String> nameList = new ArrayList<>(count);

        // Keys that share the text before '~' but differ after it add the same name more than
        // once.
        for(String groupType : groups.keySet())
            {
            String[] keyParts = groupType.split("~");
            nameList.add(keyParts[0]);
            }

        Collections.sort(nameList);

        // "<None>" is inserted after sorting so it always stays at the front.
        if(addNone)
            nameList.add(0,"<None>");

        names = nameList.toArray(new String[nameList.size()]);
        return names;
        }

    @Override
    public String find(String name)
        {
        return name;
        }

    @Override
    public String[] getNamesWithExtra(String... extra)
        {
        // The first extra must exist; "GROUP" returns the group names headed by "<None>".
        if(extra[0].equals("GROUP"))
            return getGroupNames(true);

        return super.getNamesWithExtra(extra);
        }

    @Override
    protected ArrayList<ObjectBase> sortForGetNames()
        {
        // Sorting a copy leaves the members list in its own order; the shared sortOrder is set to
        // 1 (name) only for the sort and then restored.
        ArrayList<ObjectBase> sorted = new ArrayList<>(members);
        int oldSort = SystemTypes.getInstance().filters.sortOrder;
        SystemTypes.getInstance().filters.sortOrder = 1;
        Collections.sort(sorted);
        SystemTypes.getInstance().filters.sortOrder = oldSort;
        return sorted;
        }

    public boolean isGroup(Filter filter)
        {
        // A filter counts as a group when its name equals any group name, ignoring case.
        String[] tempGroups = getGroupNames();

        if(tempGroups == null)
            return false;

        for(int i = 0; i < tempGroups.length; i++)
            if(filter.name.equalsIgnoreCase(tempGroups[i]))
                return true;

        return false;
        }
    }
