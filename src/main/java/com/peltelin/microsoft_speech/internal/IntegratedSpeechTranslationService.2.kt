package com.peltelin.microsoft_speech.internal

import android.util.Log
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import kotlinx.coroutines.CoroutineScope

class IntegratedSpeechTranslationService : CoroutineScope {

    // ========== 组件实例 ==========
    private var translationService: TranslationServiceInterface? = null
    private var audioProcessor: AudioProcessor? = null

    private var audioConfig: AudioConfig? = null

    // ========== 配置状态 ==========
    private lateinit var serviceConfig: ServiceConfiguration
    /** 当前句内锁定的 ASR 语种 */
    @Volatile private var utteranceLockedLanguage: String? = null

    /**
     * 初始化翻译服务（Microsoft）
     */
    private suspend fun initializeTranslationService(config: TranslationConfiguration): Boolean {
        return try {
            val service = MicrosoftTranslationServiceImpl()
            service.initialize(config.toConfigMap())
            // The field is set only when initialize returns without throwing, so a failed attempt
            // leaves any earlier service in place.
            this.translationService = service
            Log.d("IntegratedSpeechService", "翻译服务初始化完成(Microsoft)")
            true
        } catch (e: Exception) {
            Log.d("IntegratedSpeechService", "翻译服务初始化失败", e)
            false
        }
    }

    /**
     * 初始化音频处理器
     */
    private fun initializeAudioProcessor() {
        val processor = AudioProcessor().apply {
            initialize()
        }
        audioProcessor = processor
        // Requires the processor to be initialized first, since the SDK audio config reads from
        // its stream.
        audioConfig = AudioConfig.fromStreamInput(processor.getAudioStream())
        Log.d("IntegratedSpeechService", "音频处理器初始化完成")
    }

    // ========== 动态语言判定辅助 ==========

    /** 配置里用于 LID 候选的语言；自动识别候选不足 2 个时退回 source/target */
    private fun autoDetectCandidateLanguages(): List<String> {
        val fromAuto = serviceConfig.autoDetectSourceLanguages.filter { it.isNotEmpty() }.distinct()
        // Empty and duplicate auto-detect entries are dropped first. Fewer than two remaining
        // means source/target are used instead.
        if (fromAuto.size >= 2) return fromAuto
        return listOf(serviceConfig.sourceLanguage, serviceConfig.targetLanguage)
            .filter { it.isNotEmpty() }.distinct()
    }

    /** SDK LID 返回的语种标签；无结果时退回 sourceLanguage */
    private fun detectedLanguage(result: SpeechRecognitionResult): String {
        if (!serviceConfig.enableAutoLanguageDetection) return serviceConfig.sourceLanguage
        val auto = AutoDetectSourceLanguageResult.fromResult(result)
        // A null or empty LID language falls back to sourceLanguage.
        return auto?.getLanguage()?.takeIf { it.isNotEmpty() } ?: serviceConfig.sourceLanguage
    }

    /**
     * 用识别文本的文字形态校正 LID 结果：
     * 纯拉丁字母时纠偏为拉丁语系候选，CJK 字符占多数时纠偏为 CJK 候选；
     * 无法判断时沿用句内锁定的语种。
     */
    private fun resolveEffectiveAsrLanguage(text: String, lidLanguage: String): String {
        if (!serviceConfig.enableAutoLanguageDetection) return lidLanguage
        val candidates = autoDetectCandidateLanguages()
        // When source and target are equal, the fallback list collapses to one entry and LID is
        // returned unchanged.
        if (candidates.size < 2) return lidLanguage

        val scriptLanguage = inferLanguageFromScript(text, candidates)
        if (scriptLanguage != null) {
            if (!matchesAsrLanguage(lidLanguage, scriptLanguage)) {
                Log.d("IntegratedSpeechService", "LID脚本纠偏: lid=$lidLanguage -> $scriptLanguage, text=$text")
            }
            // A clear script verdict replaces the lock, so later segments with ambiguous text keep
            // this language.
            utteranceLockedLanguage = scriptLanguage
            return scriptLanguage
        }

        val locked = utteranceLockedLanguage
        // The lock only overrides LID when the two disagree. With no lock yet, LID stands.
        if (locked != null && !matchesAsrLanguage(lidLanguage, locked)) {
            Log.d("IntegratedSpeechService", "LID句内稳定: lid=$lidLanguage -> locked=$locked, text=$text")
            return locked
        }

        return lidLanguage
    }

