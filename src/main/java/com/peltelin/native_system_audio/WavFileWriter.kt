/*
 * Streams PCM byte packets into a WAV file on a background thread. open writes a 44-byte header
 * with a zero data length and starts a thread that drains the shared queue into the stream. write
 * only copies packets into that queue. close stops the thread and writes whatever is still queued
 * on the caller's thread. It then either deletes the file or rewrites the header with the data
 * length measured from the file size, so a setAudioConfig call between open and close changes only
 * the final header.
 */
package com.peltelin.native_system_audio

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class WavFileWriter {
    private var output: FileOutputStream? = null
    private var file: File? = null
    private var totalBytes = 0
    private var sampleRate = 16000
    private var channels = 1
    private var bitsPerSample = 16
    /**
     * Unbounded hand-off from callers of write to the writer thread; each entry is a private copy
     * of one packet.
     */
    private val queue = LinkedBlockingQueue<ByteArray>()
    /**
     * While true the writer thread keeps polling; close clears it so the loop ends once the queue
     * is also empty.
     */
    private val writing = AtomicBoolean(false)
    /**
     * Set when a write throws on either thread; a saving close then returns false.
     */
    private val failed = AtomicBoolean(false)
    private var thread: Thread? = null

    fun setAudioConfig(sampleRate: Int, channels: Int, bitsPerSample: Int = 16) {
        this.sampleRate = sampleRate
        // Channels below 1 become 1 and any depth other than 8 or 16 falls back to 16, e.g. 24
        // becomes 16; the sample rate is taken as given.
        this.channels = channels.coerceAtLeast(1)
        this.bitsPerSample = if (bitsPerSample == 8 || bitsPerSample == 16) bitsPerSample else 16
    }

    /**
     * Closes any earlier recording without saving, which deletes its file. A blank path leaves the
     * writer closed, so later write calls are dropped; an existing file at the path is truncated.
     */
    fun open(filePath: String) {
        close(false)
        if (filePath.isBlank()) return

        val target = File(filePath)
        target.parentFile?.mkdirs()
        val stream = FileOutputStream(target)
        stream.write(wavHeader(0))

        output = stream
        file = target
        totalBytes = 0
        failed.set(false)
        writing.set(true)
        thread =
            Thread {
                try {
                    // The 50 ms poll timeout lets the loop notice that writing was cleared, and it
                    // keeps going until the queue is drained too.
                    while (writing.get() || queue.isNotEmpty()) {
                        val packet = queue.poll(50, TimeUnit.MILLISECONDS) ?: continue
                        output?.write(packet)
                    }
                    output?.flush()
                } catch (error: Exception) {
                    failed.set(true)
                    Log.d(TAG, "write wav failed: ${error.message}")
                }
            }.also {
                it.name = "native-system-audio-wav-writer"
                it.start()
            }
    }

    fun write(data: ByteArray) {
        if (output == null || file == null) return
        // Copied so the caller may reuse its buffer right after returning.
        queue.offer(data.copyOf())
        totalBytes += data.size
    }

    /**
     * Returns false when nothing is open, when only the header was written, when a write failed or
     * on an exception; returns true after a discard or a clean save.
     */
    fun close(save: Boolean): Boolean {
        val target = file ?: return false
        writing.set(false)
        try {
            // Waits for the writer thread to finish. Packets still queued after the join are
            // written below on this thread.
            thread?.join()
        } catch (_: Exception) {
        }

        try {
            while (true) {
                val packet = queue.poll() ?: break
                output?.write(packet)
            }
            output?.flush()
        } catch (_: Exception) {
            failed.set(true)
        }

        try {
            output?.flush()
        } catch (_: Exception) {
        }

        return try {
            output?.close()
            output = null
            if (!save) {
                target.delete()
                true
            } else if (target.length() <= 44) {
                // Nothing beyond the 44-byte header was written
                target.delete()
                false
            } else {
                // Measured from the file rather than counted, so only bytes that reached disk
                // count; e.g. a 32044-byte file gives 32000 data bytes and a RIFF size of 32036.
                val dataLength = (target.length() - 44L).coerceAtLeast(0L).toInt()
                val header = wavHeader(dataLength)
                RandomAccessFile(target, "rw").use { randomAccessFile ->
                    randomAccessFile.seek(0)
                    randomAccessFile.write(header)
                }
                Log.d(TAG, "WAV文件保存完成: ${target.absolutePath}")
                Log.d(TAG, "文件大小: ${target.length()} 字节，音频数据: $dataLength 字节")
                // Some packets could not be written, so the recording is incomplete.
                !failed.get()
            }
        } catch (error: Exception) {
            Log.d(TAG, "close wav failed: ${error.message}")
            false
        } finally {
            output = null
            file = null
            thread = null
            totalBytes = 0
            queue.clear()
            writing.set(false)
        }
    }

    /**
     * Keeps the file in its directory and appends .wav to newName; refuses to overwrite and
     * returns the renameTo result.
     */
    fun renameFile(filePath: String, newName: String): Boolean {
        val file = File(filePath)
        if (!file.exists()) return false
        val target = File(file.parentFile, "$newName.wav")
        if (target.exists()) return false
        return file.renameTo(target)
    }

    fun moveFile(sourcePath: String, destPath: String): Boolean {
        val source = File(sourcePath)
        if (!source.exists()) return false
        val dest = File(destPath)
        dest.parentFile?.mkdirs()
        if (dest.exists() && !dest.delete()) return false
        return try {
            // An existing destination was already removed; when rename fails the bytes are copied
            // and the source deleted, and true is returned even if that delete fails.
            if (!source.renameTo(dest)) {
                FileInputStream(source).use { input ->
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                    }
                }
                source.delete()
            }
            true
        } catch (error: Exception) {
            Log.d(TAG, "move file failed: ${error.message}")
            false
        }
    }

    /**
     * Builds the 44-byte little-endian PCM header: RIFF size is dataLength + 36, fmt chunk size
     * 16, format 1. At 16000 Hz, 1 channel and 16 bits, byteRate is 32000 and blockAlign 2.
     */
    private fun wavHeader(dataLength: Int): ByteArray {
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val blockAlign = (bitsPerSample / 8) * channels
        val totalDataLen = dataLength + 36

        return byteArrayOf(
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            (totalDataLen and 0xff).toByte(), ((totalDataLen shr 8) and 0xff).toByte(), ((totalDataLen shr 16) and 0xff).toByte(), ((totalDataLen shr 24) and 0xff).toByte(),
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
            16, 0, 0, 0,
            1, 0,
            (channels and 0xff).toByte(), ((channels shr 8) and 0xff).toByte(),
            (sampleRate and 0xff).toByte(), ((sampleRate shr 8) and 0xff).toByte(), ((sampleRate shr 16) and 0xff).toByte(), ((sampleRate shr 24) and 0xff).toByte(),
            (byteRate and 0xff).toByte(), ((byteRate shr 8) and 0xff).toByte(), ((byteRate shr 16) and 0xff).toByte(), ((byteRate shr 24) and 0xff).toByte(),
            (blockAlign and 0xff).toByte(), ((blockAlign shr 8) and 0xff).toByte(),
            (bitsPerSample and 0xff).toByte(), ((bitsPerSample shr 8) and 0xff).toByte(),
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            (dataLength and 0xff).toByte(), ((dataLength shr 8) and 0xff).toByte(), ((dataLength shr 16) and 0xff).toByte(), ((dataLength shr 24) and 0xff).toByte(),
        )
    }

    companion object {
        private const val TAG = "WavFileWriter"
    }
}
