// Stand-in for UMeng game analytics: it sends nothing and logs what it is told under the tag UMGameAgent.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
	private static final String TAG = "UMGameAgent";

	public static void setDebugMode(boolean debug) {
		Log.d(TAG, "debug mode " + debug);
	}

	public static void init(Context context) {
		Log.d(TAG, "init");
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume");
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause");
	}

	public static void setPlayerLevel(String level) {
		Log.d(TAG, "player level " + level);
	}
}
