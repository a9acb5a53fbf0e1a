// Stand-in for the Spotify Auth SDK's AuthorizationResponse (not served): its response types.
package com.spotify.sdk.android.auth;

public class AuthorizationResponse {
    public enum Type {
        TOKEN,
        CODE
    }
}
