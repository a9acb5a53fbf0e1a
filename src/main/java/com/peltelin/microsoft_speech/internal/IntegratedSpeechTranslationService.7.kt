package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope

/*
 * Service that drives speech recognition, synthesis and translation.
 */
class IntegratedSpeechTranslationService : CoroutineScope {

    companion object {
        private const val TAG = "IntegratedSpeechService"
    }
    private var eventCallback: ServiceEventCallback? = null
    private var recognizer: SpeechRecognizer? = null
    private var speechConfig: SpeechConfig? = null
    private var serviceConfig: ServiceConfiguration = ServiceConfiguration()
    private val serviceState = ServiceState()

    // 将翻译语言代码映射为 SSML 的 xml:lang
    private fun xmlLangFromTranslationCode(code: String): String? {
        // Known codes map to fixed SSML locales. Any other code is kept only if it already has a
        // region part (contains "-"); otherwise targetLanguage is used. The kept code is the raw
        // input, not the normalized one.
        return when (normalizeLangCode(code)) {
            "zh-hans" -> "zh-CN"
            "zh-hant" -> "zh-TW"
            "en" -> "en-US"
            "yue" -> "zh-HK"
            else -> code.takeIf { it.contains("-") } ?: serviceConfig.targetLanguage
        }
    }

    // 从语音名称中提取语言区域前缀（如 zh-CN）
    private fun xmlLangFromVoice(voiceName: String): String {
        // Underscores are turned into hyphens first, so "en_US_Name" gives "en-US". The pattern is
        // anchored at the start and takes a 2–3 letter language plus a 2 letter region, so
        // "fil-PH-Name" gives "fil-PH".
        val result = Regex("^([a-z]{2,3}-[A-Za-z]{2})").find(voiceName.trim().replace('_', '-'))
        // If the voice name has no locale prefix, targetLanguage is used.
        return result?.value ?: serviceConfig.targetLanguage
    }

    // 生成语音合成用的 SSML
    private fun generateOptimizedSsml(text: String, voiceName: String? = null, xmlLang: String? = null): String {
        // Cleaning runs before escaping, so the escaped text is exactly what goes into the SSML.
        // An input that cleans to nothing gives an empty prosody body.
        val safeText = escapeXmlText(cleanTextForSynthesis(text))
        // An explicit non-empty voice wins, then currentVoice, then targetLanguage when
        // currentVoice is empty.
        val voice = voiceName?.takeIf { it.isNotEmpty() }
            ?: serviceConfig.currentVoice.ifEmpty { serviceConfig.targetLanguage }
        // A caller-supplied language is treated as a translation code and mapped. Only without one
        // is the locale taken from the voice name.
        val lang = xmlLang?.takeIf { it.isNotEmpty() }?.let { xmlLangFromTranslationCode(it) }
            ?: xmlLangFromVoice(voice)
        return """
        <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="$lang">
          <voice name="$voice">
            <prosody rate="${serviceConfig.speechRate}" pitch="${serviceConfig.speechPitch}" volume="${serviceConfig.speechVolume}">
              $safeText
            </prosody>
          </voice>
        </speak>
        """.trimIndent()
    }

