/*
 * Holds back Facebook SDK setup and flutter_facebook_auth plugin registration until privacy
 * consent, and reaches both only through reflection, so the app still runs when either library is
 * absent. onPrivacyAccepted initialises the SDK first, then registers the auth plugin if an engine
 * is passed in. A volatile flag with a synchronized double check keeps initialisation to one
 * successful pass across threads, and both methods lock the same object.
 */
package com.alretro.linglink

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Facebook SDK 与 flutter_facebook_auth 延迟到用户同意隐私后再初始化。
 * 收到同意回调时调用 onPrivacyAccepted。
 */
object FacebookSdkBootstrap {
    private const val TAG = "FacebookSdkBootstrap"
    private const val AUTH_PLUGIN_CLASS = "app.meedu.flutter_facebook_auth.FlutterFacebookAuthPlugin"

    @Volatile
    private var initialized = false

    /**
     * 用户已同意隐私后调用：完成 Facebook SDK 初始化，并在此时注册 flutter_facebook_auth 插件。
     *
     * @param context 任意 Context（内部使用 application）
     * @param flutterEngine 当前 Flutter 引擎；传入后会注册 flutter_facebook_auth 插件
     */
    fun onPrivacyAccepted(context: Context, flutterEngine: FlutterEngine? = null) {
        ensureSdkInitialized(context)
        if (flutterEngine != null) {
            registerAuthPlugin(flutterEngine)
        }
    }

    private fun ensureSdkInitialized(context: Context) {
        // This is a lock-free fast path; because the flag is volatile, other threads see it once
        // it is set to true.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            try {
                val facebookSdkClass = Class.forName("com.facebook.FacebookSdk")
                val app = context.applicationContext
                // If isInitialized cannot be read the result is null, which counts as not
                // initialised, so sdkInitialize runs.
                val isSdkInitialized = runCatching {
                    facebookSdkClass.getMethod("isInitialized").invoke(null) as? Boolean
                }.getOrNull()

                if (isSdkInitialized != true) {
                    facebookSdkClass.getMethod("sdkInitialize", Context::class.java).invoke(null, app)
                }

                // Failures of setAutoInitEnabled and fullyInitialize are ignored. A failure of
                // either of the two setters that turn off event logging and advertiser ID
                // collection drops to the generic catch, which leaves initialized false so the
                // next call tries again.
                runCatching { facebookSdkClass.getMethod("setAutoInitEnabled", Boolean::class.javaPrimitiveType).invoke(null, true) }
                facebookSdkClass.getMethod("setAutoLogAppEventsEnabled", Boolean::class.javaPrimitiveType).invoke(null, false)
                facebookSdkClass.getMethod("setAdvertiserIDCollectionEnabled", Boolean::class.javaPrimitiveType).invoke(null, false)

                runCatching { facebookSdkClass.getMethod("fullyInitialize").invoke(null) }
                initialized = true
                Log.d(TAG, "Facebook SDK initialized after privacy consent")
            } catch (_: ClassNotFoundException) {
                // An absent SDK is treated as done, so later calls skip the reflection.
                initialized = true
                Log.d(TAG, "Facebook SDK not present, skip")
            } catch (e: Exception) {
                Log.e(TAG, "Facebook SDK deferred init failed", e)
            }
        }
    }

    /**
     * 仅在隐私同意后调用：向 flutterEngine 注册 flutter_facebook_auth，
     * 与 onPrivacyAccepted 已完成 SDK 初始化配合。
     */
    fun registerAuthPlugin(flutterEngine: FlutterEngine) {
        synchronized(this) {
            try {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(AUTH_PLUGIN_CLASS) as Class<out FlutterPlugin>
                // The has check keeps repeated calls on the same engine from adding a second
                // plugin instance.
                if (!flutterEngine.plugins.has(cls)) {
                    val plugin = cls.getDeclaredConstructor().newInstance() as FlutterPlugin
                    flutterEngine.plugins.add(plugin)
                    Log.d(TAG, "flutter_facebook_auth registered after privacy consent")
                }
            } catch (_: ClassNotFoundException) {
                Log.d(TAG, "flutter_facebook_auth not present, skip")
            } catch (e: Exception) {
                Log.e(TAG, "flutter_facebook_auth deferred registration failed", e)
            }
        }
    }
}
