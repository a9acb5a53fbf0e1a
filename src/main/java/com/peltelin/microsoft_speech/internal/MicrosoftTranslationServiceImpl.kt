/*
 * Sends text to the Azure Translator v3 REST API over OkHttp and turns each reply into a
 * TranslationResult. initialize must run first: it stores the key, region, endpoint and retry
 * count, and translateText refuses to work until it has succeeded. A request moves from
 * translateText onto the IO dispatcher, through the retry loop, into performTranslation. That
 * method builds the URL, body and headers, makes a blocking call and parses the reply with
 * extractTranslation or extractError. Failures come back as results with success = false rather
 * than as thrown exceptions, and dispose releases the shared client's threads and pooled
 * connections.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 微软翻译服务实现
 * 对接 Azure Cognitive Services Translator v3
 * - Endpoint: https://api.cognitive.microsofttranslator.com
 * - API Version: 3.0
 * - Path: /translate
 * 需要请求头:
 * - Ocp-Apim-Subscription-Key: <subscriptionKey>
 * - Ocp-Apim-Subscription-Region: <region>
 * - Content-Type: application/json
 * - X-ClientTraceId: <uuid>
 */
internal class MicrosoftTranslationServiceImpl : IntegratedSpeechTranslationService.TranslationServiceInterface {
    // 初始化状态
    private var isInitialized = false

    // 配置
    private var subscriptionKey: String = ""
    private var region: String = ""
    /**
     * This value is parsed with toHttpUrl on every request, so it must be an absolute http or
     * https URL. A malformed value only shows up later, as a "请求异常" error from performTranslation.
     */
    private var endpoint: String = DEFAULT_ENDPOINT
    private var maxRetryAttempts: Int = 3
    private var timeoutMs: Long = 10000L

    // HTTP 客户端
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun initialize(config: Map<String, String>): Boolean {
        return try {
            // Each setting accepts an alias, so subscriptionKey falls back to accessKey and region
            // falls back to location. Values are trimmed, so a key that is only whitespace counts
            // as empty and fails the check below.
            subscriptionKey = (config["subscriptionKey"] ?: config["accessKey"] ?: "").trim()
            region = (config["region"] ?: config["location"] ?: "").trim()
            // 端点可来自配置，默认官方全球端点
            endpoint = (config["endpoint"] ?: DEFAULT_ENDPOINT).trim()
            // 重试和超时配置
            maxRetryAttempts = config["maxRetryAttempts"]?.toIntOrNull() ?: 3
            timeoutMs = config["timeout"]?.toLongOrNull() ?: 10000L

            Log.d(TAG, "初始化参数: endpoint=$endpoint, region=$region, maxRetryAttempts=$maxRetryAttempts, timeoutMs=$timeoutMs, key=${maskKey(subscriptionKey)}")

            // On this early return isInitialized is not set, so translateText keeps returning the
            // "not initialized" result.
            if (subscriptionKey.isEmpty()) {
                Log.d(TAG, "缺少必要的订阅密钥(subscriptionKey)")
                return false
            }

            // region 可为空，不强制校验

            isInitialized = true
            Log.d(TAG, "微软翻译服务初始化成功: endpoint=$endpoint, region=$region")
            true
        } catch (e: Exception) {
            Log.d(TAG, "初始化失败", e)
            false
        }
    }

    override suspend fun translateText(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): IntegratedSpeechTranslationService.TranslationResult {
        Log.d(TAG, "翻译请求: 文本=${text.take(20)}..., 源=${if (sourceLanguage.isEmpty()) "(auto)" else sourceLanguage}, 目标=$targetLanguage")
        // This check runs on the caller's thread, before the switch to the IO dispatcher.
        if (!isInitialized) {
            return IntegratedSpeechTranslationService.TranslationResult(
                success = false,
                error = "翻译服务未初始化"
            )
        }

        // performTranslation calls OkHttp's blocking execute(), so the work is moved to the IO
        // dispatcher to keep the caller's thread free.
        return withContext(Dispatchers.IO) {
            performTranslationWithRetry(text, sourceLanguage, targetLanguage)
        }
    }

