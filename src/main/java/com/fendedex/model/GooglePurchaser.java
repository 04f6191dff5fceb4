/*
 * Drives in-app purchases through a BillingHelper and hands the results to AppUtils. The
 * constructor builds the helper and starts setup on an executor thread. Once setup succeeds, it
 * queries the inventory for the SKUs in the server app info, registers the returned details as
 * products, and consumes every known product that is still owned. pay stores its parameters and
 * creates a server order off the UI thread; when the server answers with code 1000, it launches
 * the purchase flow with request code 10001, whose result must be passed in through
 * onActivityResult2. Successful purchases and consumptions both end in
 * AppUtils.handleGooglePurchase, and failures end in AppUtils.finishCharge.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GooglePurchaser {

	private static final Logger logger = LoggerFactory.getLogger(GooglePurchaser.class);

	private BillingHelper billingHelper;

	private Activity activity;

	public GooglePurchaser(final Activity activity) throws BillingException {
		this.activity = activity;
		// purchaseListener is a field initializer, which Java runs before the constructor body, so
		// it is already set when it is passed here.
		billingHelper = new BillingHelper(activity, purchaseListener);
		billingHelper.enableDebugLogging(AppUtils.isDebugable());
		AppUtils.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// Read on the executor thread before setup starts, and captured for use in the
				// setup callback.
				final InventoryConfig config = AppUtils.getServerAppInfo();

				try {
					billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
						@Override
						public void onSetupFinished(BillingResult result) {
							logger.debug("Setup finished.");
							if (!result.isSuccess()) {
								logger.warn("Problem setting up in-app billing: " + result);
								return;
							}
							if (billingHelper == null)
								return;
							try {
								logger.warn("Setup successful. Querying inventory.:{}", config);
								List<String> secs = null;
								// Without server app info, the query gets a null SKU list instead
								// of the configured keys.
								if (config != null) {
									secs = new ArrayList<String>(config.skus.keySet());
								}
								billingHelper.queryInventoryAsync(true, secs, inventoryListener);
							} catch (Exception e) {
								logger.warn("Exception", e);
							}
						}
					});
				} catch (BillingException e) {
					logger.warn("Exception", e);
					// A setup failure closes a charge as failed only if pay has already stored
					// parameters.
					if (payParams != null)
						AppUtils.finishCharge(activity, false, payParams.getProductId(), payParams.getDescription(), null);
				}

			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	BillingHelper.OnQueryInventoryFinishedListener inventoryListener = new BillingHelper.OnQueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			logger.debug("Query inventory finished.");
			if (result.isFailure()) {
				logger.warn("Failed to query inventory: " + result);
				return;
			}
			logger.warn("Query inventory was successful.:{}", inventory.skuDetailsMap);
			SkuDetails sd;
			for (Iterator<SkuDetails> iterator = inventory.skuDetailsMap.values().iterator(); iterator.hasNext();) {
				sd = iterator.next();
				logger.warn("google details:{}", sd);
			}
			// Registered before the loop below, which walks AppUtils.getProducts().
			AppUtils.addProducts(inventory.skuDetailsMap.values());

			logger.warn("google sku:{}", AppUtils.loadProductJson());

			// Consume every known product that is still owned
			for (Map.Entry<String, Product> entry : AppUtils.getProducts().entrySet()) {
				// Only products for which the inventory holds a purchase are consumed, each one
				// through consumeListener.
				Purchase gasPurchase = inventory.getPurchase(entry.getKey());
				if (gasPurchase != null) {
					logger.debug("We have product. Consuming it.{}", gasPurchase.getSku() + " " + gasPurchase.getOrderId());
					try {
						billingHelper.consumeAsync(inventory.getPurchase(entry.getKey()), consumeListener);
					} catch(Throwable e) {
						logger.warn("Exception", e);
					}
				}
			}

		}
	};

	BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			logger.warn("google Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				logger.warn("google Error purchasing: " + result);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With no stored parameters, the charge is closed with an empty product id
						// and description.
						if(payParams == null) {
							AppUtils.finishCharge(activity, false, "", "", null);
						} else {
							AppUtils.finishCharge(activity, false, payParams.getProductId(), payParams.getDescription(), null);
						}
					}
				});
				return;
			}
			// Storing the raw result is guarded on its own, so a failure there still lets
			// handleGooglePurchase run.
			try {
				logger.info("data:{} sign:{}", purchase.getOriginalJson(), purchase.getSignature());
				AppUtils.putGooglePayResult(purchase.getOriginalJson(), purchase.getSignature());
			} catch (Exception e) {
				logger.warn("Exception", e);
			}
			logger.info("dogoogle onIabPurchaseFinished 2");
			AppUtils.handleGooglePurchase(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
			logger.debug("Purchase successful.");
		}
	};

	BillingHelper.OnConsumeFinishedListener consumeListener = new BillingHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			logger.debug("Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				logger.info("dogoogle onConsumeFinished 1");
				// Unlike the purchase path, the SKU is passed as null, so only the purchase JSON
				// and signature describe the item.
				AppUtils.handleGooglePurchase((String) null, purchase.getOriginalJson(), purchase.getSignature());
				logger.debug("Consumption successful. Provisioning.");
			} else {
				logger.debug("Error while consuming: " + result);
			}
		}
	};

	protected void onActivityResult2(Activity activity, int requestCode, int resultCode, Intent data) {
		logger.warn("google onActivityResult");
		logger.warn("google onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (requestCode == 10001) {
			if (billingHelper == null)
				return;
			try {
				if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
					logger.warn("google onActivityResult handled by IABUtil.");
				} else {
					logger.warn("google fail onActivityResult");
				}
			} catch (BillingException e) {
				logger.warn("google fail onActivityResult 2");
				try {
					// Shows the billing result's message and response code; if showing the toast
					// fails, the failure is logged and dropped.
					Toast.makeText(activity, e.getResult().getMessage() + "(" + e.getResult().getResponse() + ")", Toast.LENGTH_LONG).show();
				} catch (Exception e2) {
					logger.error("Exception", e2);
				}
			}
		} else {
			logger.warn("google code fail");
		}
	}

	/**
	 * Static, so every instance shares it; it holds the parameters of the most recent pay call,
	 * which the listeners and handlePayOrder read.
	 */
	private static PayParams payParams;

	public void pay(final Activity activity, final PayParams params) {
		// Stored before the order request so the failure paths can report this product.
		payParams = params;
		this.activity = activity;
		AppUtils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// A blocking server call, so it runs on the executor thread.
				final JsonObject object = AccountServerApi.startOrder(AppUtils.getUnid(), params.getProductId(), 1, params.getDescription(), activity.getString(R.string.fendedex_sub_channel));
				logger.info("payorder:{}", object);
				// Only a response with code 1000 goes on to the purchase flow; anything else,
				// including a null response, is only logged on the UI thread.
				if(object != null && object.has("code") && object.get("code").getAsInt() == 1000) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
							 	handlePayOrder(object);
							} catch (Throwable e) {
								logger.warn("Exception", e);
							}
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logger.warn("pay error xxxxx");
						}
					});
				}
			}
		});
	}
	

	private void handlePayOrder(JsonObject object) {
		try {
			// A missing or malformed data object throws here and lands in the catch, which closes
			// the charge as failed.
			PayOrder orderData = PayOrder.fromJson(object.get("data").getAsJsonObject());
			// Keeps the server's order info under a key built from the order id.
			AppUtils.saveValue("GP_ORDER_LOG_" + orderData.orderId, orderData.orderInfo);
			logger.info("orderData:{}", orderData);
			billingHelper.endAsync();
			// Uses the activity from the latest pay call and passes the server order id as the
			// last argument; the result comes back through onActivityResult2.
			billingHelper.launchPurchaseFlow(activity, payParams.getProductId(), 10001, orderData.orderId);
		} catch (Exception e) { // 解析失败
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.finishCharge(activity, false, payParams.getProductId(), payParams.getDescription(), null);
				}
			});
			logger.warn("Exception", e);
		}
	}

	public void dispose() {
			billingHelper.dispose();
	}
}
