package com.peltelin.microsoft_speech.internal

// 配置类
internal data class AzureConfiguration(
    val subscriptionKey: String,
    val region: String,
    val host: String = ""
)
