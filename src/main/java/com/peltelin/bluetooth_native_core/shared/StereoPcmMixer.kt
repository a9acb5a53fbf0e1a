/*
 * Mixes two mono 16-bit little-endian PCM streams into interleaved stereo on a background thread
 * and sends each stereo chunk to a WAV file and to opusManager. writeLeft/writeRight put byte
 * arrays on two queues. Each loop pass takes 640 bytes per side from the current array, or silence
 * if there is none, boosts each side toward a peak target and interleaves them into 1280 bytes.
 * start and stop own the thread, the WAV writer and the queues. pauseMixing stops only the thread
 * and keeps queueing input until resumeMixing restarts it.
 */
package com.peltelin.bluetooth_native_core.shared

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 将左右声道 PCM 经峰值限制合并为立体声 PCM，写入 WAV 文件，并提交给 LXOpusAudioManager。
 */
class StereoPcmMixer(
    private val context: Context,
    private val opusManager: LXOpusAudioManager,
    private val mixThreadSleepMs: () -> Int = { 20 }
) {
    companion object {
        /** 单声道峰值归一化目标，接近满幅 */
        private const val LOUDNESS_TARGET_PEAK = 0.92f
        /** 防止安静输入被抬到接近满幅时整体线性增益过大（本质上最多放大 4 倍线性音量 / +12 dB） */
        private const val OUTPUT_LINEAR_GAIN = 4.0f
    }

    private val tag = "StereoPcmMixer"

    // The queues are unbounded, so offer always succeeds and input piles up while mixing is
    // paused.
    private val rightChannelAudioQueue = LinkedBlockingQueue<ByteArray>()
    private val leftChannelAudioQueue = LinkedBlockingQueue<ByteArray>()

    // These hold the unconsumed tail of the array being mixed for each side. null means the next
    // pass polls a fresh array from the queue.
    private var rightData: ByteArray? = null
    private var leftData: ByteArray? = null

    // This is both the loop condition of the mixer thread and the flag behind isRunning and
    // canAcceptChannelInput.
    private val isAudioMixing = AtomicBoolean(false)
    private var audioMixingThread: Thread? = null
    /** 为 true 时：未运行也允许写左右声道入队 */
    private val acceptInputWhileMixingPaused = AtomicBoolean(false)

    private var wavFileWriter: WavFileWriter? = null

    val isRunning: Boolean get() = isAudioMixing.get()

    val isAcceptingInputWhilePaused: Boolean get() = acceptInputWhileMixingPaused.get()

    fun start() {
        // This guard makes repeated start calls no-ops while a thread exists.
        if (isAudioMixing.get() || audioMixingThread != null) return
        acceptInputWhileMixingPaused.set(false)
        ensureWavFileWriter()
        startMixingThread()
    }

    private fun ensureWavFileWriter() {
        // An existing writer is kept, so pause followed by resume keeps appending to the same
        // file. Only stop closes it.
        if (wavFileWriter != null) return
        try {
            wavFileWriter = WavFileWriter(context)
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "mixed_audio_$timestamp"
            // 16 kHz，双声道，16 bit
            val success = wavFileWriter?.createWavFile(
                fileName,
                16000,
                2,
                16
            ) ?: false
            // If creation fails the writer stays null. Mixing still runs, but chunks then go only
            // to opusManager.
            if (success) {
                Log.d(tag, "WAV文件创建成功: $fileName")
            } else {
                Log.d(tag, "WAV文件创建失败")
                wavFileWriter = null
            }
        } catch (e: Exception) {
            Log.d(tag, "创建WAV文件写入器异常", e)
            wavFileWriter = null
        }
    }

    private fun startMixingThread() {
        if (isAudioMixing.get() || audioMixingThread != null) return
        isAudioMixing.set(true)

        audioMixingThread = Thread {
            while (isAudioMixing.get()) {
                try {
                    // The sleep length comes from processAudioMixing, which is half of
                    // mixThreadSleepMs, so 10 ms by default.
                    Thread.sleep(processAudioMixing().toLong())
                } catch (e: InterruptedException) {
                    Log.d(tag, "音频合成处理线程被中断")
                    break
                } catch (e: Exception) {
                    // Any other failure is logged and the loop keeps going.
                    Log.d(tag, "音频合成处理线程异常", e)
                }
            }
            Log.d(tag, "音频合成处理线程已停止")
        }.apply {
            start()
        }
    }

    private fun stopMixingThread() {
        isAudioMixing.set(false)
        val thread = audioMixingThread ?: return
        thread.interrupt()
        // Joining the current thread would block forever, so a call made from the mixer thread
        // itself skips the join.
        if (thread !== Thread.currentThread()) {
            try {
                thread.join()
            } catch (e: InterruptedException) {
                // This restores the interrupt flag for the caller after its own wait was
                // interrupted.
                Thread.currentThread().interrupt()
            }
        }
        audioMixingThread = null
    }

    fun stop() {
        // The flag is cleared first, so writes that arrive during shutdown are rejected instead of
        // queued.
        acceptInputWhileMixingPaused.set(false)
        stopMixingThread()

        try {
            // The file is closed only after the thread has been joined, so no writePcmData call
            // can overlap the close.
            wavFileWriter?.closeWavFile()
            Log.d(tag, "WAV文件已关闭并保存")
        } catch (e: Exception) {
            Log.d(tag, "关闭WAV文件异常", e)
        } finally {
            wavFileWriter = null
        }

        rightChannelAudioQueue.clear()
        leftChannelAudioQueue.clear()

        rightData = null
        leftData = null
        Log.d(tag, "音频合成处理已停止，队列已清空")
    }

    /**
     * 暂停合成循环但继续接收并缓存左右声道翻译结果。
     */
    fun pauseMixing() {
        val wasRunning = isAudioMixing.get()
        // The flag is set before the thread stops, so input is accepted without a gap across the
        // pause.
        acceptInputWhileMixingPaused.set(true)
        if (!wasRunning) {
            Log.d(tag, "合成循环已暂停（线程未运行），继续接收翻译入队: 左=${leftChannelAudioQueue.size}, 右=${rightChannelAudioQueue.size}")
            return
        }
        stopMixingThread()
        Log.d(tag, "合成循环已暂停，继续接收翻译入队: 左=${leftChannelAudioQueue.size}, 右=${rightChannelAudioQueue.size}")
    }

    fun resumeMixing() {
        acceptInputWhileMixingPaused.set(false)
        // If a thread is already running, resuming only turns off paused queueing.
        if (isAudioMixing.get()) return
        ensureWavFileWriter()
        startMixingThread()
        Log.d(tag, "合成循环已恢复: 左=${leftChannelAudioQueue.size}, 右=${rightChannelAudioQueue.size}")
    }

    fun writeRight(data: ByteArray) {
        if (data.isEmpty()) {
            Log.d(tag, "右声道音频数据为空，跳过处理")
            return
        }
        // Input is dropped unless mixing is running or a pause has enabled queueing. After stop,
        // or before start, data is discarded.
        if (!canAcceptChannelInput()) {
            Log.d(tag, "合成未运行且未处于暂停入队模式，跳过右声道 size=${data.size}")
            return
        }
        rightChannelAudioQueue.offer(data)
    }

    fun writeLeft(data: ByteArray) {
        if (data.isEmpty()) {
            Log.d(tag, "左声道音频数据为空，跳过处理")
            return
        }
        if (!canAcceptChannelInput()) {
            Log.d(tag, "合成未运行且未处于暂停入队模式，跳过左声道 size=${data.size}")
            return
        }
        leftChannelAudioQueue.offer(data)
    }

    private fun canAcceptChannelInput(): Boolean =
        isRunning || acceptInputWhileMixingPaused.get()

    private fun processAudioMixing(): Int {
        try {
            // A new array is polled only once the previous one is fully used. poll returns null on
            // an empty queue, which later yields silence.
            if (rightData == null) {
                rightData = rightChannelAudioQueue.poll()
            }
            if (leftData == null) {
                leftData = leftChannelAudioQueue.poll()
            }

            // 640 bytes is 320 samples per channel. The stereo output is 1280 bytes, which is 20
            // ms at 16 kHz, 2 channels and 16 bits.
            val chunkSize = 1280 / 2

            // Example: a 1000-byte array gives 640 bytes now and a 360-byte tail. On the next pass
            // the tail is padded with 280 zero bytes rather than joined to the next queued array.
            val (leftChunk, newLeftData) = takeChunkWithSilencePadding(leftData, chunkSize)
            val (rightChunk, newRightData) = takeChunkWithSilencePadding(rightData, chunkSize)

            leftData = newLeftData
            rightData = newRightData

            // Gain is worked out separately for each 640-byte chunk of each side, so loudness can
            // change from chunk to chunk.
            val mixedAudio = mixStereoAudio(
                applyPeakLoudness(leftChunk),
                applyPeakLoudness(rightChunk)
            )
            wavFileWriter?.writePcmData(mixedAudio)
            opusManager.writeExternalAudioData(mixedAudio)

            return mixThreadSleepMs() / 2
        } catch (e: Exception) {
            Log.d(tag, "音频合成处理异常", e)
            return mixThreadSleepMs() / 2
        }
    }

    // Interleaves the samples as L lo, L hi, R lo, R hi. If one side has fewer samples, that side
    // is filled with zeros.
    private fun mixStereoAudio(
        leftChannelData: ByteArray,
        rightChannelData: ByteArray
    ): ByteArray {
        val leftSamples = leftChannelData.toShortArrayLE()
        val rightSamples = rightChannelData.toShortArrayLE()

        val maxSamples = max(leftSamples.size, rightSamples.size)
        val stereoData = ByteArray(maxSamples * 4)
        var index = 0

        for (i in 0 until maxSamples) {
            val leftSample = if (i < leftSamples.size) leftSamples[i] else 0
            val rightSample = if (i < rightSamples.size) rightSamples[i] else 0

            stereoData[index++] = (leftSample.toInt() and 0xFF).toByte()
            stereoData[index++] = ((leftSample.toInt() shr 8) and 0xFF).toByte()
            stereoData[index++] = (rightSample.toInt() and 0xFF).toByte()
            stereoData[index++] = ((rightSample.toInt() shr 8) and 0xFF).toByte()
        }

        return stereoData
    }

    private fun takeChunkWithSilencePadding(
        source: ByteArray?,
        chunkSize: Int
    ): Pair<ByteArray, ByteArray?> = when {
        // Returns the chunk to use now and the leftover bytes, with null meaning the source is
        // used up.
        source == null || source.isEmpty() -> Pair(createSilentAudio(chunkSize), null)
        source.size <= chunkSize -> {
            Pair(source + createSilentAudio(chunkSize - source.size), null)
        }
        else -> {
            Pair(
                source.copyOfRange(0, chunkSize),
                source.copyOfRange(chunkSize, source.size)
            )
        }
    }

    private fun createSilentAudio(length: Int): ByteArray = ByteArray(length)

    // A trailing odd byte is ignored, because the loop needs two bytes per sample.
    private fun ByteArray.toShortArrayLE(): ShortArray {
        val shortArray = ShortArray(size / 2)
        var i = 0
        var j = 0
        while (i + 1 < size) {
            val b0 = this[i].toInt() and 0xFF
            val b1 = this[i + 1].toInt() and 0xFF
            shortArray[j] = ((b1 shl 8) or b0).toShort()
            i += 2
            j++
        }
        return shortArray
    }

    /**
     * 16-bit LE PCM 峰值向 [LOUDNESS_TARGET_PEAK] 放大（最多 [OUTPUT_LINEAR_GAIN] 倍），并做软限幅。
     */
    private fun applyPeakLoudness(pcm: ByteArray): ByteArray {
        if (pcm.size < 2) return pcm
        var peak = 0f
        var i = 0
        while (i + 1 < pcm.size) {
            val b0 = pcm[i].toInt() and 0xff
            val b1 = pcm[i + 1].toInt() and 0xff
            val s = ((b1 shl 8) or b0).toShort().toFloat()
            peak = max(peak, abs(s) / 32768f)
            i += 2
        }
        // An all-zero chunk is returned unchanged.
        if (peak <= 1e-8f) return pcm

        // 峰值很低时适度放大；峰值已接近 0.9 以上时不应再额外抬底，避免超大音量。
        val gain = min(OUTPUT_LINEAR_GAIN, max(1f, LOUDNESS_TARGET_PEAK / peak))
        // A gain of 1.001 or less is treated as no change, which avoids rewriting the buffer.
        if (gain <= 1.001f) return pcm

        val out = ByteArray(pcm.size)
        i = 0
        var o = 0
        while (i + 1 < pcm.size) {
            val b0 = pcm[i].toInt() and 0xff
            val b1 = pcm[i + 1].toInt() and 0xff
            val s = ((b1 shl 8) or b0).toShort().toFloat()
            val normalized = s / 32768f
            val limited = softLimitSample(normalized * gain)
            // The clamp bounds the output to the 16-bit range even when limited exceeds 1.
            val scaled = (limited * 32767f).toInt().coerceIn(-32768, 32767)
            out[o++] = (scaled and 0xff).toByte()
            out[o++] = ((scaled shr 8) and 0xff).toByte()
            i += 2
        }
        return out
    }

    // Values up to 0.98 in magnitude pass unchanged. Beyond that the excess e is mapped to
    // e/(1+e), so x = 1.5 gives 0.98 + 0.52/1.52 ≈ 1.322.
    private fun softLimitSample(x: Float): Float {
        val ax = abs(x)
        if (ax <= 0.98f) return x
        val excess = ax - 0.98f
        val compressed = 0.98f + excess / (1f + excess)
        val sign = if (x >= 0f) 1f else -1f
        return sign * compressed
    }
}
