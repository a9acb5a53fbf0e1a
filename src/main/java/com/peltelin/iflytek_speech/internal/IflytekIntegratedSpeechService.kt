/*
 * Streams audio into a speech recognizer, translates each partial and final transcript, and turns
 * final translations into synthesized audio, reporting every stage through ServiceEventCallback.
 * initialize first calls dispose, then builds the translation service, the ASR helper, the audio
 * thread and the TTS client, and only then marks the service initialized, so
 * startContinuousTranslation must come after it. Partial results launch an interim translation
 * that the next partial cancels. A final result cancels and waits for that job before running
 * translation and synthesis. The ServiceState flags, currentUtteranceId, the current synthesis
 * fields and the ttsdata buffer are shared across these callbacks and coroutines.
 */
package com.peltelin.iflytek_speech.internal

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

class IflytekIntegratedSpeechService(private val context: Context) : CoroutineScope {
    private var job: CompletableJob = SupervisorJob()
    /**
     * Coroutines launched from this scope run on the main dispatcher under a SupervisorJob, so a
     * failing translation coroutine does not cancel its siblings.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    companion object {
        private const val TAG = "IflytekIntegratedSpeechService"
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
    }

    private var eventCallback: ServiceEventCallback? = null
    private var serviceConfig = ServiceConfiguration()
    private val serviceState = ServiceState()
    /**
     * Unbounded queue, so offer in pushAudioData never rejects a chunk.
     */
    private var audioQueue: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue()
    private val isAudioThreadRunning = AtomicBoolean(false)

    /**
     * Holds the tail of synthesized audio that is too short for a full 1280-byte slice; it is
     * reset in onStarted and flushed in onCompleted.
     */
    private var ttsdata: ByteArray = byteArrayOf()
    /**
     * Set by synthesizeText and read by the TTS callbacks at call time, so every callback reports
     * under whichever utterance was stored most recently.
     */
    private var currentSynthesisId: String? = null
    private var currentSynthesisText: String? = null
    private var currentUtteranceId: String? = null
    private val utteranceSeq = AtomicLong(0)

    /**
     * The counter keeps ids distinct even within one millisecond: session "s1" gives
     * "utt-s1-<millis>-1", then "utt-s1-<millis>-2".
     */
    private fun buildUtteranceId(sessionId: String): String {
        val seq = utteranceSeq.incrementAndGet()
        return "utt-$sessionId-${System.currentTimeMillis()}-$seq"
    }

    private var asrHelper: IflytekAsrHelper? = null
    private var ttsClient: IflytekTtsWs? = null
    private var translationService: IntegratedSpeechTranslationService.TranslationServiceInterface? = null
    private var audioThread: Thread? = null

    private var recognizingTranslationJob: Job? = null

    /**
     * Mutable settings read on every translation and synthesis. Empty translation languages fall
     * back to the recognition languages, and the percent strings are parsed by
     * parsePercentToScale.
     */
    data class ServiceConfiguration(
        var sourceLanguage: String = "zh-CN",
        var targetLanguage: String = "en-US",
        var translationSourceLanguage: String = "",
        var translationTargetLanguage: String = "",
        var currentVoice: String = "x4_yezi",
        var speechRate: String = "0%",
        var speechPitch: String = "0%",
        var speechVolume: String = "100%",
        var enableAudioPlayback: Boolean = false,
        var enableAudioSynthesis: Boolean = true,
        var enableAutoLanguageDetection: Boolean = false,
        var translationTimeout: Long = 10000L,
        var removeFirstPunctuation: Boolean = true,
        var xfyunAppId: String = "",
        var xfyunAccessKeyId: String = "",
        var xfyunAccessKeySecret: String = "",
        var astUrl: String? = null,
        var ttsUrl: String? = null
    )

    /**
     * Atomic flags, because recognizer callbacks, coroutines and the TTS client may touch them
     * from different threads.
     */
    data class ServiceState(
        val isInitialized: AtomicBoolean = AtomicBoolean(false),
        val isRecognizing: AtomicBoolean = AtomicBoolean(false),
        val isTranslating: AtomicBoolean = AtomicBoolean(false),
        val isSynthesizing: AtomicBoolean = AtomicBoolean(false)
    )

