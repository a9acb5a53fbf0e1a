// The local stand-ins of the cloud services, by the name the host script's `server` verb gives.
// Each starts on 127.0.0.1 with a free port and answers with its base URL.
package io.flutter.host

object StandInServers {
    private val factories = mapOf<String, () -> String>(
        "ark" to ArkChatServer::start,
        "ast" to AstTranslateServer::start,
        "bailian_dialog" to DialogServiceStandIn::start,
        "bailian_music" to MusicServerStandIn::start,
    )

    fun start(name: String): String =
        (factories[name] ?: error("no stand-in server named $name; known: ${factories.keys}")).invoke()
}
