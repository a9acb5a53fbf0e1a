/*
 * Tells the callback that the service has finished initializing, with no payload.
 */
package com.peltelin.iflytek_speech.internal

// 发送服务初始化完成事件
internal suspend fun notifyServiceInitialized(callback: IflytekIntegratedSpeechService.ServiceEventCallback) {
    callback.onServiceInitialized()
}
