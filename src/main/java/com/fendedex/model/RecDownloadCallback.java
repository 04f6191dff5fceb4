package com.fendedex.model;

/**
 * The game's handler for the resource download's result: the downloaded files' paths on success.
 */
public interface RecDownloadCallback {
    void receive(boolean success, String[] paths);
}
