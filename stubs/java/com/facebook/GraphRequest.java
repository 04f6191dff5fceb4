// Stand-in for Facebook's SDK (a sign-in service, not rebuilt here): the profile and friend-list
// requests, answered for the signed-in stand-in player on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final Runnable answer;

    private GraphRequest(Runnable answer) {
        this.answer = answer;
    }

    public static GraphRequest newMeRequest(final AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(FacebookActivity.profile(token), new GraphResponse());
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(final AccessToken token, final GraphJSONArrayCallback callback) {
        return new GraphRequest(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(FacebookActivity.friends(token), new GraphResponse());
            }
        });
    }

    /**
     * Posts the canned answer to the main looper with no network call; Facebook's SDK sends the
     * request over HTTP in the background.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
