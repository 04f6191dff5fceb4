/*
 * Runs one Facebook action (sharing content, sending an app invite, or liking a page) in its own
 * activity and reports the outcome to a callback supplied by the caller. The static entry points
 * persist an op code through AppUtils (1 share, 2 invite, 3 like page) along with a status of 0,
 * then start this activity with the callback object as a serializable extra. onCreate treats the
 * persisted status as a small state machine. Status 0 means a fresh start: it sets up, marks
 * status 1, logs in if there is no valid access token, and dispatches the op, which marks status
 * 2. A later onCreate finds a non-zero status and, once the op has been dispatched, reports
 * failure and finishes.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.LikeView;

import java.io.Serializable;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareActivity extends Activity {

	private static final Logger logger = LoggerFactory.getLogger(ShareActivity.class);

	private ShareContentRef shareContentRef;
	private AppInviteRef appInviteRef;
	private LikePageCallback likePageCallback;
	private FacebookCalls facebookCalls;

	/** Shares the ref's content on Facebook. */
	public static void share(Activity activity, ShareContentRef ref) {
		start(activity, 1, "shareContentRef", ref);
	}

	/** Sends the ref's app invite on Facebook. */
	public static void appInvite(Activity activity, AppInviteRef ref) {
		start(activity, 2, "appInviteRef", ref);
	}

	/** Likes the Facebook page at url. */
	public static void likePage(Activity activity, String url, LikePageCallback callback) {
		AppUtils.setAppContext(activity);
		// The URL is persisted rather than put in the intent; likePage and the failure paths read
		// it back by this key.
		AppUtils.saveValue("facebook_likepage_url", url);
		start(activity, 3, "likePageCallback", callback);
	}

	/**
	 * Resets the status to 0 on every start, so onCreate treats the launch as fresh even when an
	 * earlier run left it at 1 or 2.
	 */
	private static void start(Activity activity, int op, String refName, Serializable ref) {
		AppUtils.setAppContext(activity);
		AppUtils.saveValue("facebook_op", String.valueOf(op));
		AppUtils.saveValue("facebook_status", "0");
		activity.startActivity(new Intent(activity, ShareActivity.class).putExtra(refName, ref));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("ShareActivity", "onActivityResult()");
		logger.info("onActivityResult() do");
		super.onActivityResult(requestCode, resultCode, data);
		// facebookCalls is created only on the fresh-start path of onCreate, so an instance that
		// skipped that path has none and forwards nothing.
		if (facebookCalls != null) {
			facebookCalls.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Handle applinks.
	private boolean handleAppLinks() {
		Uri targetUrl = AppLinks.getTargetUrl(getIntent());
		// When the intent carries an app link, the target URL is stored under fendedex_applinks_cb
		// and the app's launch activity is started; no Facebook action runs.
		if (targetUrl != null) {
			Log.d("AppLinks", "start by applink:" + targetUrl);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("fendedex_applinks_cb", targetUrl.toString());
			// commit writes synchronously, so the value is saved before the launch activity
			// starts.
			editor.commit();
			Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
			startActivity(intent);
			// Finishing removes this activity, and returning true makes onCreate stop before any
			// other setup.
			finish();
			return true;
		}
		return false;
	}

	private int getFacebookStatus() {
		// Both values are stored as strings, and a missing key counts as 0; for the status, 0
		// means fresh, 1 means set up and 2 means dispatched.
		return Integer.parseInt(AppUtils.getValue("facebook_status", "0"));
	}

	private int getFacebookOp() {
		return Integer.parseInt(AppUtils.getValue("facebook_op", "0"));
	}

	private void setFacebookStatus(int status) {
		AppUtils.saveValue("facebook_status", String.valueOf(status));
	}

	@SuppressWarnings("deprecation")
	public void likePage() {
		// Finish is called, and a result reported, only when a likePageCallback came with the
		// intent.
		facebookCalls.likePage(this, AppUtils.getValue("facebook_likepage_url", null), LikeView.ObjectType.PAGE, new FacebookCalls.LikeCallback() {
			@Override
			public void status(boolean isOK) {
				logger.info("likePage status callback");
				if (likePageCallback != null) {
					logger.info("likePage start to callback app");
					likePageCallback.callback(isOK, AppUtils.getValue("facebook_likepage_url", null));
					Log.w("ShareActivity", "likePage start to callback app");
					ShareActivity.this.finish();
				}
			}
		});
	}

	private void dispatchOperation() {
		// Status 2 is set before the action starts, so a later onCreate reports failure instead of
		// running the action again. An op outside 1 to 3 matches no case and starts nothing.
		setFacebookStatus(2);
		switch (getFacebookOp()) {
		case 1:
			Log.w("ShareActivity", "share()");
			shareContent();
			break;
		case 2:
			Log.w("ShareActivity", "invate()");
			sendAppInvite();
			break;

		case 3:
			Log.w("ShareActivity", "likePage()");
			likePage();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app-link check runs before setAppContext and the extra reads, so such a launch
		// touches none of them.
		if (handleAppLinks()) {
			Log.w("ShareActivity", "handleApplinks() return");
			return;
		}
		AppUtils.setAppContext(this);
		// Each entry point puts only its own extra, so the two extras that don't match the op are
		// null.
		shareContentRef = (ShareContentRef) getIntent().getSerializableExtra("shareContentRef");
		appInviteRef = (AppInviteRef) getIntent().getSerializableExtra("appInviteRef");
		likePageCallback = (LikePageCallback) getIntent().getSerializableExtra("likePageCallback");
		logger.info("onCreate() {}", getFacebookStatus());
		// Status 0 is set only by start, so this branch runs once per launch unless the
		// orientation reset below returns early.
		if (getFacebookStatus() == 0) {
			this.setTheme(android.R.style.Theme_Light_NoTitleBar);
			int targetOrientation = AppUtils.isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			logger.info("ShareActivity orientation:{} test for {}", targetOrientation, getRequestedOrientation());
			Configuration config = getResources().getConfiguration();
			// config.orientation uses Configuration constants, so it is mapped to the ActivityInfo
			// values that targetOrientation uses before the two are compared.
			int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			logger.info("ShareActivity config.orientation:{} {}", targetOrientation, currentOrientation);
			// The orientation is reset only when the target differs from both the requested and
			// the actual orientation. For example, with a landscape target, nothing requested and
			// a portrait screen, landscape is requested and onCreate returns; the status stays 0,
			// so a later onCreate runs this branch again.
			if (targetOrientation != getRequestedOrientation() && targetOrientation != currentOrientation) {
				logger.info("reset view");
				setRequestedOrientation(targetOrientation);
				return;
			}

			AppUtils.initLang(this);
			AppUtils.onCreate(this);
			facebookCalls = new FacebookCalls(getApplicationContext());
			// Status 1 records that setup ran, so a later onCreate no longer takes this branch.
			setFacebookStatus(1);

			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			// A current, unexpired token skips login and dispatches at once.
			if (accessToken != null && !accessToken.isExpired()) {
				Log.w("ShareActivity", "do logic action");
				dispatchOperation();
			} else {
				// 重新登陆
				facebookCalls.login(this, Arrays.asList("email", "public_profile", "user_friends"), new FacebookCalls.LoginCallback() {
					@Override
					public void onSuccess(LoginResult result) {
						handleLoginResult(result);
					}

					public void handleLoginResult(LoginResult result) {
						dispatchOperation();
					}

					@Override
					public void onCancel() {
						logger.info("facebook login cannel:{}", getFacebookOp());
						switch (getFacebookOp()) {
						case 1:
							Log.w("ShareActivity", "shareContent.callback(false) x");
							shareContentRef.callback(false);
							break;
						case 2:
							Log.w("ShareActivity", "appInviteRef.callback(false) x");
							appInviteRef.callback(false);
							break;
						case 3:
							Log.w("ShareActivity", "like page cannel");
							likePageCallback.callback(false, AppUtils.getValue("facebook_likepage_url", null));
							break;
						}
						Log.w("ShareActivity", "finish x");
						finish();
					}

					@Override
					public void onError(FacebookException e) {
						logger.warn("Exception", e);
						logger.info("facebook login onError");
						switch (getFacebookOp()) {
						case 1:
							Log.w("ShareActivity", "shareContent.callback(false) y");
							shareContentRef.callback(false);
							break;
						case 2:
							Log.w("ShareActivity", "appInviteRef.callback(false) y");
							appInviteRef.callback(false);
							break;
						case 3:
							Log.w("ShareActivity", "like page cannel 2");
							likePageCallback.callback(false, AppUtils.getValue("facebook_likepage_url", null));
							break;
						}
						Log.w("ShareActivity", "finish y");
						finish();
					}
				});
			}

		} else if (getFacebookOp() == 1) {
			// share
			if (shareContentRef == null || shareContentRef.getContent() == null) {
				if (shareContentRef != null) {
					Log.w("ShareActivity", "shareContent.callback(false) z");
					shareContentRef.callback(false);
				}
				finish();
			} else if (getFacebookStatus() == 2) {
				if (shareContentRef != null) {
					Log.w("ShareActivity", "shareContent.callback(false z");
					shareContentRef.callback(false);
				}
				Log.w("ShareActivity", "finish z");
				finish();
			}
		} else if (getFacebookOp() == 2) {
			// invite
			if (getFacebookStatus() == 2) {
				if (appInviteRef != null) {
					Log.w("ShareActivity", "appInviteRef.callback(false) a");
					appInviteRef.callback(false);
				}
				Log.w("ShareActivity", "finish a");
				Toast.makeText(this, "op error 1", Toast.LENGTH_LONG).show();
				finish();
			}
		} else if (getFacebookOp() == 3) {
			// like page
			if (getFacebookStatus() == 2) {
				if (likePageCallback != null) {
					Log.w("ShareActivity", "likePageCallback.callback(false) a");
					likePageCallback.callback(false, AppUtils.getValue("facebook_likepage_url", null));
				}
				Log.w("ShareActivity", "finish a");
				Toast.makeText(this, "op error 2", Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this, "op error unknown", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void sendAppInvite() {
		String url = appInviteRef.getAppLinkUrl();
		String image_url = appInviteRef.getPreviewImageUrl();
		facebookCalls.appInvites(this, url, image_url, new FacebookCalls.AppInviteCallback() {
			@Override
			public void status(boolean isOk) {
				logger.info("invate status callback");
				// The result is reported, and the activity finished, only when the ref carries a
				// callback.
				if (appInviteRef != null && appInviteRef.getCallback() != null) {
					logger.info("invate start to callback app");
					appInviteRef.callback(isOk);
					Log.w("ShareActivity", "invate start to callback app");
					ShareActivity.this.finish();
				}
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void shareContent() {
		logger.debug("share to do");

		// The share result is passed on, and the activity finished, only when the ref carries a
		// callback.
		facebookCalls.share(this, shareContentRef.getContent(), new FacebookCalls.ShareCallback() {
			@Override
			public void status(boolean isOK) {
				logger.info("share status callback");
				if (shareContentRef != null && shareContentRef.getCallback() != null) {
					logger.info("share start to callback app");
					shareContentRef.callback(isOK);
					Log.w("ShareActivity", "share start to callback app");
					ShareActivity.this.finish();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Like the other lifecycle overrides, this forwards the event to AppUtils before calling
		// super.
		AppUtils.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		logger.info("onstart");
		AppUtils.onStart(this);
		super.onStart();
		setVisible(true);
	}

	@Override
	protected void onStop() {
		AppUtils.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AppUtils.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Re-applies the orientation from AppUtils.isLandscape on every resume, not only on a
		// fresh start.
		if (AppUtils.isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		AppUtils.onResume(this);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (logger.isInfoEnabled()) {
			logger.info("onConfigurationChanged(Configuration)");
		}
		Log.w("ShareActivity", "onConfigurationChanged(Configuration)");
		super.onConfigurationChanged(newConfig);
	}
}
