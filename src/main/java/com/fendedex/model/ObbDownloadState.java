/*
 * Integer codes passed to ObbDownloadCallback.onStateChanged. ObbDownloader reports
 * STATE_COMPLETED, STATE_FAILED and STATE_FAILED_UNLICENSED; receivers compare against these
 * constants, so changing a value changes what they match.
 */
package com.fendedex.model;

/**
 * The states of an OBB (expansion file) download.
 */
final class ObbDownloadState {
    static final int STATE_UNKNOWN = 0;
    static final int STATE_IDLE = 1;
    static final int STATE_FETCHING_URL = 2;
    static final int STATE_CONNECTING = 3;
    static final int STATE_DOWNLOADING = 4;
    static final int STATE_COMPLETED = 5;
    static final int STATE_PAUSED_BY_REQUEST = 6;
    static final int STATE_PAUSED_ROAMING = 7;
    static final int STATE_PAUSED_SDCARD_UNAVAILABLE = 8;
    static final int STATE_MOVING = 9;
    static final int STATE_FAILED_SDCARD_FULL = 10;
    static final int STATE_FAILED_UNLICENSED = 11;
    static final int STATE_FAILED = 12;
}
