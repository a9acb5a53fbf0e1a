/*
 * Streams a realtime speech and text model session over one WebSocket and reports server events to
 * the host through an Emitter as string-keyed maps. The caller runs initialize, then connect. The
 * socket's open callback sends a session.update built from Config, and the session counts as ready
 * only when the server answers with session.updated. Outbound calls write JSON events, each with a
 * random event_id, onto the current socket. Inbound frames go through handleServerJson, which
 * updates the shared turn flags and the assistant item gate before forwarding events. Tool calls
 * are either forwarded to the emitter or held, then run one by one on a background thread after
 * response.done, and each result is written back into the conversation.
 */
package com.peltelin.aliyun_realtime.internal

import android.content.Context
import android.util.Base64
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds one live socket at a time in mutable fields; several fields are atomic or volatile because
 * socket callbacks, the tool executor and callers can all touch them.
 */
class AliyunOmniRealtimeHelper {

    private val tag = "AliyunOmniRealtime"

    /**
     * Receives every outbound event map; the "type" key names the event and the other keys depend
     * on it.
     */
    fun interface Emitter {
        fun emit(payload: Map<String, Any?>)
    }

    /**
     * VAD adds a server_vad turn_detection block to the session payload, while MANUAL sends
     * turn_detection as JSON null and relies on commitAndRespond to end each turn.
     */
    enum class InputMode {
        VAD,
        MANUAL
    }

    /**
     * Snapshot read when payloads are built; the setters replace it with copy() rather than
     * mutating it, so a session.update always sees one consistent set of values.
     */
    data class Config(
        val wsBaseUrl: String = "wss://dashscope.aliyuncs.com/api-ws/v1/realtime",
        val model: String = "qwen3.5-omni-plus-realtime",
        val apiKey: String = "",
        val voice: String = "Ethan",
        val instructions: String = "SS",
        val transcriptionModel: String = "gummy-realtime-v1",
        val transcriptionLanguage: String? = null,
        val transcriptionCorpus: String? = null,
        val inputMode: InputMode = InputMode.MANUAL,
        val vadThreshold: Double = 0.5,
        val vadSilenceDurationMs: Int = 800,
        val inputAudioFormat: String = "pcm16",
        val outputAudioFormat: String = "pcm24",
        val enableSearch: Boolean = false,
        /** 会话与 response.modalities 中是否加入 audio；关闭时仅用文本模态出字。 */
        val commitResponseIncludesAudio: Boolean = true,
        /** function tools 的 JSON 数组字符串。 */
        val toolsJson: String? = null,
        /** session.tool_choice："auto"、"required"、"none" 或 JSON 对象字符串。 */
        val toolChoiceJson: String? = null,
        /** 客户端桥接提供方标识。 */
        val clientBridgeProvider: String = "aliyun",
        val bochaApiKey: String = "",
        val bochaBaseUrl: String = "https://api.bochaai.com",
    )

    /**
     * Null until initialize and again after dispose; connect returns false while it is null.
     */
    private var client: OkHttpClient? = null
    /**
     * Points at the newest socket; the listener callbacks compare against it to ignore events from
     * a socket that has since been replaced.
     */
    private var webSocket: WebSocket? = null
    private var emitter: Emitter? = null
    /**
     * Starts as default Config() until initialize supplies the real one.
     */
    private var conf: Config = Config()

    /**
     * Set in onOpen and cleared on failure, close or disconnect; most send methods refuse to write
     * while it is false.
     */
    private val connected = AtomicBoolean(false)

    /**
     * 收到服务端 `session.updated` 后才置为 true，并向 Flutter 发出 session_opened。
     */
    private val sessionReadyEmitted = AtomicBoolean(false)

    /** 上行追加音频后为 true，提交或清空后为 false；避免在没有积音时提交 response.create。 */
    private val inputAudioBufferDirty = AtomicBoolean(false)

    /**
     * Counts audio packets since the last open, only to thin out the logs.
     */
    private var appendLogCount = 0

    /** 本轮已提交音频、尚在等待用户转写完成。 */
    @Volatile
    private var awaitingUserTranscriptDone = false

    /** 本轮是否已向 Flutter 发出 user_transcript_done。 */
    @Volatile
    private var userTranscriptDoneEmittedForTurn = false

    /**
     * Call ids already handled in the current response, so a call reported by both arguments.done
     * and output_item.done is processed once; cleared on response.created and after response.done.
     */
    private val emittedToolCallIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Captures one server-requested tool call that is executed in-process instead of being
     * forwarded to the emitter.
     */
    private data class NativeToolHold(
        val responseId: String,
        val itemId: String,
        val callId: String,
        val name: String,
        val arguments: String,
    )

    /**
     * Keyed by trimmed call id; filled by emitToolCall and drained by flushNativePendingTools, and
     * cleared on response.created, disconnect and dispose.
     */
    private val nativePendingTools = Collections.synchronizedMap(mutableMapOf<String, NativeToolHold>())

