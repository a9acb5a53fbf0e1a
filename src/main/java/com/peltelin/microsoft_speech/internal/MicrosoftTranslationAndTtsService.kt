/*
 * Translates text, then synthesizes speech from the translation and saves the audio as a file.
 * initialize must run first: it stores the ServiceConfig and sets up the translation service.
 * processAndSaveAudio builds a TTS config from that stored config, initializes the TTS service on
 * every call, and chains translation, synthesis and file writing on the IO dispatcher. A failed
 * step logs and yields null instead of throwing, and dispose releases both underlying services.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MicrosoftTranslationAndTtsService {
    companion object {
        private const val TAG = "MsTransAndTtsService"
    }

    /**
     * Translation key and region fall back to the speech values when omitted, so one key and
     * region can serve both services.
     */
    data class ServiceConfig(
        val speechSubscriptionKey: String,
        val speechRegion: String,
        val translationSubscriptionKey: String = speechSubscriptionKey,
        val translationRegion: String = speechRegion,
        val speechHost: String = "",
        val translationEndpoint: String = ""
    )

    private val translationService = MicrosoftTranslationServiceImpl()
    private val ttsService = MicrosoftTTSServiceImpl()
    
    /**
     * Null until initialize runs; processAndSaveAudio checks it first and returns null while it is
     * unset.
     */
    private var serviceConfig: ServiceConfig? = null

    suspend fun initialize(config: ServiceConfig): Boolean {
        serviceConfig = config
        // The endpoint entry is added only when non-empty, so a config with an empty
        // translationEndpoint passes just subscriptionKey and region.
        val translationConfig = mapOf(
            "subscriptionKey" to config.translationSubscriptionKey,
            "region" to config.translationRegion
        ) + (if (config.translationEndpoint.isEmpty()) emptyMap() else mapOf("endpoint" to config.translationEndpoint))
        Log.d(TAG, "正在初始化翻译服务...")
        if (!translationService.initialize(translationConfig)) {
            Log.d(TAG, "翻译服务初始化失败")
            return false
        }
        Log.d(TAG, "服务初始化成功")
        return true
    }

    suspend fun processAndSaveAudio(
        text: String,
        sourceLanguage: String,
        targetLanguage: String,
        targetTTSLanguage: String,
        outputDirectory: File
    ): String? = withContext(Dispatchers.IO) {
        val config = serviceConfig ?: run {
            Log.d(TAG, "服务尚未初始化，请先调用 initialize()")
            return@withContext null
        }
        
        Log.d(TAG, "开始翻译: text=$text, $sourceLanguage -> $targetLanguage")
        val translationResult = translationService.translateText(text, sourceLanguage, targetLanguage)
        
        // A result counts as usable only if it reports success and carries non-empty text; this
        // check is what lets the later !! on translatedText hold.
        if (!translationResult.success || translationResult.translatedText.isNullOrEmpty()) {
            Log.d(TAG, "翻译失败: ${translationResult.error}")
            return@withContext null
        }
        
        Log.d(TAG, "翻译完成: ${translationResult.translatedText}")
        
        Log.d(TAG, "开始TTS合成...")
        val ttsConfig = resolveTtsConfig(targetTTSLanguage, config)

        // Only failure and error events are logged; the audio itself comes from the return value
        // of synthesize, not from the chunk or completion callbacks.
        val callback = object : MicrosoftTTSServiceImpl.TtsCallback {
            override fun onSynthesisStarted(utteranceId: String, text: String) {}
            override fun onSynthesisProgress(utteranceId: String, text: String, progress: Float) {}
            override fun onAudioChunkGenerated(utteranceId: String, text: String, audioChunk: ByteArray) {}
            override fun onSynthesisCompleted(utteranceId: String, text: String, fullAudio: ByteArray?) {}
            override fun onSynthesisFailed(utteranceId: String, text: String, error: String) {
                Log.d(TAG, "TTS Callback 报告失败: $error")
            }
            override fun onError(message: String) {
                Log.d(TAG, "TTS Callback 报告错误: $message")
            }
        }

        // The config is built from targetTTSLanguage, so different calls can use different voices.
        if (!ttsService.initialize(ttsConfig, callback)) {
            Log.d(TAG, "TTS 服务初始化失败")
            return@withContext null
        }
        
        val utteranceId = UUID.randomUUID().toString()
        
        val audioData = ttsService.synthesize(utteranceId, translationResult.translatedText!!)
        
        if (audioData == null || audioData.isEmpty()) {
            Log.d(TAG, "TTS 合成返回空数据")
            return@withContext null
        }

        Log.d(TAG, "TTS 合成成功，数据大小: ${audioData.size} bytes")

        // The file is named after the target language, so a second call with the same
        // targetLanguage and directory, for example fr, writes over the earlier fr.wav.
        val audioFile = File(outputDirectory, "$targetLanguage.wav")
        try {
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs()
            }
            
            FileOutputStream(audioFile).use { stream ->
                stream.write(audioData)
                stream.flush()
            }
        } catch (e: Exception) {
            Log.d(TAG, "保存音频文件失败", e)
            return@withContext null
        }

        Log.d(TAG, "音频文件已保存: ${audioFile.absolutePath}")
        return@withContext audioFile.absolutePath
    }

    // The target TTS language doubles as the voice name.
    private fun resolveTtsConfig(targetTTSLanguage: String, config: ServiceConfig): MicrosoftTTSServiceImpl.TtsConfig {
        return MicrosoftTTSServiceImpl.TtsConfig(
            subscriptionKey = config.speechSubscriptionKey,
            region = config.speechRegion,
            targetLanguage = targetTTSLanguage,
            voiceName = targetTTSLanguage,
            host = config.speechHost
        )
    }

    fun dispose() {
        translationService.dispose()
        ttsService.dispose()
    }
}
