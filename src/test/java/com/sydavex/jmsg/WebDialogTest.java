/*
 * Before each test, showUrl opens a dialog holding a WebView. The tests then call that WebView's
 * client directly, with shouldOverrideUrlLoading, to act as a navigation. The pay-notify URL leads
 * jmsg to ask the local server on port 8080 in the background; its answer, payAnswer, decides
 * whether paySuccess is sent.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game's pay server is served on this machine; src/test/resources/hosts points its name here. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
	/**
	 * The host name must match the one showUrl loads, so both resolve to the local server.
	 */
	private static final String PAY_NOTIFY = "http://game-server.example:8080/sgyxPay/api/iapwebPayNotify.do";

	/**
	 * volatile because the server's thread reads it while the test thread sets it; "FAIL" is the
	 * answer unless a test sets another.
	 */
	private volatile String payAnswer = "FAIL";
	private HttpServer server;
	private jmsg activity;
	private Dialog dialog;
	private WebView webView;

	@Before
	public void showUrl() throws Exception {
		// The port is fixed at 8080 because the URLs name it.
		server = Script.serve(8080, "/sgyxPay/api/iapwebPayNotify.do", () -> payAnswer.getBytes());
		activity = Robolectric.buildActivity(jmsg.class).setup().get();
		Script.call("showUrl", "{\"url\":\"http://game-server.example:8080/pay?order=1\"}");
		// The dialog shown last is the one showUrl opened.
		dialog = ShadowDialog.getLatestDialog();
		webView = find(dialog.getWindow().getDecorView(), WebView.class);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private boolean navigate(String url) {
		// true means the client handled the URL itself and the WebView does not load it.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * The search is depth-first in child order and returns the first view of the type, or null
	 * when none is found.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void showUrlLoadsTheUrlWithATimeStampUntilClosed() {
		assertTrue(dialog.isShowing());
		String loaded = shadowOf(webView).getLastLoadedUrl();
		// The URL must gain a time parameter of exactly fourteen digits after its own query.
		assertTrue(loaded, loaded.matches("http://game-server\\.example:8080/pay\\?order=1&time=\\d{14}"));
		// The first ImageView in the dialog works as its close button.
		find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aLinkThatIsNotHttpOpensOutside() {
		// A scheme other than http is handled by the client, which returns true and starts a VIEW
		// intent for it.
		assertTrue(navigate("alipays://platformapi/startapp?id=1"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("alipays://platformapi/startapp?id=1", started.getDataString());
	}

	@Test
	public void aPaidNotifySendsPaySuccess() throws Exception {
		payAnswer = "SUCCESS";
		// The notify URL is not overridden, yet the dialog must close at once; the paid answer
		// comes later from the background request.
		assertFalse(navigate(PAY_NOTIFY + "?orderId=1"));
		assertFalse(dialog.isShowing());
		Script.await(() -> Script.sent().contains("paySuccess {\"status\":\"2\"}"));
		assertTrue(Script.sent().contains("paySuccess {\"status\":\"2\"}"));
	}

	@Test
	public void anUnpaidNotifySendsNothing() throws Exception {
		navigate(PAY_NOTIFY + "?orderId=1");
		// The server's answer is logged under YIJIE_IPAY; one "FAIL" line marks the request as
		// done.
		Script.await(() -> Script.logged("YIJIE_IPAY", "result = FAIL") == 1);
		assertEquals(1, Script.logged("YIJIE_IPAY", "result = FAIL"));
		assertNull(Script.last("paySuccess"));
	}

	@Test
	public void theCancelUrlOnlyCloses() throws Exception {
		payAnswer = "SUCCESS";
		navigate("http://game-server.example:8080/sgyxPay/api/iapwebCancelNotify.do?orderId=1");
		assertFalse(dialog.isShowing());
		// Nothing signals the end here, so a fixed half second gives any background answer time to
		// arrive before the test checks that none was sent.
		Thread.sleep(500);
		assertTrue(Script.sent().isEmpty());
	}
}
