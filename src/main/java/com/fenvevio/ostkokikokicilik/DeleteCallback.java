/*
 * Single callback; deleted is the return value of File.delete on that path.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Result of a FileDeleteTask, delivered on the UI thread.
 */
public interface DeleteCallback {
    void onResult(boolean deleted);
}
