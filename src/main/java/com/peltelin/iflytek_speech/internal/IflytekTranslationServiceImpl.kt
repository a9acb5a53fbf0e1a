/*
 * Sends text to a remote machine-translation service over an HTTPS POST whose headers are signed
 * with HMAC-SHA256, and turns the reply into a TranslationResult. initialize must succeed first:
 * it stores the credentials, host and timeout in mutable fields that translateText then reads.
 * translateText builds the body, then its digest, then the date, then the signature over host,
 * date, request line and digest, then the headers, so each step depends on values from the ones
 * before it. Error codes and messages from the reply are turned into text by interpretError, and
 * dispose clears the ready flag and releases the HTTP client's threads and pooled connections.
 */
package com.peltelin.iflytek_speech.internal

import android.util.Base64
import android.util.Log

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 科大讯飞机器翻译服务实现（基于 HTTPS + HMAC-SHA256 鉴权）。
 *
 * 使用 APPID/APIKey/APISecret 构造请求签名并调用 OTS HTTP POST 接口。
 */
class IflytekTranslationServiceImpl : IntegratedSpeechTranslationService.TranslationServiceInterface {

    /**
     * REQUEST_URI is used both in the URL and in the signed request line, and HTTP_METHOD is used
     * both in that line and in the Method header, so a change here changes the request and its
     * signature together.
     */
    companion object {
        private const val TAG = "IflytekTranslationService"
        private const val DEFAULT_HOST = "ntrans.xfyun.cn"
        private const val REQUEST_URI = "/v2/ots"
        private const val HTTP_PROTO = "HTTP/1.1"
        private const val HTTP_METHOD = "POST"
        private const val ALG = "hmac-sha256"
    }

    // 配置参数
    private var appId: String = ""
    private var apiKey: String = ""
    private var apiSecret: String = ""
    private var host: String = DEFAULT_HOST
    /**
     * Applied to each call as a whole-call timeout, which is separate from the client's connect,
     * read and write timeouts; the default of 8000 ms is used when config has no valid "timeout".
     */
    private var timeoutMs: Long = 8000

    /**
     * translateText checks this flag and returns a failure result without any network access while
     * it is false.
     */
    private var isInitialized = false

    /**
     * One client is shared by every call; the per-call timeout set in translateText is applied on
     * top of these limits.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Missing keys become empty strings after trimming. No network check is made, so wrong but
     * non-empty credentials still return true. The catch returns false without changing
     * isInitialized.
     */
    override suspend fun initialize(config: Map<String, String>): Boolean {
        try {
            appId = config["appId"]?.trim().orEmpty()
            apiKey = config["apiKey"]?.trim().orEmpty()
            apiSecret = config["apiSecret"]?.trim().orEmpty()
            // A value that is blank after trimming, such as "  ", becomes "" and takeIf rejects
            // it, so DEFAULT_HOST is used.
            host = config["host"]?.trim().takeIf { !it.isNullOrBlank() } ?: DEFAULT_HOST
            // The value is not trimmed, so " 5000" or "abc" fails toLongOrNull and gives 8000.
            timeoutMs = config["timeout"]?.toLongOrNull() ?: 8000

            // The appId is logged as given, while the key and the secret are masked.
            Log.d(TAG, "初始化配置: appId=$appId, apiKey=***, apiSecret=***")

            // Returning here clears isInitialized, since the stored credentials are now incomplete.
            if (appId.isEmpty() || apiKey.isEmpty() || apiSecret.isEmpty()) {
                Log.d(TAG, "缺少必要的鉴权参数")
                isInitialized = false
                return false
            }

            // 简化初始化：不做网络校验，按既有配置直接返回成功
            isInitialized = true
            Log.d(TAG, "讯飞 OTS 翻译服务初始化成功")
            
            Log.d(TAG, "初始化配置: host=$host, timeoutMs=$timeoutMs")
            
            return true
        } catch (e: Exception) {
            Log.d(TAG, "初始化失败", e)
            return false
        }
    }

