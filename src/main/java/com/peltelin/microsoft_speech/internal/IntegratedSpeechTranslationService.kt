package com.peltelin.microsoft_speech.internal

import android.content.Context
import android.util.Log
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

/**
 * 整合语音服务
 * 集成语音识别、翻译和合成功能
 */
class IntegratedSpeechTranslationService(private val context: Context) : CoroutineScope {
    
    companion object {
        private const val TAG = "IntegratedSpeechService"
        
        // 语音识别静音参数
        private const val SEGMENTATION_SILENCE_TIMEOUT = "300"     // 句尾分段静音超时（毫秒）
        private const val END_SILENCE_TIMEOUT = "300"              // 会话结束静音超时（毫秒）
        private const val INITIAL_SILENCE_TIMEOUT = "200"          // 初始静音超时（毫秒）
        
        // 音频参数
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val BUFFER_SIZE = 4096
    }

    
    private var job: CompletableJob = SupervisorJob()
    /**
     * This is a getter, not a stored value, so coroutines launched after resetCoroutineScope
     * attach to the new job. Coroutines launched in this scope run on Main by default.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job
    
    // 配置和状态
    private var serviceConfig = ServiceConfiguration()
    private val serviceState = ServiceState()
    
    // 音频处理
    private var audioConfig: AudioConfig? = null
    private var audioProcessor: AudioProcessor? = null
    private val finalTranslationQueue = LinkedBlockingQueue<Pair<String, String>>()
    
    // 事件回调
    private var eventCallback: ServiceEventCallback? = null

    // 翻译服务
    private var translationService: TranslationServiceInterface? = null

    // 语音配置、识别器与合成器
    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var synthesizer: SpeechSynthesizer? = null
    private val voiceCache = ConcurrentHashMap<String, String>()


    private var synthOutputStream: PushAudioOutputStream? = null
    /**
     * Holds leftover synthesis bytes between calls to processSynthesisAudioChunk, always fewer
     * than the multiple last used.
     */
    private var ttsdata = byteArrayOf()
    private var currentUtteranceId: String? = null
    private var currentSynthesisId: String? = null
    private var currentSynthesisText: String? = null
    private val utteranceSeq = AtomicLong(0)

    private var recognizingTranslationJob: Job? = null
    private val isInUtterance = AtomicBoolean(false)
    @Volatile
    private var utteranceLockedLanguage: String? = null
    
