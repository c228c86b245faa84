/*
 * A call goes in through AndroidNDKHelper.ReceiveScriptCall. Answers come back as log lines under
 * the tag AndroidJSBHelper, which sent, last and logged read from Robolectric's log. That log
 * keeps building up within a test, so last takes the latest match. While a call runs, a security
 * manager turns the process's exit into a ProcessEnded exception, which call reports as false.
 */
package com.sydavex.jmsg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** The game's script side, for the start and the tests: calls jmsg as the engine does and reads its answers. */
final class Script {

	/** Thrown instead of ending the JVM when a call ends the process. */
	static class ProcessEnded extends SecurityException {
	}

	/**
	 * checkPermission allows everything, so that only exits are stopped and the later
	 * setSecurityManager(null) still works.
	 */
	private static final SecurityManager NO_EXIT = new SecurityManager() {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new ProcessEnded();
		}
	};

	/** Hands one call to jmsg through the EasyNDK bridge and runs the main looper; false when the call ended the process. */
	static boolean call(String method, String json) throws JSONException {
		// The manager is installed only for the length of one call; elsewhere, such as the exit in
		// Start.main, System.exit still ends the JVM.
		System.setSecurityManager(NO_EXIT);
		try {
			AndroidNDKHelper.ReceiveScriptCall(method, new JSONObject(json));
			// Idling runs what the call posted to the main thread, so answers posted there are
			// logged before this returns.
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		} catch (ProcessEnded e) {
			return false;
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** Every message sent to the script so far, as "callback payload". */
	static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidJSBHelper")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The payload of the last message sent under the callback, or null when none was. */
	static JSONObject last(String callback) throws JSONException {
		JSONObject payload = null;
		for (String message : sent()) {
			// The trailing space keeps the names apart: last("cbPlay") does not match a "cbPlayMp4
			// ..." message. A later match overwrites an earlier one.
			if (message.startsWith(callback + " ")) {
				// A payload of null, as in "cbInit null", is not a JSON object and makes this
				// throw, so such messages are checked through sent instead.
				payload = new JSONObject(message.substring(callback.length() + 1));
			}
		}
		return payload;
	}

	/** Serves one path on this machine (port 0: any free one) with the body that answer gives at each request. */
	static HttpServer serve(int port, String path, Supplier<byte[]> answer) throws IOException {
		// The server binds to the loopback address only; a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, exchange -> {
			byte[] body = answer.get();
			// The length is known in advance, so it is sent as the fixed content length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Waits up to ten seconds for what a background thread of jmsg does. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// The condition is checked at most 100 times, 100 ms apart, so about ten seconds. On
		// timeout this simply returns, so callers assert the condition again afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/** How many of the tag's log messages hold the text. */
	static int logged(String tag, String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// A message counts if it contains the text anywhere, not only if it equals it.
			count += item.msg.contains(text) ? 1 : 0;
		}
		return count;
	}
}
