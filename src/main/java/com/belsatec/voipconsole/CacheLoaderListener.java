package com.belsatec.voipconsole;

public interface CacheLoaderListener {
    /**
     * Called on the UI thread once the cached members of the range are in the collection.
     */
    void cacheLoaded();
}
