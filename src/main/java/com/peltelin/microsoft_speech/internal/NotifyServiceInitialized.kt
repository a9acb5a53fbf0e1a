/*
 * Tells the event callback that the service finished initializing.
 */
package com.peltelin.microsoft_speech.internal

internal fun notifyServiceInitialized(self: IntegratedSpeechTranslationService.ServiceEventCallback){
    self.onServiceInitialized()
}
