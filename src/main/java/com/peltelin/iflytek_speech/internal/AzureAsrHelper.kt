package com.peltelin.iflytek_speech.internal

class AzureAsrHelper {

    /**
     * Every callback's first parameter is sessiond. onCanceled adds a reason and error details,
     * and onError adds a numeric code and message.
     */
    interface ContinuousRecognizeCallback {
        fun onRecognizing(sessiond: String, recognizing: String, detectedLanguage: String)
        fun onResult(sessiond: String, text: String, detectedLanguage: String)
        fun onSessionStarted(sessiond: String)
        fun onSessionStopped(sessiond: String)
        fun onCanceled(sessiond: String, reason: String, errorDetails: String)
        fun onError(sessiond: String, code: Int, error: String)

    }

}
