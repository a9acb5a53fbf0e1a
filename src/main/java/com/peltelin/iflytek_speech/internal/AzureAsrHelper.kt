package com.peltelin.iflytek_speech.internal

class AzureAsrHelper {

    /**
     * Every callback's first parameter is sessionId. onCanceled adds a reason and error details,
     * and onError adds a numeric code and message.
     */
    interface ContinuousRecognizeCallback {
        fun onRecognizing(sessionId: String, recognizing: String, detectedLanguage: String)
        fun onResult(sessionId: String, text: String, detectedLanguage: String)
        fun onSessionStarted(sessionId: String)
        fun onSessionStopped(sessionId: String)
        fun onCanceled(sessionId: String, reason: String, errorDetails: String)
        fun onError(sessionId: String, code: Int, error: String)

    }

}
