/*
 * Turns text into speech through the Azure Speech SDK and reports progress, audio chunks and
 * outcomes to a TtsCallback. initialize must run first: it builds the SpeechConfig and calls
 * setupSpeechSynthesizer, which creates a SpeechSynthesizer and registers its event listeners.
 * synthesize wraps the text in SSML and blocks until the result arrives. While it runs,
 * Synthesizing events append audio to ttsDataBuffer, which is handed on in whole multiples of 1280
 * bytes, and the remainder is flushed on success. The listeners read currentUtteranceId and
 * currentText, and isSynthesizing rejects overlapping requests; dispose closes every SDK object.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioOutputStreamCallback
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 微软语音合成服务
 * 基于 Azure 语音合成（SSML）
 */
class MicrosoftTTSServiceImpl {
    
    companion object {
        private const val TAG = "MicrosoftTTSService"
        
        /**
         * 根据完整语音名称提取语言代码
         * 静态方法，便于外部调用
         * 例如：zh-CN-XiaoxiaoNeural -> zh-CN
         *      en-US-AriaNeural -> en-US
         *      ja-JP-NanamiNeural -> ja-JP
         */
        @JvmStatic
        fun languageFromVoice(voiceName: String): String {
            // An empty name falls back to "zh-CN" instead of returning an empty language.
            if (voiceName.isEmpty()) return "zh-CN"
            
            // 语音名称格式通常为：语言-地区-名称
            // 例如：zh-CN-XiaoxiaoNeural, en-US-AriaNeural
            val parts = voiceName.split("-")
            // Only the first two hyphen segments are kept, so "fr" (one part) is returned
            // unchanged and "zh-Hans-CN-Voice" gives "zh-Hans".
            return if (parts.size >= 2) {
                "${parts[0]}-${parts[1]}"
            } else {
                // 如果格式不标准，尝试直接使用
                voiceName
            }
        }
    }
    
    // 数据类
    data class TtsConfig(
        val subscriptionKey: String,
        val region: String,
        val targetLanguage: String,
        val voiceName: String,
        val speechRate: String = "0%",
        val speechPitch: String = "0%",
        val speechVolume: String = "100%",
        val enableAudioPlayback: Boolean = false,
        val host: String = ""
    )
    
    // 回调接口
    interface TtsCallback {
        /**
         * Called from synthesize before the SDK request starts, on the caller's thread.
         */
        fun onSynthesisStarted(utteranceId: String, text: String)
        /**
         * The Synthesizing listener always passes 0.5f, so this reports that audio is arriving
         * rather than a real fraction.
         */
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisCompleted(utteranceId: String, text: String, fullAudio: ByteArray?)
        /**
         * Called both by the SynthesisCanceled listener and by synthesize when the SDK call
         * throws.
         */
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onAudioChunkGenerated(utteranceId: String, text: String, audioChunk: ByteArray)
        /**
         * Only initialize calls this, when building the configuration or synthesizer throws.
         */
        fun onError(message: String)
    }
    
    // 私有成员
    private var speechConfig: SpeechConfig? = null
    /**
     * Replaced on each setupSpeechSynthesizer call; the previous instance is closed first.
     */
    private var synthesizer: SpeechSynthesizer? = null
    private var currentConfig: TtsConfig? = null
    private var callback: TtsCallback? = null
    /**
     * Set by synthesize and by the SynthesisStarted listener, and cleared by the completion and
     * cancel listeners and by synthesize's finally block.
     */
    private val isSynthesizing = AtomicBoolean(false)
    private var synthOutputStream: PushAudioOutputStream? = null
    private var audioConfig: AudioConfig? = null
    /**
     * Holds audio bytes that have not yet filled a whole 1280-byte chunk between Synthesizing
     * events.
     */
    private var ttsDataBuffer = ByteArray(0)
    
    /**
     * The SDK events carry no utterance id, so the listeners read the id and text of the request
     * in progress from these fields.
     */
    private var currentUtteranceId = ""
    private var currentText = ""
    