    /**
     * 初始化服务。
     */
    suspend fun initialize(
        azureConfig: AzureConfiguration,
        translationConfig: IflytekTranslationConfiguration,
        serviceConfig: ServiceConfiguration? = null,
        callback: ServiceEventCallback
    ): Boolean = withContext(Dispatchers.IO) {
        /**
         * The work runs on the IO dispatcher and the result is true or false. Either outcome is
         * also reported through the callback on the main thread.
         */
        return@withContext try {
            Log.d(TAG, "开始初始化整合服务")

            // Tearing down first stops any earlier audio thread, recognizer and TTS client before
            // they are replaced. It also clears every state flag, so a failed re-initialization
            // leaves the service marked uninitialized.
            dispose()
            this@IflytekIntegratedSpeechService.eventCallback = callback

            // A null argument keeps the configuration already held, which is the default one on
            // first use.
            if (serviceConfig != null) {
                this@IflytekIntegratedSpeechService.serviceConfig = serviceConfig
            }

            // 初始化翻译服务
            val translationService = IflytekTranslationServiceImpl()
            translationService.initialize(translationConfig.toConfigMap())
            this@IflytekIntegratedSpeechService.translationService = translationService
            Log.d(TAG, "讯飞翻译服务初始化完成")

            // 初始化讯飞 ASR 客户端
            asrHelper = IflytekAsrHelper(
                context = context,
                appId = this@IflytekIntegratedSpeechService.serviceConfig.xfyunAppId,
                accessKeyId = this@IflytekIntegratedSpeechService.serviceConfig.xfyunAccessKeyId,
                accessKeySecret = this@IflytekIntegratedSpeechService.serviceConfig.xfyunAccessKeySecret
            )
            // The helper's default endpoint is overridden only when astUrl is non-null.
            this@IflytekIntegratedSpeechService.serviceConfig.astUrl?.let { asrHelper?.astUrl = it }
            Log.d(TAG, "讯飞ASR助手创建完成")

            // 启动音频线程与 TTS client
            startAudioThread()
            setupTtsClient()
            Log.d(TAG, "音频线程与TTS合成器已启动")

            // Set only after every component was built without throwing, because
            // startContinuousTranslation refuses to run until this flag is true.
            serviceState.isInitialized.set(true)

            withContext(Dispatchers.Main) {
                callback.onServiceInitialized()
            }

            Log.d(TAG, "整合服务初始化成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "初始化失败", e)
            withContext(Dispatchers.Main) {
                callback.onError("Service", "初始化失败: ${e.message}")
            }
            false
        }
    }

    fun startContinuousTranslation(): Boolean {
        if (!serviceState.isInitialized.get()) {
            eventCallback?.onError("Service", "服务未初始化")
            return false
        }
        // True means only that start returned without throwing. The session itself is reported
        // later through onSessionStarted or onError.
        return try {
            Log.d(TAG, "启动连续识别与翻译: autoDetect=${serviceConfig.enableAutoLanguageDetection}, src=${serviceConfig.sourceLanguage}, tgt=${serviceConfig.targetLanguage}")
            asrHelper?.start(object : AzureAsrHelper.ContinuousRecognizeCallback {
                override fun onSessionStarted(sessionId: String) {
                    serviceState.isRecognizing.set(true)
                    Log.d(TAG, "识别会话开始: $sessionId")
                    eventCallback?.onRecognitionStarted()
                    eventCallback?.onStateChanged("Recognition", true)
                }

                override fun onSessionStopped(sessionId: String) {
                    serviceState.isRecognizing.set(false)
                    currentUtteranceId = null
                    Log.d(TAG, "识别会话结束: $sessionId")
                    eventCallback?.onRecognitionStopped()
                    eventCallback?.onStateChanged("Recognition", false)
                }

                override fun onRecognizing(sessionId: String, recognizing: String, detectedLanguage: String) {
                    // The first partial of an utterance creates and stores the id, so later
                    // partials and the final result share it.
                    val utteranceId = currentUtteranceId ?: buildUtteranceId(sessionId).also { currentUtteranceId = it }
                    Log.d(TAG, "识别中($detectedLanguage): ${recognizing.take(80)}")
                    // Confidence is a fixed value here (0.6 for partials, 0.9 for finals), not a
                    // score from the recognizer.
                    eventCallback?.onRecognizing(utteranceId, recognizing, detectedLanguage, 0.6f)

                    // Only the newest partial is translated. The previous interim job is
                    // cancelled, and processTranslationOnly rethrows the cancellation without
                    // reporting a failure.
                    recognizingTranslationJob?.cancel()
                    recognizingTranslationJob = launch {
                        processTranslationOnly(utteranceId, recognizing)
                    }
                }

                override fun onError(sessionId: String, code: Int, error: String) {
                    // Clearing the id makes the next partial start a new utterance.
                    currentUtteranceId = null
                    Log.d(TAG, "讯飞识别错误($code): $error")
                    eventCallback?.onError("Recognition", "讯飞识别错误($code): $error")
                }

                override fun onCanceled(sessionId: String, reason: String, errorDetails: String) {
                    currentUtteranceId = null
                    Log.d(TAG, "识别取消: $reason, $errorDetails")
                    eventCallback?.onError("Recognition", "识别取消: $reason, $errorDetails")
                }

                override fun onResult(sessionId: String, text: String, detectedLanguage: String) {
                    // A final result with no preceding partial gets a fresh id that is not stored;
                    // the stored id is cleared either way, so the following partial begins a new
                    // utterance.
                    val utteranceId = currentUtteranceId ?: buildUtteranceId(sessionId)
                    currentUtteranceId = null
                    Log.d(TAG, "最终识别结果($detectedLanguage): ${text.take(100)}")
                    eventCallback?.onRecognized(utteranceId, text, detectedLanguage, 0.9f)

                    // The job is captured before a new launch could replace it. cancelAndJoin
                    // waits until the interim job's finally block has cleared isTranslating;
                    // without that wait the final translation could see the flag still set and
                    // return without translating.
                    val pendingInterim = recognizingTranslationJob
                    pendingInterim?.cancel()
                    launch {
                        pendingInterim?.cancelAndJoin()
                        processTranslationAndSynthesis(utteranceId, text)
                    }
                }
            }, serviceConfig.sourceLanguage, serviceConfig.enableAutoLanguageDetection, serviceConfig.removeFirstPunctuation)
            true
        } catch (e: Exception) {
            Log.d(TAG, "启动识别失败", e)
            eventCallback?.onError("Service", "启动失败: ${e.message}")
            false
        }
    }

    fun stopContinuousTranslation() {
        try {
            Log.d(TAG, "停止连续识别与翻译")
            // Clearing the flag first makes any translation coroutine that starts afterwards
            // return at its isRecognizing check.
            serviceState.isRecognizing.set(false)
            asrHelper?.stop()
        } catch (e: Exception) {
            Log.d(TAG, "停止失败", e)
        }
    }

    fun pushAudioData(audioData: ByteArray) {
        // Each chunk is both queued for the audio thread and forwarded directly to the recognizer.
        audioQueue.offer(audioData)
        asrHelper?.sendAudio(audioData)
    }

    /**
     * At most one translation runs at a time: when isTranslating is already set, this partial is
     * dropped instead of queued.
     */
    internal suspend fun processTranslationOnly(utteranceId: String, text: String) {
        if (!serviceState.isRecognizing.get()) return
        if (serviceState.isTranslating.get()) return
        serviceState.isTranslating.set(true)

        Log.d(TAG, "开始临时翻译: ${text.take(80)}")
        eventCallback?.onTranslationStarted(utteranceId, text)
        eventCallback?.onStateChanged("Translation", true)

        try {
            val (fromCode, toCode) = resolveTranslationLanguages()

            // On expiry withTimeout throws TimeoutCancellationException, which the first catch
            // below handles as a reported failure.
            val result = withTimeout(serviceConfig.translationTimeout) {
                translationService?.translateText(text, fromCode, toCode)
            }
            if (result != null && result.success && !result.translatedText.isNullOrEmpty()) {
                val tempTranslated = result.translatedText
                Log.d(TAG, "临时翻译结果: ${tempTranslated.take(80)}")
                // The interim result is reported only when a dst value can be parsed; otherwise
                // nothing is sent to the callback.
                val dst = extractDstFromTranslated(tempTranslated)
                if (!dst.isNullOrEmpty()) {
                    Log.d(TAG, "使用 dst 进行合成: ${dst.take(120)}")
                    eventCallback?.onInterimTranslated(utteranceId, text, dst, toCode)
                } else {
                    Log.d(TAG, "未能解析 dst，回退使用原始翻译文本进行合成")
                }
            } else {
                // The service's error text is used when present, otherwise a generic empty-result
                // message.
                result?.error?.let {
                    Log.d(TAG, "临时翻译错误: $it")
                    eventCallback?.onTranslationFailed(utteranceId, text, it)
                } ?: run {
                    Log.d(TAG, "临时翻译返回空结果")
                    eventCallback?.onTranslationFailed(utteranceId, text, "翻译服务返回空结果")
                }
            }
        } catch (e: TimeoutCancellationException) {
            Log.d(TAG, "临时翻译超时")
            eventCallback?.onTranslationFailed(utteranceId, text, "翻译超时")
        } catch (e: CancellationException) {
            // A newer partial result cancelled this translation: it is dropped, not reported.
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "临时翻译异常: ${e.message}")
            eventCallback?.onTranslationFailed(utteranceId, text, "翻译异常: ${e.message}")
        } finally {
            // Runs on success, failure and cancellation alike. This is what lets the final-result
            // path proceed after cancelAndJoin.
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
        }
    }

