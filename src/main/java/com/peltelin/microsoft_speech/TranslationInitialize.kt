/*
 * Initializes the translation service from a string-keyed settings map and replies to Flutter with
 * whether initialization succeeded.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.MicrosoftTranslationServiceImpl

import io.flutter.plugin.common.MethodChannel

internal suspend fun translationInitialize(
    svc: MicrosoftTranslationServiceImpl,
    subscriptionKey: String,
    region: String,
    endpoint: String,
    maxRetryAttempts: Int,
    timeout: Long,
    plugin: MicrosoftSpeechPlugin,
    result: MethodChannel.Result
) {
    // The map holds only strings, so the numbers are converted with toString; for example,
    // maxRetryAttempts 3 is passed as "3" and timeout 5000 as "5000".
    val ok = svc.initialize(
        mapOf(
            "subscriptionKey" to subscriptionKey,
            "region" to region,
            "endpoint" to endpoint,
            "maxRetryAttempts" to maxRetryAttempts.toString(),
            "timeout" to timeout.toString(),
        )
    )
    // The Boolean reply is posted through the plugin's main handler.
    plugin.mainHandler.post { result.success(ok) }
}
