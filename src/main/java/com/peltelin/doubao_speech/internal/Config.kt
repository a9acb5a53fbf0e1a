/*
 * Groups the websocket endpoint, credentials, language pair, wait time in milliseconds and audio
 * synthesis switch into one read-only value.
 */
package com.peltelin.doubao_speech.internal

/**
 * copy() changes chosen fields and keeps the rest.
 */
data class Config(
  val wsUrl: String = "wss://openspeech.bytedance.com/api/v4/ast/v2/translate",
  val appKey: String = "",
  val accessKey: String = "",
  val resourceId: String = "volc.service_type.10053",
  val sourceLanguage: String = "zh",
  val targetLanguage: String = "en",
  val clientWaitMs: Long = 60_000,
  val enableAudioSynthesis: Boolean = true
)
