/*
 * Links the player's account to a Facebook login. The activity logs out, logs in again with email,
 * profile and friends permissions, loads the friend list, fetches the "me" graph object and then
 * asks AccountServerApi on the executor to bind the Facebook user id and name. A reply with code
 * 1000 and data.status true is a success. A false status prompts the user and, once confirmed,
 * repeats the bind with retry set, and a second false status fails. Each ending path reports true
 * or false to the static callback and finishes the activity. Lifecycle events are forwarded to
 * AppUtils.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookSocialConnectActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(FacebookSocialConnectActivity.class);
    private Handler handler;
    private FacebookCalls facebookCalls;
    /**
     * Static, so the activity started by connect can reach it. A second connect before the first
     * ends replaces the receiver.
     */
    private static ArgCallback<Boolean> callback;

    /**
     * Connects the player's Facebook account; the callback learns whether it ended bound.
     */
    public static void connect(Activity activity, ArgCallback<Boolean> resultCallback) {
        callback = resultCallback;
        activity.startActivity(new Intent(activity, FacebookSocialConnectActivity.class));
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so the Facebook login flow started in onCreate receives them;
        // onCreate must have created facebookCalls first.
        facebookCalls.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	AppUtils.setAppContext(this);
    	AppUtils.initLang(this);
    	AppUtils.onCreate(this);
    	handler = new Handler();
		facebookCalls = new FacebookCalls(this.getApplicationContext());
		// Logging out first makes each new activity instance start a fresh login.
		facebookCalls.logOut();
		facebookCalls.login(this, Arrays.asList("email", "public_profile", "user_friends"), new FacebookCalls.LoginCallback() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				onLoginSuccess(loginResult);
			}
			
			public void onLoginSuccess(LoginResult loginResult) {
				LOG.info("facebook do result {}", loginResult);
	        	// Friend loading is handed to AppUtils' callback and does not wait for the bind
	        	// result.
	        	facebookCalls.loadFriend(AppUtils.getFriendsCallback());
	        	loadMeAndConnect(false);
    		}
			
			@Override
			public void onError(FacebookException exception) {
				LOG.warn("Exception", exception);
				Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_LONG).show();
        		if (getCallback() != null) {
					getCallback().callback(false);
				}
        		finish();
    		}
			
    		@Override
    		public void onCancel() {
    			LOG.info("user cannel");
    			Toast.makeText(getActivity(), android.R.string.cancel, Toast.LENGTH_LONG).show();
    			if (getCallback() != null) {
    				getCallback().callback(false);
    			}
    			finish();
    		}
		});
    }
    
    /**
     * Runs the bind on the executor. A null meJson, a missing access token or a malformed reply
     * raises an exception, which reports false and finishes.
     */
    private void connectSocialAccount(final boolean retry, final JSONObject meJson) {
    	AppUtils.getExecutor().execute(new Runnable() {
    		@Override
    		public void run() {
        		try {
        			LOG.info("facebook object:{}", meJson);
        			final JsonObject object = AccountServerApi.bindThirdParty(AppUtils.getUnid(), ThirdPartyType.FACEBOOK.getValue(),
        					AccessToken.getCurrentAccessToken().getUserId(), meJson.getString("name"), retry);
        			// Any reply without code 1000 fails. When codeValue is present, the toast
        			// shows its looked-up text followed by the code, for example "…(1005)".
        			if (object == null || !object.has("code") || object.get("code").getAsInt() != 1000) {
        				handler.post(new Runnable() {
        					@Override
        					public void run() {
        						if (object != null && object.has("codeValue")) {
        							Toast.makeText(getActivity(), AppUtils.findCodeString(object.get("codeValue").getAsString()) + "(" + object.get("code").getAsInt() + ")", Toast.LENGTH_LONG)
        								.show();
        						} else {
        							Toast.makeText(getActivity(), R.string.unknown_fail, Toast.LENGTH_LONG).show();
        						}
								if (getCallback() != null) {
									getCallback().callback(false);
								}
								finish();
							}
        				});
        				return;
        			}
        			JsonObject data = object.getAsJsonObject("data");
        			// The status flag distinguishes a completed bind from one the server wants
        			// confirmed.
        			if (data.getAsJsonPrimitive("status").getAsBoolean()) {
        				handler.post(new Runnable() {
        					@Override
        					public void run() {
        						Toast.makeText(getActivity(), R.string.CODE_SUCCESS, Toast.LENGTH_LONG).show();
            					if (getCallback() != null) {
            						getCallback().callback(true);
            					}
            					finish();
							}
        				});
        			} else {
        				if (retry) {
        					handler.post(new Runnable() {
        						@Override
        						public void run() {
        							Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_LONG).show();
        							if (getCallback() != null) {
        								getCallback().callback(false);
        							}
        							finish();	
        						}
        					});
        				} else {
        					// Ask the user before connecting the social account
        					handler.post(new Runnable() {
		        				@Override
								public void run() {
			        				// The right button cancels with a failure result. The left
			        				// button confirms and repeats the bind with retry true, which
			        				// is the only way a retried call is made.
			        				final ConnectDialog dialog = new ConnectDialog(getActivity());
			        				dialog.setTitle(R.string.login_alt_title);
			        				dialog.setMessage(R.string.connect_social_account);
			        				dialog.setRightButton(android.R.string.cancel, new View.OnClickListener() {
			        					@Override
			        					public void onClick(View v) {
			        						if (getCallback() != null) {
			        							getCallback().callback(false);
			        						}
			        						finish();
			        					}
			        				});
			        				dialog.setLeftButton(R.string.enter_label, new View.OnClickListener() {
			        					@Override
			        					public void onClick(View v) {
			        						AppUtils.getExecutor().execute(new Runnable() {
												@Override
												public void run() {
													connectSocialAccount(true, meJson);
												}
											});
			        					}
			        				});
			        				dialog.show();
								}
        					});
        				}
        			}
        		} catch (Exception ex) {
        			if (getCallback() != null) {
        				getCallback().callback(false);
					}
					finish();
        			LOG.warn("Exception", ex);
        		}
			}
		});
    }
    
    /**
     * retry is passed on to connectSocialAccount, and the login path always starts with false.
     */
    private void loadMeAndConnect(final boolean retry) {
    	LOG.info("facebook do connectionSocial:{}", retry);
    	// The graph callback passes the fetched object, possibly null, straight on to the bind
    	// step.
    	facebookCalls.loadMe(new GraphRequest.GraphJSONObjectCallback() {
 			@Override
 			public void onCompleted(JSONObject object, GraphResponse response) {
 				LOG.info("facebook load me:{}", object);
 				connectSocialAccount(retry, object);
 			}
 		});
    }
    @Override
	protected void onResume() {
    	// Each lifecycle override calls super first and then the matching AppUtils hook with this
    	// activity.
    	super.onResume();
		AppUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtils.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.onDestroy(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.onStop(this);
	}

	/**
	 * Returns the shared static receiver, which is null unless connect was used, so every caller
	 * checks for null.
	 */
	private ArgCallback<Boolean> getCallback() {
		return callback;
	}

	/**
	 * Lets the anonymous inner classes pass this activity to Toast and ConnectDialog.
	 */
	private Activity getActivity() {
		return this;
	}
}
