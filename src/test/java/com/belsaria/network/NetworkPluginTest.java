/*
 * Robolectric tests that drive NetworkPlugin through the same execute entry point Cordova uses,
 * with CordovaHost starting the app's activity and recording every PluginResult sent back. Each
 * test first shapes the shadowed system services (Wi-Fi connection, NSD, connectivity, location,
 * permissions). It then calls an action and, where the plugin waits on the platform, fires the
 * recorded shadow listeners by hand before checking the answers. Answers are often checked as a
 * code: 0 with OK or -1 with ERROR. Static singletons and the shadow NSD state are cleared before
 * each host is built, so listeners and discoveries from one test cannot answer in another.
 */
package com.belsaria.network;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.belsaria.network.nsd.DiscoveryHelper;
import com.belsaria.network.utils.NetworkListener;

import eu.divus.optimav3.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static eu.divus.optimav3.CordovaHost.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkPluginTest {

	/**
	 * Rebuilt for each test, so every test gets a fresh activity and a plugin instance made by it.
	 */
	private CordovaHost host;
	/**
	 * Taken from the host's plugin manager by the name NetworkPlugin.
	 */
	private NetworkPlugin plugin;

	/** Clears the singletons that outlive a test. */
	public static void resetSingletons() throws Exception {
		// Each pair names a class and one of its static fields. setAccessible lets the reflective
		// write reach fields that aren't public, and a null receiver writes the static value. A
		// renamed field makes getDeclaredField throw NoSuchFieldException, which fails setUp for
		// every test.
		for (Object[] entry : new Object[][]{{DiscoveryHelper.class, "mClassInstance"}, {NetworkListener.class, "mInstance"},
				{NetworkPlugin.ReflectionHelper.class, "mInstance"}}) {
			Field field = ((Class<?>) entry[0]).getDeclaredField((String) entry[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Drops the discovery and resolve listeners the NSD shadow recorded, which the Bonjour
		// tests fetch by index.
		ShadowNsdManager.reset();
	}

	@Before
	public void setUp() throws Exception {
		// Runs before the host is built, so nothing the new activity creates lands in a singleton
		// left from an earlier test.
		resetSingletons();
		host = new CordovaHost();
		plugin = host.plugin("NetworkPlugin");
	}

	/**
	 * CordovaHost.execute asserts that the plugin accepted the action and idles the main looper,
	 * so answers posted there are already recorded on return. Unknown actions must bypass it, as
	 * the last test does.
	 */
	private CordovaHost.Callback execute(String action, Object... args) throws Exception {
		return CordovaHost.execute(plugin, action, args);
	}

	/**
	 * Enables Wi-Fi and installs a shadow connection whose SSID the plugin reads back; calling it
	 * again switches the current network.
	 */
	private static void connectWifi(String ssid) {
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * Grants both location permissions together; the SSID test shows a -1 answer until they are
	 * granted.
	 */
	private static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	// --- Bonjour ---

	@Test
	public void bonjourDiscoveryAnswersEachResolvedServiceAndStops() throws Exception {
		connectWifi("Home");
		// Returns with no answer yet; the callback collects one result per resolved service.
		CordovaHost.Callback discovery = execute("startBonjourDiscovery", "LINK_PLAY", false, 30, true, true);

		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		// Starting discovery leaves a listener for the service type in the NSD shadow, and the
		// test plays the platform through it.
		NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp").get(0);
		// The found record has only a name and type, while the resolved one adds host, port and a
		// TXT attribute, as a real resolve would.
		NsdServiceInfo unresolved = new NsdServiceInfo();
		unresolved.setServiceName("SoundSystem_Kitchen");
		unresolved.setServiceType("_linkplay._tcp");
		NsdServiceInfo service = new NsdServiceInfo();
		service.setServiceName("SoundSystem_Kitchen");
		service.setServiceType("_linkplay._tcp");
		service.setHost(InetAddress.getByName("127.0.0.1"));
		service.setPort(49152);
		service.setAttribute("security", "none");
		listener.onServiceFound(unresolved);
		// Runs what the found event posted before the resolve listener is looked up.
		shadowOf(getMainLooper()).idle();
		shadowOf(nsd).getResolveListeners(unresolved).get(0).onServiceResolved(service);

		// Polls the looper until the resolved answer arrives or thirty seconds pass.
		assertTrue(CordovaHost.await(discovery::answered));
		JSONObject found = new JSONObject(discovery.last().getMessage());
		assertEquals("127.0.0.1", found.getString("ip"));
		assertEquals("SoundSystem_Kitchen", found.getString("host_name"));
		assertEquals("none", found.getJSONObject("attributes").getString("security"));
		// Keep-callback stays set, so later services can still be sent on the same callback.
		assertTrue(discovery.last().getKeepCallback());

		// The listed service also carries the port, which the discovery answer was not checked
		// for.
		CordovaHost.Callback discovered = execute("getDiscoveredBonjourServices");
		assertTrue(CordovaHost.await(discovered::answered));
		JSONObject listed = new JSONObject(discovered.last().getMessage());
		assertEquals("SoundSystem_Kitchen", listed.getString("host_name"));
		assertEquals("127.0.0.1", listed.getString("ip"));
		assertEquals(49152, listed.getInt("port"));
		assertEquals("none", listed.getJSONObject("attributes").getString("security"));

		CordovaHost.Callback stop = execute("stopBonjourDiscovery");
		// Stop answers at once, so the first recorded result is read.
		assertEquals("0", stop.results.get(0).getMessage());
		// Once the listener is removed, the shadow may report either no list or an empty one.
		assertTrue(shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp") == null
				|| shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp").isEmpty());
	}

	/**
	 * Mimics a found event, which carries no host or port until resolved.
	 */
	private static NsdServiceInfo found(String name) {
		NsdServiceInfo service = new NsdServiceInfo();
		service.setServiceName(name);
		service.setServiceType("_linkplay._tcp");
		return service;
	}

	@Test
	public void bonjourRxDiscoveryResolvesTheNextServiceAfterAFailedResolve() throws Exception {
		connectWifi("Home");
		// The last argument is false here, unlike in the other discovery tests.
		execute("startBonjourDiscovery", "LINK_PLAY", false, 30, true, false);
		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp").get(0);
		NsdServiceInfo first = found("SoundSystem_Kitchen");
		NsdServiceInfo second = found("SoundSystem_Office");
		// Both services are found before any resolve finishes. No looper idle runs here, so the
		// first resolve request must be issued directly from the found event.
		listener.onServiceFound(first);
		listener.onServiceFound(second);

		// Failing the first resolve must lead to a resolve request for the second service.
		shadowOf(nsd).getResolveListeners(first).get(0).onResolveFailed(first, NsdManager.FAILURE_INTERNAL_ERROR);

		assertFalse(shadowOf(nsd).getResolveListeners(second).isEmpty());
	}

	@Test
	public void bonjourTimersOfAnEndedDiscoveryLeaveTheNextOneRunning() throws Exception {
		connectWifi("Home");
		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		// A timeout of -1 is followed at once by stop. Idling nine seconds lets any timer of this
		// ended discovery fire, and no listener may come back.
		execute("startBonjourDiscovery", "LINK_PLAY", false, -1, true, true);
		execute("stopBonjourDiscovery");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp"));

		// Worked timing: this discovery times out at two seconds and the next one starts one
		// second in. Idling two more seconds reaches three, past the old timeout.
		execute("startBonjourDiscovery", "LINK_PLAY", false, 2, true, true);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		CordovaHost.Callback next = execute("startBonjourDiscovery", "LINK_PLAY", false, 30, true, true);
		// Index 1 is the listener of the newer discovery, registered while the older one's
		// listener is still present.
		NsdManager.DiscoveryListener running = shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp").get(1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The old timer firing must neither remove the new listener nor answer the new callback.
		assertTrue(shadowOf(nsd).getDiscoveryListeners("_linkplay._tcp").contains(running));
		assertTrue(next.results.isEmpty());
	}

	@Test
	public void bonjourDiscoveryIsRefusedWithWifiOffAndEndsEmptyAfterItsTimeout() throws Exception {
		RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
		// With Wi-Fi off, the start is refused at once with -1.
		assertCode(-1, execute("startBonjourDiscovery", "LINK_PLAY", false, 2, false, true));

		connectWifi("Home");
		CordovaHost.Callback discovery = execute("startBonjourDiscovery", "LINK_PLAY", false, 2, true, true);
		// Three seconds pass the two-second timeout with nothing found, so the discovery ends with
		// -1 and the discovered list is empty too.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertCode(-1, discovery);
		assertCode(-1, execute("getDiscoveredBonjourServices"));
	}

	// --- Wi-Fi ---

	@Test
	public void currentSsidNeedsTheLocationPermission() throws Exception {
		connectWifi("Home");
		// Without location permission the SSID request fails even while connected.
		assertCode(-1, execute("getCurrentSsid"));

		grantLocation();
		// The expected answer keeps the quotation marks around the name.
		assertEquals("\"Home\"", execute("getCurrentSsid").last().getStrMessage());
	}

	@Test
	public void suggestNetworkJoinsTheNetworkUnlessAlreadyOnIt() throws Exception {
		connectWifi("Home");
		// Suggesting the network that is already connected is refused.
		assertCode(-1, execute("suggestNetwork", "Home", "secret"));

		CordovaHost.Callback joined = execute("suggestNetwork", "Office", "secret");
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The connection switches to the suggested network before every registered network
		// callback is told that a network is available.
		connectWifi("Office");
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(connectivity.getActiveNetwork());
		}
		assertCode(0, joined);
	}

	@Test
	public void connectToNetworkFailsWhenTheDeviceAccessPointIsUnavailable() throws Exception {
		JSONObject connection = new JSONObject().put("name", "SoundSystem_AP").put("ssid", "Home").put("password", "secret");
		CordovaHost.Callback configured = execute("connectToNetwork", connection);

		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			// Reporting no network to each registered callback makes the connection request fail.
			callback.onUnavailable();
		}
		assertCode(-1, configured);
	}

	@Test
	public void settingsScreensAnswerWhenTheUserComesBack() throws Exception {
		CordovaHost.Callback wifi = execute("openWiFiSettings");
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
		// The answer does not follow the result code: a cancelled Wi-Fi screen answers 0, while
		// the location screen returning OK answers -1.
		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertCode(0, wifi);

		CordovaHost.Callback location = execute("openLocationSettings");
		started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertCode(-1, location);
	}

	// --- connectivity ---

	@Test
	public void networkListenerReportsConnectionChanges() throws Exception {
		connectWifi("Home");
		execute("isLocationEnabled");
		// With true, the listener is registered and each change is sent as a plain string on this
		// kept callback.
		CordovaHost.Callback events = execute("registerNetworkListener", true);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(connectivity.getActiveNetwork());
		}
		assertEquals("WiFi", events.last().getStrMessage());
		assertTrue(events.last().getKeepCallback());
		// Clearing the connection info before onLost makes the next report Disconnected.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(null);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onLost(connectivity.getActiveNetwork());
		}
		assertEquals("Disconnected", events.last().getStrMessage());

		// False unregisters, which removes every network callback from the shadow.
		assertCode(0, execute("registerNetworkListener", false));
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}

	// --- location ---

	@Test
	public void locationStateIsAnsweredAndThePermissionWhenBothAreGranted() throws Exception {
		LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The answer follows the shadowed location switch: enabled gives 0 and disabled gives -1.
		shadowOf(location).setLocationEnabled(true);
		assertCode(0, execute("isLocationEnabled"));
		shadowOf(location).setLocationEnabled(false);
		assertCode(-1, execute("isLocationEnabled"));

		CordovaHost.Callback asked = execute("requestLocationPermission");
		// The request is answered by feeding a result for the recorded permission request back
		// into the activity.
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertCode(0, asked);
		// The granted answer is sent with keep-callback set.
		assertTrue(asked.last().getKeepCallback());
	}

	@Test
	public void locationPermissionIsRefusedWhenOneIsDenied() throws Exception {
		CordovaHost.Callback asked = execute("requestLocationPermission");
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		// One denied permission out of the two is enough to answer -1.
		assertCode(-1, asked);
	}

	// --- small ones ---

	@Test
	public void hexStringsAreDecodedAndInvalidOnesReturnedUnchanged() throws Exception {
		// Pairs of hex digits become characters; input that isn't valid hex comes back as given.
		assertEquals("Hello", execute("decodeHexString", "48656c6c6f").last().getStrMessage());
		assertEquals("xyz", execute("decodeHexString", "xyz").last().getStrMessage());
	}

	@Test
	public void immersiveModeAndTouchDetectionAnswer() throws Exception {
		assertCode(0, execute("setImmersiveMode", true));
		// Under Robolectric neither touch flag is set.
		JSONObject touch = new JSONObject(execute("isTouch").last().getMessage());
		assertFalse(touch.getBoolean("isAkuvoxTouch"));
		assertFalse(touch.getBoolean("isZykronixTouch"));
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		// Called directly, since CordovaHost.execute would fail the test on a false return.
		assertFalse(plugin.execute("unknown", new JSONArray(), new CordovaHost.Callback()));
	}
}