    /**
     * A single daemon thread runs held tools in order, so their results are submitted in the same
     * order and the thread does not keep the process alive.
     */
    private val nativeToolExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "aliyun-native-tools").apply { isDaemon = true }
        }

    /**
     * Stores the application context rather than an activity, and is passed to the built-in tool
     * executor.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * [null]：尚未在本轮 [response.output_item.added] 里绑定合法助手 item，先接受事件以便首段文字/音频能到 UI。
     * [""]：新一轮回复已开始但尚未绑定 item，只接受 item_id 为空的事件。
     * [非空]：仅处理 item_id 为空或相同的 delta/done。
     * [ASSISTANT_GATE_DISCARD_INTERRUPT]：打断后丢弃所有事件，直到绑定新的助手 item。
     */
    @Volatile
    private var assistantOutputItemIdGate: String? = null

    private companion object {
        /**
         * Sentinel gate value that cannot match a real item id, so every gated text event is
         * dropped until output_item.added binds a new assistant item.
         */
        private const val ASSISTANT_GATE_DISCARD_INTERRUPT =
            "__aliyun_gate_discard_after_interrupt__"
    }

    /**
     * Decides whether a gated assistant text event may pass. Example: with gate "item_7", events
     * for "item_7" or an empty id pass and "item_9" is dropped; with gate "" only empty ids pass;
     * with null everything passes.
     */
    private fun assistantTextStreamAllowedForItem(itemId: String): Boolean {
        val g = assistantOutputItemIdGate
        if (g == null) return true
        if (g == ASSISTANT_GATE_DISCARD_INTERRUPT) {
            return false
        }
        // Between the start of a response and the binding of its item, only id-less events are
        // accepted, which keeps stray deltas from an older item out.
        if (g.isEmpty()) {
            return itemId.isEmpty()
        }
        return itemId.isEmpty() || itemId == g
    }

    /** 新一轮回复开始前重置闸门（打断后的丢弃状态除外）。 */
    private fun armAssistantGateForNewResponse() {
        // Keeps the discard state set by interrupt, so only output_item.added can lift it and
        // leftovers of a cancelled reply stay hidden.
        if (assistantOutputItemIdGate == ASSISTANT_GATE_DISCARD_INTERRUPT) {
            return
        }
        assistantOutputItemIdGate = ""
    }

    /**
     * 是否向 Flutter UI 转发 [response.text.delta] / [response.text.done]（助手气泡）。
     * 为 true 时 WebSocket response.modalities 为纯文本（无 audio），见 [buildSessionPayload]。
     */
    private fun forwardResponseTextToAssistantTextUi(): Boolean = !conf.commitResponseIncludesAudio

    /**
     * Tool names listed here go to the emitter as tool_call events, and every other name is held
     * and run natively after the response ends.
     */
    private fun shouldDeferToolToFlutter(name: String): Boolean {
        return name == "open_headset_settings" ||
            name == "search_meeting_records" ||
            name == "query_my_schedule" ||
            name == "set_system_reminder" ||
            name == "get_current_location" ||
            name == "get_current_weather" ||
            name == "get_navigation" ||
            name == "make_phone_call" ||
            name == "send_text_message"
    }

    /**
     * Takes a snapshot under the map lock and clears the map before running anything, so calls
     * that arrive later are not mixed into this batch.
     */
    private fun flushNativePendingTools() {
        if (!connected.get()) return
        val pending: List<NativeToolHold>
        synchronized(nativePendingTools) {
            if (nativePendingTools.isEmpty()) return
            pending = nativePendingTools.values.toList()
            nativePendingTools.clear()
        }
        // Runs off the socket callback thread, because the tools run synchronously and would
        // otherwise stall event handling.
        nativeToolExecutor.execute {
            for ((index, hold) in pending.withIndex()) {
                // Stops early if the session drops; the held calls were already removed from the
                // map, so the rest of the batch is discarded.
                if (!connected.get()) break
                val out = AliyunBuiltinToolExecutor.execute(
                    hold.name,
                    hold.arguments,
                    conf.enableSearch,
                    appContext,
                    conf.bochaApiKey,
                    conf.bochaBaseUrl,
                )
                // 仅最后一个工具结果请求模型继续回复
                submitToolResult(hold.callId, out, index == pending.size - 1)
            }
        }
    }

    /**
     * True only between the server's session.updated and the next close, failure or disconnect.
     */
    val isSessionReady: Boolean
        get() = sessionReadyEmitted.get()

    fun currentInputMode(): InputMode = conf.inputMode

    fun setAppContext(context: Context?) {
        appContext = context?.applicationContext
    }

    /**
     * Builds a fresh client each time and does not connect; it returns true whatever the config
     * holds.
     */
    fun initialize(config: Config, emitter: Emitter): Boolean {
        conf = config
        this.emitter = emitter

        // Zero disables OkHttp's ping frames and the read timeout, so a quiet stream between turns
        // does not end the socket by timing out.
        client = OkHttpClient.Builder()
            .pingInterval(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()

        Log.d(
            tag,
            "初始化 模型=${config.model} 输入模式=${config.inputMode} 联网搜索=${config.enableSearch} WS=${config.wsBaseUrl}",
        )
        return true
    }

    /**
     * Returns true once the socket has started connecting, not when it is open; readiness arrives
     * later as session_opened.
     */
    fun connect(): Boolean {
        val c = client ?: return false
        // A second connect before onOpen has run still sees false here and opens another socket,
        // which replaces webSocket.
        if (connected.get()) return true
        if (conf.apiKey.isEmpty()) {
            emitError(-1, "apiKey is empty")
            return false
        }

        val url = if (conf.wsBaseUrl.contains("?")) {
            conf.wsBaseUrl
        } else {
            "${conf.wsBaseUrl}?model=${conf.model}"
        }

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${conf.apiKey}")
            .build()

        Log.d(tag, "连接 请求 URL=$url apiKey长度=${conf.apiKey.length}")

        webSocket = c.newWebSocket(
            request,
            object : WebSocketListener() {
                // Resets every per-session flag before session.update goes out, so a reconnect
                // does not inherit audio, transcript or readiness state from the last session.
                override fun onOpen(ws: WebSocket, response: Response) {
                    Log.d(tag, "连接已打开 HTTP状态=${response.code} 协议=${response.protocol}")
                    sessionReadyEmitted.set(false)
                    // Re-points the field at the socket that actually opened, in case another
                    // connect replaced it in the meantime.
                    webSocket = ws
                    connected.set(true)
                    appendLogCount = 0
                    inputAudioBufferDirty.set(false)
                    awaitingUserTranscriptDone = false
                    userTranscriptDoneEmittedForTurn = false
                    // The session is configured only after the socket opens; until the server
                    // confirms with session.updated, appendImageJpeg refuses frames.
                    sendSessionUpdate(ws)
                }

                // Every text frame is parsed as one server event; binary frames are only logged.
                override fun onMessage(ws: WebSocket, text: String) {
                    handleServerJson(text)
                }

                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    Log.d(tag, "收到非预期二进制帧 长度=${bytes.size}")
                }

                // Failure of the handshake or the stream reports both an error and a
                // session_closed event, and the code is -1 when no HTTP response exists.
                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    val code = response?.code ?: -1
                    val err = t.message ?: "WebSocket失败"
                    Log.d(tag, "连接失败 状态码=$code 信息=$err", t)
                    // A failure on a socket that another connect has already replaced is dropped;
                    // if webSocket is null the state is still reset and events are still emitted.
                    if (webSocket != null && webSocket != ws) return
                    connected.set(false)
                    sessionReadyEmitted.set(false)
                    inputAudioBufferDirty.set(false)
                    awaitingUserTranscriptDone = false
                    userTranscriptDoneEmittedForTurn = false
                    // Only the failing socket is cleared, so a newer socket set in the meantime
                    // stays in place.
                    if (webSocket == ws) webSocket = null
                    emitError(code, err)
                    emit(mapOf("type" to "session_closed", "code" to code, "reason" to err))
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    Log.d(tag, "连接关闭 码=$code 原因=$reason")
                    // A socket already replaced by a later connect (e.g. the BLE wakeup reconnect)
                    // closes without touching the new session's state.
                    if (webSocket != null && webSocket != ws) return
                    connected.set(false)
                    sessionReadyEmitted.set(false)
                    inputAudioBufferDirty.set(false)
                    awaitingUserTranscriptDone = false
                    userTranscriptDoneEmittedForTurn = false
                    emit(mapOf("type" to "session_closed", "code" to code, "reason" to reason))
                }
            },
        )

        return true
    }

    /**
     * Resets state right away instead of waiting for onClosed; because webSocket is null by then,
     * the later onClosed still passes its guard and emits session_closed.
     */
    fun disconnect(): Boolean {
        Log.d(tag, "断开连接")
        try {
            // Code 1000 is the WebSocket normal closure; errors from close are ignored so the
            // local reset below still happens.
            webSocket?.close(1000, "client disconnect")
        } catch (_: Exception) {
        }
        webSocket = null
        connected.set(false)
        sessionReadyEmitted.set(false)
        inputAudioBufferDirty.set(false)
        // Unlike response.done, this also lifts the interrupt discard state.
        assistantOutputItemIdGate = null
        awaitingUserTranscriptDone = false
        userTranscriptDoneEmittedForTurn = false
        nativePendingTools.clear()
        return true
    }

    /** pcm16LE base64 append（由外部 PCM 解码写入并在此编码上行）. */
    fun appendPcm16(pcm: ByteArray): Boolean {
        // Sends raw bytes as base64 inside input_audio_buffer.append; it does not check the
        // session-ready flag, only the open socket.
        val ws = webSocket ?: return false
        if (!connected.get()) return false

        return try {
            val b64 = Base64.encodeToString(pcm, Base64.NO_WRAP)
            val json = JSONObject().apply {
                put("type", "input_audio_buffer.append")
                put("event_id", UUID.randomUUID().toString())
                put("audio", b64)
            }
            val jsonText = json.toString()
            ws.send(jsonText)
            // Marks that the server buffer holds audio, which commitAndRespond requires before it
            // will commit.
            inputAudioBufferDirty.set(true)
            appendLogCount += 1
            // Logs the 1st packet and then every 40th (40, 80, 120…) so continuous streaming does
            // not flood the log.
            if (appendLogCount == 1 || appendLogCount % 40 == 0) {
                Log.d(
                    tag,
                    "发 上行音频 第${appendLogCount}包 PCM字节=${pcm.size} base64长度=${b64.length} ${summarizeWsOut(jsonText)}",
                )
            }
            true
        } catch (e: Exception) {
            Log.d(tag, "上行PCM16异常", e)
            false
        }
    }

    /** 清空输入音频缓冲区 */
    fun clearBuffer(): Boolean {
        // Sends even without checking connected; the dirty flag is cleared now, and again when
        // input_audio_buffer.cleared arrives.
        val ws = webSocket ?: return false
        return try {
            val json = JSONObject().apply {
                put("type", "input_audio_buffer.clear")
                put("event_id", UUID.randomUUID().toString())
            }
            val jsonText = json.toString()
            ws.send(jsonText)
            inputAudioBufferDirty.set(false)
            Log.d(tag, "发 清空音频缓冲 ${summarizeWsOut(jsonText)}")
            true
        } catch (e: Exception) {
            Log.d(tag, "清空音频缓冲异常", e)
            false
        }
    }

    /** input_audio_buffer.commit + response.create（触发助手回复） */
    fun commitAndRespond(): Boolean {
        // Returns false without sending when no audio was appended since the last commit or clear,
        // so an empty turn is never committed.
        val ws = webSocket ?: return false
        if (!connected.get()) return false
        if (!inputAudioBufferDirty.get()) return false

        return try {
            // Set before sending, so response.done can detect a missing user transcript for this
            // turn.
            awaitingUserTranscriptDone = true
            userTranscriptDoneEmittedForTurn = false
            // Arms the gate before the reply begins, so only id-less text is accepted until the
            // new assistant item is bound.
            armAssistantGateForNewResponse()

            val commit = JSONObject().apply {
                put("type", "input_audio_buffer.commit")
                put("event_id", UUID.randomUUID().toString())
            }
            val commitText = commit.toString()
            ws.send(commitText)
            Log.d(tag, "发 提交音频缓冲 ${summarizeWsOut(commitText)}")

            val create = JSONObject().apply {
                put("type", "response.create")
                put("event_id", UUID.randomUUID().toString())
                put(
                    "response",
                    JSONObject().apply {
                        // Modalities mirror the session payload: ["text"], plus "audio" when
                        // commitResponseIncludesAudio is on.
                        val mods = JSONArray()
                        mods.put("text")
                        if (conf.commitResponseIncludesAudio) {
                            mods.put("audio")
                        }
                        put("modalities", mods)
                    },
                )
            }
            val createText = create.toString()
            ws.send(createText)
            // Cleared only after both sends succeed; if a send throws, the buffer is still treated
            // as holding audio.
            inputAudioBufferDirty.set(false)
            Log.d(tag, "发 创建模型回复 ${summarizeWsOut(createText)}")

            true
        } catch (e: Exception) {
            Log.d(tag, "提交并请求回复异常", e)
            false
        }
    }

    /**
     * 非语音文本输入。
     * - [createResponse]=true：立即 `conversation.item.create` + `response.create`（默认）。
     * - false：只向会话追加用户条目，不触发 `response.create`。
     */
    fun sendText(text: String, createResponse: Boolean = true): Boolean {
        // Whitespace-only input returns false and sends nothing; the text is trimmed before it is
        // placed in the item.
        val ws = webSocket ?: return false
        if (!connected.get()) return false
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false

        return try {
            // Arms the gate only when a reply is requested, leaving the current reply's gate
            // untouched for a plain append.
            if (createResponse) {
                armAssistantGateForNewResponse()
            }

            val item = JSONObject().apply {
                put("type", "message")
                put("role", "user")
                put(
                    "content",
                    JSONArray().apply {
                        put(
                            JSONObject().apply {
                                put("type", "input_text")
                                put("text", trimmed)
                            },
                        )
                    },
                )
            }

            val createItem = JSONObject().apply {
                put("type", "conversation.item.create")
                put("event_id", UUID.randomUUID().toString())
                put("item", item)
            }
            val createItemText = createItem.toString()
            ws.send(createItemText)
            Log.d(tag, "发 文本输入 len=${trimmed.length} createResponse=$createResponse ${summarizeWsOut(createItemText)}")

            if (createResponse) {
                val respond = JSONObject().apply {
                    put("type", "response.create")
                    put("event_id", UUID.randomUUID().toString())
                    put(
                        "response",
                        JSONObject().apply {
                            val mods = JSONArray()
                            mods.put("text")
                            if (conf.commitResponseIncludesAudio) {
                                mods.put("audio")
                            }
                            put("modalities", mods)
                        },
                    )
                }
                val respondText = respond.toString()
                ws.send(respondText)
                Log.d(tag, "发 文本后续回复 ${summarizeWsOut(respondText)}")
            }

            true
        } catch (e: Exception) {
            Log.d(tag, "发送文本异常", e)
            false
        }
    }

    /** 视频/静态帧：向 `input_image_buffer` 追加一帧 JPEG。 */
    fun appendImageJpeg(jpeg: ByteArray): Boolean {
        // Unlike audio, frames are refused until the session is ready and refused when empty.
        val ws = webSocket ?: return false
        if (!connected.get() || !sessionReadyEmitted.get()) return false
        if (jpeg.isEmpty()) return false
        return try {
            val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            val json = JSONObject().apply {
                put("type", "input_image_buffer.append")
                put("event_id", UUID.randomUUID().toString())
                put("image", b64)
            }
            val text = json.toString()
            ws.send(text)
            Log.d(tag, "发 图像帧 bytes=${jpeg.size} b64=${b64.length}")
            true
        } catch (e: Exception) {
            Log.d(tag, "追加图像异常", e)
            false
        }
    }

    /** 中断当前回复并清空输入缓冲（打断） */
    fun interrupt(): Boolean {
        // Does not check connected; it only needs a socket reference to send the clear and cancel.
        val ws = webSocket ?: return false
        return try {
            // 先关门，丢弃后续输出，待新的助手输出条目绑定后再放开对应 item 的流式。
            assistantOutputItemIdGate = ASSISTANT_GATE_DISCARD_INTERRUPT

            val clear = JSONObject().apply {
                put("type", "input_audio_buffer.clear")
                put("event_id", UUID.randomUUID().toString())
            }
            val clearText = clear.toString()
            ws.send(clearText)
            // Cleared locally without waiting for input_audio_buffer.cleared.
            inputAudioBufferDirty.set(false)
            Log.d(tag, "发 打断-清空缓冲 ${summarizeWsOut(clearText)}")

            // Cancel follows the clear; the gate closed above discards any text still arriving
            // from the cancelled reply.
            val respDone = JSONObject().apply {
                put("type", "response.cancel")
                put("event_id", UUID.randomUUID().toString())
            }
            val respText = respDone.toString()
            ws.send(respText)
            Log.d(tag, "发 打断-取消回复 ${summarizeWsOut(respText)}")
            true
        } catch (e: Exception) {
            Log.d(tag, "打断异常", e)
            false
        }
    }

    /**
     * The new value is stored even with no socket, so it reaches the server in the session.update
     * sent on the next open; the false return only means nothing was sent now.
     */
    fun setEnableSearch(enabled: Boolean): Boolean {
        conf = conf.copy(enableSearch = enabled)
        val ws = webSocket ?: return false
        if (!connected.get()) return false
        return try {
            val update = createSessionUpdateJson()
            ws.send(update)
            Log.d(tag, "发 设置联网搜索 ${summarizeWsOut(update)}")
            true
        } catch (e: Exception) {
            Log.d(tag, "设置联网搜索异常", e)
            false
        }
    }

    /**
     * 运行时切换 response.modalities 是否带 audio，并发送 session.update；失败时恢复原值。
     */
    fun setCommitResponseIncludesAudio(include: Boolean): Boolean {
        // An unchanged value succeeds without sending; otherwise the change is made only while
        // connected, so a disconnected call leaves conf as it was.
        if (conf.commitResponseIncludesAudio == include) return true
        val ws = webSocket ?: return false
        if (!connected.get()) return false
        val prev = conf.commitResponseIncludesAudio
        conf = conf.copy(commitResponseIncludesAudio = include)
        return try {
            val update = createSessionUpdateJson()
            ws.send(update)
            Log.d(tag, "发 输出模态切换 includeAudio=$include ${summarizeWsOut(update)}")
            true
        } catch (e: Exception) {
            Log.d(tag, "设置输出模态异常", e)
            // Restores the old value if the send throws, so conf still matches what the server
            // last received.
            conf = conf.copy(commitResponseIncludesAudio = prev)
            false
        }
    }

    /** 热更新助手可用的 function tools＋选用策略（会触发服务端 `session.update`）；空白参数视为未设置。 */
    fun setTools(toolsJson: String?, toolChoiceJson: String? = null): Boolean {
        // Blank strings become null, which leaves tools or tool_choice out of the payload
        // entirely.
        val newTools = toolsJson?.takeIf { it.isNotBlank() }
        val newChoice = toolChoiceJson?.takeIf { it.isNotBlank() }
        val ws = webSocket ?: return false
        if (!connected.get()) return false
        // Kept so conf can be rolled back when sending the update throws.
        val (prevTools, prevChoice) = conf.toolsJson to conf.toolChoiceJson
        conf = conf.copy(toolsJson = newTools, toolChoiceJson = newChoice)
        return try {
            val update = createSessionUpdateJson()
            ws.send(update)
            Log.d(tag, "发 function-calling 工具配置 ${summarizeWsOut(update)}")
            true
        } catch (e: Exception) {
            Log.d(tag, "设置 function-calling 工具异常", e)
            conf = conf.copy(toolsJson = prevTools, toolChoiceJson = prevChoice)
            false
        }
    }

    /**
     * 将客户端执行结果回写到对话，并按需请求模型继续输出。
     */
    fun submitToolResult(toolCallId: String, output: String, createResponse: Boolean = true): Boolean {
        // Writes a function_call_output item tied to the given call id; a blank id is rejected
        // before anything is sent.
        val ws = webSocket ?: return false
        if (!connected.get()) return false
        if (toolCallId.isBlank()) return false

        return try {
            val createItem = JSONObject().apply {
                put("type", "conversation.item.create")
                put("event_id", UUID.randomUUID().toString())
                put(
                    "item",
                    JSONObject().apply {
                        put("type", "function_call_output")
                        put("call_id", toolCallId)
                        put("output", output)
                    },
                )
            }
            val s1 = createItem.toString()
            ws.send(s1)
            Log.d(tag, "发 工具结果回灌 callId=$toolCallId ${summarizeWsOut(s1)}")

            // flushNativePendingTools passes false for all but the last tool, so a batch of
            // several results triggers one reply.
            if (createResponse) {
                val respond = JSONObject().apply {
                    put("type", "response.create")
                    put("event_id", UUID.randomUUID().toString())
                    put(
                        "response",
                        JSONObject().apply {
                            val mods = JSONArray()
                            mods.put("text")
                            if (conf.commitResponseIncludesAudio) {
                                mods.put("audio")
                            }
                            put("modalities", mods)
                        },
                    )
                }
                val s2 = respond.toString()
                // The gate is armed after sending here, whereas commitAndRespond and sendText arm
                // it before their response.create.
                ws.send(s2)
                // 发送 response.create 后重置助手输出闸门。
                armAssistantGateForNewResponse()
                Log.d(tag, "发 工具结果后续总结 ${summarizeWsOut(s2)}")
            }
            true
        } catch (e: Exception) {
            Log.d(tag, "提交工具结果异常", e)
            false
        }
    }

    /**
     * After this the helper needs initialize again before connect, because client is null.
     */
    fun dispose() {
        Log.d(tag, "释放资源 dispose")
        nativePendingTools.clear()
        disconnect()
        webSocket = null
        client = null
        emitter = null
    }

    /**
     * Builds the session object shared by the open-time update and every runtime setter, so each
     * update restates the full config rather than a diff.
     */
    private fun buildSessionPayload(): JSONObject {
        // toolsLen is 0 when toolsJson is null or fails to parse; both values feed only the log
        // line.
        val toolsLen = conf.toolsJson?.let { parseToolsJsonArray(it)?.length() } ?: 0
        val toolChoicePreview = conf.toolChoiceJson?.take(80) ?: ""
        Log.d(
            tag,
            "构建 session 参数 modalities=${if (conf.commitResponseIncludesAudio) "[text,audio]" else "[text]"} " +
                "input_audio_format=${conf.inputAudioFormat} " +
                "output_audio_format=${if (conf.commitResponseIncludesAudio) conf.outputAudioFormat else "<disabled>"} " +
                "transcription_model=${conf.transcriptionModel} " +
                "turn_detection=${
                    if (conf.inputMode == InputMode.VAD) {
                        "server_vad(th=${conf.vadThreshold},sil=${conf.vadSilenceDurationMs})"
                    } else {
                        "null(manual)"
                    }
                } " +
                "enable_search=${conf.enableSearch} tools_count=$toolsLen tool_choice=${
                    if (toolChoicePreview.isEmpty()) "<none>" else toolChoicePreview
                } " +
                "instructions_len=${conf.instructions.length}",
        )
        return JSONObject().apply {
            val mods = JSONArray()
            mods.put("text")
            if (conf.commitResponseIncludesAudio) {
                mods.put("audio")
            }
            put("modalities", mods)
            put("input_audio_format", conf.inputAudioFormat)
            put(
                "input_audio_transcription",
                JSONObject()
                    .put("model", conf.transcriptionModel)
                    .apply {
                        // Language and corpus are added only when they are non-empty after
                        // trimming; corpus is wrapped as an object with a "text" field.
                        conf.transcriptionLanguage?.trim()?.takeIf { it.isNotEmpty() }?.let { put("language", it) }
                        conf.transcriptionCorpus?.trim()?.takeIf { it.isNotEmpty() }?.let {
                            put(
                                "corpus",
                                JSONObject().put("text", it),
                            )
                        }
                    },
            )

            put("instructions", conf.instructions)
            // Voice and output format are sent only when audio output is on, matching the
            // modalities array above.
            if (conf.commitResponseIncludesAudio) {
                put("voice", conf.voice)
                put("output_audio_format", conf.outputAudioFormat)
            }

            if (conf.inputMode == InputMode.VAD) {
                put(
                    "turn_detection",
                    JSONObject().apply {
                        put("type", "server_vad")
                        put("threshold", conf.vadThreshold)
                        put("silence_duration_ms", conf.vadSilenceDurationMs)
                    },
                )
            } else {
                // JSON.NULL writes an explicit null, so the server is told there is no turn
                // detection rather than keeping an earlier setting.
                put("turn_detection", JSONObject.NULL)
            }

            put("enable_search", conf.enableSearch)
            if (conf.enableSearch) {
                // Search options are added only when search is on.
                put("search_options", JSONObject().apply { put("enable_source", true) })
            }

            // An unparseable tools string is logged and omitted instead of failing the whole
            // update.
            conf.toolsJson?.let { raw ->
                parseToolsJsonArray(raw)?.let { put("tools", it) }
                    ?: Log.d(tag, "toolsJson 非法，忽略：${raw.take(120)}")
            }
            conf.toolChoiceJson?.let { raw ->
                put("tool_choice", parseToolChoice(raw))
            }
        }
    }

    /**
     * Returns null for any text that is not a JSON array, including a JSON object.
     */
    private fun parseToolsJsonArray(raw: String): JSONArray? = try {
        JSONArray(raw)
    } catch (_: Exception) {
        null
    }

    /**
     * Example: " Required " becomes "required"; '{"type":"function"}' becomes a JSONObject; any
     * other text, such as "foo", is sent as the trimmed string.
     */
    private fun parseToolChoice(raw: String): Any {
        val t = raw.trim()
        if (t.equals("auto", ignoreCase = true) || t.equals("required", ignoreCase = true) ||
            t.equals("none", ignoreCase = true)
        ) return t.lowercase()
        return try {
            JSONObject(t)
        } catch (_: Exception) {
            t
        }
    }

    /**
     * Wraps the session payload in a session.update event with a fresh event_id.
     */
    private fun createSessionUpdateJson(): String = JSONObject().apply {
        put("type", "session.update")
        put("event_id", UUID.randomUUID().toString())
        put("session", buildSessionPayload())
    }.toString()

    /**
     * Errors are only logged; a failed send leaves the session unconfigured and session_opened
     * never arrives.
     */
    private fun sendSessionUpdate(ws: WebSocket) {
        try {
            val payloadStr = createSessionUpdateJson()
            ws.send(payloadStr)
            Log.d(tag, "发 会话更新 输入模式=${conf.inputMode} 输出含音频=${conf.commitResponseIncludesAudio} ${summarizeWsOut(payloadStr)}")
        } catch (e: Exception) {
            Log.d(tag, "发送会话更新异常", e)
        }
    }

    /** 打印上行 JSON（省略上行 `audio` 大字段，写明原始 base64 长度）。 */
    private fun summarizeWsOut(jsonStr: String): String {
        // Example: a scrubbed JSON of 1,200 characters logs its first 900 plus a note of the full
        // length; text that is not JSON logs its first 400 characters.
        return try {
            val o = JSONObject(jsonStr)
            scrubJsonForLog(o)
            val flat = o.toString()
            if (flat.length > 900) flat.take(900) + "…(共${flat.length}字符)" else flat
        } catch (_: Exception) {
            jsonStr.take(400)
        }
    }

    /**
     * Edits the parsed copy only; the string that was actually sent is unchanged.
     */
    private fun scrubJsonForLog(obj: JSONObject) {
        if (obj.optString("type", "") == "input_audio_buffer.append" && obj.has("audio")) {
            val audioB64 = obj.optString("audio", "")
            // Replaces the audio payload with its length, so logs show packet size without the
            // data.
            obj.put("audio", "<已省略base64 长度=${audioB64.length}>")
        }
        if (obj.has("session")) {
            val sessionObj = obj.optJSONObject("session") ?: return
            if (sessionObj.has("instructions")) {
                val instructions = sessionObj.optString("instructions", "")
                val sub = instructions.take(80)
                // Example: 200-character instructions become "<长度=200>" followed by the first 80
                // characters and "…".
                sessionObj.put("instructions", "<长度=${instructions.length}> $sub${if (instructions.length > 80) "…" else ""}")
            }
        }
    }

    /** 日志用：服务端事件摘要。 */
    private fun summarizeInboundForLog(raw: String): String {
        // Used only for logging inbound events; audio deltas show only their base64 length.
        return try {
            val msg = JSONObject(raw)
            val type = msg.optString("type", "?")
            when (type) {
                "response.audio.delta" -> {
                    "| 类型=$type base64长度=${msg.optString("delta", "").length}"
                }
                "error" -> "| 类型=错误 ${msg.optJSONObject("error")}"
                "response.text.delta", "response.audio_transcript.delta" -> {
                    val d = msg.optString("delta", "")
                    "| 类型=$type 增量长度=${d.length} 预览=${d.take(60)}"
                }
                "response.text.done" -> {
                    val t = msg.optString("text", "")
                    "| 类型=$type 文本长度=${t.length} 预览=${t.take(80)}"
                }
                else -> {
                    val keys = msg.keys().asSequence().joinToString()
                    "| 类型=$type 字段=${keys}"
                }
            }
        } catch (_: Exception) {
            "| 解析失败 原文=${raw.take(120)}"
        }
    }

    /**
     * Swallows exceptions thrown by the emitter, so a failing listener cannot break event parsing
     * or the socket callbacks.
     */
    private fun emit(payload: Map<String, Any?>) {
        try {
            emitter?.emit(payload)
        } catch (e: Exception) {
            Log.d(tag, "回调Flutter异常", e)
        }
    }

    /**
     * Error events carry an int code and a message; server-side string codes are turned into ints
     * by the caller.
     */
    private fun emitError(code: Int, message: String) {
        emit(
            mapOf(
                "type" to "error",
                "code" to code,
                "message" to message,
            ),
        )
    }

    /** 按服务端事件类型分发：更新内部状态并向 Flutter 转发。 */
    private fun handleServerJson(raw: String) {
        // Any parse or handling exception is caught at the bottom and logged, so one bad frame
        // does not stop later ones.
        try {
            val obj = JSONObject(raw)
            when (val type = obj.optString("type")) {
                "session.created" -> {
                    Log.d(tag, "收 $type ${summarizeInboundForLog(raw)}")
                }
                "session.updated" -> {
                    Log.d(tag, "收 $type ${summarizeInboundForLog(raw)}")
                    // compareAndSet ensures that later session.updated replies, such as those
                    // caused by setters, do not emit session_opened again.
                    if (sessionReadyEmitted.compareAndSet(false, true)) {
                        emit(mapOf("type" to "session_opened"))
                    }
                }
                "input_audio_buffer.committed" -> {
                    // In VAD mode the server commits on its own, so the turn flags are also set
                    // here and not only in commitAndRespond.
                    inputAudioBufferDirty.set(false)
                    awaitingUserTranscriptDone = true
                    userTranscriptDoneEmittedForTurn = false
                    Log.d(tag, "收 上行音频缓冲已提交 ${summarizeInboundForLog(raw)}")
                }
                "input_audio_buffer.cleared" -> {
                    inputAudioBufferDirty.set(false)
                    Log.d(tag, "收 上行音频缓冲已清空")
                }
                "conversation.item.created" -> {
                    val item = obj.optJSONObject("item")
                    Log.d(tag, "收 对话条目已创建 ID=${item?.optString("id")} 角色=${item?.optString("role")} 类型=${item?.optString("type")}")
                }
                "response.created" -> {
                    // A new response drops tool calls still held from the last one and resets
                    // de-duplication.
                    nativePendingTools.clear()
                    armAssistantGateForNewResponse()
                    emittedToolCallIds.clear()
                    val response = obj.optJSONObject("response")
                    val rid = response?.optString("id", "").orEmpty()
                    Log.d(tag, "收 回复已创建 回复ID=${rid}")
                    emit(mapOf("type" to "response_created", "responseId" to rid))
                }
                "response.output_item.added" -> {
                    val item = obj.optJSONObject("item")
                    val role = item?.optString("role", "").orEmpty()
                    val itemType = item?.optString("type", "").orEmpty()
                    val itemId = item?.optString("id", "").orEmpty()
                    // Only an assistant message item with a real id binds the gate; this is the
                    // sole place that lifts the interrupt discard state.
                    if (role == "assistant" && itemType == "message" && itemId.isNotEmpty()) {
                        assistantOutputItemIdGate = itemId
                        Log.d(tag, "收 助手输出绑定条目ID=$itemId")
                    }
                    Log.d(
                        tag,
                        "收 输出项已添加 回复ID=${obj.optString("response_id")} 条目ID=${item?.optString("id")} 角色=${item?.optString("role")} 条目类型=${item?.optString("type")}",
                    )
                }
                "response.content_part.added" -> {
                    val part = obj.optJSONObject("part")
                    Log.d(
                        tag,
                        "收 内容片段已添加 片段类型=${part?.optString("type")} 条目ID=${obj.optString("item_id")}",
                    )
                }
                "conversation.item.input_audio_transcription.text" -> {
                    val delta = obj.optString("text", "")
                    Log.d(tag, "收 用户转写增量 长度=${delta.length} 预览=${delta.take(80)}")
                    if (delta.isNotEmpty()) {
                        emit(mapOf("type" to "user_transcript_delta", "text" to delta))
                    }
                }
                "conversation.item.input_audio_transcription.completed" -> {
                    // Prefers the top-level transcript, and otherwise takes the first input_audio
                    // part in the item's content.
                    var transcript = obj.optString("transcript", "")
                    if (transcript.isEmpty()) {
                        // 顶层无转写时，取条目内容中第一个 input_audio 的转写
                        val content = obj.optJSONObject("item")?.optJSONArray("content")
                        if (content != null && content.length() > 0) {
                            for (i in 0 until content.length()) {
                                val c = content.optJSONObject(i)
                                if (c?.optString("type") == "input_audio") {
                                    transcript = c.optString("transcript", "")
                                    break
                                }
                            }
                        }
                    }
                    val head = transcript.take(100)
                    Log.d(
                        tag,
                        "收 用户转写完成 长度=${transcript.length} 预览=${head.ifEmpty { "<空>" }}",
                    )
                    // Marks the turn's transcript as delivered, so response.done does not send an
                    // empty one.
                    awaitingUserTranscriptDone = false
                    userTranscriptDoneEmittedForTurn = true
                    emit(mapOf("type" to "user_transcript_done", "text" to transcript))
                }
                "response.audio.delta" -> {
                    // Audio deltas are not gated by item id and are forwarded as base64 strings
                    // when non-empty.
                    val d = obj.optString("delta", "")
                    if (d.isNotEmpty()) {
                        emit(mapOf("type" to "assistant_audio_delta", "delta" to d))
                    }
                }
                "response.audio_transcript.delta" -> {
                    val itemId = obj.optString("item_id", "")
                    // Audio transcripts feed the same assistant_text_delta event as text deltas,
                    // so both pass the same gate.
                    if (!assistantTextStreamAllowedForItem(itemId)) {
                        Log.d(tag, "跳过 音频转写增量 非本轮输出条目 item=$itemId gate=$assistantOutputItemIdGate")
                        return
                    }
                    val delta = obj.optString("delta", "")
                    if (delta.isNotEmpty()) {
                        Log.d(tag, "收 音频转写增量 长度=${delta.length} ${delta.take(40)}")
                        emit(mapOf("type" to "assistant_text_delta", "delta" to delta))
                    }
                }
                "response.audio_transcript.done" -> {
                    val itemId = obj.optString("item_id", "")
                    if (!assistantTextStreamAllowedForItem(itemId)) {
                        Log.d(tag, "跳过 音频转写完成 非本轮输出条目 item=$itemId gate=$assistantOutputItemIdGate")
                        return
                    }
                    val t = obj.optString("transcript", "")
                    if (t.isNotEmpty()) {
                        Log.d(tag, "收 音频转写完成 长度=${t.length} 预览=${t.take(100)}")
                        emit(mapOf("type" to "assistant_text_done", "text" to t))
                    }
                }
                "response.audio.done" -> {
                    Log.d(tag, "收 助手音频块结束")
                    emit(mapOf("type" to "assistant_audio_done"))
                }
                "response.text.delta" -> {
                    val itemId = obj.optString("item_id", "")
                    if (!assistantTextStreamAllowedForItem(itemId)) {
                        Log.d(tag, "跳过 助手文本增量 非本轮输出条目 item=$itemId gate=$assistantOutputItemIdGate")
                        return
                    }
                    // 含音频模态时 UI 只用 audio_transcript，文本增量不转发。
                    if (!forwardResponseTextToAssistantTextUi()) {
                        // With audio on, the transcript already fills the assistant text, so text
                        // deltas are dropped to avoid showing the words twice.
                        val delta = obj.optString("delta", "")
                        if (delta.isNotEmpty()) {
                            Log.d(tag, "跳过 助手文本增量 音频模态下 UI 仅用 audio_transcript 长度=${delta.length}")
                        }
                        return
                    }
                    // Reached only in text-only mode, where the text stream is the sole source of
                    // assistant text.
                    val timeline = obj.optString("delta", "")
                    if (timeline.isNotEmpty()) {
                        Log.d(tag, "收 助手文本增量 长度=${timeline.length} ${timeline.take(40)}")
                        emit(mapOf("type" to "assistant_text_delta", "delta" to timeline))
                    }
                }
                "response.text.done" -> {
                    val itemId = obj.optString("item_id", "")
                    if (!assistantTextStreamAllowedForItem(itemId)) {
                        Log.d(tag, "跳过 助手文本完成 非本轮输出条目 item=$itemId gate=$assistantOutputItemIdGate")
                        return
                    }
                    // Same rule as the delta case: with audio on, only audio_transcript.done
                    // produces assistant_text_done.
                    if (!forwardResponseTextToAssistantTextUi()) {
                        val timeline = obj.optString("text", "")
                        if (timeline.isNotEmpty()) {
                            Log.d(tag, "跳过 助手文本完成 音频模态下 UI 仅用 audio_transcript 长度=${timeline.length}")
                        }
                        return
                    }
                    val timeline = obj.optString("text", "")
                    if (timeline.isNotEmpty()) {
                        Log.d(tag, "收 助手文本完成 长度=${timeline.length} 预览=${timeline.take(120)}")
                        emit(mapOf("type" to "assistant_text_done", "text" to timeline))
                    }
                }
                "response.function_call_arguments.delta" -> {
                    // Argument fragments are forwarded as they stream, for every tool name;
                    // executing the call waits for the complete arguments.
                    val argsDelta = obj.optString("delta", "")
                    if (argsDelta.isNotEmpty()) {
                        emit(
                            mapOf(
                                "type" to "tool_call_arguments_delta",
                                "responseId" to obj.optString("response_id", ""),
                                "itemId" to obj.optString("item_id", ""),
                                "callId" to obj.optString("call_id", ""),
                                "name" to obj.optString("name", ""),
                                "delta" to argsDelta,
                            )
                        )
                    }
                }
                "response.function_call_arguments.done" -> {
                    // Complete arguments go through emitToolCall, which routes the call and drops
                    // repeats.
                    emitToolCall(
                        responseId = obj.optString("response_id", ""),
                        itemId = obj.optString("item_id", ""),
                        callId = obj.optString("call_id", ""),
                        name = obj.optString("name", ""),
                        arguments = obj.optString("arguments", ""),
                    )
                }
                "response.output_item.done" -> {
                    val item = obj.optJSONObject("item")
                    // A function_call item may also be reported here; the call-id set keeps it
                    // from being handled twice.
                    if (item != null && item.optString("type", "") == "function_call") {
                        emitToolCall(
                            responseId = obj.optString("response_id", ""),
                            itemId = item.optString("id", ""),
                            callId = item.optString("call_id", ""),
                            name = item.optString("name", ""),
                            arguments = item.optString("arguments", ""),
                        )
                    }
                    Log.d(tag, "收 输出项已完成 回复ID=${obj.optString("response_id")} 输出序号=${obj.optInt("output_index")}")
                }
                "response.content_part.done" -> {
                    Log.d(
                        tag,
                        "收 内容片段已完成 条目ID=${obj.optString("item_id")} 内容序号=${obj.optInt("content_index")}",
                    )
                }
                "response.done" -> {
                    // 本轮未收到用户转写完成且回复未被取消时，补发空的用户转写完成事件
                    if (awaitingUserTranscriptDone && !userTranscriptDoneEmittedForTurn) {
                        // Example: a committed turn whose transcript never came and whose status
                        // is "completed" gets user_transcript_done with text ""; a "cancelled"
                        // status gets nothing.
                        val status = obj.optJSONObject("response")?.optString("status", "").orEmpty()
                        if (status != "cancelled") {
                            Log.d(tag, "收 回复结束前补发空用户转写")
                            emit(mapOf("type" to "user_transcript_done", "text" to ""))
                            userTranscriptDoneEmittedForTurn = true
                        }
                    }
                    // Cleared for every response, so the next turn starts without a pending
                    // transcript.
                    awaitingUserTranscriptDone = false
                    // Drops the binding so the next response starts open, except after an
                    // interrupt, where discarding continues until a new item binds.
                    if (assistantOutputItemIdGate != ASSISTANT_GATE_DISCARD_INTERRUPT) {
                        assistantOutputItemIdGate = null
                    }
                    logResponseDoneInbound(obj)
                    val response = obj.optJSONObject("response")
                    val rid = response?.optString("id", "").orEmpty()
                    emit(
                        mapOf(
                            "type" to "response_done",
                            "responseId" to rid,
                            "status" to (response?.optString("status", "").orEmpty()),
                        ),
                    )
                    // Held native tools run only after the response that requested them is done,
                    // and their results trigger the follow-up reply.
                    flushNativePendingTools()
                    // Cleared after the flush snapshot has been taken, so de-duplication does not
                    // reach into the next response.
                    emittedToolCallIds.clear()
                }
                "input_audio_buffer.speech_started" -> {
                    Log.d(tag, "收 检测到用户开始说话")
                    emit(mapOf("type" to "speech_started"))
                }
                "input_audio_buffer.speech_stopped" -> {
                    Log.d(tag, "收 检测到用户停止说话")
                    emit(mapOf("type" to "speech_stopped"))
                }
                "error" -> {
                    // A missing error object falls back to a generic message.
                    val err = obj.optJSONObject("error")
                    val msg = err?.optString("message") ?: "未知错误"
                    val code = err?.optString("code").orEmpty()
                    Log.d(tag, "收 服务端错误 码=$code 信息=$msg")
                    // The server's string code is hashed into the int slot, and the text is sent
                    // as "code: message".
                    emitError(code.hashCode(), "$code: $msg")
                }
                else -> {
                    Log.d(tag, "收 未识别事件类型 ${summarizeInboundForLog(raw)}")
                }
            }
        } catch (e: Exception) {
            Log.d(tag, "解析服务端JSON异常: $e 原文=${raw.take(200)}")
        }
    }

    /**
     * Logging only: status, total tokens (-1 when absent), search usage and a preview of the first
     * output.
     */
    private fun logResponseDoneInbound(obj: JSONObject) {
        val response = obj.optJSONObject("response") ?: run {
            Log.d(tag, "收 回复结束 但缺少 response 对象")
            return
        }
        val status = response.optString("status", "")
        val usage = response.optJSONObject("usage")
        val totalToken = usage?.optInt("total_tokens", -1) ?: -1
        val plugins = usage?.optJSONObject("plugins")
        val search = plugins?.optJSONObject("search")
        val searchSummary =
            if (search != null) {
                "联网搜索次数=${search.optInt("count", 0)} 策略=${search.optString("strategy", "")}"
            } else {
                "无联网搜索计量"
            }
        Log.d(tag, "收 整轮回复结束 状态=$status 总token=$totalToken $searchSummary")
        val outputArr = response.optJSONArray("output")
        if (outputArr != null && outputArr.length() > 0) {
            val firstItem = outputArr.optJSONObject(0)
            val contentArr = firstItem?.optJSONArray("content")
            if (contentArr != null && contentArr.length() > 0) {
                val c0 = contentArr.optJSONObject(0)
                val tx = c0?.optString("transcript", "") ?: ""
                val tt = c0?.optString("text", "") ?: ""
                // The preview prefers the first content part's transcript and falls back to its
                // text.
                val show = if (tx.isNotEmpty()) tx else tt
                val head = show.take(100)
                Log.d(
                    tag,
                    "收 回复结束 首条输出预览=$head${if (head.length >= 100) "…" else ""}",
                )
            }
        }
        // Dumps up to 500 characters of usage when it has no search entry, to show what was
        // billed.
        if (search == null && usage != null) {
            Log.d(tag, "收 回复结束 用量详情无搜索插件=${usage.toString().take(500)}")
        }
    }

    /**
     * Every tool call goes through this method, which drops repeats and then either forwards the
     * call or holds it.
     */
    private fun emitToolCall(
        responseId: String,
        itemId: String,
        callId: String,
        name: String,
        arguments: String,
    ) {
        val id = callId.trim()
        // Set.add returns false for a repeat, which stops the call here; an empty id is never
        // de-duplicated.
        if (id.isNotEmpty() && !emittedToolCallIds.add(id)) {
            return
        }
        Log.d(tag, "收 工具调用 name=$name callId=$id 参数长度=${arguments.length}")

        // Deferred tools go out at once with ids, name and raw argument string, and the host is
        // expected to answer through submitToolResult.
        if (shouldDeferToolToFlutter(name)) {
            emit(
                mapOf(
                    "type" to "tool_call",
                    "responseId" to responseId,
                    "itemId" to itemId,
                    "callId" to id,
                    "name" to name,
                    "arguments" to arguments,
                )
            )
        } else {
            // Held calls wait for response.done; a later call with the same trimmed id overwrites
            // the earlier entry.
            nativePendingTools[id] = NativeToolHold(responseId, itemId, id, name, arguments)
        }
    }
}
