/*
 * Plain mutable record returned by CacheMonitor.getItem; its fields are public and are read or
 * written directly, with no checks.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Cache entry of one source uri: whether its downloaded file is available, its state, its size in
 * bytes and the absolute path of the file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int size;
    /**
     * An empty string, not null, stands for no file, as getPath and getSavedName report it.
     */
    public String path = "";

    /** A new entry with nothing cached, state NONE and no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