    // 事件回调接口
    interface ServiceEventCallback {
        // 语音识别事件
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)

        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        

        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)  // 音频数据生成
        // 系统事件
        fun onError(component: String, error: String)
        fun onServiceInitialized()
        fun onStateChanged(component: String, isActive: Boolean)
    }
    
    // 翻译服务接口
    interface TranslationServiceInterface {
        suspend fun initialize(config: Map<String, String>): Boolean
        suspend fun translateText(text: String, sourceLanguage: String, targetLanguage: String): TranslationResult
        fun dispose()
    }

    /**
     * Splits synthesized audio into blocks that are whole multiples of multiple bytes and carries
     * the remainder into the next call. With 16 kHz 16-bit mono PCM, the default of 1280 bytes is
     * 640 samples, or 40 ms. For example, if 3000 bytes are buffered, 2560 are sent and 440 are
     * kept. An empty incoming array still flushes whatever is already buffered. multiple must be
     * positive.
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
        val validSize = (ttsdata.size / multiple) * multiple
        if (validSize > 0) {
            val dataToSend = ttsdata.copyOfRange(0, validSize)
            eventCallback?.onSynthesisAudioGenerated(utteranceId, text, dataToSend)
            // Only the tail shorter than multiple stays buffered. It is prepended to the next
            // chunk, so block boundaries never split a sample.
            ttsdata = ttsdata.copyOfRange(validSize, ttsdata.size)
        } else {
            Log.d(TAG, "暂未够${multiple}字节，当前缓存: ${ttsdata.size}")
        }
    }

    private fun nextUtteranceId(): String {
        // The sequence counter keeps ids distinct for this instance even when two are made in the
        // same millisecond.
        return "utt-" + System.currentTimeMillis() + "-" + utteranceSeq.incrementAndGet()
    }

    /**
     * cancelAndJoin suspends until the job finishes, so it runs on Default rather than Main. If no
     * job is running, the translating flag is cleared here directly.
     */
    private suspend fun cancelRecognizingTranslationJobSafely() {
        val job = recognizingTranslationJob
        if (job != null && job.isActive) {
            // 在 Default 调度器上取消并等待翻译任务结束
            withContext(Dispatchers.Default) {
                job.cancelAndJoin()
            }
        } else {
            serviceState.isTranslating().set(false)
        }
    }

    /**
     * 重置协程作用域以便重新初始化
     */
    private fun resetCoroutineScope() {
        // Cancelling the old job cancels every coroutine started in this scope. Using
        // SupervisorJob for the new job means a failing child does not cancel its siblings.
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
        try {
            Log.d(TAG, "开始初始化服务")

            // 如果已经初始化，先dispose清理资源
            if (serviceState.isInitialized().get()) {
                Log.d(TAG, "检测到服务已初始化，先进行清理")
                // A repeated initialize disposes the current state before anything is rebuilt.
                dispose()
            }

            // The callback and configuration are stored before step 1 because
            // initializeAzureServices reads the voice and languages from serviceConfig. A null
            // serviceConfig keeps the previous configuration.
            this@IntegratedSpeechTranslationService.eventCallback = callback
            // 更新服务配置
            serviceConfig?.let {
                this@IntegratedSpeechTranslationService.serviceConfig = it
            }

            Log.d(TAG, "开始初始化整合服务,azureConfig:$azureConfig,translationConfig:$translationConfig")
            
            
            // 1. 初始化Azure服务
            if (!initializeAzureServices(azureConfig)) {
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
            
            // This is set only after all five steps succeed. Any early return or exception leaves
            // it false.
            serviceState.isInitialized().set(true)
            Log.d(TAG, "整合服务初始化成功")
            
            // Success and exception callbacks are delivered on the main thread.
            withContext(Dispatchers.Main) {
                callback.onServiceInitialized()
            }
            
            return@withContext true
            
        } catch (e: Exception) {
            // Exceptions from steps 3 to 5 also end up here and make initialize return false.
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
            val newSpeechConfig = SpeechConfig.fromSubscription(config.subscriptionKey, config.region)

            // 设置语音合成器语言（当前语音名称存储在serviceConfig.currentVoice中）
            val voiceName = serviceConfig.currentVoice.ifEmpty { serviceConfig.targetLanguage }
            // When no voice is set, the target language string is passed as the voice name.
            newSpeechConfig.setSpeechSynthesisVoiceName(voiceName)
            Log.d(TAG,"设置语音合成器语言: ${serviceConfig.targetLanguage}")

            // 设置语音合成音频输出格式为PCM
            // Raw16Khz16BitMonoPcm: 16kHz采样率, 16bit深度, 单声道PCM
            newSpeechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)
            // 设置语音识别语言检测模式
            if (serviceConfig.enableAutoLanguageDetection) {
                // 启用连续语言检测（双向识别：可在源语言和目标语言之间来回自动切换）
                newSpeechConfig.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                // In continuous mode no recognition language is set on the config.
                Log.d(TAG,"启用连续语言检测（双向），候选语言: ${autoDetectCandidateLanguages()}")
            } else {
                // 固定当前语言模式（单向识别：只识别当前设置的语言）
                newSpeechConfig.setSpeechRecognitionLanguage(serviceConfig.sourceLanguage)
                Log.d(TAG,"固定语言模式（单向），当前语言: ${serviceConfig.sourceLanguage}")
            }
            // speechConfig is replaced only after every setting has been applied. An exception
            // leaves the previous value in place.
            speechConfig = newSpeechConfig
            Log.d(TAG,"Azure语音服务配置完成")
            return true

        } catch (e: Exception) {
            Log.d(TAG, "Azure服务初始化失败", e)
            return false
        }
    }
}
