// Stand-in for the Spotify App Remote SDK's SpotifyAppRemote (not served) and, behind it, the Spotify
// app: connect succeeds, on the main thread, when the Spotify app's package is installed (the host
// stand-in installs it) and fails with CouldNotFindSpotifyApp otherwise.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.spotify.android.appremote.api.error.CouldNotFindSpotifyApp;

public class SpotifyAppRemote {
    public static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";
    private final PlayerApi playerApi = new PlayerApi(this);
    private boolean connected = true;

    private SpotifyAppRemote() {}

    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE_NAME, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        boolean found = installed;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (found) listener.onConnected(new SpotifyAppRemote());
            else listener.onFailure(new CouldNotFindSpotifyApp());
        });
    }

    public static void disconnect(SpotifyAppRemote spotifyAppRemote) {
        if (spotifyAppRemote != null) spotifyAppRemote.connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public PlayerApi getPlayerApi() {
        return playerApi;
    }
}
