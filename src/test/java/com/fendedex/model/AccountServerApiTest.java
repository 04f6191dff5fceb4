/*
 * Checks AccountServerApi against the local server from SdkRun.start. Signed calls succeed and
 * come back parsed, empty parameters are dropped, install posts go without a sign, and a rejected
 * sign or a reply that is not JSON yields null. Each test gets a fresh server and sets the app
 * context before calling the API.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountServerApiTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkRun.start();
        AppUtils.setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signedCallReachesServerAndReplyIsParsed() {
        JsonObject reply = AccountServerApi.logEvent("t1", "level", "3");

        assertEquals(1000, reply.get("code").getAsInt());
        JsonObject data = reply.getAsJsonObject("data");
        assertEquals("level", data.get("eventkey").getAsString());
        // The reply's data carries the request's eventkey and appid, so this shows the SDK sent
        // its own app id.
        assertEquals(AppUtils.getAppId(), data.get("appid").getAsString());
    }

    @Test
    public void emptyValuesAreLeftOutOfRequestAndSign() {
        JsonObject reply = AccountServerApi.storeData("u1", "", "{}");

        assertEquals(1000, reply.get("code").getAsInt());
        // The empty argument never reaches the server, so no deviceid comes back.
        assertFalse(reply.getAsJsonObject("data").has("deviceid"));
    }

    @Test
    public void postInstallGoesUnsigned() {
        AccountServerApi.postInstall("{\"a\":1}");

        String request = server.requests.stream().filter(r -> r.startsWith("install.json")).findFirst().get();
        // The exact request line holds only jsonvalue and version, with no sign parameter.
        assertEquals("install.json jsonvalue={\"a\":1}&version=1.5.1803081756", request);
    }

    @Test
    public void rejectedSignOrUnreadableReplyGivesNull() throws Exception {
        // A server created with another key rejects the sign, and queryTime returns null instead
        // of throwing.
        AccountServer otherKey = new AccountServer("another-key");
        try {
            AccountServerApi.primaryBaseUrl = otherKey.baseUrl();
            assertNull(AccountServerApi.queryTime());
        } finally {
            otherKey.stop();
        }
        // a reply that is no JSON object
        AccountServerApi.primaryBaseUrl = server.serveFile("querytime.json", "{not json".getBytes(StandardCharsets.UTF_8))
                .replace("querytime.json", "");
        // The base URL is serveFile's URL without the file name, so querytime.json fetches the
        // unparsable body.
        assertNull(AccountServerApi.queryTime());
    }
}
