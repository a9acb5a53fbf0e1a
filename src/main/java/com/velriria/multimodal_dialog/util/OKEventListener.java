/*
 * Times HTTP calls by storing the wall-clock start in a field, then logging the request URL with
 * the elapsed milliseconds on success or, with the exception, on failure.
 */
package com.velriria.multimodal_dialog.util;

import okhttp3.Call;
import okhttp3.EventListener;

import java.io.IOException;

/**
 * Logs how long each ApiCaller call takes, and why it failed.
 */
public class OKEventListener extends EventListener {
    private static final String TAG = "OKEventListener";
    /**
     * Holds only the latest callStart time; another callStart on the same instance replaces it.
     */
    private long callStartMs;

    @Override
    public void callStart(Call call) {
        callStartMs = System.currentTimeMillis();
    }

    @Override
    public void callEnd(Call call) {
        ConvLog.d(TAG, "callEnd " + call.request().url() + " cost=" + (System.currentTimeMillis() - callStartMs) + "ms");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        ConvLog.w(TAG, "callFailed " + call.request().url() + " cost=" + (System.currentTimeMillis() - callStartMs) + "ms: " + ioe);
    }
}
