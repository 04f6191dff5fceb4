/*
 * Serializable; reports the like result together with the page URL.
 */
package com.fendedex.model;

import java.io.Serializable;

/**
 * 点赞主页回调
 */
public interface LikePageCallback extends Serializable {

	public void callback(boolean resultCode, String pageUrl);
}
