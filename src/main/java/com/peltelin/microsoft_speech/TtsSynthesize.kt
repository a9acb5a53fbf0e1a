/*
 * Synthesizes one text with the requested voice, one request at a time, and reports only through
 * TTS events: started, then either audioData and completed, or error and canceled.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftTTSServiceImpl

import kotlinx.coroutines.sync.withLock

import java.util.UUID

internal suspend fun ttsSynthesize(
    plugin: MicrosoftSpeechPlugin,
    voice: String,
    text: String
) {
    // The mutex is held for the whole request, so a second call waits until the first has sent its
    // final event.
    plugin.ttsJobMutex.withLock {
        plugin.sendTtsEvent(mapOf("type" to "started"))

        // The service is created on first use and cached on the plugin for later calls.
        val service = plugin.microsoftTtsImpl ?: MicrosoftTTSServiceImpl().also {
            plugin.microsoftTtsImpl = it
        }

        val language = MicrosoftTTSServiceImpl.languageFromVoice(voice)
        val config = MicrosoftTTSServiceImpl.TtsConfig(
            subscriptionKey = plugin.ttsSubscriptionKey,
            region = plugin.ttsRegion,
            targetLanguage = language,
            voiceName = voice,
            host = plugin.ttsHost
        )

        // Initialization runs on every request with this voice's config; a false return or any
        // thrown exception yields null audio.
        val audio: ByteArray? = try {
            if (service.initialize(config, plugin.noopTtsCallback)) {
                val utteranceId = UUID.randomUUID().toString()
                service.synthesize(utteranceId, text)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

        // An empty byte array counts as failure just like null.
        if (audio != null && audio.isNotEmpty()) {
            plugin.sendTtsEvent(mapOf("type" to "audioData", "data" to audio))
            plugin.sendTtsEvent(mapOf("type" to "completed"))
        } else {
            plugin.sendTtsEvent(
                mapOf(
                    "type" to "error",
                    "errorMessage" to "语音合成失败",
                    "errorCode" to "SYNTH_FAILED"
                )
            )
            // Error is always followed by canceled, so listeners always get a closing event after
            // started.
            plugin.sendTtsEvent(mapOf("type" to "canceled"))
        }
    }
}
