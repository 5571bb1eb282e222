/*
 * Waits in the background until every added CollectionBase is valid or unavailable, then reports
 * to the listener. Collections are added with add() before execute(). Each pass calls
 * requestFull() on every collection not yet ready, until all are ready or timeout seconds pass.
 * onPostExecute then calls prerequisitesMet on the UI thread.
 */
package com.belsatec.voipconsole;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.ArrayList;

@SuppressLint("StaticFieldLeak")
public class PrerequisitesTask extends AsyncTask<Void, Void, Void> {
    private PrerequisitesListener listener;
    private final ArrayList<CollectionBase> requisites = new ArrayList<>();
    /**
     * Seconds to wait; 15 unless the two-argument constructor sets another value.
     */
    private int timeout = 15;
    private boolean success = false;

    public PrerequisitesTask(PrerequisitesListener listener) {
        this.listener = listener;
    }

    public PrerequisitesTask(PrerequisitesListener listener, int timeout) {
        this.listener = listener;
        this.timeout = timeout;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void add(CollectionBase collectionBase) {
        requisites.add(collectionBase);
    }

    @Override
    protected Void doInBackground(Void... params) {
        long startTime = SystemClock.elapsedRealtime();
        long maxTime = startTime + (timeout * 1000L);
        // The loop polls without sleeping. With no requisites it ends on the first pass; with a
        // timeout of 0 it never runs.
        while(SystemClock.elapsedRealtime() < maxTime) {
            boolean ready = true;
            for(int xx = 0; xx < requisites.size(); xx++) {
                CollectionBase collection = requisites.get(xx);
                if(!collection.isValid() && !collection.isUnavailable()) {
                    collection.requestFull();
                    ready = false;
                }
            }
            if(ready)
                break;
        }
        // Success means the loop ended before the deadline; a timeout gives false.
        success = SystemClock.elapsedRealtime() < maxTime;
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if(listener != null)
            listener.prerequisitesMet(success);
        super.onPostExecute(result);
    }
}
