/*
 * Ignores every argument except appId.
 */
package net.youmi.android;

import android.util.Log;

/**
 * Stand-in for the ad SDK's AdManager, which can't be had: it logs the call and does nothing else.
 */
public class AdManager {

	public static void init(String appId, String appSecret, int interval, boolean testMode) {
		Log.i("AdManager", "init " + appId);
	}
}
