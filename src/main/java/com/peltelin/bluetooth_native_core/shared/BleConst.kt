/*
 * Holds the shared BLE protocol values: packet header bytes, connection-state and command codes,
 * audio channel selectors, and the service, characteristic and descriptor UUIDs. Two helpers work
 * on UUIDs: one tests a characteristic against the 0xFF20 prefix, and the other turns scan-filter
 * text into a UUID. The validity check only calls that converter, so both accept exactly the same
 * inputs.
 */
package com.peltelin.bluetooth_native_core.shared

import java.util.Locale
import java.util.UUID

/**
 * 设备通信协议 UUID 与常量。
 */
object BleConst {
    const val CHANNEL_ID = "ble_foreground_chn"
    const val FOREGROUND_ID = 3054
    const val ACTION_SCAN_RESULT = "com.peltelin.bluetooth_ble.ACTION_BLE_SCAN"

    /** App 请求包头 */
    const val APP_REQUEST_HEADER: Byte = 0xAA.toByte()

    /** 设备响应包头 */
    const val DEVICE_RESPONSE_HEADER: Byte = 0xBB.toByte()

    /** 设备主动通知包头（外设 -> App） */
    const val DEVICE_NOTIFY_HEADER: Byte = 0xCC.toByte()

    /** 连接状态 */
    const val STATE_DISCONNECTED = 0
    /**
     * STATE_* codes run from 0 to 5 as plain Ints and are a separate set from the BT_STATE_*
     * values below.
     */
    const val STATE_CONNECTING = 1
    const val STATE_CONNECTED = 2
    const val STATE_DISCONNECTING = 3
    const val STATE_ERROR = 4
    const val STATE_DESCRIPTOR_WRITE_READ_SUCCESS = 5

    /** 协议 typeID */
    const val CMD_GET_VERSION = 1
    const val CMD_GET_PRODUCT_ID = 2
    const val CMD_GET_COLOR_ID = 3
    const val CMD_GET_BATTERY_INFO = 4
    /** 通话翻译 */
    const val CMD_CALL_TRANSLATION = 5
    /** 通话录制 */
    const val CMD_CALL_RECORDING = 6
    /** 现场录音 */
    const val CMD_LIVE_RECORDING = 7
    /** 音视频录制 */
    const val CMD_AUDIO_VIDEO_RECORDING = 8
    /** 关闭编辑功能 */
    const val CMD_CLOSE_EDIT = 9
    /** 恢复出厂设置 */
    const val CMD_FACTORY_RESET = 10
    /** 解绑设备 */
    const val CMD_UNBIND_DEVICE = 11
    /**
     * Command codes are not contiguous: 12 to 16 are not declared, and CMD_WAKE_UP below is
     * written as 0x11, which is 17.
     */
    const val CMD_GET_SLAVE_MAC = 18
    /** 唤醒设备 */
    const val CMD_WAKE_UP = 0x11
    /** 默认无指令 */
    const val DEFAULT_CMD = 0xFF

    /** 音频编码控制 */
    const val CODEC_CONTROL_CLOSE = 0

    /** 声道选择 */
    const val AUDIO_CHANNEL_LEFT = 1
    const val AUDIO_CHANNEL_RIGHT = 2
    const val AUDIO_CHANNEL_STEREO = 3

    /** LX 语音服务 */
    val LX_SERVICE_UUID: UUID = UUID.fromString("0000fdb3-0000-1000-8000-00805f9b34fb")
    val OTA_SERVICE_UUID: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")

    /** 蓝牙连接状态 */
    const val BT_STATE_DISCONNECTED = 0
    /**
     * Connected is 12 here but 2 in STATE_*, so values from the two sets must not be compared with
     * each other.
     */
    const val BT_STATE_CONNECTED = 12

    const val CUSTOMER_ID = 0xA001
    const val PRODUCT_ID = 0xA001
    const val MANUFACTURER_ID = 0xABEF

