/*
 * Drives the SDK through a game's steps inside Robolectric, against the account server that
 * SdkRun.start returns, and prints each outcome instead of asserting. The steps run in order and
 * share the static results list. The download, connect and share callbacks each append one entry,
 * and SdkRun.waitFor blocks until the list reaches the expected size, so later lines can read
 * entries by index (1 for connect, 2 for share). The cache, the first-load message count and a DES
 * round trip follow, and the server is stopped last.
 */
package com.fendedex.model;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.facebook.FacebookActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import link.enjoy.utils.cache.CacheManager;

import org.cocos2dx.lib.Cocos2dx;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/**
 * Plays a game's part with the SDK, Robolectric as its Android host, and prints each result.
 * Run it with the README's example command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Filled in the order download, connect, share; the waits and get calls below depend on that
     * order.
     */
    private static final List<String> results = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        // Started before setAppContext so that the configuration load it starts in the background
        // can reach the server.
        AccountServer server = SdkRun.start();
        byte[] resources = new byte[200 * 1024];
        // Serves 200 * 1024 = 204800 zero bytes as resources.zip and gives that URL and size as
        // the app's configuration.
        server.setAppInfo(server.serveFile("resources.zip", resources), resources.length, "play-key");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setAppContext(game);

        // the resource download, on a mobile network: tap Enter on the prompt
        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, which AppUtils.getNetworkType maps to 1, so the dialog asks
        // before downloading over mobile data.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // paths[0] is the downloaded file; printing its length shows whether all 204800 bytes
        // arrived.
        AppUtils.setRecDownloadCallback((success, paths) -> {
            results.add("download: " + success);
            System.out.println("download: " + success + ", " + new File(paths[0]).length() + " bytes at " + paths[0]);
        });
        new DownloadDailog(game).show();
        // Accepts the mobile-data prompt, which lets the download start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the download callback, the first entry in results.
        SdkRun.waitFor(() -> results.size() == 1);

        // Facebook connect, the host handing Facebook's screen result back
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        FacebookActivity.setPlayer("fb-100", "Ann", "fb-200", "fb-300");
        // The connect screen is started for a result; the next line builds that started intent's
        // activity and lets facebookAnswers answer it.
        FacebookSocialConnectActivity.connect(game, ok -> results.add("connect: " + ok));
        SdkRun.facebookAnswers(Robolectric.buildActivity(FacebookSocialConnectActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get());
        // The friend list reaches the server separately from the connect callback, so the wait
        // covers both.
        SdkRun.waitFor(() -> results.size() == 2 && server.friendsOf("fb-100") != null);
        // 1 is ThirdPartyType.FACEBOOK's server code.
        System.out.println(results.get(1) + ", fb-100 bound to player " + server.boundPlayer(1, "fb-100")
                + ", friends on the server " + server.friendsOf("fb-100"));

        // one Facebook operation: a share
        ShareActivity.share(game, new ShareContentRef("https://game.example/post", ok -> results.add("share: " + ok)));
        // Same pattern as connect: the started share screen is built from its intent and answered.
        SdkRun.facebookAnswers(Robolectric.buildActivity(ShareActivity.class, shadowOf(game).getNextStartedActivity()).setup().get());
        System.out.println(results.get(2) + ", Facebook received " + FacebookActivity.received());

        CacheManager cache = new CacheManager(game);
        cache.saveBitmap("banner", new ByteArrayInputStream("banner bytes".getBytes(StandardCharsets.UTF_8)));
        // The read waits until getBitmap finds the saved entry.
        SdkRun.waitFor(() -> cache.getBitmap("banner") != null);
        // try-with-resources closes the cache stream after it is read.
        try (InputStream in = cache.getBitmap("banner")) {
            System.out.println("cache: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Counts toasts from before the two loads, so the difference shows how often the
        // first-load message appeared.
        int toasts = ShadowToast.shownToastCount();
        Cocos2dx.load(game);
        Cocos2dx.load(game);
        System.out.println("first-load message: shown " + (ShadowToast.shownToastCount() - toasts) + " time(s) in two loads");

        // Round trip with DesCipher's shared key; the output length shows the encrypted size of 10
        // bytes of text.
        byte[] secret = DesCipher.encrypt("score=1200".getBytes(StandardCharsets.UTF_8), DesCipher.desKey);
        System.out.println("DES: " + secret.length + " bytes encrypted, decrypted to "
                + new String(DesCipher.decrypt(secret, DesCipher.desKey), StandardCharsets.UTF_8));
        // Stopped last because every step above talks to this server.
        server.stop();
    }
}
