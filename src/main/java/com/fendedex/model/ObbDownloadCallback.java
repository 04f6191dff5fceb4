package com.fendedex.model;

interface ObbDownloadCallback {
    /** newState is one of ObbDownloadState's states; progress is in percent. */
    void onStateChanged(int newState, int progress);
}
