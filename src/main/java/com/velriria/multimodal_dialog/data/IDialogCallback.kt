/*
 * Receives everything a running dialog reports back: state changes, events, synthesized and
 * playback audio, timeouts, readiness, errors, keyword hits, start and interrupt results, sound
 * levels, a render view and debug information. Errors arrive as a non-null TYError in
 * onErrorReceived. In onStartResult and onInterruptResult the errorInfo is nullable, alongside a
 * success flag.
 */
package com.velriria.multimodal_dialog.data

import android.view.SurfaceView
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.Constant

/**
 * 当需要进行对话时需要实现此接口来接收回调数据。
 *
 */
interface IDialogCallback {

    /**
     * 对话状态变化时调用。
     */
    fun onConvStateChangedCallback(state: ConvConstants.DialogState)

    /**
     * 收到对话框事件。
     *
     * @param event 对话框事件
     */
    fun onConvEventCallback(event: ConvEvent?)

    /**
     * The bytes may be null, so implementers must check before use.
     */
    fun onSynthesizedSpeech(bytes: ByteArray?)

    /**
     * 获取播放的音频数据
     *
     * @param bytes
     */
    fun onPlaybackAudioData(bytes: ByteArray?)

    /**
     * 当对话框超时时调用。
     */
    fun onSpeechTimeout(timeout: Long)

    /**
     * 准备好进行语音输入时调用。
     *
     */
    fun onReadyToSpeech(dialogId: String?)


    /**
     * 出现错误时调用。
     *
     * @param errorInfo 错误信息
     */
    fun onErrorReceived(errorInfo: TYError)

    /**
     * 检测到关键词时调用。
     *
     */
    fun onKeyWordSpotted(word: String?, type: Constant.KeyWordsType)


    /**
     * 启动时返回。
     */
    fun onStartResult(isSuccess: Boolean, errorInfo: TYError?)

    /**
     * 当对话框说话人的音量更新时调用。
     *
     */
    fun onConvSoundLevelCallback(audioLevel: Float, audioType: Constant.TYVolumeSourceType)

    /**
     * 中断结果
     */
    fun onInterruptResult(isSuccess: Boolean, errorInfo: TYError?)

    /**
     * renderView is nullable, so implementers must handle a call with no view.
     */
    fun onGotRenderView(renderView: SurfaceView?)

    /**
     * 提供不同等级的调试信息
     */
    fun onDebugInfoTrack(level: Int, type: Constant.TYDebugInfoType, debugInfo: String?)
}
