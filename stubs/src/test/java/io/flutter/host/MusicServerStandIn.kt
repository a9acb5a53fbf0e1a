// Stand-in for the app's music server (JSON over HTTP, an Authorization token required):
// POST /api/home/music_search {keywords, searchtype, limit, offset} answers {code: 0, data: {musics:
// [{id, name, singer, image, url}]}} with three tracks named after the keywords; POST
// /api/home/music_url {id} answers {code: 0, data: {url}} with a URL made from the id.
package io.flutter.host

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

/**
 * Starts a loopback HTTP server that accepts any non-blank Authorization header. Its search
 * answers at most three tracks, ids 101 upward, named from the keywords and with empty urls, and
 * its music_url answers a URL built from the id.
 */
object MusicServerStandIn {
    fun start(): String {
        val server = MockWebServer()
        val base = "http://127.0.0.1:${startOn(server)}"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.getHeader("Authorization").isNullOrBlank()) {
                    return json(401, JSONObject().put("code", 401).put("msg", "unauthorized"))
                }
                val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
                return when (request.path) {
                    "/api/home/music_search" -> {
                        val keywords = body.optString("keywords")
                        val musics = JSONArray()
                        listOf("", " (live)", " (remix)").take(body.optInt("limit", 20)).forEachIndexed { i, suffix ->
                            val id = 101L + i
                            musics.put(JSONObject().put("id", id).put("name", keywords + suffix).put("singer", "Stand-in Band")
                                .put("image", "$base/img/$id.jpg").put("url", ""))
                        }
                        json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", JSONObject().put("musics", musics)))
                    }
                    "/api/home/music_url" -> {
                        val id = body.optLong("id")
                        if (id <= 0) json(200, JSONObject().put("code", 400).put("msg", "id required"))
                        else json(200, JSONObject().put("code", 0).put("data", JSONObject().put("url", "$base/media/$id.mp3")))
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        return base
    }

    private fun startOn(server: MockWebServer): Int {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.port
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
