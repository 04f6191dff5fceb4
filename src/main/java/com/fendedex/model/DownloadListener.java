package com.fendedex.model;

/**
 * Follows one HttpUtils.download run.
 */
interface DownloadListener {
    /**
     * status is 1 before connecting, 2 while reading and 3 at completion; complete is true once
     * the file stands under its final name.
     */
    void onProgress(long downloaded, long length, int status, boolean complete);

    void onError(Exception e);

    boolean isCancelled();

    /** The server's ETag for the file, kept so that a partial file can resume. */
    void onEtag(String etag);
}
