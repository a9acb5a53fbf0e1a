/*
 * Reports an initialization exception through the callback's onError; a null exception message
 * shows up as "null" in the text.
 */
package com.peltelin.iflytek_speech.internal

// 发送初始化错误事件
internal suspend fun notifyInitializationError(callback: IflytekIntegratedSpeechService.ServiceEventCallback, e: Exception) {
    callback.onError("Initialization", "初始化异常: ${e.message}")
}
