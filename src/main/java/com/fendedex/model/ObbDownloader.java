package com.fendedex.model;

import android.content.Context;

import java.io.File;

/**
 * The OBB path: a licensed install gets its expansion file from Google Play. Without a licence,
 * or without the file, it reports a failed state, and the caller falls back to HTTP.
 */
class ObbDownloader {
    private final Context context;
    private final LicenseLoader loader;
    private int progress;
    private long downloadedSize;
    private long totalSize;

    /** googleKey is the app's licensing key, which the licence answer is signed for. */
    ObbDownloader(Context context, LicenseLoader loader, String googleKey) {
        this.context = context;
        this.loader = loader;
    }

    void start(ObbDownloadCallback callback) {
        if (!loader.isLicensed()) {
            callback.onStateChanged(ObbDownloadState.STATE_FAILED_UNLICENSED, progress);
            return;
        }
        File obb = new File(StoragePaths.getObbPath(context, BuildConfig.VERSION_CODE, true));
        if (!obb.isFile()) {
            callback.onStateChanged(ObbDownloadState.STATE_FAILED, progress);
            return;
        }
        downloadedSize = totalSize = obb.length();
        progress = 100;
        callback.onStateChanged(ObbDownloadState.STATE_COMPLETED, progress);
    }

    int getProgress() {
        return progress;
    }

    long getDownloadedSize() {
        return downloadedSize;
    }

    long getTotalSize() {
        return totalSize;
    }
}
