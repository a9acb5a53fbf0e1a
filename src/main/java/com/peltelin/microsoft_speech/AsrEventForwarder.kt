/*
 * Turns each speech-recognition callback into a flat map keyed by "type" and hands it to the
 * plugin's sendAsrEvent, so every event reaches the plugin through that one method. Partial and
 * final results carry text, confidence and language, while session start and stop events carry
 * only their type.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftAsrServiceImpl

internal class AsrEventForwarder(private val plugin: MicrosoftSpeechPlugin) :
    MicrosoftAsrServiceImpl.AsrCallback {
    /**
     * The interim hypothesis map differs from the final result's map only in its "recognizing"
     * type.
     */
    override fun onRecognizing(text: String, confidence: Float, language: String) {
        plugin.sendAsrEvent(
            mapOf(
                "type" to "recognizing",
                "text" to text,
                "confidence" to confidence,
                "language" to language
            )
        )
    }

    override fun onRecognized(text: String, confidence: Float, language: String) {
        plugin.sendAsrEvent(
            mapOf(
                "type" to "recognized",
                "text" to text,
                "confidence" to confidence,
                "language" to language
            )
        )
    }

    override fun onSessionStarted() {
        plugin.sendAsrEvent(mapOf("type" to "sessionStarted"))
    }

    override fun onSessionStopped() {
        plugin.sendAsrEvent(mapOf("type" to "sessionStopped"))
    }

    /**
     * Cancellation puts its text under "error", whereas onError uses "message", so receivers must
     * check both keys.
     */
    override fun onCanceled(error: String) {
        plugin.sendAsrEvent(mapOf("type" to "canceled", "error" to error))
    }

    override fun onError(message: String) {
        plugin.sendAsrEvent(mapOf("type" to "error", "message" to message))
    }
}
