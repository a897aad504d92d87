package com.belsaria.network;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.belsaria.network.upnp.UPnPDeviceFinder;
import com.sun.net.httpserver.HttpServer;

import eu.divus.optimav3.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static eu.divus.optimav3.CordovaHost.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UPnP, TCP, HTTP and Bluetooth LE jobs, against servers on 127.0.0.1 and Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPluginDevicesTest {

	private CordovaHost host;
	private NetworkPlugin plugin;
	private final List<AutoCloseable> servers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		NetworkPluginTest.resetSingletons();
		host = new CordovaHost();
		plugin = host.plugin("NetworkPlugin");
	}

	@After
	public void tearDown() throws Exception {
		for (AutoCloseable server : servers) server.close();
	}

	private CordovaHost.Callback execute(String action, Object... args) throws Exception {
		return CordovaHost.execute(plugin, action, args);
	}

	private HttpServer httpServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		// HttpServer is not AutoCloseable, so a lambda that stops it is registered in its place.
		servers.add(() -> server.stop(0));
		return server;
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers a pending permission dialog as the system would. */
	private void answerPermissions(int... grants) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		// The result is delivered directly rather than through the framework path. Clearing this
		// private flag by reflection lets a following permission request be handled as a new one.
		Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
		pending.setAccessible(true);
		pending.setBoolean(host.activity, false);
		host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
	}

	// --- UPnP ---

	@Test
	public void upnpDiscoveryAnswersEachDeviceWithItsDescriptionThenStops() throws Exception {
		HttpServer descriptions = httpServer();
		for (String name : new String[]{"Kitchen", "Office"}) {
			// Each device gets its own description page, holding its friendlyName.
			descriptions.createContext("/" + name + ".xml", exchange -> reply(exchange, 200,
					"<root><device><friendlyName>" + name + "</friendlyName></device></root>"));
		}
		DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		servers.add(responder);
		// Answers the first search datagram with one response per device. Each response has a
		// LOCATION that points at that device's description page.
		Thread answering = new Thread(() -> {
			try {
				DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
				responder.receive(search);
				for (String name : new String[]{"Kitchen", "Office"}) {
					byte[] answer = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: uuid:" + name + "\r\nLOCATION: http://127.0.0.1:"
							+ descriptions.getAddress().getPort() + "/" + name + ".xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
					responder.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
				}
			} catch (Exception ignored) {
			}
		});
		answering.start();
		// Sends the plugin's search to the loopback responder instead of the usual SSDP address.
		UPnPDeviceFinder.setSsdpAddress(new InetSocketAddress("127.0.0.1", responder.getLocalPort()));

		CordovaHost.Callback devices = execute("startUpnpDiscovery", false, 0, true);
		assertTrue(CordovaHost.await(() -> devices.results.size() == 2));
		List<String> names = new ArrayList<>();
		for (PluginResult result : devices.results) {
			JSONObject device = new JSONObject(result.getMessage());
			assertEquals("127.0.0.1", device.getString("ip"));
			assertTrue(device.getString("description").contains("<friendlyName>"));
			// host_name is taken from the friendlyName in the fetched description.
			names.add(device.getString("host_name"));
		}
		assertTrue(names.contains("Kitchen") && names.contains("Office"));

		CordovaHost.Callback known = execute("getDiscoveredUpnpDevices");
		// The devices found so far are answered at once, one result each.
		assertEquals(2, known.results.size());

		CordovaHost.Callback stop = execute("stopUpnpDiscovery");
		assertCode(0, stop);
		// The stopped search can be started again, and stops after its timeout in seconds
		CordovaHost.Callback again = execute("startUpnpDiscovery", false, 1, true);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(again.results.isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertCode(0, again);
		assertEquals(1, again.results.size());
	}

	// --- TCP ---

	@Test
	public void tcpMessagesAreFramedAndDeviceLinesParsed() throws Exception {
		ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		servers.add(device);
		AtomicReference<byte[]> frame = new AtomicReference<>();
		Thread peer = new Thread(() -> {
			try (Socket socket = device.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// Reads a fixed 20-byte header, then as many payload bytes as header byte 4 says,
				// and keeps both as one frame.
				byte[] header = new byte[20];
				in.readFully(header);
				byte[] payload = new byte[header[4]];
				in.readFully(payload);
				byte[] received = new byte[20 + payload.length];
				System.arraycopy(header, 0, received, 0, 20);
				System.arraycopy(payload, 0, received, 20, payload.length);
				frame.set(received);
				OutputStream out = socket.getOutputStream();
				// Sends three device lines, each ending in a newline.
				out.write("AXX+PLY+INF:song\nAXX+VOL+50\nAXX+VOL+070\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				// Blocks until the plugin closes the socket, which keeps the connection open for
				// the test.
				in.read();
			} catch (Exception ignored) {
			}
		});
		peer.start();

		CordovaHost.Callback connection = execute("connectOverTcp", "127.0.0.1", device.getLocalPort(), 2);
		assertTrue(CordovaHost.await(connection::answered));
		assertCode(0, connection);

		// The text is A followed by é, whose UTF-8 encoding is three bytes. These form the end of
		// the frame, and header byte 4 is 3.
		CordovaHost.Callback sent = execute("sendMessageOverTcp", "127.0.0.1", "A\u00e9");
		assertTrue(CordovaHost.await(sent::answered));
		assertCode(0, sent);
		assertTrue(CordovaHost.await(() -> frame.get() != null));
		assertArrayEquals(new byte[]{24, (byte) 150, 24, 32, 3, 0, 0, 0, (byte) 0xAD, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 65, (byte) 0xC3, (byte) 0xA9}, frame.get());

		// Waits for both the volume line and the player data line to be answered on the connection
		// callback.
		assertTrue(CordovaHost.await(() -> connection.results.stream().anyMatch(r -> r.getMessage().contains("current_volume"))
				&& connection.last().getMessage().contains("player_data")));
		JSONObject line = new JSONObject(connection.results.stream().filter(r -> r.getMessage().contains("current_volume")).findFirst().get().getMessage());
		// The first volume line answered carries "50", together with the connection's ip.
		assertEquals("50", line.getString("current_volume"));
		assertEquals("127.0.0.1", line.getString("ip"));
		// The extended player line is no play status
		assertTrue(connection.results.stream().noneMatch(r -> r.getMessage().contains("is_player_ready")));

		CordovaHost.Callback closed = execute("closeTcpConnection", "127.0.0.1");
		assertTrue(CordovaHost.await(closed::answered));
		assertCode(0, closed);
	}

	@Test
	public void tcpConnectionClosedByTheDeviceEndsInErrorAndConnectsAgain() throws Exception {
		// A backlog of 2 lets both connection attempts queue.
		ServerSocket device = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		servers.add(device);
		Thread peer = new Thread(() -> {
			try {
				// The first connection is closed at once, and the second is accepted and held
				// open.
				device.accept().close();
				device.accept();
			} catch (Exception ignored) {
			}
		});
		peer.start();

		CordovaHost.Callback connection = execute("connectOverTcp", "127.0.0.1", device.getLocalPort(), 2);
		assertTrue(CordovaHost.await(() -> connection.results.size() == 2));
		// The connection first answers "0" and then -1 once the device closes it.
		assertEquals("0", connection.results.get(0).getMessage());
		assertCode(-1, connection);

		CordovaHost.Callback again = execute("connectOverTcp", "127.0.0.1", device.getLocalPort(), 2);
		// After that failure, a new connect to the same host succeeds.
		assertTrue(CordovaHost.await(again::answered));
		assertCode(0, again);
	}

	@Test
	public void tcpConnectionToAClosedPortIsRefused() throws Exception {
		// Takes a free port and closes it, so nothing listens there.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();

		CordovaHost.Callback connection = execute("connectOverTcp", "127.0.0.1", port, 2);
		assertTrue(CordovaHost.await(connection::answered));
		assertCode(-1, connection);
	}

	// --- HTTP ---

	private CordovaHost.Callback restCall(int port, String path, Object params, String method) throws Exception {
		// The arguments are positional, and only port, params, method and path vary between calls.
		return execute("makeRestfullCall", "127.0.0.1", port, "null", 2, false, new JSONObject(), params, "null", "high", method, path);
	}

	@Test
	public void restCallsAnswerTheResponseOrError() throws Exception {
		HttpServer server = httpServer();
		// An array is used so that the handler thread can hand the received request back to the
		// test.
		String[] posted = new String[1];
		server.createContext("/status", exchange -> reply(exchange, 200, "{\"volume\":10}"));
		server.createContext("/echo", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posted[0] = exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			reply(exchange, 200, "stored");
		});
		server.createContext("/broken", exchange -> reply(exchange, 500, "failure"));
		int port = server.getAddress().getPort();

		CordovaHost.Callback status = restCall(port, "status", JSONObject.NULL, "get");
		assertTrue(CordovaHost.await(status::answered));
		assertEquals(10, new JSONObject(status.last().getMessage()).getInt("volume"));
		// A null path argument counts as absent: the path in [2] is used
		CordovaHost.Callback noPath = execute("makeRestfullCall", "127.0.0.1", port, "status", 2, false, new JSONObject(), JSONObject.NULL, "null", "high", "get", JSONObject.NULL);
		assertTrue(CordovaHost.await(noPath::answered));
		assertEquals(10, new JSONObject(noPath.last().getMessage()).getInt("volume"));

		CordovaHost.Callback echo = restCall(port, "/echo", new JSONObject().put("a", 1), "post");
		assertTrue(CordovaHost.await(echo::answered));
		assertEquals("stored", echo.last().getStrMessage());
		// The request carries the params as JSON text, sent with the method in upper case.
		assertEquals("POST {\"a\":1}", posted[0]);

		CordovaHost.Callback broken = restCall(port, "broken", JSONObject.NULL, "get");
		assertTrue(CordovaHost.await(broken::answered));
		// A 500 reply is answered with ERROR status.
		assertEquals(PluginResult.Status.ERROR.ordinal(), broken.last().getStatus());

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = closed.getLocalPort();
		closed.close();
		CordovaHost.Callback unreachable = restCall(closedPort, "status", JSONObject.NULL, "get");
		assertTrue(CordovaHost.await(unreachable::answered));
		// Connection refused is answered with -1.
		assertCode(-1, unreachable);
	}

	// --- Bluetooth LE ---

	private BluetoothAdapter adapter() {
		return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
	}

	private static void grantBluetooth() {
		// All four permissions are granted, so the checks before scanning pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Test
	public void searchNewDevicesAnswersTheAdvertisementsMatchingTheFilter() throws Exception {
		grantBluetooth();
		shadowOf(adapter()).setEnabled(true);
		CordovaHost.Callback search = execute("searchNewDevices", new JSONObject().put("timeout", 2).put("manufacturer", "b82d2815"));
		// The search asks for permissions twice, and both requests are answered with granted.
		answerPermissions(0, 0);
		answerPermissions(0, 0);

		List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks());
		// Exactly one scan is running, and its callback is driven by hand below.
		assertEquals(1, scans.size());
		byte[] matching = {2, 1, 6, 8, (byte) 0xff, 0x50, 0x00, (byte) 0xb8, 0x2d, 0x28, 0x15, 0x29, 6, 9, 'S', 'p', 'e', 'a', 'k'};
		byte[] other = {2, 1, 6, 5, 9, 'L', 'a', 'm', 'p'};
		scans.get(0).onScanResult(0, new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(matching), -40, 0));
		scans.get(0).onScanResult(0, new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:66"), ScanRecord.parseFromBytes(other), -60, 0));

		// Only the advertisement whose bytes contain the filter value is answered. The RSSI is
		// reported as power, and keepCallback stays set for further devices.
		assertEquals(1, search.results.size());
		JSONObject device = new JSONObject(search.last().getMessage());
		assertEquals("Speak", device.getString("device_name"));
		assertEquals("b82d281529", device.getString("manufacturer"));
		assertEquals(-40, device.getInt("power"));
		assertTrue(device.getString("bytes").contains("b82d2815"));
		assertTrue(search.last().getKeepCallback());
	}

	@Test
	public void bluetoothOffIsReportedAndTurnedOnOnRequest() throws Exception {
		grantBluetooth();
		shadowOf(adapter()).setEnabled(false);
		CordovaHost.Callback search = execute("searchNewDevices", new JSONObject().put("timeout", 1));
		answerPermissions(0, 0);
		answerPermissions(0, 0);
		// With the adapter off, the search answers -1 once permissions are granted.
		assertCode(-1, search);

		CordovaHost.Callback turnOn = execute("turnOnBluetooth");
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
		// An OK result from the enable request answers 0.
		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertCode(0, turnOn);

		CordovaHost.Callback denied = execute("requestBluetoothPermission");
		// Denying one of the two permissions makes the request answer -1.
		answerPermissions(0, -1);
		assertCode(-1, denied);
	}
}
