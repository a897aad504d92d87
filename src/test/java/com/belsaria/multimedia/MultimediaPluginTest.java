/*
 * Drives the multimedia plugin's actions through CordovaHost: Amazon code-pair and browser login,
 * Spotify login and app control, local music, permissions and volume keys. setUp clears the helper
 * singletons by reflection and starts a loopback HTTP server whose replies come from the answers
 * map. It then points the Amazon helper's auth URL at that server, so each test scripts the token
 * endpoints by putting "status body" strings per path before it acts. Pausing and resuming
 * host.controller brings the app back to the foreground, which is when the plugin checks pending
 * logins and reconnects.
 */
package com.belsaria.multimedia;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.belsaria.multimedia.services.AmazonHelper;
import com.belsaria.multimedia.services.LocalMediaHelper;
import com.belsaria.multimedia.services.SpotifyHelper;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.sun.net.httpserver.HttpServer;

import eu.divus.optimav3.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultimediaPluginTest {

	/**
	 * The user_code is what login copies to the clipboard, and verification_uri is what
	 * startBrowser opens.
	 */
	private static final String CODE_PAIR = "{\"user_code\":\"ABC123\",\"device_code\":\"dev-1\",\"verification_uri\":\"https://verify.example/code\",\"expires_in\":600,\"interval\":5}";
	private static final String TOKENS = "{\"access_token\":\"Atza|1\",\"refresh_token\":\"Atzr|1\",\"token_type\":\"bearer\",\"expires_in\":3600}";
	/**
	 * A 400 with this body leaves a code-pair login waiting, without a new answer.
	 */
	private static final String PENDING = "{\"error\":\"authorization_pending\",\"error_description\":\"The code pair has not been authorized\"}";

	private CordovaHost host;
	private MultimediaPlugin plugin;
	private HttpServer amazon;
	/** The Amazon stand-in's answers: path to "status body". */
	private final Map<String, String> answers = new ConcurrentHashMap<>();

	@Before
	public void setUp() throws Exception {
		// The helpers keep tokens and pending logins in static mInstance fields. Nulling them
		// makes getInstance build fresh helpers, and this has to happen before the auth URL is set
		// on the new Amazon instance.
		for (Class<?> helper : new Class<?>[]{AmazonHelper.class, SpotifyHelper.class, LocalMediaHelper.class}) {
			java.lang.reflect.Field instance = helper.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		amazon = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		amazon.createContext("/", exchange -> {
			// Paths with no entry answer 404 with {}. An entry "200 {…}" is split into the status,
			// taken from the first three characters, and the body, taken after the space at index
			// 3.
			String answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "404 {}");
			byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		amazon.start();
		AmazonHelper.Companion.getInstance().setAuthUrl("http://127.0.0.1:" + amazon.getAddress().getPort() + "/");
		host = new CordovaHost();
		plugin = host.plugin("MultimediaPlugin");
	}

	@After
	public void tearDown() {
		amazon.stop(0);
	}

	private CordovaHost.Callback execute(String action, Object... args) throws Exception {
		return CordovaHost.execute(plugin, action, args);
	}

	/**
	 * Fails the test if no result arrives within CordovaHost.await's wait, and otherwise returns
	 * the same callback for chaining.
	 */
	private static CordovaHost.Callback answered(CordovaHost.Callback callback) {
		assertTrue(CordovaHost.await(callback::answered));
		return callback;
	}

	private static void assertOk(CordovaHost.Callback callback) {
		assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
	}

	/**
	 * A String message is compared with getStrMessage. Any other value, such as -1, is compared as
	 * text with getMessage, so assertError(-1, …) expects the message "-1".
	 */
	private static void assertError(Object message, CordovaHost.Callback callback) {
		assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
		assertEquals(String.valueOf(message), message instanceof String ? callback.last().getStrMessage() : callback.last().getMessage());
	}

	private void resumeApp() {
		host.controller.pause().resume();
	}

	// --- Amazon ---

	@Test
	public void codePairLoginIsAuthorizedOnResumeAndSavesTheTokens() throws Exception {
		answers.put("/create/codepair", "200 " + CODE_PAIR);
		// Both flags true select the code-pair login. The first result is the code pair itself,
		// with keepCallback set so that the tokens can follow on the same callback.
		CordovaHost.Callback login = answered(execute("loginWithAmazon", true, true));
		assertOk(login);
		assertEquals(CODE_PAIR, login.last().getStrMessage());
		assertTrue(login.last().getKeepCallback());
		ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		answers.put("/token", "400 " + PENDING);
		resumeApp();
		// Nothing can be awaited for an answer that must not come, so a fixed pause is used before
		// counting results.
		Thread.sleep(500);
		assertEquals(1, login.results.size());

		answers.put("/token", "200 " + TOKENS);
		resumeApp();
		// The second resume finds the tokens, and the same callback then gets its second result.
		assertTrue(CordovaHost.await(() -> login.results.size() == 2));
		assertOk(login);
		assertEquals(TOKENS, login.last().getStrMessage());
		// The refresh token is saved right after the answer, on the same thread
		assertTrue(CordovaHost.await(() -> AmazonHelper.Companion.getInstance().getRefreshTokenSafely(host.activity) != null));

		// Signed in is answered as "0", and signed out as an error with -1.
		assertEquals("0", answered(execute("isSignedInWithAmazon")).last().getMessage());
		assertEquals("Atza|1", answered(execute("getTokenWithAmazon")).last().getStrMessage());
		assertOk(answered(execute("signOutWithAmazon")));
		assertError(-1, answered(execute("isSignedInWithAmazon")));
	}

	@Test
	public void authorizeWithAmazonReportsRefusalsAndMissingLogin() throws Exception {
		// Without a prior login, authorizing answers -1.
		assertError(-1, answered(execute("authorizeWithAmazon")));

		answers.put("/create/codepair", "200 " + CODE_PAIR);
		answered(execute("loginWithAmazon", true, true));
		answers.put("/token", "400 {\"error\":\"invalid_grant\",\"error_description\":\"expired\"}");
		// A refused grant is answered with an empty error message, while a reply missing fields
		// answers -1, as the next lines show.
		assertError("", answered(execute("authorizeWithAmazon")));

		answers.put("/create/codepair", "200 {\"user_code\":\"ABC123\"}");
		assertError(-1, answered(execute("loginWithAmazon", true, true)));
		answers.put("/create/codepair", "500 {}");
		// A server failure while creating the code pair is reported with an empty message.
		assertError("", answered(execute("loginWithAmazon", true, true)));
	}

	@Test
	public void refreshTokenWithAmazonAnswersTheNewCredentialsOrError() throws Exception {
		answers.put("/token", "200 " + TOKENS);
		CordovaHost.Callback refreshed = answered(execute("refreshTokenWithAmazon", "Atzr|0"));
		assertOk(refreshed);
		assertEquals(TOKENS, refreshed.last().getStrMessage());

		answers.put("/token", "400 {\"error\":\"invalid_grant\"}");
		assertError(-1, answered(execute("refreshTokenWithAmazon", "Atzr|0")));
		answers.put("/token", "200 {\"access_token\":\"Atza|2\"}");
		// A 200 answer without a refresh token still counts as failure and answers -1.
		assertError(-1, answered(execute("refreshTokenWithAmazon", "Atzr|0")));
	}

	@Test
	public void startBrowserOpensTheVerificationPageOnlyDuringACodePairLogin() throws Exception {
		assertError(-1, answered(execute("startBrowser")));

		answers.put("/create/codepair", "200 " + CODE_PAIR);
		answered(execute("loginWithAmazon", true, true));
		// Drains whatever the login started on the activity. The browser intent checked next is
		// recorded on the application instead.
		shadowOf(host.activity).getNextStartedActivity();
		assertOk(answered(execute("startBrowser")));

		Intent browser = shadowOf(RuntimeApplication.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://verify.example/code", browser.getDataString());
	}

	@Test
	public void browserLoginWithoutAnswerTimesOutOnResume() throws Exception {
		// A false first flag selects the browser login, which answers nothing until the app
		// resumes.
		CordovaHost.Callback login = execute("loginWithAmazon", false, true);
		assertTrue(login.results.isEmpty());

		resumeApp();
		// After the resume, the main looper is advanced by 6.6 s, and by then the login has given
		// up with -1.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6600));

		assertError(-1, login);
	}

	// --- Spotify ---

	/** What Spotify's LoginActivity returns for this redirect. */
	public static Intent spotifyAnswer(String uri) {
		Bundle response = new Bundle();
		// A fragment with access_token yields a token, while a query with error yields a failed
		// response.
		response.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(uri)));
		return new Intent().putExtra("EXTRA_AUTH_RESPONSE", response);
	}

	@Test
	public void spotifyLoginAnswersTheTokenFromTheActivityResult() throws Exception {
		CordovaHost.Callback login = execute("loginWithSpotify", "client-1", "app://callback", "spotify:track:1");
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertNotNull(started);

		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK,
				spotifyAnswer("app://callback#access_token=BQ-1&token_type=Bearer&expires_in=3600"));

		assertOk(answered(login));
		// The success message is JSON that holds the access_token.
		assertEquals("BQ-1", new JSONObject(login.last().getMessage()).getString("access_token"));
		assertEquals("BQ-1", answered(execute("getTokenWithSpotify")).last().getStrMessage());
		assertEquals("0", answered(execute("isSignedInWithSpotify")).last().getMessage());
		assertOk(answered(execute("signOutWithSpotify")));
		assertError(-1, answered(execute("isSignedInWithSpotify")));
		assertError(-1, answered(execute("getTokenWithSpotify")));
	}

	@Test
	public void spotifyConnectionComesBackWhenTheAppResumes() throws Exception {
		PackageInfo spotify = new PackageInfo();
		spotify.packageName = "com.spotify.music";
		// With the Spotify package installed, login also connects, and isConnected follows the
		// app's stop and restart.
		shadowOf(host.activity.getPackageManager()).installPackage(spotify);
		CordovaHost.Callback login = execute("loginWithSpotify", "client-1", "app://callback", "");
		shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, spotifyAnswer("app://callback#access_token=BQ-1&token_type=Bearer&expires_in=3600"));
		answered(login);
		assertTrue(SpotifyHelper.Companion.getInstance().isConnected());

		host.controller.pause().stop();
		assertFalse(SpotifyHelper.Companion.getInstance().isConnected());
		host.controller.restart().resume();
		assertTrue(SpotifyHelper.Companion.getInstance().isConnected());
	}

	@Test
	public void spotifyLoginWithoutTokenAnswersError() throws Exception {
		CordovaHost.Callback login = execute("loginWithSpotify", "client-1", "app://callback", "");
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();

		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK,
				spotifyAnswer("app://callback?error=access_denied"));

		assertError(-1, answered(login));
	}

	@Test
	public void spotifyAppIsFoundAndOpenedOnlyWhenInstalled() throws Exception {
		// Without the package installed, both calls answer -1.
		assertError(-1, answered(execute("isSpotifyAppInstalled")));
		assertError(-1, answered(execute("openSpotify", "home")));

		PackageInfo spotify = new PackageInfo();
		spotify.packageName = "com.spotify.music";
		shadowOf(host.activity.getPackageManager()).installPackage(spotify);
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("spotify:home"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.spotify.music";
		info.activityInfo.name = "MainActivity";
		// Registers an activity for the view intent of spotify:home, so openSpotify finds
		// something to start.
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(open, info);

		assertOk(answered(execute("isSpotifyAppInstalled")));
		assertOk(answered(execute("openSpotify", "home")));
		assertEquals("spotify:home", shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	// --- Local music and permissions ---

	public static class MediaProvider extends ContentProvider {
		/**
		 * The same static cursor is answered for every query. Each test sets it before the
		 * provider is registered.
		 */
		static MatrixCursor tracks;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return tracks; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void getLocalMusicListsTheMediaStoreTracks() throws Exception {
		MediaProvider.tracks = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
		MediaProvider.tracks.addRow(new Object[]{1L, "one.mp3", 1000L, 2048L});
		MediaProvider.tracks.addRow(new Object[]{2L, "two.mp3", 2000L, 4096L});
		// The provider is registered under the MediaStore authority, so the plugin's media queries
		// reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

		CordovaHost.Callback music = answered(execute("getLocalMusic"));
		assertOk(music);
		JSONArray tracks = new JSONArray(music.last().getMessage());
		assertEquals(2, tracks.length());
		// Each track is a JSON object keyed by the column names, for example _display_name, _size,
		// duration and _id.
		assertEquals("two.mp3", tracks.getJSONObject(1).getString("_display_name"));
		assertEquals(4096L, tracks.getJSONObject(1).getLong("_size"));
		assertEquals(2000L, tracks.getJSONObject(1).getLong("duration"));
		assertEquals(2L, tracks.getJSONObject(1).getLong("_id"));

		MediaProvider.tracks = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID});
		// A cursor that has only the _ID column is answered with -1.
		assertError(-1, answered(execute("getLocalMusic")));
	}

	@Test
	public void requestNeededPermissionAnswersGrantedOrDenied() throws Exception {
		CordovaHost.Callback asked = execute("requestNeededPermission");
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
		host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertError(-1, answered(asked));

		// Once both permissions are granted beforehand, the request succeeds without a dialog.
		shadowOf(RuntimeApplication.get()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
		assertOk(answered(execute("requestNeededPermission")));
	}

	// --- Volume keys ---

	@Test
	public void volumeKeysPressedInTheAppAreAnswered() throws Exception {
		CordovaHost.Callback keys = execute("setVolumeKeyListener", true, true);
		// Turning the listener on answers nothing right away. Each key press answers on this same
		// callback later.
		assertTrue(keys.results.isEmpty());

		host.activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		host.activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));

		// A press and release of the same key give a single result.
		assertEquals(1, keys.results.size());
		JSONObject event = new JSONObject(keys.last().getMessage());
		assertEquals("KEYCODE_VOLUME_UP", event.getString("event"));
		assertTrue(event.has("volumeLevel"));
		assertTrue(keys.last().getKeepCallback());

		execute("setVolumeKeyListener", false, false);
		host.activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// With the listener off, a further key press adds no result.
		assertEquals(1, keys.results.size());
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		// An unknown action makes execute return false.
		assertFalse(plugin.execute("unknown", new JSONArray(), new CordovaHost.Callback()));
	}

	private static class RuntimeApplication {
		static android.app.Application get() {
			// Starts made from the application context are recorded on this application's shadow,
			// not on the activity's.
			return org.robolectric.RuntimeEnvironment.getApplication();
		}
	}
}
