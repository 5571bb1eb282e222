package com.belsatec.voipconsole;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fills the list on a worker thread, then updates the adapter, spinner and postFill on the UI
 * thread.
 */
public class ASyncListFillerTask extends AsyncTask<Void, Void, Void> {

    private boolean notify;
    private boolean clearWait;
    private ViewActivity activity;

    public ASyncListFillerTask(ViewActivity parent, boolean notify, boolean clearWait) {
        this.activity = parent;
        this.notify = notify;
        this.clearWait = clearWait;
    }

    /**
     * Fills of one screen take turns, each from an empty list, so two requests that end close
     * together do not add their rows twice. The SMS screens sort and read the shared SMS
     * collection, so their fills also take turns with its loader's post-processing.
     */
    protected Void doInBackground(Void... args) {
        synchronized (activity.newList) {
            activity.newList.clear();
            synchronized (activity instanceof SMSViewActivity ? SystemTypes.getInstance().sms : activity.newList) {
                activity.fillASyncList();
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread, so adapter and spinner updates belong here, not in doInBackground.
     */
    protected void onPostExecute(Void result) {
        if (notify)
            activity.listAdapter.notifyDataSetChanged();
        if (clearWait)
            activity.busy.showSpinner(false);

        synchronized (activity.newList) {
            activity.postFill();
        }

        super.onPostExecute(result);
    }

    public static void request(ViewActivity parent, boolean notify, boolean clearWait)
    {
        int processors = Runtime.getRuntime().availableProcessors();

        // Each request builds its own pool, with the core size set to the processor count.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(processors, 15, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        ASyncListFillerTask task = new ASyncListFillerTask(parent, notify, clearWait);
        task.executeOnExecutor(tpe);
        tpe.shutdown();
    }
}
