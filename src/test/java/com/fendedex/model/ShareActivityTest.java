/*
 * Tests ShareActivity's Facebook share, app invite and page like against the Facebook screen stub.
 * Each static entry point starts ShareActivity from the game. The test builds the activity from
 * that intent, lets the stub answer what it asked for, and checks both the callbacks' log in calls
 * and the requests the stub recorded in received(). Other tests seed "facebook_op" and
 * "facebook_status" before creation, or start the activity from an app-link VIEW intent.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Static, so setUp has to clear it between tests.
     */
    private static final List<String> calls = new ArrayList<String>();
    private AccountServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        // The stub's record of received requests is static too and needs the same clearing.
        FacebookActivity.received().clear();
        server = SdkRun.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // An unexpired token for the stub's player, one hour (3,600,000 ms) ahead, so share
        // requests pass without a login first; the stub cancels them when the token is missing or
        // expired.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-100", System.currentTimeMillis() + 3600000));
        FacebookActivity.setPlayer("fb-100", "Ann");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the ShareActivity that the game's start asked for. */
    private Activity share() {
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void shareInviteAndLikePageReachFacebook() {
        ShareActivity.share(game, new ShareContentRef("https://game.example/post", ok -> calls.add("share " + ok)));
        Activity activity = share();
        // Once Facebook's answer arrives the activity finishes, and each later operation gets a
        // new ShareActivity.
        SdkRun.facebookAnswers(activity);
        assertTrue(activity.isFinishing());

        ShareActivity.appInvite(game, new AppInviteRef("https://game.example/app", "https://game.example/i.png",
                ok -> calls.add("invite " + ok)));
        SdkRun.facebookAnswers(share());

        ShareActivity.likePage(game, "https://facebook.example/page", (ok, url) -> calls.add("like " + ok + " " + url));
        SdkRun.facebookAnswers(share());

        assertEquals("[share true, invite true, like true https://facebook.example/page]", calls.toString());
        // The stub logs each request as its action then its content; the like also carries the
        // object type PAGE.
        assertEquals("[com.facebook.SHARE https://game.example/post,"
                + " com.facebook.APP_INVITE https://game.example/app https://game.example/i.png,"
                + " com.facebook.LIKE https://facebook.example/page PAGE]", FacebookActivity.received().toString());
    }

    @Test
    public void withoutTokenTheLoginComesFirst() {
        AccessToken.setCurrentAccessToken(null);
        ShareActivity.appInvite(game, new AppInviteRef("https://game.example/app", null, ok -> calls.add("invite " + ok)));
        Activity activity = share();
        // With no token the activity asks for a login first, so the first answer is the login and
        // the second the invite.
        SdkRun.facebookAnswers(activity);
        SdkRun.facebookAnswers(activity);
        assertEquals("[invite true]", calls.toString());

        AccessToken.setCurrentAccessToken(null);
        // Without a player the login is cancelled, so the share is reported false after a single
        // answer.
        FacebookActivity.setPlayer(null, null);
        ShareActivity.share(game, new ShareContentRef("https://game.example/post", ok -> calls.add("share " + ok)));
        activity = share();
        SdkRun.facebookAnswers(activity);
        assertEquals("[invite true, share false]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedOperationReportsFailure() {
        ShareActivity.likePage(game, "https://facebook.example/page", (ok, url) -> calls.add("like " + ok));
        // Seeding status "2" before the activity is created makes it report failure and finish at
        // once without opening Facebook's screen, as the empty received() shows.
        AppUtils.saveValue("facebook_status", "2");
        Activity activity = share();

        assertEquals("[like false]", calls.toString());
        assertTrue(activity.isFinishing());
        assertEquals(0, FacebookActivity.received().size());
    }

    @Test
    public void unknownOperationFinishesWithToast() {
        ShareActivity.share(game, new ShareContentRef("https://game.example/post", ok -> calls.add("share " + ok)));
        // Operation 9 with status "1" is one the activity has no case for: it shows a toast and
        // finishes without calling back.
        AppUtils.saveValue("facebook_op", "9");
        AppUtils.saveValue("facebook_status", "1");
        Activity activity = share();

        assertEquals("op error unknown", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("[]", calls.toString());
    }

    @Test
    public void appLinkIsStoredAndGameLaunched() {
        ComponentName launcher = new ComponentName(game.getPackageName(), "com.game.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a MAIN/LAUNCHER activity so the package manager can resolve the game's launch
        // intent.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        Activity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/level/3"))).create().get();

        assertEquals("https://game.example/level/3", PreferenceManager.getDefaultSharedPreferences(game)
                .getString("fendedex_applinks_cb", null));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
