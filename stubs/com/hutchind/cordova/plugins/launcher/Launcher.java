/*
 * Stand-in for the app launcher Cordova plugin (com.hutchind.cordova.plugins.launcher, installed separately and not
 * served): the two methods the page bridge reaches by reflection. It checks and starts apps through the real
 * PackageManager and intents, and answers through the bridge.
 */
package com.hutchind.cordova.plugins.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.helper.plugin.bridge.BridgeInterface;

public class Launcher {

    public Launcher() {
    }

    /** args[0]: {packageName} or {uri}; answers 0 when an app can be started for it, -1 otherwise. */
    public void canLaunchThroughReflection(String id, JSONArray args, Activity activity) throws JSONException {
        answer(id, intentFor(args.getJSONObject(0), activity) != null);
    }

    /** args[0]: {packageName} or {uri}; starts the app and answers 0, or -1 when none can be started. */
    public void launchThroughReflection(String id, JSONArray args, Activity activity) throws JSONException {
        Intent intent = intentFor(args.getJSONObject(0), activity);
        boolean started = false;
        if (intent != null) {
            try {
                activity.startActivity(intent);
                started = true;
            } catch (ActivityNotFoundException ignored) {
                // nothing can open it
            }
        }
        answer(id, started);
    }

    private Intent intentFor(JSONObject target, Activity activity) {
        if (target.has("packageName")) {
            return activity.getPackageManager().getLaunchIntentForPackage(target.optString("packageName"));
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(target.optString("uri")));
        return view.resolveActivity(activity.getPackageManager()) != null ? view : null;
    }

    private void answer(String id, boolean succeeded) {
        BridgeInterface.onReflectionCommandReceived(id, succeeded ? "0" : "-1", false, succeeded);
    }
}