    override suspend fun translateText(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): IntegratedSpeechTranslationService.TranslationResult {
        if (!isInitialized) {
            return IntegratedSpeechTranslationService.TranslationResult(
                success = false,
                translatedText = null,
                confidence = null,
                error = "翻译服务未初始化"
            )
        }

        // execute() blocks the thread, so the whole request runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始翻译: src=$sourceLanguage, dst=$targetLanguage, 文本长度=${text.length}")
                
                // 检查host配置
                if (host.isBlank()) {
                    Log.d(TAG, "host为空，使用默认host: $DEFAULT_HOST")
                    // This writes to the shared host field, so the fallback also affects later
                    // calls and the signature built below.
                    host = DEFAULT_HOST
                }
                
                // The digest hashes this exact string, and the same string is sent as the body, so
                // the server can check it. The date is formatted once and passed to both the
                // signature and the Date header, so the two always agree.
                val bodyJson = buildBody(text, sourceLanguage, targetLanguage)
                val digest = buildDigest(bodyJson)
                val date = httpDate(Date())
                val authorization = buildAuthorization(digest, date)
                val headers = buildHeaders(digest, authorization, date)

                Log.d(TAG, "请求体长度=${bodyJson.length}")
                Log.d(TAG, "Digest长度=${digest.length}")

                val mediaType = "application/json".toMediaType()
                val body = bodyJson.toRequestBody(mediaType)
                val url = "https://$host$REQUEST_URI"

                Log.d(TAG, "发起请求: url=$url")

                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
                    .build()

                val startTs = System.nanoTime()
                // timeout().timeout sets a limit on this call only. use closes the response even
                // when a branch below returns early.
                httpClient.newCall(request).apply { timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) }.execute().use { response ->
                    val durationMs = (System.nanoTime() - startTs) / 1_000_000
                    val code = response.code
                    // The body can be read only once, so it is kept in bodyStr and every branch
                    // below parses that one copy.
                    val bodyStr = response.body?.string()

                    Log.d(TAG, "HTTP响应: code=$code, bodyLen=${bodyStr?.length ?: -1}, 耗时=${durationMs}ms")

                    if (bodyStr == null) {
                        Log.d(TAG, "HTTP错误: code=$code, 空响应体")
                        return@withContext IntegratedSpeechTranslationService.TranslationResult(
                            success = false,
                            translatedText = null,
                            confidence = null,
                            error = "HTTP错误: $code"
                        )
                    }

                    if (code == 200) {
                        // A 200 reply whose body is not JSON makes this constructor throw, and the
                        // outer catch turns that into a "请求异常" result.
                        val json = JSONObject(bodyStr)
                        val retCode = json.optInt("code", -1)
                        Log.d(TAG, "服务返回码: $retCode")
                        
                        if (retCode == 0) {
                            val data = json.optJSONObject("data")
                            // The keys are tried in the order result, translation, trans_result.
                            // optString returns the value's string form, so a nested object comes
                            // back as its JSON text.
                            val translation = when {
                                data == null -> null
                                data.has("result") -> data.optString("result")
                                data.has("translation") -> data.optString("translation")
                                data.has("trans_result") -> data.optString("trans_result")
                                else -> null
                            }
                            if (!translation.isNullOrEmpty()) {
                                Log.d(TAG, "翻译成功: 结果长度=${translation.length}")
                                // The confidence is the constant 0.9, not a value taken from the
                                // reply.
                                return@withContext IntegratedSpeechTranslationService.TranslationResult(
                                    success = true,
                                    translatedText = translation,
                                    confidence = 0.9f
                                )
                            }
                        }
                        // 非 0 或缺字段，尝试解析错误信息
                        val msg = json.optString("message", "翻译失败")
                        // A reply with code 0 but no usable translation also ends here. For
                        // example, code 0 with message "ok" gives "HTTP错误: 0, ok".
                        val error = interpretError(retCode, msg)
                        Log.d(TAG, "翻译失败: message=$msg")
                        IntegratedSpeechTranslationService.TranslationResult(
                            success = false,
                            translatedText = null,
                            confidence = null,
                            error = error
                        )
                    } else {
                        // HTTP 错误，尽量从响应体中提取错误码/信息
                        val snippet = if (bodyStr.length > 256) bodyStr.substring(0, 256) else bodyStr
                        // Only the first 256 characters of the body are logged.
                        Log.d(TAG, "HTTP错误: code=$code, bodySnippet=$snippet")
                        try {
                            val json = JSONObject(bodyStr)
                            val msg = json.optString("message")
                            // If the error body has no "code", the HTTP status is used instead.
                            // For example, 401 with no message gives "HTTP错误: 401".
                            val retCode = json.optInt("code", code)
                            val error = interpretError(retCode, msg)
                            IntegratedSpeechTranslationService.TranslationResult(
                                success = false,
                                translatedText = null,
                                confidence = null,
                                error = error
                            )
                        } catch (e: Exception) {
                            // Reached when the non-200 body is not valid JSON.
                            IntegratedSpeechTranslationService.TranslationResult(
                                success = false,
                                translatedText = null,
                                confidence = null,
                                error = "HTTP错误: $code"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches network failures, timeouts and JSON errors on the 200 path, and puts the
                // exception message in the error text.
                Log.d(TAG, "翻译请求异常", e)
                IntegratedSpeechTranslationService.TranslationResult(
                    success = false,
                    translatedText = null,
                    confidence = null,
                    error = "请求异常: ${e.message}"
                )
            }
        }
    }

    /**
     * The flag is cleared first, so translateText fails fast until initialize is called again.
     */
    override fun dispose() {
        isInitialized = false
        try {
            // 关闭线程池并清空连接池
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
            Log.d(TAG, "清理资源失败", e)
        }
    }

    // 构造请求体（data.text 为 Base64）
    private fun buildBody(text: String, from: String, to: String): String {
        // NO_WRAP keeps line breaks out of the Base64 text, so it sits in the JSON as a single
        // string.
        val bytes = text.toByteArray(Charsets.UTF_8)
        val textB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        
        Log.d(TAG, "构建请求体: from=$from, to=$to, textB64Len=${textB64.length}")
        
        val json = JSONObject().apply {
            // The body has three parts: common holds app_id, business holds the from and to
            // languages, and data holds the encoded text.
            put("common", JSONObject().apply { put("app_id", appId) })
            put("business", JSONObject().apply { put("from", from); put("to", to) })
            put("data", JSONObject().apply { put("text", textB64) })
        }
        return json.toString()
    }

    // 构造 Digest 头：SHA-256=Base64(SHA256(body))
    private fun buildDigest(bodyJson: String): String {
        // The hash is taken over the UTF-8 bytes of the body string, which are the same bytes
        // toRequestBody sends for "application/json" with no charset.
        val md = MessageDigest.getInstance("SHA-256")
        val sha = md.digest(bodyJson.toByteArray(Charsets.UTF_8))
        return "SHA-256=" + Base64.encodeToString(sha, Base64.NO_WRAP)
    }

    // 构造 Authorization 头
    private fun buildAuthorization(digest: String, date: String): String {
        // The signature uses the current host field, which is also the Host header and part of the
        // URL.
        val signatureOrigin = buildSignString(host, date, digest)
        val mac = Mac.getInstance("HmacSHA256")
        // The key is apiSecret's UTF-8 bytes. doFinal returns the 32 raw MAC bytes, which become a
        // 44-character Base64 signature.
        val keySpec = SecretKeySpec(apiSecret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(keySpec)
        val hex = mac.doFinal(signatureOrigin.toByteArray(Charsets.UTF_8))
        val signature = Base64.encodeToString(hex, Base64.NO_WRAP)
        
        Log.d(TAG, "构建鉴权: date=$date, 签名长度=${signature.length}")
        
        // The names in headers list the signed lines in the same order that buildSignString writes
        // them, so the two must stay in step.
        return "api_key=\"$apiKey\", algorithm=\"$ALG\", headers=\"host date request-line digest\", signature=\"$signature\""
    }

    /**
     * The lines are joined with "\n" and there is no trailing newline, for example "host:
     * ntrans.xfyun.cn\ndate: …\nPOST /v2/ots HTTP/1.1\ndigest: SHA-256=…".
     */
    private fun buildSignString(host: String, date: String, digest: String): String {
        return "host: $host\n" +
               "date: $date\n" +
               "$HTTP_METHOD $REQUEST_URI $HTTP_PROTO\n" +
               "digest: $digest"
    }

    /**
     * Host, Date and Digest carry the same values that were signed, so the server can rebuild the
     * same string.
     */
    private fun buildHeaders(digest: String, authorization: String, date: String): Map<String, String> {
        Log.d(TAG, "构建请求头: host=$host, date=$date")
        
        return mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Method" to HTTP_METHOD,
            "Host" to host,
            "Date" to date,
            "Digest" to digest,
            "Authorization" to authorization
        )
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat is shared between threads.
     * Locale.US and the GMT zone give English day and month names and UTC time.
     */
    private fun httpDate(dt: Date): String {
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        return formatter.format(dt)
    }

    /**
     * Codes 11200, 11201 and 10105 map to fixed text and ignore message. Any other code gives
     * "HTTP错误: code", with ", message" added when message is non-empty.
     */
    private fun interpretError(code: Int, message: String?): String {
        val base = when (code) {
            11200 -> "鉴权失败(11200): 请检查 APPID/APIKey/APISecret 是否正确，服务是否开通"
            11201 -> "签名错误(11201): 请检查 Authorization/Date/Host/Digest 的签名串"
            10105 -> "参数错误(10105): 请检查业务参数 from/to 与请求体"
            else -> null
        }
        return base ?: if (!message.isNullOrEmpty()) "HTTP错误: $code, $message" else "HTTP错误: $code"
    }
}
