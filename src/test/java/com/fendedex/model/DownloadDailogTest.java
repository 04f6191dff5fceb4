/*
 * Runs DownloadDailog in Robolectric against the local server, which serves 300 KiB of seeded
 * random bytes as res.zip. Each test checks what the game's RecDownloadCallback receives and which
 * requests the server saw. setUp starts on wifi; a test changes the network, leaves a partial file
 * or points at a missing file before calling show. Prompts are taken from ShadowAlertDialog and
 * answered by clicking their buttons, and SdkRun.waitFor waits for the background work to report.
 * The finished file lives in StoragePaths.getDownloadDir under the hex MD5 of the URL.
 */
package com.fendedex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.fendedex.sdk.r.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadDailogTest {
    private final List<String> results = new ArrayList<String>();
    private final byte[] bytes = new byte[300 * 1024];
    private AccountServer server;
    private Activity game;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same contents on every run, and random bytes make a truncated or
        // misplaced block fail the comparison.
        new Random(7).nextBytes(bytes);
        server = SdkRun.start();
        url = server.serveFile("res.zip", bytes);
        server.setAppInfo(url, bytes.length, "play-key");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setAppContext(game);
        // Records each report as success plus Arrays.toString(paths), for example "false null"
        // when paths is null, or "false [null]" for an array holding one null.
        AppUtils.setRecDownloadCallback((success, paths) -> results.add(success + " " + Arrays.toString(paths)));
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null clears the active network, which getNetworkType reads as 0.
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Asserts that the newest prompt is showing with the expected message, then returns it so the
     * test can click a button.
     */
    private AlertDialog prompt(int messageId) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(game.getString(messageId), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    private long fileRequests() {
        // The server logs method and path, so these are the file fetches.
        return server.requests.stream().filter(r -> r.startsWith("GET /files/")).count();
    }

    private String downloadedPath() {
        // The path the download is expected to report: the download directory plus the MD5 of the
        // URL.
        return new File(StoragePaths.getDownloadDir(game), HashUtil.hash(url.getBytes())).getPath();
    }

    @Test
    public void mobilePromptThenDownloadReportsTheFile() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        new DownloadDailog(game).show();

        // Accepts the mobile-data prompt, which starts the download.
        prompt(R.string.phone_network_status_mobile_msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals("true [" + downloadedPath() + "]", results.get(0));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloadedPath()).toPath()));

        // a second show finds the valid file
        network(ConnectivityManager.TYPE_WIFI);
        // On wifi the second show finds the finished file and reports the same path without
        // fetching again, so fileRequests stays at 1.
        new DownloadDailog(game).show();
        SdkRun.waitFor(() -> results.size() == 2);
        assertEquals(results.get(0), results.get(1));
        assertEquals(1, fileRequests());
    }

    /** Leaves the first 1000 bytes as a partial download, with the server's etag stored. */
    private void partialFile() throws Exception {
        // The partial file carries a .dsdl suffix, and its etag is stored under dl_res_ plus that
        // file name.
        File partial = new File(downloadedPath() + ".dsdl");
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(bytes, 0, 1000);
        }
        // The stored etag is the quoted MD5 of the full contents, which the test expects to match
        // the server's ETag so the download resumes.
        AppUtils.saveValue("dl_res_" + partial.getName(), "{\"etag\":\"\\\"" + HashUtil.hash(bytes) + "\\\"\"}");
    }

    @Test
    public void partialFileResumesWithRange() throws Exception {
        partialFile();

        new DownloadDailog(game).show();
        SdkRun.waitFor(() -> !results.isEmpty());

        // 1000 bytes on disk lead to an open-ended range starting at byte 1000.
        assertTrue(server.requests.toString(), server.requests.contains("GET /files/res.zip bytes=1000-"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloadedPath()).toPath()));
    }

    @Test
    public void serverIgnoringTheRangeRewritesThePartialFile() throws Exception {
        partialFile();
        // The server now sends the whole file despite the Range header; the result must still
        // equal the original bytes, so the partial bytes have to be replaced rather than appended
        // to.
        server.ranges = false;

        new DownloadDailog(game).show();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals("true [" + downloadedPath() + "]", results.get(0));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloadedPath()).toPath()));
    }

    @Test
    public void missingFileAsksEveryFourthFailure() throws Exception {
        url = url.replace("res.zip", "missing.zip");
        server.setAppInfo(url, 10, "play-key");
        // Clears the kept configuration, so the next load picks up the missing URL and a size of
        // 10.
        SdkRun.forgetAppInfo();

        new DownloadDailog(game).show();
        SdkRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Four failed fetches come before the network_fail prompt; retrying makes four more, 8 in
        // all.
        assertEquals(4, fileRequests());
        prompt(R.string.network_fail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(8, fileRequests());
        prompt(R.string.network_fail).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SdkRun.waitFor(() -> !results.isEmpty());
        // Giving up reports failure with a one-element array holding null.
        assertEquals("false [null]", results.get(0));
    }

    @Test
    public void noNetworkPromptsAndCancelReportsFailure() throws Exception {
        network(null);
        new DownloadDailog(game).show();

        // Cancelling the no-network prompt reports failure with null paths and never requests the
        // file.
        prompt(R.string.phone_network_status_none_msg).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SdkRun.waitFor(() -> !results.isEmpty());

        assertEquals("false null", results.get(0));
        assertEquals(0, fileRequests());
    }

    @Test
    public void doubleBackAsksBeforeLeaving() throws Exception {
        network(null);
        DownloadDailog dialog = new DownloadDailog(game);
        dialog.show();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press leaves the no-network prompt in place; the second brings up the
        // exit_download prompt.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(game.getString(R.string.phone_network_status_none_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, back);

        // Confirming the exit reports failure with null paths and closes the download dialog.
        prompt(R.string.exit_download).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SdkRun.waitFor(() -> !results.isEmpty());
        assertEquals("false null", results.get(0));
        assertFalse(dialog.isShowing());
    }
}
