/*
 * Opens FacebookActivity for a result to log in, share, invite or like a page, and turns the
 * result that the calling activity forwards to onActivityResult into callbacks. Login keeps its
 * own LoginCallback. Share, invite and like share one slot that holds the latest request code and
 * StatusCallback, so starting one of them replaces the callback of an earlier one. A login that
 * succeeds with a token also makes it AccessToken's current token, and logOut clears it. Profile
 * and friend loads are Graph requests on the current token.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.LikeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's glue to Facebook. Login, share, invite and like page each open Facebook's screen for a
 * result; the calling activity hands that result to onActivityResult, which calls back.
 */
class FacebookCalls {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the operations apart by
     * them, so they must stay distinct.
     */
    static final int REQUEST_LOGIN = 64206;
    static final int REQUEST_SHARE = 64207;
    static final int REQUEST_INVITE = 64208;
    static final int REQUEST_LIKE = 64209;

    private final Context context;
    private LoginCallback loginCallback;
    /**
     * Request code of the latest share, invite or like; only a result with this code reaches
     * statusCallback.
     */
    private int statusRequest;
    private StatusCallback statusCallback;

    FacebookCalls(Context context) {
        this.context = context;
    }

    void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    void login(Activity activity, List<String> permissions, LoginCallback callback) {
        loginCallback = callback;
        // The permissions are copied into an ArrayList because putStringArrayListExtra takes that
        // type.
        activity.startActivityForResult(intent(FacebookActivity.ACTION_LOGIN, new ArrayList<String>(permissions)), REQUEST_LOGIN);
    }

    void loadMe(GraphRequest.GraphJSONObjectCallback callback) {
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback).executeAsync();
    }

    void loadFriend(GraphRequest.GraphJSONArrayCallback callback) {
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), callback).executeAsync();
    }

    void share(Activity activity, String content, ShareCallback callback) {
        open(activity, REQUEST_SHARE, FacebookActivity.ACTION_SHARE, callback, content);
    }

    void appInvites(Activity activity, String appLinkUrl, String previewImageUrl, AppInviteCallback callback) {
        open(activity, REQUEST_INVITE, FacebookActivity.ACTION_INVITE, callback, appLinkUrl, previewImageUrl);
    }

    void likePage(Activity activity, String url, LikeView.ObjectType type, LikeCallback callback) {
        // The like type travels as its enum name in the second content slot.
        open(activity, REQUEST_LIKE, FacebookActivity.ACTION_LIKE, callback, url, type.name());
    }

    /**
     * Each content string becomes one entry of the extra, in order: share sends the link, invite
     * the link then the preview image, and like the url then the type name.
     */
    private void open(Activity activity, int request, String action, StatusCallback callback, String... content) {
        statusRequest = request;
        statusCallback = callback;
        activity.startActivityForResult(intent(action, new ArrayList<String>(Arrays.asList(content))), request);
    }

    private Intent intent(String action, ArrayList<String> content) {
        return new Intent(context, FacebookActivity.class).setAction(action)
                .putStringArrayListExtra(FacebookActivity.EXTRA_CONTENT, content);
    }

    /**
     * The result of Facebook's screen. A login that brings a token makes it the current one.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && loginCallback != null) {
            // A missing result intent is treated as no token.
            AccessToken token = data == null ? null : (AccessToken) data.getSerializableExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
            // Only RESULT_OK with a token counts as success; RESULT_OK without a token, like any
            // code other than cancel, goes to onError with the code in the message.
            if (resultCode == Activity.RESULT_OK && token != null) {
                AccessToken.setCurrentAccessToken(token);
                loginCallback.onSuccess(new LoginResult(token));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                loginCallback.onCancel();
            } else {
                loginCallback.onError(new FacebookException("login failed: " + resultCode));
            }
        } else if (requestCode == statusRequest && statusCallback != null) {
            statusCallback.status(resultCode == Activity.RESULT_OK);
        }
    }

    interface LoginCallback {
        void onSuccess(LoginResult result);

        void onCancel();

        void onError(FacebookException e);
    }

    interface StatusCallback {
        void status(boolean isOK);
    }

    /**
     * Each operation gets its own callback type; all of them report through status.
     */
    interface ShareCallback extends StatusCallback {
    }

    interface AppInviteCallback extends StatusCallback {
    }

    interface LikeCallback extends StatusCallback {
    }
}
