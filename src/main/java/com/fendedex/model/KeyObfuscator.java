package com.fendedex.model;

/**
 * Stands for this device in a licence request without giving away its id: the app's salt, the
 * package and the device id, hashed together.
 */
class KeyObfuscator {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    KeyObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }

    String obfuscate() {
        return HashUtil.hash((HashUtil.hash(salt) + packageName + deviceId).getBytes());
    }
}
