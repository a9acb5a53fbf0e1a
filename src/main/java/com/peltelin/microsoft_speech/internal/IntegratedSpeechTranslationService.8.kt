package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns the speech config, recognizer, synthesizer, audio processor and translation service. Call
 * dispose to release them all and reset the state flags.
 */
class IntegratedSpeechTranslationService : CoroutineScope {
    companion object {
        private const val TAG = "IntegratedSpeechService"

        /**
         * The push stream takes 16 kHz, mono, 16-bit PCM, which is 16000 × 1 × 2 = 32000 bytes per
         * second of audio.
         */
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
    }

    // Speech resources
    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var synthesizer: SpeechSynthesizer? = null
    private var audioProcessor: AudioProcessor? = null
    private var translationService: TranslationServiceInterface? = null
    
    private var audioConfig: AudioConfig? = null
    private var synthOutputStream: com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream? = null

    // Voice cache
    private val voiceCache = ConcurrentHashMap<String, String>()

    // Language locked for the current utterance
    @Volatile private var utteranceLockedLanguage: String? = null
    private var currentUtteranceId: String? = null
    private val isInUtterance = AtomicBoolean(false)

    private lateinit var serviceState: ServiceState
    private lateinit var serviceConfig: ServiceConfiguration


    interface TranslationServiceInterface {
        fun dispose()

        suspend fun initialize(config: Map<String, String>): Boolean

        suspend fun translateText(text: String, sourceLanguage: String, targetLanguage: String): TranslationResult
    }
    
    
    // Health check
    fun checkServiceHealth(): Map<String, Any> {
        // Needs serviceState and serviceConfig to be assigned first. Reading a lateinit property
        // before that throws UninitializedPropertyAccessException.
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

    
    suspend fun synthesizeTextToAudio(text: String): ByteArray? = withContext(Dispatchers.IO) {
        // Reads the field once, so a dispose that nulls it midway cannot cause a null dereference
        // here. Returns null when no synthesizer exists.
        val localSynthesizer = synthesizer ?: return@withContext null
        // SpeakText blocks until synthesis finishes, which is why this runs on Dispatchers.IO.
        val result = localSynthesizer.SpeakText(text)
        try {
            result.audioData
        } finally {
            // The result is closed even if reading audioData throws.
            result.close()
        }
    }
    
    fun pushAudioData(audioData: ByteArray) {
        // If there is no audio processor, the data is silently dropped.
        audioProcessor?.pushAudioData(audioData)
    }
    
    fun getServiceStatus() = mapOf(
        "initialized" to serviceState.isInitialized.get(),
        "recognizing" to serviceState.isRecognizing.get(), 
        "translating" to serviceState.isTranslating.get(),
        "synthesizing" to serviceState.isSynthesizing.get()
    )

    
    fun dispose() {
        // Any exception that escapes a step is logged, and the steps after it do not run.
        runCatching {
            Log.d(TAG, "\u5f00\u59cb\u6e05\u7406\u670d\u52a1\u8d44\u6e90")
            
            // 1. Stop all activity first
            runCatching { serviceState.isRecognizing.set(false) }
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
                    // The count is one, so whichever of sessionStopped or canceled fires first
                    // releases the wait.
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
                                    // Restores the interrupt flag that catching the exception
                                    // cleared, so callers still see it.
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
                                // The wait is capped at 2 s so dispose cannot hang on a session
                                // that never reports stopping. After a timeout it still goes on to
                                // close().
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
            // Cleared outside the inner runCatching, so the field is nulled even if stopping or
            // closing failed.
            recognizer = null
            
            // 3.2 Synthesizer
            synthesizer?.let { localSynthesizer ->
                runCatching {
                    localSynthesizer.close()
                }.onFailure { Log.d(TAG, "\u6e05\u7406\u5408\u6210\u5668\u5931\u8d25", it) }
            }
            synthesizer = null
            
            // 3.3 Audio processor
            audioProcessor?.dispose()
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
            serviceState.isRecognizing.set(false)
            serviceState.isSynthesizing.set(false)
            serviceState.isTranslating.set(false)

            // 5. Clear the cache
            voiceCache.clear()
            
            Log.d(TAG, "\u670d\u52a1\u8d44\u6e90\u6e05\u7406\u5b8c\u6210")
        }.onFailure { e -> Log.d(TAG, "\u6e05\u7406\u670d\u52a1\u8d44\u6e90\u5931\u8d25", e) }
    }

    // Extension functions
    private fun SpeechRecognitionResult.extractConfidence(): Float {
        return 0.8f
    }

    private fun Char.isCjkChar(): Boolean {
        // Covers CJK Unified Ideographs, Extension A, Hiragana and Katakana, Hangul syllables, and
        // CJK Compatibility Ideographs.
        return (this in '\u4E00'..'\u9FFF') ||
               (this in '\u3400'..'\u4DBF') ||
               (this in '\u3040'..'\u30FF') ||
               (this in '\uAC00'..'\uD7AF') ||
               (this in '\uF900'..'\uFAFF')
    }

    private fun Char.isLatinLetter(): Boolean {
        return (this in 'A'..'Z') ||
               (this in 'a'..'z') ||
               (this in '\u00C0'..'\u024F')
    }

    // Inner class that feeds queued audio data into the push stream
    inner class AudioProcessor {
        private var pushAudioStream: PushAudioInputStream? = null
        /**
         * The queue is unbounded, so offer never rejects data. It only grows if writes fall
         * behind.
         */
        private val audioQueue = LinkedBlockingQueue<ByteArray>()
        private val isRunning = AtomicBoolean(false)
        private var processingThread: Thread? = null
        
        fun initialize() {
            val format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE.toLong(), BITS_PER_SAMPLE.toShort(), CHANNELS.toShort())
            // The stream must exist before the thread starts, since the thread writes to it.
            pushAudioStream = AudioInputStream.createPushStream(format)
            isRunning.set(true)
            startProcessingThread()
        }
        
        private fun startProcessingThread() {
            processingThread = Thread {
                while (isRunning.get()) {
                    runCatching {
                        // The 100 ms timeout makes the loop re-check isRunning at least that often
                        // when no audio arrives.
                        val audioData = audioQueue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                        audioData?.let { data -> pushAudioStream?.write(data) }
                    }.onFailure { error ->
                        when (error) {
                            is InterruptedException -> {
                                // An interrupt ends the thread. Any other error is logged and the
                                // loop keeps going.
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
            // Data pushed before initialize or after dispose is dropped.
            if (isRunning.get()) audioQueue.offer(audioData)
        }
        
        fun dispose() {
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
                        // Interrupting wakes the thread out of poll, which throws
                        // InterruptedException and ends the loop.
                        thread.interrupt()
                        // The join is bounded at 500 ms. If the thread is still alive after that,
                        // dispose goes on anyway and closes the stream.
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
                    // The stream is nulled even if close throws, so it is never closed twice.
                    pushAudioStream = null
                }
                
                // 4. Drop any queued audio data
                audioQueue.clear()
                
                Log.d(TAG, "\u97f3\u9891\u5904\u7406\u5668\u8d44\u6e90\u91ca\u653e\u5b8c\u6210")
            }.onFailure { e -> Log.d(TAG, "\u91ca\u653e\u97f3\u9891\u5904\u7406\u5668\u8d44\u6e90\u5931\u8d25", e) }
        }
    }

    private data class ResolvedTranslation(
        val sourceLanguage: String,
        val targetLanguage: String,
        val ttsVoice: String
    )
    
}
