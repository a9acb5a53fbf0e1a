/*
 * Sends blocking JSON HTTP requests through one shared OkHttp client and turns the reply body into
 * a JSONObject. getInstance lazily creates the single instance, and callApi builds the request
 * with createRequestFromHeader, runs it on the calling thread, then parses either the success or
 * the error body. Debug builds add body-level logging, an event listener and a 30-second read
 * timeout to the client.
 */
package com.velriria.multimodal_dialog.util;

import android.util.Log;

import com.alibaba.ty.conv.BuildConfig;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class ApiCaller {
    private static final String TAG = "ApiCaller";
    private OkHttpClient client;
    private static ApiCaller instance;
    private boolean isLongLog = false;
    private OkHttpClient clientWithTimeout;

    private ApiCaller() {
        client = new OkHttpClient().newBuilder().build();
        if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            client = new OkHttpClient.Builder()
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addNetworkInterceptor(logging)
                    .eventListener(new OKEventListener())
                    .build();
        } else {
            client = new OkHttpClient.Builder().build();
        }
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each construct an instance.
     */
    public static synchronized ApiCaller getInstance() {
        if (instance == null) {
            instance = new ApiCaller();
        }
        return instance;
    }

    /**
     * Returns the parsed body of any response that has one, error statuses included, so callers
     * must read the JSON to tell failure from success. It returns null when the call or parsing
     * throws, when the body is not JSON, or when a successful response has no body.
     */
    public JSONObject callApi(String url, String method, String requestJsonBody, Map<String, String> headers) {
        // Built outside the try, so a null headers map or a null header value throws to the caller
        // instead of producing null.
        Request request = createRequestFromHeader(url, method, requestJsonBody, headers);
        Log.d(TAG, "callApi url: " + url);
        // Try-with-resources closes the response, which releases the connection even when JSON
        // parsing throws.
        try (Response response = client.newCall(request).execute()) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "callApi request headers: " + request.headers());
                Log.d(TAG, "callApi response : " + response);
            }
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    Log.d(TAG, "traceId: " + response.header("Eagleeye-Traceid"));
                    String result = response.body().string();
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "callApi result: " + result);
                    }
                    return new JSONObject(result);
                }
            } else {
                Log.e(TAG, "callApi error:" + response.code());
                if (response.body() != null) {
                    String errorResponse = response.body().string();
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "callApi error:" + errorResponse);
                    }
                    return new JSONObject(errorResponse);
                } else {
                    // Thrown only to reach the catch below, which logs it and falls through to the
                    // null return.
                    throw new Exception("Request failed: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "callApi error2:" + e);
        }
        return null;
    }

    private Request createRequestFromHeader(String url, String method, String requestJsonBody, Map<String, String> headers) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // Only the exact string "POST" attaches a body; any other method, null included, leaves
        // the builder on its default GET.
        if (Objects.equals(method, "POST")) {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJsonBody);
            requestBuilder.post(body);
        }

        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("accept", "application/json");
        // Headers are added, not set, so a caller key such as Content-Type is sent alongside the
        // default rather than replacing it.
        for (String key : headers.keySet()) {
            requestBuilder.addHeader(key, Objects.requireNonNull(headers.get(key)));
        }
        return requestBuilder.build();
    }
}
