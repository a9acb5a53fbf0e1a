/*
 * Wraps Spotify's authorization and App Remote SDKs to sign in, connect to the Spotify app and
 * start or pause playback. initialize first opens the login screen and then starts the remote
 * connection. The connection listener stores the remote and its player API, which play and pause
 * need. All failures are only logged, and calls made before a connection exists do nothing.
 */
package de.sytenix.spotify_sdk

import android.app.Activity
import android.content.Context
import android.util.Log

import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.PlayerApi
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.android.appremote.api.error.AuthenticationFailedException
import com.spotify.android.appremote.api.error.CouldNotFindSpotifyApp
import com.spotify.android.appremote.api.error.NotLoggedInException
import com.spotify.android.appremote.api.error.OfflineModeException
import com.spotify.android.appremote.api.error.SpotifyConnectionTerminatedException
import com.spotify.android.appremote.api.error.SpotifyDisconnectedException
import com.spotify.android.appremote.api.error.SpotifyRemoteServiceException
import com.spotify.android.appremote.api.error.UnsupportedFeatureVersionException
import com.spotify.android.appremote.api.error.UserNotAuthorizedException
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

/**
 * Login needs the given context to be an Activity, while the remote connection uses its
 * application context.
 */
class SpotifySdkHelper(private val context: Context? = null) {
    /**
     * If no Activity was given, getAccessToken throws and the connection is never attempted;
     * otherwise this returns true whether or not either step works, since both finish later.
     */
    fun initialize(clientId: String, redirectUrl: String): Boolean {
        getAccessToken(clientId, redirectUrl, "")
        connectToSpotify(clientId, redirectUrl)
        return true
    }
    private var applicationContext: Context? = context?.applicationContext
    private var applicationActivity: Activity? = context as? Activity
    private var spotifyAppRemote: SpotifyAppRemote? = null
    /**
     * Set only by a successful connection and stays null until then.
     */
    private var playerApi: PlayerApi? = null

    private val loggingTag = "spotify_sdk"
    private val errorConnection = "errorConnection"
    /**
     * Identifies the login result when it returns to the Activity.
     */
    private val requestCodeAuthentication = 1337

    /**
     * A null or blank client ID or redirect URL makes this return without connecting.
     */
    fun connectToSpotify(clientId: String?, redirectUrl: String?) {
        if (clientId == null || clientId.isBlank()) {
            return
        }

        if (redirectUrl == null || redirectUrl.isBlank()) {
            return
        }

        // showAuthView lets the Spotify app show its own authorization screen if the user has not
        // yet approved this client.
        val params = ConnectionParams
            .Builder(clientId)
            .setRedirectUri(redirectUrl)
            .showAuthView(true)
            .build()

        // Drops any earlier remote before opening a new one.
        SpotifyAppRemote.disconnect(spotifyAppRemote)

        // Local to this call and captured by the listener, so it records only whether this
        // particular connection attempt succeeded.
        var initiallyConnected = false
        SpotifyAppRemote.connect(
            applicationContext,
            params,
            object : Connector.ConnectionListener {
                // Runs later, once the Spotify app accepts; from then on play and pause can reach
                // the player.
                override fun onConnected(spotifyAppRemoteValue: SpotifyAppRemote) {
                    spotifyAppRemote = spotifyAppRemoteValue
                    playerApi = spotifyAppRemote?.playerApi

                    initiallyConnected = true
                    Log.d(loggingTag, "App Remote successfully connected")
                }

                override fun onFailure(throwable: Throwable) {
                    throwable.toString()

                    // Maps the failure type to a readable message; the message is only logged, and
                    // no reconnect is tried here.
                    val errorString: String =
                        if (throwable is SpotifyDisconnectedException || throwable is SpotifyConnectionTerminatedException) {
                            "The Spotify app was/is disconnected by the Spotify app." +
                                    "Reconnect necessary"
                        } else if (throwable is CouldNotFindSpotifyApp) {
                            "The Spotify app is not installed on the device"
                        } else if (throwable is AuthenticationFailedException) {
                            "Partner app failed to authenticate with Spotify. Check client credentials " +
                                    "and make sure your app is registered correctly at developer.spotify.com"
                        } else if (throwable is UserNotAuthorizedException) {
                            "Indicates the user did not authorize this client of App Remote to use Spotify on" +
                                    " the users behalf."
                        } else if (throwable is UnsupportedFeatureVersionException) {
                            "Spotify app can't support requested features. User should update Spotify app."
                        } else if (throwable is OfflineModeException) {
                            "Spotify user has set their Spotify app to be in offline mode"
                        } else if (throwable is NotLoggedInException) {
                            "User has logged out from Spotify."
                        } else if (throwable is SpotifyRemoteServiceException) {
                            "Encapsulates possible SecurityException and IllegalStateException errors."
                        } else {
                            errorConnection
                            "Something went wrong connecting spotify remote"
                        }

                    Log.d(loggingTag, errorString)

                    if (initiallyConnected) {
                    }
                }
            })
    }

    fun getAccessToken(clientId: String?, redirectUrl: String?, scope: String?) {
        // Checked before the arguments, so a missing Activity throws even when clientId is blank.
        if (applicationActivity == null) {
            throw IllegalStateException("getAccessToken needs a foreground activity")
        }

        if (clientId == null || clientId.isBlank()) {
            return
        }

        if (redirectUrl == null || redirectUrl.isBlank()) {
            return
        }

        // A comma-separated list such as "streaming,user-read-email" becomes two scopes; a null
        // scope passes null.
        val stringScope: Array<String>? = scope?.split(",")?.toTypedArray()

        // Asks for a TOKEN response, so the result carries an access token directly.
        val builder =
            AuthorizationRequest.Builder(clientId, AuthorizationResponse.Type.TOKEN, redirectUrl)

        builder.setScopes(stringScope)
        val request = builder.build()

        AuthorizationClient.openLoginActivity(
            applicationActivity,
            requestCodeAuthentication,
            request
        )
    }

    fun disconnectFromSpotify() {
        // Previously connected?
        if (spotifyAppRemote?.isConnected == true) {
            // Only disconnects a remote that reports it is connected; the stored remote and player
            // API are kept.
            SpotifyAppRemote.disconnect(spotifyAppRemote)
        }
    }

    fun play(spotifyUri: String?) {
        // Needs a connected player and a non-blank URI; otherwise nothing happens and nothing is
        // logged.
        if (playerApi != null && spotifyUri != null && !spotifyUri.isBlank()) {
            playerApi!!.play(spotifyUri).setErrorCallback { throwable ->
                Log.e(loggingTag, "Play request failed: $throwable")
            }
        }
    }

    fun pause() {
        if (playerApi != null) {
            // The pause result is ignored; only failures are logged.
            playerApi!!
                .pause()
                .setResultCallback { empty ->
                }.setErrorCallback { throwable ->
                    Log.e(loggingTag, "Pause request failed: $throwable")
                }
        }
    }
}
