// Stand-in for the Spotify App Remote SDK's CallResult (not served): an answered call whose result
// callback runs as soon as it is set.
package com.spotify.protocol.client;

public class CallResult<T> {
    private final T result;

    public CallResult(T result) {
        this.result = result;
    }

    public CallResult<T> setResultCallback(ResultCallback<T> callback) {
        callback.onResult(result);
        return this;
    }

    public CallResult<T> setErrorCallback(ErrorCallback callback) {
        return this;
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }
}
