/*
 * Runs a started-only Android service that holds a microphone and connected-device foreground slot
 * while the voice assistant is active. onCreate marks the service running, acquires the foreground
 * slot with a notification, then loads the bridge's config and music state. onDestroy reverses
 * this, releasing the same ForegroundServiceKind and clearing the flag. The running flag lives in
 * the companion, so isServiceRunning reflects the current instance.
 */
package com.peltelin.bailian_multimodal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.peltelin.native_system_audio.foreground.ForegroundNotificationConfig
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 百炼语音助手 —— 独立前台 Service
 *
 * 初始化并保活百炼语音助手相关资源。
 */
class BailianMediaService : Service() {

    companion object {
        private const val TAG = "BailianMediaService"

        /** 当前服务是否运行 */
        private val isRunning = AtomicBoolean(false)

        fun isServiceRunning(): Boolean = isRunning.get()

        /** 启动百炼前台服务 */
        fun start(context: Context) {
            // Using the application context means the caller's context is not kept by the intent.
            val intent = Intent(context.applicationContext, BailianMediaService::class.java)
            context.applicationContext.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "BailianMediaService onCreate")
        isRunning.set(true)

        // getIdentifier returns 0 when no launcher mipmap exists, and then the platform info icon
        // is used instead.
        val iconResId = resources.getIdentifier("ic_launcher", "mipmap", packageName)
            .takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info

        ForegroundServices.acquire(
            applicationContext,
            ForegroundServiceKind.MICROPHONE_AND_CONNECTED_DEVICE,
            ForegroundNotificationConfig(
                "Lumi",
                "百炼语音助手后台运行中",
                smallIconResId = iconResId
            )
        )

        // 初始化百炼配置
        BailianNativeBridge.ensureConfigLoaded(applicationContext)
        BailianNativeBridge.ensureMusicStateLoaded(applicationContext)
        BailianNativeBridge.ensureMusicSearchConfigLoaded(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=${intent?.action}")
        // With START_STICKY the system may restart the service after killing it, and then intent
        // can be null, which is why it is read null-safely above.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "BailianMediaService onDestroy")
        isRunning.set(false)

        // The release uses the same kind that was acquired in onCreate.
        ForegroundServices.release(
            applicationContext,
            ForegroundServiceKind.MICROPHONE_AND_CONNECTED_DEVICE
        )

        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
