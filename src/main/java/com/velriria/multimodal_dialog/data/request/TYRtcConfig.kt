/*
 * Mutable holder of RTC link options: every field is a public var with a default, and the two
 * observer configs and the external stream config start as null.
 */
package com.velriria.multimodal_dialog.data.request

import com.alivc.rtc.AliRtcEngine

/**
 * RTC 链路配置，TYRtcEngine.configParams 读取。
 */
class TYRtcConfig {
    /** true 使用 RTC 内置采集与播放，false 走外部音频流 */
    var isUseRtcInternalAudio: Boolean = true
    var audioCaptureObserveConfig: AliRtcEngine.AliRtcAudioFrameObserverConfig? = null
    var audioPlaybackObserveConfig: AliRtcEngine.AliRtcAudioFrameObserverConfig? = null
    var externalAudioStreamConfig: AliRtcEngine.AliRtcExternalAudioStreamConfig? = null
    var isEnableVolumeDetection: Boolean = false
    /** 仅订阅形象（agent）的媒体流 */
    var isSubscribeAvatarMediaOnly: Boolean = false

    /**
     * Prints only the three boolean flags and leaves the nullable AliRtcEngine configs out.
     */
    override fun toString(): String {
        return "TYRtcConfig(isUseRtcInternalAudio=$isUseRtcInternalAudio, isEnableVolumeDetection=$isEnableVolumeDetection, isSubscribeAvatarMediaOnly=$isSubscribeAvatarMediaOnly)"
    }
}
