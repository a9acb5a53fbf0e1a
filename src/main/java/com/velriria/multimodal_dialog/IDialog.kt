/*
 * Declares the internal contract a dialog engine implements. A session is started with an API key
 * and an optional dialog id and task id, driven by speech controls, text requests, audio and video
 * frames, and interruption, then ended with stop and destroy. Results flow back through the
 * IDialogCallback given to createConversation, not through return values. The exceptions are
 * getNetworkQuality and isDuplexMode, which return their answers directly.
 */
package com.velriria.multimodal_dialog

import android.content.Context
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import com.velriria.multimodal_dialog.oss.OssParam
import com.velriria.multimodal_dialog.oss.OssUploadCallBack
import com.velriria.multimodal_dialog.video.IVideoChatPushFrameCallback
import com.velriria.multimodal_dialog.video.TYVideoFrame
import org.json.JSONObject

/**
 * 这个接口定义了一个对话框的操作
 *
 */
internal interface IDialog {

    /**
     * 启动语音对话服务。
     *
     */
    fun start(apiKey: String, dialogId: String?, taskId: String?)

    /**
     * 停止语音对话服务。
     */
    fun stop()

    fun setDialogTimeout(timeout: Long)

    /**
     * 电话模式启动
     * */
    fun startSpeech()

    /**
     * 电话模式停止
     * */
    fun stopSpeech()

    /**
     * 取消语音识别
     * */
    fun cancelSpeech()

    /**
     * The type and params may be null, but text is required.
     */
    fun requestToRespond(type: String?, text: String, params: JSONObject?)


    /**
     * 中断当前对话，包括语音中断， 文本中断
     *
     */
    fun interrupt()

    /**
     * 发送音频数据到服务器。
     *
     * @param audioData 音频数据的字节数组。
     */
    fun sendAudioData(audioData: ByteArray)

    /**
     * 获取当前的音频网络质量
     */
    fun getNetworkQuality(): Int

    /**
     * Binds the request parameters to the callback that will receive state changes, events, audio
     * and errors for this conversation.
     */
    fun createConversation(params: MultiModalRequestParam, chatCallback: IDialogCallback)

    /**
     * 上传ossImage
     */
    fun ossUploadImg(context: Context, ossParam: OssParam, callBack: OssUploadCallBack)

    /**
     * 是否是双工模式
     */
    fun isDuplexMode(): Boolean

    /**
     * The outcome of each frame goes to its own per-call callback instead of IDialogCallback.
     */
    fun sendVideoFrame(videoFrame: TYVideoFrame, callback: IVideoChatPushFrameCallback)

    fun sendResponseStarted()

    fun sendResponseEnded()

    fun destroy()
}
