/*
 * Drives the page-facing objects of a WebView opened by the WebViewHelperPlugin under Robolectric,
 * calling them with JSON requests shaped like the page's and reading back what they return or
 * evaluate in the page. setUp clears static singletons by reflection, builds a fresh host and
 * plugin, opens window "w1" and takes its "_javaBridge" object. Asynchronous replies are found by
 * call id in the last script the WebView evaluated, which answer polls through CordovaHost.await.
 * The tests cover SQL batches, held SQL results, local storage, the network and multimedia
 * plugins, app launching and device queries.
 */
package webview.helper.plugin.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.belsaria.multimedia.MultimediaPlugin;
import com.belsaria.multimedia.MultimediaPluginTest;
import com.belsaria.network.NetworkPluginTest;

import eu.divus.optimav3.CordovaHost;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a page in an opened WebView reaches: the _javaBridge and LocalStorage objects, called as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeInterfaceTest {

	private CordovaHost host;
	private CordovaPlugin plugin;
	private WebView webView;
	/**
	 * Each of these is rebuilt in setUp for every test; bridge is the same object the page reaches
	 * as _javaBridge on webView.
	 */
	private BridgeInterface bridge;

	/**
	 * Passing null as the target works only for static fields; an instance field name would make
	 * set throw.
	 */
	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		// Static state outlives a test in the same JVM, so it is cleared before the host and
		// plugin are built; otherwise WebViews, databases or plugin instances from an earlier test
		// could be reused.
		NetworkPluginTest.resetSingletons();
		clear(MultimediaPlugin.ReflectionHelper.class, "mInstance");
		clear(BridgeInterface.class, "mStaticWebViews");
		clear(WebViewLocalStorage.class, "mLocalStorageDatabase");
		// The nested class is looked up by its binary name with a $, as the test refers to it only
		// by name.
		clear(Class.forName("webview.helper.plugin.bridge.WebViewLocalStorage$LocalStorageDatabase"), "mInstance");
		host = new CordovaHost();
		plugin = host.plugin("WebViewHelperPlugin");
		// setUp looks for the WebView in the latest shown dialog, so it relies on open placing the
		// WebView in a Dialog.
		execute("open", "http://127.0.0.1:9/index.html", true, "w1", "", false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		webView = webview.helper.plugin.WebViewHelperPluginTest.findWebView(dialog.getWindow().getDecorView());
		bridge = (BridgeInterface) shadowOf(webView).getJavascriptInterface("_javaBridge");
	}

	private CordovaHost.Callback execute(String action, Object... args) throws Exception {
		return CordovaHost.execute(plugin, action, args);
	}

	/** The answer the bridge evaluated in the page for this call id: [result, success]. */
	private String[] answer(String id) {
		// Matches a script that ends in sendCallback(`id`, result, success[, flag]); }, e.g. for
		// "sendCallback(`4`, \"ping\", true); }" group 1 is "\"ping\"" and group 2 is "true"; the
		// id goes into the pattern unescaped, so ids are kept to digits.
		Pattern pattern = Pattern.compile("sendCallback\\(`" + id + "`, (.*?), (true|false)(, (true|false))?\\); \\}$");
		String[] found = new String[2];
		// Only the last evaluated script is read, so a reply overwritten by a later evaluation
		// before the poll sees it is missed.
		assertTrue("no answer for " + id, CordovaHost.await(() -> {
			String script = shadowOf(webView).getLastEvaluatedJavascript();
			Matcher matcher = script == null ? null : pattern.matcher(script);
			if (matcher == null || !matcher.find()) return false;
			found[0] = matcher.group(1);
			found[1] = matcher.group(2);
			return true;
		}));
		return found;
	}

	/**
	 * A null param or param1 leaves the key out entirely instead of writing a JSON null.
	 */
	private static String request(String id, String method, Object param, Object param1) throws Exception {
		JSONObject request = new JSONObject().put("id", id).put("method", method);
		if (param != null) request.put("param", param);
		if (param1 != null) request.put("param1", param1);
		return request.toString();
	}

	// --- SQLite ---

	@Test
	public void sqlBatchesCreateInsertAndSelectRows() throws Exception {
		bridge.open(request("1", "open", new JSONObject().put("name", "test.db"), null));
		assertEquals("`0`", answer("1")[0]);

		// The first insert binds JSONObject.NULL as note, so the WHERE note = ? query matches only
		// row "b"; the untyped note column is compared by toString to avoid depending on the
		// number type it comes back as.
		JSONArray executes = new JSONArray()
				.put(new JSONObject().put("sql", "CREATE TABLE t (name TEXT, size INTEGER, note)").put("params", new JSONArray()))
				.put(new JSONObject().put("sql", "INSERT INTO t VALUES (?, ?, ?)").put("params", new JSONArray().put("a").put(1).put(JSONObject.NULL)))
				.put(new JSONObject().put("sql", "INSERT INTO t VALUES (?, ?, ?)").put("params", new JSONArray().put("b").put(2).put(42)))
				.put(new JSONObject().put("sql", "SELECT name, size FROM t ORDER BY name").put("params", new JSONArray()))
				.put(new JSONObject().put("sql", "SELECT name, note FROM t WHERE note = ?").put("params", new JSONArray().put(42)));
		bridge.executeSqlBatch(request("2", "executeSqlBatch", null,
				new JSONObject().put("dbargs", new JSONObject().put("dbname", "test.db")).put("executes", executes)));
		JSONArray results = new JSONArray(answer("2")[0]);
		// Entry 2 is the second insert into a fresh table, so its insertId is 2.
		assertEquals(2, results.getJSONObject(2).getJSONObject("result").getLong("insertId"));
		JSONArray rows = results.getJSONObject(3).getJSONObject("result").getJSONArray("rows");
		assertEquals(2, rows.length());
		// ORDER BY name puts "a" first, so "b" with size 2 is rows[1].
		assertEquals("b", rows.getJSONObject(1).getString("name"));
		assertEquals(2, rows.getJSONObject(1).getLong("size"));
		JSONArray noted = results.getJSONObject(4).getJSONObject("result").getJSONArray("rows");
		assertEquals(1, noted.length());
		assertEquals("42", noted.getJSONObject(0).get("note").toString());

		// The misspelt statement comes back as an entry typed "error" carrying SQLite's message,
		// not as a thrown exception.
		bridge.executeSql(request("3", "executeSql", null, new JSONObject().put("dbargs", new JSONObject().put("dbname", "test.db"))
				.put("executes", new JSONArray().put(new JSONObject().put("sql", "SELEC name FROM t")))));
		JSONObject failed = new JSONArray(answer("3")[0]).getJSONObject(0);
		assertEquals("error", failed.getString("type"));
		assertTrue(failed.getJSONObject("result").getString("message").contains("syntax error"));

		bridge.echoValue(request("4", "echoValue", new JSONObject().put("value", "ping"), null));
		// echoValue returns the value as a JSON string, hence the quotes.
		assertEquals("\"ping\"", answer("4")[0]);
		bridge.isLocalDatabaseEnabled(request("5", "isLocalDatabaseEnabled", null, null));
		assertEquals("false", answer("5")[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pausedSqlResultsAreSentOnResume() throws Exception {
		bridge.open(request("1", "open", new JSONObject().put("name", "test.db"), null));
		answer("1");
		// Pausing evaluates exactly this script, which closes the page-side database.
		execute("pauseSqlQueries", "w1");
		assertEquals("cordovaManager._oCordovaDbManager._database.close();", shadowOf(webView).getLastEvaluatedJavascript());

		bridge.echoValue(request("2", "echoValue", new JSONObject().put("value", "held"), null));
		// Idling the main looper runs every posted task, so a missing `2` afterwards shows the
		// reply is held rather than only late.
		shadowOf(getMainLooper()).idle();
		assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains("`2`"));

		execute("resumeSqlQueries", "w1");
		((ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback()).onReceiveValue(null);
		assertEquals("\"held\"", answer("2")[0]);
	}

	// --- encrypted local storage ---

	@Test
	public void localStorageKeepsItemsEncryptedInSqlite() throws Exception {
		execute("overrideLocalStorageMechanism", true, "w1");
		// The LocalStorage object exists only after overrideLocalStorageMechanism has been called
		// with true for this window.
		WebViewLocalStorage storage = (WebViewLocalStorage) shadowOf(webView).getJavascriptInterface("LocalStorage");

		storage.setItem("a", "1");
		storage.setItem("b", "2");
		assertEquals("1", storage.getItem("a"));
		// Setting an existing key replaces its value instead of adding a second entry.
		storage.setItem("a", "3");
		assertEquals("3", storage.getItem("a"));
		storage.removeItem("b");
		assertNull(storage.getItem("b"));
		// A null key must not throw; clear then removes every item, including "a".
		storage.setItem(null, "x");
		storage.clear();
		assertNull(storage.getItem("a"));
	}

	// --- the other plugins ---

	@Test
	public void networkAndMultimediaPluginsAnswerThroughTheBridge() throws Exception {
		// The location permissions are granted first so the SSID request is not refused by a
		// permission check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);

		bridge.getCurrentSsid(request("1", "getCurrentSsid", null, null));
		String[] ssid = answer("1");
		// The SSID comes back as a JSON string with success true.
		assertEquals("\"Home\"", ssid[0]);
		assertEquals("true", ssid[1]);

		// No Spotify package is added to the package manager, so only the success flag is checked
		// and it is false.
		bridge.isSpotifyAppInstalled(request("2", "isSpotifyAppInstalled", null, null));
		assertEquals("false", answer("2")[1]);

		bridge.initialize(request("3", "initialize", null, null));
		assertEquals("true", answer("3")[1]);

		// A permission asked from the page is answered when the app comes back from the dialog
		bridge.requestNeededPermission(request("4", "requestNeededPermission", null, null));
		// The first permission asked for is READ_MEDIA_AUDIO; the page gets no reply until the
		// bridge's onResume runs.
		assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		bridge.onResume();
		// The permission was never granted, so the delayed reply reports failure.
		assertEquals("false", answer("4")[1]);
	}

	@Test
	public void spotifyLoginStartedByThePageAnswersTheTokenToThePage() throws Exception {
		// param is the client id and param1 the redirect uri; the result delivered to the activity
		// carries the token in the uri fragment.
		bridge.loginWithSpotify(request("1", "loginWithSpotify", "client-1", "app://callback"));
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK,
				MultimediaPluginTest.spotifyAnswer("app://callback#access_token=BQ-1&token_type=Bearer&expires_in=3600"));
		String[] token = answer("1");
		assertEquals("true", token[1]);
		assertTrue(token[0].contains("BQ-1"));
	}

	@Test
	public void canLaunchTellsInstalledAppsFromMissingOnes() throws Exception {
		ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
		// An activity with a MAIN/LAUNCHER filter gives the package a launch intent;
		// com.example.missing has none, so canLaunch fails for it.
		shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

		bridge.canLaunch(request("1", "canLaunch", null, "[{\"packageName\":\"com.example.app\"}]"));
		assertEquals("true", answer("1")[1]);
		bridge.canLaunch(request("2", "canLaunch", null, "[{\"packageName\":\"com.example.missing\"}]"));
		assertEquals("false", answer("2")[1]);

		bridge.launch(request("3", "launch", null, "[{\"packageName\":\"com.example.app\"}]"));
		// The launch reply is the bare string 0, not JSON-quoted, and the started intent targets
		// the registered package.
		assertEquals("0", answer("3")[0]);
		assertEquals("com.example.app", shadowOf(host.activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void deviceQueriesAnswerAtOnceAndLinksOpen() throws Exception {
		// These three queries return their JSON directly instead of through sendCallback, and each
		// uses the isTouch key.
		assertFalse(new JSONObject(bridge.isTouch()).getBoolean("isTouch"));
		assertFalse(new JSONObject(bridge.isAkuvox()).getBoolean("isTouch"));
		assertFalse(new JSONObject(bridge.isZykronix()).getBoolean("isTouch"));

		bridge.openAppLink(request("1", "openAppLink", null, "https://example.com/app"));
		// openAppLink starts an ACTION_VIEW intent whose data is the given url.
		Intent link = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/app", link.getDataString());

		// Without an activity the page is told so, in a string it can read
		BridgeInterface.getBasicInstance(host.activity).openAppLink(request("2", "openAppLink", null, "https://example.com/app"));
		assertEquals("\"Activity instance not found\"", answer("2")[0]);
	}
}
