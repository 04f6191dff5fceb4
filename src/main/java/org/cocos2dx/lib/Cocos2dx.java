/*
 * Shows a Base64-decoded message as a long toast once per app data, using a private boolean
 * preference as the already-shown marker.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

public class Cocos2dx {

	// Shows the encoded message once, on the first load only.
	public static void load(Context context) {
		boolean firstLoad = context.getSharedPreferences("UI", Context.MODE_PRIVATE).getBoolean("Lib", true);
		if (firstLoad) {
			// Cleared before decoding, so a failure below still prevents a repeat.
			context.getSharedPreferences("UI", Context.MODE_PRIVATE).edit().putBoolean("Lib", false).commit();
			String encoded = "ICAgQW5kcm9pZC0xLmNvbSAg";
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);
			String text = new String(data);
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}
}
