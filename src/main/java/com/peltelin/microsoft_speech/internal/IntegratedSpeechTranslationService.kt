/*
 * Runs a speech-to-speech translation pipeline on the Speech SDK: pushed PCM audio is recognized
 * continuously, each phrase is translated through a pluggable translation service, and the
 * translation is spoken by a synthesizer, with progress reported through ServiceEventCallback.
 * initialize must run first; it builds the speech config, translation service, audio push stream,
 * recognizer and synthesizer in that order, because each later piece reads the earlier ones.
 * Recognizer events mint utterance ids, correct the detected language by the script of the text,
 * and launch translation coroutines on a Main-dispatched scope. The AtomicBoolean flags in
 * ServiceState are shared by SDK threads and coroutines; they make translations and syntheses wait
 * their turn and stop work once recognition is stopped. dispose releases everything in a fixed
 * order and replaces the coroutine job, so the same instance can be initialized again.
 */
package com.peltelin.microsoft_speech.internal

import android.content.Context
import android.util.Log
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 整合语音服务
 * 集成语音识别、翻译和合成功能
 */
internal class IntegratedSpeechTranslationService(private val context: Context) : CoroutineScope {
    
    companion object {
        private const val TAG = "IntegratedSpeechService"
        
        // 语音识别静音参数
        private const val SEGMENTATION_SILENCE_TIMEOUT = "300"     // 句尾分段静音超时（毫秒）
        private const val END_SILENCE_TIMEOUT = "300"              // 会话结束静音超时（毫秒）
        private const val INITIAL_SILENCE_TIMEOUT = "200"          // 初始静音超时（毫秒）
        
        // 音频参数
        private const val SAMPLE_RATE = 16000
        /**
         * AudioProcessor builds its push-stream format from SAMPLE_RATE, BITS_PER_SAMPLE and
         * CHANNELS, so bytes given to pushAudioData must be 16 kHz, 16-bit, mono PCM for the
         * recognizer to read them correctly.
         */
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val BUFFER_SIZE = 4096
    }

    
    /**
     * job is a var because resetCoroutineScope swaps it for a fresh SupervisorJob, and
     * coroutineContext reads it on every access. Launches made after a reset therefore attach to
     * the new job. The supervisor keeps one failing child from cancelling its siblings.
     */
    private var job: CompletableJob = SupervisorJob()
    /**
     * Coroutines launched on this scope, including those started from recognizer event listeners,
     * run on the main thread unless they switch context themselves.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job
    
    // 配置和状态
    private var serviceConfig = ServiceConfiguration()
    /**
     * The four flags are read and written from SDK event threads, the audio thread's caller,
     * coroutines and public methods alike. checkServiceHealth and getServiceStatus expose
     * snapshots of them.
     */
    internal val serviceState = ServiceState()
    
    // 音频处理
    private var audioConfig: AudioConfig? = null
    private var audioProcessor: AudioProcessor? = null
    /**
     * Holds (utteranceId, text) pairs only while a final translation waits for isTranslating to
     * clear; each waiter removes its own pair once it proceeds.
     */
    private val finalTranslationQueue = LinkedBlockingQueue<Pair<String, String>>()
    
    // 事件回调
    private var eventCallback: ServiceEventCallback? = null

    // 翻译服务
    private var translationService: TranslationServiceInterface? = null

    // 语音配置、识别器与合成器
    internal var speechConfig: SpeechConfig? = null
    /**
     * Replaced by every setupSpeechRecognizer call, which closes the previous instance first;
     * dispose sets it back to null.
     */
    private var recognizer: SpeechRecognizer? = null
    private var synthesizer: SpeechSynthesizer? = null
    // Voice cache
    private val voiceCache = ConcurrentHashMap<String, String>()

    /** 关闭音频播放时接收合成音频的推送流 */
    private var synthOutputStream: PushAudioOutputStream? = null
    /** 合成器当前使用的音频输出配置 */
    private var synthAudioConfig: AudioConfig? = null
    /**
     * Synthesized PCM that has not yet been handed to onSynthesisAudioGenerated. It is emptied on
     * SynthesisStarted and SynthesisCanceled, drained in 1280-byte multiples by
     * processSynthesisAudioChunk, and its remainder is flushed by synthesizeText on success.
     */
    private var ttsdata = byteArrayOf()
    /**
     * Id of the utterance currently being recognized. It is set on the first non-empty partial
     * result and cleared on the final result, on NoMatch, on stop and on dispose.
     */
    private var currentUtteranceId: String? = null
    /**
     * Set by synthesizeText just before speaking so that synthesizer event listeners, which
     * receive no id of their own, can tag their callbacks. Completion and cancellation clear it
     * again; outside that window listeners report empty strings.
     */
    private var currentSynthesisId: String? = null
    private var currentSynthesisText: String? = null
    /**
     * Appended to the millisecond timestamp so that two ids created within the same millisecond
     * still differ, e.g. "utt-<ms>-7" and "utt-<ms>-8".
     */
    private val utteranceSeq = AtomicLong(0)

    /**
     * The latest interim translation coroutine. Each new partial result cancels it before
     * launching another, so only the newest partial text reaches the translator.
     */
    private var recognizingTranslationJob: Job? = null
    /**
     * True from the first non-empty partial result until the final result, NoMatch or a stop. Its
     * false-to-true transition decides when a new utterance id is minted and the language lock is
     * reset.
     */
    private val isInUtterance = AtomicBoolean(false)
    /** 当前句内锁定的 ASR 语种; volatile because it is cleared on stop while other threads may read it. */
    @Volatile
    private var utteranceLockedLanguage: String? = null
    
    // 事件回调接口
    interface ServiceEventCallback {
        // 语音识别事件
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        /**
         * For one utterance, onRecognizing may fire many times with growing text. onRecognized
         * then fires with the final text and the same id, after which the id is cleared and the
         * next partial starts a new one.
         */
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        
        /**
         * onTranslationStarted is always paired with onStateChanged("Translation", true). Partial
         * text is answered by onInterimTranslated and final text by onTranslated; both carry the
         * utterance id of the recognition events.
         */
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)

        /**
         * The synthesis callbacks raised from synthesizer listeners carry currentSynthesisId and
         * currentSynthesisText, or empty strings when synthesis was not started through
         * synthesizeText.
         */
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        

