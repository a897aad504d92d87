/*
 * Stand-in for Spotify App Remote's ConnectionParams (not served): the client id and redirect uri of a connection.
 */
package com.spotify.android.appremote.api;

public class ConnectionParams {

    private final String clientId;
    private final String redirectUri;

    private ConnectionParams(String clientId, String redirectUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    public static class Builder {
        private final String clientId;
        private String redirectUri;

        public Builder(String clientId) {
            this.clientId = clientId;
        }

        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public ConnectionParams build() {
            return new ConnectionParams(clientId, redirectUri);
        }
    }
}
