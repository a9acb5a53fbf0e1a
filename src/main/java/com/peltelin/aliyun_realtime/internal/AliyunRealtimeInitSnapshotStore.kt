/*
 * Stores one initialization Config as a single JSON string in private SharedPreferences and
 * rebuilds it later, so a path without a UI can restore the same settings. save writes each field
 * under a fixed key, and load reverses that mapping, filling in defaults for absent keys. The two
 * methods must agree on key names and on the "vad"/"manual" encoding of the input mode, so any
 * field added to Config needs a matching line in both.
 */
package com.peltelin.aliyun_realtime.internal

import android.content.Context

import org.json.JSONObject

/** 保存初始化 Config 的快照，供无界面路径恢复 */
object AliyunRealtimeInitSnapshotStore {
    private const val PREFS = "aliyun_realtime_init_snapshot_v1"
    private const val KEY_JSON = "config_json"

    fun save(context: Context, cfg: AliyunOmniRealtimeHelper.Config) {
        // A blank key returns before anything is written, so an earlier snapshot is neither
        // replaced nor cleared.
        if (cfg.apiKey.isBlank()) return
        val o = JSONObject()
        o.put("wsBaseUrl", cfg.wsBaseUrl)
        o.put("model", cfg.model)
        o.put("apiKey", cfg.apiKey)
        o.put("voice", cfg.voice)
        o.put("instructions", cfg.instructions)
        o.put("transcriptionModel", cfg.transcriptionModel)
        // Blank optional transcription settings are left out rather than stored, so load turns
        // them back into null.
        cfg.transcriptionLanguage?.let { if (it.isNotBlank()) o.put("transcriptionLanguage", it) }
        cfg.transcriptionCorpus?.let { if (it.isNotBlank()) o.put("transcriptionCorpus", it) }
        // The input mode is stored as a lowercase tag, and every mode other than VAD is written as
        // "manual".
        o.put(
            "inputMode",
            if (cfg.inputMode == AliyunOmniRealtimeHelper.InputMode.VAD) "vad" else "manual",
        )
        o.put("vadThreshold", cfg.vadThreshold)
        o.put("vadSilenceDurationMs", cfg.vadSilenceDurationMs)
        o.put("inputAudioFormat", cfg.inputAudioFormat)
        o.put("outputAudioFormat", cfg.outputAudioFormat)
        o.put("enableSearch", cfg.enableSearch)
        o.put("commitResponseIncludesAudio", cfg.commitResponseIncludesAudio)
        o.put("clientBridgeProvider", cfg.clientBridgeProvider)
        o.put("bochaApiKey", cfg.bochaApiKey)
        o.put("bochaBaseUrl", cfg.bochaBaseUrl)
        // Null tool JSON strings are skipped, so load sees the key as absent and restores null.
        cfg.toolsJson?.let { o.put("toolsJson", it) }
        cfg.toolChoiceJson?.let { o.put("toolChoiceJson", it) }
        // apply() writes in the background, but the in-memory preferences reflect the change at
        // once, so a later load in the same process sees it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, o.toString())
            .apply()
    }

    fun load(context: Context): AliyunOmniRealtimeHelper.Config? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null)
            ?: return null
        return try {
            val o = JSONObject(raw)
            // Matching is case-insensitive, so "VAD" also restores VAD, while a missing or unknown
            // value falls back to MANUAL.
            val inputMode = when (o.optString("inputMode", "manual").lowercase()) {
                "vad" -> AliyunOmniRealtimeHelper.InputMode.VAD
                else -> AliyunOmniRealtimeHelper.InputMode.MANUAL
            }
            // Each opt call supplies a default when its key is missing, so a snapshot written
            // before a field existed still loads.
            AliyunOmniRealtimeHelper.Config(
                wsBaseUrl = o.optString("wsBaseUrl", "wss://dashscope.aliyuncs.com/api-ws/v1/realtime"),
                model = o.optString("model", "qwen3.5-omni-plus-realtime"),
                apiKey = o.optString("apiKey", ""),
                voice = o.optString("voice", "Ethan"),
                instructions = o.optString("instructions", ""),
                transcriptionModel = o.optString("transcriptionModel", "gummy-realtime-v1"),
                transcriptionLanguage = o.optString("transcriptionLanguage", "").trim().takeIf { it.isNotEmpty() },
                transcriptionCorpus = o.optString("transcriptionCorpus", "").trim().takeIf { it.isNotEmpty() },
                inputMode = inputMode,
                vadThreshold = o.optDouble("vadThreshold", 0.5),
                vadSilenceDurationMs = o.optInt("vadSilenceDurationMs", 800),
                inputAudioFormat = o.optString("inputAudioFormat", "pcm16"),
                outputAudioFormat = o.optString("outputAudioFormat", "pcm24"),
                enableSearch = o.optBoolean("enableSearch", false),
                commitResponseIncludesAudio = o.optBoolean("commitResponseIncludesAudio", true),
                toolsJson = if (o.has("toolsJson") && !o.isNull("toolsJson")) {
                    // The has/isNull guard keeps a stored JSON null from being read back as text,
                    // and whitespace-only values also become null.
                    o.optString("toolsJson").trim().takeIf { it.isNotEmpty() }
                } else {
                    null
                },
                toolChoiceJson = if (o.has("toolChoiceJson") && !o.isNull("toolChoiceJson")) {
                    o.optString("toolChoiceJson").trim().takeIf { it.isNotEmpty() }
                } else {
                    null
                },
                clientBridgeProvider = o.optString(
                    "clientBridgeProvider",
                    "aliyun",
                ),
                bochaApiKey = o.optString("bochaApiKey", ""),
                bochaBaseUrl = o.optString("bochaBaseUrl", "https://api.bochaai.com").let { b ->
                    if (b.isBlank()) "https://api.bochaai.com" else b
                },
            )
        } catch (_: Exception) {
            // Any exception while parsing or building the Config yields null instead of
            // propagating to the caller.
            null
        }
    }
}
