/*
 * Receives one download's outcome: success and the file's path.
 */
package com.fendedex.model;

interface HttpDownloadCallback {
    void call(boolean success, String path);
}
