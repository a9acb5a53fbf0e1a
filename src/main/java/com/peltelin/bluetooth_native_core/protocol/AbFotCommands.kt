package com.peltelin.bluetooth_native_core.protocol

/**
 * AB FOT 升级命令。
 */
object AbFotCommands {
    /** 升级开始前写入 FF15 的握手码（设备端须接受同一串） */
    val AUTH_CODE: ByteArray = "ABFOT-AUTH".toByteArray(Charsets.US_ASCII)
}
