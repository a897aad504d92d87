/*
 * Robolectric tests of WebViewHelperPlugin, which opens pages in a dialog holding a WebView and
 * addresses each open WebView by a uuid, "w1" here, while "unknown" is a uuid that is never
 * opened. Each test calls an action, then plays the WebView by hand through its shadow. It invokes
 * client and chrome client callbacks, answers evaluateJavascript callbacks and fires network
 * callbacks, then checks what reaches the callback of the open call or of the action itself. Page
 * events reach the open callback only for channels subscribed under that uuid. setUp clears static
 * WebView state by reflection before the host is built, and tearDown stops the local HttpServer
 * used by the ping test.
 */
package webview.helper.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import eu.divus.optimav3.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static eu.divus.optimav3.CordovaHost.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperPluginTest {

	/**
	 * Port 9 on loopback; the shadow WebView records the URL it was asked to load, and the tests
	 * compare against that.
	 */
	private static final String PAGE = "http://127.0.0.1:9/index.html";

	private CordovaHost host;
	private WebViewHelperPlugin plugin;
	/**
	 * Created only by the ping test; tearDown stops it when set.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Statics of the WebView classes outlive a test
		Class<?> utils = Class.forName("webview.helper.plugin.utils.webView.WebViewUtils");
		// getField finds this static field, so it is public; the URL fields below are reached
		// through getDeclaredField and setAccessible instead.
		utils.getField("mChannels").set(null, null);
		// Each of these static URL fields is set back to the empty string, not null. A renamed
		// field fails setUp with NoSuchFieldException.
		for (String name : new String[]{"mPreviousBeforeLoadUrl", "mPreviousLoadStartUrl", "mPreviousLoadCommitUrl",
				"mPreviousLoadFinishedUrl", "mPreviousLoadErrorUrl"}) {
			Field field = Class.forName("webview.helper.plugin.utils.webView.WebViewClientSettings").getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, "");
		}
		// Built after the statics are reset, so the new activity and plugin see the cleared
		// values.
		host = new CordovaHost();
		plugin = host.plugin("WebViewHelperPlugin");
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	private CordovaHost.Callback execute(String action, Object... args) throws Exception {
		return CordovaHost.execute(plugin, action, args);
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when the tree has
	 * none.
	 */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Same depth-first search for a Button; the modal test relies on the close button being the
	 * first one found.
	 */
	static Button findButton(View view) {
		if (view instanceof Button) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Opens PAGE under the given uuid with the given settings JSON; tests pass an empty string
	 * when they want no settings.
	 */
	private CordovaHost.Callback open(String uuid, String settings) throws Exception {
		return execute("open", PAGE, true, uuid, settings, false);
	}

	/**
	 * Looks only in the most recent dialog, so it finds the page's WebView only while no other
	 * dialog, such as an alert, has been shown since.
	 */
	private WebView webView() {
		return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private WebViewClient client() {
		return shadowOf(webView()).getWebViewClient();
	}

	// --- open, close and the WebView's state ---

	@Test
	public void openShowsThePageInADialogAndReportsSubscribedPageEvents() throws Exception {
		CordovaHost.Callback opened = open("w1", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
		// Open sends nothing by itself, and its callback is kept for later page events.
		assertTrue(opened.results.isEmpty());

		assertCode(0, execute("subscribe", "LOAD_FINISHED", "w1"));
		// After subscribing to LOAD_FINISHED, finishing the page sends a didFinishNavigation event
		// on the open callback.
		client().onPageFinished(webView(), PAGE);

		JSONObject event = new JSONObject(opened.last().getMessage());
		assertEquals("didFinishNavigation", event.getString("method"));
		assertEquals(PAGE, event.getString("url"));
		assertTrue(opened.last().getKeepCallback());
	}

	@Test
	public void closeDismissesTheDialogAndUnknownUuidsAnswerAsDocumented() throws Exception {
		open("w1", "");
		Dialog dialog = ShadowDialog.getLatestDialog();

		// Closing with a flag and the uuid dismisses the dialog. The uuid is then unknown, so
		// refresh answers -1.
		assertCode(0, execute("close", true, "w1"));
		assertFalse(dialog.isShowing());
		assertCode(-1, execute("refresh", "w1"));
		// Closing a uuid that was never opened still answers 0.
		assertCode(0, execute("close", "unknown"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyNewPageGetsTheJavascriptBridge() throws Exception {
		open("w1", "");
		client().onPageStarted(webView(), PAGE, null);
		// Idling the looper for 300 ms runs what the page start posted, after which the bridge
		// script has been evaluated.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		String bridgeScript = shadowOf(webView()).getLastEvaluatedJavascript();
		((ValueCallback<String>) shadowOf(webView()).getLastEvaluatedJavascriptCallback()).onReceiveValue(null);

		// A second page start must evaluate the same script again, even after the first evaluation
		// was answered.
		client().onPageStarted(webView(), "http://127.0.0.1:9/next.html", null);
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertEquals(bridgeScript, shadowOf(webView()).getLastEvaluatedJavascript());
	}

	@Test
	public void backOnAPageAlertAnswersItOnce() throws Exception {
		open("w1", "");
		List<Boolean> answers = new ArrayList<>();
		// The JsResult records each answer it is given, so a double answer would show up as two
		// entries.
		shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), PAGE, "Hello", new JsResult(result -> answers.add(result.getResult())));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

		// A full back press, down then up, must answer the alert as confirmed exactly once and
		// dismiss it.
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(getMainLooper()).idle();

		assertEquals(Collections.singletonList(true), answers);
		assertFalse(alert.isShowing());
	}

	@Test
	public void refreshReloadsTheWebView() throws Exception {
		open("w1", "");
		// Refresh answers 0 for an open uuid and -1 for one never opened.
		assertCode(0, execute("refresh", "w1"));
		assertCode(-1, execute("refresh", "unknown"));
	}

	@Test
	public void isOpenAnswersTheUrlOnceTheLoadStarted() throws Exception {
		open("w1", "");
		// Before any page start, isOpen answers -1 even though the dialog is showing.
		assertCode(-1, execute("isOpen", "w1"));

		client().onPageStarted(webView(), PAGE, null);
		// Once the load has started and the URL is recorded for the uuid, isOpen answers that URL.
		assertCode(0, execute("setLatestUrlOpened", PAGE, "w1"));

		CordovaHost.Callback open = execute("isOpen", "w1");
		assertEquals(PAGE, open.last().getStrMessage());
		// Recording a URL for a uuid with no WebView is refused.
		assertCode(-1, execute("setLatestUrlOpened", PAGE, "unknown"));
	}

	@Test
	public void userAgentAndJavascriptSettingsReachTheWebView() throws Exception {
		// An agent set before the uuid is opened is kept and applied when the WebView is created.
		assertCode(0, execute("setUserAgent", "Stored/1.0", "w1"));
		open("w1", "");
		assertEquals("Stored/1.0", webView().getSettings().getUserAgentString());

		assertCode(0, execute("setUserAgent", "Agent/2.0", "w1"));
		assertEquals("Agent/2.0", webView().getSettings().getUserAgentString());
		// An empty agent is refused.
		assertCode(-1, execute("setUserAgent", "", "w1"));

		// JavaScript can be switched off and on again per uuid; an unknown uuid answers -1.
		assertCode(0, execute("javascriptDisable", "w1"));
		assertFalse(webView().getSettings().getJavaScriptEnabled());
		assertCode(0, execute("javascriptEnable", "w1"));
		assertTrue(webView().getSettings().getJavaScriptEnabled());
		assertCode(-1, execute("javascriptEnable", "unknown"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void executeJsAnswersTheScriptValue() throws Exception {
		open("w1", "");
		CordovaHost.Callback result = execute("executeJs", "1 + 1", "w1");
		// The script is evaluated exactly as given. The answer arrives only when the test feeds a
		// value to the evaluation callback and idles the looper.
		assertEquals("1 + 1", shadowOf(webView()).getLastEvaluatedJavascript());
		((ValueCallback<String>) shadowOf(webView()).getLastEvaluatedJavascriptCallback()).onReceiveValue("2");
		shadowOf(getMainLooper()).idle();

		assertEquals("2", result.last().getStrMessage());
		assertCode(-1, execute("executeJs", "1", "unknown"));
	}

	// --- page events ---

	@Test
	public void subscriptionsDecideWhichPageEventsReachTheOpenCallback() throws Exception {
		// Subscriptions can be made before the uuid is opened, and unsubscribing before opening
		// leaves the page start unreported.
		assertCode(0, execute("subscribe", "LOAD_START", "w1"));
		assertCode(0, execute("unsubscribe", "LOAD_START", "w1"));
		CordovaHost.Callback opened = open("w1", "");
		int before = opened.results.size();
		client().onPageStarted(webView(), PAGE, null);
		assertEquals(before, opened.results.size());

		assertCode(0, execute("subscribe", "LOAD_START", "w1"));
		// A second subscription to the same channel is refused, and so is a channel name that
		// doesn't exist.
		assertCode(-1, execute("subscribe", "LOAD_START", "w1"));
		assertCode(-1, execute("subscribe", "NOT_A_CHANNEL", "w1"));
		client().onPageStarted(webView(), "http://127.0.0.1:9/next.html", null);
		assertEquals("didStartProvisionalNavigation", new JSONObject(opened.last().getMessage()).getString("method"));
		// With only LOAD_START subscribed, a followed link is also reported, with the new link as
		// url.
		client().shouldOverrideUrlLoading(webView(), "http://127.0.0.1:9/link.html");
		assertEquals("http://127.0.0.1:9/link.html", new JSONObject(opened.last().getMessage()).getString("url"));

		assertCode(0, execute("unsubscribe", "LOAD_START", "w1"));
		// Unsubscribing from a channel that is no longer subscribed is refused.
		assertCode(-1, execute("unsubscribe", "LOAD_START", "w1"));
		assertCode(0, execute("subscribe", "LOAD_FINISHED", "w1"));
		// clearObservers drops the LOAD_FINISHED subscription too, so the finished page sends
		// nothing.
		assertCode(0, execute("clearObservers", "w1"));
		before = opened.results.size();
		client().onPageFinished(webView(), PAGE);
		assertEquals(before, opened.results.size());
	}

	@Test
	public void loadErrorsAndRefusedCertificatesReachTheOpenCallback() throws Exception {
		CordovaHost.Callback opened = open("w1", "");
		assertCode(0, execute("subscribe", "LOAD_ERROR", "w1"));
		// The error and request are built by hand with fixed values, since the client callback
		// takes both.
		WebResourceError error = new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
		WebResourceRequest request = new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(PAGE); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
		client().onReceivedError(webView(), request, error);
		JSONObject event = new JSONObject(opened.last().getMessage());
		assertEquals("onReceivedError", event.getString("method"));
		// The event's url field carries the error description, not the page URL.
		assertEquals("net::ERR_NAME_NOT_RESOLVED", event.getString("url"));

		int[] cancelled = {0};
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0]++;
			}
		};
		// Client and view are taken before the certificate alert appears. After that, the latest
		// dialog is the alert, and webView() would no longer find the page.
		WebViewClient client = client();
		WebView view = webView();
		// The handler only counts cancel calls, so the count shows how many errors the alert's
		// answer reached.
		client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/"));
		AlertDialog certificate = ShadowAlertDialog.getLatestAlertDialog();
		// A second error while the dialog is shown gets the same answer
		client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/widgets/a"));
		// One click on the negative button answers both errors: each is cancelled, giving the
		// count of 2, and the open callback receives -1.
		certificate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertEquals(2, cancelled[0]);
		assertCode(-1, opened);
	}

	@Test
	public void modalSettingsBuildTheHeaderWhoseCloseButtonIsReported() throws Exception {
		// These settings ask for a modal with swipe, an exit button, white text and a swipe height
		// limit of 300.
		CordovaHost.Callback opened = open("w1",
				"{\"mode\":\"MODAL_WITH_SWIPE\",\"exitButton\":true,\"textColor\":\"#ffffff\",\"swipeHeightLimit\":300}");
		Button close = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertNotNull(close);

		// Clicking the header's close button sends an event on the open callback whose url starts
		// with show_settings.
		close.performClick();
		shadowOf(getMainLooper()).idle();

		assertTrue(new JSONObject(opened.last().getMessage()).getString("url").startsWith("show_settings"));
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void modalWithoutHeightWrapsItsContentOnDenseScreens() throws Exception {
		open("w1", "{\"mode\":\"MODAL_ONLY\"}");

		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ShadowDialog.getLatestDialog().getWindow().getAttributes().height);
	}

	// --- the WebView's own storage ---

	@Test
	@SuppressWarnings("unchecked")
	public void localStorageIsReadAndWrittenThroughTheWebView() throws Exception {
		open("w1", "");
		CordovaHost.Callback read = execute("getLocalStorage", "w1");
		// Reading local storage evaluates this exact script and passes the returned value through
		// unchanged.
		assertEquals("JSON.parse(JSON.stringify(localStorage));", shadowOf(webView()).getLastEvaluatedJavascript());
		((ValueCallback<String>) shadowOf(webView()).getLastEvaluatedJavascriptCallback()).onReceiveValue("{\"a\":\"1\"}");
		shadowOf(getMainLooper()).idle();
		assertEquals("{\"a\":\"1\"}", read.last().getStrMessage());

		CordovaHost.Callback written = execute("setLocalStorage", "{\"theme\":\"dark\"}", "w1");
		// Writing builds a script that includes the JSON's key, and the write answers 0 once the
		// evaluation callback has been answered.
		assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("theme"));
		((ValueCallback<String>) shadowOf(webView()).getLastEvaluatedJavascriptCallback()).onReceiveValue("null");
		shadowOf(getMainLooper()).idle();
		assertCode(0, written);

		// An empty object is refused without any evaluation being answered, and reading from an
		// unknown uuid answers -1.
		assertCode(-1, execute("setLocalStorage", "{}", "w1"));
		assertCode(-1, execute("getLocalStorage", "unknown"));
	}

	// --- network ---

	private CordovaHost.Callback registerNetworkEvents() throws Exception {
		// Grants location, registers network events, then runs a pause and resume of the activity
		// and idles the looper; both network tests use this order.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		CordovaHost.Callback events = execute("registerNetworkEvents");
		host.controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		return events;
	}

	@Test
	public void networkEventsReportTheConnectionUntilUnregistered() throws Exception {
		// Before registration, both the status query and unregistering answer -1.
		assertCode(-1, execute("getNetworkStatus"));
		assertCode(-1, execute("unregisterNetworkEvents"));
		CordovaHost.Callback events = registerNetworkEvents();

		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The active network is given cellular transport before every registered callback is told
		// that it is available.
		NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
		shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(connectivity.getActiveNetwork());
		}
		// The event is a JSON string sent on the kept registration callback, with ConnectionType
		// taken from the transport.
		assertEquals("Cellular", new JSONObject(events.last().getStrMessage()).getString("ConnectionType"));
		assertTrue(events.last().getKeepCallback());

		// Once events are registered, the status query answers the same connection type.
		CordovaHost.Callback status = execute("getNetworkStatus");
		assertEquals("Cellular", new JSONObject(status.last().getStrMessage()).getString("ConnectionType"));

		assertCode(0, execute("unregisterNetworkEvents"));
		// Unregistering removes every network callback from the shadow.
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}

	@Test
	public void pingAnswersWhetherTheUrlIsReachable() throws Exception {
		// Before network events are registered, the ping answers -1; the answer arrives later, so
		// the test waits for it.
		CordovaHost.Callback unregistered = execute("ping", "http://127.0.0.1:9/", 500);
		assertTrue(CordovaHost.await(unregistered::answered));
		assertCode(-1, unregistered);
		// Port 0 lets the system choose a free port, and a response length of -1 makes the handler
		// answer 200 with no body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/health", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		registerNetworkEvents();

		// A ping to the health path answers OK with true within its 2000 ms limit.
		CordovaHost.Callback reachable = execute("ping", "http://127.0.0.1:" + server.getAddress().getPort() + "/health", 2000);
		assertTrue(CordovaHost.await(reachable::answered));
		assertEquals(PluginResult.Status.OK.ordinal(), reachable.last().getStatus());
		assertEquals("true", reachable.last().getMessage());

		// A path with no context gets the server's 404, and the ping answers false.
		CordovaHost.Callback missing = execute("ping", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing", 2000);
		assertTrue(CordovaHost.await(missing::answered));
		assertEquals("false", missing.last().getMessage());
	}

	// --- encryption, permissions, device ---

	@Test
	public void encryptedTextDecryptsBackAndNonJsonPlainTextIsRefused() throws Exception {
		// Encrypting the same text with the same key gives the same cipher each time.
		CordovaHost.Callback encrypted = execute("encrypt", "{\"clearText\":\"secret\"}", "key-1");
		String cipher = encrypted.last().getStrMessage();
		assertEquals(cipher, execute("encrypt", "{\"clearText\":\"secret\"}", "key-1").last().getStrMessage());

		// Decrypting returns the clearText value, not the whole JSON. A different key, or a cipher
		// of text that wasn't JSON, answers -1.
		assertEquals("secret", execute("decrypt", cipher, "key-1").last().getStrMessage());
		assertCode(-1, execute("decrypt", cipher, "other-key"));
		String plain = execute("encrypt", "not json", "key-1").last().getStrMessage();
		assertCode(-1, execute("decrypt", plain, "key-1"));
	}

	@Test
	public void notificationPermissionIsAnsweredOnResume() throws Exception {
		CordovaHost.Callback denied = execute("requestNotificationPermission");
		// The request names POST_NOTIFICATIONS, and no answer comes until the activity resumes.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(denied.answered());
		host.controller.pause().resume();
		// Resuming without the permission granted answers -1.
		assertCode(-1, denied);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// With the permission already granted, the answer is 0 without waiting for a resume.
		assertCode(0, execute("requestNotificationPermission"));
	}

	@Test
	public void immersiveModeAndDeviceDataAnswer() throws Exception {
		// The second argument decides the boolean answer: "null" gives true and "unknown" gives
		// false.
		CordovaHost.Callback immersive = execute("setImmersiveMode", true, "null");
		assertEquals("true", immersive.last().getMessage());
		assertEquals("false", execute("setImmersiveMode", true, "unknown").last().getMessage());

		// Each touch entry is itself a JSON string that must be parsed again.
		JSONObject device = new JSONObject(execute("getCustomDeviceData").last().getStrMessage());
		assertFalse(new JSONObject(device.getString("isAkuvoxTouch")).getBoolean("isTouch"));
		assertTrue(device.has("isZykronixTouch"));

		// This action sends no result at all.
		assertNull(execute("updateStatusBarColor", "automatic").last());
	}

	@Test
	public void destroyingTheAppClosesTheWebViews() throws Exception {
		open("w1", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Pausing, stopping and destroying the activity closes the open WebView dialog.
		host.controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		// Called directly, since CordovaHost.execute would fail the test on a false return.
		assertFalse(plugin.execute("unknown", new JSONArray(), new CordovaHost.Callback()));
	}
}