    /**
     * 初始化 Azure TTS 服务
     */
    fun initialize(config: TtsConfig, callback: TtsCallback): Boolean {
        this.callback = callback
        this.currentConfig = config
        
        return try {
            Log.d(TAG, "初始化 Azure TTS 服务: region=${config.region}, voice=${config.voiceName}")
            
            // 创建语音配置
            val speechConfig = if (config.host.isEmpty()) SpeechConfig.fromSubscription(config.subscriptionKey, config.region)
                else SpeechConfig.fromHost(URI(config.host), config.subscriptionKey)
            
            // 设置语音名称
            speechConfig.speechSynthesisLanguage = config.targetLanguage
            // An empty voice name falls back to the target language string, matching the voice
            // element built in generateOptimizedSsml.
            speechConfig.speechSynthesisVoiceName = 
                config.voiceName.ifEmpty { config.targetLanguage }
            // 设置音频格式
            speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Riff16Khz16BitMonoPcm)
            // Must be assigned before setupSpeechSynthesizer, which passes this field to the
            // SpeechSynthesizer constructor.
            this.speechConfig = speechConfig
            
            // 初始化合成器
            setupSpeechSynthesizer(config)
            
            Log.d(TAG, "Azure TTS 服务初始化成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "Azure TTS 服务初始化失败", e)
            callback.onError("初始化失败: ${e.message}")
            false
        }
    }
    
    /**
     * 设置语音合成器
     */
    private fun setupSpeechSynthesizer(config: TtsConfig) {
        // 清理之前的合成器
        synthesizer?.close()
        // The old synthesizer and audio config are closed before new ones replace them, so calling
        // initialize again does not keep the earlier SDK objects open.
        this.audioConfig?.close()
        
        // 创建音频配置
        val audioConfig = if (config.enableAudioPlayback) {
            // 使用默认音频输出进行播放
            AudioConfig.fromDefaultSpeakerOutput()
        } else {
            // 清理之前的输出流
            synthOutputStream?.close()
            
            // 创建 PushAudioOutputStream 来获取音频数据
            synthOutputStream = AudioOutputStream.createPushStream(object : PushAudioOutputStreamCallback() {
                override fun write(dataBuffer: ByteArray): Int {
                    // 仅返回写入长度，不保存数据；音频在 Synthesizing 事件中处理
                    return dataBuffer.size
                }

                override fun close() {}
            })

            // With the push stream, the SDK sends its output to the callback above instead of the
            // speaker.
            AudioConfig.fromStreamOutput(synthOutputStream)
        }
        
        // 创建合成器
        this.audioConfig = audioConfig
        // Listeners are attached once per synthesizer instance, so each initialize call registers
        // a fresh set.
        synthesizer = SpeechSynthesizer(speechConfig, audioConfig).apply {
            // 注册事件监听器
            SynthesisStarted.addEventListener { _, _ ->
                Log.d(TAG, "合成开始")
                // Clearing the buffer here stops leftover bytes from the previous utterance being
                // sent in front of the new one.
                ttsDataBuffer = ByteArray(0)
                isSynthesizing.set(true)
            }
            
            // A null audioData is treated as an empty array, so no bytes are appended and no chunk
            // is sent for that event.
            Synthesizing.addEventListener { _, args ->
                val audioData = args.result.audioData
                processSynthesisAudioChunk(audioData ?: ByteArray(0))
                
                // 回调进度
                callback?.onSynthesisProgress(currentUtteranceId, currentText, 0.5f)
            }
            
            SynthesisCompleted.addEventListener { _, args ->
                Log.d(TAG, "合成完成")
                isSynthesizing.set(false)
                
                // 回调完成
                callback?.onSynthesisCompleted(currentUtteranceId, currentText, args.result.audioData)
            }
            
            SynthesisCanceled.addEventListener { _, args ->
                Log.d(TAG, "合成取消: ${args.result.reason}")
                isSynthesizing.set(false)
                
                // 回调失败
                callback?.onSynthesisFailed(currentUtteranceId, currentText, "取消: ${args.result.reason}")
            }
        }
    }
    