    /**
     * Uses the same guards as the interim path, but the flag is cleared as soon as the translation
     * returns, before synthesis is requested, so the next utterance can begin translating.
     */
    internal suspend fun processTranslationAndSynthesis(utteranceId: String, text: String) {
        if (!serviceState.isRecognizing.get()) return
        if (serviceState.isTranslating.get()) return
        serviceState.isTranslating.set(true)

        Log.d(TAG, "开始最终翻译与合成: ${text.take(120)}")
        eventCallback?.onTranslationStarted(utteranceId, text)
        eventCallback?.onStateChanged("Translation", true)

        try {
            val (fromCode, toCode) = resolveTranslationLanguages()

            val result = withTimeout(serviceConfig.translationTimeout) {
                translationService?.translateText(text, fromCode, toCode)
            }

            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)

            if (result != null && result.success && !result.translatedText.isNullOrEmpty()) {
                val translated = result.translatedText
                Log.d(TAG, "翻译成功，触发合成: ${translated.take(120)}")
                // When no dst can be parsed, the raw translated text is both reported and
                // synthesized.
                val dst = extractDstFromTranslated(translated)
                if (!dst.isNullOrEmpty()) {
                    Log.d(TAG, "使用 dst 进行合成: ${dst.take(120)}")
                    eventCallback?.onTranslated(utteranceId, text, dst, toCode)
                    // Synthesis is skipped when disabled, but onTranslated has already been sent.
                    if (serviceConfig.enableAudioSynthesis) {
                        synthesizeText(utteranceId, dst)
                    }
                } else {
                    Log.d(TAG, "未能解析 dst，回退使用原始翻译文本进行合成")
                    eventCallback?.onTranslated(utteranceId, text, translated, toCode)
                    if (serviceConfig.enableAudioSynthesis) {
                        synthesizeText(utteranceId, translated)
                    }
                }
            } else {
                result?.error?.let {
                    eventCallback?.onTranslationFailed(utteranceId, text, it)
                } ?: run {
                    eventCallback?.onTranslationFailed(utteranceId, text, "翻译服务返回空结果")
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Each exit path clears the flag and notifies the callback itself, because this method
            // has no finally block.
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            Log.d(TAG, "最终翻译超时")
            eventCallback?.onTranslationFailed(utteranceId, text, "翻译超时")
        } catch (e: Exception) {
            serviceState.isTranslating.set(false)
            eventCallback?.onStateChanged("Translation", false)
            Log.d(TAG, "最终翻译异常: ${e.message}")
            eventCallback?.onTranslationFailed(utteranceId, text, "翻译异常: ${e.message}")
        }
    }

    // 翻译语言优先使用专用配置，为空时回退到识别语言
    private fun resolveTranslationLanguages(): Pair<String, String> {
        // For example, translationSourceLanguage "" with sourceLanguage "zh-CN" yields "zh-CN".
        val srcLang = serviceConfig.translationSourceLanguage.ifEmpty { serviceConfig.sourceLanguage }
        val tgtLang = serviceConfig.translationTargetLanguage.ifEmpty { serviceConfig.targetLanguage }
        return Pair(srcLang, tgtLang)
    }

    /**
     * Plays a short confirmation in the target language if the service is initialized and
     * synthesis is enabled.
     */
    fun speakDemoSentence() {
        if (!serviceState.isInitialized.get()) return
        if (!serviceConfig.enableAudioSynthesis) return
        // 按目标语言构造示例句：优先翻译“初始化成功”，若失败则使用本地模板
        val targetLang = serviceConfig.targetLanguage
        val sourceLang = serviceConfig.sourceLanguage
        val base = "初始化成功"
        try {
            // runBlocking holds the calling thread until the translation returns, with no timeout
            // applied. The result is null when there is no service, the call fails, or no
            // non-empty dst is found.
            val text = runBlocking {
                val res = translationService?.translateText(base, sourceLang, targetLang)
                res?.takeIf { it.success }?.translatedText
                    ?.let { extractDstFromTranslated(it) }
                    ?.takeIf { it.isNotEmpty() }
            } ?: when {
                // The fallback is chosen by prefix: "en-US" gives the English sentence, and an
                // unlisted tag such as "de-DE" reaches the generic English else branch.
                targetLang.lowercase().startsWith("en") -> "Initialization successful"
                targetLang.lowercase().startsWith("zh") -> "初始化成功"
                targetLang.lowercase().startsWith("ja") -> "初期化が完了しました"
                targetLang.lowercase().startsWith("ko") -> "초기화가 완료되었습니다"
                targetLang.lowercase().startsWith("fr") -> "Initialisation réussie"
                targetLang.lowercase().startsWith("es") -> "Inicialización completada"
                else -> "Initialization completed"
            }
            synthesizeText("utt-demo-${System.currentTimeMillis()}", text)
        } catch (e: Exception) {
            Log.d(TAG, "演示合成失败: ${e.message}")
        }
    }

    /**
     * Returns the dst string from the translation service's JSON. {"trans_result":{"dst":"Hello"}}
     * gives "Hello", {"dst":"Hi"} gives "Hi", and text that is not JSON gives null.
     */
    private fun extractDstFromTranslated(translatedJson: String): String? {
        // 优先解析 JSON 格式: { "trans_result": { "dst": "..." } }
        try {
            val jo = JSONObject(translatedJson)
            val transResult = jo.optJSONObject("trans_result")
            // When trans_result exists, a top-level dst is ignored even if the nested one is
            // missing.
            if (transResult != null) {
                return transResult.optString("dst", null)
            }
            return jo.optString("dst", null)
        } catch (e: Exception) {
            Log.d(TAG, "解析翻译结果JSON失败: ${e.message}")
            return null
        }
    }

    /**
     * Starts an asynchronous synthesis. Only exceptions thrown by the synthesize call itself land
     * in the catch; later failures arrive through the callback's onError.
     */
    private fun synthesizeText(utteranceId: String, text: String) {
        if (!serviceConfig.enableAudioSynthesis) return

        try {
            currentSynthesisId = utteranceId
            currentSynthesisText = text
            val voice = serviceConfig.currentVoice
            // The percent strings become 0–100 scales centred on 50, as computed in
            // parsePercentToScale; speechVolume is not passed.
            val pitchPercent = parsePercentToScale(serviceConfig.speechPitch)
            val speedPercent = parsePercentToScale(serviceConfig.speechRate)
            ttsClient?.synthesize(
                appId = serviceConfig.xfyunAppId,
                apiKey = serviceConfig.xfyunAccessKeyId,
                apiSecret = serviceConfig.xfyunAccessKeySecret,
                text = text,
                vcn = voice,
                tte = "UTF8",
                pitch = pitchPercent,
                speed = speedPercent,
                aue = "raw",
                callback = object : IflytekTtsWs.Callback {
                    override fun onStarted() {
                        // Clearing the buffer keeps leftover bytes from an earlier synthesis from
                        // being prepended to this one.
                        ttsdata = byteArrayOf()
                        serviceState.isSynthesizing.set(true)
                        val sid = currentSynthesisId ?: ""
                        val stx = currentSynthesisText ?: ""
                        Log.d(TAG, "TTS合成开始: $sid")
                        eventCallback?.onSynthesisStarted(sid, stx)
                        eventCallback?.onStateChanged("Synthesis", true)
                    }

                    override fun onAudioChunk(data: ByteArray) {
                        val sid = currentSynthesisId ?: ""
                        val stx = currentSynthesisText ?: ""
                        Log.d(TAG, "TTS合成数据: $sid 数据长度=${data.size}")
                        if (data.isNotEmpty()) {
                            // 1280 bytes is 40 ms of audio in the 16 kHz, mono, 16-bit format
                            // declared in the companion (32 bytes per millisecond), if the
                            // returned audio uses that format.
                            processSynthesisAudioChunk(sid, stx, data, 40 * 32)
                            // Progress is a fixed 0.5 for every chunk, not a measured fraction.
                            eventCallback?.onSynthesisProgress(sid, stx, 0.5f)
                        }
                    }

                    override fun onCompleted(sid: String?) {
                        val usid = currentSynthesisId ?: ""
                        val stx = currentSynthesisText ?: ""
                        Log.d(TAG, "TTS合成完成: $usid sid=${sid ?: ""}")
                        eventCallback?.onSynthesisCompleted(usid, stx)
                        // Sends the final tail that was shorter than one 1280-byte slice.
                        if (ttsdata.isNotEmpty()) {
                            eventCallback?.onSynthesisAudioGenerated(usid, stx, ttsdata)
                            ttsdata = byteArrayOf()
                        }
                        currentSynthesisId = null
                        currentSynthesisText = null
                        serviceState.isSynthesizing.set(false)
                        eventCallback?.onStateChanged("Synthesis", false)
                    }

                    // The buffered tail is not flushed on error; the next onStarted discards it.
                    override fun onError(code: Int?, message: String) {
                        val sid = currentSynthesisId ?: ""
                        val stx = currentSynthesisText ?: ""
                        Log.d(TAG, "TTS合成错误: code=${code ?: -1} msg=$message")
                        eventCallback?.onSynthesisFailed(sid, stx, "语音合成错误: $message")
                        currentSynthesisId = null
                        currentSynthesisText = null
                        serviceState.isSynthesizing.set(false)
                        eventCallback?.onStateChanged("Synthesis", false)
                    }
                }
            )
        } catch (e: Exception) {
            // Uses the parameters rather than the shared fields, since the fields may already have
            // been set for this call or left from another one.
            eventCallback?.onSynthesisFailed(utteranceId, text, "合成异常: ${e.message}")
        }
    }

    /**
     * Builds an SSML document from the target language, voice and prosody settings. The text is
     * cleaned before it is escaped, so the URL and symbol patterns see raw characters and the
     * escaping applies to the final text.
     */
    private fun generateSsml(text: String): String {
        val clean = escapeXmlText(cleanTextForSynthesis(text))
        return """
            <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="${serviceConfig.targetLanguage}">
              <voice name="${serviceConfig.currentVoice}">
                <prosody rate="${serviceConfig.speechRate}" pitch="${serviceConfig.speechPitch}" volume="${serviceConfig.speechVolume}">
                  $clean
                </prosody>
              </voice>
            </speak>
        """.trimIndent()
    }

    /**
     * Removes URLs and symbol characters, then collapses whitespace: "Hi 😀 there" becomes "Hi
     * there" and then "Hi there".
     */
    private fun cleanTextForSynthesis(text: String): String {
        var cleaned = text
        cleaned = cleaned.replace(Regex("https?://[^\\s]+"), "")
        cleaned = cleaned.replace(Regex("[\\p{So}\\p{Sk}]"), "")
        cleaned = cleaned.replace(Regex("\\s+"), " ")
        return cleaned.trim()
    }

    private fun escapeXmlText(text: String): String {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    private fun setupTtsClient() {
        // Closes any existing client before replacing it. A non-null ttsUrl selects the endpoint;
        // otherwise the client's default is used.
        ttsClient?.close()
        ttsClient = serviceConfig.ttsUrl?.let { IflytekTtsWs(it) } ?: IflytekTtsWs()
    }

    /**
     * Appends the chunk, emits the largest multiple-aligned prefix, and keeps the remainder. For
     * example, with 1000 buffered plus 2000 incoming bytes, 3000 / 1280 = 2, so 2560 bytes are
     * sent and 440 are kept.
     */
    private fun processSynthesisAudioChunk(utteranceId: String, text: String, incoming: ByteArray, multiple: Int = 40 * 32) {
        if (incoming.isNotEmpty()) {
            ttsdata = ttsdata + incoming
        }
        val alignedLen = (ttsdata.size / multiple) * multiple
        if (alignedLen > 0) {
            val sendBuffer = ttsdata.copyOfRange(0, alignedLen)
            Log.d(TAG, "TTS分片回调: 发送 $alignedLen 字节，剩余 ${ttsdata.size - alignedLen} 字节")
            eventCallback?.onSynthesisAudioGenerated(utteranceId, text, sendBuffer)
            ttsdata = ttsdata.copyOfRange(alignedLen, ttsdata.size)
        }
    }

    /**
     * The number is offset by 50 and clamped: "0%" gives 50, "+20%" gives 70, "-60%" gives 0, and
     * unparsable text counts as 0 and gives 50.
     */
    private fun parsePercentToScale(percent: String): Int {
        val value = percent.trim().removeSuffix("%").toIntOrNull() ?: 0
        return (50 + value).coerceIn(0, 100)
    }

    private fun startAudioThread() {
        // The flag check stops a second thread from starting while one is running.
        if (isAudioThreadRunning.get()) return
        isAudioThreadRunning.set(true)
        audioThread = Thread {
            while (isAudioThreadRunning.get()) {
                try {
                    // The 100 ms timeout makes the loop recheck the running flag at least that
                    // often, so clearing it in dispose stops the thread promptly even if no data
                    // arrives.
                    audioQueue.poll(100, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    // Restores the interrupt status that the blocking poll cleared, then leaves
                    // the loop.
                    Thread.currentThread().interrupt()
                    break
                } catch (e: Exception) {
                    Log.d(TAG, "音频线程异常", e)
                }
            }
        }.apply {
            name = "IflytekAudioThread"
            Log.d(TAG, "启动音频线程")
            start()
        }
    }

    /**
     * Can be called directly or by initialize. The flag is cleared before the interrupt so the
     * thread cannot loop again. The pending interim translation is cancelled, and all state flags
     * are reset so a later initialize starts cleanly.
     */
    fun dispose() {
        try {
            Log.d(TAG, "释放整合服务资源")
            isAudioThreadRunning.set(false)
            audioThread?.interrupt()
            audioThread = null
            recognizingTranslationJob?.cancel()
            asrHelper?.stop()
            asrHelper = null
            ttsClient?.close()
            ttsClient = null
            serviceState.isInitialized.set(false)
            serviceState.isRecognizing.set(false)
            serviceState.isTranslating.set(false)
            serviceState.isSynthesizing.set(false)
        } catch (e: Exception) {
            Log.d(TAG, "释放资源失败", e)
        }
    }

    /**
     * Receives every event. Apart from onServiceInitialized and the initialization error, which
     * are posted to the main thread, events are called on whichever thread produces them. The
     * component argument is "Service", "Recognition", "Translation" or "Synthesis".
     */
    interface ServiceEventCallback {
        fun onServiceInitialized()
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onStateChanged(component: String, isActive: Boolean)
        fun onError(component: String, error: String)
    }

    data class AzureConfiguration(val subscriptionKey: String, val region: String)
    data class IflytekTranslationConfiguration(
        val appId: String,
        val apiKey: String,
        val apiSecret: String,
        val host: String = "ntrans.xfyun.cn",
        val timeoutMs: Long = 8000L
    ) {
        /**
         * Converts the settings to the string map taken by the translation service's initialize.
         * The timeout is passed as its decimal text, for example "8000".
         */
        fun toConfigMap(): Map<String, String> = mapOf(
            "appId" to appId,
            "apiKey" to apiKey,
            "apiSecret" to apiSecret,
            "host" to host,
            "timeout" to timeoutMs.toString()
        )
    }
}
