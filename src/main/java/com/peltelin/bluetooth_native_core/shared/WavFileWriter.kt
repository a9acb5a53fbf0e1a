/*
 * Records PCM audio into a timestamped WAV file in the app's external files directory.
 * createWavFile writes a 44-byte header with zero sizes and starts a background thread that drains
 * a queue. writePcmData copies each chunk into that queue and adds its length to a running total.
 * closeWavFile stops the thread, waits for the queue to empty, closes the stream, then either
 * deletes a header-only file or patches the two size fields from the total. The stream, file,
 * total and running flag are shared with the writer thread, so create must come before writes and
 * close after them.
 */
package com.peltelin.bluetooth_native_core.shared

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class WavFileWriter(private val context: Context) {
    companion object {
        private const val TAG = "WavFileWriter"
        private const val WAV_HEADER_SIZE = 44
    }

    private var fos: FileOutputStream? = null
    private var currentWavFile: File? = null
    /**
     * Counts bytes queued rather than bytes already on disk, and becomes the header's data size on
     * close.
     */
    private var totalDataSize = 0

    // 异步写入队列
    private val writeQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Keeps the writer loop running and also gates writePcmData, which drops data once the flag is
     * false.
     */
    private val isWriting = AtomicBoolean(false)
    private var writeThread: Thread? = null

    // 音频参数
    private var sampleRate = 16000
    private var channels = 1
    private var bitsPerSample = 16

    fun createWavFile(
        fileName: String,
        sampleRate: Int = 16000,
        channels: Int = 1,
        bitsPerSample: Int = 16
    ): Boolean {
        return try {
            // Closing any open file first finalizes its header before these fields are replaced.
            if (fos != null || currentWavFile != null) {
                closeWavFile()
            }

            this.sampleRate = sampleRate
            this.channels = channels
            this.bitsPerSample = bitsPerSample

            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val path = File(context.getExternalFilesDir(null), "${fileName}_$timestamp.wav").absolutePath
            currentWavFile = File(path).also { it.createNewFile() }
            fos = FileOutputStream(currentWavFile)
            // Both size fields start at zero and are patched by updateWavHeader in closeWavFile.
            writeWavHeader(0)
            startWriteThread() // 启动异步写入线程
            totalDataSize = 0
            writeQueue.clear()
            Log.d(TAG, "创建WAV文件: ${currentWavFile?.absolutePath}")
            Log.d(TAG, "音频参数 - 采样率: ${sampleRate}Hz, 声道: $channels, 位深: ${bitsPerSample}bit")
            true
        } catch (e: Exception) {
            Log.d(TAG, "创建WAV文件失败: ${e.message}", e)
            false
        }
    }

    fun writePcmData(pcmData: ByteArray) {
        if (fos != null && currentWavFile != null) {
            if (!isWriting.get()) {
                Log.d(TAG, "写入线程停止运行，停止写入数据")
                return
            }
            try {
                // The copy lets the caller reuse its buffer as soon as this returns without
                // changing audio still waiting in the queue.
                writeQueue.offer(pcmData.clone())
                totalDataSize += pcmData.size
            } catch (e: Exception) {
                Log.d(TAG, "写入PCM数据失败: ${e.message}", e)
            }
        } else {
            Log.d(TAG, "WAV文件未创建，无法写入数据")
        }
    }

    fun closeWavFile() {
        try {
            if (fos != null && currentWavFile != null) {
                isWriting.set(false)
                // The writer loop runs until the flag is false and the queue is empty, so join
                // blocks until every queued chunk is written before the stream is closed.
                writeThread?.join()
                val dataSize = totalDataSize
                fos?.close()
                fos = null
                writeQueue.clear()
                currentWavFile?.let { file ->
                    if (file.length() <= WAV_HEADER_SIZE) {
                        file.delete()
                        Log.d(TAG, "WAV文件无音频数据，已删除: ${file.absolutePath}")
                    } else {
                        updateWavHeader(file, dataSize)
                        Log.d(TAG, "WAV文件保存完成: ${file.absolutePath}")
                        Log.d(TAG, "文件大小: ${file.length()} 字节，音频数据: ${dataSize} 字节")
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "关闭WAV文件失败: ${e.message}", e)
        } finally {
            currentWavFile = null
            totalDataSize = 0
        }
    }

    private fun startWriteThread() {
        // The early return keeps a second writer thread from starting while one is running.
        if (isWriting.get()) return
        isWriting.set(true)
        writeThread = Thread {
            try {
                // poll returns null at once on an empty queue, so the loop keeps re-checking the
                // flag instead of blocking.
                while (isWriting.get() || !writeQueue.isEmpty()) {
                    val data = writeQueue.poll()
                    if (data != null) {
                        try {
                            fos?.write(data)
                            fos?.flush()
                        } catch (e: Exception) {
                            Log.d(TAG, "异步写入音频数据失败: ${e.message}", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "异步写入音频数据失败: ${e.message}", e)
            }
        }.apply { start() }
    }

    private fun writeWavHeader(dataSize: Int) {
        val header = ByteBuffer.allocate(WAV_HEADER_SIZE).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put("RIFF".toByteArray())
            // The RIFF size is the file size minus 8, which is 36 header bytes plus data; 32000
            // data bytes give 32036.
            putInt(36 + dataSize)
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16)
            putShort(1) // PCM format
            putShort(channels.toShort())
            putInt(sampleRate)
            // The byte rate for the defaults is 16000 * 1 * 16 / 8 = 32000 per second, and the
            // next line gives a block align of 2 bytes per frame.
            putInt(sampleRate * channels * bitsPerSample / 8)
            putShort((channels * bitsPerSample / 8).toShort())
            putShort(bitsPerSample.toShort())
            put("data".toByteArray())
            putInt(dataSize)
        }
        fos?.write(header.array())
        fos?.flush()
    }

    private fun updateWavHeader(file: File, dataSize: Int) {
        try {
            RandomAccessFile(file, "rw").use { raf ->
                // RIFF chunk size at offset 4, data chunk size at offset 40
                raf.seek(4)
                // Offsets 4 and 40 are where writeWavHeader put the RIFF size and the data size.
                raf.write(intToLittleEndianBytes(36 + dataSize))
                raf.seek(40)
                raf.write(intToLittleEndianBytes(dataSize))
            }
        } catch (e: IOException) {
            Log.d(TAG, "更新WAV文件头失败: ${e.message}", e)
        }
    }

    /**
     * Puts the low byte first: 32000 (0x7D00) becomes 00 7D 00 00.
     */
    private fun intToLittleEndianBytes(value: Int): ByteArray {
        return byteArrayOf(
            (value and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 24) and 0xFF).toByte()
        )
    }
}