    /**
     * 开始合成文本
     */
    fun synthesize(
        utteranceId: String,
        text: String
    ): ByteArray? {
        // A call made while another synthesis runs returns null without firing any callback.
        if (isSynthesizing.get()) {
            Log.d(TAG, "正在合成中，忽略请求: $utteranceId")
            return null
        }
        
        currentUtteranceId = utteranceId
        currentText = text
        
        // 回调开始
        callback?.onSynthesisStarted(utteranceId, text)
        
        return try {
            isSynthesizing.set(true)
            
            // 生成优化的 SSML
            val ssml = generateOptimizedSsml(text)
            
            // 执行合成
            val result = synthesizer?.SpeakSsmlAsync(ssml)?.get()
            
            // A null result (no synthesizer) and any reason other than completion both end in the
            // else branch and return null.
            when (result?.reason) {
                ResultReason.SynthesizingAudioCompleted -> {
                    // flush buffered audio
                    flushAudioBuffer()
                    // also runs its block after audioData has been read, so the bytes are taken
                    // before the result is closed.
                    result.audioData.also { result.close() }
                }
                else -> {
                    result?.close()
                    null
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "合成异常", e)
            callback?.onSynthesisFailed(utteranceId, text, e.message ?: "未知异常")
            null
        } finally {
            // The flag is cleared on success, failure and exception alike, so a later synthesize
            // call is not blocked.
            isSynthesizing.set(false)
        }
    }
    
    /**
     * 停止当前合成
     */
    fun stop() {
        try {
            // The returned future is not awaited, so stop returns without waiting for the SDK to
            // finish stopping.
            synthesizer?.StopSpeakingAsync()
        } catch (e: Exception) {
            Log.d(TAG, "停止合成失败", e)
        }
    }
    
    /**
     * 释放资源
     */
    fun dispose() {
        try {
            // stop runs first so any synthesis in progress is halted before its synthesizer is
            // closed.
            stop()
            
            // 清理资源
            synthesizer?.close()
            speechConfig?.close()
            synthOutputStream?.close()
            audioConfig?.close()
            
            // After the references are nulled, synthesize finds no synthesizer and returns null.
            synthesizer = null
            speechConfig = null
            synthOutputStream = null
            audioConfig = null
            callback = null
        } catch (e: Exception) {
            Log.d(TAG, "释放资源失败", e)
        }
    }
    
    /**
     * 处理合成的音频块
     * 按 chunkSize 的整数倍输出（默认 1280 字节，16kHz 单声道 16bit 下为 40ms），余下部分留在缓冲区
     */
    private fun processSynthesisAudioChunk(audioData: ByteArray, chunkSize: Int = 1280) {
        // append
        if (audioData.isNotEmpty()) ttsDataBuffer += audioData

        // Rounds down to a whole number of chunks: with 3000 buffered bytes, (3000 / 1280) * 1280
        // = 2560 bytes are emitted and 440 stay buffered.
        val maxChunkSize = (ttsDataBuffer.size / chunkSize) * chunkSize
        if (maxChunkSize > 0) {
            val chunk = ttsDataBuffer.copyOfRange(0, maxChunkSize)
            callback?.onAudioChunkGenerated(currentUtteranceId, currentText, chunk)
            // Only the tail beyond the emitted chunks is kept, and it waits for the next event or
            // flushAudioBuffer.
            ttsDataBuffer = ttsDataBuffer.copyOfRange(maxChunkSize, ttsDataBuffer.size)
        }
    }

    private fun flushAudioBuffer() {
        // emit remaining data
        if (ttsDataBuffer.isNotEmpty()) {
            // The final piece may be shorter than 1280 bytes, so receivers must accept chunks of
            // any size.
            callback?.onAudioChunkGenerated(currentUtteranceId, currentText, ttsDataBuffer)
            ttsDataBuffer = ByteArray(0)
        }
    }
    
    /**
     * 生成优化的 SSML（含语速/音调/音量参数）
     */
    private fun generateOptimizedSsml(text: String): String {
        // Without a prior initialize this returns an empty string, which is passed to
        // SpeakSsmlAsync as the SSML.
        val config = currentConfig ?: return ""
        // Text is cleaned before escaping, so the patterns run on raw characters rather than on
        // XML entities.
        val cleanText = cleanTextForSynthesis(text)
        val escapedText = escapeXmlText(cleanText)
        return """
        <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="${config.targetLanguage}">
          <voice name="${config.voiceName.ifEmpty { config.targetLanguage }}">
            <prosody rate="${config.speechRate}" pitch="${config.speechPitch}" volume="${config.speechVolume}">
              $escapedText
            </prosody>
          </voice>
        </speak>
        """.trimIndent()
    }
    
    /**
     * 清理要合成的文本
     */
    private fun cleanTextForSynthesis(text: String): String {
        var cleaned = text
        
        // 移除URL
        cleaned = cleaned.replace(Regex("https?://[^\\s]+"), "")
        
        // 移除表情符号和特殊字符
        cleaned = cleaned.replace(Regex("[\\p{So}\\p{Sk}]"), "")
        
        // 移除多余的空白
        cleaned = cleaned.replace(Regex("\\s+"), " ")
        
        // Trimming removes the single spaces left at the ends after URLs or symbols at the start
        // or end are removed.
        return cleaned.trim()
    }
    
    /**
     * XML 转义
     */
    private fun escapeXmlText(text: String): String {
        // The ampersand must be replaced first. If it came later, the "&" inside "&lt;", "&gt;"
        // and the other entities would be escaped again, turning "&lt;" into "&amp;lt;".
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }
}
