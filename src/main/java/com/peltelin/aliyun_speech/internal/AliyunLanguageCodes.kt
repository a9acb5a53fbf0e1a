package com.peltelin.aliyun_speech.internal

/**
 * 阿里云翻译服务语言代码映射工具类
 *
 * 统一处理阿里完整代码 (zh-CN, en-US) 到短代码 (zh, en) 及 Qwen-MT 语言名称的转换。
 */
internal object AliyunLanguageCodes {

    // 短代码 -> Qwen-MT 模型使用的语言名称
    private val QWEN_MT_NAMES = mapOf(
        "zh" to "Chinese",
        "yue" to "Cantonese",
        "en" to "English",
        "ja" to "Japanese",
        "ko" to "Korean",
        "es" to "Spanish",
        "fr" to "French",
        "de" to "German",
        "ru" to "Russian",
        "it" to "Italian",
        "pt" to "Portuguese",
        "ar" to "Arabic",
        "th" to "Thai",
        "vi" to "Vietnamese",
        "id" to "Indonesian",
        "ms" to "Malay",
        "hi" to "Hindi",
        "tr" to "Turkish",
        "nl" to "Dutch",
        "pl" to "Polish",
        "he" to "Hebrew",
    )

    /**
     * 阿里完整代码 -> 短代码
     * zh-CN -> zh, en-US -> en
     */
    fun toShortCode(language: String): String {
        // Trimming, lowercasing and turning "_" into "-" lets "zh_CN" and " ZH-cn " both reduce to
        // "zh".
        val code = language.trim().lowercase().replace('_', '-')
        if (code.isEmpty()) return ""
        // Cantonese
        if (code.startsWith("yue") || code == "zh-hk" || code == "zh-tw-yue") return "yue"
        // zh-CN, zh-TW -> zh
        return code.substringBefore('-')
    }

    /**
     * 短代码 -> Qwen-MT 模型语言名称
     * "zh" -> "Chinese"
     * "en" -> "English"
     *
     * @return 对应的语言名称，未识别时返回 "auto"
     */
    fun toQwenMtName(language: String): String {
        // Blank input returns "auto" directly instead of looking up an empty short code.
        if (language.isBlank()) return "auto"
        val short = toShortCode(language)
        // Codes outside the table yield "auto", the same value returned for blank input.
        return QWEN_MT_NAMES[short] ?: "auto"
    }
}
