/*
 * A mutable, Serializable holder of session settings: transport chain, model, video config,
 * endpoint, workspace, credentials, dialog mode, debug flag and ping interval. Every field is a
 * nullable var with a default, so callers set only the fields they need.
 */
package com.velriria.multimodal_dialog.data

import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.video.TYVideoConfig
import java.io.Serializable

/**
 * Serializable lets these settings be passed through Java serialization, such as in an Android
 * Bundle.
 */
internal class MultimodalParams : Serializable {
    /***
     * 网关链接方式：WEBSOCKET，RTC
     */
    var chainMode: Constant.ChainMode? = null
    /***
     * 请求平台ModelId
     */
    var modelId: String? = ""
    /**
     * 视频相关参数
     */
    var videoConfig: TYVideoConfig? = null
    /**
     * UrlName
     */
    var url: String? = null
    /**
     * 工作空间ID
     */
    var workspaceId: String? = null
    /**
     * apiKey
     */
    var apiKey: String? = null
    /**
     * appId
     */
    var appid: String? = null
    /**
     * vqa模型适用图片
     */
    var vqaImageLink: String? = null
    /**
     * 对话模式
     */
    var dialogMode: Constant.DialogMode? = null
    /**
     * 开启sdk本地调试模式
     */
    var enableDebug: Boolean? = false
    /**
     * ping 间隔
     * */
    var pingInterval: Int? = 2000

    /**
     * Prints apiKey as four asterisks whenever it is set, so the key itself does not appear when
     * this object is logged.
     */
    override fun toString(): String {
        return "MultimodalParams(chainMode=$chainMode, modelId=$modelId, videoConfig=$videoConfig, url=$url, workspaceId=$workspaceId, apiKey=${if (apiKey == null) "null" else "****"}, appid=$appid, vqaImageLink=$vqaImageLink, enableDebug=$enableDebug, pingInterval=$pingInterval"
    }
}
