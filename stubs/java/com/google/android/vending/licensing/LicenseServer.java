// Stand-in for Google Play's licence server (not rebuilt here): it refuses every check, so no
// install is ever licensed.
package com.google.android.vending.licensing;

public final class LicenseServer {
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 0x0231;

    public static int check(String packageName, String deviceKey) {
        return NOT_LICENSED;
    }
}
