package com.peltelin.microsoft_speech.internal.utils

import android.util.Log

/**
 * 日志封装：转发到 Logcat。
 */
object FileLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
