// Stand-in for Facebook's screen (a sign-in service, not rebuilt here). Started for a result:
// ACTION_LOGIN signs in the stand-in's player, which the run gives with setPlayer (none given: the
// player cancels); ACTION_SHARE, ACTION_INVITE and ACTION_LIKE need a valid current token, and are
// recorded in received() as "action content...".
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String ACTION_INVITE = "com.facebook.APP_INVITE";
    public static final String ACTION_LIKE = "com.facebook.LIKE";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static String playerId;
    private static String playerName;
    private static List<String> playerFriends = Collections.emptyList();
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** The player who signs in; a null id makes every login a cancel. */
    public static void setPlayer(String id, String name, String... friendIds) {
        playerId = id;
        playerName = name;
        playerFriends = Arrays.asList(friendIds);
    }

    public static List<String> received() {
        return received;
    }

    static JSONObject profile(AccessToken token) {
        if (token == null || !token.getUserId().equals(playerId)) {
            return null;
        }
        try {
            return new JSONObject().put("id", playerId).put("name", playerName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray friends(AccessToken token) {
        JSONArray list = new JSONArray();
        if (token != null && token.getUserId().equals(playerId)) {
            for (String friend : playerFriends) {
                list.put(friend);
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (ACTION_LOGIN.equals(action)) {
            if (playerId == null) {
                setResult(RESULT_CANCELED);
            } else {
                long sixtyDays = 60L * 24 * 3600 * 1000;
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN,
                        new AccessToken(playerId, System.currentTimeMillis() + sixtyDays)));
            }
        } else if (token == null || token.isExpired()) {
            setResult(RESULT_CANCELED);
        } else {
            List<String> content = getIntent().getStringArrayListExtra(EXTRA_CONTENT);
            received.add(action + " " + String.join(" ", content));
            setResult(RESULT_OK);
        }
        finish();
    }
}
