/*
 * Stand-in for Spotify App Remote (not served), which talks to the Spotify app: it connects when the Spotify app
 * is installed and fails otherwise; it controls no playback.
 */
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class SpotifyAppRemote {

    private static final String SPOTIFY_PACKAGE = "com.spotify.music";

    private final ConnectionParams params;
    private boolean connected = true;

    private SpotifyAppRemote(ConnectionParams params) {
        this.params = params;
    }

    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        try {
            context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onFailure(new IllegalStateException("The Spotify app is not installed"));
            return;
        }
        listener.onConnected(new SpotifyAppRemote(params));
    }

    public static void disconnect(SpotifyAppRemote spotifyAppRemote) {
        if (spotifyAppRemote != null) {
            spotifyAppRemote.connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
