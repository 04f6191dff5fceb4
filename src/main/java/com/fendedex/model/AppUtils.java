package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's shared state: the app's context, settings and stored values, the account server's
 * answers it keeps, and the game's callbacks. A game calls setAppContext before anything else.
 */
public class AppUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AppUtils.class);
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Context appContext;
    private static InventoryConfig serverAppInfo;
    private static RecDownloadCallback recDownloadCallback;

    /**
     * Keeps the application's context and, until it is known, loads the app's configuration from
     * the account server off the calling thread.
     */
    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
        if (serverAppInfo == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    getServerAppInfo();
                }
            });
        }
    }

    /** Hands in the game's handler for the resource download's result. */
    public static void setRecDownloadCallback(RecDownloadCallback callback) {
        recDownloadCallback = callback;
    }

    static RecDownloadCallback getRecDownloadCallback() {
        return recDownloadCallback;
    }

    static ExecutorService getExecutor() {
        return executor;
    }

    static boolean getIconFlag() {
        return appContext.getResources().getBoolean(R.bool.fendedex_icon_flag);
    }

    static boolean isLandscape() {
        return appContext.getResources().getBoolean(R.bool.fendedex_landscape);
    }

    static String getAppId() {
        return appContext.getString(R.string.fendedex_app_id);
    }

    static String getAppKey() {
        return appContext.getString(R.string.fendedex_app_key);
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("fendedex", Context.MODE_PRIVATE);
    }

    static String getValue(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    static void saveValue(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    /** 0 with no connection, 1 on a mobile network, 2 on wifi. */
    static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    /** The "data" of a reply whose code is 1000, else null. */
    private static JsonObject dataOf(JsonObject reply) {
        if (reply == null || !reply.has("code") || reply.get("code").getAsInt() != 1000) {
            return null;
        }
        return reply.getAsJsonObject("data");
    }

    /**
     * The app's configuration from the account server, kept once loaded; null while the server
     * cannot be reached.
     */
    static synchronized InventoryConfig getServerAppInfo() {
        if (serverAppInfo == null) {
            JsonObject data = dataOf(AccountServerApi.queryAppInfo(null));
            if (data != null) {
                serverAppInfo = new Gson().fromJson(data, InventoryConfig.class);
            }
        }
        return serverAppInfo;
    }

    /**
     * The player's id on the account server, kept once known. The first call signs in
     * anonymously with the device id, so it must run off the UI thread.
     */
    static synchronized String getUnid() {
        String unid = getValue("unid", null);
        if (unid == null) {
            String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            JsonObject data = dataOf(AccountServerApi.anonymitySignIn(deviceId));
            if (data != null) {
                unid = data.get("unid").getAsString();
                saveValue("unid", unid);
            }
        }
        return unid;
    }

    /** Uploads the player's Facebook friends to the account server. */
    static GraphRequest.GraphJSONArrayCallback getFriendsCallback() {
        return new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(final JSONArray friends, GraphResponse response) {
                final String me = AccessToken.getCurrentAccessToken().getUserId();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        AccountServerApi.uploadFriends(me, String.valueOf(friends));
                    }
                });
            }
        };
    }

    /** The text of a server code: the string resource of that name, else the code itself. */
    static String findCodeString(String codeValue) {
        int id = appContext.getResources().getIdentifier(codeValue, "string", appContext.getPackageName());
        return id != 0 ? appContext.getString(id) : codeValue;
    }

    /** Shows the SDK's screens in the language that R.string.fendedex_lang names, if any. */
    static void initLang(Context context) {
        String lang = context.getString(R.string.fendedex_lang);
        if (StringHelper.isNotEmpty(lang)) {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(new Locale(lang));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    // The SDK's screens report their lifecycle here.
    static void onCreate(Activity activity) {
        LOG.debug("onCreate {}", activity);
    }

    static void onStart(Activity activity) {
        LOG.debug("onStart {}", activity);
    }

    static void onResume(Activity activity) {
        LOG.debug("onResume {}", activity);
    }

    static void onPause(Activity activity) {
        LOG.debug("onPause {}", activity);
    }

    static void onStop(Activity activity) {
        LOG.debug("onStop {}", activity);
    }

    static void onDestroy(Activity activity) {
        LOG.debug("onDestroy {}", activity);
    }
}
