// The local stand-ins of the cloud services, by the name the host script's `server` verb gives.
// Each starts on 127.0.0.1 with a free port and answers with its base URL (iflytekOts with its
// host and port, as the iflytekHost setting takes it).
package io.flutter.host

object StandInServers {
    private val factories = mapOf<String, () -> String>(
        "dashscope_realtime" to DashScopeRealtimeServer::start,
        "dashscope_inference" to DashScopeInferenceServer::start,
        "dashscope_chat" to DashScopeChatServer::start,
        "bocha" to BochaSearchServer::start,
        "ark" to ArkChatServer::start,
        "ast" to AstTranslateServer::start,
        "iflytekAst" to IflytekServers::ast,
        "iflytekOts" to IflytekServers::ots,
        "iflytekTts" to IflytekServers::tts,
        "iflytekAiui" to IflytekServers::aiui,
        "bailian_dialog" to DialogServiceStandIn::start,
        "bailian_music" to MusicServerStandIn::start,
        // The Azure speech service (the Speech SDK's host setting) and the Azure Translator.
        "azure_speech" to { "ws://127.0.0.1:${AzureStandIn.start().port}" },
        "azure_translator" to { "http://127.0.0.1:${AzureStandIn.start().port}" },
    )

    fun start(name: String): String =
        (factories[name] ?: error("no stand-in server named $name; known: ${factories.keys}")).invoke()
}
