/*
 * Translates text through an HTTP chat-completions endpoint and reports the outcome as a
 * TranslationResult. initialize must run first: it reads the config map, rebuilds the OkHttp
 * client with the configured timeout, and sets isInitialized only when an API key is present.
 * translateText checks that flag and blank input, switches to Dispatchers.IO and hands off to
 * performTranslationWithRetry, which calls performTranslation repeatedly with growing delays.
 * performTranslation maps language codes through AliyunLanguageCodes, posts a JSON body and parses
 * the reply with extractTranslation or extractError. dispose clears the flag and releases the
 * client's threads and connections.
 */
package com.peltelin.aliyun_speech.internal

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AliyunTranslationServiceImpl {

    private var isInitialized = false

    /**
     * confidence is set to 0.9 on success and left at the 0.0 default on every failure path.
     */
    data class TranslationResult(
        val success: Boolean,
        val translatedText: String? = null,
        val error: String? = null,
        val confidence: Float = 0.0f
    )

    private var maxRetryAttempts = 3
    private var timeoutMs = 10_000L

    private var apiKey = ""
    private var endpoint = DEFAULT_ENDPOINT
    private var model = DEFAULT_MODEL

    /**
     * Built at construction with the default 10-second timeout; initialize replaces it with one
     * using the configured timeout.
     */
    private var httpClient: OkHttpClient = buildClient(timeoutMs)

    /**
     * Connect timeout is fixed at 10 seconds; only the read and write timeouts follow timeoutMs.
     */
    private fun buildClient(timeoutMs: Long): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()

    fun initialize(config: Map<String, String>): Boolean {
        return try {
            // "apiKey" wins over "alibabaAppKey"; when both are missing the key is empty and the
            // check below fails initialization.
            apiKey = (config["apiKey"] ?: config["alibabaAppKey"] ?: "").trim()
            // Trailing slashes are stripped so API_PATH joins cleanly, e.g. ".../v1/" becomes
            // ".../v1" and then ".../v1/chat/completions".
            endpoint = (config["endpoint"] ?: DEFAULT_ENDPOINT).trim().trimEnd('/')
            model = (config["model"] ?: DEFAULT_MODEL).trim().ifEmpty { DEFAULT_MODEL }
            // Non-numeric values fall back to the defaults; a value of 0 or less makes the retry
            // loop run no attempts.
            maxRetryAttempts = config["maxRetryAttempts"]?.toIntOrNull() ?: 3
            timeoutMs = config["timeout"]?.toLongOrNull() ?: 10_000L
            httpClient = buildClient(timeoutMs)

            Log.d(TAG, "初始化参数: endpoint=$endpoint, model=$model, maxRetryAttempts=$maxRetryAttempts, timeoutMs=$timeoutMs, key=${maskKey(apiKey)}")

            // isInitialized is reset here, so re-initializing without a key turns off a service
            // that was working before.
            if (apiKey.isEmpty()) {
                Log.d(TAG, "缺少必要的 API Key")
                isInitialized = false
                return false
            }

            isInitialized = true
            Log.d(TAG, "阿里云翻译服务初始化成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "初始化失败", e)
            false
        }
    }

    suspend fun translateText(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TranslationResult {
        Log.d(TAG, "翻译请求: 文本=${text.take(20)}..., 源=${sourceLanguage.ifEmpty { "(auto)" }}, 目标=$targetLanguage")
        // These checks run before the dispatcher switch, so no thread hop or network call happens
        // for them.
        if (!isInitialized) return TranslationResult(false, error = "翻译服务未初始化")
        if (text.isBlank()) return TranslationResult(false, error = "待翻译文本为空")
        return withContext(Dispatchers.IO) {
            performTranslationWithRetry(text, sourceLanguage, targetLanguage)
        }
    }

    private suspend fun performTranslationWithRetry(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TranslationResult {
        var lastError: String? = null
        // After failed attempt n (0-based) it waits 500*(n+1) ms unless it is the last; with 3
        // attempts that is 500 ms then 1000 ms, and the last attempt's error is returned.
        repeat(maxRetryAttempts) { attempt ->
            Log.d(TAG, "翻译重试: 尝试=${attempt + 1}/$maxRetryAttempts, 文本长度=${text.length}")
            val res = performTranslation(text, sourceLanguage, targetLanguage)
            // The return exits performTranslationWithRetry itself, because repeat is inline.
            if (res.success) return res
            lastError = res.error
            if (attempt < maxRetryAttempts - 1) delay(500L * (attempt + 1))
        }
        return TranslationResult(false, error = lastError ?: "翻译失败")
    }

    private fun performTranslation(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TranslationResult {
        return try {
            // This check repeats on every attempt, so an unsupported target still goes through all
            // the backoff delays.
            val targetLangName = AliyunLanguageCodes.toQwenMtName(targetLanguage)
            if (targetLangName == "auto") {
                return TranslationResult(false, error = "不支持的目标语言: $targetLanguage")
            }
            // A blank or unknown source maps to "auto", which is sent as-is to the service.
            val sourceLangName = AliyunLanguageCodes.toQwenMtName(sourceLanguage)
            Log.d(TAG, "语言映射: source=$sourceLangName, target=$targetLangName")

            val body = JSONObject().apply {
                put("model", model)
                put("messages", JSONArray().put(
                    JSONObject().put("role", "user").put("content", text)
                ))
                put("translation_options", JSONObject().apply {
                    put("source_lang", sourceLangName)
                    put("target_lang", targetLangName)
                })
            }

            val req = Request.Builder()
                .url("$endpoint$API_PATH")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .build()

            val startNs = System.nanoTime()
            // execute blocks the calling thread, which is why translateText runs this on
            // Dispatchers.IO.
            val resp = httpClient.newCall(req).execute()
            val costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            val respString = resp.body?.string()
            Log.d(TAG, "HTTP响应: code=${resp.code}, bodyLen=${respString?.length ?: -1}, 耗时=${costMs}ms")

            // A 2xx reply with no content falls through to extractError; a non-2xx reply uses the
            // parsed error message, or else the HTTP status code.
            if (resp.isSuccessful && respString != null) {
                val translation = extractTranslation(respString)
                if (!translation.isNullOrEmpty()) {
                    Log.d(TAG, "解析翻译成功: 片段=${translation.take(64)}")
                    return TranslationResult(true, translation, confidence = 0.9f)
                }
                val err = extractError(respString)
                Log.d(TAG, "解析翻译失败: ${err ?: "未知错误"}")
                return TranslationResult(false, error = err ?: "翻译结果为空")
            }
            TranslationResult(false, error = respString?.let { extractError(it) } ?: "HTTP错误: ${resp.code}")
        } catch (e: Exception) {
            Log.d(TAG, "翻译请求异常", e)
            TranslationResult(false, error = "请求异常: ${e.message}")
        }
    }

    /**
     * Reads choices[0].message.content; a missing level, an empty array, empty content or invalid
     * JSON all give null.
     */
    private fun extractTranslation(responseBody: String): String? {
        return try {
            val response = JSONObject(responseBody)
            val choices = response.optJSONArray("choices") ?: return null
            if (choices.length() == 0) return null
            val message = choices.getJSONObject(0).optJSONObject("message") ?: return null
            message.optString("content", "").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.d(TAG, "提取翻译结果失败", e)
            null
        }
    }

    private fun extractError(responseBody: String): String? {
        return try {
            val response = JSONObject(responseBody)
            val err = response.optJSONObject("error")
            if (err != null) {
                Log.d(TAG, "错误对象: code=${err.optString("code")}, message=${err.optString("message")}")
                // Prefers the error message, then its code, then a generic text.
                err.optString("message", err.optString("code", "未知错误"))
            } else {
                // With no error object, a top-level message is used, and null when that is absent
                // too.
                response.optString("message", null)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Calling initialize again builds a fresh client, so the service can be used after dispose.
     */
    fun dispose() {
        isInitialized = false
        try {
            Log.d(TAG, "释放HTTP资源")
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
            Log.d(TAG, "清理资源失败", e)
        }
    }

    /**
     * Keeps the first six characters and always appends eight asterisks, so the logged form does
     * not reveal the key's length.
     */
    private fun maskKey(value: String): String {
        if (value.isEmpty()) return "(empty)"
        return value.take(6) + "..." + "*".repeat(8)
    }

    companion object {
        private const val TAG = "ThirdParty"
        const val DEFAULT_ENDPOINT = "https://dashscope.aliyuncs.com/compatible-mode/v1"
        const val DEFAULT_MODEL = "qwen-mt-flash"
        private const val API_PATH = "/chat/completions"
    }
}
