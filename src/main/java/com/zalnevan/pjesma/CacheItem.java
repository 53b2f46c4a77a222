package com.zalnevan.pjesma;

/**
 * One entry of an audio cache: where the file goes, whether it is downloaded (flag), its status and
 * the bytes downloaded so far.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean flag;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
