package com.peltelin.microsoft_speech.internal

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutines launched through this scope run in this object's coroutineContext.
 */
class IntegratedSpeechTranslationService(private val context: Context) : CoroutineScope {
    interface ServiceEventCallback {
        fun onServiceInitialized()
        fun onRecognitionStarted()
        fun onRecognitionStopped()
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)
        fun onStateChanged(component: String, isActive: Boolean)
        fun onError(component: String, error: String)
    }

    /**
     * Data class equality and copy() are shallow here: AtomicBoolean does not override equals, so
     * two states compare equal only when they share the same flag instances, and a copy mutates
     * the original's flags.
     */
    data class ServiceState(
        val isInitialized: AtomicBoolean = AtomicBoolean(false),
        val isRecognizing: AtomicBoolean = AtomicBoolean(false),
        val isSynthesizing: AtomicBoolean = AtomicBoolean(false),
        val isTranslating: AtomicBoolean = AtomicBoolean(false)
    )

    /**
     * Nothing ties success to which optional field is filled, and both default to null, so a
     * result can carry neither; confidence stays 0.0 unless set.
     */
    data class TranslationResult(
        val success: Boolean,
        val translatedText: String? = null,
        val error: String? = null,
        val confidence: Float = 0.0f
    )

    interface TranslationServiceInterface {
        suspend fun initialize(config: Map<String, String>): Boolean
        suspend fun translateText(text: String, sourceLanguage: String, targetLanguage: String): TranslationResult
        fun dispose()
    }
}