    private suspend fun performTranslationWithRetry(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): IntegratedSpeechTranslationService.TranslationResult {
        var lastError: String? = null

        // With maxRetryAttempts = 3, failed attempts 1 and 2 wait 500 ms and then 1000 ms, and the
        // last attempt is not followed by a wait. That adds 1.5 s of backoff on top of the request
        // time. If the value is 0 or negative, the loop never runs and the generic "翻译失败" error is
        // returned.
        for (attempt in 0 until maxRetryAttempts) {
            Log.d(TAG, "翻译重试: 尝试=${attempt + 1}/$maxRetryAttempts, 文本长度=${text.length}, 源=$sourceLanguage, 目标=$targetLanguage")
            val result = performTranslation(text, sourceLanguage, targetLanguage)
            if (result.success) {
                return result
            }

            // Only the error from the final attempt is reported, and the errors from earlier
            // attempts are overwritten.
            lastError = result.error
            if (attempt < maxRetryAttempts - 1) {
                delay(500L * (attempt + 1))
            }
        }

        return IntegratedSpeechTranslationService.TranslationResult(
            success = false,
            error = lastError ?: "翻译失败"
        )
    }

    private suspend fun performTranslation(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): IntegratedSpeechTranslationService.TranslationResult {
        try {
            Log.d(TAG, "语言映射: sourceLanguage=$sourceLanguage, targetLanguage=$targetLanguage")
            // This case fails in the same way on every attempt, so the retry loop still repeats it
            // until the attempts run out.
            if (targetLanguage.isEmpty()) {
                return IntegratedSpeechTranslationService.TranslationResult(
                    success = false,
                    error = "目标语言不能为空"
                )
            }

            // 构建URL： {endpoint}/translate?api-version=3.0&to=<to>&from=<from>
            val httpUrlBuilder: HttpUrl.Builder = endpoint.toHttpUrl().newBuilder()
                .addEncodedPathSegments(API_PATH.trimStart('/'))
                .addQueryParameter("api-version", API_VERSION)
                .addQueryParameter("to", targetLanguage)
            // from为空白则不传，让服务自动检测
            if (sourceLanguage.isNotBlank()) {
                httpUrlBuilder.addQueryParameter("from", sourceLanguage)
            }
            val url = httpUrlBuilder.build()
            Log.d(TAG, "请求URL: $url")

            // 构建请求体
            val bodyJson = JSONArray().put(JSONObject().put("text", text))
            Log.d(TAG, "请求体长度: ${bodyJson.toString().length}")
            // The API expects a JSON array of objects that each have a text field. Only one
            // element is sent, so only one element is read back.
            val requestBody = bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            // 构建请求头
            val headers = mapOf(
                "Ocp-Apim-Subscription-Key" to subscriptionKey,
                // region 缺省时也传空字符串
                "Ocp-Apim-Subscription-Region" to region,
                "Content-Type" to "application/json",
                "X-ClientTraceId" to UUID.randomUUID().toString()
            )
            Log.d(TAG, "请求头: key=${maskKey(subscriptionKey)}, region=${region}")

            // 构建请求
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .apply {
                    headers.forEach { (k, v) -> addHeader(k, v) }
                }
                .build()

            // 执行请求
            val startAt = System.nanoTime()
            // The trace-id header above gets a new UUID inside this method, so each retry is sent
            // with a different id.
            val response = httpClient.newCall(request).execute()
            val costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startAt)
            // The body is read once into a String here and reused for both parsers below.
            val responseBody = response.body?.string()
            Log.d(TAG, "HTTP响应: code=${response.code}, bodyLen=${responseBody?.length ?: -1}, 耗时=${costMs}ms")

            // isSuccessful covers status codes 200–299. Any other status skips parsing the body
            // and reports only the numeric code.
            if (response.isSuccessful && responseBody != null) {
                val translation = extractTranslation(responseBody)
                return if (translation != null) {
                    Log.d(TAG, "解析翻译成功: 片段=${translation.take(64)}")
                    IntegratedSpeechTranslationService.TranslationResult(
                        success = true,
                        translatedText = translation,
                        confidence = 0.9f
                    )
                } else {
                    // This covers a 2xx reply whose body has no usable translations entry. If its
                    // body happens to be an error object, that object's message is used.
                    val err = extractError(responseBody)
                    Log.d(TAG, "解析翻译失败: ${err ?: "未知错误"}")
                    IntegratedSpeechTranslationService.TranslationResult(
                        success = false,
                        error = err ?: "翻译结果为空"
                    )
                }
            } else {
                val err = "HTTP错误: ${response.code}"
                return IntegratedSpeechTranslationService.TranslationResult(
                    success = false,
                    error = err
                )
            }
        } catch (e: Exception) {
            Log.d(TAG, "翻译请求异常", e)
            return IntegratedSpeechTranslationService.TranslationResult(
                success = false,
                error = "请求异常: ${e.message}"
            )
        }
    }

    /**
     * The expected body is an array shaped like [{"translations":[{"text":...}]}]. Only the first
     * item and its first translation are used. A missing key, an empty array or a parse failure
     * returns null.
     */
    private fun extractTranslation(responseBody: String): String? {
        return try {
            val arr = JSONArray(responseBody)
            if (arr.length() == 0) return null
            val first = arr.getJSONObject(0)
            if (first.has("translations")) {
                val translations = first.getJSONArray("translations")
                Log.d(TAG, "translations 数量: ${translations.length()}")
                if (translations.length() > 0) {
                    val best = translations.getJSONObject(0)
                    // Passing null as the fallback means a missing text field gives null, which
                    // makes the caller report a failure instead of an empty translation.
                    best.optString("text", null)
                } else null
            } else null
        } catch (e: Exception) {
            Log.d(TAG, "提取翻译结果失败", e)
            null
        }
    }

    /**
     * This expects an object shaped like {"error":{"code":...,"message":...}}. It returns the
     * message, or the code if there is no message, or "未知错误" if neither exists. A body that is not
     * a JSON object makes the constructor throw, and that gives null.
     */
    private fun extractError(responseBody: String): String? {
        return try {
            val obj = JSONObject(responseBody)
            if (obj.has("error")) {
                val error = obj.getJSONObject("error")
                Log.d(TAG, "错误对象: code=${error.optString("code")}, message=${error.optString("message")}")
                error.optString("message", error.optString("code", "未知错误"))
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The cleanup runs on a separate named thread so the caller is not blocked. Clearing
     * isInitialized first makes any later translateText call fail fast instead of using the
     * shut-down client.
     */
    override fun dispose() {
        isInitialized = false
        // 在后台线程释放 OkHttp 资源
        val client = httpClient
        Thread {
            try {
                Log.d(TAG, "释放HTTP资源")
                client.dispatcher.executorService.shutdown()
                client.connectionPool.evictAll()
            } catch (e: Exception) {
                Log.d(TAG, "清理资源失败", e)
            }
        }.apply { name = "ms-translate-dispose" }.start()
    }

    // 调试：仅显示前6位，其余以八个星号替代
    private fun maskKey(key: String): String {
        if (key.isEmpty()) return "(empty)"
        val prefix = key.take(6)
        // The output always ends with "..." and eight asterisks, whatever the key's length. For
        // example, "abcdefghij" becomes "abcdef...********".
        return "$prefix" + "..." + "*".repeat(8)
    }

    companion object {
        private const val TAG = "MicrosoftTranslationService"
        private const val DEFAULT_ENDPOINT = "https://api.cognitive.microsofttranslator.com"
        private const val API_PATH = "/translate"
        private const val API_VERSION = "3.0"
    }
}
