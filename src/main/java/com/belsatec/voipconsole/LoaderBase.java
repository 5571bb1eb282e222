/*
 * Loads a date range of records into a collection, first from a cache task or straight through
 * executeTask. executeTask has an empty body in this class, so fetching happens only where it is
 * overridden. A range longer than span days is fetched in chunks of increment days, newest first.
 * Each success in requestSucceeded moves the from/to window one chunk back until it reaches
 * realFrom. The covered range is then recorded as a segment, and the collection is sorted and
 * cached before the parent activity is told. from/to hold the current chunk window, and
 * realFrom/realTo hold the whole range being loaded.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.GregorianCalendar;

public class LoaderBase implements
    CollectionListener,
    CacheLoaderListener {

  protected SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
  protected ViewActivity parent = null;
  protected CacheLoaderTask cacheTask = null;
  protected boolean fullReread;
  protected Date realFrom = null;
  protected Date realTo = null;
  protected Date from = null;
  protected Date to = null;
  protected boolean notifyAfterCache = false;
  /**
   * Ranges longer than span days are split into chunks, each increment days long.
   */
  protected long span = 87;
  protected long increment = 87;
  /**
   * Milliseconds in one day (86,400,000).
   */
  protected long day = 1000L * 60L * 60L * 24L;
  protected int chunks = 1;
  private boolean useSpinner = false;

  protected CollectionBase collection = null;

  protected LoaderBase(ViewActivity parent, boolean fullReread, boolean useSpinner) {
    this.parent = parent;
    this.fullReread = fullReread;
    this.useSpinner = useSpinner;
  }

  public void start(Date fromDate, Date toDate, boolean skipCache, boolean clear, boolean notifyAfterCache) {
    if (useSpinner) {
      parent.busy.showSpinner(true);
    }
    this.notifyAfterCache = notifyAfterCache;
    from = Converters.stripTime(new Date(fromDate.getTime()));
    // realFrom/realTo keep the full range while from/to are narrowed to one chunk window at a
    // time.
    realFrom = new Date(from.getTime());
    to = Converters.stripTime(new Date(toDate.getTime()));
    realTo = new Date(to.getTime());
    if (clear) {
      collection.clear();
    }
    // The cache is bypassed when the caller asks for it or when Values.ver differs from
    // Values.vrr. executeTask gets true only in the first of these cases.
    if (skipCache || !Values.ver.equals(Values.vrr)) {
      setChunks();
      executeTask(Values.ver.equals(Values.vrr));
    }
    else {
      cacheTask = CacheLoaderTask.getInstance(collection, fromDate, toDate, this);
      // A null cache task leaves the load idle, and the parent is never notified.
      if (cacheTask != null) {
        cacheTask.execute();
      }
    }
  }

  /**
   * Example: a 200-day range is longer than 87, so from becomes to minus 87 days and chunks is
   * (199 / 87) + 1 = 3. A range of 87 days or less keeps chunks at 1 and leaves from unchanged.
   */
  private void setChunks() {
    chunks = 1;
    int days = (int)((to.getTime() - from.getTime()) / day);
    if (days > span) {
      from.setTime(to.getTime() - (increment * day));
      chunks = (int)((days - 1) / increment) + 1;
      if (useSpinner) {
        parent.busy.showSpinner(chunks);
      }
    }
  }

  @Override
  public void cacheLoaded() {
    cacheTask = null;
    // fullReread fetches the whole range again, whatever the cache held.
    if (fullReread) {
      setChunks();
      executeTask(false);
    }
    else {
      GregorianCalendar cal = new GregorianCalendar();
      Date today = Converters.stripTime(cal.getTime());
      cal.add(GregorianCalendar.DATE, -1);
      CacheSegment seg = null;
      if (collection.segments != null) {
        // A non-null segment from isNecessary replaces the range to fetch.
        seg = collection.segments.isNecessary(realFrom.getTime(), to.getTime());
      }
      if (seg != null) {
        from = new Date(seg.from);
        realFrom = new Date(seg.from);
        to = new Date(seg.to);
        realTo = new Date(to.getTime());
        setChunks();
        executeTask(false);
      }
      else if (from.getTime() > today.getTime()) {
        notifyCaller();
      }
      else {
        // The end of the range is capped at today before fetching.
        if (to.getTime() >= today.getTime()) {
          to = new Date(today.getTime());
        }
        realFrom = new Date(from.getTime());
        realTo = new Date(to.getTime());
        setChunks();
        executeTask(false);
      }
    }
  }

  protected void executeTask(boolean fullread) {}

  @Override
  public void requestSucceeded(CollectionBase collection) {
    // Chunk loop. Example: realFrom is day 0 and the first window is days 113–200. The next window
    // is days 25–112, and the one after is days 0–24, with -63 clamped to 0. Then from equals
    // realFrom, so the else branch finishes after three requests.
    if (from.getTime() > realFrom.getTime()) {
      to.setTime(from.getTime() - day);
      from.setTime(to.getTime() - (increment * day));
      if (from.getTime() < realFrom.getTime()) {
        from.setTime(realFrom.getTime());
      }
      if (useSpinner) {
        parent.busy.incrementSpinnerCount();
      }
      executeTask(false);
    }
    else {
      if (collection.segments != null) {
        // The segment records the whole loaded range, so later isNecessary checks treat it as
        // covered.
        collection.segments.addSegment(realFrom.getTime(), realTo.getTime());
      }
      // sort the collection
      notifyCaller();
    }
  }

  /**
   * The collection is sorted before its cache is updated and before the parent sees it. List fills
   * read the collection on worker threads, so this takes turns with them on its lock.
   */
  private void notifyCaller() {
    synchronized (collection) {
      collection.sort();
      collection.updateCache();
      collection.postProcess();
    }
    parent.requestSucceeded(collection);
  }

  @Override
  public void requestFailed(CollectionBase collection, String message, String requestString) {
    parent.requestFailed(collection, message, requestString);
  }

  public void cancel() {
    // Any exception is ignored, including one thrown because collection is still null.
    try {
      if (cacheTask != null) {
        cacheTask.cancel();
      }
      collection.cancel();
    }
    catch (Exception e) {}
  }
}
