/*
 * Holds the module's fixed settings: the initialize endpoint, the enums used across the dialog
 * code, and numeric network-quality and error codes. Everything here is a compile-time constant or
 * an enum, so there is no shared state and no call order to follow. Other code reads these values
 * directly.
 */
package com.velriria.multimodal_dialog

object Constant {
    // 基础地址
    private const val BASE_URL = "https://nlp.aliyuncs.com"
    //REFERER信息
    const val REFERER_HEADER_PRE = "https://pre-qianwen.aliyun.com"
    /**
     * Built at compile time by appending the initialize path to the private base address, so only
     * this full endpoint is exposed outside the object.
     */
    const val VOICE_INITIALIZED_URL = BASE_URL + "/v2/api/videochat/initialize"

    enum class TYDebugInfoType {
        PERFORMANCE_MONITOR, // 性能检测
        NETWORK_MONITOR, // 网络检测
        NETWORK_STATISTICS, // 网络统计检测
        WS_NETWORK_MONITOR,
        COMMON;
    }

    enum class TYVolumeSourceType {
        MIC,
        PLAYER;
    }

    enum class ChainMode {
        WEBSOCKET,
        RTC;
    }

    enum class TYChatType {
        AUDIO,
        AUDIO_AND_VIDEO;
    }

    /**
     * Plain Int codes rather than an enum, so callers compare raw numbers against these values. 0
     * means unknown and 4 means the network is disconnected.
     */
    object NetworkQuality {
        /**
         * 网络状态: 未知
         */
        const val NETWORK_UNKNOWN = 0

        /**
         * 网络状态：非常好
         */
        const val NETWORK_GOOD = 1

        /**
         * 网络状态：良好
         */
        const val NETWORK_POOR = 2

        /**
         * 网络状态：很差
         */
        const val NETWORK_BAD = 3

        /**
         * 网络状态：网络已断开，当前网络质量不可用
         */
        const val NETWORK_DISCONNECT = 4
    }

    /**
     * Each constant carries a separate lowercase string in value (DUPLEX maps to "full_duplex"),
     * so code that needs the string form must read value, not name.
     */
    public enum class DialogMode(val value: String) {
        TAP2TALK("tap2talk"),
        PUSH2TALK("push2talk"),
        DUPLEX("full_duplex");
    }

    /**
     * As with DialogMode, the string in value differs from the enum name, for example MAIN maps to
     * "main_keyword".
     */
    public enum class KeyWordsType(val value: String) {
        MAIN("main_keyword"),
        OTHER("other_keyword");
    }

    enum class ChatMessageType {
        SPEAKING, RESPONDING
    }

    /**
     * Codes are grouped by where the failure comes from: voice chat uses eight-digit codes, RTC
     * uses 1001 to 1004, the gateway uses HTTP-style statuses 401, 422 and 431, and the system
     * uses 9999 for unknown errors.
     */
    object TYErrorKey {
        /**
         * 转写模块错误码
         */
        object VoiceChat {
            /**
             * 连接网关失败
             */
            const val ERROR_CODE_CONNECT_FAILED = 40000004

            /**
             * 对话空闲时间过长后断开
             */
            const val ERROR_CODE_CONVERSATION_IDLE_TOO_LONG = 40030000

            /**
             * 内容审核服务失败
             */
            const val ERROR_CODE_GREEN_NET_FAILED = 40020000
        }

        /**
         * RTC模块错误码
         */
        object RTC {
            /**
             * 初始化失败
             */
            const val ERROR_CODE_AUTH_FAILED = 1001

            /**
             * 加入Channel失败
             */
            const val ERROR_CODE_JOIN_CHANNEL_FAILED = 1002

            /**
             * 网络出现断网
             */
            const val ERROR_CODE_NETWORK_DISCONNECT = 1003

            /**
             * 打开RTCChannel发生错误
             */
            const val ERROR_CODE_CHANNEL_ERROR = 1004
        }

        /**
         * 网关鉴权错误码
         */
        object Gateway {
            /**
             * 鉴权失败
             */
            const val ERROR_UNAUTHORIZED_USER = 401

            /**
             * 配额用尽
             */
            const val ERROR_QUOTA_EXCEEDED = 431

            /**
             * 建立连接失败，最大并发数达到上限。
             */
            const val ERROR_INITIALIZED_LIMIT = 422
        }

        object System {
            /**
             * SDK内部：未知错误
             */
            const val ERROR_CODE_UNKNOWN = 9999
        }

        /**
         * Success markers are internal, so they are visible only inside this module: 200 is the
         * HTTP success status and 0 is the success code for other results.
         */
        internal const val HTTP_ERROR_CODE_SUCCESS = 200
        internal const val ERROR_CODE_SUCCESS = 0
    }
}
