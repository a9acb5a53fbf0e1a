// Audio the Dart side and the devices hand to the app: 16-bit PCM of a 440 Hz tone in 200 ms
// bursts, with optional white noise, raw or as a WAV file.
package io.flutter.host

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

object TestAudio {
    fun pcm(ms: Int, sampleRate: Int = 16000, channels: Int = 1, noise: Int = 0, seed: Int = 1): ByteArray {
        val random = Random(seed)
        val frames = sampleRate * ms / 1000
        val out = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val burst = (i * 1000L / sampleRate / 200) % 2 == 0L
            val tone = if (burst) 8000 * sin(2 * PI * 440 * i / sampleRate) else 0.0
            repeat(channels) {
                val n = if (noise > 0) random.nextInt(-noise, noise + 1) else 0
                out.putShort((tone + n).toInt().coerceIn(-32768, 32767).toShort())
            }
        }
        return out.array()
    }

    fun wav(file: File, pcm: ByteArray, sampleRate: Int = 16000, channels: Int = 1): File {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + pcm)
        return file
    }
}
