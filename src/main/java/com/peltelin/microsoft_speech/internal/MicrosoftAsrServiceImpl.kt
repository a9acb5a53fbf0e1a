/*
 * Runs continuous cloud speech recognition on audio that the caller pushes in, and reports partial
 * and final text through an AsrCallback. initialize stores the callback and language settings and
 * builds a SpeechConfig. It then creates an AudioProcessor whose stream backs the AudioConfig, and
 * builds a SpeechRecognizer whose listeners forward results and keep isRecognizing in step with
 * the session. initialize must run first, because start, stop and pushAudioData act only through
 * the nullable fields it fills. dispose stops recognition, closes the stream before the SDK
 * objects and clears every field, including the callback.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

class MicrosoftAsrServiceImpl {
    companion object {
        private const val TAG = "MicrosoftAsrService"
    }

    /**
     * Receives every result and state change. The listeners call it from SDK event threads, and
     * language is empty when a caller omits it.
     */
    interface AsrCallback {
        fun onRecognizing(text: String, confidence: Float, language: String = "")
        fun onRecognized(text: String, confidence: Float, language: String = "")
        fun onError(message: String)
        fun onSessionStarted()
        fun onSessionStopped()
        fun onCanceled(error: String)
    }

    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var audioConfig: AudioConfig? = null
    private var audioProcessor: AudioProcessor? = null

    private var callback: AsrCallback? = null
    /**
     * Atomic because SDK session events set it on threads other than the one calling start and
     * stop.
     */
    private val isRecognizing = AtomicBoolean(false)

    private var enableAutoLanguageDetection: Boolean = false
    /**
     * Fallback returned by detectedLanguage when detection is off or gives no language.
     */
    private var asrPrimaryLanguage: String = "zh-CN"

    /**
     * supportedLanguages defaults to a list holding only language. A non-empty host selects the
     * endpoint through fromHost, and region is then not used.
     */
    data class AsrConfig(
        val subscriptionKey: String,
        val region: String,
        val language: String,
        val enableAutoLanguageDetection: Boolean = false,
        val supportedLanguages: List<String> = listOf(language),
        val host: String = ""
    )

    /**
     * Returns false and reports onError if any step throws. The callback and language fields are
     * stored before the try, so they stay set even after a failure.
     */
    fun initialize(config: AsrConfig, callback: AsrCallback): Boolean {
        this.callback = callback
        this.enableAutoLanguageDetection = config.enableAutoLanguageDetection
        this.asrPrimaryLanguage = config.language
        
        return try {
            // Blank entries and duplicates are dropped, so ["en-US", "", "en-US"] becomes
            // ["en-US"].
            val candidateLanguages = config.supportedLanguages.filter { it.isNotEmpty() }.distinct()
            Log.d(TAG, "初始化 Azure ASR 服务: region=${config.region}, lang=${config.language}, autoDetect=${config.enableAutoLanguageDetection}, candidates=$candidateLanguages")

            val sConfig = if (config.host.isEmpty()) SpeechConfig.fromSubscription(config.subscriptionKey, config.region)
                else SpeechConfig.fromHost(URI(config.host), config.subscriptionKey)
            
            // Continuous mode asks the service to identify the language throughout the session
            // rather than fixing one language.
            if (config.enableAutoLanguageDetection) {
                // 设置自动语言检测模式
                sConfig.setProperty(
                    PropertyId.SpeechServiceConnection_LanguageIdMode,
                    "Continuous"
                )
            } else {
                // 使用指定的语言
                sConfig.setSpeechRecognitionLanguage(config.language)
            }
            
            speechConfig = sConfig

            // The audio processor has to exist first, because setupSpeechRecognizer builds no
            // recognizer while audioConfig is null.
            initializeAudioProcessor()
            setupSpeechRecognizer(candidateLanguages)

            Log.d(TAG, "Azure ASR 服务初始化成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "Azure ASR 服务初始化失败", e)
            callback.onError("初始化失败: ${e.message}")
            false
        }
    }

    private fun initializeAudioProcessor() {
        val processor = AudioProcessor()
        processor.initialize()
        audioProcessor = processor
        audioConfig = AudioConfig.fromStreamInput(processor.getAudioStream())
    }

    /**
     * With detection on, this reads the language the service reported for this result. An empty or
     * missing value falls back to asrPrimaryLanguage.
     */
    private fun detectedLanguage(result: SpeechRecognitionResult): String {
        if (!enableAutoLanguageDetection) {
            return asrPrimaryLanguage
        }
        val langResult = AutoDetectSourceLanguageResult.fromResult(result)
        return langResult?.language?.ifEmpty { null } ?: asrPrimaryLanguage
    }

    private fun setupSpeechRecognizer(candidateLanguages: List<String>) {
        // 关闭旧实例
        recognizer?.close()
        val sc = speechConfig ?: return
        val ac = audioConfig ?: return
        val candidates = candidateLanguages.filter { it.isNotEmpty() }.distinct()

        // 根据是否启用自动语言检测决定创建方式
        val rec = if (enableAutoLanguageDetection && candidates.size >= 2) {
            Log.d(TAG, "创建自动语言检测识别器，候选语言: $candidates")
            val autoConfig = AutoDetectSourceLanguageConfig.fromLanguages(candidates)
            SpeechRecognizer(sc, autoConfig, ac)
        } else {
            if (enableAutoLanguageDetection && candidates.size < 2) {
                Log.w(TAG, "自动语言检测需要至少2种候选语言，当前: $candidates")
                sc.setSpeechRecognitionLanguage(asrPrimaryLanguage)
            }
            SpeechRecognizer(sc, ac)
        }

        // Partial hypotheses arrive repeatedly while speech continues, and empty ones are skipped.
        rec.recognizing.addEventListener { _, e ->
            if (!e.result.text.isNullOrEmpty()) {
                val confidence = extractConfidence(e.result)
                val lang = detectedLanguage(e.result)
                callback?.onRecognizing(e.result.text, confidence, lang)
            }
        }

        // Only RecognizedSpeech results with text reach onRecognized. NoMatch is logged and other
        // reasons are ignored.
        rec.recognized.addEventListener { _, e ->
            if (e.result.reason == ResultReason.RecognizedSpeech) {
                if (!e.result.text.isNullOrEmpty()) {
                    val confidence = extractConfidence(e.result)
                    val lang = detectedLanguage(e.result)
                    callback?.onRecognized(e.result.text, confidence, lang)
                }
            } else if (e.result.reason == ResultReason.NoMatch) {
                // 忽略
                Log.d(TAG, "未识别到语音")
            }
        }

        rec.sessionStarted.addEventListener { _, _ ->
            Log.d(TAG, "会话开始")
            // isRecognizing is true only between this event and a stop or cancel event.
            isRecognizing.set(true)
            callback?.onSessionStarted()
        }

        rec.sessionStopped.addEventListener { _, _ ->
            Log.d(TAG, "会话停止")
            isRecognizing.set(false)
            callback?.onSessionStopped()
        }

        rec.canceled.addEventListener { _, e ->
            Log.d(TAG, "识别取消: ${e.errorDetails}")
            isRecognizing.set(false)
            // errorDetails can be null, so a fixed message is sent in that case.
            callback?.onCanceled(e.errorDetails ?: "未知错误")
        }

        recognizer = rec
    }

    fun startContinuousRecognition(): Boolean {
        // A running session counts as success, so repeated calls don't start a second one. Calls
        // made before sessionStarted fires still reach the SDK.
        if (isRecognizing.get()) {
            Log.d(TAG, "识别已在进行中")
            return true
        }

        return try {
            // The future is not awaited, so true means the request was issued. It is also returned
            // when no recognizer exists.
            recognizer?.startContinuousRecognitionAsync()
            Log.d(TAG, "启动连续识别成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "启动连续识别失败", e)
            callback?.onError("启动识别失败: ${e.message}")
            false
        }
    }

    fun stopContinuousRecognition() {
        Log.d(TAG, "停止连续识别")
        try {
            val fut = recognizer?.stopContinuousRecognitionAsync()
            // Blocks until the stop completes, so dispose can close components only after the
            // session has ended.
            fut?.get()
        } catch (e: Exception) {
            Log.d(TAG, "停止识别失败", e)
        } finally {
            // Cleared even when stopping fails, so a later start call is not refused.
            isRecognizing.set(false)
        }
    }

    fun pushAudioData(data: ByteArray) {
        // Audio is dropped while no processor exists, either before initialize or after dispose.
        audioProcessor?.pushAudioData(data)
    }

    fun dispose() {
        try {
            // The order is stop, then close the audio stream, then the recognizer and the configs.
            // Each close has its own guard, so one failure does not skip the others.
            stopContinuousRecognition()
            // 先关闭推流
            try { audioProcessor?.close() } catch (_: Exception) {}

            // 再关闭各个组件
            try { recognizer?.close() } catch (e: Exception) { Log.d(TAG, "关闭 recognizer 失败", e) }
            try { speechConfig?.close() } catch (_: Exception) {}
            try { audioConfig?.close() } catch (_: Exception) {}

            recognizer = null
            speechConfig = null
            audioConfig = null
            audioProcessor = null
            callback = null
        } catch (e: Exception) {
            Log.d(TAG, "释放资源出错", e)
        }
    }

    private fun extractConfidence(result: SpeechRecognitionResult): Float {
        // 返回固定的默认置信度
        return 0.8f
    }
}
