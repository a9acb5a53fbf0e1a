package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Wraps one SDK recognizer and one synthesizer. Translation work runs as coroutines launched in
 * this scope from SDK event handlers.
 */
internal class IntegratedSpeechTranslationService : CoroutineScope {

    private var recognizer: SpeechRecognizer? = null
    private var synthesizer: SpeechSynthesizer? = null
    /** 关闭音频播放时接收合成音频的推送流 */
    private var synthOutputStream: PushAudioOutputStream? = null
    /**
     * True from the first non-empty partial result of an utterance until its final result or
     * NoMatch. While it is true, partials reuse currentUtteranceId.
     */
    private val isInUtterance = AtomicBoolean(false)

    internal val serviceState = ServiceState()
    private var eventCallback: ServiceEventCallback? = null

    private lateinit var serviceConfig: ServiceConfiguration

    internal var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null

    // 状态变量
    @Volatile private var utteranceLockedLanguage: String? = null
    private var currentUtteranceId: String? = null
    private var currentSynthesisId: String? = null
    private var currentSynthesisText: String? = null

    // 数据缓冲区
    private var ttsdata: ByteArray? = null

    // 协程任务
    private var recognizingTranslationJob: Job? = null

    /**
     * Events for one utterance share an utteranceId, so callers can match partial, final and
     * translation events to each other.
     */
    interface ServiceEventCallback {
        fun onServiceInitialized()

        // 识别事件
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)

