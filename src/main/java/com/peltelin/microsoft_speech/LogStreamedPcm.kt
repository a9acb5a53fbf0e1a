/*
 * Sends one PCM chunk to the right-channel external audio input and logs its byte count under the
 * tag "TAG".
 */
package com.peltelin.microsoft_speech

import com.peltelin.microsoft_speech.internal.utils.FileLogger

private inline fun MicrosoftSpeechPlugin.writePcmChunk(pcmData: ByteArray) {
    writeExternalRightAudioData(pcmData)
    FileLogger.d("TAG", "\u4e00\u6b21\u6027\u63a8\u9001\u97f3\u9891\u6570\u636e\u5230 A/B: ${pcmData.size} \u5b57\u8282")
}
