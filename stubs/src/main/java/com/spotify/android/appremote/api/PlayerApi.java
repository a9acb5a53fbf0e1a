// Stand-in for the Spotify App Remote SDK's PlayerApi (not served): the Spotify app stand-in's player
// keeps every command it received in `received` ("play <uri>", "pause") and answers each at once;
// once its remote is disconnected, commands fail with SpotifyDisconnectedException and reach nothing.
package com.spotify.android.appremote.api;

import com.spotify.android.appremote.api.error.SpotifyDisconnectedException;
import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Empty;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerApi {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private final SpotifyAppRemote remote;

    PlayerApi(SpotifyAppRemote remote) {
        this.remote = remote;
    }

    private CallResult<Empty> send(String command) {
        if (!remote.isConnected()) return new CallResult<>(null, new SpotifyDisconnectedException());
        received.add(command);
        return new CallResult<>(new Empty(), null);
    }

    public CallResult<Empty> play(String uri) {
        return send("play " + uri);
    }

    public CallResult<Empty> pause() {
        return send("pause");
    }
}
