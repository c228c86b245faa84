/*
 * Receives UC game SDK events and hands each outcome to the game activity that UCGameSDK holds.
 * Each handler is bound by its @Subscribe event number and reaches that activity through
 * UCGameSDK.getGameActivity(). Only UCGameSDK.setGameActivity sets that activity, so it must run
 * before any event arrives. The receiver registers itself with the default SDK when constructed
 * and unregisters in finalize.
 */
package com.sydavex.jmsg;

import android.util.Log;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.open.OrderInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackReceiver
		extends SDKEventReceiver {

	public CallbackReceiver() {
		UCGameSdk.defaultSdk().registerSDKEventReceiver(this);
	}

	@Subscribe(event = 1)
	private void onInitSucc() {
		Log.d("UC", "Init Succ....");
		// Once the SDK reports a finished init, the activity is told so it can go on to login.
		UCGameSDK.getGameActivity().initSucc();
	}

	@Subscribe(event = 2)
	private void onInitFailed(String data) {
		Log.d("UC", "Init Failed....");
	}

	@Subscribe(event = 4)
	private void onLoginSucc(String sid) {
		UCGameSDK.getGameActivity().loginSucc(sid);
	}

	@Subscribe(event = 5)
	private void onLoginFailed(String desc) {
		UCGameSDK.getGameActivity().loginFailed(desc);
	}

	@Subscribe(event = 13)
	private void onLogoutSucc() {
		UCGameSDK.getGameActivity().logoutSucc();
	}

	@Subscribe(event = 14)
	private void onLogoutFailed() {
		UCGameSDK.getGameActivity().logoutFailed();
	}

	@Subscribe(event = 15)
	private void onExit(String desc) {
		Log.d("UC", "退出....");
		// The activity's own exit runs with a null argument once the SDK confirms the exit.
		UCGameSDK.getGameActivity().exit(null);
	}

	@Subscribe(event = 16)
	private void onExitCanceled(String desc) {
		Log.d("UC", "取消退出....");
	}

	@Subscribe(event = 7)
	private void onCreateOrderSucc(OrderInfo info) {

	}

	@Subscribe(event = 8)
	private void onPayUserExit(OrderInfo info) {
		JSONObject jo = dumpOrderInfo(info);
		if (null != jo) {
			Log.d("UC", "支付返回：" + jo.toString());
		} else
			Log.d("UC", "支付返回：NULL");

		// Runs whether or not order details came back, so the activity leaves the payment flow in
		// every case.
		UCGameSDK.getGameActivity().exitFromPay();
	}

	/**
	 * Returns null for a null order or when a JSONException stops the build, so callers must check
	 * for null.
	 */
	private JSONObject dumpOrderInfo(OrderInfo info) {
		if (null != info) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("orderId", info.getOrderId());
				jo.put("orderAmount", info.getOrderAmount());
				jo.put("payWay", info.getPayWay());
				jo.put("payWayName", info.getPayWayName());
				return jo;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void finalize() {
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(this);
	}

}