    /** 统计拉丁字母与 CJK 字符数量，在拉丁语系候选与 CJK 候选之间推断语种 */
    private fun inferLanguageFromScript(text: String, candidates: List<String>): String? {
        // Inference needs both a Latin-script and a CJK-script candidate. The first match of each
        // kind is used and any later ones are ignored.
        val latinCode = candidates.firstOrNull { isLatinScriptAsrCode(it) } ?: return null
        val cjkCode = candidates.firstOrNull { isCjkScriptAsrCode(it) } ?: return null

        var latinCount = 0
        var cjkCount = 0
        for (ch in text) {
            when {
                isLatinLetter(ch) -> latinCount++
                isCjkChar(ch) -> cjkCount++
            }
        }
        // One letter or none is too little to judge. A lone "a" or "好" returns null and falls back
        // to the lock or to LID.
        if (latinCount + cjkCount < 2) return null
        // A single CJK character rules out the Latin verdict, so "hello世" never resolves to
        // latinCode.
        if (cjkCount == 0 && latinCount >= 2) return latinCode
        // Ties go to CJK. For example, "你好OK" has 2 CJK and 2 Latin characters and gives cjkCode,
        // while "OK好" (1 vs 2) gives null.
        if (cjkCount >= 1 && cjkCount >= latinCount) return cjkCode
        return null
    }

