/*
 * Keeps string entries in memory, mirrored in a private SharedPreferences file, and changes them
 * by direct calls or by an in-app broadcast. initialize must run first: it registers the receiver,
 * opens the file and loads all stored entries; before that, writes only change memory. Each write
 * swaps in a new map and saves to the file in the background.
 */
package com.peltelin.user_portrait

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

object UserPortrait {
    private const val TAG = "UserPortrait"
    private const val PREF_NAME = "deep_voice_user"

    /**
     * Null until initialize succeeds; while it is null, set and clean skip the file.
     */
    private var prefs: SharedPreferences? = null

    private var portrait: Map<String, Any?> = mapOf()

    private var appcontext: Context? = null


    fun initialize(context: Context) {
        try {
            val filter = IntentFilter().apply {
                addAction("com.peltelin.user_portrait.UPDATE_PORTRAIT")
            }
            // 为了兼容性处理：在 Android 13 (API 33) 以上需要添加 RECEIVER_NOT_EXPORTED 标志
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    controlReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                // Below Android 13 a receiver registered at run time is exported, so a signature
                // permission keeps other apps from sending the update.
                context.registerReceiver(
                    controlReceiver,
                    filter,
                    "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",
                    null
                )
            }
            appcontext = context
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            portrait = prefs!!.all
        } catch (e: Exception) {
            Log.d(TAG, "初始化语音交互代理时发生异常", e)
        }
    }

    // 广播监听
    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "接受到通知事件 ${intent?.action}")
            when (intent?.action) {
                "com.peltelin.user_portrait.UPDATE_PORTRAIT" -> {
                    val key = intent.getStringExtra("key")
                    val value = intent.getStringExtra("value")
                    Log.d(TAG, "收到 UPDATE_PORTRAIT 广播 $key:$value")
                    // A missing or empty key is ignored, but an empty value is still stored.
                    if (!key.isNullOrEmpty() && value != null) {
                        Log.d(TAG, "接收到画像更新：$key = $value")
                        set(key, value)
                    }
                }
            }
        }
    }

    /**
     * Skips null values and turns the rest into text, so a stored Int 3 comes back as "3".
     */
    fun getAll(): Map<String, String> {
        return portrait.filter { it.value != null }.mapValues {
            it.value.toString()
        }
    }

    fun set(key: String, value: String) {
        val editor = prefs?.edit()
        editor?.putString(key, value)
        // 异步，不阻塞
        editor?.apply()
        // Copies the map, adds or overwrites the key, then swaps the copy in.
        portrait = portrait.toMutableMap().apply {
            put(key, value)
        }
    }

    /**
     * Memory is emptied at once, while the file is cleared in the background.
     */
    fun clean() {
        portrait = mapOf()
        prefs?.edit()?.clear()?.apply()
    }
}
