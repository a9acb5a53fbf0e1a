/*
 * Application class whose onCreate runs FlutterApplication's setup, then logs that the process has
 * started.
 */
package com.alretro.linglink

import android.util.Log
import io.flutter.app.FlutterApplication

class MyApp : FlutterApplication() {
    companion object {
        private const val TAG = "MyApp"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MyApp onCreate - 进程启动")
    }
}
