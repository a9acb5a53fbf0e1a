package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

// This file shows part of the class IntegratedSpeechTranslationService. This part covers
// speech synthesis of a text and the interim translation of a recognized utterance.
// Members used here and declared in other parts:
//   private fun resolveTranslationForDetected(detectedAsrLanguage: String): ResolvedTranslation
//   private fun generateOptimizedSsml(text: String, voiceName: String?, xmlLang: String?): String
//   private class ResolvedTranslation
//   class ServiceConfiguration
//   class ServiceState
//   class TranslationResult
class IntegratedSpeechTranslationService : CoroutineScope {

    companion object {
        private const val TAG = "IntegratedSpeechService"
    }

    interface ServiceEventCallback {
        fun onRecognitionStarted()
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognitionStopped()
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)
        fun onError(component: String, error: String)
        fun onStateChanged(component: String, isActive: Boolean)
        fun onServiceInitialized()
    }
    private lateinit var serviceConfig: ServiceConfiguration
    internal lateinit var serviceState: ServiceState
    private lateinit var ttsdata: ByteArray
    private var synthesizer: SpeechSynthesizer? = null

    private var translationService: TranslationServiceInterface? = null
    private var eventCallback: ServiceEventCallback? = null
    private var currentSynthesisId: String? = null
    private var currentSynthesisText: String? = null

    /**
     * 语音合成
     */
    private suspend fun synthesizeText(
        utteranceId: String, text: String, voiceName: String? = null,
        translationTargetLang: String? = null
    ): ByteArray? {
        // Returns null with no callback, so callers cannot tell this apart from the busy case.
        if (!serviceConfig.enableAudioSynthesis) {
            return null
        }

        // 如果有正在进行的合成，直接返回null
        if (serviceState.isSynthesizing.get()) {
            Log.d(TAG, "语音合成正在进行中")
            return null
        }
        // The disabled and busy returns above sit outside the try, so the finally never clears an
        // isSynthesizing flag that another call set.
        var _voiceName: String? = null
        try {

            if (voiceName != null) {
                // An empty name counts as none, so the voice already set on speechConfig stays in
                // use. The raw voiceName still goes into the SSML.
                _voiceName = if (voiceName.isNotEmpty()) voiceName else null
                _voiceName?.let {
                    speechConfig?.speechSynthesisVoiceName = _voiceName
                    Log.d(TAG, "合成音色: $_voiceName")
                }
            }


            Log.d(TAG, "开始语音合成: $text")

            serviceState.isSynthesizing.set(true)
            currentSynthesisId = utteranceId
            currentSynthesisText = text

            eventCallback?.onSynthesisStarted(utteranceId, text)
            val ssml = generateOptimizedSsml(text = text, voiceName = voiceName, xmlLang = translationTargetLang)
            // 使用原生SpeechSynthesizer进行合成
            val result = synthesizer?.SpeakSsmlAsync(ssml)?.get()

            if (result?.reason == ResultReason.SynthesizingAudioCompleted) {
                val statusMsg = if (serviceConfig.enableAudioPlayback) "音频已播放" else "音频已合成但未播放"
                Log.d(TAG, "语音合成成功，$statusMsg")
                val result_data = result.audioData
                // The callback receives the ttsdata buffer, which is then replaced with an empty
                // array so the next synthesis starts from empty. The return value is the result's
                // own audioData.
                Log.d(TAG, "语音合成成功，发送音频: ${ttsdata.size} 字节，缓存剩余: ${ttsdata.size}")
                // 发送音频数据回调
                eventCallback?.onSynthesisAudioGenerated(utteranceId, text, ttsdata)

                // 清空缓存
                ttsdata = byteArrayOf()

                return result_data
            } else {
                Log.d(TAG, "语音合成失败: ${result?.reason}")
                eventCallback?.onSynthesisFailed(utteranceId, text, "合成失败: ${result?.reason}")
                return null
            }

        } catch (e: Exception) {
            Log.d(TAG, "语音合成失败", e)
            eventCallback?.onSynthesisFailed(utteranceId, text, "合成失败: ${e.message}")
            return null
        } finally {
            serviceState.isSynthesizing.set(false)
        }
    }

    /**
     * 处理识别结果（仅翻译）
     */
    internal suspend fun processTranslationOnly(utteranceId: String, text: String,
                                                 detectedAsrLanguage: String = "") {
        // 如果服务已停止，取消所有处理
        if (!serviceState.isRecognizing.get()) {
            Log.d(TAG, "服务已停止，取消识别中翻译流程: $text")
            return
        }
        // 如果有正在进行的翻译，跳过本次
        if (serviceState.isTranslating.get()) {
            Log.d(TAG, "已有翻译进行中，识别中翻译跳过: $text")
            return
        } else {
            // Only a call that sets the flag here reaches the finally below, so skipped calls
            // never clear a translation still running. Skipped calls fire no callback.
            serviceState.isTranslating.set(true)
            eventCallback?.onTranslationStarted(utteranceId, text)
            eventCallback?.onStateChanged("Translation", true)
        }
        Log.d(TAG, "识别中翻译开始: $text")
        try {
            // With the default empty language, the choice is left to
            // resolveTranslationForDetected.
            val resolved = resolveTranslationForDetected(detectedAsrLanguage)
            val sourceLanguage = resolved.sourceLanguage
            val targetLanguage = resolved.targetLanguage

            // 翻译
            val translationResult = withTimeout(serviceConfig.translationTimeout) {
                translationService?.translateText(text, sourceLanguage, targetLanguage)
            }

            // Success needs both the flag and non-empty text. A success with empty text falls
            // through to the error or empty-result branch.
            if (translationResult?.success == true && !translationResult.translatedText.isNullOrEmpty()) {
                Log.d(TAG, "识别中翻译成功: ${translationResult.translatedText}")
                eventCallback?.onInterimTranslated(
                    utteranceId, text, translationResult.translatedText!!, targetLanguage
                )
            } else if (translationResult?.error != null) {
                // 翻译失败
                Log.d(TAG, "识别中翻译失败: ${translationResult.error}")
                eventCallback?.onTranslationFailed(utteranceId, text, translationResult.error!!)
            } else {
                // 翻译返回空结果
                Log.d(TAG, "识别中翻译返回空结果")
                eventCallback?.onTranslationFailed(utteranceId, text, "翻译服务返回空结果")
            }
        } catch (_: CancellationException) {
            // Cancellation, including timeout, reports no failure callback, but finally still
            // clears isTranslating and reports the state as inactive.
            Log.d(TAG, "识别中翻译任务已取消: $text")
        } catch (e: Exception) {
            Log.d(TAG, "识别中翻译异常: ${e.message}", e)
            eventCallback?.onTranslationFailed(utteranceId, text, "翻译异常: ${e.message}")
        } finally {
            // 处理完成
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
        }
    }


    /**
     * 翻译服务接口
     */
    interface TranslationServiceInterface {
        suspend fun initialize(config: Map<String, String>): Boolean
        suspend fun translateText(text: String, sourceLanguage: String, targetLanguage: String): TranslationResult
        fun dispose()
    }
    private var speechConfig: SpeechConfig? = null

}
