/*
 * Each test serves the same small body on a free loopback port and gives the installed app the
 * single key APP_KEY. Through setPackageArchiveInfo, each test decides which signers the package
 * manager reports for the downloaded file. downloadSignedBy then asks jmsg, through Script, to
 * fetch that URL. Because the download finishes on a background thread, the tests poll with
 * Script.await and assert again afterwards, since await returns quietly on timeout.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * The update is served on this machine. Android's part is given here: storage is mounted, the app is signed
 * with one key, and the downloaded archive's package info is what each test says.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAPKTest {
	/**
	 * This is the app's only signing key; an archive whose signers match it is expected to be
	 * installed.
	 */
	private static final Signature APP_KEY = new Signature("0a0b0c");
	/**
	 * The log text counted under the tag "UC" each time an archive is rejected.
	 */
	private static final String MISMATCH = "update package signature mismatch";

	private HttpServer server;
	private jmsg activity;
	private ShadowPackageManager packages;
	private File apk;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick any free port. The body's content never matters, because the
		// signers come from setPackageArchiveInfo, not from the file.
		server = Script.serve(0, "/jmsg.apk", () -> "archive".getBytes());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(jmsg.class).setup().get();
		packages = shadowOf(activity.getPackageManager());
		// This sets the installed app's signatures, the set that jmsg compares the archive's
		// signers against.
		packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {APP_KEY};
		// The tests expect the download to be written here, under the external storage root.
		apk = new File(Environment.getExternalStorageDirectory(), "myupdate/jmsg.apk");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void downloadSignedBy(Signature... signers) throws Exception {
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = signers;
		// The archive info is registered for the exact path before the call, so whatever jmsg
		// reads for that file has these signers. Passing no signers gives an empty array, which
		// stands for an unsigned archive.
		packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		Script.call("downloadAPK", "{\"pack\":\"http://localhost:" + server.getAddress().getPort() + "/jmsg.apk\"}");
	}

	@Test
	public void anArchiveSignedLikeTheAppIsInstalled() throws Exception {
		downloadSignedBy(APP_KEY);
		// This waits up to ten seconds for the background download to end the process, the last
		// step expected on success.
		Script.await(() -> ShadowProcess.wasKilled(Process.myPid()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk, install.getDataString());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// The file from this download is installed again without the server.
		server.stop(0);
		downloadSignedBy(APP_KEY);
		// There is no await here: the test expects the install to start before the call returns,
		// with no download.
		assertEquals("file://" + apk, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void anArchiveSignedOtherwiseOrUnsignedIsDeleted() throws Exception {
		downloadSignedBy(new Signature("0d0e0f"));
		// The mismatch count rises by one per rejected archive: 1 after the foreign key, then 2
		// after the unsigned one.
		Script.await(() -> Script.logged("UC", MISMATCH) == 1);
		assertFalse(apk.exists());
		downloadSignedBy();
		Script.await(() -> Script.logged("UC", MISMATCH) == 2);
		assertEquals(2, Script.logged("UC", MISMATCH));
		assertFalse(apk.exists());
		// Neither rejected archive may start an install or end the process.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
