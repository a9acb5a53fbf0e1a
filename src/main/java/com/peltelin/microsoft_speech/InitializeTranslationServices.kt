/*
 * Resets and starts the two translation channels, A and B, on whichever engine
 * usesSpeechTranslationEngine selects, then reports true through the method-channel result.
 * Helpers of the other engine are disposed first. Each enabled channel of the chosen engine is
 * then initialized with its own service configuration and callback, with B started after a pause.
 * It suspends, so it must run inside a coroutine.
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.AzureConfiguration
import com.peltelin.microsoft_speech.internal.IntegratedSpeechTranslationService
import com.peltelin.microsoft_speech.internal.TranslationConfiguration

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.delay

private suspend inline fun MicrosoftSpeechPlugin.initializeTranslationServices(
    azureConfig: AzureConfiguration,
    serviceConfigA: IntegratedSpeechTranslationService.ServiceConfiguration,
    liveInterpreter: Boolean,
    callbackA: AstEventCallback,
    serviceConfigB: IntegratedSpeechTranslationService.ServiceConfiguration,
    callbackB: AstEventCallback,
    translationConfig: TranslationConfiguration,
    result: MethodChannel.Result
) {
    // Disposes the helper pair of the engine not in use, so only the selected pair goes on to
    // initialize.
    if (usesSpeechTranslationEngine()) {
        microsoftAstHelperA?.dispose()
        microsoftAstHelperB?.dispose()
    } else {
        speechTranslationHelperA?.dispose()
        speechTranslationHelperB?.dispose()
    }
    if (usesSpeechTranslationEngine()) {
        if (isAstAEnabled()) {
            speechTranslationHelperA?.initialize(azureConfig, serviceConfigA, liveInterpreter, callbackA)
        }
        if (isAstBEnabled()) {
            // Waits 1200 ms before starting B, and this wait happens even when A is disabled.
            delay(1200L)
            speechTranslationHelperB?.initialize(azureConfig, serviceConfigB, liveInterpreter, callbackB)
        }
    } else {
        if (isAstAEnabled()) {
            microsoftAstHelperA?.initialize(azureConfig, translationConfig, serviceConfigA, callbackA)
        }
        if (isAstBEnabled()) {
            delay(1200L)
            microsoftAstHelperB?.initialize(azureConfig, translationConfig, serviceConfigB, callbackB)
        }
    }

    result.success(true)
}
