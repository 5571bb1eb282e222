/*
 * Models one call queue: its settings, its static members and the ids of members marked for
 * deletion. A Queue is built either fresh, with defaults taken from the loaded system lists, or
 * from a server JSON record. saveToServer writes every setting as a parameter of a setQueue task,
 * then queues member saves and deletions through saveMembers. For a new queue, QueueActivity later
 * supplies the server id through fixQueueID. anyValidRoutingChanges and updateRouting share the
 * same three cases (recording ids, member accounts, fail-over routes), so a rename elsewhere can
 * first be tested and then applied here. compareTo orders queues by name or by number, depending
 * on the collection's sortOrder.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Queue extends ObjectBase {

    public int queueNumber = 1;
    public String language = "en";
    public String password = "";
    public String callerIDPrefix = "";
    public int joinAnnouncement = 0;
    public int weight = 1;
    public int agentAnnouncement = 0;
    public boolean reportHoldTime = false;
    public int memberDelay = 0;
    public String musicOnHold = "";
    public int maxWaitTime = 0;
    public int maxCallers = 0;
    public String joinWhenEmpty = "No";
    public String leaveWhenEmpty = "No";
    public String ringStrategy = "";
    public boolean ringInUse = true;
    public int agentRingTime = 5;
    public int retryTimer = 0;
    public int wrapUpTime = 0;
    public int voiceAnnouncement = 0;
    public int frequency = 0;
    public int announcePosition = 0;
    public int announceRound = 0;
    public String holdTimes = "";
    public boolean thankYou = true;
    /**
     * Fail-over routes are route strings compared whole with case ignored. The default "None:" and
     * the "none:" set by the JSON constructor both mean no route, and saveToServer leaves both
     * out.
     */
    public String timeout = "None:";
    public String full = "None:";
    public String joinEmpty = "None:";
    public String leaveEmpty = "None:";
    public String joinAvailable = "None:";
    public String leaveAvailable = "None:";
    /**
     * Static members of this queue; the JSON constructor empties this collection, tags it with the
     * queue id and requests its contents.
     */
    public StaticMemberCollection members = new StaticMemberCollection();
    /**
     * Server ids of removed members, collected by deleteMember and turned into delStaticMember
     * tasks by saveMembers.
     */
    public ArrayList<Integer> deletedMembers = new ArrayList<>();

    /**
     * Used for a new queue. init runs first so the element names are set. The language is copied
     * from the first existing queue when there is one. Music on hold and ring strategy take the
     * first entry of their system lists, so those lists must already be loaded and non-empty.
     */
    public Queue() {
        super();
        init();
        QueueCollection queues = SystemTypes.getInstance().queues;
        if (queues.size() > 0) {
            language = queues.getQueue(0).language;
        }
        musicOnHold = SystemTypes.getInstance().musicOnHold.getValue(0).name;
        ringStrategy = SystemTypes.getInstance().ringStrategies.getValue(0).name;
        // Ends with one above the highest existing number, or 1 when no number is 1 or more. For
        // example, numbers 7 then 3 give 8 at the first step, and 3 < 8 leaves it there; the order
        // 3 then 7 gives 4 and then 8.
        for (int i = 0; i < queues.size(); i++) {
            if (queues.getQueue(i).queueNumber >= queueNumber) {
                queueNumber = queues.getQueue(i).queueNumber + 1;
            }
        }
    }

    /**
     * Builds a queue from one server record. Each getString throws JSONException on a missing key,
     * which ends the whole block, so every later field keeps its default and the member request is
     * never sent.
     */
    public Queue(JSONObject jQueue) {
        super();
        init();
        try {
            id = getInt(jQueue, "queue", 0);
            name = jQueue.getString("queue_name");
            queueNumber = getInt(jQueue, "queue_number", 0);
            language = jQueue.getString("queue_language");
            password = jQueue.getString("queue_password");
            callerIDPrefix = jQueue.getString("callerid_prefix");
            joinAnnouncement = Converters.parseNumberNone(jQueue.getString("join_announcement"));
            weight = getInt(jQueue, "priority_weight", 0);
            agentAnnouncement = Converters.parseNumberNone(jQueue.getString("agent_announcement"));
            reportHoldTime = Converters.parseBoolean(jQueue.getString("report_hold_time_agent"));
            String jMemberDelay = jQueue.getString("member_delay");
            // Fields read with Integer.parseInt keep their default 0 when the server text is not a
            // number.
            try {
                memberDelay = Integer.parseInt(jMemberDelay);
            } catch (NumberFormatException e) {
            }
            musicOnHold = jQueue.getString("music_on_hold");
            String jMaxWaitTime = jQueue.getString("maximum_wait_time");
            try {
                maxWaitTime = Integer.parseInt(jMaxWaitTime);
            } catch (Exception e) {
            }
            String jMaxCallers = jQueue.getString("maximum_callers");
            try {
                maxCallers = Integer.parseInt(jMaxCallers);
            } catch (NumberFormatException e) {
            }
            joinWhenEmpty = jQueue.getString("join_when_empty");
            leaveWhenEmpty = jQueue.getString("leave_when_empty");
            ringStrategy = jQueue.getString("ring_strategy");
            ringInUse = Converters.parseBoolean(jQueue.getString("ring_inuse"));
            agentRingTime = getInt(jQueue, "agent_ring_timeout", 0);
            String jRetryTimer = jQueue.getString("retry_timer");
            try {
                retryTimer = Integer.parseInt(jRetryTimer);
            } catch (NumberFormatException e) {
            }
            wrapUpTime = getInt(jQueue, "wrapup_time", 0);
            voiceAnnouncement = Converters.parseNumberNone(jQueue.getString("voice_announcement"));
            String jFrequency = jQueue.getString("frequency_announcement");
            try {
                frequency = Integer.parseInt(jFrequency);
            } catch (NumberFormatException e) {
            }
            String jAnnouncePosition = jQueue.getString("announce_position_frecuency");
            try {
                announcePosition = Integer.parseInt(jAnnouncePosition);
            } catch (NumberFormatException e) {
            }
            String jAnnounceRound = jQueue.getString("announce_round_seconds");
            try {
                announceRound = Integer.parseInt(jAnnounceRound);
            } catch (NumberFormatException e) {
            }
            holdTimes = jQueue.getString("if_announce_position_enabled_report_estimated_hold_time");
            thankYou = Converters.parseBoolean(jQueue.getString("thankyou_for_your_patience"));
            timeout = jQueue.getString("fail_over_routing_timeout");
            full = jQueue.getString("fail_over_routing_full");
            joinEmpty = jQueue.getString("fail_over_routing_join_empty");
            leaveEmpty = jQueue.getString("fail_over_routing_leave_empty");
            joinAvailable = jQueue.getString("fail_over_routing_join_unavail");
            leaveAvailable = jQueue.getString("fail_over_routing_leave_unavail");

            // A route starting with ':' has an empty type part; it is replaced with "none:" so
            // saveToServer omits it instead of sending it.
            if (timeout.startsWith(":"))
                timeout = "none:";
            if (full.startsWith(":"))
                full = "none:";
            if (joinEmpty.startsWith(":"))
                joinEmpty = "none:";
            if (leaveEmpty.startsWith(":"))
                leaveEmpty = "none:";
            if (joinAvailable.startsWith(":"))
                joinAvailable = "none:";
            if (leaveAvailable.startsWith(":"))
                leaveAvailable = "none:";

            // The member collection is emptied and tagged with this queue's id before requestFull.
            // The listener only prints an empty message, so neither success nor failure of the
            // member fetch is acted on here.
            members.clear();
            members.queue = id;

            members.requestFull(new CollectionListener() {
                @Override
                public void requestSucceeded(CollectionBase collection) {
                    Msg.print("");
                }

                @Override
                public void requestFailed(CollectionBase collection, String message, String requestString) {
                    Msg.print("");
                }
            });
        } catch (JSONException e) {
            // Parse errors are only printed; the queue still exists with the fields set before the
            // failure and defaults for the rest.
            e.printStackTrace();
        }
    }

    /**
     * Sets the names the shared base code uses for this element; writeString matches the setQueue
     * task name used in saveToServer.
     */
    private void init() {
        elementName = "Queue";
        shortForm = "queue";
        writeString = "setQueue";
    }

    @Override
    public void saveToServer(ViewActivity activity, boolean addToQuery, RequestTask saveTask, boolean executeThis) {
        if (saveTask == null) {
            multipleRequests = activity.requests;
            saveTask = multipleRequests.getSaveTask("setQueue", addToQuery, null);
        }
        // A queue without a positive id is new, so no queue parameter is sent;
        // QueueActivity.singleTaskSuccess takes the id from the response.
        if (id > 0) {
            saveTask.addParam("queue", id);
        }
        saveTask.addParam("queue_name", name);
        saveTask.addParam("queue_number", queueNumber);
        saveTask.addParam("queue_language", language);
        saveTask.addParam("queue_password", password);
        saveTask.addParam("callerid_prefix", callerIDPrefix);
        saveTask.addParam("join_announcement", joinAnnouncement);
        saveTask.addParam("priority_weight", weight);
        saveTask.addParam("agent_announcement", agentAnnouncement);
        // Booleans go out through getyesno and are read back with parseBoolean in the JSON
        // constructor.
        saveTask.addParam("report_hold_time_agent", Converters.getyesno(reportHoldTime));
        saveTask.addParam("member_delay", memberDelay);
        saveTask.addParam("music_on_hold", musicOnHold);
        saveTask.addParam("maximum_wait_time", maxWaitTime);
        saveTask.addParam("maximum_callers", maxCallers);
        saveTask.addParam("join_when_empty", joinWhenEmpty);
        saveTask.addParam("leave_when_empty", leaveWhenEmpty);
        saveTask.addParam("ring_strategy", ringStrategy);
        saveTask.addParam("ring_inuse", Converters.getyesno(ringInUse));
        saveTask.addParam("agent_ring_timeout", agentRingTime);
        saveTask.addParam("retry_timer", retryTimer);
        saveTask.addParam("wrapup_time", wrapUpTime);
        saveTask.addParam("voice_announcement", voiceAnnouncement);
        saveTask.addParam("frequency_announcement", frequency);
        saveTask.addParam("announce_position_frecuency", announcePosition);
        saveTask.addParam("announce_round_seconds", announceRound);
        saveTask.addParam("if_announce_position_enabled_report_estimated_hold_time", holdTimes);
        saveTask.addParam("thankyou_for_your_patience", Converters.getyesno(thankYou));
        // Each fail-over route equal to "none:", with case ignored, is omitted; for example, the
        // default "None:" is never sent.
        if (!timeout.equalsIgnoreCase("none:"))
            saveTask.addParam("fail_over_routing_timeout", timeout);
        if (!full.equalsIgnoreCase("none:"))
            saveTask.addParam("fail_over_routing_full", full);
        if (!joinEmpty.equalsIgnoreCase("none:"))
            saveTask.addParam("fail_over_routing_join_empty", joinEmpty);
        if (!leaveEmpty.equalsIgnoreCase("none:"))
            saveTask.addParam("fail_over_routing_leave_empty", leaveEmpty);
        if (!joinAvailable.equalsIgnoreCase("none:"))
            saveTask.addParam("fail_over_routing_join_unavail", joinAvailable);
        if (!leaveAvailable.equalsIgnoreCase("none:"))
            saveTask.addParam("fail_over_routing_leave_unavail", leaveAvailable);

        // Members of a new queue are queued here without the id the server returns, so setQueue is
        // not the last task. QueueActivity drops those tasks once that id is known, and fixQueueID
        // saves the members again with it.
        saveMembers(activity);

        // Passing false lets a caller add further tasks before running them itself.
        if (executeThis) {
            activity.requests.executeSaveTasks();
        }
    }

    /**
     * Requires the top of QueueActivity.stack to be this queue with its new id already set, as
     * singleTaskSuccess ensures before calling it.
     */
    public void fixQueueID(ViewActivity activity) {
        // Called when new Queues are saved to set the correct Queue ID to its members
        for (int m = 0; m < members.size(); m++) {
            members.getStaticMember(m).queueID = QueueActivity.stack.peek().id;
        }
        saveMembers(activity);
    }

    /**
     * Queues a save for each member whose changed flag is set, through multipleRequests. It also
     * queues one delStaticMember task per id in deletedMembers, carrying the member id and this
     * queue's id. Unchanged members produce no task.
     */
    public void saveMembers(ViewActivity activity) {
        for (int m = 0; m < members.size(); m++) {
            StaticMember member = members.getStaticMember(m);
            if (member.changed) {
                member.saveToServer(multipleRequests);
            }
        }
        for (int d = 0; d < deletedMembers.size(); d++) {
            RequestTask delTask = activity.requests.getSaveTask("delStaticMember", false, null);
            delTask.addParam("member", deletedMembers.get(d).intValue());
            delTask.addParam("queue", id);
        }
    }

    /**
     * Only positive ids are recorded, so a member with no server id gets no delete task; an id
     * added twice yields two tasks.
     */
    public void deleteMember(int memberID) {
        if (memberID > 0)
            deletedMembers.add(memberID);
    }

    @Override
    public int compareTo(ObjectBase o) {
        Queue otherQueue = (Queue)o;
        int sortOrder = SystemTypes.getInstance().queues.sortOrder;

        if (sortOrder == -1 || sortOrder == 0)
            return name.compareTo(otherQueue.name);
        
        if (queueNumber == otherQueue.queueNumber)
            return 0;
        if (queueNumber < otherQueue.queueNumber)
            return -1;
        else
            return 1;
    }

    @Override
    public boolean anyValidRoutingChanges(String oldRoute, String newRoute) {
        RoutingParts oldParts = new RoutingParts(oldRoute);
        RoutingParts newParts = new RoutingParts(newRoute);

        if (oldParts.typeLower.equals("recording") && newParts.typeLower.equals("recording")) {
            return joinAnnouncement == oldParts.intValue || agentAnnouncement == oldParts.intValue
                    || voiceAnnouncement == oldParts.intValue;
        }

        if (oldParts.typeLower.equals("account")) {
            boolean validChange = false;

            if (newParts.valueLower.equals("parker"))
                return false;

            boolean foundOld = false;
            boolean foundNew = false;
            StaticMember sm;
            for (int m = 0; m < members.size(); m++) {
                sm = members.getStaticMember(m);
                if (sm.account.equalsIgnoreCase(oldParts.value)) {
                    foundOld = true;
                }
                if (sm.account.equalsIgnoreCase(newParts.value)) {
                    foundNew = true;
                }
            }
            if (foundOld && !foundNew) {
                validChange = true;
            }

            return validChange;
        }

        return (timeout.equalsIgnoreCase(oldRoute) || full.equalsIgnoreCase(oldRoute)
                || joinEmpty.equalsIgnoreCase(oldRoute) || leaveEmpty.equalsIgnoreCase(oldRoute)
                || joinAvailable.equalsIgnoreCase(oldRoute) || leaveAvailable.equalsIgnoreCase(oldRoute));
    }

    @Override
    public void updateRouting(String oldRoute, String newRoute) {
        RoutingParts oldParts = new RoutingParts(oldRoute);
        RoutingParts newParts = new RoutingParts(newRoute);

        if (oldParts.typeLower.equals("recording") && newParts.typeLower.equals("recording")) {
            if (joinAnnouncement == oldParts.intValue)
                joinAnnouncement = newParts.intValue;
            if (agentAnnouncement == oldParts.intValue)
                agentAnnouncement = newParts.intValue;
            if (voiceAnnouncement == oldParts.intValue)
                voiceAnnouncement = newParts.intValue;
        } else if (oldParts.typeLower.equals("account")) {
            if (newParts.valueLower.equals("parker"))
                return;
            StaticMember sm;
            for (int m = 0; m < members.size(); m++) {
                sm = members.getStaticMember(m);
                if (sm.account.equalsIgnoreCase(oldParts.value)) {
                    sm.account = newParts.value;
                    sm.changed = true;
                    return;
                }
            }
        } else {
            // Every fail-over field equal to oldRoute is replaced, so one call can redirect
            // several of them.
            if (timeout.equalsIgnoreCase(oldRoute)) {
                timeout = newRoute;
            }
            if (full.equalsIgnoreCase(oldRoute)) {
                full = newRoute;
            }
            if (joinEmpty.equalsIgnoreCase(oldRoute)) {
                joinEmpty = newRoute;
            }
            if (leaveEmpty.equalsIgnoreCase(oldRoute)) {
                leaveEmpty = newRoute;
            }
            if (joinAvailable.equalsIgnoreCase(oldRoute)) {
                joinAvailable = newRoute;
            }
            if (leaveAvailable.equalsIgnoreCase(oldRoute)) {
                leaveAvailable = newRoute;
            }
        }
    }

}
