package com.peltelin.iflytek_speech.internal

/**
 * Holder for the translation service interface and its result type
 */
class IntegratedSpeechTranslationService {
    
    /**
     * Translation service interface
     * Implement this interface to integrate with your chosen translation service
     */
    interface TranslationServiceInterface {
        /**
         * Initialize the translation service
         */
        suspend fun initialize(config: Map<String, String>): Boolean
        
        /**
         * Translate text from source language to target language
         */
        suspend fun translateText(
            text: String,
            sourceLanguage: String,
            targetLanguage: String
        ): TranslationResult
        
        /**
         * Dispose of resources
         */
        fun dispose()
    }
    
    /**
     * Translation result data class
     */
    data class TranslationResult(
        val success: Boolean,
        val translatedText: String? = null,
        val confidence: Float? = null,
        val error: String? = null
    )
}
