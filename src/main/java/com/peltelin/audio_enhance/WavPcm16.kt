/*
 * Reads and writes WAV files of 16-bit little-endian PCM, with helpers that downmix interleaved
 * channels to mono and convert samples to and from floats in roughly -1..1. read walks the RIFF
 * chunk list for the fmt and data chunks; write always produces the 44-byte header followed by a
 * single data chunk.
 */
package com.peltelin.audio_enhance

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavPcm16 {
  data class Wav(val samples: ShortArray, val sampleRate: Int, val channels: Int)

  /**
   * Rate and channels default to 16000 and 1 without a usable fmt chunk; the format code and bit
   * depth are never checked. A data chunk cut short by the end of the file keeps only the bytes
   * present.
   */
  fun read(file: File): Wav {
    val bytes = file.readBytes()
    require(bytes.size >= 44) { "wav too small" }
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(buf.getInt(0) == 0x46464952) { "not RIFF" } // RIFF
    require(buf.getInt(8) == 0x45564157) { "not WAVE" } // WAVE

    var pos = 12
    var sampleRate = 16000
    var channels = 1
    var dataStart = -1
    var dataLen = 0

    while (pos + 8 <= bytes.size) {
      val chunkId = buf.getInt(pos)
      // Chunk sizes are unsigned 32-bit, so they are widened to Long.
      val chunkSize = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
      val chunkDataStart = pos + 8
      val available = (bytes.size - chunkDataStart).toLong()
      val bodyLen = minOf(chunkSize, available).toInt()
      when (chunkId) {
        0x20746d66 -> { // fmt 
          if (bodyLen >= 8) {
            // The channel count follows the 2-byte format code in the fmt body, and the sample
            // rate follows the channel count.
            channels = buf.getShort(pos + 10).toInt() and 0xFFFF
            sampleRate = buf.getInt(pos + 12)
          }
        }
        0x61746164 -> { // data
          dataStart = chunkDataStart
          dataLen = bodyLen
        }
      }
      if (chunkSize > available) break
      val chunkDataEnd = chunkDataStart + chunkSize.toInt()
      // An odd-length chunk body is followed by one pad byte.
      pos = chunkDataEnd + (if (chunkSize % 2 == 1L) 1 else 0)
    }

    require(dataStart >= 0) { "no data chunk" }
    /**
     * A trailing odd byte is ignored.
     */
    val sampleCount = dataLen / 2
    val samples = ShortArray(sampleCount)
    ByteBuffer.wrap(bytes, dataStart, dataLen).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
    return Wav(samples, sampleRate, channels)
  }

  fun write(file: File, samples: ShortArray, sampleRate: Int, channels: Int) {
    val dataLen = samples.size * 2
    val byteRate = sampleRate * channels * 2
    val blockAlign = channels * 2
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    header.putInt(0x46464952) // RIFF
    header.putInt(36 + dataLen)
    header.putInt(0x45564157) // WAVE
    header.putInt(0x20746d66) // fmt 
    header.putInt(16)
    header.putShort(1) // PCM
    header.putShort(channels.toShort())
    header.putInt(sampleRate)
    header.putInt(byteRate)
    header.putShort(blockAlign.toShort())
    header.putShort(16) // bits
    header.putInt(0x61746164) // data
    header.putInt(dataLen)

    file.parentFile?.mkdirs()
    file.writeBytes(header.array() + samples.let {
      val out = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
      for (s in it) out.putShort(s)
      out.array()
    })
  }

  /**
   * Averages each interleaved frame with integer division, which truncates toward zero; samples
   * that do not fill a whole frame are dropped.
   */
  fun toMono(samples: ShortArray, channels: Int): ShortArray {
    if (channels <= 1) return samples
    val outLen = samples.size / channels
    val mono = ShortArray(outLen)
    for (i in 0 until outLen) {
      var acc = 0
      for (ch in 0 until channels) {
        acc += samples[i * channels + ch].toInt()
      }
      mono[i] = (acc / channels).toShort()
    }
    return mono
  }

  fun pcm16ToFloat(samples: ShortArray): FloatArray {
    val out = FloatArray(samples.size)
    for (i in samples.indices) {
      out[i] = samples[i] / 32768f
    }
    return out
  }

  /**
   * Decoding divides by 32768 but encoding multiplies by 32767, so a round trip can move a sample
   * by one step: 32767 comes back as 32766.
   */
  fun floatToPcm16(samples: FloatArray): ShortArray {
    val out = ShortArray(samples.size)
    for (i in samples.indices) {
      val x = (samples[i] * 32767f).coerceIn(-32768f, 32767f)
      out[i] = x.toInt().toShort()
    }
    return out
  }
}
