/*
 * Static bridge between the game and the UC SDK. Each call turns a JSONObject into SDKParams with
 * buildParams and passes it to UCGameSdk.defaultSdk() with the stored activity. setGameActivity
 * must come first, because initSDK and exit post work through that activity and CallbackReceiver
 * reaches it through getGameActivity. initSDK also creates the receiver, so it must run before
 * login, pay, submitRoleData, logout or exit. SDK exceptions are printed and never passed back to
 * the caller.
 */
package com.sydavex.jmsg;

import android.app.Activity;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UCGameSDK {
	static private SDKEventReceiver sReceiver = null;
	static private Activity sGameActivity = null;
	static private jmsg gameActivity = null;

	/**
	 * The cast throws ClassCastException unless the activity is a jmsg.
	 */
	public static void setGameActivity(Activity a) {
		sGameActivity = a;
		gameActivity = (jmsg)a;
	}

	/**
	 * Sets only the activity given to SDK calls. getGameActivity keeps returning whatever was set
	 * earlier, or null.
	 */
	public static void setGameActivity2(Activity a) {
		sGameActivity = a;
	}

	public static jmsg getGameActivity() {
		return gameActivity;
	}

	public static void initSDK(JSONObject js) {

		sReceiver = new CallbackReceiver();
		// 初始化回调加到receiver里
		UCGameSdk.defaultSdk().registerSDKEventReceiver(sReceiver);
		final SDKParams params = buildParams(js);
		// optString gives an empty string when "pullup" is absent.
		final String pullup = js.optString("pullup");

		// The SDK init call is posted to the activity's UI thread. initSDK returns before init has
		// run, and the result arrives later through CallbackReceiver.
		sGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (params != null) {
					GameParamInfo gpi = new GameParamInfo();
					// buildParams already turned JSON ints into Long, so these lookups use Long
					// defaults of 0. A missing "cpId" yields 0.
					gpi.setCpId(params.get("cpId", 0L)
							.intValue());
					gpi.setGameId(params.get("gameId", 0L)
							.intValue());
					gpi.setServerId(params.get("serverId", 0L)
							.intValue());
					gpi.setEnablePayHistory(params.get("enablePayHistory",
							false));
					gpi.setEnableUserChange(params.get("enableUserCharge",
							false));
					// Orientation defaults to 1L when the JSON has no "orientation" key.
					gpi.setOrientation(UCOrientation.valueOf(params.get(
							"orientation", 1L).intValue()));

					params.put("gameParams", gpi);
					// debugMode is forced to false, overriding any "debugMode" value copied from
					// the JSON.
					params.put("debugMode", false);
					params.put("pullup_info", pullup);

					try {
						UCGameSdk
								.defaultSdk()
								.initSdk(sGameActivity, params);
					} catch (AliLackActivityException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public static void login(JSONObject js) {
		// With null input, params is null and is passed to the SDK unchanged.
		SDKParams params = buildParams(js);
		try {
			UCGameSdk.defaultSdk().login(sGameActivity, params);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
	}

	public static void pay(JSONObject js) {
		final SDKParams params = buildParams(js);
		if (params != null) {
			try {
				UCGameSdk.defaultSdk().pay(sGameActivity, params);
			} catch (AliLackActivityException e) {
				e.printStackTrace();
			} catch (AliNotInitException e) {
				e.printStackTrace();
			}
		}
	}

	public static void submitRoleData(JSONObject js) {
		SDKParams params = buildParams(js);
		if (params != null) {
			// roleCTime is read as a string of digits with default "0" and stored back as a Long,
			// so "1500" becomes 1500L. A non-numeric string throws NumberFormatException.
			String roleCTime = params.get("roleCTime", "0");
			params.put("roleCTime", Long.parseLong(roleCTime));
			try {
				UCGameSdk.defaultSdk().submitRoleData(sGameActivity, params);
			} catch (AliNotInitException e) {
				e.printStackTrace();
			} catch (AliLackActivityException e) {
				e.printStackTrace();
			}
		}
	}

	public static void logout(JSONObject js) {
		SDKParams params = buildParams(js);
		try {
			UCGameSdk.defaultSdk().logout(sGameActivity, params);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
	}
	
	public static void exit(JSONObject js) {
		final SDKParams params = buildParams(js);
		// The SDK exit call runs on the UI thread. The outcome comes back as event 15 or 16 in
		// CallbackReceiver.
		sGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					UCGameSdk.defaultSdk().exit(sGameActivity, params);
				} catch (AliLackActivityException e) {
					e.printStackTrace();
				} catch (AliNotInitException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Copies the JSON entries into SDK params; Integer values become Long.
	private static SDKParams buildParams(JSONObject js) {
		// Null comes back only for null input. On a JSONException the entries copied so far are
		// still returned.
		SDKParams params = null;
		if (null != js) {
			params = new SDKParams();
			try {
				Iterator<String> iter = js.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					Object o = js.get(key);
					// Only Integer is widened, so 42 becomes 42L. Doubles, Booleans and Strings
					// are copied as they are.
					if (o instanceof Integer)
						o = ((Integer) o).longValue();
					params.put(key, o);
				}
				return params;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return params;
	}

}
