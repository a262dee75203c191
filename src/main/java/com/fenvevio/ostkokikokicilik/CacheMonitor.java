/*
 * Cache access keyed by the source uri: callers record progress with setStatus, setSize and
 * setAvailable, store the file location with setPath, and read it back through getItem or the
 * single-field getters, while a StatusListener hears each status change.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Read and write access to the audio cache: one entry per source uri with its state, size and the
 * path of the downloaded file.
 */
public interface CacheMonitor {

    /** Absolute path of the folder that holds the downloaded files. */
    String getCacheDirectory();

    /** The entry for the uri, or an empty item when there is none. */
    CacheItem getItem(String fromPath);

    boolean hasItem(String fromPath);

    /** True when the uri has an entry whose file is marked available. */
    boolean isCached(String fromPath);

    /**
     * Sets the availability mark that isCached reads back.
     */
    void setAvailable(String fromPath, boolean available);

    void setSize(String fromPath, int size);

    /** The state of the uri's entry, NONE when there is none. */
    CacheItem.CacheState getStatus(String fromPath);

    void setStatus(String fromPath, CacheItem.CacheState status);

    /**
     * Changes both fields in one call; like setStatus, the state change reaches the listener.
     */
    void setSizeAndStatus(String fromPath, int size, CacheItem.CacheState status);

    /**
     * toPath is what getPath later returns and what getSavedName takes its file name from.
     */
    void setPath(String fromPath, String toPath);

    /** Absolute path of the uri's file, an empty string when none was set. */
    String getPath(String fromPath);

    /** File name (without folder) of the uri's file, an empty string when none was set. */
    String getSavedName(String fromPath);

    /** A new absolute path in the cache folder for the uri, not used by any other entry or file. */
    String createPath(String fromPath);

    /** The listener is told about every state change made through setStatus/setSizeAndStatus. */
    void setListener(StatusListener listener);
}
