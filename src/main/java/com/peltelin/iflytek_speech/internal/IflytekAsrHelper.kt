/*
 * Streams 16 kHz PCM audio over a WebSocket to a speech recognition endpoint and reports interim
 * and final text through a continuous-recognition callback. start() builds a signed URL, opens the
 * socket and installs a listener. sendAudio() pushes binary frames, and stop() sends an end
 * message and closes the socket a second later. Incoming JSON goes to renderResult(), which joins
 * the recognized words, picks a language and updates shared session state that onClosed later
 * reads to flush pending interim text. A generation counter lets callbacks from a superseded
 * socket be ignored.
 */
package com.peltelin.iflytek_speech.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * The primary constructor leaves the credentials blank, so start() reports error 1007 until
 * updateConfig() or the secondary constructor supplies all three values.
 */
class IflytekAsrHelper(private val context: Context){
    private val tag = "IflytekAsrHelper"

    // 配置
    private var appId: String = ""
    private var accessKeyId: String = ""
    private var accessKeySecret: String = ""

    // OkHttpClient
    private val client = OkHttpClient()
    private var webSocket: WebSocket? = null

    // 状态管理
    private var currentSessionId: String = ""
    /**
     * Session id returned by the server in the action message and echoed in the end message that
     * stop() sends; callbacks use currentSessionId instead.
     */
    private var sessionId: String = ""
    /**
     * Latest non-final text; onClosed reports it as a final result if the socket closes before a
     * final segment arrives, and each final result clears it.
     */
    private var lastIntermediateResult = ""
    private var currentLanguage = "zh-CN"
    private var isAutoDetectLanguage = false
    private var removeFirstPunctuation = true
    /**
     * Bumped by every start(); each listener keeps its own copy, so onClosed and onFailure from an
     * older socket return early. Volatile because listener callbacks run on OkHttp's threads.
     */
    @Volatile private var generation = 0
    /**
     * Set when renderResult() has already reported the session stop, so onClosed does not report
     * it a second time.
     */
    private var stoppedNotified = false
    // The iflytekAstUrl setting points the recognition socket elsewhere.
    var astUrl = "wss://office-api-ast-dx.iflyaisol.com/ast/communicate/v1"

    constructor(context: Context, appId: String, accessKeyId: String, accessKeySecret: String) : this(context) {
        updateConfig(appId, accessKeyId, accessKeySecret)
    }

    //更新配置
    fun updateConfig(appId: String, accessKeyId: String, accessKeySecret: String) {
        this.appId = appId
        this.accessKeyId = accessKeyId
        this.accessKeySecret = accessKeySecret
    }

    // 配置是否有效
    private fun isConfigValid(): Boolean {
        return appId.isNotBlank() && accessKeyId.isNotBlank() && accessKeySecret.isNotBlank()
    }

