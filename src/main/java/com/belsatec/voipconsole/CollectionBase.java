/*
 * Holds a list of ObjectBase members fetched by a server request and indexes them by id, unique
 * id, lower-cased key and name. newTask builds a RequestTask from requestString, addParam fills
 * it, and request() runs it on the collection's own thread pool, with the waiting flag blocking a
 * second run until a reply or cancel. The class serves as the task's post-request handler
 * (executePostRequest passes each JSON object under the target key to addItem) and as its response
 * receiver (taskSucceeded and taskFailed set the valid, timeout, waiting and unavailable flags and
 * call each registered listener once before dropping it). find and the reverse methods use the
 * indexes to translate between ids or keys and display names. The fillPreference methods use those
 * translations to fill Android list preferences, optionally mapping names through a
 * NamesPostProcess.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionBase implements ResponseReceiver, PostRequest
{
    /**
     * Current request; newTask replaces it and so discards any parameters added to the previous
     * one.
     */
    protected RequestTask task = null;
    /**
     * Listeners are one-shot: every completion copies and then clears this list before calling
     * them.
     */
    protected ArrayList<CollectionListener> listeners = new ArrayList<CollectionListener>();
    /**
     * Last raw reply handed to executePostRequest, kept even when its status is not success.
     */
    protected JSONObject baseObject = null;
    public String requestString = "";
    /**
     * valid is set only by a successful reply; waiting is true from request() until a reply or
     * cancel; unavailable is set by a method_maintenance status and is not reset by internalClear.
     */
    protected boolean valid = false;
    protected boolean timeout = false;
    protected boolean waiting = false;
    protected boolean unavailable = false;
    /**
     * -1 means unsorted, since sort() acts only for values >= 0; setSortOrder saves the value per
     * subclass and initialize reloads it.
     */
    protected int sortOrder = -1;

    protected Account account = null;
    /**
     * Name of the response member to read; passed to the task before each run.
     */
    protected String targetArray = "";
    protected ArrayList<ObjectBase> members = new ArrayList<ObjectBase>();
    /**
     * keyLookup keys are lower-cased so key lookups ignore case, while nameLookup matches exactly;
     * adding a member whose id, key or name is already present replaces that map entry while the
     * list keeps both members.
     */
    protected HashMap<Integer, ObjectBase> idLookup = new HashMap<Integer, ObjectBase>();
    protected HashMap<Integer, ObjectBase> uniqueLookup = new HashMap<Integer, ObjectBase>();
    protected HashMap<String, ObjectBase> nameLookup = new HashMap<String, ObjectBase>();
    protected HashMap<String, ObjectBase> keyLookup = new HashMap<String, ObjectBase>();
    /**
     * With an unbounded queue ThreadPoolExecutor never starts threads beyond the core size, so at
     * most availableProcessors tasks run at once.
     */
    protected ThreadPoolExecutor exec = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), 15, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * When set, maps names outward with outputProcess when they are listed and back with
     * inputProcess before name lookups, so a displayed name still finds its member.
     */
    protected NamesPostProcess onProcess = null;
    public boolean noneCollection = false;
    /**
     * Switches find and the reverse lookups from numeric ids to string keys.
     */
    public boolean useKey = false;
    public String keyString = "value";
    public CacheSegments segments = null;
    public MemberCache cache = null;

    public CollectionBase()
    {
        super();

        initialize("");
    }

    public CollectionBase(String requestString)
    {
        super();

        initialize(requestString);
    }

    public CollectionBase(String requestString, CollectionListener listener)
    {
        super();

        addListener(listener);
        initialize(requestString);
    }

    /**
     * Ignores null and any listener already registered (compared by identity), so a listener is
     * called at most once per completion.
     */
    public void addListener(CollectionListener listener)
    {
        if(listener != null)
        {
            for(int i = 0; i < listeners.size(); ++i)
            {
                if(listeners.get(i) == listener) return;
            }

            listeners.add(listener);
        }
    }

    public void removeListener(CollectionListener listener)
    {
        if(listener != null)
        {
            listeners.remove(listener);
        }
    }

    protected void initialize(String requestString)
    {
        this.requestString = requestString;

        // With an empty string task stays null, so requestString must be set and newTask called
        // before request().
        if(requestString.length() > 0) newTask();

        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // Reads the order saved by setSortOrder under "sort" plus the class's simple name, e.g.
        // "sortCollectionBase"; absent gives -1.
        sortOrder = prfs.getInt("sort" + this.getClass().getSimpleName(), -1);
    }

    public void newTask()
    {
        // Uses the collection's account field; when it is null the task is built without an
        // account.
        newTask(account);
    }

    public void newTask(Account account)
    {
        // Cancels any running task and clears waiting so a new request is accepted.
        if(task != null)
        {
            task.cancel();
            task = null;
            waiting = false;
        }

        if(requestString.length() > 0)
        {
            if (account == null)
                task = new RequestTask(this, requestString);
            else
                task = new RequestTask(this, requestString, account);

            // Makes this collection the task's post-request handler, so executePostRequest
            // receives the reply.
            task.setPostRequest(this);
        }
    }

    /**
     * Parameters go to the current task, so call these after newTask and before request(); task
     * must not be null.
     */
    public void addParam(String key, String value)
    {
        task.addParam(key, value);
    }

    public void addParam(String key, int value)
    {
        task.addParam(key, value);
    }

    public void addParam(String key, double value)
    {
        task.addParam(key, value);
    }

    public boolean isTimeout()
    {
        return timeout;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isUnavailable()
    {
        return unavailable;
    }

    public void cancel()
    {
        // The task is dropped only when its cancel reports success; waiting is cleared either way.
        if(task != null && task.cancel()) task = null;
        waiting = false;
    }

    public CollectionBase clear(boolean now)
    {
        if(now)
            return clear();
        else
            return this;
    }

    public CollectionBase clear()
    {
        // internalClear cancels and may drop the task, so a fresh one is built afterwards to keep
        // the collection ready to request.
        internalClear();
        newTask();

        return this;
    }

    public CollectionBase internalClear()
    {
        cancel();
        valid = false;
        timeout = false;
        members.clear();
        uniqueLookup.clear();
        idLookup.clear();
        nameLookup.clear();
        keyLookup.clear();

        if(cache != null) cache.clearNewMembers();

        return this;
    }

    public void addMember(ObjectBase member)
    {
        member.collection = this;
        members.add(member);
        idLookup.put(member.id, member);
        uniqueLookup.put(member.getUniqueID(), member);
        // Keys are lower-cased here and in every key lookup, so "ABC" and "abc" reach the same
        // member.
        keyLookup.put(member.key.toLowerCase(), member);
        nameLookup.put(member.name, member);
    }

    public void insertMember(ObjectBase member, int index)
    {
        member.collection = this;
        // A negative index counts back from the end: with 5 members, -1 inserts at position 4,
        // before the last one, and -5 at position 0.
        if(index < 0)
        {
            members.add(members.size() + index, member);
        }
        else
        {
            members.add(index, member);
        }
        idLookup.put(member.id, member);
        uniqueLookup.put(member.getUniqueID(), member);
        keyLookup.put(member.key.toLowerCase(), member);
        nameLookup.put(member.name, member);
    }

    public void updateMember(ObjectBase oldMember, ObjectBase newMember)
    {
        // Moves each lookup entry whose field changed from the old value to the new one; the
        // stored object, the list and uniqueLookup stay as they were.
        if(oldMember.id != newMember.id)
        {
            idLookup.put(newMember.id, idLookup.remove(oldMember.id));
        }

        if(!oldMember.key.equalsIgnoreCase(newMember.key))
            keyLookup.put(newMember.key.toLowerCase(), keyLookup.remove(oldMember.key.toLowerCase()));

        if(!oldMember.name.equals(newMember.name))
            nameLookup.put(newMember.name, nameLookup.remove(oldMember.name));
    }

    public void removeMember(ObjectBase member)
    {
        // List removal uses equals, while the maps are cleared by the member's current id, key and
        // name.
        members.remove(member);
        idLookup.remove(member.id);
        uniqueLookup.remove(member.getUniqueID());
        keyLookup.remove(member.key.toLowerCase());
        nameLookup.remove(member.name);
    }

    public int size()
    {
        return members.size();
    }

    /**
     * postProcess, addExtraParameters and createMatcher do nothing in this class; of these only
     * addExtraParameters is called here, by request().
     */
    public void postProcess()
    {

    }

    public void addExtraParameters()
    {

    }

    public void createMatcher(Date dateFrom, Date dateTo)
    {

    }

    public void addMember(Object o, String propertyName, JSONObject json)
    {
        try
        {
            if (o.getClass() == Integer.class)
            {
                Integer value = json.getInt(propertyName);
            }
            else if (o.getClass() == String.class)
            {
                Object value = json.get(propertyName);
            }
            else if (o.getClass() == Boolean.class)
            {
                Boolean value = json.getBoolean(propertyName);
            }
            else if(o.getClass() == PhoneNumber.class)
            {
                PhoneNumber value = new PhoneNumber(json.getString(propertyName));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void request(CollectionListener listener)
    {
        addListener(listener);
        request(true);
    }

    public RequestTask requestFull(CollectionListener listener)
    {
        // Replaces all listeners with this one before requesting.
        listeners.clear();
        addListener(listener);

        return requestFull();
    }

    public RequestTask requestFull()
    {
        // Only when idle builds a fresh task, dropping earlier parameters, and runs it; while
        // waiting it returns the task already in flight.
        if(!waiting)
        {
            newTask();
            request(true);
        }

        return task;
    }

    public void request(CollectionListener listener, boolean clear)
    {
        addListener(listener);
        request(clear);
    }

    public void request(boolean clear)
    {
        // A second call before the reply only logs; with clear, members and lookups are emptied
        // before the new reply is parsed.
        if(!waiting)
        {
            if(clear) internalClear();

            waiting = true;
            addExtraParameters();        //CollectionBase does nothing here. Override and call task.addParam(name, value) to add request parameters
            // Needs a task, which newTask creates only from a non-empty requestString.
            task.setTargetArray(targetArray);
            task.executeOnExecutor(exec);
        }
        else
        {
            Msg.print("Waiting!!!!! for response");
        }
    }

    @Override
    public void executePostRequest(JSONObject json, RequestTask task, String targetKey)
    {
        try
        {
            // Stored before the status check so the raw reply is kept even on failure.
            baseObject = json;
            // A reply without a status field throws JSONException here, which the catch below
            // swallows, so nothing is added.
            if(json != null && (json.getString("status") != null) && json.getString("status").equals("success"))
            {
                // The target may be an array of objects or a single object; each one goes to
                // addItem.
                JSONArray jarray = json.optJSONArray(targetKey);
                if(jarray != null)
                {
                    for(int i = 0; i < jarray.length(); ++i)
                    {
                        JSONObject obj = jarray.getJSONObject(i);
                        addItem(obj);
                    }
                }
                else
                {
                    JSONObject obj = json.optJSONObject(targetKey);
                    if(obj != null) addItem(obj);
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // taskCompleted runs whether parsing succeeded, failed or was skipped.
            taskCompleted();
        }
    }

    @Override
    public void taskSucceeded(JSONObject response, RequestTask task, String targetKey, ObjectBase member)
    {
        // A null response leaves status empty, which takes the failure branch below.
        String status = "";

        try
        {
            if(response != null) status = response.getString("status");

            // "method_maintenance" marks the collection unavailable and then falls through to
            // success; "success" and any "no_" status count as success; "no_base64file", "" and
            // every other status are reported through requestFailed. E.g. "error" fails, while
            // "no_data" succeeds with whatever members were parsed.
            if(status.equals("method_maintenance"))
            {
                unavailable = true;
            }
            else
                if((!status.startsWith("no_") || status.equals("no_base64file")) && !status.equals("success"))
            {
                waiting = false;
                // Copying and clearing before the calls means a listener that registers again
                // inside its callback is kept for the next request and not called twice now.
                ArrayList<CollectionListener> copy = new ArrayList<CollectionListener>(listeners);
                listeners.clear();

                for(int i = 0; i < copy.size(); ++i)
                {
                    copy.get(i).requestFailed(this, status, requestString);
                }

                return;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A non-null reply without a status field lands here and is reported as a non-timeout
            // failure with an empty message.
            taskFailed(task, status, false);
            return;
        }

        // valid is set even when the reply held no members.
        valid = true;
        timeout = false;
        waiting = false;
        ArrayList<CollectionListener> copy = new ArrayList<CollectionListener>(listeners);
        listeners.clear();

        for(int i = 0; i < copy.size(); ++i)
        {
            copy.get(i).requestSucceeded(this);
        }
    }

    @Override
    public void taskFailed(RequestTask task, String message, boolean timeout)
    {
        // Keeps the current members; isTimeout() afterwards tells whether this failure was a
        // timeout.
        valid = false;
        this.timeout = timeout;
        waiting = false;
        ArrayList<CollectionListener> copy = new ArrayList<CollectionListener>(listeners);
        listeners.clear();

        for(int i = 0; i < copy.size(); ++i)
        {
            copy.get(i).requestFailed(this, message, requestString);
        }
    }

    /**
     * Called by executePostRequest for each JSON object in the reply; does nothing in this class.
     */
    protected void addItem(JSONObject obj)
    {
    }

    protected void addItem(String value, String key)
    {
    }

    public String find(int id)
    {   
        // While unavailable the id is shown in brackets, e.g. 42 gives "[42]"; an unknown id gives
        // "<None>".
        if(isUnavailable()) return '[' + Integer.toString(id) + ']'; 

        ObjectBase o = idLookup.get(id);

        if(o == null)
        {
            return "<None>";
        }

        return o.name;
    }

    public boolean exists(int id)
    {
        return idLookup.containsKey(id);
    }

    public String find(String key)
    {
        // These fixed keywords win over any lookup, case-insensitively: "PB" or "pb" gives
        // "Phonebook".
        if(key.equalsIgnoreCase("DID"))
            return "DID";
        else if(key.equalsIgnoreCase("account"))
            return "Sub Account";
        else if(key.equalsIgnoreCase("parking"))
            return "Call Parking";
        else if(key.equalsIgnoreCase("cli"))
            return "Client";
        else if(key.equalsIgnoreCase("pb"))
            return "Phonebook";

        if(useKey) return findStr(key);

        // Numeric text goes through find(int), e.g. "17" gives member 17's name; other text goes
        // to findFullID, which returns "" in this class, so "<None>" is returned only when
        // findFullID throws NumberFormatException.
        try
        {
            int id = Integer.parseInt(key);
            return find(id);
        }
        catch(NumberFormatException ex)
        {
            String value = "<None>";

            try
            {
                value = findFullID(key);
            }
            catch(NumberFormatException ne)
            {

            }

            return value;
        }
    }

    protected String findStr(String key)
    {
        if(isUnavailable()) return '[' + key + ']';

        // Unlike find(int), an unknown key is returned unchanged rather than "<None>".
        ObjectBase o = keyLookup.get(key.toLowerCase());

        if(o == null) return key;

        String str = o.name;

        if(onProcess != null) str = onProcess.outputProcess(str);

        return str;
    }

    public String findFullID(String id)
    {
        return "";
    }

    public String extraID(String id) { return ""; }

    public int reverse(String n)
    {
        if(useKey) return 0;

        // Gives 0 when useKey is set or no name matches.
        if(onProcess != null) n = onProcess.inputProcess(n);

        ObjectBase o = nameLookup.get(n);

        if(o == null) return 0;

        return o.id;
    }

    public ObjectBase reverseObject(String n)
    {
        if(useKey) return null;

        if(onProcess != null) n = onProcess.inputProcess(n);

        return nameLookup.get(n);
    }

    public String reverseKey(String n)
    {
        // Unlike reverse, this works in key mode: it returns the key when useKey is set, otherwise
        // the id as text, and "" when no member has the name.
        if(onProcess != null) n = onProcess.inputProcess(n);

        ObjectBase o = nameLookup.get(n);

        if(o == null) return "";

        if(useKey) return o.key;

        return String.valueOf(o.id);
    }

    public ObjectBase getObject(int index)
    {
        return members.get(index);
    }

    public ObjectBase getObjectByID(int id)
    {
        return idLookup.get(id);
    }

    public ObjectBase getObjectByUniqueID(int id)
    {
        return uniqueLookup.get(id);
    }

    public ObjectBase getObjectByID(String id)
    {
        // Looks up by key, ignoring case, not by numeric id.
        return keyLookup.get(id.toLowerCase());
    }

    public ObjectBase getObjectByName(String name)
    {
        return nameLookup.get(name);
    }

    public int getFirstID()
    {
        // 0 when keys are used or the collection is empty; otherwise the id of the first member in
        // list order.
        if(useKey) return 0;

        if(size() == 0) return 0;

        return members.get(0).id;
    }

    /**
     * Returns the name when useKey is set, or otherwise the first id as text ("0" when empty). For
     * callAccounts the default first member is skipped when there is another.
     */
    public String getFirstName()
    {
        if(useKey)
        {
            if(size() == 0) return "";

            if(this == SystemTypes.getInstance().callAccounts && size() > 1) return members.get(1).name; //Skip default
            else return members.get(0).name;
        }

        if(size() == 0) return "0";

        return Integer.toString(members.get(0).id);
    }

    protected boolean includeMemberInNames(int index)
    {
        return true;
    }

    public String[] getNames()
    {
        return getNames(0);
    }

    public String[] getNames(int bottomCut)
    {
        // Counts included members to size the array, then fills it from a sorted copy, leaving off
        // bottomCut entries at its end. E.g. 5 included members and bottomCut 2 give the first 3
        // names in sorted order.
        int count = 0;

        for(int i = 0; i < members.size(); ++i)
        {
            if(includeMemberInNames(i)) ++count;
        }

        String[] names = new String[count - bottomCut];
        // This local sorted copy shadows the field.
        ArrayList<ObjectBase> members = sortForGetNames();
        count = 0;

        for(int i = 0; i < members.size() - bottomCut; ++i)
        {
            if(includeMemberInNames(i))
            {
                names[count] = members.get(i).getName();
                if(onProcess != null) names[count] = onProcess.outputProcess(names[count]);
                ++count;
            }
        }

        return names;
    }

    protected ArrayList<ObjectBase> sortForGetNames()
    {
        // Sorts a copy so members keeps its order; sortOrder is held at -1 during the sort and
        // then restored, so the stored order is unchanged.
        ArrayList<ObjectBase> alist = new ArrayList<ObjectBase>(members);
        int order = sortOrder;
        sortOrder = -1;
        Collections.sort(alist);
        sortOrder = order;

        return alist;
    }

    public String[] getNamesWithExtra(String... extras)
    {
        // Extras use a small syntax: "+x" goes before the members, "-x" removes x, anything else
        // is appended, and "id~label" adds only the label. E.g. ("+0~<None>", "-Foo", "9~All")
        // gives <None>, the sorted names without Foo, then All.
        ArrayList<String> list = new ArrayList<String>();

        for(int i = 0; i < extras.length; ++i)
        {
            if(extras[i].startsWith("+"))
            {
                String[] vals = extras[i].substring(1).split("~");
                if(vals.length == 1)
                    addItem(list, vals[0]);
                else
                    addItem(list, vals[1]);
            }
        }

        ArrayList<ObjectBase> members = sortForGetNames();

        for(int i = 0; i < members.size(); ++i)
        {
            if(includeMemberInNames(i)) addItem(list, members.get(i).getName());
        }

        // Removals and appends run in the extras' order, so a "-" entry only sees items already in
        // the list, and it compares against names already passed through outputProcess.
        for(int i = 0; i < extras.length; ++i)
        {
            if(extras[i].startsWith("-"))
            {
                int index = list.indexOf(extras[i].substring(1));
                if(index >= 0) list.remove(index);
            }
            else if(!extras[i].startsWith("+"))
            {
                String[] vals = extras[i].split("~");
                if(vals.length == 1)
                    addItem(list, vals[0]);
                else
                    addItem(list, vals[1]);
            }
        }

        String[] names = new String[list.size()];
        names = list.toArray(names);

        return names;
    }

    private void addItem(ArrayList<String> list, String item)
    {
        if(onProcess != null) item = onProcess.outputProcess(item);
        list.add(item);
    }

    public void setOnProcess(NamesPostProcess onProcess)
    {
        this.onProcess = onProcess;
    }

    public void fillPreference(ListPreference lpref, int id, String... extras)
    {
        String[] names = null;

        if(extras.length == 0)
        {
            names = getNames();
        }
        else
        {
            names = getNamesWithExtra(extras);
        }

        // Entries and values are the same strings, so the stored value is the display name.
        lpref.setEntries(names);
        lpref.setEntryValues(names);
        String current = find(id);

        // An "id~label" extra whose id equals the given id overrides the looked-up name, e.g. id 0
        // with "+0~<None>" selects "<None>"; extras without a numeric id are skipped.
        for(int j = 0; j < extras.length; ++j)
        {
            String[] vals = extras[j].split("~");
            if(extras[j].startsWith("+")) vals = extras[j].substring(1).split("~");
            if(vals.length > 1)
            {
                try
                {
                    if(id == Integer.parseInt(vals[0]))
                    {
                        current = vals[1];
                        break;
                    }
                }
                catch(NumberFormatException ne)
                {

                }
            }
        }

        lpref.setValue(current);
        lpref.setSummary(current);
    }

    public void fillPreferenceSpecific(ListPreference lpref, String current, String... names)
    {
        // Keeps only requested names that also appear, ignoring case, among this collection's
        // names, in the order given.
        ArrayList<String> fill = new ArrayList<String>();
        String[] valids = getNames();

        for(int i = 0; i < names.length; ++i)
        {
            for (int k = 0; k < valids.length; ++k)
            {
                if (names[i].equalsIgnoreCase(valids[k]))
                {
                    fill.add(names[i]);
                    break;
                }
            }
        }

        lpref.setEntries(fill.toArray(new String[0]));
        lpref.setEntryValues(fill.toArray(new String[0]));
        if(onProcess != null) current = onProcess.outputProcess(current);
        String curName = find(current);
        // "none" and "all" are shown capitalised as "None" and "All".
        if(curName.equals("none") || curName.equals("all")) curName = (curName.substring(0, 1).toUpperCase() + curName.substring(1).toLowerCase());
        if(onProcess != null) curName = onProcess.outputProcess(curName);
        if(curName.length() == 0)
        {
            for(int i = 0; i < valids.length; ++i)
            {
                if(valids[i].equalsIgnoreCase("<none>"))
                {
                    curName = valids[i];
                    break;
                }
            }
        }
        lpref.setValue(curName);
        // modifySummary changes only the summary text; the stored value stays curName.
        curName = modifySummary(curName);
        lpref.setSummary(curName);
    }

    public void fillPreference(ListPreference lpref, String current, String... existingNames)
    {
        String[] names;

        // Extras are used only when the first one is non-empty.
        if(existingNames.length != 0 && existingNames[0].length() != 0)
            names = getNamesWithExtra(existingNames);
        else
            names = getNames();

        lpref.setEntries(names);
        lpref.setEntryValues(names);
        // "x", in any case, clears the value and leaves the summary as it was.
        if(!current.equalsIgnoreCase("x"))
        {
            if(onProcess != null) current = onProcess.outputProcess(current);
            String curName = find(current);

            for(int j = 0; j < existingNames.length; ++j)
            {
                String[] innerVals = existingNames[j].split("~");
                String cmp = innerVals[0];
                if(cmp.startsWith("+")) cmp = cmp.substring(1);
                if(current.equalsIgnoreCase(existingNames[j]))
                {
                    // An exact match with an extra name keeps the given value as is
                    curName = current;
                    break;
                }
                else if(current.equalsIgnoreCase(cmp) && innerVals.length > 1)
                {
                    curName = innerVals[1];
                    break;
                }
            }

            if(curName.equals("none") || curName.equals("all")) curName = (curName.substring(0, 1).toUpperCase() + curName.substring(1).toLowerCase());

            if(onProcess != null) curName = onProcess.outputProcess(curName);
            if(curName.length() == 0)
            {
                for(int i = 0; i < names.length; ++i)
                {
                    if(names[i].equalsIgnoreCase("<none>"))
                    {
                        curName = names[i];
                        break;
                    }
                }
            }
            lpref.setValue(curName);

            curName = modifySummary(curName);
            lpref.setSummary(curName);
        }
        else
        {
            lpref.setValue("");
        }
    }

    public void fillPreference(MultiSelectListPreference lpref, int saveNumber, String separator, int terminals)
    {
        String[] names = getNames(terminals);

        lpref.setEntries(names);
        lpref.setEntryValues(names);
        String current = find(saveNumber);
        lpref.setSummary(onProcess != null ? onProcess.outputProcess(current) : current);
        HashSet<String> mset = new HashSet<String>();
        // The found name is split on separator, which String.split treats as a regular expression,
        // so characters such as "|" or "." need escaping; each piece becomes a selected value.
        String[] vals = current.split(separator);

        for(int i = 0; i < vals.length; ++i)
        {
            mset.add(vals[i]);
        }
        lpref.setValues(mset);
    }

    public void fillPreference(MultiSelectListPreference lpref, String current, String existingNames, String display, int terminals, CollectionBase... testCollections)
    {
        String[] names = getNames(terminals);

        lpref.setEntries(names);
        lpref.setEntryValues(names);
        HashSet<String> mset = new HashSet<String>();
        // existingNames is the split pattern here, a regular expression, not a list of names.
        String[] vals = current.split(existingNames);
        String disp1 = display;
        ArrayList<String> dispAry = new ArrayList<String>();

        // Empty display joins with "; ", a newline is used alone, and any other text gets a
        // trailing space, e.g. "," joins as "a, b".
        if(disp1.isEmpty()) disp1 = ";";
        if(!disp1.equals("\n")) disp1 += " ";

        for(int i = 0; i < vals.length; ++i)
        {
            String s = vals[i];
            // Only the first test collection is used, to turn each stored piece into its display
            // name.
            if(testCollections.length > 0) s = testCollections[0].find(s);
            mset.add(s);
            dispAry.add(s);
        }

        // Only the summary is sorted; the selected set has no order.
        Collections.sort(dispAry, (String a, String b) -> {return a.compareToIgnoreCase(b);});
        StringBuilder sbTemp = new StringBuilder();
        for(int i = 0; i < dispAry.size(); ++i)
        {
            if(i > 0) sbTemp.append(disp1);
            sbTemp.append(dispAry.get(i));
        }
        lpref.setValues(mset);
        lpref.setSummary(sbTemp.toString());
    }

    public void fillPreference(MultiSelectListPreference lpref, String current, String existingNames)
    {
        String[] names = getNames();

        lpref.setEntries(names);
        lpref.setEntryValues(names);
        HashSet<String> mset = new HashSet<String>();
        // Pieces that don't exactly match an entry name, case included, are left out of the
        // selection.
        String[] vals = current.split(existingNames);

        for(int i = 0; i < vals.length; ++i)
        {
            String v = vals[i];
            for (int k = 0; k < names.length; ++k)
            {
                if (names[k].equals(v)) mset.add(names[k]);
            }
        }

        lpref.setValues(mset);
    }

    public String delete(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        ObjectBase member = members.get(index);
        removeMember(member);

        return member.name;
    }

    /**
     * Removes the first member with this id from the list and its lookups. Returns "" when none
     * matches.
     */
    public String deleteByID(int id)
    {
        for(int i = 0; i < members.size(); ++i)
        {
            if(members.get(i).id == id)
            {
                ObjectBase member = members.get(i);
                removeMember(member);
                return member.name;
            }
        }

        return "";
    }

    public void setSortOrder(int order)
    {
        sortOrder = order;
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // Saved under the same per-class key that initialize reads; commit writes synchronously.
        prfs.edit().putInt("sort" + this.getClass().getSimpleName(), sortOrder).commit();
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void sort()
    {
        // Sorts members in place by their natural order only once an order has been chosen; the
        // lookups need no update.
        if (sortOrder >= 0)
        {
            Collections.sort(members);
        }
    }

    public String getSizeString()
    {
        // Shows "Offline" instead of a count while unavailable.
        if(unavailable) return "Offline";

        return Integer.toString(size());
    }

    int getInt(JSONObject object, String name, int default_value)
    {
        try
        {
            // Missing keys and values that can't be read as an int give default_value.
            return object.getInt(name);
        }
        catch(JSONException ex)
        {

        }

        return default_value;
    }

    public ObjectBase createObjectFromString(String obj)
    {
        return null;
    }

    protected String modifySummary(String sum)
    {
        return sum;
    }

    /**
     * Called from executePostRequest's finally block after every reply; does nothing here.
     */
    protected void taskCompleted()
    {

    }

    public void loadCache(Date dateFrom, Date dateTo)
    {
        // Each cache method does nothing when no cache is attached.
        if (cache != null)
        {
            cache.load(dateFrom, dateTo);
        }
    }

    public void saveCache()
    {
        if (cache != null)
            cache.save();
    }

    public void updateCache()
    {
        if (cache != null)
            cache.update();
    }
}
