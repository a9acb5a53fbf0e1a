/*
 * Wraps one push audio stream fed raw PCM bytes; startRecording creates it lazily and close
 * releases it, after which writes are dropped.
 */
package com.peltelin.microsoft_speech.internal

import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream

internal class AudioProcessor {

    private var pushStream: PushAudioInputStream? = null

    fun initialize() {
        // 16 kHz, 16-bit mono PCM; pushed bytes must match.
        pushStream = AudioInputStream.createPushStream(
            AudioStreamFormat.getWaveFormatPCM(16000, 16, 1)
        )
    }

    fun getAudioStream(): AudioInputStream? = pushStream

    fun startRecording() {
        if (pushStream == null) {
            initialize()
        }
    }

    fun stopRecording() {

    }

    fun pushAudioData(data: ByteArray) {
        pushStream?.write(data)
    }

    fun close() {
        pushStream?.close()
        // Cleared so startRecording can build a fresh stream.
        pushStream = null
    }

}
