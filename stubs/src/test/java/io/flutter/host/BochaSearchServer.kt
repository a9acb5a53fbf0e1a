// Stand-in for the Bocha web search HTTP API (POST <base>/v1/web-search): answers the query with
// min(count, 2) web pages that name it, in the response shape the app's client parses. A key that does
// not look like a Bocha key ("sk-...") gets HTTP 401.
package io.flutter.host

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

object BochaSearchServer {
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/v1/web-search") return MockResponse().setResponseCode(404)
                if (request.getHeader("Authorization")?.startsWith("Bearer sk-") != true) {
                    return MockResponse().setResponseCode(401).setBody("""{"code":401,"msg":"Invalid API KEY"}""")
                }
                val body = JSONObject(request.body.readUtf8())
                val query = body.optString("query")
                val pages = JSONArray()
                for (n in 1..minOf(body.optInt("count", 10), 2)) {
                    pages.put(JSONObject().put("name", "$query — result $n").put("url", "https://search.example/$n")
                        .put("siteName", "search.example").put("snippet", "Snippet $n about $query")
                        .put("summary", if (body.optBoolean("summary")) "Summary $n about $query" else "")
                        .put("datePublished", "2025-01-0${n}T08:00:00+08:00"))
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject().put("code", 200)
                    .put("log_id", "log-1").put("msg", JSONObject.NULL)
                    .put("data", JSONObject().put("_type", "SearchResponse").put("webPages", JSONObject().put("value", pages)))
                    .toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }
}
