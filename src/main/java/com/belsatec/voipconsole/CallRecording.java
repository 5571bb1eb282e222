/*
 * Holds one call recording's metadata parsed from JSON and, once fetched, its audio as bytes
 * decoded from base64. requestFull builds a RequestTask carrying the account and recording name,
 * then runs it on this object's own thread pool; the waiting flag blocks a second run while one is
 * in flight. executePostRequest parses the response through the same processJson the constructor
 * uses. taskSucceeded or taskFailed passes the outcome to each registered listener once, after
 * which the list is emptied.
 */
package com.belsatec.voipconsole;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CallRecording extends ObjectBase implements PostRequest,
        ResponseReceiver, CollectionListener {
    Date date;
    String caller = "";
    String destination = "";
    String type = "";
    String account = "";
    byte[] bytes = null;
    int duration = 0;
    public PhoneNumber callerID = null;

    private boolean waiting = false;

    private final ArrayList<CollectionListener> listeners = new ArrayList<CollectionListener>();
    /**
     * With an unbounded queue, extra tasks wait in the queue instead of growing the pool past its
     * core size; allowCoreThreadTimeOut below lets even core threads exit after one idle second.
     */
    private final ThreadPoolExecutor exec = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(), 15, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    {
        this.exec.allowCoreThreadTimeOut(true);
    }

    CallRecording() {
        this.requestString = "getCallRecording";
    }

    public CallRecording(final JSONObject json) {
        this.requestString = "getCallRecording";
        processJson(json);
    }

    private void processJson(final JSONObject json) {
        try {
            // Fields are set in order, so a missing key throws JSONException, which is caught and
            // printed, leaving the later fields at their previous values.
            this.date = Converters.getDateFromString("yyyy-MM-dd H:mm:ss", json.getString("datetime"));
            this.name = json.getString("callrecording");
            this.caller = json.getString("caller");
            this.destination = json.getString("destination");
            this.type = json.getString("type");
            // The account is read only from JSON without base64file, so parsing a fetched
            // recording keeps the account that newTask sends.
            if (!json.has("base64file"))
                this.account = json.getString("account");

            // Duration is "minutes:seconds": "3:25" gives 25 + 3 * 60 = 205. Text without a colon
            // leaves duration unchanged.
            String[] split = json.getString("duration").split(":");
            if (split.length >= 2) {
                this.duration = Integer.parseInt(split[1].trim());
                this.duration = this.duration + (Integer.parseInt(split[0].trim()) * 60);
            }

            this.callerID = new PhoneNumber(this.destination, true, true, !isInbound(), false);

            if (json.has("base64file")) {
                // Flag 0 is Base64.DEFAULT; once bytes are set, hasRecording returns true.
                this.bytes = Base64.decode(json.getString("base64file"), 0);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isInbound() {
        return this.type.toLowerCase().compareTo("incoming") == 0;
    }

    public String getDuration() {
        return (CallDetail.getDuration(this.duration)); //return formatted call length
    }

    /**
     * Drops all earlier listeners, even ones waiting on a request already in flight, and registers
     * only this one.
     */
    public RequestTask requestFull(final CollectionListener listener) {
        this.listeners.clear();
        this.addListener(listener);
        return requestFull();
    }

    /**
     * Null and an already registered listener (same reference) are ignored.
     */
    public void addListener(final CollectionListener listener) {
        if (listener != null) {
            for (int i = 0; i < this.listeners.size(); i++) {
                if (this.listeners.get(i) == listener) return;
            }
            this.listeners.add(listener);
        }
    }

    public void removeListener(final CollectionListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    public RequestTask requestFull() {
        // While a request is waiting, returns the task already running instead of starting
        // another.
        if (!this.waiting) {
            newTask();
            request();
        }
        return this.task;
    }

    public void request() {
        if (!this.waiting) {
            this.waiting = true;
            this.task.executeOnExecutor(this.exec); //kick off the attempt to load data from server -- possibly in a background thread
        } else {
            Msg.print("Waiting!!!!! for response");
        }
    }

    public void newTask() {
        // Cancelling the old task also clears waiting, so request() can start the new one.
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
            this.waiting = false;
        }
        if (this.requestString.length() > 0) {
            this.task = new RequestTask(this, this.requestString);
            this.task.addParam("account", this.account);
            this.task.addParam("callrecording", this.name);
            this.task.setPostRequest(this);
        }
    }

    @Override
    public void executePostRequest(final JSONObject json, final RequestTask task, final String requestString) {
        processJson(json);
    }

    @Override
    public void taskSucceeded(final JSONObject returnedObject, final RequestTask task, final String returnedType, final ObjectBase refObj) {
        try {
            String status = "";
            if (returnedObject != null)
                status = returnedObject.getString("status");
            // Counts as failure when the status is not "success" and either does not start with
            // "no_" or is "no_base64file". Any other "no_" status is treated as success. A null
            // returnedObject gives an empty status, which is reported as a failure.
            if ((!status.startsWith("no_") || status.equals("no_base64file")) && !status.equals("success")) {
                this.waiting = false;
                // Listeners are copied and the list cleared before any is called, so each hears
                // this result once; listeners added during the calls stay for the next outcome.
                final ArrayList<CollectionListener> temp = new ArrayList<CollectionListener>(this.listeners);
                this.listeners.clear();
                for (int i = 0; i < temp.size(); i++) { //run through them all by index so if trap causes more listeners to be added they are ignored and not run
                    temp.get(i).requestFailed(null, status, this.requestString);
                }
                return;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        this.waiting = false;
        final ArrayList<CollectionListener> temp = new ArrayList<CollectionListener>(this.listeners);
        this.listeners.clear();
        for (int i = 0; i < temp.size(); i++) { //run through them all by index so if trap causes more listeners to be added they are ignored and not run
            temp.get(i).requestSucceeded(null);
        }
    }

    @Override
    public void taskFailed(final RequestTask task, final String returnedText, final boolean timeout) {
        this.waiting = false;
        final ArrayList<CollectionListener> temp = new ArrayList<CollectionListener>(this.listeners);
        this.listeners.clear();
        for (int i = 0; i < temp.size(); i++) { //run through them all by index so if trap causes more listeners to be added they are ignored and not run
            temp.get(i).requestFailed(null, returnedText, this.requestString);
        }
    }

    /**
     * Both CollectionListener callbacks are empty.
     */
    @Override
    public void requestFailed(final CollectionBase collection, final String message,
                              final String requestString) {
    }

    @Override
    public void requestSucceeded(final CollectionBase collection) {
    }

    @Override
    public int compareTo(final ObjectBase arg0) {
        // Sorts newest first: comparing time2 with time1 gives a negative result when this
        // recording is later. Both dates must have been parsed, and arg0 must be a CallRecording.
        final CallRecording other = (CallRecording) arg0;
        final Long time1 = this.date.getTime();
        final Long time2 = other.date.getTime();
        return time2.compareTo(time1);
    }

    public boolean hasRecording() {
        return (this.bytes != null);
    }
}
