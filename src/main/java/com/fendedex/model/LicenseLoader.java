package com.fendedex.model;

import android.content.Context;

import com.google.android.vending.licensing.LicenseServer;

/**
 * Asks Google Play's licence server whether this install of the app is licensed.
 */
class LicenseLoader {
    private final Context context;
    private final KeyObfuscator obfuscator;
    private volatile boolean licensed;

    LicenseLoader(Context context, KeyObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }

    void load() {
        licensed = LicenseServer.check(context.getPackageName(), obfuscator.obfuscate()) == LicenseServer.LICENSED;
    }

    boolean isLicensed() {
        return licensed;
    }
}
