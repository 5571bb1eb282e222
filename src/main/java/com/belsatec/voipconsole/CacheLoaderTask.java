package com.belsatec.voipconsole;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.Date;

/**
 * Adds the cached members of a date range to a collection in the background, then tells the
 * listener on the UI thread, so only the rest has to be fetched. A collection without a cache
 * reports at once with nothing added.
 */
@SuppressLint("StaticFieldLeak")
public class CacheLoaderTask extends AsyncTask<Void, Void, Void> {
    private CollectionBase collection;
    private Date from;
    private Date to;
    private CacheLoaderListener listener;
    private boolean cancelled = false;

    private CacheLoaderTask(CollectionBase collection, Date from, Date to, CacheLoaderListener listener) {
        this.collection = collection;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    /**
     * Null only when there is no collection or no one to tell.
     */
    public static CacheLoaderTask getInstance(CollectionBase collection, Date from, Date to, CacheLoaderListener listener) {
        if (collection == null || listener == null)
            return null;
        return new CacheLoaderTask(collection, from, to, listener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            collection.loadCache(from, to);
        }
        catch (Exception e) {
            // A damaged cache entry stops the load; the range is still fetched from the server.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!cancelled)
            listener.cacheLoaded();
        super.onPostExecute(result);
    }

    /**
     * The listener is not told once cancelled.
     */
    public void cancel() {
        cancelled = true;
        cancel(true);
    }
}
