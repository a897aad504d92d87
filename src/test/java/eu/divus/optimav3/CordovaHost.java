package eu.divus.optimav3;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts MainActivity as the app does and hands out the plugins Cordova made from config.xml.
 */
public class CordovaHost {

	public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	public final MainActivity activity = controller.get();

	public CordovaWebView webView() {
		try {
			java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
			field.setAccessible(true);
			return (CordovaWebView) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends CordovaPlugin> T plugin(String name) {
		return (T) webView().getPluginManager().getPlugin(name);
	}

	/** Calls the plugin as cordova.exec does, then runs what it posted to the main looper. */
	public static Callback execute(CordovaPlugin plugin, String action, Object... args) throws JSONException {
		Callback callback = new Callback();
		assertTrue(plugin.execute(action, new JSONArray(args), callback));
		shadowOf(getMainLooper()).idle();
		return callback;
	}

	/** Asserts that the last answer is 0 with OK, or -1 with ERROR. */
	public static void assertCode(int code, Callback callback) {
		assertEquals((code == 0 ? PluginResult.Status.OK : PluginResult.Status.ERROR).ordinal(), callback.last().getStatus());
		assertEquals(String.valueOf(code), callback.last().getMessage());
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** A callback that records what the plugin sends. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<>();

		public Callback() {
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}

		public PluginResult last() {
			return results.isEmpty() ? null : results.get(results.size() - 1);
		}

		public boolean answered() {
			return !results.isEmpty();
		}
	}
}
