package com.peltelin.bluetooth_native_core.protocol

/**
 * 设备扩展上报（0x9F）的子指令。
 */
object ABMateCommands {
    object MeetingControl {
        /** 0x9F 子指令：1 通话翻译，2 通话录音，3 现场录音，4 音视频翻译，5 AI 唤醒 */
        const val CONTROL_LIVE_RECORD = 0x03

        fun isLiveRecord(subCmd: Int): Boolean = subCmd == CONTROL_LIVE_RECORD
    }
}