    /**
     * 判断特征是否为双连接通知特征（0xFF20）。
     */
    fun isDualConnectionCharacteristicUuid(uuid: UUID): Boolean =
        uuid.toString().uppercase(Locale.US).startsWith("0000FF20-")

    // region 协议 UUID
    val AUDIO_PRIMARY_SERVICE_UUID: UUID = UUID.fromString("0000ABC0-0000-1111-2222-123456789ABC")
    val AUDIO_WRITE_CHAR_UUID: UUID = UUID.fromString("0000ABC1-0000-1111-2222-123456789ABC")
    val AUDIO_NOTIFY_CHAR_UUID: UUID = UUID.fromString("0000ABC2-0000-1111-2222-123456789ABC")
    /**
     * isDualConnectionCharacteristicUuid checks only the first group, so this UUID and any other
     * starting with 0000FF20- match. It uppercases with Locale.US first, so the comparison ignores
     * case.
     */
    val DUAL_CONNECTION_NOTIFY_CHAR_UUID: UUID = UUID.fromString("0000FF20-0000-1111-2222-123456789ABC")

    /**
     * The call UUIDs differ from the audio ones above only in the second group (0001 instead of
     * 0000).
     */
    val CALL_PRIMARY_SERVICE_UUID: UUID = UUID.fromString("0000ABC0-0001-1111-2222-123456789ABC")
    val CALL_AUDIO_SERVICE_UUID: UUID = UUID.fromString("0000ABC2-0001-1111-2222-123456789ABC")
    val CALL_WRITE_AUDIO_CHAR_UUID: UUID = UUID.fromString("0000ABC1-0001-1111-2222-123456789ABC")

    /**
     * These use the standard Bluetooth base suffix, unlike the 1111-2222 base of the audio and
     * call UUIDs.
     */
    val LX_AUDIO_CHAR_UUID: UUID = UUID.fromString("0000FF18-0000-1000-8000-00805F9B34FB")
    val LX_WRITE_AUDIO_CHAR_UUID: UUID = UUID.fromString("0000FF17-0000-1000-8000-00805F9B34FB")

    val OTA_WRITE_CHAR_UUID: UUID = UUID.fromString("0000FF15-0000-1000-8000-00805F9B34FB")
    val OTA_NOTIFY_CHAR_UUID: UUID = UUID.fromString("0000FF14-0000-1000-8000-00805F9B34FB")

    /**
     * This is the standard 0x2902 client characteristic configuration descriptor, which is written
     * to turn notifications or indications on.
     */
    val CLIENT_CHAR_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    // endregion

    private val shortBleUuidHex = Regex("^[0-9A-Fa-f]{4}$")

    /** 是否为合法的扫描过滤 UUID（16 位 short UUID 或 128 位 UUID）。 */
    fun isValidBleScanUuidFilter(uuidStr: String): Boolean =
        uuidForBleScanFilter(uuidStr) != null

    /** 扫描过滤：16 位 hex 转为蓝牙基础 UUID（0000XXXX-0000-1000-8000-00805F9B34FB），或合法 128 位 UUID；否则返回 null。 */
    fun uuidForBleScanFilter(uuidStr: String): UUID? {
        // Surrounding whitespace is dropped before the length test, so " 180d " is handled as the
        // four-character form.
        val trimmed = uuidStr.trim()
        // Only lengths 4 and 36 are accepted; 8-digit short forms and unhyphenated 32-digit hex
        // return null.
        return when (trimmed.length) {
            4 -> {
                if (!shortBleUuidHex.matches(trimmed)) return null
                // For example, "180D" becomes 0000180d-0000-1000-8000-00805F9B34FB.
                val hex = trimmed.lowercase(Locale.US)
                UUID.fromString("0000$hex-0000-1000-8000-00805F9B34FB")
            }
            // Malformed 36-character text makes UUID.fromString throw, and that is turned into
            // null so callers see a single failure value.
            36 -> try {
                UUID.fromString(trimmed)
            } catch (_: IllegalArgumentException) {
                null
            }
            else -> null
        }
    }
}