    // 去除链接、符号并压缩空白
    private fun cleanTextForSynthesis(text: String): String {
        // Removes http/https links up to the next whitespace and drops So/Sk symbol characters.
        // Whitespace runs collapse to one space, so "a  😀\nb" becomes "a b".
        return text
            .replace(Regex("https?://[^\\s]+"), "")
            .replace(Regex("[\\p{So}\\p{Sk}]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // XML 文本转义
    private fun escapeXmlText(text: String): String {
        // "&" must be replaced first; otherwise the "&" inside "&lt;" and the other entities would
        // be escaped again.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    // 更新配置
    fun updateConfiguration(newConfig: ServiceConfiguration) {
        // Both change flags must be computed before serviceConfig is replaced below. The lists are
        // compared by content.
        val languageChanged = newConfig.sourceLanguage != serviceConfig.sourceLanguage ||
            newConfig.targetLanguage != serviceConfig.targetLanguage ||
            newConfig.enableAutoLanguageDetection != serviceConfig.enableAutoLanguageDetection ||
            newConfig.autoDetectSourceLanguages != serviceConfig.autoDetectSourceLanguages

        // targetLanguage counts here too, so changing it rebuilds both the recognizer and the
        // synthesizer.
        val speechSettingsChanged =
            newConfig.targetLanguage != serviceConfig.targetLanguage ||
            newConfig.speechRate != serviceConfig.speechRate ||
            newConfig.speechPitch != serviceConfig.speechPitch ||
            newConfig.speechVolume != serviceConfig.speechVolume

        // The rebuild steps below read serviceConfig, so the new values must be in place first.
        serviceConfig = newConfig

        // 重新配置服务
        if (languageChanged) {
            // With no speechConfig the properties are skipped, but the recognizer is still
            // rebuilt.
            speechConfig?.let { config ->
                if (newConfig.enableAutoLanguageDetection) {
                    // In auto-detect mode the recognition language is not set on speechConfig;
                    // only the language-id mode changes.
                    config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                } else {
                    config.setSpeechRecognitionLanguage(serviceConfig.sourceLanguage)
                }
            }
            setupSpeechRecognizer()
        }

        if (speechSettingsChanged) {
            // An empty currentVoice falls back to the target language code as the voice name.
            val voiceName = serviceConfig.currentVoice.ifEmpty { serviceConfig.targetLanguage }
            speechConfig?.setSpeechSynthesisVoiceName(voiceName)
            setupSpeechSynthesizer()
        }

        Log.d(TAG, "服务配置已更新")
    }

    // 语言对切换（用于语言交换功能）
    fun switchLanguages() {
        val newSourceLang = serviceConfig.targetLanguage
        val newTargetLang = serviceConfig.sourceLanguage
        // The auto-detect order is reversed along with the pair, e.g. [a, b] becomes [b, a]. copy
        // keeps every other field.
        val newAutoSourceLangs = serviceConfig.autoDetectSourceLanguages.reversed()

        // 创建新的配置
        val newConfig = serviceConfig.copy(
            sourceLanguage = newSourceLang,
            targetLanguage = newTargetLang,
            autoDetectSourceLanguages = newAutoSourceLangs
        )

        // If source and target are equal and the reversed list matches the old one, no change is
        // detected and nothing is rebuilt.
        updateConfiguration(newConfig)

        Log.d(TAG, "语言对已切换: ${newConfig.sourceLanguage} <-> ${newConfig.targetLanguage}")
    }

    // 音频播放控制
    fun setAudioPlaybackEnabled(enabled: Boolean) {
        // This changes the current config object in place rather than replacing it. Before
        // initialization the flag is only stored.
        serviceConfig.enableAudioPlayback = enabled
        Log.d(TAG, "音频播放设置更新: $enabled")
        if (serviceState.isInitialized.get()) {
            // 如果服务已初始化，需要重新设置语音合成器
            setupSpeechSynthesizer()
        }
        // The callback fires whether or not the synthesizer was rebuilt.
        eventCallback?.onStateChanged("AudioPlayback", enabled)
    }

    // 识别语言动态切换
    fun changeRecognitionLanguage(newLanguage: String, restartRecognition: Boolean = true) {
        try {
            // The state is read before stopping, so the restart decision below uses the state from
            // before the stop.
            val wasRecognizing = serviceState.isRecognizing.get()

            if (wasRecognizing && restartRecognition) {
                // Recognition is stopped before the recognizer is rebuilt, and started again only
                // after the rebuild.
                stopContinuousTranslation()
            }

            // 更新源语言
            serviceConfig.sourceLanguage = newLanguage

            // 重新配置识别器
            speechConfig?.let { config ->
                if (serviceConfig.enableAutoLanguageDetection) {
                    // 自动检测模式下，保持多语言自动检测
                    config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                } else {
                    // In auto-detect mode the new language is stored in serviceConfig but not
                    // applied to speechConfig.
                    config.setSpeechRecognitionLanguage(newLanguage)
                }
            }

            setupSpeechRecognizer()

            Log.d(TAG, "识别语言已更改为: $newLanguage")
            eventCallback?.onStateChanged("LanguageChanged", true)

            if (wasRecognizing && restartRecognition) {
                startContinuousTranslation()
            }

        } catch (e: Exception) {
            // If an exception occurs after the stop, recognition is not restarted.
            Log.d(TAG, "更改识别语言失败", e)
            eventCallback?.onError("LanguageChange", "更改识别语言失败: ${e.message}")
        }
    }

    // 多语言识别设置
    fun setupMultiLanguageRecognition(languages: List<String>, enableAutoDetection: Boolean = true) {
        try {
            // The flag is stored before validation, so it stays set even if a later step throws.
            serviceConfig.enableAutoLanguageDetection = enableAutoDetection

            // 验证语言列表
            val validLanguages = languages.filter { it.isNotEmpty() }.distinct()
            // Only empty strings are removed, and duplicates are dropped. Fewer than two distinct
            // entries leaves the previous list unchanged, e.g. ["en-US", "en-US"] keeps the old
            // list.
            if (validLanguages.size >= 2) {
                serviceConfig.autoDetectSourceLanguages = validLanguages
            }

            // 更新配置
            if (enableAutoDetection && validLanguages.isNotEmpty()) {
                // With exactly one valid language the mode is still set to continuous, but the
                // recognizer below is built without a language list.
                speechConfig?.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
                Log.d(TAG, "多语言识别已设置，支持语言: $validLanguages")
            }

            // 重建识别器以应用配置
            setupSpeechRecognizer(if (enableAutoDetection && validLanguages.size >= 2) validLanguages else null)

        } catch (e: Exception) {
            Log.d(TAG, "设置多语言识别失败", e)
            eventCallback?.onError("MultiLanguageSetup", "设置多语言识别失败: ${e.message}")
        }
    }

    // 获取支持的语言列表
    fun getSupportedLanguages(): List<String> {
        // A fixed list, built anew on each call and not fetched from the service.
        return listOf(
            // 中文
            "zh-CN", "zh-TW", "zh-HK",
            // 日语
            "ja-JP",
            // 韩语
            "ko-KR",
            // 印地语
            "hi-IN",
            // 泰米尔语
            "ta-IN",
            // 泰卢固语
            "te-IN",
            // 孟加拉语
            "bn-IN",
            // 旁遮普语
            "pa-IN",
            // 乌尔都语
            "ur-PK",
            // 泰语
            "th-TH",
            // 越南语
            "vi-VN",
            // 马来语、印尼语
            "ms-MY", "id-ID",
            // 菲律宾语
            "fil-PH",
            // 高棉语
            "km-KH",
            // 缅甸语
            "my-MM",
            // 老挝语
            "lo-LA",
            // 尼泊尔语
            "ne-NP",
            // 英语
            "en-US", "en-GB", "en-CA", "en-AU",
            // 法语
            "fr-FR", "fr-CA",
            // 德语
            "de-DE",
            // 西班牙语
            "es-ES", "es-MX",
            // 意大利语
            "it-IT",
            // 荷兰语
            "nl-NL",
            // 波兰语
            "pl-PL",
            // 俄语
            "ru-RU",
            // 土耳其语
            "tr-TR",
            // 乌克兰语
            "uk-UA",
            // 捷克语
            "cs-CZ",
            // 匈牙利语
            "hu-HU",
            // 瑞典语
            "sv-SE",
            // 芬兰语
            "fi-FI",
            // 丹麦语
            "da-DK",
            // 挪威语
            "no-NO",
            // 罗马尼亚语
            "ro-RO",
            // 希腊语
            "el-GR",
            // 保加利亚语
            "bg-BG",
            // 克罗地亚语
            "hr-HR",
            // 塞尔维亚语
            "sr-RS",
            // 斯洛伐克语
            "sk-SK",
            // 斯洛文尼亚语
            "sl-SI",
            // 立陶宛语
            "lt-LT",
            // 拉脱维亚语
            "lv-LV",
            // 爱沙尼亚语
            "et-EE",
            // 冰岛语
            "is-IS",
            // 爱尔兰语
            "ga-IE",
            // 阿拉伯语
            "ar-SA", "ar-EG",
            // 希伯来语
            "he-IL",
            // 波斯语
            "fa-IR",
            // 普什图语
            "ps-AF",
            // 库尔德语
            "ku-TR",
            // 斯瓦希里语
            "sw-KE",
            // 阿姆哈拉语
            "am-ET",
            // 约鲁巴语
            "yo-NG",
            // 祖鲁语
            "zu-ZA",
            // 科萨语
            "xh-ZA",
            // 南非荷兰语
            "af-ZA",
            // 塞索托语
            "st-ZA",
            // 茨瓦纳语
            "tn-ZA",
            // 豪萨语
            "ha-NG",
            // 伊博语
            "ig-NG",
            // 马尔加什语
            "mg-MG",
            // 卢旺达语
            "rw-RW",
            // 索马里语
            "so-SO",
            // 提格雷尼亚语
            "ti-ER",
            // 葡萄牙语
            "pt-BR", "pt-PT",
            // 克丘亚语
            "qu-PE",
            // 瓜拉尼语
            "gn-PY",
            // 艾马拉语
            "ay-BO",
            // 毛利语
            "mi-NZ",
            // 夏威夷语
            "haw-US",
            // 萨摩亚语
            "sm-WS",
            // 汤加语
            "to-TO",
            // 斐济语
            "fj-FJ",
            // 阿萨姆语
            "as-IN",
            // 奥里亚语
            "or-IN",
            // 卡纳达语
            "kn-IN",
            // 马拉雅拉姆语
            "ml-IN",
            // 古吉拉特语
            "gu-IN",
            // 马拉地语
            "mr-IN",
            // 梵语
            "sa-IN",
            // 信德语
            "sd-IN",
            // 藏语
            "bo-CN",
            // 维吾尔语
            "ug-CN",
            // 彝语
            "ii-CN",
            // 蒙古语
            "mn-MN",
            // 爪哇语
            "jv-ID",
            // 巽他语
            "su-ID",
            // 宿务语
            "ceb-PH",
            // 加利西亚语
            "gl-ES",
            // 巴斯克语
            "eu-ES",
            // 加泰罗尼亚语
            "ca-ES",
            // 苏格兰盖尔语
            "gd-GB",
            // 威尔士语
            "cy-GB",
            // 布列塔尼语
            "br-FR",
            // 弗里西亚语
            "fy-NL",
            // 卢森堡语
            "lb-LU",
            // 马耳他语
            "mt-MT",
            // 阿尔巴尼亚语
            "sq-AL",
            // 亚美尼亚语
            "hy-AM",
            // 格鲁吉亚语
            "ka-GE",
            // 白俄罗斯语
            "be-BY",
            // 哈萨克语
            "kk-KZ",
            // 乌兹别克语
            "uz-UZ",
            // 吉尔吉斯语
            "ky-KG",
            // 塔吉克语
            "tg-TJ",
            // 土库曼语
            "tk-TM",
            // 鞑靼语
            "tt-RU",
            // 楚瓦什语
            "cv-RU",
        )
    }

    // 设置识别参数
    fun setRecognitionParameters(
        endSilenceTimeout: Int = 300,
        segmentationTimeout: Int = 300,
        initialSilenceTimeout: Int = 200
    ) {
        try {
            // Property names are passed as strings and the values in milliseconds. Without a
            // speechConfig nothing is applied, yet the update is still logged.
            speechConfig?.let { config ->
                // 设置静音超时参数
                config.setProperty("SpeechServiceConnection_EndSilenceTimeoutMs", endSilenceTimeout.toString())
                config.setProperty("Speech_SegmentationSilenceTimeoutMs", segmentationTimeout.toString())
                config.setProperty("SpeechServiceConnection_InitialSilenceTimeoutMs", initialSilenceTimeout.toString())
            }

            Log.d(
                TAG,
                "识别参数已更新: 结束静音=${endSilenceTimeout}ms, 分段静音=${segmentationTimeout}ms, " +
                    "初始静音=${initialSilenceTimeout}ms"
            )

        } catch (e: Exception) {
            Log.d(TAG, "设置识别参数失败", e)
            eventCallback?.onError("ParameterSetup", "设置识别参数失败: ${e.message}")
        }
    }
    // 检查音频播放状态
    fun isAudioPlaybackEnabled(): Boolean {
        return serviceConfig.enableAudioPlayback
    }

    // 暂停与恢复识别
    fun pause() {
        try {
            // 尝试停止持续识别（若正在运行）
            if (serviceState.isRecognizing.get()) {
                // The returned future is not waited on, so pause returns before the stop
                // completes. serviceState is not changed here.
                recognizer?.stopContinuousRecognitionAsync()
            }
            Log.d(TAG, "服务已暂停")
        } catch (e: Exception) {
            Log.d(TAG, "暂停服务失败", e)
        }
    }

    fun resume() {
        try {
            // 仅当已初始化且开启了连续识别时，才尝试自动启动
            if (serviceState.isInitialized.get() && serviceConfig.enableContinuousRecognition) {
                startContinuousTranslation()
                Log.d(TAG, "服务已恢复")
            }
        } catch (e: Exception) {
            Log.d(TAG, "恢复服务失败", e)
        }
    }

    // 事件监听接口
    interface ServiceEventCallback {
        // 识别事件
        fun onRecognized(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognizing(utteranceId: String, text: String, language: String, confidence: Float)
        fun onRecognitionStarted()
        fun onRecognitionStopped()

        // 翻译事件
        fun onTranslated(
            utteranceId: String,
            originalText: String,
            translatedText: String,
            targetLanguage: String
        )

        fun onInterimTranslated(
            utteranceId: String,
            originalText: String,
            translatedText: String,
            targetLanguage: String
        )
        fun onTranslationStarted(utteranceId: String, text: String)
        fun onTranslationFailed(utteranceId: String, text: String, error: String)

        // 语音合成事件
        fun onSynthesisStarted(utteranceId: String, text: String)
        fun onSynthesisCompleted(utteranceId: String, text: String)
        fun onSynthesisFailed(utteranceId: String, text: String, error: String)
        fun onSynthesisProgress(utteranceId: String, text: String, progress: Float)
        fun onSynthesisAudioGenerated(utteranceId: String, text: String, audioData: ByteArray)

        // 服务状态事件
        fun onServiceInitialized()
        /**
         * Components sent from this class are "AudioPlayback" and "LanguageChanged".
         */
        fun onStateChanged(component: String, isActive: Boolean)
        /**
         * Components sent from this class are "LanguageChange", "MultiLanguageSetup" and
         * "ParameterSetup".
         */
        fun onError(component: String, error: String)
    }
}