        // 翻译事件
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)
        fun onTranslationStarted(utteranceId: String, text: String)

        // 合成事件
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)

        // 错误事件
        fun onError(component: String, error: String)

        // 状态变化
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        fun onStateChanged(component: String, isActive: Boolean)

        /** 合成过程中实时音频数据回调 */
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)
    }

    private fun createSpeechRecognizer(autoDetectLanguages: List<String>?): SpeechRecognizer? {
        // Returns null when either config is missing. The caller then stores null after closing
        // the old recognizer.
        val config = speechConfig ?: return null
        val audio = audioConfig ?: return null
        val candidateLanguages: List<String> = when {
            // An explicit list takes precedence over the configured candidates, with empty and
            // duplicate entries dropped. For example, ["en-US", "", "en-US"] becomes ["en-US"],
            // which leads to the fixed-language fallback below. The list is only used when
            // enableAutoLanguageDetection is set.
            autoDetectLanguages != null -> autoDetectLanguages.filter { it.isNotEmpty() }.distinct()
            serviceConfig.enableAutoLanguageDetection -> autoDetectCandidateLanguages()
            else -> emptyList()
        }
        return when {
            // Auto-detection needs at least two candidate languages. With fewer, a plain
            // recognizer on the configured language is built instead.
            serviceConfig.enableAutoLanguageDetection && candidateLanguages.size >= 2 -> {
                Log.d("IntegratedSpeechService", "创建自动语言检测识别器，候选语言: $candidateLanguages")
                SpeechRecognizer(config, AutoDetectSourceLanguageConfig.fromLanguages(candidateLanguages), audio)
            }
            serviceConfig.enableAutoLanguageDetection && candidateLanguages.size < 2 -> {
                Log.w("IntegratedSpeechService", "自动语言检测需要至少2种候选语言，当前: $candidateLanguages，回退固定语言")
                SpeechRecognizer(config, audio)
            }
            else -> SpeechRecognizer(config, audio)
        }
    }

    private fun setupSpeechRecognizer(autoDetectLanguages: List<String>? = null) {
        // The old recognizer is closed before it is replaced, so its listeners stop firing
        // alongside the new one.
        recognizer?.close()
        recognizer = createSpeechRecognizer(autoDetectLanguages)?.apply {

            // 中间识别
            recognizing.addEventListener { _, e ->
                if (e.result.text.isNotEmpty()) {
                    val confidence = extractConfidence(e.result)
                    val lidLang = detectedLanguage(e.result)
                    // The first non-empty partial opens a new utterance with a fresh id and clears
                    // any language locked by the previous utterance.
                    if (!isInUtterance.get()) {
                        currentUtteranceId = nextUtteranceId()
                        isInUtterance.set(true)
                        utteranceLockedLanguage = null
                    }
                    val language = resolveEffectiveAsrLanguage(e.result.text, lidLang)
                    val utteranceId = currentUtteranceId ?: nextUtteranceId()
                    Log.d("IntegratedSpeechService", "识别中事件[$utteranceId]: ${e.result.text}, detectedLanguage:$language${if (language != lidLang) " (lid=$lidLang)" else ""}")
                    eventCallback?.onRecognizing(utteranceId, e.result.text, language, confidence)

                    if (serviceState.isRecognizing().get()) {
                        // Only the newest partial is translated: the pending interim translation
                        // is cancelled before a new one starts. This happens only while a session
                        // is running.
                        recognizingTranslationJob?.cancel()
                        recognizingTranslationJob = launch {
                            translateRecognizing(e, this@IntegratedSpeechTranslationService, utteranceId, language)
                        }
                    }
                }
            }

            // 识别完成
            recognized.addEventListener { _, e ->
                when (e.result.reason) {
                    ResultReason.RecognizedSpeech -> {
                        if (e.result.text.isNotEmpty()) {
                            val confidence = extractConfidence(e.result)
                            val lidLang = detectedLanguage(e.result)
                            val language = resolveEffectiveAsrLanguage(e.result.text, lidLang)
                            // A final result with no preceding partial still gets its own id.
                            val utteranceId = currentUtteranceId ?: nextUtteranceId()
                            eventCallback?.onRecognized(utteranceId, e.result.text, language, confidence)
                            Log.d("IntegratedSpeechService", "识别完成事件[$utteranceId]: ${e.result.text}, detectedLanguage:$language${if (language != lidLang) " (lid=$lidLang)" else ""}")

                            // 检查服务是否还在运行，避免在服务停止后继续处理
                            if (serviceState.isRecognizing().get()) {
                                // Utterance state is reset before translation is launched, so the
                                // next partial starts a new id. The launched job uses the local
                                // utteranceId captured above.
                                isInUtterance.set(false)
                                currentUtteranceId = null
                                utteranceLockedLanguage = null
                                launch { translateRecognized(this@IntegratedSpeechTranslationService, e, utteranceId, language) }
                            } else {
                                Log.d("IntegratedSpeechService", "服务已停止，跳过翻译流程: ${e.result.text}")
                            }
                        }
                    }
                    ResultReason.NoMatch -> {
                        Log.d("IntegratedSpeechService", "未识别到语音")
                        isInUtterance.set(false)
                        currentUtteranceId = null
                        utteranceLockedLanguage = null
                    }
                    else -> Log.d("IntegratedSpeechService", "识别结果: ${e.result.reason}")
                }
            }

            // 会话开始
            sessionStarted.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "会话开始事件")
                // isRecognizing follows the SDK session events, and the recognition handlers above
                // check it before starting translation.
                serviceState.isRecognizing().set(true)
                eventCallback?.onRecognitionStarted()
                eventCallback?.onStateChanged("Recognition", true)
            }

            // 会话停止
            sessionStopped.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "会话停止事件")
                serviceState.isRecognizing().set(false)
                eventCallback?.onRecognitionStopped()
                eventCallback?.onStateChanged("Recognition", false)
            }

            // 错误处理
            canceled.addEventListener { _, e ->
                Log.d("IntegratedSpeechService", "取消事件")
                serviceState.isRecognizing().set(false)
                // The SDK may give no error details, so a fixed message is substituted.
                val errorDetails = e.errorDetails ?: "未知错误"
                eventCallback?.onError("Recognition", "识别被取消: $errorDetails")
                eventCallback?.onStateChanged("Recognition", false)
            }
        }

        Log.d("IntegratedSpeechService", "语音识别器设置完成")
    }

    private fun setupSpeechSynthesizer() {
        synthesizer?.close()
        // 根据配置选择音频输出方式
        val audioConfig: AudioConfig = if (serviceConfig.enableAudioPlayback) {
            // 允许播放：直接播放到默认扬声器
            AudioConfig.fromDefaultSpeakerOutput()
        } else {
            // 不播放：采用流式输出
            synthOutputStream?.close()
            synthOutputStream = AudioOutputStream.createPushStream(object : PushAudioOutputStreamCallback() {
                // Reports every byte as consumed without keeping it. With playback off, audio
                // reaches callers through the Synthesizing events instead.
                override fun write(dataBuffer: ByteArray): Int = dataBuffer.size

                override fun close() {}
            })
            AudioConfig.fromStreamOutput(synthOutputStream)
        }

        synthesizer = SpeechSynthesizer(speechConfig, audioConfig).apply {

            // 合成开始
            SynthesisStarted.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "合成开始事件")
                // The buffer starts empty for each synthesis. It is also emptied on cancel, so a
                // new synthesis never starts with earlier audio.
                ttsdata = ByteArray(0)
                serviceState.isSynthesizing().set(true)
                eventCallback?.onSynthesisStarted(currentSynthesisId ?: "", currentSynthesisText ?: "")
                eventCallback?.onStateChanged("Synthesis", true)
            }

            // 合成中
            Synthesizing.addEventListener { _, e ->
                val progress = 0.5f
                eventCallback?.onSynthesisProgress(currentSynthesisId ?: "", currentSynthesisText ?: "", progress)
                val incoming = e.result.audioData ?: ByteArray(0)
                // 2 * 640 = 1280 bytes, passed as the batch size for each incoming audio chunk.
                val batchSize = 2 * 640
                processSynthesisAudioChunk(currentSynthesisId ?: "", currentSynthesisText ?: "", incoming, batchSize)
            }

            // 合成完成
            SynthesisCompleted.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "合成完成事件")
                eventCallback?.onSynthesisCompleted(currentSynthesisId ?: "", currentSynthesisText ?: "")
                // The id and text are cleared after completion, so events from a later synthesis
                // never report this one's id or text.
                currentSynthesisId = null
                currentSynthesisText = null
                eventCallback?.onStateChanged("Synthesis", false)
            }

            // 合成取消
            SynthesisCanceled.addEventListener { _, e ->
                Log.d("IntegratedSpeechService", "合成取消事件")
                ttsdata = ByteArray(0)
                serviceState.isSynthesizing().set(false)
                val errorDetails = e.result.reason
                eventCallback?.onSynthesisFailed(currentSynthesisId ?: "", currentSynthesisText ?: "", "语音合成取消: $errorDetails")
                currentSynthesisId = null
                currentSynthesisText = null
                eventCallback?.onStateChanged("Synthesis", false)
            }
        }

        Log.d("IntegratedSpeechService", "语音合成器设置完成，播放模式: ${serviceConfig.enableAudioPlayback}")
    }

}
