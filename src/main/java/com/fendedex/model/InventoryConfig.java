package com.fendedex.model;

/**
 * The app's configuration, the "data" of the account server's appinfo.json reply.
 */
class InventoryConfig {
    /** The app's licensing key for Google Play. */
    String googleKey;
    /** The game's resource file, downloaded over HTTP when there is no OBB. */
    String downloadUrl;
    /** The resource file's size in bytes. */
    long downloadSize;
}
