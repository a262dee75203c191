/*
 * Implementers receive the affected uri as from and its new CacheItem.CacheState as status.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Told when the cache state of a source uri changes.
 */
public interface StatusListener {
    void onStatusChanged(String from, CacheItem.CacheState status);
}