    private fun isLatinScriptAsrCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return isEnglishCode(c) ||
            c.startsWith("fr") || c.startsWith("de") || c.startsWith("es") ||
            c.startsWith("it") || c.startsWith("pt") || c.startsWith("nl") ||
            c.startsWith("pl") || c.startsWith("sv") || c.startsWith("da") ||
            c.startsWith("nb") || c.startsWith("fi") || c.startsWith("ro") ||
            c.startsWith("cs") || c.startsWith("sk") || c.startsWith("hr") ||
            c.startsWith("hu") || c.startsWith("tr") || c.startsWith("id") ||
            c.startsWith("ms") || c.startsWith("vi") || c == "fil-ph" || c.startsWith("tl")
    }

    private fun isCjkScriptAsrCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return isMandarinChineseVariant(c) || isCantoneseCode(c) || c.startsWith("ja") || c.startsWith("ko")
    }

    /**
     * For example, " zh_HK" becomes "zh-hk", so case, padding and underscores don't affect any
     * comparison.
     */
    private fun normalizeLangCode(code: String): String = code.trim().lowercase().replace('_', '-')

    private fun isCantoneseCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return c == "zh-hk" || c == "yue"
    }

    private fun isEnglishCode(code: String): Boolean {
        val c = normalizeLangCode(code)
        return c == "en" || c.startsWith("en-")
    }

    private fun isMandarinChineseVariant(code: String): Boolean {
        val c = normalizeLangCode(code)
        return c in setOf("zh-cn", "zh-hans", "zh-tw", "zh-hant", "zh-sg", "zh-my")
    }

    /** 同语种不同区域（如 zh-CN 与 zh-Hans）在自动识别路由中视为匹配 */
    private fun languageMatchBucket(code: String): String {
        val c = normalizeLangCode(code)
        return when {
            isCantoneseCode(c) -> "cantonese"
            // zh-CN and zh-TW fall into different buckets, so they don't match each other even
            // though both count as Mandarin variants.
            c in setOf("zh-cn", "zh-hans", "zh-sg", "zh-my") -> "zh-simplified"
            c in setOf("zh-tw", "zh-hant") -> "zh-traditional"
            isEnglishCode(c) -> "english"
            else -> c
        }
    }

    private fun matchesAsrLanguage(detected: String, expected: String): Boolean {
        if (detected.isEmpty() || expected.isEmpty()) return false
        val d = normalizeLangCode(detected)
        val e = normalizeLangCode(expected)
        if (d == e) return true
        return languageMatchBucket(d) == languageMatchBucket(e)
    }

    /**
     * 返回检测语种在候选中的下标。
     * 若 LID 把粤语识别为普通话，且另一候选不是中文，则回退到粤语候选。
     */
    private fun resolveCandidateIndex(detected: String, candidates: List<String>): Int? {
        if (!serviceConfig.enableAutoLanguageDetection) return null
        // A direct or same-bucket match always wins before the Cantonese fallback is tried.
        for (i in candidates.indices) {
            if (matchesAsrLanguage(detected, candidates[i])) return i
        }
        if (candidates.size < 2) return null

        val cantoneseIndex = candidates.indexOfFirst { isCantoneseCode(it) }
        if (cantoneseIndex < 0) return null

        val detectedMandarin = isMandarinChineseVariant(detected)
        if (!detectedMandarin) return null

        // The list is treated as a pair: the other side is index 1 when Cantonese is first,
        // otherwise index 0.
        val other = if (cantoneseIndex == 0) 1 else 0
        val otherCode = candidates[other]
        // If the other side is also Chinese, a Mandarin result could belong to either side, so no
        // fallback is made.
        if (isMandarinChineseVariant(otherCode) || isCantoneseCode(otherCode)) return null

        Log.d(
            "IntegratedSpeechService",
            "粤语误识别回退: detected=$detected -> 候选[${candidates[cantoneseIndex]}]"
        )
        return cantoneseIndex
    }

    /**
     * 固定翻译：始终使用配置中的 source/target，不做 ASR/TTS 切换。
     */
    private fun resolveFixedTranslation(): ResolvedTranslation {
        val sourceLang = serviceConfig.translationSourceLanguage.ifEmpty {
            serviceConfig.sourceLanguage
        }
        val targetLang = serviceConfig.translationTargetLanguage.ifEmpty {
            serviceConfig.targetLanguage
        }
        val ttsVoice = serviceConfig.targetTtsVoice.ifEmpty { serviceConfig.currentVoice }
        return ResolvedTranslation(sourceLang, targetLang, ttsVoice)
    }

    /**
     * 按检测到的 ASR 语种决定翻译方向。
     * - A = translationSourceLanguage（缺省 sourceLanguage），B = translationTargetLanguage（缺省 targetLanguage）。
     * - 识别到 B：按 B->A 翻译，TTS 用 sourceTtsVoice。
     * - 其他情况：按 A->B 翻译，TTS 用 targetTtsVoice。
     */
    private fun resolveTranslationForDetected(detectedAsrLanguage: String): ResolvedTranslation {
        if (!serviceConfig.enableAutoLanguageDetection) {
            return resolveFixedTranslation()
        }

        val sourceA = serviceConfig.translationSourceLanguage.ifEmpty { serviceConfig.sourceLanguage }
        val targetB = serviceConfig.translationTargetLanguage.ifEmpty { serviceConfig.targetLanguage }
        val ttsA = serviceConfig.sourceTtsVoice.ifEmpty { serviceConfig.currentVoice }
        val ttsB = serviceConfig.targetTtsVoice.ifEmpty { serviceConfig.currentVoice }

        return when (resolveCandidateIndex(detectedAsrLanguage, autoDetectCandidateLanguages())) {
            1 -> {
                Log.d(
                    "IntegratedSpeechService",
                    "检测为 B($detectedAsrLanguage)，翻译 $targetB -> $sourceA"
                )
                // Index 1 is read as side B, so the direction is reversed and the voice of side A
                // is used.
                ResolvedTranslation(targetB, sourceA, ttsA)
            }
            0 -> {
                Log.d(
                    "IntegratedSpeechService",
                    "检测为 A($detectedAsrLanguage)，翻译 $sourceA -> $targetB"
                )
                ResolvedTranslation(sourceA, targetB, ttsB)
            }
            else -> {
                Log.w(
                    "IntegratedSpeechService",
                    "检测语言未匹配候选($detectedAsrLanguage)，默认 $sourceA -> $targetB"
                )
                ResolvedTranslation(sourceA, targetB, ttsB)
            }
        }
    }

    /**
     * 翻译服务接口
     */
    interface TranslationServiceInterface {
        suspend fun initialize(config: Map<String, String>): Boolean
        suspend fun translateText(text: String, sourceLanguage: String, targetLanguage: String): TranslationResult?
        fun dispose()
    }
}
