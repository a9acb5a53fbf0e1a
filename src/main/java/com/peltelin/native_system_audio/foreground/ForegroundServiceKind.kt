/*
 * Lists the kinds of foreground work, each with the foreground-service type bits it declares and
 * its default notification channel, text and icon. Type bits depend on the SDK level: below Q
 * every kind carries NONE. displayPriority ranks the kinds, and fromWireName parses the kind
 * strings that arrive in intents.
 */
package com.peltelin.native_system_audio.foreground

import android.content.pm.ServiceInfo
import android.os.Build

/**
 * ForegroundServiceHost and ForegroundServiceLauncher OR and mask serviceTypeFlags, so each value
 * must be a plain bit set.
 */
enum class ForegroundServiceKind(
    val serviceTypeFlags: Int,
    val defaultChannelId: String,
    val defaultChannelName: String,
    val defaultChannelDescription: String,
    val defaultTitle: String,
    val defaultContent: String,
    val defaultSmallIcon: Int,
) {
    MICROPHONE(
        serviceTypeFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        },
        defaultChannelId = "native_system_audio_microphone",
        defaultChannelName = "麦克风录音服务",
        defaultChannelDescription = "后台录音与语音识别时保持麦克风可用",
        defaultTitle = "语音助手正在运行",
        defaultContent = "正在录制音频，点击返回应用",
        defaultSmallIcon = android.R.drawable.ic_btn_speak_now,
    ),
    MEDIA_PROJECTION(
        serviceTypeFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        },
        defaultChannelId = "native_system_audio_screen_capture",
        defaultChannelName = "屏幕捕获服务",
        defaultChannelDescription = "屏幕与系统音频捕获",
        defaultTitle = "语音助手正在运行",
        defaultContent = "正在捕获屏幕和系统音频，点击返回应用",
        defaultSmallIcon = android.R.drawable.ic_menu_camera,
    ),
    CONNECTED_DEVICE(
        serviceTypeFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        },
        defaultChannelId = "native_system_audio_connected_device",
        defaultChannelName = "蓝牙连接服务",
        defaultChannelDescription = "维持蓝牙设备连接",
        defaultTitle = "蓝牙设备连接中",
        defaultContent = "正在维持蓝牙连接",
        defaultSmallIcon = android.R.drawable.stat_sys_data_bluetooth,
    ),
    /**
     * Unions the microphone and connected-device bits. Below Q both halves are NONE, so the union
     * is NONE.
     */
    MICROPHONE_AND_CONNECTED_DEVICE(
        serviceTypeFlags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        }) or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        }),
        defaultChannelId = "native_system_audio_mic_and_ble",
        defaultChannelName = "语音助手后台服务",
        defaultChannelDescription = "后台语音与蓝牙设备",
        defaultTitle = "Lumi",
        defaultContent = "语音助手后台运行中",
        defaultSmallIcon = android.R.drawable.ic_dialog_info,
    ),
    /**
     * Carries no type bits, so a promotion with only this kind ends in the untyped startForeground
     * call.
     */
    KEEP_ALIVE(
        serviceTypeFlags = ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE,
        defaultChannelId = "native_system_audio_keep_alive",
        defaultChannelName = "语音助手后台服务",
        defaultChannelDescription = "保持语音助手运行",
        defaultTitle = "语音助手正在运行",
        defaultContent = "点击返回应用",
        defaultSmallIcon = android.R.drawable.ic_dialog_info,
    );

    /**
     * A larger number ranks higher; for example MEDIA_PROJECTION at 50 outranks MICROPHONE at 40.
     * The when is exhaustive, so a new kind needs a value here.
     */
    val displayPriority: Int
        get() = when (this) {
            MEDIA_PROJECTION -> 50
            MICROPHONE -> 40
            MICROPHONE_AND_CONNECTED_DEVICE -> 35
            CONNECTED_DEVICE -> 30
            KEEP_ALIVE -> 10
        }

    companion object {
        /**
         * Accepts the constant name or its camelCase form after trimming, and otherwise does a
         * case-insensitive match on the constant name. Examples: " keepAlive " gives KEEP_ALIVE,
         * "keep_alive" gives KEEP_ALIVE, and "keepalive" gives null. Null, empty or blank input
         * also gives null.
         */
        fun fromWireName(name: String?): ForegroundServiceKind? {
            if (name.isNullOrBlank()) return null
            return when (name.trim()) {
                "MICROPHONE", "microphone" -> MICROPHONE
                "MEDIA_PROJECTION", "mediaProjection" -> MEDIA_PROJECTION
                "CONNECTED_DEVICE", "connectedDevice" -> CONNECTED_DEVICE
                "MICROPHONE_AND_CONNECTED_DEVICE", "microphoneAndConnectedDevice" ->
                    MICROPHONE_AND_CONNECTED_DEVICE
                "KEEP_ALIVE", "keepAlive" -> KEEP_ALIVE
                else -> entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            }
        }
    }
}
