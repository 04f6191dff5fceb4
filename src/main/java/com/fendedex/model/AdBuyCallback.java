/*
 * Callback contract for ad purchase results and ad content show and dismiss events.
 */
package com.fendedex.model;

public interface AdBuyCallback {
	public void buyResultCallback(int result);

    public void onContentShow();

    public void onContentDismiss();
}
