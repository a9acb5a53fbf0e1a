package com.peltelin.microsoft_speech.internal

import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

//
// 整合语音服务 - 语音识别 + 翻译 + 合成的完整流水线
//
class IntegratedSpeechTranslationService : CoroutineScope {
    
    companion object {
        private const val TAG = "IntegratedSpeechService"
        
    }
    
    private var eventCallback: ServiceEventCallback? = null
    private var translationService: TranslationServiceInterface? = null
    
    // 配置和状态
    private lateinit var serviceConfig: ServiceConfiguration
    private val serviceState = ServiceState()
    
    /**
     * The queue holds utteranceId-to-text pairs and is unbounded, so offer always succeeds.
     */
    private val finalTranslationQueue = LinkedBlockingQueue<Pair<String, String>>()
    
    /**
     * 处理翻译和合成流程
     */
    private suspend fun processTranslationAndSynthesis(
        utteranceId: String,
        text: String,
        detectedAsrLanguage: String
    ) {
        // Returning before any state change means no events fire once recognition has stopped.
        if (!serviceState.isRecognizing.get()) {
            Log.d(TAG, "服务已停止，取消翻译流程: $text")
            return
        }
        Log.d(TAG,"  翻译状态:${serviceState.isTranslating.get()}")
        
        var currentUtteranceId = utteranceId
        var currentText = text
        
        // 串行化处理：已有翻译进行时先加入队列，等待空闲后取队首继续
        if (serviceState.isTranslating.get()) {
            // 加入队列等待
            finalTranslationQueue.offer(utteranceId to text)
            
            // Poll until free
            while (serviceState.isTranslating.get()) {
                // This suspends rather than blocking the thread, and re-checks every 50 ms.
                delay(50)
            }
            
            // 取队首
            val next = finalTranslationQueue.poll()
            // The head may be an item queued by another caller, not this call's own text. If
            // another waiter already drained the queue, this call keeps its own arguments.
            if (next != null) {
                currentUtteranceId = next.first
                currentText = next.second
            }
        }
        
        // The flag is set before any callback fires, so calls arriving from here on queue up
        // instead of translating in parallel.
        serviceState.isTranslating.set(true)
        eventCallback?.onTranslationStarted(currentUtteranceId, currentText)
        eventCallback?.onStateChanged("Translation", true)
        Log.d(TAG,"翻译开始$currentText")
        
        try {
            val translation = resolveTranslationForDetected(detectedAsrLanguage)
            val srcLang = translation.sourceLanguage
            val tgtLang = translation.targetLanguage
            
            // withTimeout throws TimeoutCancellationException once
            // serviceConfig.translationTimeout milliseconds pass. It is caught before the generic
            // Exception handler because it is itself an Exception, and would otherwise be reported
            // as "翻译异常".
            val result = withTimeout(serviceConfig.translationTimeout) {
                // A null translationService yields a null result, which is reported as an
                // empty-result failure.
                translationService?.translateText(currentText, srcLang, tgtLang)
            }
            
            // The flag is cleared before the result callbacks and synthesis, so a waiting call can
            // start its translation while this one is still synthesizing.
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            
            // A successful result with null or empty text is still treated as a failure.
            if (result?.success == true && !result.translatedText.isNullOrEmpty()) {
                Log.d(TAG,"翻译成功"+result.translatedText)
                // 触发翻译结果事件
                eventCallback?.onTranslated(
                    utteranceId = currentUtteranceId,
                    originalText = currentText,
                    translatedText = result.translatedText,
                    targetLanguage = tgtLang
                )
                
                // 语音合成
                if (serviceConfig.enableAudioSynthesis) {
                        // Only auto detection passes the detected voice and target language.
                        // Otherwise the two-argument call is used.
                        if(serviceConfig.enableAutoLanguageDetection) {
                            synthesizeText(currentUtteranceId, result.translatedText, translation.ttsVoice, translation.targetLanguage)
                        }else{
                            synthesizeText(currentUtteranceId, result.translatedText)
                        }
                    
                }
            } else {
                val error = result?.error ?: "翻译服务返回空结果"
                eventCallback?.onTranslationFailed(currentUtteranceId, currentText, error)
            }
            
        } catch (e: TimeoutCancellationException) {
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            eventCallback?.onTranslationFailed(currentUtteranceId, currentText, "翻译超时")
        } catch (e: Exception) {
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            eventCallback?.onTranslationFailed(currentUtteranceId, currentText, "翻译异常: ${e.message}")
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
    
    /**
     * 服务事件回调接口
     */
    interface ServiceEventCallback {
        // 语音识别事件
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)

        // 增量翻译事件
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        
        // 翻译事件
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)
        
        // 语音合成事件
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)
        
        // 服务状态事件
        fun onStateChanged(component: String, isActive: Boolean)
        fun onServiceInitialized()
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        fun onError(component: String, error: String)
    }
}
