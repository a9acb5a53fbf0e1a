package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements CoroutineScope, so the launch calls below run in this class's own coroutine context.
 */
class IntegratedSpeechTranslationService : CoroutineScope {

    companion object {
        private const val TAG = "IntegratedSpeechService"
    }

    interface ServiceEventCallback {
        fun onError(component: String, error: String)

        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)

        fun onRecognitionStarted()

        fun onRecognitionStopped()

        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)

        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)

        fun onServiceInitialized()

        fun onStateChanged(component: String, isActive: Boolean)

        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)

        fun onSynthesisCompleted(utteranceId: String, text: String)

        fun onSynthesisFailed(utteranceId: String, text: String, error: String)

        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)

        fun onSynthesisStarted(utteranceId: String, text: String)

        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)

        fun onTranslationFailed(utteranceId: String, text: String, error: String)

        fun onTranslationStarted(utteranceId: String, text: String)
    }

    interface TranslationServiceInterface {
        fun dispose()

        suspend fun initialize(config: Map<String, String>): Boolean

        suspend fun translateText(
            text: String,
            sourceLanguage: String,
            targetLanguage: String
        ): TranslationResult?
    }

    // 配置与状态
    private lateinit var serviceConfig: ServiceConfiguration
    private val serviceState = ServiceState()

    // 语音识别相关
    private var recognizer: SpeechRecognizer? = null

    // 翻译服务
    private var translationService: TranslationServiceInterface? = null

    // 当前发音（utterance）状态
    private var currentUtteranceId: String? = null
    /**
     * Volatile because it is cleared here on stop while other threads may read it.
     */
    @Volatile
    private var utteranceLockedLanguage: String? = null
    private val isInUtterance = AtomicBoolean(false)

// 回调
    private var eventCallback: ServiceEventCallback? = null

    /**
     * Returns true both when recognition starts and when it is already running. With continuous
     * recognition disabled it also returns true without starting anything.
     */
    fun startContinuousTranslation(): Boolean {
        Log.d(TAG, "尝试启动连续翻译，当前状态：初始化=${serviceState.isInitialized.get()}, 识别中=${serviceState.isRecognizing.get()}")

        if (!serviceState.isInitialized.get()) {
            eventCallback?.onError("Service", "服务未初始化")
            return false
        }

        // 检查是否已经在识别中
        if (serviceState.isRecognizing.get()) {
            Log.d(TAG, "语音识别已在进行中")
            // A repeat start is treated as success, so calling this twice does not restart the
            // recognizer.
            return true
        }

        return try {
            // 启动语音识别（如果启用）
            if (serviceConfig.enableContinuousRecognition) {
                Log.d(TAG, "启动连续识别")
                // The returned future is not awaited, so only exceptions thrown by the call itself
                // reach the catch below.
                recognizer?.startContinuousRecognitionAsync()
                serviceState.isRecognizing.set(true)
            }


            Log.d(TAG, "连续语音翻译启动成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "启动连续翻译失败", e)
            eventCallback?.onError("Service", "启动失败: ${e.message}")
            false
        }
    }




    /**
     * 播放演示句子
     */
    fun speakDemoSentence() {
        if (serviceState.isInitialized.get() && serviceConfig.enableAudioSynthesis) {
            // A blank translation-specific language falls back to the general source or target
            // language.
            val srcLang = if (serviceConfig.translationSourceLanguage.isNotBlank()) serviceConfig.translationSourceLanguage else serviceConfig.sourceLanguage
            val tgtLang = if (serviceConfig.translationTargetLanguage.isNotBlank()) serviceConfig.translationTargetLanguage else serviceConfig.targetLanguage

            launch {
                try {
                    // 中文初始化提示
                    val demoTextZh = "初始化成功"
                    // 先翻译到目标语言
                    val translation = translationService?.translateText(
                        text = demoTextZh,
                        sourceLanguage = srcLang,
                        targetLanguage = tgtLang
                    )
                    // Used when there is no translation service or it returns null. Matching is by
                    // lowercased prefix, e.g. "en-US" gives the English text, and any other tag
                    // gives the generic English line.
                    val textToSpeak = translation?.translatedText ?: when {
                        tgtLang.lowercase().startsWith("en") -> "Initialization successful"
                        tgtLang.lowercase().startsWith("zh") -> "初始化成功"
                        tgtLang.lowercase().startsWith("ja") -> "初期化が完了しました"
                        tgtLang.lowercase().startsWith("ko") -> "초기화가 완료되었습니다"
                        tgtLang.lowercase().startsWith("fr") -> "Initialisation réussie"
                        tgtLang.lowercase().startsWith("es") -> "Inicialización completada"
                        else -> "Initialization completed"
                    }
                    // 合成目标语言语音
                    val utteranceId = nextUtteranceId()
                    synthesizeText(utteranceId, textToSpeak)
                } catch (e: Exception) {
                    // Demo failures are only logged; no error callback is raised.
                    Log.d(TAG, "演示合成失败: ${e.message}")
                }
            }
        }
    }


    /**
     * 停止连续语音翻译
     */
    fun stopContinuousTranslation() {
        try {
            Log.d(TAG, "停止连续语音翻译-开始")
            // Flags and the utterance lock are cleared right away, before the recognizer has
            // actually stopped on the IO thread.
            serviceState.isRecognizing.set(false)
            // 清理识别状态与发音锁
            utteranceLockedLanguage = null
            currentUtteranceId = null
            isInUtterance.set(false)

            // 优先停止识别流
            launch(Dispatchers.IO) {
                try {
                    recognizer?.stopContinuousRecognitionAsync()
                } catch (e: Throwable) {
                    Log.d(TAG, "停止识别器调用失败", e)
                }

                // 等待队列中的翻译/合成完成，最多等待2秒
                val start = System.currentTimeMillis()
                // Polls every 100 ms for up to 2000 ms, so about 20 checks at most.
                while ((serviceState.isTranslating.get() || serviceState.isSynthesizing.get()) &&
                    System.currentTimeMillis() - start < 2000) {
                    // 使用协程延时
                    delay(100)
                }
                if (serviceState.isTranslating.get() || serviceState.isSynthesizing.get()) {
                    Log.d(TAG, "等待翻译/合成完成超时，强制标记结束")
                }
                // Both flags are cleared even after a timeout, while work may still be running.
                serviceState.isTranslating.set(false)
                serviceState.isSynthesizing.set(false)
                Log.d(TAG, "停止连续语音翻译-完成")
            }
        } catch (e: Exception) {
            // Only covers the synchronous part; errors inside the launched block never reach this
            // catch.
            Log.d(TAG, "停止翻译失败", e)
            eventCallback?.onError("Service", "停止失败: ${e.message}")
        }
    }


}
