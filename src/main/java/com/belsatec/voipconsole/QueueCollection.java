/*
 * Holds the loaded queues fetched with getQueues, turning each server record into a Queue.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

import org.json.JSONObject;

public class QueueCollection extends CollectionBase {

    public QueueCollection() {
        super("getQueues");
    }

    @Override
    protected void addItem(JSONObject jObj) {
        addMember(new Queue(jObj));
        super.addItem(jObj);
    }

    public Queue getQueue(int index) {
        return (Queue) members.get(index);
    }

    /**
     * Returns the given exceptions followed by "-" plus the number of every other queue, compared
     * by identity; for example, exception "x" with queues 1 and 2, and current queue 2, gives
     * ["x", "-1"].
     */
    public String[] getExceptions(Queue currentQueue, String... exceptions) {
        ArrayList<String> excepts = new ArrayList<String>();
        for (int i = 0; i < exceptions.length; i++) {
            excepts.add(exceptions[i]);
        }
        Queue queue;
        for (int i = 0; i < size(); i++) {
            queue = getQueue(i);
            if (queue != currentQueue)
                excepts.add("-" + queue.queueNumber);
        }
        if (excepts.size() == 0)
            return new String[0];
        else
            return excepts.toArray(new String[0]);
    }

}
