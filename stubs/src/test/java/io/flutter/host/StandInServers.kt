// The local stand-ins of the cloud services, by the name the host script's `server` verb gives.
// Each starts on 127.0.0.1 with a free port and answers with its base URL.
package io.flutter.host

object StandInServers {
    private val factories = mapOf<String, () -> String>(
        "dashscope_realtime" to DashScopeRealtimeServer::start,
        "dashscope_inference" to DashScopeInferenceServer::start,
        "dashscope_chat" to DashScopeChatServer::start,
        "bocha" to BochaSearchServer::start,
    )

    fun start(name: String): String =
        (factories[name] ?: error("no stand-in server named $name; known: ${factories.keys}")).invoke()
}
