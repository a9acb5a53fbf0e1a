package com.peltelin.microsoft_speech.internal

import kotlinx.coroutines.CoroutineScope

/**
 * 集成语音识别与翻译服务
 */
class IntegratedSpeechTranslationService : CoroutineScope {

    /**
     * 服务配置数据类
     */
    data class ServiceConfiguration(
        var sourceLanguage: String = "zh-CN",
        var targetLanguage: String = "en-US", 
        var currentVoice: String = "en-US-AriaNeural",
        var translationSourceLanguage: String = "",  // 翻译源语言
        var translationTargetLanguage: String = "",  // 翻译目标语言
        var speechRate: String = "0%",
        var speechPitch: String = "0%",
        var speechVolume: String = "100%",
        var enableContinuousRecognition: Boolean = true,
        var enableAutoLanguageDetection: Boolean = false,
        var autoDetectSourceLanguages: List<String> = emptyList(),
        var sourceTtsVoice: String = "",      // 源语言音频播放的TTS音色
        var targetTtsVoice: String = "",   // 目标语言音频播放的TTS音色
        var maxRetryAttempts: Int = 3,
        var translationTimeout: Long = 10000L,
        var enableAudioPlayback: Boolean = false,         // 是否播放原始音频
        var enableAudioSynthesis: Boolean = true        // 是否播放合成音频
    )
}
