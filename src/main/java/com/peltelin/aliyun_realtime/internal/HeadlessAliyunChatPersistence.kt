/*
 * Keeps chat history as a JSON array under one SharedPreferences key per provider. The provider
 * name is lowercased, so case variants share one history. User transcripts are stored with type
 * "user" and isAudio true, and model text with type "ai" and isAudio false. Each append reads,
 * extends, trims and rewrites the whole array, keeping only the newest MAX_MESSAGES entries.
 */
package com.peltelin.aliyun_realtime.internal

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * 把用户转写与模型文本追加到 SharedPreferences 中按 provider 区分的 JSON 列表，
 * 最多保留 MAX_MESSAGES 条。
 */
object HeadlessAliyunChatPersistence {
    private const val PREFS_NAME = "realtime_bridge_chat_history_v1"
    const val MAX_MESSAGES = 500

    private fun keyFor(provider: String): String =
        "aliyun_realtime_chat_v1_${provider.lowercase()}"

    fun appendUserTranscript(context: Context, historyProvider: String, text: String) {
        val t = text.trim()
        if (t.isEmpty() || t == " ") return
        appendMessage(context, historyProvider, "user", t, isAudio = true)
    }

    fun appendAssistantText(context: Context, historyProvider: String, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        appendMessage(context, historyProvider, "ai", t, isAudio = false)
    }

    private fun appendMessage(
        context: Context,
        historyProvider: String,
        type: String,
        content: String,
        isAudio: Boolean,
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = keyFor(historyProvider)
        // Missing or unparsable stored JSON starts a fresh array, and the next write replaces the
        // unreadable data.
        val arr = try {
            val raw = prefs.getString(key, null)
            if (raw.isNullOrEmpty()) JSONArray() else JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
        val msg = JSONObject().apply {
            put("type", type)
            put("content", content)
            put("isAudio", isAudio)
            put("createdAtMs", System.currentTimeMillis())
        }
        arr.put(msg)
        // With 500 entries stored, appending makes 501, so start is 1 and the oldest entry is
        // dropped; below the cap start is 0 and everything is copied.
        val start = (arr.length() - MAX_MESSAGES).coerceAtLeast(0)
        val trimmed = JSONArray()
        for (i in start until arr.length()) {
            trimmed.put(arr.get(i))
        }
        prefs.edit().putString(key, trimmed.toString()).apply()
    }
}
