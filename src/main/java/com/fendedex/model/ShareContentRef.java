/*
 * Pairs a share link with the game's result callback. callback logs the result and forwards it
 * only when a callback was given, so null is accepted. The whole object is Serializable, and so is
 * ShareResultCallback, but serializing it also needs the callback's implementation to be
 * serializable.
 */
package com.fendedex.model;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分享内容
 */
public class ShareContentRef implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(ShareContentRef.class);
	private String content;
	private ShareResultCallback resultCallback;

	/**
	 * 构造函数
	 * @param content 分享的链接
	 * @param resultCallback 分享回调
	 */
	public ShareContentRef(String content, ShareResultCallback resultCallback) {
		this.content = content;
		this.resultCallback = resultCallback;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Called once the share's outcome is known; with a null resultCallback only the log line is
	 * written.
	 */
	public void callback(boolean result) {
		logger.info("share callback:{}", result);
		if (resultCallback != null) {
			resultCallback.callback(result);
		}
	}

	public ShareResultCallback getCallback() {
		return resultCallback;
	}

	/**
	 * 分享回调
	 */
	public interface ShareResultCallback extends Serializable {

		public void callback(boolean resultCode);
	}
}
