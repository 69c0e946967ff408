/*
 * Both checks come down to whether external storage is mounted; no network state is read.
 */
package com.ixlevan.jabarradios;

import android.os.Environment;

/** What the download cache may do now: use its files on storage, and resume queued downloads. */
final class NetworkState {
    private NetworkState() {
    }

    /** True when the storage that holds the cached files is mounted. */
    static boolean isAvailable() {
        // A read-only mount reports a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads resume on their own whenever the cache's storage can take them. */
    static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }
}
