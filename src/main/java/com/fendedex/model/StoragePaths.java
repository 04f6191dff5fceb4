package com.fendedex.model;

import android.content.Context;

import java.io.File;
import java.util.Locale;

final class StoragePaths {
    /**
     * Progress as text, such as "1.5MB/3.0MB"; empty when the total is not known.
     */
    static String formatProgress(long done, long total) {
        if (total <= 0) {
            return "";
        }
        return String.format(Locale.US, "%.1fMB/%.1fMB", done / 1048576f, total / 1048576f);
    }

    /** Where the HTTP download keeps the game's resource files. */
    static String getDownloadDir(Context context) {
        return new File(context.getFilesDir(), "fendedex_download").getPath();
    }

    /** Android's path of the app's main or patch expansion file for a version code. */
    static String getObbPath(Context context, int versionCode, boolean main) {
        return new File(context.getObbDir(), (main ? "main." : "patch.") + versionCode + "."
                + context.getPackageName() + ".obb").getPath();
    }
}
