// Stand-in for the Spotify App Remote SDK's PlayerApi (not served): the Spotify app stand-in's player
// keeps every command it received in `received` ("play <uri>", "pause") and answers each at once.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Empty;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerApi {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public CallResult<Empty> play(String uri) {
        received.add("play " + uri);
        return new CallResult<>(new Empty());
    }

    public CallResult<Empty> pause() {
        received.add("pause");
        return new CallResult<>(new Empty());
    }
}
