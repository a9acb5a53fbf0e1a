/*
 * Turns each callback from the integrated speech translation service into a flat string-keyed map
 * and passes it to the emitEvent function supplied at construction, while synthesized audio bytes
 * go to emitAudio instead. Every map starts from base, so each event carries type, serviceId and
 * route, and the callback-specific fields are added on top. The class keeps no state beyond its
 * four constructor values and buffers nothing. Each event is therefore forwarded right away,
 * inside the callback, in the order the service calls it.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.IntegratedSpeechTranslationService

/** `IntegratedSpeechTranslationService.ServiceEventCallback` 的实现，将事件回调转换为事件 Map 转发。 */
internal class AstEventCallback(
    private val serviceId: String,
    private val routeLabel: String,
    private val emitEvent: (Map<String, Any>) -> Unit,
    private val emitAudio: (ByteArray) -> Unit,
) : IntegratedSpeechTranslationService.ServiceEventCallback {

    /**
     * Returns a fresh mutable map on each call, so the apply blocks can add fields without
     * affecting any other event. For example, onRecognizing("u1", "hi", "en", 0.9f) yields
     * type=recognizing, serviceId, route, utteranceId=u1, text=hi, language=en and confidence=0.9.
     */
    private fun base(type: String): MutableMap<String, Any> = mutableMapOf(
        "type" to type,
        "serviceId" to serviceId,
        "route" to routeLabel,
    )

    override fun onServiceInitialized() {
        emitEvent(base("serviceInitialized"))
    }

    override fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float) {
        emitEvent(
            base("recognizing").apply {
                put("utteranceId", utteranceId)
                put("text", text)
                put("language", language)
                // The confidence value is stored as a boxed Float in a Map<String, Any>, so a
                // receiver must read it as a float.
                put("confidence", confidence)
            },
        )
    }

    /**
     * Carries exactly the same four fields as recognizing, so consumers can only tell interim
     * recognition from final recognition by the type value.
     */
    override fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float) {
        emitEvent(
            base("recognized").apply {
                put("utteranceId", utteranceId)
                put("text", text)
                put("language", language)
                put("confidence", confidence)
            },
        )
    }

    override fun onTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String) {
        emitEvent(
            base("translated").apply {
                put("utteranceId", utteranceId)
                put("originalText", originalText)
                put("translatedText", translatedText)
                put("targetLanguage", targetLanguage)
            },
        )
    }

    /**
     * Has the same fields as translated, and only the type value marks the text as interim.
     */
    override fun onInterimTranslated(utteranceId: String, originalText: String, translatedText: String, targetLanguage: String) {
        emitEvent(
            base("interimTranslated").apply {
                put("utteranceId", utteranceId)
                put("originalText", originalText)
                put("translatedText", translatedText)
                put("targetLanguage", targetLanguage)
            },
        )
    }

    override fun onTranslationStarted(utteranceId: String, text: String) {
        emitEvent(
            base("translationStarted").apply {
                put("utteranceId", utteranceId)
                put("text", text)
            },
        )
    }

    override fun onTranslationFailed(utteranceId: String, text: String, error: String) {
        emitEvent(
            base("translationFailed").apply {
                put("utteranceId", utteranceId)
                put("text", text)
                put("error", error)
            },
        )
    }

    override fun onSynthesisStarted(utteranceId: String, text: String) {
        emitEvent(
            base("synthesisStarted").apply {
                put("utteranceId", utteranceId)
                put("text", text)
            },
        )
    }

    override fun onSynthesisCompleted(utteranceId: String, text: String) {
        emitEvent(
            base("synthesisCompleted").apply {
                put("utteranceId", utteranceId)
                put("text", text)
            },
        )
    }

    override fun onSynthesisFailed(utteranceId: String, text: String, error: String) {
        emitEvent(
            base("synthesisFailed").apply {
                put("utteranceId", utteranceId)
                put("text", text)
                put("error", error)
            },
        )
    }

    /**
     * The progress value is forwarded exactly as received, with no clamping or rounding here.
     */
    override fun onSynthesisProgress(utteranceId: String, text: String, progress: Float) {
        emitEvent(
            base("synthesisProgress").apply {
                put("utteranceId", utteranceId)
                put("text", text)
                put("progress", progress)
            },
        )
    }

    override fun onRecognitionStarted() {
        emitEvent(base("recognitionStarted"))
    }

    override fun onRecognitionStopped() {
        emitEvent(base("recognitionStopped"))
    }

    override fun onStateChanged(component: String, isActive: Boolean) {
        emitEvent(
            base("stateChanged").apply {
                put("component", component)
                put("isActive", isActive)
            },
        )
    }

    /**
     * Reports an error for a whole component, whereas per-utterance failures arrive as
     * translationFailed or synthesisFailed with their utteranceId.
     */
    override fun onError(component: String, error: String) {
        emitEvent(
            base("error").apply {
                put("component", component)
                put("error", error)
            },
        )
    }

    /**
     * The utteranceId and text are dropped here, so the bytes reach emitAudio without anything
     * tying them to an utterance.
     */
    override fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray) {
        // 音频数据不放入事件 Map，通过 emitAudio 单独发送。
        emitAudio(audioData)
    }
}
