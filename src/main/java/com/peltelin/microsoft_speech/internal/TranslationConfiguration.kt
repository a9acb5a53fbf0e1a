package com.peltelin.microsoft_speech.internal

/**
 * 翻译配置类
 * 用于配置翻译服务的参数
 *
 * @property accessKey 访问密钥ID
 * @property secretKey 秘密访问密钥
 * @property region 区域
 * @property subscriptionKey 翻译服务订阅密钥
 * @property location 翻译服务区域
 * @property endpoint 自定义端点 (可选)
 * @property maxRetryAttempts 最大重试次数 (可选)
 * @property timeoutMs 请求超时时间(毫秒) (可选)
 */
data class TranslationConfiguration(
    val accessKey: String = "",
    val secretKey: String = "",
    val region: String = "cn-north-1",
    val subscriptionKey: String = "",
    val location: String = "",
    val endpoint: String = "",
    val maxRetryAttempts: Int? = null,
    val timeoutMs: Long? = null
) {
    /**
     * 转换为Map供服务使用
     */
    fun toConfigMap(): Map<String, String> {
        // Blank strings and null numbers are left out, so readers see a missing key, never an
        // empty value. accessKey is sent only when subscriptionKey is blank.
        val m = mutableMapOf<String, String>()
        // 优先使用 subscriptionKey；若未提供尝试复用 accessKey
        if (subscriptionKey.isNotBlank()) m["subscriptionKey"] = subscriptionKey
        else if (accessKey.isNotBlank()) m["accessKey"] = accessKey
        if (secretKey.isNotBlank()) m["secretKey"] = secretKey
        if (region.isNotBlank()) m["region"] = region
        if (location.isNotBlank()) m["location"] = location
        if (endpoint.isNotBlank()) m["endpoint"] = endpoint
        maxRetryAttempts?.let { m["maxRetryAttempts"] = it.toString() }
        // Stored under "timeout", not "timeoutMs", and still in milliseconds, e.g. 5000 becomes
        // "5000".
        timeoutMs?.let { m["timeout"] = it.toString() }
        return m
    }
}
