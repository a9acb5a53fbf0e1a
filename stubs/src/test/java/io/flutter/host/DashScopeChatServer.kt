// Stand-in for DashScope's compatible-mode chat-completions HTTP endpoint
// (POST <base>/compatible-mode/v1/chat/completions) as qwen-mt text translation uses it: the reply's
// content is the user's text marked with translation_options.target_lang. A key that does not look like
// a DashScope key ("sk-...") gets 401, a request without target_lang gets 400, each with an error body.
package io.flutter.host

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

object DashScopeChatServer {
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                fun error(code: Int, type: String, message: String) = MockResponse().setResponseCode(code)
                    .setBody(JSONObject().put("error", JSONObject().put("code", type).put("message", message)).toString())
                if (request.path != "/compatible-mode/v1/chat/completions") return error(404, "not_found", "no route ${request.path}")
                if (request.getHeader("Authorization")?.startsWith("Bearer sk-") != true) {
                    return error(401, "invalid_api_key", "Incorrect API key provided.")
                }
                val body = JSONObject(request.body.readUtf8())
                val target = body.optJSONObject("translation_options")?.optString("target_lang").orEmpty()
                if (target.isEmpty()) return error(400, "invalid_parameter_error", "translation_options.target_lang is required")
                val messages = body.getJSONArray("messages")
                val text = messages.getJSONObject(messages.length() - 1).optString("content")
                val message = JSONObject().put("role", "assistant").put("content", "[$target] $text")
                return MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject()
                    .put("id", "chatcmpl-1").put("object", "chat.completion").put("model", body.optString("model"))
                    .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")))
                    .toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/compatible-mode/v1"
    }
}
