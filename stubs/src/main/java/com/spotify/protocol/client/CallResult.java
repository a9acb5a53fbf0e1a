// Stand-in for the Spotify App Remote SDK's CallResult (not served): an answered call whose result
// (or error) callback runs as soon as it is set.
package com.spotify.protocol.client;

public class CallResult<T> {
    private final T result;
    private final Throwable error;

    public CallResult(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public CallResult<T> setResultCallback(ResultCallback<T> callback) {
        if (error == null) callback.onResult(result);
        return this;
    }

    public CallResult<T> setErrorCallback(ErrorCallback callback) {
        if (error != null) callback.onError(error);
        return this;
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }
}
