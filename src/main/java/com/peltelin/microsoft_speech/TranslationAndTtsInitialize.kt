/*
 * Initializes the combined translation-and-TTS service from six connection values and answers the
 * Flutter method call with the Boolean result of that initialization.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftTranslationAndTtsService

import io.flutter.plugin.common.MethodChannel

internal suspend fun translationAndTtsInitialize(
    speechSubscriptionKey: String,
    speechRegion: String,
    translationSubscriptionKey: String,
    translationRegion: String,
    speechHost: String,
    translationEndpoint: String,
    service: MicrosoftTranslationAndTtsService,
    plugin: MicrosoftSpeechPlugin,
    result: MethodChannel.Result
) {
    // ServiceConfig is built from positional arguments, so this order must match its constructor;
    // swapping the speech and translation values would still compile.
    val ok = service.initialize(
        MicrosoftTranslationAndTtsService.ServiceConfig(
            speechSubscriptionKey,
            speechRegion,
            translationSubscriptionKey,
            translationRegion,
            speechHost,
            translationEndpoint
        )
    )
    // A failed initialize still replies with success(false), never with error, and the reply is
    // posted through the plugin's main handler rather than sent from the coroutine.
    plugin.mainHandler.post { result.success(ok) }
}
