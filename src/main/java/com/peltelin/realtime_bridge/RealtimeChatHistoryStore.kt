/*
 * Stores chat history JSON per provider in one SharedPreferences file, each under a key derived
 * from the provider name. The name is lowercased, so "OpenAI" and "openai" share one history. load
 * returns null when nothing is stored.
 */
package com.peltelin.realtime_bridge

import android.content.Context

/** 按 provider 隔离持久化聊天 JSON */
object RealtimeChatHistoryStore {
    private const val PREFS_NAME = "realtime_bridge_chat_history_v1"
    private fun keyFor(provider: String): String =
        "aliyun_realtime_chat_v1_${provider.lowercase()}"

    fun load(context: Context, historyProvider: String): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(keyFor(historyProvider), null)
    }

    fun save(context: Context, historyProvider: String, json: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(keyFor(historyProvider), json).apply()
    }
}
