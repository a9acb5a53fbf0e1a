// Stand-in for the Spotify Auth SDK's AuthorizationClient (not served): starts the login screen for a
// result, carrying the request.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;

public class AuthorizationClient {
    public static final String ACTION_LOGIN = "com.spotify.sdk.android.auth.LOGIN";

    public static void openLoginActivity(Activity activity, int requestCode, AuthorizationRequest request) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
            .putExtra("client_id", request.clientId)
            .putExtra("response_type", request.responseType.name().toLowerCase())
            .putExtra("redirect_uri", request.redirectUri)
            .putExtra("scopes", request.scopes), requestCode);
    }
}
