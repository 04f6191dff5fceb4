package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;

import com.facebook.FacebookActivity;
import com.fendedex.sdk.r.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookSocialConnectActivityTest {
    /**
     * Collects the connect callback's outcomes; the tests read only results.get(0).
     */
    private final List<Boolean> results = new ArrayList<Boolean>();
    private AccountServer server;
    private Activity game;
    private Activity connect;

    @Before
    public void setUp() throws Exception {
        server = SdkRun.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID for this device, distinct from the "device-2" that
        // promptForIdOfAnotherPlayer signs in, so the two sides get different server players.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        FacebookActivity.setPlayer("fb-100", "Ann", "fb-200", "fb-300");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game starts the connect, and Facebook's screen answers. */
    private void connectAndLogIn() {
        FacebookSocialConnectActivity.connect(game, results::add);
        // Robolectric only records the activity the game starts, so the test creates it from that
        // intent before the stub can answer its login.
        connect = Robolectric.buildActivity(FacebookSocialConnectActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        SdkRun.facebookAnswers(connect);
    }

    private String boundPlayer() {
        return server.boundPlayer(ThirdPartyType.FACEBOOK.getValue(), "fb-100");
    }

    @Test
    public void freeFacebookIdIsBoundAndFriendsUploaded() throws Exception {
        connectAndLogIn();
        // Waits for both, since the friend upload may land after the callback has reported.
        SdkRun.waitFor(() -> !results.isEmpty() && server.friendsOf("fb-100") != null);

        assertEquals(true, results.get(0));
        assertEquals(AppUtils.getValue("unid", null), boundPlayer());
        assertEquals("[\"fb-200\",\"fb-300\"]", server.friendsOf("fb-100"));
        assertTrue(connect.isFinishing());
    }

    private AlertDialog promptForIdOfAnotherPlayer() throws Exception {
        AppUtils.setAppContext(game);
        String other = AccountServerApi.anonymitySignIn("device-2").getAsJsonObject("data").get("unid").getAsString();
        AccountServerApi.bindThirdParty(other, ThirdPartyType.FACEBOOK.getValue(), "fb-100", "Ann", false);
        connectAndLogIn();
        SdkRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.connect_social_account), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    @Test
    public void idOfAnotherPlayerAsksThenEnterBindsWithForce() throws Exception {
        // Per these assertions the dialog's negative button goes on and binds with force=true, and
        // the positive one cancels.
        promptForIdOfAnotherPlayer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals(true, results.get(0));
        assertEquals(AppUtils.getValue("unid", null), boundPlayer());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("bindthirdparty.json") && r.contains("force=true")));
    }

    @Test
    public void idOfAnotherPlayerAsksThenCancelReportsFailure() throws Exception {
        promptForIdOfAnotherPlayer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals(false, results.get(0));
        // The binding stays with "u1", the other player made in promptForIdOfAnotherPlayer.
        assertEquals("u1", boundPlayer());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void cancelledLoginReportsFailure() throws Exception {
        // A null player id makes the stub cancel the login.
        FacebookActivity.setPlayer(null, null);
        connectAndLogIn();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals(false, results.get(0));
        assertNull(boundPlayer());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void serverErrorShowsItsCodeAndReportsFailure() throws Exception {
        AppUtils.setAppContext(game);
        AppUtils.saveValue("unid", "unknown-player");
        connectAndLogIn();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals(false, results.get(0));
        assertEquals("CODE_USER_NOT_FOUND(1003)", ShadowToast.getTextOfLatestToast());
        assertNull(boundPlayer());
    }
}
