/*
 * Ignores context, secret and test-mode arguments.
 */
package net.youmi.android.appoffers;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's offer wall, which can't be had: it logs each call and does nothing
 * else.
 */
public class AppOffersManager {

	public static void init(Context context, String appId, String appSecret, boolean testMode) {
		Log.i("AppOffersManager", "init " + appId);
	}

	public static void showAppOffers(Context context) {
		Log.i("AppOffersManager", "showAppOffers");
	}
}
