/*
 * Shows a non-cancelable progress dialog that fetches the app's expansion data: each show() checks
 * the network type, asks before using mobile data, then starts an ObbDownloader and falls back to
 * a plain HTTP download of the configured URL when the expansion download ends in a state it does
 * not handle. The HTTP path runs on the shared executor through downloadRunnable, with a
 * DownloadTask as its listener. That listener posts progress to the UI, saves the ETag and a
 * size/mtime record, and retries on error. Every outcome goes through deliverResult, which reports
 * to AppUtils' download receiver and closes this dialog and its prompts.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadDailog extends Dialog {
	final static Logger logger = LoggerFactory.getLogger(DownloadDailog.class);
	Activity activity;
	/**
	 * Time of the last back press that did not open the exit prompt, used to detect a second press
	 * within one second.
	 */
	private long lastBackTime = 0;
	/**
	 * Bound to the looper of the thread that constructed the dialog; all UI updates and results
	 * are posted through it.
	 */
	Handler handler;
	private ProgressBar progressBar;
	private ConnectDialog exitDialog;
	private ConnectDialog mobileDialog;
	private ConnectDialog noNetworkDialog;
	private ConnectDialog retryDialog;
	private InventoryConfig config;
	private ObbDownloader obbDownloader;
	/**
	 * The last runnable built by startHttpDownload; automatic retries and the retry prompt
	 * re-execute it, and each run creates a new DownloadTask.
	 */
	private Runnable downloadRunnable;
	/**
	 * Replaced on every run of downloadRunnable; the back-key handler flags the current one as
	 * cancelled.
	 */
	private DownloadTask downloadTask;
	// Counts failures across the fresh task that each retry runs.
	private AtomicInteger retryCount = new AtomicInteger(0);
	// Placeholder salt for the license obfuscator; supply the real value.
	private static final byte[] KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Listener for a single HttpUtils.download run. Once cancelled is set, all three callbacks
	 * return at once, so a transfer the user abandoned no longer touches the UI or triggers
	 * retries.
	 */
	private class DownloadTask implements DownloadListener {
		private String dirPath;
		private String fileName;
		private long totalSize;
		private HttpDownloadCallback callback;
		/**
		 * Starting at 100 means the first report, even 0% with status 0 and not complete, differs
		 * from the stored state and is shown.
		 */
		int lastProgress = 100;
		int lastStatus = 0;
		boolean complete = false;
		private boolean cancelled = false;

		public DownloadTask(String dirPath, String fileName, long totalSize, HttpDownloadCallback callback) {
			this.dirPath = dirPath;
			this.fileName = fileName;
			this.totalSize = totalSize;
			this.callback = callback;
		}

		@Override
		public void onProgress(final long downloaded, final long length, final int status, final boolean complete) {
			if (cancelled) {
				return;
			}
			long totalLength = length;
			if (totalLength <= 0) {
				totalLength = totalSize;
			}
			int progress = 0;
			if (totalLength > 0) {
				// For example, 25 of 200 bytes gives 2500 / 200 = 12. The configured total is used
				// when the reported length is unknown, and the result is capped at 100; with no
				// usable total the percentage stays 0.
				progress = (int) (100 * downloaded / totalLength);
				if (progress > 100) {
					progress = 100;
				}
			}

			// Skip UI updates when nothing changed since the last report
			if (this.complete == complete && lastProgress == progress && status == lastStatus) {
				return;
			}
			lastProgress = progress;
			this.complete = complete;
			lastStatus = status;
			// A final copy is needed so the posted Runnable can capture the chosen total.
			final long maxLength = totalLength;
			handler.post(new Runnable() {
				@Override
				public void run() {
					TextView statusText = ViewFinder.findView(DownloadDailog.this, R.id.http_status_text);
					// The Runnable reads lastStatus and lastProgress when it runs, not when it was
					// posted, so it shows the newest report. Status values outside 0–3 leave the
					// text unchanged.
					switch (lastStatus) {
						case 0:
							statusText.setText(R.string.http_status_none);
							break;
						case 1:
							statusText.setText(R.string.http_status_connect);
							break;
						case 2:
							statusText.setText(StoragePaths.formatProgress(downloaded, maxLength));
							progressBar.setProgress(lastProgress);
							break;
						case 3:
							statusText.setText(R.string.http_status_write);
							break;
					}
					// The file's length and mtime are stored under "ds_res_" + fileName so that
					// isDownloadedFileValid can later accept this file even if its length differs
					// from the configured size.
					if (complete) {
						File zipFile = new File(dirPath, fileName);
						Gson gson = new Gson();
						JsonObject header = new JsonObject();
						header.addProperty("size", zipFile.length());
						header.addProperty("last_modified", zipFile.lastModified());
						AppUtils.saveValue("ds_res_" + fileName, gson.toJson(header));
						callback.call(true, zipFile.getPath());
					}
				}
			});
		}

		@Override
		public void onError(Exception e) {
			if (cancelled) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					TextView statusText = ViewFinder.findView(DownloadDailog.this, R.id.http_status_text);
					statusText.setText(R.string.http_status_error);
				}
			});
			// Every fourth failure asks the user; otherwise retry automatically
			if (retryCount.get() % 4 == 3) {
				retryCount.incrementAndGet();
				handler.post(new Runnable() {
					@Override
					public void run() {
						retryDialog.show();
					}
				});
			} else {
				try {
					// Blocks the thread that delivered onError for 1.5 s before the next attempt
					// is queued.
					Thread.sleep(1500l);
				} catch (InterruptedException e1) {
					logger.warn("Exception", e1);
				}
				logger.info("file size try again {}!", retryCount.get());
				retryCount.incrementAndGet();
				if (downloadRunnable != null) {
					AppUtils.getExecutor().execute(downloadRunnable);
				}
			}
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void onEtag(String etag) {
			if (cancelled) {
				return;
			}
			if (StringHelper.isNotEmpty(etag)) {
				Gson gson = new Gson();
				JsonObject header = new JsonObject();
				header.addProperty("etag", etag);
				AppUtils.saveValue("dl_res_" + fileName + ".dsdl", gson.toJson(header));
			}
		}

	}

	/**
	 * The layout depends on AppUtils.getIconFlag(), and progressBar is looked up only after the
	 * content view is set. config may be null, in which case download() reports failure.
	 */
	public DownloadDailog(Activity context) {
		super(context, R.style.dialogTheme);
		this.activity = context;
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		super.setContentView(AppUtils.getIconFlag() ? R.layout.dssdk_download : R.layout.sdk_download);
		progressBar = ViewFinder.findView(this, R.id.download_progress);
		config = AppUtils.getServerAppInfo();
		handler = new Handler();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for the back key keeps the dialog open. A first press only records the
		// time; a press within 1000 ms of it, for example at 0 and 700 ms, opens the exit prompt,
		// while presses at 0 and 1200 ms just restart the timer.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// A second back press within one second asks whether to leave the download
			if (System.currentTimeMillis() - lastBackTime < 1000) {
				if (exitDialog == null) {
					exitDialog = new ConnectDialog(getContext() != null ? getContext() : activity);
					exitDialog.setTitle(R.string.login_alt_title);
					exitDialog.setMessage(R.string.exit_download);
					// Exit ends the flow with a failure result. Continue re-runs the network
					// check, which starts a new download with a fresh task.
					exitDialog.setLeftButton(R.string.exit_lable, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							deliverResult(false, null);
						}
					});
					exitDialog.setRightButton(R.string.continue_download_lable, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkNetworkAndDownload();
						}
					});
				}
				if (!exitDialog.isShowing()) {
					if (downloadTask != null) {
						// The task is flagged before the prompt appears so that the paused
						// transfer cannot post progress, completion or retries behind it.
						downloadTask.cancelled = true;
					}
					exitDialog.show();
				}
			} else {
				lastBackTime = System.currentTimeMillis();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void show() {
		super.show();
		View view = getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.8f;
		getWindow().setAttributes(lp);
		checkNetworkAndDownload();
	}

	private void checkNetworkAndDownload() {
		int networkType = AppUtils.getNetworkType(this.activity);
		// Type 2 downloads at once. Type 1 first asks for confirmation before using mobile data,
		// and any other value shows the no-network prompt. Each prompt is built once and reused.
		switch (networkType) {
			case 1:
				if (mobileDialog == null) {
					Context context = getContext() != null ? getContext() : activity;
					mobileDialog = new ConnectDialog(context);
					mobileDialog.setTitle(R.string.login_alt_title);
					mobileDialog.setMessage(R.string.phone_network_status_mobile_msg);
					mobileDialog.setLeftButton(android.R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							deliverResult(false, null);
						}
					});
					mobileDialog.setRightButton(R.string.enter_label, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							download();
						}
					});
				}
				if (!mobileDialog.isShowing()) {
					mobileDialog.show();
				}
				break;
			case 2:
				download();
				break;
			default:
				if (noNetworkDialog == null) {
					Context context = getContext() != null ? getContext() : activity;
					noNetworkDialog = new ConnectDialog(context);
					noNetworkDialog.setTitle(R.string.login_alt_title);
					noNetworkDialog.setMessage(R.string.phone_network_status_none_msg);
					noNetworkDialog.setLeftButton(android.R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							deliverResult(false, null);
						}
					});
					noNetworkDialog.setRightButton(R.string.retry_lable, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logger.info("file size networkType:{}", AppUtils.getNetworkType(v.getContext()));
							// Any positive type, mobile included, goes straight to download() here
							// without the mobile confirmation; otherwise the prompt is shown
							// again.
							if (AppUtils.getNetworkType(v.getContext()) > 0) {
								download();
							} else {
								noNetworkDialog.show();
							}
						}
					});
				}
				if (!noNetworkDialog.isShowing()) {
					noNetworkDialog.show();
				}
				break;
		}
	}

	/**
	 * Posting lets worker threads call this method. A missing receiver is skipped, but the dialog
	 * and any prompt still showing are closed either way. paths is null on the failure paths.
	 */
	final void deliverResult(final boolean success, final String[] paths) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (AppUtils.getRecDownloadCallback() != null) {
					AppUtils.getRecDownloadCallback().receive(success, paths);
				}
				DownloadDailog.this.cancel();
				if (exitDialog != null && exitDialog.isShowing()) {
					exitDialog.cancel();
				}
				if (mobileDialog != null && mobileDialog.isShowing()) {
					mobileDialog.cancel();
				}
				if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
					noNetworkDialog.cancel();
				}
				if (retryDialog != null && retryDialog.isShowing()) {
					retryDialog.cancel();
				}
			}
		});
	}

	final synchronized void startHttpDownload(final String url, final long size,
		final String dirPath, final String fileName,
		final HttpDownloadCallback callback) {
		// An already valid file completes synchronously on the calling thread, with no request and
		// no retry prompt.
		if (isDownloadedFileValid(dirPath, fileName, size)) {
			callback.call(true, new File(dirPath, fileName).getPath());
			return;
		}

		// The prompt is built only on the first call, so its Cancel button keeps the callback
		// passed that first time.
		if (retryDialog == null) {
			Context context = getContext() != null ? getContext() : activity;
			retryDialog = new ConnectDialog(context);
			retryDialog.setTitle(R.string.login_alt_title);
			retryDialog.setMessage(R.string.network_fail);
			retryDialog.setLeftButton(android.R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.call(false, null);
				}
			});
			retryDialog.setRightButton(R.string.retry_lable, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.getExecutor().execute(downloadRunnable);
				}
			});
		}
		downloadRunnable = new Runnable() {

			@Override
			public void run() {
				downloadTask = new DownloadTask(dirPath, fileName, size, callback);
				try {
					String eTag = null;
					// The key matches the one DownloadTask.onEtag writes, so a repeated download
					// of the same file name sends the stored ETag.
					String eTagKey = "dl_res_" + fileName + ".dsdl";
					String etagHeader = AppUtils.getValue(eTagKey, null);
					if (StringHelper.isNotEmpty(etagHeader)) {
						Gson gson = new Gson();
						JsonObject jsonHeader = gson.fromJson(etagHeader, JsonObject.class);
						String tag = jsonHeader.get("etag").getAsString();
						if (StringHelper.isNotEmpty(tag)) {
							eTag = tag;
						}
					}
					HttpUtils.download(url, dirPath, fileName, eTag, downloadTask);
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							retryDialog.show();
						}
					});
					logger.warn("Exception", e);
				}
			}
		};
		AppUtils.getExecutor().execute(downloadRunnable);
	}

	/**
	 * Accepts the file if its length equals the expected size, or if its length and mtime both
	 * match the record DownloadTask saved on completion. For example, expecting 1000 bytes, a
	 * 980-byte file is accepted only with a stored record of 980 bytes and the same mtime. Empty
	 * names and unreadable records give false.
	 */
	private boolean isDownloadedFileValid(String dirPath, String fileName, long size) {
		if (!StringHelper.isNotEmpty(fileName)) {
			logger.warn("file name is null");
			return false;
		}
		if (!StringHelper.isNotEmpty(dirPath)) {
			logger.warn("dir is null");
			return false;
		}
		File file = new File(dirPath, fileName);
		if (file.exists()) {
			if (size == file.length()) {
				return true;
			}
			try {
				String value = AppUtils.getValue("ds_res_" + fileName, null);
				if (StringHelper.isNotEmpty(value)) {
					Gson gson = new Gson();
					JsonObject jsonElement = gson.fromJson(value, JsonObject.class);
					if (jsonElement.get("size").getAsLong() == file.length() && file.lastModified() == jsonElement.get("last_modified").getAsLong()) {
						return true;
					}
				}
			} catch (Exception e) {
				logger.warn("Excpetion", e);
			}
		}
		return false;
	}

	public void download() {
		try {
			if (config == null) {
				deliverResult(false, null);
				return;
			}
			logger.info("download start obb download");
			String deviceId = Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			LicenseLoader loader = new LicenseLoader(this.activity, new KeyObfuscator(KEY, activity.getApplication().getPackageName(), deviceId));
			loader.load();
			logger.warn("google key:{}", config.googleKey);
			obbDownloader = new ObbDownloader(this.activity, loader, config.googleKey);
			obbDownloader.start(new ObbDownloadCallback() {

				@Override
				public void onStateChanged(int newState, int progress) {
					// The five states listed first fall through to a UI update. Connecting,
					// fetching the URL, idle, unknown and moving are ignored. The SD-card-full
					// state and every state not named here switch to the HTTP download.
					switch (newState) {
						case ObbDownloadState.STATE_COMPLETED:
						case ObbDownloadState.STATE_PAUSED_BY_REQUEST:
						case ObbDownloadState.STATE_PAUSED_ROAMING:
						case ObbDownloadState.STATE_PAUSED_SDCARD_UNAVAILABLE:
						case ObbDownloadState.STATE_DOWNLOADING:
							break;
						case ObbDownloadState.STATE_CONNECTING:
							return;
						case ObbDownloadState.STATE_FETCHING_URL:
							return;
						case ObbDownloadState.STATE_IDLE:
							return;
						case ObbDownloadState.STATE_UNKNOWN:
							return;
						case ObbDownloadState.STATE_MOVING:
							return;
						case ObbDownloadState.STATE_FAILED_SDCARD_FULL:
							tryHttpDownload();
							return;
						default:
							tryHttpDownload();
							return;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (progressBar == null) {
								return;
							}
							progressBar.setProgress(obbDownloader.getProgress());

							TextView statusText = ViewFinder.findView(DownloadDailog.this, R.id.http_status_text);
							String string = StoragePaths.formatProgress(obbDownloader.getDownloadedSize(), obbDownloader.getTotalSize());
							// An empty formatted string leaves the previous text in place, and the
							// loading label shows only while progress is non-zero.
							if (string.length() > 0) {
								statusText.setText(string);
							}
							statusText = ViewFinder.findView(DownloadDailog.this, R.id.obb_loading_text);
							if (statusText != null) {
								statusText.setVisibility(obbDownloader.getProgress() != 0 ? View.VISIBLE : View.GONE);
							}
						}
					});
					// Both the UI update and deliverResult go through the same handler, so the
					// final progress is drawn before the dialog closes.
					if (newState == ObbDownloadState.STATE_COMPLETED) {
						deliverResult(true, new String[] {
								StoragePaths.getObbPath(activity, BuildConfig.VERSION_CODE, true),
								StoragePaths.getObbPath(activity, BuildConfig.VERSION_CODE, false) });
					}
				}
			});
		} catch (Exception e) {
			// Any failure while the license loader or downloader is being set up also falls back
			// to HTTP.
			logger.warn("Exception", e);
			tryHttpDownload();
		}
	}

	final void tryHttpDownload() {
		// With no URL configured, the flow fails at once.
		if (config.downloadUrl != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					logger.info("download start http download");
					// The file name is a hash of the URL, so the same URL maps to the same file,
					// ETag key and size record. On failure the result array is a single null
					// element.
					startHttpDownload(config.downloadUrl, config.downloadSize,
							StoragePaths.getDownloadDir(activity),
							HashUtil.hash(config.downloadUrl.getBytes()), new HttpDownloadCallback() {

								@Override
								public void call(boolean success, String path) {
									deliverResult(success, new String[] { path });
								}
							});
				}
			});
		} else {
			deliverResult(false, null);
		}
	}
}
