/*
 * Drives the camera plugin through CordovaHost: each test sends actions with execute and then uses
 * launched to create the StreamActivity the plugin asked to start, since Robolectric only records
 * started intents. The static StreamActivity.isStreamActive flag is reset before and after each
 * test. tearDown also destroys the plugin, resets the RxJava hooks and stops any HTTP server, so
 * no stream state leaks between tests.
 */
package com.belsaria.camera;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.belsaria.camera.activities.StreamActivity;
import com.sun.net.httpserver.HttpServer;

import eu.divus.optimav3.CordovaHost;
import eu.divus.optimav3.R;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static eu.divus.optimav3.CordovaHost.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {

	private CordovaHost host;
	private CameraPlugin plugin;
	/**
	 * Only the JPEG test creates this server, which is why tearDown checks it for null.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// The flag is static and outlives any activity. A leftover true would make the next open
		// be refused, as secondOpenWhileAStreamRunsIsRefused shows.
		StreamActivity.isStreamActive = false;
		host = new CordovaHost();
		plugin = host.plugin("CameraPlugin");
	}

	@After
	public void tearDown() {
		plugin.onDestroy();
		StreamActivity.isStreamActive = false;
		RxJavaPlugins.reset();
		if (server != null) server.stop(0);
	}

	private CordovaHost.Callback execute(String action, Object... args) throws Exception {
		return CordovaHost.execute(plugin, action, args);
	}

	/** Starts the activity that the plugin launched, as Android would. */
	private ActivityController<StreamActivity> launched() {
		// getNextStartedActivity removes the intent it returns, so each call of launched consumes
		// one start. Null means the plugin started nothing.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(StreamActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume with the plugin's own intent, so the activity reads
		// the same extras the plugin wrote.
		return Robolectric.buildActivity(StreamActivity.class, intent).setup();
	}

	@Test
	public void cordovaMakesThePluginFromConfig() {
		assertNotNull(plugin);
	}

	@Test
	public void openJpegStreamShowsAFrameAfterAFailedRequest() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// Counts requests, so that only the first one fails.
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/snapshot.jpg", exchange -> {
			if (requests.getAndIncrement() == 0) {
				// The first request gets a 500 with no body (-1 means no response body). A frame
				// therefore appears only if the activity tries again.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, jpeg.size());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(jpeg.toByteArray());
			}
		});
		server.start();

		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/snapshot.jpg";
		// The second argument is the JPEG flag, which reaches the intent as the isJpeg extra, as
		// escapedPathArrivesDecoded checks.
		CordovaHost.Callback callback = execute("open", url, true);
		StreamActivity activity = launched().get();

		// The answer arrives from another thread, so it is awaited rather than read at once.
		assertTrue(CordovaHost.await(callback::answered));
		assertCode(0, callback);
		ImageView frame = activity.findViewById(R.id.jpeg_stream);
		// The drawable becomes a bitmap only after a successful fetch, which here is the second
		// request.
		assertTrue(CordovaHost.await(() -> frame.getDrawable() instanceof BitmapDrawable));
		assertEquals(View.VISIBLE, frame.getVisibility());
	}

	@Test
	public void openRtspStreamPlaysThroughVlc() throws Exception {
		CordovaHost.Callback callback = execute("open", "rtsp%3A%2F%2Fcamera%2Flive", false);
		StreamActivity activity = launched().get();

		assertCode(0, callback);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vlc_surface).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.jpeg_stream).getVisibility());
	}

	@Test
	public void openWithEmptyPathAnswersErrorOnceTheActivityFails() throws Exception {
		CordovaHost.Callback callback = execute("open", "", true);
		// No answer comes before the activity runs. The failure is reported only once the launched
		// activity has handled the empty path.
		assertTrue(callback.results.isEmpty());

		launched();

		assertCode(-1, callback);
	}

	@Test
	public void secondOpenWhileAStreamRunsIsRefused() throws Exception {
		// No activity is launched here, so the refusal of the second open depends only on what the
		// first open set.
		execute("open", "rtsp://camera/live", false);
		CordovaHost.Callback second = execute("open", "rtsp://camera/other", false);

		assertCode(-1, second);
	}

	@Test
	public void closeFinishesTheRunningStream() throws Exception {
		execute("open", "rtsp://camera/live", false);
		StreamActivity activity = launched().get();

		CordovaHost.Callback callback = execute("close");

		assertCode(0, callback);
		// isFinishing shows that close finished the running activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeWithoutStreamAnswersError() throws Exception {
		assertCode(-1, execute("close"));
	}

	@Test
	public void escapedPathArrivesDecoded() throws Exception {
		// The path is decoded exactly once: the %253A at the end arrives as %3A, not as a colon.
		execute("open", "rtsp%3A%2F%2Fuser%40camera%3A554%2Flive%3Fa%3D1%26b%3D%253A", false);

		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("rtsp://user@camera:554/live?a=1&b=%3A", intent.getStringExtra("path"));
		assertEquals(false, intent.getBooleanExtra("isJpeg", true));
	}
}
