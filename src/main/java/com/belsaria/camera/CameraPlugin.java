package com.belsaria.camera;

import android.content.Intent;
import android.util.Log;

import com.belsaria.camera.activities.StreamActivity;
import com.belsaria.camera.events.ActivityInstanceEvent;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

public class CameraPlugin extends CordovaPlugin {
	
	private final String TAG = "CameraPlugin";
	private StreamActivity mActivityInstance = null;
	private CallbackContext mCordovaCallback = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result;
		// Kept so that notifyCordova answers the latest call. A successful open is answered later,
		// from onActivityInstance, so any call made in between takes over that answer.
		mCordovaCallback = callbackContext;
		
		switch (action) {
			case "open":
				// Registering before the activity starts ensures its instance event is not missed.
				register();
				open(args.getString(0), args.getBoolean(1), callbackContext);
				result = true;
				break;
			case "close":
				// close answers directly through notifyCordova, so later instance events are no
				// longer needed.
				unregister();
				close();
				result = true;
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}

	private void open(String path, boolean isJpegStream, CallbackContext callbackContext) {
		Log.d(TAG , "[open] Path provided to plugin: " + path);
		String decodedPath = parsePath(path);
		Log.d(TAG, "[open] Stream is jpeg? " + isActuallyJpegStream(decodedPath, isJpegStream));
		if (decodedPath != null) {
			// The static flag is set before launch, so a second open made while the activity
			// starts is rejected with -1.
			if (!StreamActivity.isStreamActive) {
				StreamActivity.isStreamActive = true;
				Log.d(TAG, "[open] Launching activity..");
				Intent intent = new Intent(cordova.getActivity().getBaseContext(), StreamActivity.class);
				intent.putExtra("path", decodedPath);
				intent.putExtra("isJpeg", isJpegStream);
				cordova.getActivity().startActivity(intent);
			} else {
				Log.e(TAG, "[open] A stream is already running");
				callbackContext.error(-1);
			}
		} else {
			Log.e(TAG, "[open] Invalid path provided");
			callbackContext.error(-1);
		}
	}

	/**
	 * Closes the stream
	 */
	private void close() {
		Log.d(TAG, "Closing stream");
		if (mActivityInstance != null && !mActivityInstance.isFinishing()) {
			mActivityInstance.closeStream();
			mActivityInstance.finishActivity();
			notifyCordova(0);
		} else {
			Log.d(TAG, "Activity instance is null, no action required");
			notifyCordova(-1);
		}
	}
	
	/**
	 * Obtain an instance of the activity once created
	 * @param event With the instance of the Activity
	 */
	@Subscribe
	public void onActivityInstance(ActivityInstanceEvent event) {
		mActivityInstance = event.getInstance();
		// The callback gets 0 or -1 from the event's started state, and the instance is kept even
		// when the stream failed to start.
		notifyCordova(event.isStreamStarted() ? 0 : -1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregister();
	}
	
	private void register() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	private void unregister() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
	
	private String parsePath(String path) {
		if (path != null) {
			// The patterns are case-sensitive, so lowercase escapes such as "%3a" stay encoded.
			path = path.replaceAll("%3A", ":");
			path = path.replaceAll("%2F", "/");
			path = path.replaceAll("%40", "@");
			path = path.replaceAll("%3F", "?");
			path = path.replaceAll("%3D", "=");
			path = path.replaceAll("%26", "&");
			path = path.replaceAll("%27", "'");
			path = path.replaceAll("%2C", ",");
			path = path.replaceAll("%2D", "-");
			path = path.replaceAll("%2E", ".");
			path = path.replaceAll("%2B", "+");
			path = path.replaceAll("%2A", "*");
			path = path.replaceAll("%28", "(");
			path = path.replaceAll("%29", ")");
			// In a replaceAll replacement, "$" refers to a group, so it must be escaped to stay
			// literal.
			path = path.replaceAll("%24", "\\$");
			path = path.replaceAll("%23", "#");
			// Decoding "%25" last means "%253A" becomes "%3A" rather than ":".
			path = path.replaceAll("%20", " ");
			path = path.replaceAll("%25", "%");
		}
		return path;
	}

	/**
	 * Checks whether the decoded URL contains the word http. If it does, it is treated as a
	 * jpeg stream. Falls back to the given flag when there is no path.
	 * @param path the decoded stream path
	 * @param isJpeg the flag used when path is null
	 * @return whether the stream is considered a jpeg stream
	 */
	private boolean isActuallyJpegStream(String path, boolean isJpeg) {
		if (path != null) {
			// Locale.ROOT keeps the lowercasing the same whatever the device locale.
			return path.toLowerCase(Locale.ROOT).contains("http");
		}
		return isJpeg;
	}

	/**
	 * Notifies cordova
	 * @param result 0 on success, -1 on error
	 */
	public void notifyCordova(int result) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
		if (result == -1) {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
		}
		pluginResult.setKeepCallback(false); //This way the callback cannot be called again. Reject or Success
		mCordovaCallback.sendPluginResult(pluginResult);
	}
}
