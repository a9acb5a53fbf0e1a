/*
 * Runs a blocking web-search POST for an AI tool call and always returns human-readable text
 * instead of throwing. Bad input, HTTP errors, service error codes and exceptions all become
 * message strings. searchForAiTool validates its inputs, builds the JSON body and request, and
 * maps well-known status codes. It passes successful bodies to formatResponse, which turns the
 * result list into numbered entries. One shared OkHttpClient with fixed timeouts serves every
 * call, and because execute() blocks, callers must keep it off the Android main thread.
 */
package com.peltelin.aliyun_realtime.internal

import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 博查联网搜索，结果整理为供 AI 工具使用的文本 */
object BochaWebSearchClient {
    private const val TAG = "BochaWebSearch"
    private const val DEFAULT_BASE = "https://api.bochaai.com"
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * A single shared client reuses one connection pool across searches, and a slow server can
     * hold a call for about 15 s to connect plus 30 s to read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    fun searchForAiTool(
        query: String,
        apiKey: String,
        baseUrl: String = DEFAULT_BASE,
        freshness: String = "noLimit",
        summary: Boolean = true,
        count: Int = 8,
    ): String {
        val q = query.trim()
        // A missing query or key returns an explanatory message without any network call.
        if (q.isEmpty()) return "参数缺失：需要 query（搜索关键词）"
        val key = apiKey.trim()
        if (key.isEmpty()) {
            return "博查搜索未配置：请确认登录后 user_getappconfig 的 env 已下发 BOCHA_API_KEY（https://open.bochaai.com ）"
        }
        // The count is clamped, so 0 becomes 1 and 80 becomes 50.
        val n = count.coerceIn(1, 50)
        // Trailing slashes are stripped so that a base of "x/" gives "x/v1/web-search", and a
        // blank base falls back to the default.
        val base = baseUrl.trim().trimEnd('/').ifEmpty { DEFAULT_BASE }
        val endpoint = "$base/v1/web-search"
        val body = JSONObject()
            .put("query", q)
            .put("freshness", freshness.ifBlank { "noLimit" })
            .put("summary", summary)
            .put("count", n)
        // The debug log includes the query text but not the key.
        Log.d(TAG, "query=$q freshness=${body.optString("freshness")} count=$n")
        return try {
            val req = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $key")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
            // use closes the response. The body is read once before the status is checked so that
            // the generic error branch can include it.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                when {
                    // 401, 403 and 429 get fixed messages ahead of the generic non-2xx branch,
                    // which appends the raw body.
                    resp.code == 401 -> "博查搜索失败：API Key 无效（HTTP 401）"
                    resp.code == 403 -> "博查搜索失败：余额不足或无权访问（HTTP 403）"
                    resp.code == 429 -> "博查搜索失败：请求过于频繁（HTTP 429），请稍后重试"
                    !resp.isSuccessful -> "博查搜索失败：HTTP ${resp.code} $text"
                    else -> formatResponse(q, text)
                }
            }
        } catch (e: Exception) {
            // Timeouts, I/O errors and any other exception come back as text that contains the
            // exception's toString.
            Log.d(TAG, "search error", e)
            "博查搜索失败：$e"
        }
    }

    /**
     * Treats a top-level "code" other than 200 or 0 as a service error. Otherwise it formats
     * data.webPages.value entries numbered from 1, falling back between alternative field names.
     */
    private fun formatResponse(query: String, raw: String): String {
        val root = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return "博查搜索失败：响应格式异常"
        }
        if (root.has("code")) {
            val code = root.opt("code")
            // 200 and 0 count as success whether sent as numbers or strings. For code "500", the
            // message comes from msg, then message, then log_id, and finally the code itself.
            if (code != null && code != 200 && code != "200" && code != 0 && code != "0") {
                val msg = root.optString("msg").ifEmpty { root.optString("message") }.ifEmpty {
                    root.optString("log_id")
                }
                return "博查搜索失败：${msg.ifEmpty { code.toString() }}"
            }
        }
        val data = root.optJSONObject("data") ?: return "博查搜索无结果：响应缺少 data"
        // A missing webPages object and an empty list both give the same no-source message with
        // the query.
        val webPages = data.optJSONObject("webPages") ?: return "未找到可靠的来源。搜索词：「$query」"
        val arr = webPages.optJSONArray("value")
        if (arr == null || arr.length() == 0) {
            return "未找到可靠的来源。搜索词：「$query」"
        }
        val sb = StringBuilder()
        sb.append("搜索词：「$query」\n")
        sb.append("共 ${arr.length()} 条结果（请结合引用回答用户，末尾可列参考资料）：\n\n")
        var n = 0
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped without using up a number, so the numbering
            // stays contiguous.
            val item = arr.optJSONObject(i) ?: continue
            n++
            val title = item.optString("name").ifEmpty { item.optString("title") }.trim()
            val url = item.optString("url").trim()
            val site = item.optString("siteName").ifEmpty { item.optString("site") }.trim()
            val published = item.optString("datePublished").ifEmpty { item.optString("dateLastCrawled") }.trim()
            var body = item.optString("summary").trim()
            val snippet = item.optString("snippet").ifEmpty { item.optString("description") }.trim()
            // The summary is preferred, and when it is empty the snippet, or failing that the
            // description, is used.
            if (body.isEmpty()) body = snippet
            sb.append("[$n] ${title.ifEmpty { "（无标题）" }}\n")
            if (url.isNotEmpty()) sb.append("链接：$url\n")
            if (site.isNotEmpty()) sb.append("来源：$site\n")
            if (published.isNotEmpty()) sb.append("时间：$published\n")
            if (body.isNotEmpty()) sb.append("摘要：$body\n")
            sb.append('\n')
        }
        // If every entry was skipped, the no-source message replaces output that would hold only
        // the header.
        if (n == 0) return "未找到可靠的来源。搜索词：「$query」"
        // trimEnd drops the blank line left after the last entry.
        return sb.toString().trimEnd()
    }
}
