/*
 * Each test first calls sdkInit and then drives one SDK call through Script. It checks what jmsg
 * sends back to the script or logs. Everything the SDK reports arrives synchronously during the
 * call, so no waiting is needed.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.param.SDKParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCGameSDKTest {
	private jmsg activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(jmsg.class).setup().get();
	}

	@Test
	public void sdkInitAnswersCbInit() throws Exception {
		Script.call("sdkInit", "{}");
		// The init answer carries no payload and is logged as "null", so the whole message is
		// matched.
		assertTrue(Script.sent().contains("cbInit null"));
	}

	@Test
	public void loginAnswersTheSessionId() throws Exception {
		Script.call("sdkInit", "{}");
		Script.call("login", "{}");
		JSONObject answer = Script.last("cbLogin");
		assertEquals("1", answer.getString("status"));
		// The session id is new on every login, so the test only checks that one was passed on.
		assertFalse(answer.getString("sid").isEmpty());
	}

	@Test
	public void logoutSucceedsAfterLoginOnly() throws Exception {
		Script.call("sdkInit", "{}");
		Script.call("login", "{}");
		Script.call("logout", "{}");
		// The logout answer also goes to cbLogin, with status 1 while a login is held.
		assertEquals("{\"status\":\"1\"}", Script.last("cbLogin").toString());
		Script.call("logout", "{}");
		// A second logout, with no login held, answers status 2.
		assertEquals("{\"status\":\"2\"}", Script.last("cbLogin").toString());
	}

	@Test
	public void payAnswersPaySuccessWhenThePayScreenIsLeft() throws Exception {
		Script.call("sdkInit", "{}");
		Script.call("pay", "{\"amount\":\"6.00\",\"cpOrderId\":\"order-1\",\"sign\":\"s\"}");
		// The test expects status 1 even though the pay screen was left unpaid.
		assertEquals("{\"status\":\"1\"}", Script.last("paySuccess").toString());
		// The order id and amount must appear in the log as this exact JSON pair.
		assertTrue(Script.logged("UC", "\"orderId\":\"order-1\",\"orderAmount\":\"6.00\"") > 0);
	}

	@Test
	public void setRoleDataHandsTheLevelAsANumberAndTheTimeAsALong() throws Exception {
		Script.call("sdkInit", "{}");
		Script.call("setRoleData", "{\"roleId\":\"9\",\"roleName\":\"hero\",\"roleLevel\":\"12\","
				+ "\"roleCTime\":\"1700000000\",\"zoneId\":\"1\",\"zoneName\":\"S1\"}");
		SDKParams role = UCGameSdk.defaultSdk().getRoleData();
		// The string "12" must arrive as a Long; a missing key returns the null default and fails
		// the comparison.
		assertEquals(Long.valueOf(12), role.get("roleLevel", null));
		assertEquals(Long.valueOf(1700000000L), role.get("roleCTime", null));
		assertEquals("hero", role.get("roleName", null));
	}

	@Test
	public void willExitEndsTheAppWhenTheDialogIsConfirmed() throws Exception {
		Script.call("sdkInit", "{}");
		// Confirming the exit dialog must end the process, so the call returns false.
		assertFalse(Script.call("willExit", "{}"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginBeforeSdkInitSendsNothing() throws Exception {
		// Before sdkInit no game activity is set.
		UCGameSDK.setGameActivity2(null);
		// Without an activity, the call must neither throw nor end the process, and it must send
		// no cbLogin.
		assertTrue(Script.call("login", "{}"));
		assertNull(Script.last("cbLogin"));
	}
}