        /**
         * During synthesis this receives blocks whose size is a whole multiple of 1280 bytes. When
         * synthesizeText completes successfully it also receives the shorter leftover tail, which
         * may be empty.
         */
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)  // 音频数据生成
        // 系统事件
        /**
         * Components sent from this class include "LanguageChange", "MultiLanguageSetup" and
         * "ParameterSetup".
         */
        fun onError(component: String, error: String)
        /**
         * Invoked on the main dispatcher, only after every initialization step has succeeded.
         */
        fun onServiceInitialized()
        /**
         * Components sent from this class include "AudioPlayback" and "LanguageChanged".
         */
        fun onStateChanged(component: String, isActive: Boolean)
    }
    
    // 翻译服务接口
    interface TranslationServiceInterface {
        /**
         * initialize returning false makes the owning service dispose the instance and keep its
         * previous translator.
         */
        suspend fun initialize(config: Map<String, String>): Boolean
        suspend fun translateText(text: String, sourceLanguage: String, targetLanguage: String): TranslationResult
        fun dispose()
    }

    /**
     * Appends incoming audio to ttsdata and forwards only the largest prefix that is a whole
     * multiple of `multiple`, keeping the rest for the next chunk. For example, 1000 bytes
     * buffered plus 3000 incoming gives 4000; 3840 bytes (three blocks of 1280) are sent and 160
     * are kept. An empty chunk still triggers a flush check of the existing buffer.
     */
    private fun processSynthesisAudioChunk(
        utteranceId: String,
        text: String,
        incoming: ByteArray,
        multiple: Int = 1280
    ) {
        if (incoming.isNotEmpty()) {
            ttsdata += incoming
        }
        // Integer division rounds down to whole blocks; with fewer than `multiple` bytes buffered,
        // validSize is 0 and nothing is sent.
        val validSize = (ttsdata.size / multiple) * multiple
        if (validSize > 0) {
            val dataToSend = ttsdata.copyOfRange(0, validSize)
            eventCallback?.onSynthesisAudioGenerated(utteranceId, text, dataToSend)
            ttsdata = ttsdata.copyOfRange(validSize, ttsdata.size)
        } else {
            Log.d(TAG, "暂未够${multiple}字节，当前缓存: ${ttsdata.size}")
        }
    }

    /**
     * The ids are only unique within this process run: a millisecond timestamp plus a counter that
     * never resets, including across re-initialization.
     */
    private fun nextUtteranceId(): String {
        return "utt-" + System.currentTimeMillis() + "-" + utteranceSeq.incrementAndGet()
    }

    /**
     * With an active interim job, cancelAndJoin waits until that job's finally block has cleared
     * isTranslating before returning. With no active job, no such cleanup will run, so the flag is
     * cleared here directly.
     */
    internal suspend fun cancelRecognizingTranslationJobSafely() {
        val job = recognizingTranslationJob
        if (job != null && job.isActive) {
            // 在 Default 调度器上取消并等待翻译任务结束
            withContext(Dispatchers.Default) {
                job.cancelAndJoin()
            }
        } else {
            serviceState.isTranslating.set(false)
        }
    }

    /**
     * 重置协程作用域以便重新初始化
     */
    private fun resetCoroutineScope() {
        // Cancelling the old job cancels every coroutine launched on this scope. A cancelled job
        // cannot start new children, so a fresh SupervisorJob is needed before anything can be
        // launched again.
        job.cancel()  // 取消旧的job
        job = SupervisorJob()  // 创建新的job
        Log.d(TAG, "协程作用域已重置")
    }

    
    /**
     * 初始化整合服务
     * @param azureConfig Azure语音服务配置
     * @param translationConfig 翻译服务配置
     * @param serviceConfig 服务配置
     * @param callback 事件回调
     * @return 初始化是否成功
     */
    suspend fun initialize(
        azureConfig: AzureConfiguration,
        translationConfig: TranslationConfiguration,
        serviceConfig: ServiceConfiguration? = null,
        callback: ServiceEventCallback
    ): Boolean = withContext(Dispatchers.IO) {
        // All work runs on the IO dispatcher. The steps are ordered because the recognizer needs
        // both speechConfig and audioConfig, and the synthesizer needs speechConfig. Any failing
        // step returns false and leaves isInitialized unset, so the start methods refuse to run.
        try {
            Log.d(TAG, "开始初始化服务")

            // 如果已经初始化，先dispose清理资源
            if (serviceState.isInitialized.get()) {
                Log.d(TAG, "检测到服务已初始化，先进行清理")
                // Re-initializing first tears everything down: it cancels coroutines launched on
                // this scope, closes SDK objects and clears the flags.
                dispose()
            }

            this@IntegratedSpeechTranslationService.eventCallback = callback
            // 更新服务配置
            serviceConfig?.let {
                // Replaced only when non-null; otherwise the previous or default configuration
                // stays. This must happen before the Speech SDK setup, which reads voice, language
                // and detection settings from it.
                this@IntegratedSpeechTranslationService.serviceConfig = it
            }

            Log.d(TAG, "开始初始化整合服务,azureConfig:$azureConfig,translationConfig:$translationConfig")
            
            
            // 1. 初始化Azure服务
            if (!initializeAzureServices(azureConfig)) {
                // This error callback and the one below are invoked on the IO thread, while the
                // exception path and the success notice switch to the main dispatcher first.
                callback.onError("Initialization", "Azure服务初始化失败")
                return@withContext false
            }
            
            // 2. 初始化翻译服务
            if (!initializeTranslationService(translationConfig)) {
                callback.onError("Initialization", "翻译服务初始化失败")
                return@withContext false
            }
            
            // 3. 初始化音频处理器
            initializeAudioProcessor()
            
            // 4. 设置语音识别器
            setupSpeechRecognizer()
            
            // 5. 设置语音合成器
            setupSpeechSynthesizer()
            
            // Set only after all five steps succeed; startContinuousTranslation and
            // speakDemoSentence check this flag.
            serviceState.isInitialized.set(true)
            Log.d(TAG, "整合服务初始化成功")
            
            withContext(Dispatchers.Main) {
                callback.onServiceInitialized()
            }
            
            return@withContext true
            
        } catch (e: Exception) {
            Log.d(TAG, "初始化失败", e)
            withContext(Dispatchers.Main) {
                callback.onError("Initialization", "初始化异常: ${e.message}")
            }
            return@withContext false
        }
    }
    
    /**
     * 初始化Azure服务
     */
    private suspend fun initializeAzureServices(config: AzureConfiguration): Boolean {
        try {
            Log.d(TAG, "开始初始化Azure服务" + config.region)
            // An empty host selects the region-based subscription endpoint; otherwise the host
            // string is parsed as a URI, and URI parsing errors fall into the catch below.
            val newSpeechConfig = if (config.host.isEmpty()) SpeechConfig.fromSubscription(config.subscriptionKey, config.region)
                else SpeechConfig.fromHost(URI(config.host), config.subscriptionKey)

            // 设置语音合成器语言（当前语音名称存储在serviceConfig.currentVoice中）
            val voiceName = serviceConfig.currentVoice.ifEmpty { serviceConfig.targetLanguage }
            // When currentVoice is empty, the target language code itself is passed as the voice
            // name.
            newSpeechConfig.setSpeechSynthesisVoiceName(voiceName)
            Log.d(TAG,"设置语音合成器语言: ${serviceConfig.targetLanguage}")

            // 设置语音合成音频输出格式为PCM
            // Raw16Khz16BitMonoPcm: 16kHz采样率, 16bit深度, 单声道PCM
            newSpeechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)
            // 设置语音识别语言检测模式
            if (serviceConfig.enableAutoLanguageDetection) {
                // 启用连续语言检测（双向识别：可在源语言和目标语言之间来回自动切换）
                newSpeechConfig.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                Log.d(TAG,"启用连续语言检测（双向），候选语言: ${autoDetectCandidateLanguages()}")
            } else {
                // 固定当前语言模式（单向识别：只识别当前设置的语言）
                newSpeechConfig.setSpeechRecognitionLanguage(serviceConfig.sourceLanguage)
                Log.d(TAG,"固定语言模式（单向），当前语言: ${serviceConfig.sourceLanguage}")
            }
            // Assigned only after every setting succeeds, so a failure leaves the previous config,
            // or null, in place.
            speechConfig = newSpeechConfig
            Log.d(TAG,"Azure语音服务配置完成")
            return true

        } catch (e: Exception) {
            Log.d(TAG, "Azure服务初始化失败", e)
            return false
        }
    }

    /**
     * 初始化翻译服务（Microsoft）
     */
    private suspend fun initializeTranslationService(config: TranslationConfiguration): Boolean {
        // The implementation is fixed to MicrosoftTranslationServiceImpl. The configuration object
        // is turned into a string map for it, and an instance that refuses to initialize is
        // disposed rather than kept.
        return try {
            val service = MicrosoftTranslationServiceImpl()
            if (!service.initialize(config.toConfigMap())) {
                service.dispose()
                Log.d("IntegratedSpeechService", "翻译服务初始化失败")
                return false
            }
            // The field is set only when initialize returns true without throwing, so a failed
            // attempt leaves any earlier service in place.
            this.translationService = service
            Log.d("IntegratedSpeechService", "翻译服务初始化完成(Microsoft)")
            true
        } catch (e: Exception) {
            Log.d("IntegratedSpeechService", "翻译服务初始化失败", e)
            false
        }
    }

    /**
     * 初始化音频处理器
     */
    private fun initializeAudioProcessor() {
        // Starts the audio thread before audioConfig wraps its push stream, so the recognizer
        // reads exactly the bytes queued through pushAudioData.
        val processor = AudioProcessor().apply {
            initialize()
        }
        audioProcessor = processor
        audioConfig = AudioConfig.fromStreamInput(processor.getAudioStream())
        Log.d("IntegratedSpeechService", "音频处理器初始化完成")
    }

    // ========== 动态语言判定辅助 ==========

    /** 配置里用于 LID 候选的语言；自动识别候选不足 2 个时退回 source/target */
    private fun autoDetectCandidateLanguages(): List<String> {
        // Blank and duplicate entries are dropped before counting. For example, ["en-US", "",
        // "en-US"] leaves one language, so the source and target pair, such as ["zh-CN", "en-US"],
        // is used instead. If source and target are equal, the fallback also shrinks to one entry.
        val fromAuto = serviceConfig.autoDetectSourceLanguages.filter { it.isNotEmpty() }.distinct()
        if (fromAuto.size >= 2) return fromAuto
        return listOf(serviceConfig.sourceLanguage, serviceConfig.targetLanguage)
            .filter { it.isNotEmpty() }.distinct()
    }

    /** SDK LID 返回的语种标签；无结果时退回 sourceLanguage */
    private fun detectedLanguage(result: SpeechRecognitionResult): String {
        // With detection off, the configured source language is returned without reading the
        // result. With it on, an empty or missing language tag also falls back to the source
        // language.
        if (!serviceConfig.enableAutoLanguageDetection) return serviceConfig.sourceLanguage
        val auto = AutoDetectSourceLanguageResult.fromResult(result)
        return auto?.getLanguage()?.takeIf { it.isNotEmpty() } ?: serviceConfig.sourceLanguage
    }

    /**
     * 用识别文本的文字形态校正 LID 结果：
     * 纯拉丁字母时纠偏为拉丁语系候选，CJK 字符占多数时纠偏为 CJK 候选；
     * 无法判断时沿用句内锁定的语种。
     */
    private fun resolveEffectiveAsrLanguage(text: String, lidLanguage: String): String {
        // The script of the text wins over the detector and also becomes the lock for the rest of
        // the utterance. Without a script verdict, an existing lock overrides a detector result
        // that disagrees with it. The lock is written only here and is cleared when an utterance
        // starts or ends.
        if (!serviceConfig.enableAutoLanguageDetection) return lidLanguage
        val candidates = autoDetectCandidateLanguages()
        if (candidates.size < 2) return lidLanguage

        val scriptLanguage = inferLanguageFromScript(text, candidates)
        if (scriptLanguage != null) {
            if (!matchesAsrLanguage(lidLanguage, scriptLanguage)) {
                Log.d("IntegratedSpeechService", "LID脚本纠偏: lid=$lidLanguage -> $scriptLanguage, text=$text")
            }
            utteranceLockedLanguage = scriptLanguage
            return scriptLanguage
        }

        val locked = utteranceLockedLanguage
        if (locked != null && !matchesAsrLanguage(lidLanguage, locked)) {
            Log.d("IntegratedSpeechService", "LID句内稳定: lid=$lidLanguage -> locked=$locked, text=$text")
            return locked
        }

        return lidLanguage
    }

    /** 统计拉丁字母与 CJK 字符数量，在拉丁语系候选与 CJK 候选之间推断语种 */
    private fun inferLanguageFromScript(text: String, candidates: List<String>): String? {
        // Both a Latin-script and a CJK-script candidate are required, and the first of each in
        // candidate order is used; a pair such as French and German never gets a script verdict.
        val latinCode = candidates.firstOrNull { isLatinScriptAsrCode(it) } ?: return null
        val cjkCode = candidates.firstOrNull { isCjkScriptAsrCode(it) } ?: return null

        var latinCount = 0
        var cjkCount = 0
        for (ch in text) {
            when {
                ch.isLatinLetter() -> latinCount++
                ch.isCjkChar() -> cjkCount++
            }
        }
        // For example, "OK" (2 Latin letters, 0 CJK) gives the Latin code; "a好" (1 and 1) gives
        // the CJK code because CJK wins ties; "hello世界" (5 Latin, 2 CJK) gives null, so the lock
        // or the detector decides; a lone "好" totals 1 and also gives null.
        if (latinCount + cjkCount < 2) return null
        if (cjkCount == 0 && latinCount >= 2) return latinCode
        if (cjkCount >= 1 && cjkCount >= latinCount) return cjkCode
        return null
    }

    /**
     * Codes are compared after normalization, so "FR_fr" and "fr-CA" both match "fr". Filipino
     * must be exactly "fil-ph", while any "tl" code counts.
     */
    private fun isLatinScriptAsrCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return isEnglishCode(c) ||
            c.startsWith("fr") || c.startsWith("de") || c.startsWith("es") ||
            c.startsWith("it") || c.startsWith("pt") || c.startsWith("nl") ||
            c.startsWith("pl") || c.startsWith("sv") || c.startsWith("da") ||
            c.startsWith("nb") || c.startsWith("fi") || c.startsWith("ro") ||
            c.startsWith("cs") || c.startsWith("sk") || c.startsWith("hr") ||
            c.startsWith("hu") || c.startsWith("tr") || c.startsWith("id") ||
            c.startsWith("ms") || c.startsWith("vi") || c == "fil-ph" || c.startsWith("tl")
    }

    /**
     * Japanese and Korean count as CJK here because isCjkChar also covers kana and Hangul.
     */
    private fun isCjkScriptAsrCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return isMandarinChineseVariant(c) || isCantoneseCode(c) || c.startsWith("ja") || c.startsWith("ko")
    }

    /**
     * For example, " zh_CN " becomes "zh-cn", so case, underscores and surrounding spaces do not
     * affect the comparisons below.
     */
    private fun normalizeLangCode(code: String): String = code.trim().lowercase().replace('_', '-')

    private fun isCantoneseCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return c == "zh-hk" || c == "yue"
    }

    private fun isEnglishCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return c == "en" || c.startsWith("en-")
    }

    private fun isMandarinChineseVariant(code: String): Boolean {
        val c = normalizeLangCode(code)
        // "zh-hk" is deliberately absent; it is classed as Cantonese by isCantoneseCode and kept
        // apart from Mandarin.
        return c in setOf("zh-cn", "zh-hans", "zh-tw", "zh-hant", "zh-sg", "zh-my")
    }

    /** 同语种不同区域（如 zh-CN 与 zh-Hans）在自动识别路由中视为匹配 */
    private fun languageMatchBucket(code: String): String {
        // Maps codes to comparison groups. "zh-CN" and "zh-Hans" both become "zh-simplified", and
        // "en-GB" and "en-US" both become "english", while "zh-TW" and "zh-CN" stay apart. All
        // other codes compare by their full normalized form, so "fr-FR" does not match "fr-CA".
        val c = normalizeLangCode(code)
        return when {
            isCantoneseCode(c) -> "cantonese"
            c in setOf("zh-cn", "zh-hans", "zh-sg", "zh-my") -> "zh-simplified"
            c in setOf("zh-tw", "zh-hant") -> "zh-traditional"
            isEnglishCode(c) -> "english"
            else -> c
        }
    }

    private fun matchesAsrLanguage(detected: String, expected: String): Boolean {
        // An empty code never matches anything, so an empty lock or empty detector tag cannot
        // equal a candidate.
        if (detected.isEmpty() || expected.isEmpty()) return false
        val d = normalizeLangCode(detected)
        val e = normalizeLangCode(expected)
        if (d == e) return true
        return languageMatchBucket(d) == languageMatchBucket(e)
    }

    /**
     * 返回检测语种在候选中的下标。
     * 若 LID 把粤语识别为普通话，且另一候选不是中文，则回退到粤语候选。
     */
    private fun resolveCandidateIndex(detected: String, candidates: List<String>): Int? {
        // The first matching candidate wins. Failing that, a Mandarin tag is rerouted to the
        // Cantonese candidate only when the other candidate is not Chinese. For example,
        // candidates ["zh-HK", "en-US"] with detected "zh-CN" match nothing directly; the
        // Cantonese index is 0, en-US is not Chinese, so 0 is returned.
        if (!serviceConfig.enableAutoLanguageDetection) return null
        for (i in candidates.indices) {
            if (matchesAsrLanguage(detected, candidates[i])) return i
        }
        if (candidates.size < 2) return null

        val cantoneseIndex = candidates.indexOfFirst { isCantoneseCode(it) }
        if (cantoneseIndex < 0) return null

        val detectedMandarin = isMandarinChineseVariant(detected)
        if (!detectedMandarin) return null

        val other = if (cantoneseIndex == 0) 1 else 0
        val otherCode = candidates[other]
        if (isMandarinChineseVariant(otherCode) || isCantoneseCode(otherCode)) return null

        Log.d(
            "IntegratedSpeechService",
            "粤语误识别回退: detected=$detected -> 候选[${candidates[cantoneseIndex]}]"
        )
        return cantoneseIndex
    }

    /**
     * 固定翻译：始终使用配置中的 source/target，不做 ASR/TTS 切换。
     */
    private fun resolveFixedTranslation(): ResolvedTranslation {
        // A blank translation-specific language falls back to the recognition language of the same
        // side, and a blank target voice falls back to currentVoice.
        val sourceLang = serviceConfig.translationSourceLanguage.ifEmpty {
            serviceConfig.sourceLanguage
        }
        val targetLang = serviceConfig.translationTargetLanguage.ifEmpty {
            serviceConfig.targetLanguage
        }
        val ttsVoice = serviceConfig.targetTtsVoice.ifEmpty { serviceConfig.currentVoice }
        return ResolvedTranslation(sourceLang, targetLang, ttsVoice)
    }

    /**
     * 按检测到的 ASR 语种决定翻译方向。
     * - A = translationSourceLanguage（缺省 sourceLanguage），B = translationTargetLanguage（缺省 targetLanguage）。
     * - 识别到 B：按 B->A 翻译，TTS 用 sourceTtsVoice。
     * - 其他情况：按 A->B 翻译，TTS 用 targetTtsVoice。
     */
    private fun resolveTranslationForDetected(detectedAsrLanguage: String): ResolvedTranslation {
        // Direction follows the detected language's position in the candidate list: index 1 counts
        // as side B and reverses the translation. For example, with candidates ["zh-CN", "en-US"]
        // and detected "en-GB", the english group matches index 1, so the text is translated en-US
        // to zh-CN and spoken with sourceTtsVoice.
        if (!serviceConfig.enableAutoLanguageDetection) {
            return resolveFixedTranslation()
        }

        val sourceA = serviceConfig.translationSourceLanguage.ifEmpty { serviceConfig.sourceLanguage }
        val targetB = serviceConfig.translationTargetLanguage.ifEmpty { serviceConfig.targetLanguage }
        val ttsA = serviceConfig.sourceTtsVoice.ifEmpty { serviceConfig.currentVoice }
        val ttsB = serviceConfig.targetTtsVoice.ifEmpty { serviceConfig.currentVoice }

        return when (resolveCandidateIndex(detectedAsrLanguage, autoDetectCandidateLanguages())) {
            1 -> {
                Log.d(
                    "IntegratedSpeechService",
                    "检测为 B($detectedAsrLanguage)，翻译 $targetB -> $sourceA"
                )
                ResolvedTranslation(targetB, sourceA, ttsA)
            }
            0 -> {
                Log.d(
                    "IntegratedSpeechService",
                    "检测为 A($detectedAsrLanguage)，翻译 $sourceA -> $targetB"
                )
                ResolvedTranslation(sourceA, targetB, ttsB)
            }
            else -> {
                Log.w(
                    "IntegratedSpeechService",
                    "检测语言未匹配候选($detectedAsrLanguage)，默认 $sourceA -> $targetB"
                )
                ResolvedTranslation(sourceA, targetB, ttsB)
            }
        }
    }

    private fun createSpeechRecognizer(autoDetectLanguages: List<String>?): SpeechRecognizer? {
        // Returns null when initialization has not produced a config and audio input; the
        // recognizer field then stays null and later recognizer calls through ?. do nothing.
        val config = speechConfig ?: return null
        val audio = audioConfig ?: return null
        // An explicit list, even an empty one, replaces the configured candidates; with detection
        // off, no candidates are used.
        val candidateLanguages: List<String> = when {
            autoDetectLanguages != null -> autoDetectLanguages.filter { it.isNotEmpty() }.distinct()
            serviceConfig.enableAutoLanguageDetection -> autoDetectCandidateLanguages()
            else -> emptyList()
        }
        return when {
            serviceConfig.enableAutoLanguageDetection && candidateLanguages.size >= 2 -> {
                Log.d("IntegratedSpeechService", "创建自动语言检测识别器，候选语言: $candidateLanguages")
                SpeechRecognizer(config, AutoDetectSourceLanguageConfig.fromLanguages(candidateLanguages), audio)
            }
            serviceConfig.enableAutoLanguageDetection && candidateLanguages.size < 2 -> {
                Log.w("IntegratedSpeechService", "自动语言检测需要至少2种候选语言，当前: $candidateLanguages，回退固定语言")
                // This fallback writes the source language into the shared speechConfig, so it
                // persists for later recognizers built from it.
                config.setSpeechRecognitionLanguage(serviceConfig.sourceLanguage)
                SpeechRecognizer(config, audio)
            }
            else -> SpeechRecognizer(config, audio)
        }
    }

    /**
     * Closes the previous recognizer, builds a new one and attaches all listeners, but does not
     * start recognition; startContinuousTranslation must be called afterwards. Listeners run on
     * threads owned by the SDK.
     */
    private fun setupSpeechRecognizer(autoDetectLanguages: List<String>? = null) {
        recognizer?.close()
        recognizer = createSpeechRecognizer(autoDetectLanguages)?.apply {

            // 中间识别
            recognizing.addEventListener { _, e ->
                if (e.result.text.isNotEmpty()) {
                    val confidence = extractConfidence(e.result)
                    val lidLang = detectedLanguage(e.result)
                    // The first non-empty partial result of an utterance mints its id and clears
                    // the previous lock before the language is resolved, so a lock never carries
                    // over from one utterance to the next.
                    if (!isInUtterance.get()) {
                        currentUtteranceId = nextUtteranceId()
                        isInUtterance.set(true)
                        utteranceLockedLanguage = null
                    }
                    val language = resolveEffectiveAsrLanguage(e.result.text, lidLang)
                    // Falls back to a fresh id if the field has been cleared on another thread
                    // since the check above.
                    val utteranceId = currentUtteranceId ?: nextUtteranceId()
                    Log.d("IntegratedSpeechService", "识别中事件[$utteranceId]: ${e.result.text}, detectedLanguage:$language${if (language != lidLang) " (lid=$lidLang)" else ""}")
                    eventCallback?.onRecognizing(utteranceId, e.result.text, language, confidence)

                    // Only while recognizing: the previous interim job is cancelled and a new one
                    // is launched for this text, so partial translations do not pile up.
                    if (serviceState.isRecognizing.get()) {
                        recognizingTranslationJob?.cancel()
                        recognizingTranslationJob = launch {
                            translateRecognizedSpeech(this@IntegratedSpeechTranslationService, e, utteranceId, language)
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
                            // The final result reuses the id of its partial results, so a consumer
                            // can replace interim text with the final text.
                            val utteranceId = currentUtteranceId ?: nextUtteranceId()
                            eventCallback?.onRecognized(utteranceId, e.result.text, language, confidence)
                            Log.d("IntegratedSpeechService", "识别完成事件[$utteranceId]: ${e.result.text}, detectedLanguage:$language${if (language != lidLang) " (lid=$lidLang)" else ""}")

                            // 检查服务是否还在运行，避免在服务停止后继续处理
                            if (serviceState.isRecognizing.get()) {
                                // State is reset before the final translation is launched, so the
                                // next partial result starts a new utterance. The final job is not
                                // stored in recognizingTranslationJob, so later partial results
                                // cannot cancel it.
                                isInUtterance.set(false)
                                currentUtteranceId = null
                                utteranceLockedLanguage = null
                                launch { runFinalTranslation(this@IntegratedSpeechTranslationService, e, utteranceId, language) }
                            } else {
                                Log.d("IntegratedSpeechService", "服务已停止，跳过翻译流程: ${e.result.text}")
                            }
                        }
                    }
                    // NoMatch ends the utterance without any callback.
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
                // startContinuousTranslation also sets this flag when it starts the recognizer;
                // this event sets it again once the session has actually begun.
                serviceState.isRecognizing.set(true)
                eventCallback?.onRecognitionStarted()
                eventCallback?.onStateChanged("Recognition", true)
            }

            // 会话停止
            sessionStopped.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "会话停止事件")
                serviceState.isRecognizing.set(false)
                eventCallback?.onRecognitionStopped()
                eventCallback?.onStateChanged("Recognition", false)
            }

            // 错误处理
            canceled.addEventListener { _, e ->
                Log.d("IntegratedSpeechService", "取消事件")
                // Cancellation clears the flag and reports the SDK's error details, or a fixed
                // message when the details are null.
                serviceState.isRecognizing.set(false)
                val errorDetails = e.errorDetails ?: "未知错误"
                eventCallback?.onError("Recognition", "识别被取消: $errorDetails")
                eventCallback?.onStateChanged("Recognition", false)
            }
        }

        Log.d("IntegratedSpeechService", "语音识别器设置完成")
    }

    /**
     * With playback enabled, audio goes to the default speaker. Otherwise it goes to a push stream
     * whose write callback reports every byte as consumed and keeps none. In both modes, consumers
     * receive the audio through the Synthesizing listener.
     */
    private fun setupSpeechSynthesizer() {
        // The old synthesizer and its audio config are closed before replacements are built, so a
        // rebuild never leaves two open.
        synthesizer?.close()
        synthAudioConfig?.close()
        synthAudioConfig = null
        // 根据配置选择音频输出方式
        val audioConfig: AudioConfig = if (serviceConfig.enableAudioPlayback) {
            // 允许播放：直接播放到默认扬声器
            AudioConfig.fromDefaultSpeakerOutput()
        } else {
            // 不播放：采用流式输出
            synthOutputStream?.close()
            synthOutputStream = AudioOutputStream.createPushStream(object : PushAudioOutputStreamCallback() {
                override fun write(dataBuffer: ByteArray): Int = dataBuffer.size

                override fun close() {}
            })
            AudioConfig.fromStreamOutput(synthOutputStream)
        }

        synthAudioConfig = audioConfig
        synthesizer = SpeechSynthesizer(speechConfig, audioConfig).apply {

            // 合成开始
            SynthesisStarted.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "合成开始事件")
                // Starting a new synthesis discards any bytes left over from a previous one.
                ttsdata = ByteArray(0)
                serviceState.isSynthesizing.set(true)
                eventCallback?.onSynthesisStarted(currentSynthesisId ?: "", currentSynthesisText ?: "")
                eventCallback?.onStateChanged("Synthesis", true)
            }

            // 合成中
            Synthesizing.addEventListener { _, e ->
                val progress = 0.5f
                // Every chunk reports a progress of 0.5 rather than a measured fraction.
                eventCallback?.onSynthesisProgress(currentSynthesisId ?: "", currentSynthesisText ?: "", progress)
                val incoming = e.result.audioData ?: ByteArray(0)
                // 1280 bytes is 640 samples of 16-bit audio; at 16 kHz mono (Raw16Khz16BitMonoPcm)
                // that is 32000 bytes per second, so each block is 40 ms of sound.
                val batchSize = 2 * 640
                processSynthesisAudioChunk(currentSynthesisId ?: "", currentSynthesisText ?: "", incoming, batchSize)
            }

            // 合成完成
            SynthesisCompleted.addEventListener { _, _ ->
                Log.d("IntegratedSpeechService", "合成完成事件")
                // Completion does not clear isSynthesizing; synthesizeText clears it in its
                // finally block.
                eventCallback?.onSynthesisCompleted(currentSynthesisId ?: "", currentSynthesisText ?: "")
                currentSynthesisId = null
                currentSynthesisText = null
                eventCallback?.onStateChanged("Synthesis", false)
            }

            // 合成取消
            SynthesisCanceled.addEventListener { _, e ->
                Log.d("IntegratedSpeechService", "合成取消事件")
                // Cancellation discards the buffered tail rather than sending it, and clears the
                // flag directly.
                ttsdata = ByteArray(0)
                serviceState.isSynthesizing.set(false)
                val errorDetails = e.result.reason
                eventCallback?.onSynthesisFailed(currentSynthesisId ?: "", currentSynthesisText ?: "", "语音合成取消: $errorDetails")
                currentSynthesisId = null
                currentSynthesisText = null
                eventCallback?.onStateChanged("Synthesis", false)
            }
        }

        Log.d("IntegratedSpeechService", "语音合成器设置完成，播放模式: ${serviceConfig.enableAudioPlayback}")
    }

    /**
     * Returns true without doing anything if recognition is already flagged as running, and also
     * returns true when continuous recognition is disabled or no recognizer exists.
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
            return true
        }

        return try {
            // 启动语音识别（如果启用）
            if (serviceConfig.enableContinuousRecognition) {
                Log.d(TAG, "启动连续识别")
                recognizer?.startContinuousRecognitionAsync()
                // The flag is set right away rather than waiting for the sessionStarted event, so
                // results that arrive in between pass the isRecognizing checks; the Future
                // returned by the start call is not awaited.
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
        // Runs only after initialization and with synthesis enabled. It translates a fixed Chinese
        // phrase into the target language and speaks the result.
        if (serviceState.isInitialized.get() && serviceConfig.enableAudioSynthesis) {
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
                    // Any result without translated text, including a null service or a failed
                    // result, falls back to a built-in phrase chosen by the target language's
                    // prefix; unknown prefixes get English.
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
            // The flags are cleared synchronously, before the asynchronous stop, so event handlers
            // that fire meanwhile see recognition as stopped and skip translation.
            serviceState.isRecognizing.set(false)
            // 清理识别状态与发音锁
            utteranceLockedLanguage = null
            currentUtteranceId = null
            isInUtterance.set(false)

            // 优先停止识别流
            val localRecognizer = recognizer
            // The stop call and the drain wait run on IO with the recognizer captured here, so a
            // later rebuild does not change which recognizer is stopped.
            launch(Dispatchers.IO) {
                try {
                    localRecognizer?.stopContinuousRecognitionAsync()
                } catch (e: Throwable) {
                    Log.d(TAG, "停止识别器调用失败", e)
                }

                // 等待队列中的翻译/合成完成，最多等待2秒
                val start = System.currentTimeMillis()
                // Polls every 100 ms for at most 2000 ms, about 20 checks, then clears both flags
                // whether or not the work finished.
                while ((serviceState.isTranslating.get() || serviceState.isSynthesizing.get()) &&
                    System.currentTimeMillis() - start < 2000) {
                    // 使用协程延时
                    delay(100)
                }
                if (serviceState.isTranslating.get() || serviceState.isSynthesizing.get()) {
                    Log.d(TAG, "等待翻译/合成完成超时，强制标记结束")
                }
                serviceState.isTranslating.set(false)
                serviceState.isSynthesizing.set(false)
                Log.d(TAG, "停止连续语音翻译-完成")
            }
        } catch (e: Exception) {
            Log.d(TAG, "停止翻译失败", e)
            eventCallback?.onError("Service", "停止失败: ${e.message}")
        }
    }

    /**
     * 处理翻译和合成流程
     */
    internal suspend fun processTranslationAndSynthesis(
        utteranceId: String,
        text: String,
        detectedAsrLanguage: String
    ) {
        // A final result that arrives after a stop is dropped before any callback.
        if (!serviceState.isRecognizing.get()) {
            Log.d(TAG, "服务已停止，取消翻译流程: $text")
            return
        }
        Log.d(TAG,"  翻译状态:${serviceState.isTranslating.get()}")
        
        var currentUtteranceId = utteranceId
        var currentText = text
        
        // 串行化处理：已有翻译进行时先加入队列，等待空闲后继续
        if (serviceState.isTranslating.get()) {
            // 加入队列等待
            finalTranslationQueue.offer(utteranceId to text)
            
            // Poll until free
            while (serviceState.isTranslating.get()) {
                // Waiters are not woken in queue order; each proceeds at its own next 50 ms check
                // after the flag clears.
                delay(50)
            }
            
            // 取出本次调用自己的条目
            finalTranslationQueue.remove(utteranceId to text)
        }
        
        serviceState.isTranslating.set(true)
        eventCallback?.onTranslationStarted(currentUtteranceId, currentText)
        eventCallback?.onStateChanged("Translation", true)
        Log.d(TAG,"翻译开始$currentText")
        
        try {
            // The direction and voice are resolved for each utterance from its detected language.
            val translation = resolveTranslationForDetected(detectedAsrLanguage)
            val srcLang = translation.sourceLanguage
            val tgtLang = translation.targetLanguage
            
            // translationTimeout is in milliseconds (10000 by default); exceeding it throws
            // TimeoutCancellationException, which is caught below. A null translation service
            // yields a null result, which is reported as an empty result.
            val result = withTimeout(serviceConfig.translationTimeout) {
                translationService?.translateText(currentText, srcLang, tgtLang)
            }
            
            // The flag is cleared before synthesis, so the next utterance's translation can start
            // while this one is being spoken.
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            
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
                        // With auto-detection, the voice and xml:lang follow the resolved
                        // direction; in fixed mode, generateOptimizedSsml falls back to
                        // currentVoice and the language derived from it.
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
     * 语音合成
     */
    private suspend fun synthesizeText(
        utteranceId: String, text: String, voiceName: String? = null,
        translationTargetLang: String? = null
    ): ByteArray? {
        // Returns null with no callback.
        if (!serviceConfig.enableAudioSynthesis) {
            return null
        }

        // 如果有正在进行的合成，等待其结束（合成在 IO 线程上等待，主线程不再替它排队）
        while (serviceState.isSynthesizing.get()) {
            delay(50)
        }
        // The disabled return above sits outside the try, so the finally never clears an
        // isSynthesizing flag that another call set.
        var _voiceName: String? = null
        try {

            // A null voiceName leaves the voice unchanged and an empty one is ignored. A non-empty
            // name is also written into speechConfig, so it remains set there after this call.
            if (voiceName != null) {
                _voiceName = if (voiceName.isNotEmpty()) voiceName else null
                _voiceName?.let {
                    speechConfig?.speechSynthesisVoiceName = _voiceName
                    Log.d(TAG, "合成音色: $_voiceName")
                }
            }


            Log.d(TAG, "开始语音合成: $text")

            // The flag and ids are set before speaking, so synthesizer listeners tag their
            // callbacks with this utterance.
            serviceState.isSynthesizing.set(true)
            currentSynthesisId = utteranceId
            currentSynthesisText = text

            val ssml = generateOptimizedSsml(text = text, voiceName = voiceName, xmlLang = translationTargetLang)
            // 使用原生SpeechSynthesizer进行合成
            val result = withContext(Dispatchers.IO) { synthesizer?.SpeakSsmlAsync(ssml)?.get() }

            if (result?.reason == ResultReason.SynthesizingAudioCompleted) {
                val statusMsg = if (serviceConfig.enableAudioPlayback) "音频已播放" else "音频已合成但未播放"
                Log.d(TAG, "语音合成成功，$statusMsg")
                // Whole 1280-byte blocks were forwarded by the Synthesizing listener as chunks
                // arrived; the callback below sends the shorter remainder left in ttsdata. For
                // example, 3000 bytes of audio gives 2560 earlier and 440 here. The method itself
                // returns the result's complete audio.
                val result_data = result.audioData
                result.close()
                Log.d(TAG, "语音合成成功，发送音频: ${ttsdata.size} 字节，缓存剩余: ${ttsdata.size}")
                // 发送音频数据回调
                eventCallback?.onSynthesisAudioGenerated(utteranceId, text, ttsdata)

                // 清空缓存
                ttsdata = byteArrayOf()

                return result_data
            } else {
                Log.d(TAG, "语音合成失败: ${result?.reason}")
                eventCallback?.onSynthesisFailed(utteranceId, text, "合成失败: ${result?.reason}")
                result?.close()
                return null
            }

        } catch (e: Exception) {
            Log.d(TAG, "语音合成失败", e)
            eventCallback?.onSynthesisFailed(utteranceId, text, "合成失败: ${e.message}")
            return null
        } finally {
            // The flag is cleared on every exit from the try: success, failure, exception and
            // cancellation.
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
            // Partial text is skipped rather than queued while any translation runs, since a newer
            // partial or the final result will supersede it.
            Log.d(TAG, "已有翻译进行中，识别中翻译跳过: $text")
            return
        } else {
            serviceState.isTranslating.set(true)
            eventCallback?.onTranslationStarted(utteranceId, text)
            eventCallback?.onStateChanged("Translation", true)
        }
        Log.d(TAG, "识别中翻译开始: $text")
        try {
            val resolved = resolveTranslationForDetected(detectedAsrLanguage)
            val sourceLanguage = resolved.sourceLanguage
            val targetLanguage = resolved.targetLanguage

            // 翻译
            val translationResult = withTimeout(serviceConfig.translationTimeout) {
                translationService?.translateText(text, sourceLanguage, targetLanguage)
            }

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
            // Cancellation by a newer partial result or by cancelRecognizingTranslationJobSafely
            // lands here without a failure callback.
            Log.d(TAG, "识别中翻译任务已取消: $text")
        } catch (e: Exception) {
            Log.d(TAG, "识别中翻译异常: ${e.message}", e)
            eventCallback?.onTranslationFailed(utteranceId, text, "翻译异常: ${e.message}")
        } finally {
            // 处理完成
            serviceState.isTranslating.set(false)
            // This finally covers only exits after the flag was set; the early returns above
            // happen before it and never clear a flag owned by another call.
            eventCallback?.onStateChanged("Translation", false)
        }
    }

    // 将翻译语言代码映射为 SSML 的 xml:lang
    private fun xmlLangFromTranslationCode(code: String): String? {
        // Maps script or bare codes to region codes, e.g. "zh-Hans" to "zh-CN". Other codes
        // containing a hyphen, such as "ja-JP", pass through unchanged. Bare codes like "fr" fall
        // back to the configured target language.
        return when (normalizeLangCode(code)) {
            "zh-hans" -> "zh-CN"
            "zh-hant" -> "zh-TW"
            "en" -> "en-US"
            "yue" -> "zh-HK"
            else -> code.takeIf { it.contains("-") } ?: serviceConfig.targetLanguage
        }
    }

    // 从语音名称中提取语言区域前缀（如 zh-CN）
    private fun xmlLangFromVoice(voiceName: String): String {
        // Takes a leading language-region prefix, e.g. "en-US-AriaNeural" gives "en-US" and
        // "zh_CN-Voice" gives "zh-CN". The language part must be lowercase, so "EN-US-..." does
        // not match and the target language is used instead.
        val result = Regex("^([a-z]{2,3}-[A-Za-z]{2})").find(voiceName.trim().replace('_', '-'))
        return result?.value ?: serviceConfig.targetLanguage
    }

    // 生成语音合成用的 SSML
    internal fun generateOptimizedSsml(text: String, voiceName: String? = null, xmlLang: String? = null): String {
        // The text is cleaned before it is escaped, so the removed symbols and URLs never reach
        // the XML.
        val safeText = escapeXmlText(cleanTextForSynthesis(text))
        val voice = voiceName?.takeIf { it.isNotEmpty() }
            ?: serviceConfig.currentVoice.ifEmpty { serviceConfig.targetLanguage }
        // An explicit language code wins; otherwise xml:lang is derived from the voice name chosen
        // on the line above.
        val lang = xmlLang?.takeIf { it.isNotEmpty() }?.let { xmlLangFromTranslationCode(it) }
            ?: xmlLangFromVoice(voice)
        // The prosody attributes come straight from the configuration strings, such as the
        // defaults "0%" and "100%".
        return """
        <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="$lang">
          <voice name="$voice">
            <prosody rate="${serviceConfig.speechRate}" pitch="${serviceConfig.speechPitch}" volume="${serviceConfig.speechVolume}">
              $safeText
            </prosody>
          </voice>
        </speak>
        """.trimIndent()
    }

    // 去除链接、符号并压缩空白
    private fun cleanTextForSynthesis(text: String): String {
        // Drops http and https URLs up to the next whitespace, and symbol characters of categories
        // So and Sk such as emoji, then collapses whitespace. For example, "Hi 😀   there " becomes
        // "Hi there".
        return text
            .replace(Regex("https?://[^\\s]+"), "")
            .replace(Regex("[\\p{So}\\p{Sk}]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // XML 文本转义
    private fun escapeXmlText(text: String): String {
        // "&" must be replaced first; otherwise the "&" inside "&lt;" and the other entities would
        // be escaped again.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    // 更新配置
    fun updateConfiguration(newConfig: ServiceConfiguration) {
        // Both change flags are computed against the old configuration before it is replaced.
        val languageChanged = newConfig.sourceLanguage != serviceConfig.sourceLanguage ||
            newConfig.targetLanguage != serviceConfig.targetLanguage ||
            newConfig.enableAutoLanguageDetection != serviceConfig.enableAutoLanguageDetection ||
            newConfig.autoDetectSourceLanguages != serviceConfig.autoDetectSourceLanguages

        val speechSettingsChanged =
            newConfig.targetLanguage != serviceConfig.targetLanguage ||
            newConfig.speechRate != serviceConfig.speechRate ||
            newConfig.speechPitch != serviceConfig.speechPitch ||
            newConfig.speechVolume != serviceConfig.speechVolume

        // The whole object is replaced, so later reads, including those inside running coroutines,
        // see the new values.
        serviceConfig = newConfig

        // 重新配置服务
        if (languageChanged) {
            speechConfig?.let { config ->
                if (newConfig.enableAutoLanguageDetection) {
                    config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                } else {
                    config.setSpeechRecognitionLanguage(serviceConfig.sourceLanguage)
                }
            }
            // The rebuilt recognizer is not started here; a running session ends with the closed
            // recognizer and must be started again.
            setupSpeechRecognizer()
        }

        if (speechSettingsChanged) {
            val voiceName = serviceConfig.currentVoice.ifEmpty { serviceConfig.targetLanguage }
            speechConfig?.setSpeechSynthesisVoiceName(voiceName)
            // A voice or prosody change alone rebuilds the synthesizer with the voice reset from
            // currentVoice, falling back to the target language.
            setupSpeechSynthesizer()
        }

        Log.d(TAG, "服务配置已更新")
    }

    // 语言对切换（用于语言交换功能）
    fun switchLanguages() {
        // Reversing the detection list swaps which candidate sits at index 1, which
        // resolveTranslationForDetected treats as side B. The translation-specific source and
        // target fields are left as they are.
        val newSourceLang = serviceConfig.targetLanguage
        val newTargetLang = serviceConfig.sourceLanguage
        val newAutoSourceLangs = serviceConfig.autoDetectSourceLanguages.reversed()

        // 创建新的配置
        val newConfig = serviceConfig.copy(
            sourceLanguage = newSourceLang,
            targetLanguage = newTargetLang,
            autoDetectSourceLanguages = newAutoSourceLangs
        )

        updateConfiguration(newConfig)

        Log.d(TAG, "语言对已切换: ${newConfig.sourceLanguage} <-> ${newConfig.targetLanguage}")
    }

    // 音频播放控制
    fun setAudioPlaybackEnabled(enabled: Boolean) {
        // The configuration is changed in place. The synthesizer is rebuilt only after
        // initialization, because before that speechConfig may still be null.
        serviceConfig.enableAudioPlayback = enabled
        Log.d(TAG, "音频播放设置更新: $enabled")
        if (serviceState.isInitialized.get()) {
            // 如果服务已初始化，需要重新设置语音合成器
            setupSpeechSynthesizer()
        }
        eventCallback?.onStateChanged("AudioPlayback", enabled)
    }

    // 识别语言动态切换
    fun changeRecognitionLanguage(newLanguage: String, restartRecognition: Boolean = true) {
        try {
            // stopContinuousTranslation clears isRecognizing synchronously, so the later start
            // call does not return early as already running.
            val wasRecognizing = serviceState.isRecognizing.get()

            if (wasRecognizing && restartRecognition) {
                stopContinuousTranslation()
            }

            // 更新源语言
            serviceConfig.sourceLanguage = newLanguage

            // 重新配置识别器
            speechConfig?.let { config ->
                if (serviceConfig.enableAutoLanguageDetection) {
                    // 自动检测模式下，保持多语言自动检测
                    config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                } else {
                    config.setSpeechRecognitionLanguage(newLanguage)
                }
            }

            setupSpeechRecognizer()

            Log.d(TAG, "识别语言已更改为: $newLanguage")
            eventCallback?.onStateChanged("LanguageChanged", true)

            if (wasRecognizing && restartRecognition) {
                startContinuousTranslation()
            }

        } catch (e: Exception) {
            Log.d(TAG, "更改识别语言失败", e)
            eventCallback?.onError("LanguageChange", "更改识别语言失败: ${e.message}")
        }
    }

    // 多语言识别设置
    fun setupMultiLanguageRecognition(languages: List<String>, enableAutoDetection: Boolean = true) {
        try {
            // Detection is switched even when the list is rejected; the list itself is replaced
            // only when at least two non-empty distinct codes remain.
            serviceConfig.enableAutoLanguageDetection = enableAutoDetection

            // 验证语言列表
            val validLanguages = languages.filter { it.isNotEmpty() }.distinct()
            if (validLanguages.size >= 2) {
                serviceConfig.autoDetectSourceLanguages = validLanguages
            }

            // 更新配置
            if (enableAutoDetection && validLanguages.isNotEmpty()) {
                speechConfig?.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                Log.d(TAG, "多语言识别已设置，支持语言: $validLanguages")
            }

            // 重建识别器以应用配置
            setupSpeechRecognizer(if (enableAutoDetection && validLanguages.size >= 2) validLanguages else null)

        } catch (e: Exception) {
            Log.d(TAG, "设置多语言识别失败", e)
            eventCallback?.onError("MultiLanguageSetup", "设置多语言识别失败: ${e.message}")
        }
    }

    // 获取支持的语言列表
    fun getSupportedLanguages(): List<String> {
        // A fixed list of codes returned without asking the service, so it may not match what the
        // current subscription supports.
        return listOf(
            // 中文
            "zh-CN", "zh-TW", "zh-HK",
            // 日语
            "ja-JP",
            // 韩语
            "ko-KR",
            // 印地语
            "hi-IN",
            // 泰米尔语
            "ta-IN",
            // 泰卢固语
            "te-IN",
            // 孟加拉语
            "bn-IN",
            // 旁遮普语
            "pa-IN",
            // 乌尔都语
            "ur-PK",
            // 泰语
            "th-TH",
            // 越南语
            "vi-VN",
            // 马来语、印尼语
            "ms-MY", "id-ID",
            // 菲律宾语
            "fil-PH",
            // 高棉语
            "km-KH",
            // 缅甸语
            "my-MM",
            // 老挝语
            "lo-LA",
            // 尼泊尔语
            "ne-NP",
            // 英语
            "en-US", "en-GB", "en-CA", "en-AU",
            // 法语
            "fr-FR", "fr-CA",
            // 德语
            "de-DE",
            // 西班牙语
            "es-ES", "es-MX",
            // 意大利语
            "it-IT",
            // 荷兰语
            "nl-NL",
            // 波兰语
            "pl-PL",
            // 俄语
            "ru-RU",
            // 土耳其语
            "tr-TR",
            // 乌克兰语
            "uk-UA",
            // 捷克语
            "cs-CZ",
            // 匈牙利语
            "hu-HU",
            // 瑞典语
            "sv-SE",
            // 芬兰语
            "fi-FI",
            // 丹麦语
            "da-DK",
            // 挪威语
            "no-NO",
            // 罗马尼亚语
            "ro-RO",
            // 希腊语
            "el-GR",
            // 保加利亚语
            "bg-BG",
            // 克罗地亚语
            "hr-HR",
            // 塞尔维亚语
            "sr-RS",
            // 斯洛伐克语
            "sk-SK",
            // 斯洛文尼亚语
            "sl-SI",
            // 立陶宛语
            "lt-LT",
            // 拉脱维亚语
            "lv-LV",
            // 爱沙尼亚语
            "et-EE",
            // 冰岛语
            "is-IS",
            // 爱尔兰语
            "ga-IE",
            // 阿拉伯语
            "ar-SA", "ar-EG",
            // 希伯来语
            "he-IL",
            // 波斯语
            "fa-IR",
            // 普什图语
            "ps-AF",
            // 库尔德语
            "ku-TR",
            // 斯瓦希里语
            "sw-KE",
            // 阿姆哈拉语
            "am-ET",
            // 约鲁巴语
            "yo-NG",
            // 祖鲁语
            "zu-ZA",
            // 科萨语
            "xh-ZA",
            // 南非荷兰语
            "af-ZA",
            // 塞索托语
            "st-ZA",
            // 茨瓦纳语
            "tn-ZA",
            // 豪萨语
            "ha-NG",
            // 伊博语
            "ig-NG",
            // 马尔加什语
            "mg-MG",
            // 卢旺达语
            "rw-RW",
            // 索马里语
            "so-SO",
            // 提格雷尼亚语
            "ti-ER",
            // 葡萄牙语
            "pt-BR", "pt-PT",
            // 克丘亚语
            "qu-PE",
            // 瓜拉尼语
            "gn-PY",
            // 艾马拉语
            "ay-BO",
            // 毛利语
            "mi-NZ",
            // 夏威夷语
            "haw-US",
            // 萨摩亚语
            "sm-WS",
            // 汤加语
            "to-TO",
            // 斐济语
            "fj-FJ",
            // 阿萨姆语
            "as-IN",
            // 奥里亚语
            "or-IN",
            // 卡纳达语
            "kn-IN",
            // 马拉雅拉姆语
            "ml-IN",
            // 古吉拉特语
            "gu-IN",
            // 马拉地语
            "mr-IN",
            // 梵语
            "sa-IN",
            // 信德语
            "sd-IN",
            // 藏语
            "bo-CN",
            // 维吾尔语
            "ug-CN",
            // 彝语
            "ii-CN",
            // 蒙古语
            "mn-MN",
            // 爪哇语
            "jv-ID",
            // 巽他语
            "su-ID",
            // 宿务语
            "ceb-PH",
            // 加利西亚语
            "gl-ES",
            // 巴斯克语
            "eu-ES",
            // 加泰罗尼亚语
            "ca-ES",
            // 苏格兰盖尔语
            "gd-GB",
            // 威尔士语
            "cy-GB",
            // 布列塔尼语
            "br-FR",
            // 弗里西亚语
            "fy-NL",
            // 卢森堡语
            "lb-LU",
            // 马耳他语
            "mt-MT",
            // 阿尔巴尼亚语
            "sq-AL",
            // 亚美尼亚语
            "hy-AM",
            // 格鲁吉亚语
            "ka-GE",
            // 白俄罗斯语
            "be-BY",
            // 哈萨克语
            "kk-KZ",
            // 乌兹别克语
            "uz-UZ",
            // 吉尔吉斯语
            "ky-KG",
            // 塔吉克语
            "tg-TJ",
            // 土库曼语
            "tk-TM",
            // 鞑靼语
            "tt-RU",
            // 楚瓦什语
            "cv-RU",
        )
    }

    // 设置识别参数
    fun setRecognitionParameters(
        endSilenceTimeout: Int = 300,
        segmentationTimeout: Int = 300,
        initialSilenceTimeout: Int = 200
    ) {
        try {
            // Property names are passed as strings and the values in milliseconds. The recognizer
            // reads them when it is built, so it is rebuilt. Without a speechConfig nothing is
            // applied, yet the update is still logged.
            speechConfig?.let { config ->
                // 设置静音超时参数
                config.setProperty("SpeechServiceConnection_EndSilenceTimeoutMs", endSilenceTimeout.toString())
                config.setProperty("Speech_SegmentationSilenceTimeoutMs", segmentationTimeout.toString())
                config.setProperty("SpeechServiceConnection_InitialSilenceTimeoutMs", initialSilenceTimeout.toString())
                setupSpeechRecognizer()
            }

            Log.d(
                TAG,
                "识别参数已更新: 结束静音=${endSilenceTimeout}ms, 分段静音=${segmentationTimeout}ms, " +
                    "初始静音=${initialSilenceTimeout}ms"
            )

        } catch (e: Exception) {
            Log.d(TAG, "设置识别参数失败", e)
            eventCallback?.onError("ParameterSetup", "设置识别参数失败: ${e.message}")
        }
    }
    // 检查音频播放状态
    fun isAudioPlaybackEnabled(): Boolean {
        return serviceConfig.enableAudioPlayback
    }

    // 暂停与恢复识别
    fun pause() {
        // Only the recognizer is stopped; isRecognizing is cleared later by the sessionStopped
        // event, not here.
        try {
            // 尝试停止持续识别（若正在运行）
            if (serviceState.isRecognizing.get()) {
                recognizer?.stopContinuousRecognitionAsync()
            }
            Log.d(TAG, "服务已暂停")
        } catch (e: Exception) {
            Log.d(TAG, "暂停服务失败", e)
        }
    }

    /**
     * Because startContinuousTranslation returns early while isRecognizing is still set, a resume
     * that comes before the stop has taken effect does nothing.
     */
    fun resume() {
        try {
            // 仅当已初始化且开启了连续识别时，才尝试自动启动
            if (serviceState.isInitialized.get() && serviceConfig.enableContinuousRecognition) {
                startContinuousTranslation()
                Log.d(TAG, "服务已恢复")
            }
        } catch (e: Exception) {
            Log.d(TAG, "恢复服务失败", e)
        }
    }

    // Health check
    fun checkServiceHealth(): Map<String, Any> {
        return mapOf(
            "initialized" to serviceState.isInitialized.get(),
            "recognizing" to serviceState.isRecognizing.get(),
            "translating" to serviceState.isTranslating.get(),
            "synthesizing" to serviceState.isSynthesizing.get(),
            "speechConfig" to (speechConfig != null),
            "recognizer" to (recognizer != null),
            "synthesizer" to (synthesizer != null),
            "audioProcessor" to (audioProcessor != null),
            "translationService" to (translationService != null),
            "currentLanguage" to serviceConfig.sourceLanguage,
            "targetLanguage" to serviceConfig.targetLanguage
        )
    }

    
    /**
     * Speaks plain text rather than SSML with the current synthesizer and blocks on IO until done.
     * It sets no synthesis id, so listener callbacks report empty strings. isSynthesizing is
     * cleared when it returns.
     */
    suspend fun synthesizeTextToAudio(text: String): ByteArray? = withContext(Dispatchers.IO) {
        val localSynthesizer = synthesizer ?: return@withContext null
        val result = localSynthesizer.SpeakText(text)
        try {
            result.audioData
        } finally {
            result.close()
            serviceState.isSynthesizing.set(false)
        }
    }
    
    /**
     * Before initialization and after dispose, audioProcessor is null and the data is dropped
     * without notice.
     */
    fun pushAudioData(audioData: ByteArray) {
        audioProcessor?.pushAudioData(audioData)
    }
    
    fun getServiceStatus() = mapOf(
        "initialized" to serviceState.isInitialized.get(),
        "recognizing" to serviceState.isRecognizing.get(), 
        "translating" to serviceState.isTranslating.get(),
        "synthesizing" to serviceState.isSynthesizing.get()
    )

    
    fun dispose() {
        // Each step is wrapped so one failing release does not stop the later ones, and the whole
        // method never throws.
        runCatching {
            Log.d(TAG, "\u5f00\u59cb\u6e05\u7406\u670d\u52a1\u8d44\u6e90")
            
            // 1. Stop all activity first
            runCatching { serviceState.isRecognizing.set(false) }
            // Utterance state and flags are cleared before the scope is reset, so handlers that
            // fire during teardown skip their translation work.
            utteranceLockedLanguage = null
            currentUtteranceId = null
            isInUtterance.set(false)
            serviceState.isTranslating.set(false)
            serviceState.isSynthesizing.set(false)
            
            // 2. Cancel all coroutines
            resetCoroutineScope()
            
            // 3. Release resources in order
            // 3.1 Recognizer first, waiting for it to stop
            recognizer?.let { localRecognizer ->
                runCatching {
                    // The latch opens on sessionStopped or canceled, whichever comes first; these
                    // listeners are added alongside those from setupSpeechRecognizer.
                    val latch = CountDownLatch(1)
                    localRecognizer.sessionStopped.addEventListener { _, _ -> 
                        latch.countDown() 
                    }
                    localRecognizer.canceled.addEventListener { _, _ -> 
                        latch.countDown() 
                    }

                    runCatching { localRecognizer.stopContinuousRecognitionAsync() }
                        .onFailure { e ->
                            when (e) {
                                is InterruptedException -> {
                                    Thread.currentThread().interrupt()
                                    Log.d(TAG, "\u7b49\u5f85\u8bc6\u522b\u5668\u505c\u6b62\u65f6\u88ab\u4e2d\u65ad")
                                }
                                else -> Log.d(TAG, "\u6e05\u7406\u9636\u6bb5\u505c\u6b62\u8bc6\u522b\u5668\u8c03\u7528\u5931\u8d25", e)
                            }
                        }
                    
                    // Wait at most 2 seconds for the session to stop
                    runCatching { latch.await(2000, java.util.concurrent.TimeUnit.MILLISECONDS) }
                        .onFailure { e ->
                            if (e is InterruptedException) {
                                // Restores the interrupt status that await cleared, so callers
                                // further up can still see the interrupt.
                                Thread.currentThread().interrupt()
                            }
                        }
                    
                    // Close the recognizer
                    runCatching { localRecognizer.close() }
                        .onFailure { e ->
                            when (e) {
                                is IllegalStateException -> {
                                    Log.d(TAG, "\u8bc6\u522b\u5668\u4ecd\u5728\u5f02\u6b65\u8fd0\u884c\uff0c\u5ffd\u7565\u5173\u95ed\u5f02\u5e38")
                                }
                                else -> {
                                    Log.d(TAG, "\u6e05\u7406\u8bc6\u522b\u5668\u5931\u8d25", e)
                                }
                            }
                        }
                }.onFailure { e ->
                    Log.d(TAG, "\u6e05\u7406\u8bc6\u522b\u5668\u8fc7\u7a0b\u4e2d\u53d1\u751f\u5f02\u5e38", e)
                }
            }
            // Cleared even if closing failed, so later calls through recognizer?. do nothing.
            recognizer = null
            
            // 3.2 Synthesizer
            synthesizer?.let { localSynthesizer ->
                runCatching {
                    localSynthesizer.close()
                }.onFailure { Log.d(TAG, "\u6e05\u7406\u5408\u6210\u5668\u5931\u8d25", it) }
            }
            synthesizer = null
            runCatching { synthAudioConfig?.close() }
                .onFailure { Log.d(TAG, "清理合成音频配置失败", it) }
            synthAudioConfig = null
            
            // 3.3 Audio processor
            audioProcessor?.dispose()
            // Disposing the processor stops its thread and closes the push stream before
            // audioConfig, which wraps that stream, is closed below.
            audioProcessor = null
            
            // 3.4 Audio config
            runCatching { audioConfig?.close() }
                .onFailure { Log.d(TAG, "\u6e05\u7406\u97f3\u9891\u914d\u7f6e\u5931\u8d25", it) }
            audioConfig = null
            // 3.5 Synthesis output stream
            runCatching { synthOutputStream?.close() }
                .onFailure { Log.d(TAG, "\u6e05\u7406\u63a8\u6d41\u8f93\u51fa\u5931\u8d25", it) }
            synthOutputStream = null
            
            // 3.6 Speech config
            runCatching { speechConfig?.close() }
                .onFailure { Log.d(TAG, "\u6e05\u7406\u8bed\u97f3\u914d\u7f6e\u5931\u8d25", it) }
            speechConfig = null
            
            // 3.7 Translation service
            translationService?.dispose()
            translationService = null
            
            // 4. Reset all state flags
            serviceState.isInitialized.set(false)
            // The flags are cleared again at the end in case an event handler set them while
            // teardown was running.
            serviceState.isRecognizing.set(false)
            serviceState.isSynthesizing.set(false)
            serviceState.isTranslating.set(false)

            // 5. Clear the cache
            voiceCache.clear()
            
            Log.d(TAG, "\u670d\u52a1\u8d44\u6e90\u6e05\u7406\u5b8c\u6210")
        }.onFailure { e -> Log.d(TAG, "\u6e05\u7406\u670d\u52a1\u8d44\u6e90\u5931\u8d25", e) }
    }

    // Extension functions
    private fun extractConfidence(result: SpeechRecognitionResult): Float {
        // Every recognition callback therefore reports a confidence of 0.8.
        return 0.8f
    }

    private fun Char.isCjkChar(): Boolean {
        // Covers CJK Unified Ideographs, Extension A, Hiragana and Katakana, Hangul Syllables, and
        // CJK Compatibility Ideographs; full-width punctuation and digits are not counted.
        return (this in '\u4E00'..'\u9FFF') ||
               (this in '\u3400'..'\u4DBF') ||
               (this in '\u3040'..'\u30FF') ||
               (this in '\uAC00'..'\uD7AF') ||
               (this in '\uF900'..'\uFAFF')
    }

    private fun Char.isLatinLetter(): Boolean {
        // ASCII letters plus U+00C0 to U+024F, which includes accented letters such as é and ł
        // used by the Latin-script candidates.
        return (this in 'A'..'Z') ||
               (this in 'a'..'z') ||
               (this in '\u00C0'..'\u024F')
    }

    /**
     * 服务配置数据类
     */
    data class ServiceConfiguration(
        var sourceLanguage: String = "zh-CN",
        var targetLanguage: String = "en-US", 
        var currentVoice: String = "en-US-AriaNeural",
        var translationSourceLanguage: String = "",  // 翻译源语言
        var translationTargetLanguage: String = "",  // 翻译目标语言
        var speechRate: String = "0%",
        var speechPitch: String = "0%",
        var speechVolume: String = "100%",
        var enableContinuousRecognition: Boolean = true,
        var enableAutoLanguageDetection: Boolean = false,
        var autoDetectSourceLanguages: List<String> = emptyList(),
        var sourceTtsVoice: String = "",      // 源语言音频播放的TTS音色
        var targetTtsVoice: String = "",   // 目标语言音频播放的TTS音色
        var maxRetryAttempts: Int = 3,
        var translationTimeout: Long = 10000L,
        var enableAudioPlayback: Boolean = false,         // 是否播放原始音频
        var enableAudioSynthesis: Boolean = true        // 是否播放合成音频
    )

    /**
     * Holds references to AtomicBoolean objects, so copies of this class share the same flags
     * rather than taking snapshots.
     */
    data class ServiceState(
        val isInitialized: AtomicBoolean = AtomicBoolean(false),
        val isRecognizing: AtomicBoolean = AtomicBoolean(false),
        val isSynthesizing: AtomicBoolean = AtomicBoolean(false),
        val isTranslating: AtomicBoolean = AtomicBoolean(false)
    )

    /**
     * success and translatedText are checked together; a success with empty text is still treated
     * as a failure by the callers above.
     */
    data class TranslationResult(
        val success: Boolean,
        val translatedText: String? = null,
        val error: String? = null,
        val confidence: Float = 0.0f
    )

    // Inner class that feeds queued audio data into the push stream
    inner class AudioProcessor {
        /**
         * The push stream is created in initialize and closed in dispose; until initialize runs,
         * getAudioStream returns null.
         */
        private var pushAudioStream: PushAudioInputStream? = null
        private val audioQueue = LinkedBlockingQueue<ByteArray>()
        private val isRunning = AtomicBoolean(false)
        private var processingThread: Thread? = null
        
        /**
         * The format must match the pushed bytes: 16000 Hz, 16 bits per sample, 1 channel.
         */
        fun initialize() {
            val format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE.toLong(), BITS_PER_SAMPLE.toShort(), CHANNELS.toShort())
            pushAudioStream = AudioInputStream.createPushStream(format)
            isRunning.set(true)
            startProcessingThread()
        }
        
        private fun startProcessingThread() {
            // A single thread moves queued buffers into the push stream in arrival order. The 100
            // ms poll timeout makes it recheck isRunning at least that often, so it exits soon
            // after dispose even with an empty queue.
            processingThread = Thread {
                while (isRunning.get()) {
                    runCatching {
                        val audioData = audioQueue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                        audioData?.let { data -> pushAudioStream?.write(data) }
                    }.onFailure { error ->
                        when (error) {
                            is InterruptedException -> {
                                Thread.currentThread().interrupt()
                                return@Thread
                            }
                            else -> Log.d(TAG, "\u97f3\u9891\u5904\u7406\u5f02\u5e38", error)
                        }
                    }
                }
            }.apply {
                name = "AudioProcessingThread"
                start()
            }
        }
        
        fun getAudioStream(): PushAudioInputStream? = pushAudioStream
        
        fun pushAudioData(audioData: ByteArray) {
            // The queue is unbounded; data offered after dispose is dropped silently.
            if (isRunning.get()) audioQueue.offer(audioData)
        }
        
        fun dispose() {
            // compareAndSet lets only the first dispose proceed; repeated calls log and return.
            runCatching {
                Log.d(TAG, "\u5f00\u59cb\u91ca\u653e\u97f3\u9891\u5904\u7406\u5668\u8d44\u6e90...")
                
                // 1. Atomically clear the running flag so no new data is queued
                if (!isRunning.compareAndSet(true, false)) {
                    Log.d(TAG, "\u97f3\u9891\u5904\u7406\u5668\u5df2\u505c\u6b62\uff0c\u8df3\u8fc7\u91ca\u653e")
                    return
                }
                
                // 2. Interrupt the processing thread so it can exit
                processingThread?.let { thread ->
                    if (thread.isAlive) {
                        thread.interrupt()
                        // Waits at most 500 ms for the thread; if it is still alive, the stream is
                        // closed anyway.
                        runCatching { thread.join(500) }
                            .onSuccess {
                                if (thread.isAlive) {
                                    Log.d(TAG, "\u97f3\u9891\u5904\u7406\u7ebf\u7a0b\u672a\u5728500ms\u5185\u7ed3\u675f")
                                } else {
                                    Log.d(TAG, "\u97f3\u9891\u5904\u7406\u7ebf\u7a0b\u5df2\u6b63\u5e38\u7ed3\u675f")
                                }
                            }
                            .onFailure { e ->
                                when (e) {
                                    is InterruptedException -> {
                                        Log.d(TAG, "\u7b49\u5f85\u7ebf\u7a0b\u7ed3\u675f\u65f6\u88ab\u4e2d\u65ad", e)
                                        Thread.currentThread().interrupt()
                                    }
                                    else -> Log.d(TAG, "\u505c\u6b62\u5904\u7406\u7ebf\u7a0b\u65f6\u53d1\u751f\u5f02\u5e38", e)
                                }
                            }
                    }
                }
                processingThread = null
                
                // 3. Close the push audio stream
                try {
                    pushAudioStream?.close()
                } catch (e: Throwable) {
                    Log.d(TAG, "\u5173\u95ed PushAudioInputStream \u65f6\u5f02\u5e38", e)
                } finally {
                    // Cleared in finally, so even a failed close leaves no stale reference behind.
                    pushAudioStream = null
                }
                
                // 4. Drop any queued audio data
                audioQueue.clear()
                
                Log.d(TAG, "\u97f3\u9891\u5904\u7406\u5668\u8d44\u6e90\u91ca\u653e\u5b8c\u6210")
            }.onFailure { e -> Log.d(TAG, "\u91ca\u653e\u97f3\u9891\u5904\u7406\u5668\u8d44\u6e90\u5931\u8d25", e) }
        }
    }

    /**
     * Bundles the direction and voice chosen for one utterance; ttsVoice may be empty, in which
     * case SSML generation falls back to currentVoice.
     */
    private data class ResolvedTranslation(
        val sourceLanguage: String,
        val targetLanguage: String,
        val ttsVoice: String
    )
}
