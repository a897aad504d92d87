/*
 * Stand-in for Spotify App Remote's Connector (not served): the answer to a connection request.
 */
package com.spotify.android.appremote.api;

public interface Connector {

    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable error);
    }
}