    /**
     * 开始语音识别
     */
    @Throws(UnsupportedEncodingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun start(
        callback: AzureAsrHelper.ContinuousRecognizeCallback,
        language: String,
        isAutoDetect: Boolean,
        isRemoveFirstPunctuation: Boolean
    ) {
        // 在启动新会话前，先彻底清理上一个 WebSocket
        try {
            // cancel() drops the old socket without a close handshake; any onFailure or onClosed
            // it later produces is filtered out by the generation check.
            webSocket?.cancel()
            webSocket = null
        } catch (e: Exception) {
            Log.d(tag, "Clear previous websocket failed: ${e.message}")
        }

        // 更新会话状态
        this.currentSessionId = java.util.UUID.randomUUID().toString()
        this.lastIntermediateResult = ""
        val gen = ++generation
        stoppedNotified = false

        // 初始化配置
        this.currentLanguage = language
        this.isAutoDetectLanguage = isAutoDetect
        this.removeFirstPunctuation = isRemoveFirstPunctuation

        // Checked after the state reset, so the error carries the new session id, and no socket is
        // opened when the check fails.
        if (!isConfigValid()) {
            callback.onError(currentSessionId, 1007, "Iflytek config missing")
            return
        }

        // Encoding or crypto exceptions from building the signed URL propagate out of start() as
        // declared.
        val url = getWebSocketUrl()

        val request = Request.Builder().url(url).build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(tag, "WebSocket Opened")

                // 连接建立后，更新状态显示已开始（发送就绪）
                // 注意：后台的 WebSocket 连接仍在进行 (Handshake)，需要等待 Action 消息后才获得 sessionId
                callback.onSessionStarted(currentSessionId)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // 解析结果
                renderResult(text, callback)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(tag, "WebSocket Closing: $code / $reason")
                // Answers the server's close with a normal close so that onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(tag, "WebSocket Closed: $code / $reason")
                if (gen != generation) return

                // 如果有未发送回 Result 的中间结果，尝试发送
                if (currentSessionId.isNotEmpty() && lastIntermediateResult.isNotEmpty()) {
                    val finalLang = if (isAutoDetectLanguage) {
                        // Same language rule as in renderResult(): any ideograph in the U+4E00 to
                        // U+9FA5 range means zh-CN, otherwise en-US.
                        if (lastIntermediateResult.contains(Regex("[\\u4e00-\\u9fa5]"))) {
                            "zh-CN"
                        } else {
                            "en-US"
                        }
                    } else {
                        currentLanguage
                    }
                    callback.onResult(currentSessionId, lastIntermediateResult, finalLang)
                }

                if (!stoppedNotified) callback.onSessionStopped(currentSessionId)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.d(tag, "WebSocket Error", t)
                if (gen != generation) return
                callback.onError(currentSessionId, 1004, "Iflytek connection failed: ${t.message}")
            }
        })
    }

    fun sendAudio(frameBuffer: ByteArray) {
        // Before start() or after stop() the field is null, so frames are silently dropped.
        webSocket?.send(frameBuffer.toByteString(0, frameBuffer.size))
    }

    fun stop() {
        try {
            val socket = webSocket
            if (socket != null) {
                // 发送结束标志
                socket.send("{\"end\": true, \"sessionId\": \"$sessionId\"}")
                // 延迟关闭，留出时间接收最后结果
                val handler = Handler(Looper.getMainLooper())
                // The end message goes out first, and the socket is closed on the main thread one
                // second later so the last result can still arrive. The captured socket is closed
                // rather than the field, because the field is cleared right away.
                handler.postDelayed({
                    try {
                        socket.close(1000, "User stopped")
                    } catch (e: Exception) {
                        Log.d(tag, "Close Iflytek failed: ${e.message}")
                    }
                }, 1000)
            }
        } catch (e: Exception) {
            Log.d(tag, "Stop Iflytek failed: ${e.message}")
        } finally {
            // Cleared even if sending fails, so sendAudio stops at once. The generation is not
            // bumped, so this socket's onClosed still flushes pending text and reports the stop.
            webSocket = null
        }
    }
    // 渲染结果
    private fun renderResult(resultData: String, callback: AzureAsrHelper.ContinuousRecognizeCallback) {
        try {
            val jo = JSONObject(resultData)
            Log.d(tag, "-------------------$jo")
            // msg_type selects the branch; a missing field yields an empty string and ends in the
            // unknown-type error.
            val msgType = jo.optString("msg_type")

            when (msgType) {
                "action" -> {
                    // 握手成功
                    val serverSessionId = jo.optString("sessionId")
                    if (serverSessionId.isNotEmpty()) {
                        sessionId = serverSessionId
                    }
                    Log.d(tag, "Handshake success")
                }
                "result" -> {
                    val data = jo.optString("data")
                    // The payload is a JSON string nested inside data, so it is parsed a second
                    // time; a missing cn.st.rt path ends handling silently.
                    val dataJo = JSONObject(data)
                    val isLs = dataJo.optBoolean("ls")
                    val cn = dataJo.optJSONObject("cn")
                    val st = cn?.optJSONObject("st") ?: return
                    val rt = st.optJSONArray("rt") ?: return

                    var resultSegText = ""
                    var wordCount = 0
                    var punctuationCount = 0

                    for (i in 0 until rt.length()) {
                        val wsArray = rt.getJSONObject(i).optJSONArray("ws") ?: continue
                        for (j in 0 until wsArray.length()) {
                            val cwArray = wsArray.getJSONObject(j).optJSONArray("cw") ?: continue
                            // With this flag, punctuation is dropped until the segment has text
                            // but is still counted. For example, cw items "，", "你好", "。" give
                            // "你好。" with one word and two punctuation marks.
                            if (removeFirstPunctuation) {
                                for (k in 0 until cwArray.length()) {
                                    val cwObj = cwArray.getJSONObject(k)
                                    val w = cwObj.optString("w")
                                    val isPunctuation = cwObj.optString("wp") == "p"
                                    if (isPunctuation) {
                                        punctuationCount++
                                        if (resultSegText.isEmpty()) continue
                                    } else {
                                        wordCount++
                                    }
                                    resultSegText += w
                                }
                            } else {
                                for (k in 0 until cwArray.length()) {
                                    val cwObj = cwArray.getJSONObject(k)
                                    resultSegText += cwObj.optString("w")
                                    val isPunctuation = cwObj.optString("wp") == "p"
                                    if (isPunctuation) punctuationCount++ else wordCount++
                                }
                            }
                        }
                    }

                    // 过滤逻辑：如果只有一个标点且是结束，不输出
                    if (isLs && wordCount == 0 && punctuationCount == 1) {
                        // A last segment (ls) holding only one punctuation mark is treated as the
                        // end of the session. No text is sent; the stop is reported here and
                        // flagged so that onClosed skips it.
                        stoppedNotified = true
                        callback.onSessionStopped(currentSessionId)
                        return
                    }

                    // 自动检测语言逻辑
                    val finalLang = if (isAutoDetectLanguage) {
                        // Any ideograph in the U+4E00 to U+9FA5 range selects zh-CN, otherwise
                        // en-US. For example, "hello" gives en-US, while "你好 hello" gives zh-CN.
                        if (resultSegText.contains(Regex("[\\u4e00-\\u9fa5]"))) {
                            "zh-CN"
                        } else {
                            "en-US"
                        }
                    } else {
                        currentLanguage
                    }

                    // Type 0 marks a final segment; any other value is interim text that replaces
                    // the previous interim.
                    val isFinal = st.optInt("type") == 0
                    if (isFinal) {
                        // After a final result a fresh id is issued, so the next utterance is
                        // reported under a new id and onClosed will not resend this text.
                        callback.onResult(currentSessionId, resultSegText, finalLang)
                        // 重置 ID 防止重复发送
                        currentSessionId = java.util.UUID.randomUUID().toString()
                        lastIntermediateResult = ""
                    } else {
                        lastIntermediateResult = resultSegText
                        callback.onRecognizing(currentSessionId, resultSegText, finalLang)
                    }
                }
                "error" -> {
                    // 错误处理
                    callback.onError(currentSessionId, 1005, "Iflytek error: $resultData")
                    Log.d(tag, "Error: $resultData")
                }
                else -> {
                    callback.onError(currentSessionId, 1006, "Iflytek unknown msg_type: " + msgType)
                    Log.d(tag, "Unknown msg_type: $msgType")
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or an exception thrown by a callback is only logged, and the socket
            // stays open.
            Log.d(tag, "Parse error", e)
        }
    }

    // 构造 URL
    @Throws(UnsupportedEncodingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun getWebSocketUrl(): String {
        // TreeMap keeps keys sorted, so the signed string and the URL list parameters in the same
        // order: accessKeyId, appId, audio_encode, lang, samplerate, utc.
        val params = TreeMap<String, String>()
        params["audio_encode"] = "pcm_s16le"
        params["lang"] = "autodialect"
        params["samplerate"] = "16000"
        params["accessKeyId"] = accessKeyId
        params["appId"] = appId
        params["utc"] = getUtcTime()

        // 计算签名
        params["signature"] = calculateSignature(params)

        // 拼装 URL 参数
        val sb = StringBuilder()
        var isFirst = true
        for ((key, value) in params) {
            if (!isFirst) sb.append("&")
            sb.append(URLEncoder.encode(key, "UTF-8"))
            sb.append("=")
            sb.append(URLEncoder.encode(value, "UTF-8"))
            isFirst = false
        }
        // The signature is added to the same sorted map, so it lands between samplerate and utc in
        // the query.
        return "$astUrl?$sb"
    }

    private fun getUtcTime(): String {
        // Formats the current time in GMT+8 with a numeric offset suffix such as +0800; the '+'
        // and ':' characters are percent-encoded in both the signed string and the URL.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").apply {
            timeZone = TimeZone.getTimeZone("GMT+8")
        }
        return sdf.format(Date())
    }

    @Throws(UnsupportedEncodingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun calculateSignature(params: Map<String, String>): String {
        val sb = StringBuilder()
        var isFirst = true
        for ((key, value) in params) {
            // The signature key and empty values are left out of the signed string. Keys and
            // values are URL-encoded the same way as in the final URL, so the server can rebuild
            // the same string.
            if ("signature" == key || value.isEmpty()) continue
            if (!isFirst) sb.append("&")
            sb.append(URLEncoder.encode(key, "UTF-8"))
            sb.append("=")
            sb.append(URLEncoder.encode(value, "UTF-8"))
            isFirst = false
        }
        val mac = Mac.getInstance("HmacSHA1")
        val keySec = accessKeySecret.toByteArray(StandardCharsets.UTF_8)
        mac.init(SecretKeySpec(keySec, "HmacSHA1"))
        val signBytes = mac.doFinal(sb.toString().toByteArray(StandardCharsets.UTF_8))
        // NO_WRAP keeps the Base64 output free of line breaks before it is URL-encoded into the
        // query.
        return Base64.encodeToString(signBytes, Base64.NO_WRAP)
    }
}
