package com.fendedex.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.FacebookActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.AccountServer;

/**
 * What a run gives the SDK: the account-server stand-in on 127.0.0.1, with the SDK pointed at it
 * and its kept state cleared; and a wait that lets the main looper run.
 */
final class SdkRun {
    static AccountServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountServer server = new AccountServer(app.getString(com.fendedex.sdk.r.R.string.fendedex_app_key));
        AccountServerApi.primaryBaseUrl = server.baseUrl();
        AccountServerApi.fallbackBaseUrl = server.baseUrl();
        AppUtils.setRecDownloadCallback(null);
        forgetAppInfo();
        return server;
    }

    /** Drops the app's configuration that AppUtils keeps, so the next read asks the server. */
    static void forgetAppInfo() throws Exception {
        synchronized (AppUtils.class) {
            java.lang.reflect.Field field = AppUtils.class.getDeclaredField("serverAppInfo");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The host runs Facebook's screen that activity opened and hands its result back. */
    static void facebookAnswers(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(facebook).getResultCode(),
                shadowOf(facebook).getResultIntent());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
