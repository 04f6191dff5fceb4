/*
 * Holds an app invite's link URL and preview image URL together with an optional result listener,
 * and passes the invite outcome on to it. callback always logs the result and forwards it only
 * when a listener was given, so a null listener is allowed. The nested listener interface extends
 * Serializable so the whole object can be serialized.
 */
package com.fendedex.model;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用邀请
 */
public class AppInviteRef implements Serializable {
	private static final long serialVersionUID = -50121029388630432L;

	private static final Logger logger = LoggerFactory.getLogger(AppInviteRef.class);
	private String appLinkUrl;
	private String previewImageUrl;
	/**
	 * May be null. It is serialized along with this object, while the static logger is not.
	 */
	private AppInviteResultCallback resultCallback;
	
	/**
	 * 构造函数
	 * @param appLinkUrl 邀请链接
	 * @param previewImageUrl 预览图片
	 * @param resultCallback 邀请回调
	 */
	public AppInviteRef(String appLinkUrl,String previewImageUrl,AppInviteResultCallback resultCallback){
		this.appLinkUrl = appLinkUrl;
		this.previewImageUrl = previewImageUrl;
		this.resultCallback = resultCallback;
	}

	/**
	 * 返回邀请连接
	 * @return
	 */
	public String getAppLinkUrl(){
		return appLinkUrl;
	}

	/**
	 * 返回邀请预览图片
	 * @return
	 */
	public String getPreviewImageUrl(){
		return previewImageUrl;
	}

	/**
	 * 执行回调
	 * @param result
	 */
	public void callback(boolean result){
		logger.info("invate callback:{}",result);
		if (resultCallback != null){
			logger.info("callback call execute");
			resultCallback.callback(result);
		}
	}

	/**
	 * 返回回调
	 * @return
	 */
	public AppInviteResultCallback getCallback(){
		return resultCallback;
	}

	/**
	 * 应用邀请回调
	 */
	public interface AppInviteResultCallback extends Serializable{

		public void callback(boolean resultCode);
	}
}
