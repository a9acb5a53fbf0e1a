/*
 * Streams text-to-speech audio over an OkHttp WebSocket. synthesize signs the host URL with
 * HMAC-SHA256 and opens the socket, and the listener sends one JSON request when the socket opens.
 * Each JSON text frame is parsed by the regex-based JsonParse, and its base64 audio is decoded and
 * handed to the Callback. A frame with status 2 reports completion and calls close. The webSocket
 * and isClosed fields are shared by synthesize, the listener callbacks and close, and
 * synthesizeByLanguage only picks a voice name before delegating to synthesize.
 */
package com.peltelin.iflytek_speech.internal

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

// iFlytek TTS over WebSocket using OkHttp
// WS endpoint: wss://tts-api.xfyun.cn/v2/tts with HMAC-SHA256 signed URL

class IflytekTtsWs(
    private val hostUrl: String = "https://tts-api.xfyun.cn/v2/tts"
) {
    private val tag = "IflytekTtsWs"
    private val okHttp = OkHttpClient()
    private var webSocket: WebSocket? = null
    /**
     * Stops close from sending a second close frame. synthesize resets it to false before opening
     * a socket, and onClosed sets it only for the current socket.
     */
    private var isClosed = false

    interface Callback {
        fun onStarted()
        fun onAudioChunk(data: ByteArray)
        fun onCompleted(sid: String?)
        fun onError(code: Int?, message: String)
    }

    /**
     * Returns at once, and results arrive later through callback on OkHttp's threads. Failures
     * while building the URL or starting the socket go to onError and are followed by close.
     */
    fun synthesize(
        appId: String,
        apiKey: String,
        apiSecret: String,
        text: String,
        vcn: String = "x4_yezi", // 默认中文, 可按需配置
        tte: String = "UTF8",
        pitch: Int = 50,
        speed: Int = 50,
        aue: String = "raw", // 原始PCM/L16
        callback: Callback
    ) {
        try {
            // buildAuthUrl returns an https URL, so only the scheme is swapped to wss and the
            // signed query string is kept.
            val url = buildAuthUrl(hostUrl, apiKey, apiSecret).replace("https://", "wss://")
            val request = Request.Builder().url(url).build()

            isClosed = false
            webSocket = okHttp.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // onStarted fires after the handshake succeeds and before the request frame is
                    // sent.
                    callback.onStarted()
                    val json = buildRequestJson(
                        appId = appId,
                        text = text,
                        vcn = vcn,
                        tte = tte,
                        pitch = pitch,
                        speed = speed,
                        aue = aue
                    )
                    ws.send(json)
                }

                override fun onMessage(ws: WebSocket, textMsg: String) {
                    try {
                        // 期望结构: {"code":0,"data":{"audio":"<base64>","status":2},"sid":"..."}
                        val parsed = JsonParse.fromJson(textMsg)
                        // A missing code field parses as -1, so such frames are also reported
                        // here, with only the sid as detail.
                        if (parsed.code != 0) {
                            callback.onError(parsed.code, "sid=${parsed.sid}")
                            return
                        }
                        parsed.data?.let { d ->
                            if (!d.audio.isNullOrEmpty()) {
                                val decoded = Base64.getDecoder().decode(d.audio)
                                callback.onAudioChunk(decoded)
                            }
                            // Status 2 marks the final frame, and any audio in that frame is
                            // delivered before onCompleted and close.
                            if (d.status == 2) {
                                callback.onCompleted(parsed.sid)
                                close()
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed base64 payload also lands here, because the decoder throws
                        // IllegalArgumentException.
                        callback.onError(null, "parse error: ${e.message}")
                    }
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    callback.onError(null, t.message ?: "unknown error")
                    close()
                }

				override fun onMessage(ws: WebSocket, bytes: ByteString) {
					// Binary frames are ignored; audio arrives base64-encoded in JSON text frames.
				}

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    // Echoing the peer's close code completes the close handshake, which leads to
                    // onClosed.
                    ws.close(code, reason)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    // The identity check stops a socket left over from an earlier call from
                    // marking the newer socket closed.
                    if (ws === webSocket) isClosed = true
                }
            })
        } catch (e: Exception) {
            callback.onError(null, e.message ?: "exception")
            close()
        }
    }

    /**
     * Can be called more than once: the finally block clears webSocket and sets isClosed even if
     * closing throws, so later calls do nothing. Code 1000 is the WebSocket normal-closure code.
     */
    fun close() {
        try {
            if (!isClosed) {
                webSocket?.close(1000, "normal")
            }
        } catch (e: Exception) {
        } finally {
            webSocket = null
            isClosed = true
        }
    }

    // 根据语言自动选择发音人vcn
    fun synthesizeByLanguage(
        appId: String,
        apiKey: String,
        apiSecret: String,
        text: String,
        language: String,
        callback: Callback,
        // 可选覆盖: 若传入则优先使用
        vcnOverride: String? = null,
        tte: String = "UTF8",
        pitch: Int = 50,
        speed: Int = 50,
        aue: String = "raw"
    ) {
        val vcn = resolveVcn(language, vcnOverride)
        synthesize(
            appId = appId,
            apiKey = apiKey,
            apiSecret = apiSecret,
            text = text,
            vcn = vcn,
            tte = tte,
            pitch = pitch,
            speed = speed,
            aue = aue,
            callback = callback
        )
    }

    /**
     * A non-blank override always wins. Otherwise only "zh" and "zh-cn" resolve, in any letter
     * case, and every other language throws IllegalArgumentException. That exception escapes
     * synthesizeByLanguage, because this runs before synthesize's try block.
     */
    private fun resolveVcn(language: String, vcnOverride: String?): String {
        if (!vcnOverride.isNullOrBlank()) return vcnOverride
        return when (language.lowercase()) {
            // 中文: x4_yezi
            "zh", "zh-cn" -> "x4_yezi"
            // 日语: 未配置，需显式传入
            "ja", "ja-jp" -> throw IllegalArgumentException("未配置日语发音人vcn，请传入vcnOverride")
            // 韩语: 未配置，需显式传入
            "ko", "ko-kr" -> throw IllegalArgumentException("未配置韩语发音人vcn，请传入vcnOverride")
            else -> throw IllegalArgumentException("未配置语种(${language})发音人vcn，请传入vcnOverride")
        }
    }

    /**
     * Builds the single request frame with status 2, so the whole text goes in one frame. appId,
     * aue, tte and vcn are inserted into the template unescaped, while the text is base64 and
     * contains no quotes.
     */
    private fun buildRequestJson(
        appId: String,
        text: String,
        vcn: String,
        tte: String,
        pitch: Int,
        speed: Int,
        aue: String
    ): String {
        // UNICODE 按 UTF-16LE 编码，其余按 UTF-8 编码，再 base64
        val base64Text = if (tte.uppercase(Locale.ROOT) == "UNICODE") {
            // Uses UTF-16LE without a byte order mark. For example, "a" becomes bytes 61 00 and
            // encodes as "YQA=", while the UTF-8 branch gives "YQ==".
            val utf16 = text.toByteArray(Charsets.UTF_16LE)
            Base64.getEncoder().encodeToString(utf16)
        } else {
            Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        }
        return """
            {
              "common": { "app_id": "$appId" },
              "business": {
                "aue": "$aue",
                "tte": "$tte",
                "ent": "intp65",
                "vcn": "$vcn",
                "pitch": $pitch,
                "speed": $speed
              },
              "data": {
                "status": 2,
                "text": "$base64Text"
              }
            }
        """.trimIndent()
    }

    /**
     * Signs three lines with apiSecret: "host: H", "date: D" and "GET path HTTP/1.1". The base64
     * signature goes into an authorization line, which is base64-encoded again and sent as a query
     * parameter with the same date and host.
     */
    private fun buildAuthUrl(hostUrl: String, apiKey: String, apiSecret: String): String {
        val algorithm = "hmac-sha256"
        val headers = "host date request-line"
        val url = URL(hostUrl)
        // The US locale keeps day and month names in English whatever the device locale is, and
        // the GMT zone matches the literal zone name in the signed date.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val date = sdf.format(Date())

        // url.path excludes any query, matching the path that the signed URL later carries.
        val requestLine = "GET ${url.path} HTTP/1.1"
        val signatureOrigin = "host: ${url.host}\n" +
                "date: ${date}\n" +
                requestLine
        // JCA algorithm names are case-insensitive, so this resolves to HmacSHA256.
        val mac = Mac.getInstance("hmacsha256")
        val keySpec = SecretKeySpec(apiSecret.toByteArray(Charsets.UTF_8), "hmacsha256")
        mac.init(keySpec)
        val signature = mac.doFinal(signatureOrigin.toByteArray(Charsets.UTF_8))
        val base64Signature = Base64.getEncoder().encodeToString(signature)

        val authorizationOrigin = String.format(
            "api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
            apiKey, algorithm, headers, base64Signature
        )
        // The base64 text may contain '+', '/' and '=', which addQueryParameter percent-encodes in
        // the final URL.
        val authorization = Base64.getEncoder().encodeToString(authorizationOrigin.toByteArray(Charsets.UTF_8))

        // The URL is built with an https scheme because toHttpUrl accepts only http and https; the
        // caller swaps in wss afterwards. A port in hostUrl is kept.
        val httpUrl = "https://${url.authority}${url.path}".toHttpUrl().newBuilder()
            .addQueryParameter("authorization", authorization)
            .addQueryParameter("date", date)
            .addQueryParameter("host", url.host)
            .build()
        return httpUrl.toString()
    }

    private data class JsonParse(
        val code: Int,
        val sid: String?,
        val data: Data?
    ) {
        data class Data(val status: Int, val audio: String?)
        companion object {
            /**
             * Each regex takes the first match anywhere in the message, regardless of nesting. A
             * missing code or status becomes -1, and with no status, data is null, so any audio in
             * that frame is dropped. The audio pattern accepts an empty string, which the listener
             * skips.
             */
            fun fromJson(s: String): JsonParse {
                // 基于正则的轻量解析
                fun extract(regex: Regex): String? =
                    regex.find(s)?.groupValues?.getOrNull(1)
                val code = extract(Regex("\"code\"\\s*:\\s*(\\d+)"))?.toIntOrNull() ?: -1
                val sid = extract(Regex("\"sid\"\\s*:\\s*\"([^\"]+)\""))
                val audio = extract(Regex("\"audio\"\\s*:\\s*\"([^\"]*)\""))
                val status = extract(Regex("\"status\"\\s*:\\s*(\\d+)"))?.toIntOrNull() ?: -1
                val data = if (status >= 0) Data(status = status, audio = audio) else null
                return JsonParse(code = code, sid = sid, data = data)
            }
        }
    }
}
