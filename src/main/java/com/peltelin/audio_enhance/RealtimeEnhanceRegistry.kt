/*
 * Keeps a thread-safe set of paths already enhanced in realtime. Each path is stored both as given
 * and in canonical form, so a later one-shot consume matches either spelling.
 */
package com.peltelin.audio_enhance

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 记录已做过实时增强的文件路径（含规范化路径），
 * 由 [AudioEnhancePlugin] 查询并消费。
 */
object RealtimeEnhanceRegistry {
    private val paths = ConcurrentHashMap.newKeySet<String>()

    fun mark(path: String) {
        if (path.isBlank()) return
        paths.add(path)
        normalize(path)?.let { paths.add(it) }
    }

    fun consume(path: String): Boolean {
        if (path.isBlank()) return false
        val norm = normalize(path)
        var removed = paths.remove(path)
        if (!removed && norm != null) {
            removed = paths.remove(norm)
        }
        // After marking "a/../b", consuming "a/../b" removes both entries and returns true, and a
        // second consume returns false.
        if (norm != null && norm != path) {
            paths.remove(norm)
        }
        return removed
    }

    private fun normalize(path: String): String? = runCatching {
        File(path).canonicalFile.absolutePath
    }.getOrNull()
}
