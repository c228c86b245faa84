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

	public static void setGameActivity(Activity a) {
		sGameActivity = a;
		gameActivity = (jmsg)a;
	}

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
		final String pullup = js.optString("pullup");

		sGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (params != null) {
					GameParamInfo gpi = new GameParamInfo();
					gpi.setCpId(params.get("cpId", Long.valueOf(0))
							.intValue());
					gpi.setGameId(params.get("gameId", Long.valueOf(0))
							.intValue());
					gpi.setServerId(params.get("serverId", Long.valueOf(0))
							.intValue());
					gpi.setEnablePayHistory(params.get("enablePayHistory",
							Boolean.valueOf(false)).booleanValue());
					gpi.setEnableUserChange(params.get("enableUserCharge",
							Boolean.valueOf(false)).booleanValue());
					gpi.setOrientation(UCOrientation.valueOf(params.get(
							"orientation", Long.valueOf(1)).intValue()));

					params.put("gameParams", gpi);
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
		} catch (final AliLackActivityException e) {
			e.printStackTrace();
		} catch (final AliNotInitException e) {
			e.printStackTrace();
		}
	}
	
	public static void exit(JSONObject js) {
		final SDKParams params = buildParams(js);
		sGameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					UCGameSdk.defaultSdk().exit(sGameActivity, params);
				} catch (final AliLackActivityException e) {
					e.printStackTrace();
				} catch (final AliNotInitException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Copies the JSON entries into SDK params; Integer values become Long.
	private static SDKParams buildParams(JSONObject js) {
		SDKParams params = null;
		if (null != js) {
			params = new SDKParams();
			try {
				Iterator<String> iter = js.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					Object o = js.get(key);
					if (o instanceof Integer)
						o = Long.valueOf(((Integer) o).intValue());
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
