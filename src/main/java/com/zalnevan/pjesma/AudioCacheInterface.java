/*
 * Setters for the downloaded flag, status and byte progress of the cache item named by from.
 */
package com.zalnevan.pjesma;

interface AudioCacheInterface {
    void setItemFlag(String from, boolean flag);

    void setItemStatus(String from, CacheItem.Status status);

    void setItemProgressAndStatus(String from, int progressBytes, CacheItem.Status status);

    void setItemProgress(String from, int progressBytes);
}
