/*
 * Callback that receives the new cache status for a named file.
 */
package com.zalnevan.pjesma;

interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
