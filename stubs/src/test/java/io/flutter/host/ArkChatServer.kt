// Stand-in for the Ark chat-completions endpoint (POST /api/v3/chat/completions, OpenAI-style JSON).
// It answers from the conversation it gets: a user message about audio files, with the
// count_audio_files tool offered, gets a call of that tool; a tool result gets a sentence with the
// count it carries; any other message is answered by repeating it. Other paths answer 404 with an
// error body; the Authorization header is only checked for presence.
package io.flutter.host

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

object ArkChatServer {
    const val PATH = "/api/v3/chat/completions"

    /** Starts the server and answers with its base URL; the client posts to base + [PATH]. */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method != "POST" || request.path != PATH -> apiError(404, "InvalidEndpoint.NotFound", "no such endpoint ${request.path}")
                request.getHeader("Authorization") == null -> apiError(401, "AuthenticationError", "missing Authorization")
                else -> answer(JSONObject(request.body.readUtf8()))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    private fun answer(body: JSONObject): MockResponse {
        val messages = body.getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        val tools = body.optJSONArray("tools") ?: JSONArray()
        val offersCount = (0 until tools.length()).any { tools.getJSONObject(it).getJSONObject("function").getString("name") == "count_audio_files" }
        val message = JSONObject().put("role", "assistant")
        when {
            last.getString("role") == "tool" -> message.put("content", "There are ${last.getString("content")} audio files on the device.")
            offersCount && last.getString("content").contains("audio", ignoreCase = true) -> message.put("content", "").put("tool_calls", JSONArray().put(
                JSONObject().put("id", "call_${messages.length()}").put("type", "function")
                    .put("function", JSONObject().put("name", "count_audio_files").put("arguments", "{}"))))
            else -> message.put("content", "You said: ${last.getString("content")}")
        }
        val choice = JSONObject().put("index", 0).put("message", message)
            .put("finish_reason", if (message.has("tool_calls")) "tool_calls" else "stop")
        return json(200, JSONObject().put("id", "chatcmpl-${System.nanoTime()}").put("object", "chat.completion")
            .put("model", body.optString("model")).put("choices", JSONArray().put(choice)))
    }

    private fun apiError(code: Int, type: String, message: String) =
        json(code, JSONObject().put("error", JSONObject().put("code", type).put("message", message)))

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
