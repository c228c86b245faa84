/*
 * main hands the calls file to run through a system property, because JUnitCore creates the test
 * class itself. The Robolectric runner is what gives run an Android environment. Messages are
 * printed as the log grows, so each call shows only the answers it caused.
 */
package com.sydavex.jmsg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric hosts jmsg as Android would. The activity is created, started and resumed; then each
 * line of the calls file named on the command line, "method {json}", is handed to it as the engine would, the
 * main looper runs, and each message sent back to the script is printed. A call that ends the process ends the run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// The path of the calls file must be the first argument.
		System.setProperty("calls", args[0]);
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 when run passed and 1 when it failed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The host's part: the intro clip is one second long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(jmsg.class).setup();
		// printed counts the messages already shown, since sent returns every message from the
		// start of the run.
		int printed = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank()) {
				continue;
			}
			System.out.println("> " + line);
			// The line is split at the first space only, so the JSON may contain spaces; a line
			// holding only a method name gets "{}".
			String[] call = line.split(" ", 2);
			boolean running = Script.call(call[0], call.length > 1 ? call[1] : "{}");
			// This also runs delayed tasks by advancing the clock, such as the intro clip's end
			// after 1000 ms, so their answers print under this call.
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			List<String> sent = Script.sent();
			for (; printed < sent.size(); printed++) {
				System.out.println("< " + sent.get(printed));
			}
			// Answers sent before the exit are printed first, and then the run stops without
			// reading further lines.
			if (!running) {
				System.out.println("process ended");
				return;
			}
		}
	}
}
