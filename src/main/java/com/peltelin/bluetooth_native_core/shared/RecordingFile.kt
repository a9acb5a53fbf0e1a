/*
 * Writes one recording session at a time to a timestamped file in the app's external files
 * directory, handing the disk writes to a background thread. creatingFiles opens the file and
 * starts the writer. The save methods only queue bytes, and only while a file is open. closeFile
 * stops the writer, waits for it to drain the queue, closes the stream and deletes the file if
 * nothing reached disk. Stream, file, queue and flag are shared between the caller and the writer
 * thread.
 */
package com.peltelin.bluetooth_native_core.shared

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class RecordingFile(private val context: Context) {

    private var fos: java.io.FileOutputStream? = null
    private var currentAudioFile: File? = null
    /**
     * Counts bytes accepted into the queue, not bytes confirmed on disk; each creatingFiles resets
     * it.
     */
    private var totalBytesWritten = 0
    private val dataBuffer = mutableListOf<ByteArray>()
    /**
     * Used as the name prefix on the next creatingFiles; a blank value falls back to
     * decoded_audio.
     */
    var fileName = ""

    /** 异步写入队列 */
    private val writeQueue = java.util.concurrent.LinkedBlockingQueue<ByteArray>()
    /**
     * The writer keeps taking work while this is true; after closeFile clears it, the writer exits
     * once the queue is empty.
     */
    private val isWriting = java.util.concurrent.atomic.AtomicBoolean(false)
    private var writeThread: Thread? = null
    fun creatingFiles() {

        // Reopening while a file is open first finalizes that file, so its writer is joined before
        // a new one starts.
        if (fos != null  || currentAudioFile != null) {
            closeFile()
        }

        val now = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault())
            .format(java.util.Date())
        val pcmName = "${if (fileName.isBlank()) "decoded_audio" else fileName}_${now}.opus"
        currentAudioFile = File(context.getExternalFilesDir(null), pcmName)

        // createNewFile returns false if the name exists, and the stream opens in append mode, so
        // a same-second name collision appends to that file.
        currentAudioFile!!.createNewFile()
        fos = FileOutputStream(currentAudioFile, true)

        totalBytesWritten = 0

        startWriteThread()

        Log.d(
            "RecordingFile",
            "创建 opus 文件: ${currentAudioFile?.absolutePath}"
        )
    }

    /** 启动后台写线程 */
    private fun startWriteThread() {
        // The guard keeps a single writer alive; because closeFile clears the flag, the next
        // creatingFiles starts a fresh thread.
        if (isWriting.get()) return
        isWriting.set(true)
        writeThread = Thread {
            try {
                // The loop outlives the flag until the queue is empty, which is what closeFile's
                // join relies on; poll does not block, so an idle loop keeps re-checking.
                while (isWriting.get() || writeQueue.isNotEmpty()) {
                    val buffer = writeQueue.poll() ?: continue
                    try {
                        // A failed write is logged and only that chunk is lost; the loop continues
                        // with the next one.
                        fos?.write(buffer)
                    } catch (e: Exception) {
                        Log.d("", "异步写入音频数据失败: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.d("", "异步写入音频数据失败: ${e.message}")
            }
        }.also { it.start() }
    }
    /**
     * 保存音频数据到文件
     */
    fun saveAudioDataToWav(buffer: ByteArray) {
        if (fos == null || currentAudioFile == null) return
        // The array is queued by reference, so the caller must not modify it until the writer has
        // written it.
        writeQueue.offer(buffer)
        totalBytesWritten += buffer.size
    }
    /**
     * 保存日志信息到文件（使用UTF-8编码）
     */
    internal fun saveAudioDataToWav(logMessage: String) {
        if(fos == null || currentAudioFile == null) return
        try {
            // Text goes through the same queue as audio bytes, so all chunks reach the file in the
            // order they were queued.
            val logBytes = "${logMessage}\n".toByteArray(Charsets.UTF_8)
            writeQueue.offer(logBytes)
            totalBytesWritten += logBytes.size
            Log.d(
                "RecordingFile",
                "保存日志信息: ${logMessage.length} 字符, ${logBytes.size} 字节 (UTF-8)"
            )
        } catch (e: Exception) {
            Log.d("RecordingFile", "UTF-8编码转换失败: ${e.message}")
        }
    }
    /**
     * 关闭当前文件
     */
    fun closeFile() {
        try {
            if (fos != null && currentAudioFile != null) {
                // 1) 停止写线程并等待它排空队列
                isWriting.set(false)
                // The wait lasts until the thread has drained the queue, so the stream is closed
                // only after every queued chunk has been written.
                writeThread?.join()
                // 2) 关闭 FileOutputStream
                fos?.close()

                // An empty session leaves no file behind.
                currentAudioFile?.let { file ->
                    if (file.length() <= 0) {
                        file.delete()
                        Log.d("RecordingFile", "opus 文件过小已删除: ${file.absolutePath}")
                    } else {
                        Log.d(
                            "RecordingFile",
                            "opus 文件保存完成: ${file.absolutePath} (${file.length()} bytes)"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("RecordingFile", "关闭 opus 失败: ${e.message}")
        } finally {
            // These resets run even if join or close throws, so the object is ready for the next
            // creatingFiles.
            fos = null
            currentAudioFile = null
            writeThread = null
            writeQueue.clear()
        }
    }

    /**
      * 保存音频数据（UTF-8格式）
    */
    internal fun saveAudioDataAsUtf8Hex(buffer: ByteArray, addTimestamp: Boolean = true) {
        if(fos == null || currentAudioFile == null) return
        try {
            val timestamp = if (addTimestamp) {
                val timeFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.getDefault())
                "[${timeFormat.format(java.util.Date())}] "
            } else {
                ""
            }

            // Each byte becomes two uppercase hex digits separated by spaces, e.g. 0x0A, 0xFF give
            // 0A FF.
            val hexString = buffer.joinToString(" ") { "%02X".format(it) }
            val content = "${timestamp}音频数据 (${buffer.size} 字节): $hexString\n"

            // 将字符串转换为UTF-8字节数组
            val utf8Bytes = content.toByteArray(Charsets.UTF_8)

            // UTF-8字节排队写入（与 saveAudioDataToWav 一致）
            writeQueue.offer(utf8Bytes)
            totalBytesWritten += utf8Bytes.size

            Log.d(
                "RecordingFile",
                "保存UTF-8格式音频数据: ${buffer.size} 字节 -> ${utf8Bytes.size} UTF-8字节"
            )
        } catch (e: Exception) {
            Log.d("RecordingFile", "UTF-8格式保存失败: ${e.message}")
        }
    }
}
