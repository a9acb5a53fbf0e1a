/*
 * Captures the screen through a MediaProjection virtual display that renders into an ImageReader.
 * On API 29 and up it also records system playback audio as 16 kHz mono PCM16 chunks and hands
 * them to the audio callback. startCapture builds the pipeline in order: projection, a dedicated
 * handler thread, a stop callback, the reader and its frame listener, the virtual display that
 * feeds the reader's surface, then the audio thread. The frame listener and the projection's
 * onStop run on that handler thread, and teardown is moved onto it when possible so it runs in
 * sequence with frame handling. The releasing flag, shared by the listener and releaseCapture,
 * drops frames once teardown starts and lets teardown run only once per session.
 */
package com.peltelin.native_system_audio

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.annotation.RequiresApi

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通用 Android 屏幕采集管理器。
 *
 * - 通过 MediaProjection + ImageReader 采集屏幕帧。
 * - Android 10+ (API 29) 额外通过 `AudioPlaybackCaptureConfiguration` 采集系统播放音频，
 *   以 pcm16 单声道 16000 Hz 交给 `audioCallback`；更低版本只采集屏幕帧。
 */
class ScreenCaptureManager(private val context: Context) {
    /**
     * Non-null while a session is active; startCapture returns at once while this is set, so a
     * second start without a stop does nothing.
     */
    private var mediaProjection: MediaProjection? = null
    /**
     * Kept so releaseCapture can unregister the same instance from the projection.
     */
    private var projectionCallback: MediaProjection.Callback? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var handler: Handler? = null
    private var handlerThread: HandlerThread? = null

    /**
     * Clamped to 0..100 in startCapture and read by the frame listener on the handler thread.
     */
    private var jpegQuality: Int = 80

    /** 释放进行中的标记：防止重复释放，并让帧回调在释放期间直接退出 */
    private val releasing = AtomicBoolean(false)

    // ---- 系统音频捕获相关状态 ----
    private var audioRecord: AudioRecord? = null
    private var audioThread: Thread? = null
    /**
     * Loop condition of the audio thread; clearing it in stopAudioCapture lets the thread finish
     * its current read and exit.
     */
    private val audioCapturing = AtomicBoolean(false)
    /**
     * Read again for every chunk on the audio thread, so it can be replaced or cleared while
     * capture runs; with null, chunks are read and dropped.
     */
    private var audioCallback: ((ByteArray) -> Unit)? = null

    fun setAudioCallback(audioCallback: ((ByteArray) -> Unit)?) {
        this.audioCallback = audioCallback
    }

    /**
     * resultCode and data are passed unchanged to MediaProjectionManager.getMediaProjection. Null
     * targets fall back to the real display metrics: a 1080x2400 display at 420 dpi with no
     * targets gives a 1080x2400 virtual display at 420 dpi.
     */
    @Suppress("LongParameterList")
    fun startCapture(
        resultCode: Int,
        data: Intent,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
        targetDpi: Int? = null,
        jpegQuality: Int = 80,
    ) {
        if (mediaProjection != null) return
        this.jpegQuality = jpegQuality.coerceIn(0, 100)

        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = manager.getMediaProjection(resultCode, data)
        mediaProjection = projection
        // On failure mediaProjection stays null so a later call can retry, and no thread or reader
        // has been created yet.
        if (projection == null) {
            Log.d(TAG, "MediaProjection 创建失败")
            return
        }

        val metrics = getRealDisplayMetrics()
        val width = targetWidth ?: metrics.widthPixels
        val height = targetHeight ?: metrics.heightPixels
        val densityDpi = targetDpi ?: metrics.densityDpi

        // Hosts the projection callback, the frame listener and the virtual display;
        // releaseCapture quits it.
        handlerThread = HandlerThread("NativeScreenCaptureThread").also { it.start() }
        handler = Handler(handlerThread!!.looper)

        // A previous releaseCapture left this true; without the reset every frame of the new
        // session would be dropped and a later stop would return at once.
        releasing.set(false)

        // When the system stops the projection, everything else is torn down, but the projection
        // is not stopped a second time.
        val callback = object : MediaProjection.Callback() {
            override fun onStop() {
                releaseCapture(shouldStopProjection = false)
            }
        }
        projectionCallback = callback
        projection.registerCallback(callback, handler)

        // Two images let the producer fill one while the listener holds the other;
        // acquireLatestImage then skips stale frames.
        imageReader = ImageReader.newInstance(
            width,
            height,
            PixelFormat.RGBA_8888,
            /* maxImages = */ 2,
        )
        imageReader?.setOnImageAvailableListener(
            { reader ->
                if (releasing.get()) return@setOnImageAvailableListener
                // A failed acquire only skips this callback.
                val image: Image? = try {
                    reader.acquireLatestImage()
                } catch (e: Exception) {
                    Log.d(TAG, "acquireLatestImage 失败: ${e.message}")
                    null
                }
                if (image == null) return@setOnImageAvailableListener

                // Checked again because release may have begun during the acquire; the image is
                // still closed so its buffer returns to the reader.
                if (releasing.get()) {
                    try {
                        image.close()
                    } catch (_: Exception) {}
                    return@setOnImageAvailableListener
                }

                try {
                    val w = image.width
                    val h = image.height
                    val plane = image.planes[0]
                    // This early return still passes through finally, so the image is closed.
                    if (w <= 0 || h <= 0) return@setOnImageAvailableListener
                    val bitmap = rgbaPlaneToArgbBitmap(w, h, plane) ?: return@setOnImageAvailableListener
                    ByteArrayOutputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, this.jpegQuality, out)
                    }
                    // A bitmap is created for every frame, so its pixel memory is freed right
                    // after encoding.
                    bitmap.recycle()
                } catch (e: Exception) {
                    Log.d(TAG, "处理屏幕帧失败: ${e.message}")
                } finally {
                    try {
                        image.close()
                    } catch (_: Exception) {}
                }
            },
            handler,
        )

        // AUTO_MIRROR shows the default display's content; because the target is the reader's
        // surface, each rendered frame fires the listener above.
        virtualDisplay = projection.createVirtualDisplay(
            "NativeSystemAudioScreenCapture",
            width,
            height,
            densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader!!.surface,
            /* callback = */ null,
            handler,
        )

        // Android 10+ (API 29) 才支持 AudioPlaybackCapture；低版本无法拿到系统播放音源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Audio starts only after the video pipeline exists; startAudioCapture catches and
            // logs its own failures, so screen capture continues without audio.
            startAudioCapture(projection)
        } else {
            Log.d(TAG, "当前系统版本不支持 AudioPlaybackCapture")
        }

        Log.d(TAG, "屏幕捕获已启动 ${width}x${height}@${densityDpi}dpi")
    }

    // ---- 系统音频捕获 ----

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun startAudioCapture(projection: MediaProjection) {
        try {
            // Only playback tagged as media, game or assistance sonification is captured; other
            // usages are not matched.
            val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build()

            // pcm16 单声道 16000 Hz
            val audioFormat = AudioFormat.Builder()
                .setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()

            // A non-positive result means the format is unsupported, which the check below
            // handles.
            val bufferSize = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (bufferSize <= 0) {
                Log.d(TAG, "无效系统音频缓冲区: $bufferSize")
                return
            }

            // The internal buffer is twice the minimum while each read asks for the minimum: a
            // 1280-byte minimum gives a 2560-byte buffer and 1280-byte reads, which is 640 samples
            // or 40 ms at 16 kHz.
            audioRecord = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(bufferSize * 2)
                .build()

            audioRecord?.startRecording()
            // Set before the thread starts so its loop does not exit on the first check.
            audioCapturing.set(true)
            audioThread = Thread {
                val buffer = ByteArray(bufferSize)
                while (audioCapturing.get()) {
                    // Copied to a local because stopAudioCapture may clear the field from another
                    // thread; a null record counts as 0 bytes and the loop checks the flag again.
                    val audioStream = audioRecord
                    val bytesRead = if (audioStream != null) {
                        audioStream.read(buffer, 0, bufferSize)
                    } else {
                        0
                    }
                    if (bytesRead > 0) {
                        val cb = audioCallback
                        if (cb != null) {
                            // The buffer is reused by the next read, so the consumer always
                            // receives its own array.
                            cb(if (bytesRead == bufferSize) buffer.copyOf(bufferSize) else buffer.copyOf(bytesRead))
                        }
                    } else if (bytesRead < 0) {
                        // Negative values are AudioRecord error codes and end the reading thread.
                        Log.d(TAG, "读取系统音频失败: $bytesRead")
                        break
                    }
                }
            }.apply {
                name = "native-system-playback-capture"
                start()
            }
        } catch (e: Exception) {
            Log.d(TAG, "启动系统音频捕获失败: ${e.message}")
            // Tears down a recorder or thread left half-built by the failure.
            stopAudioCapture()
        }
    }

    /**
     * Clears the flag, waits at most 300 ms for the thread, then stops and releases the recorder.
     */
    private fun stopAudioCapture() {
        audioCapturing.set(false)
        try {
            audioThread?.join(300)
        } catch (_: Exception) {}
        audioThread = null
        try {
            audioRecord?.stop()
        } catch (_: Exception) {}
        audioRecord?.release()
        audioRecord = null
    }

    /**
     * Unlike the onStop path, this also stops the projection itself.
     */
    fun stopCapture() {
        releaseCapture(shouldStopProjection = true)
    }

    private fun releaseCapture(shouldStopProjection: Boolean) {
        // Only the first of concurrent callers, such as stopCapture and onStop, does the teardown;
        // later calls return until startCapture resets the flag.
        if (!releasing.compareAndSet(false, true)) return

        val h = handler
        // 释放逻辑优先在 handler 线程执行，与帧回调串行。
        val runReleaseOnLooper = Runnable {
            try {
                imageReader?.setOnImageAvailableListener(null, null)
            } catch (_: Exception) {}

            try {
                virtualDisplay?.release()
            } catch (_: Exception) {}
            try {
                virtualDisplay = null

                try {
                    imageReader?.close()
                } catch (_: Exception) {}
                imageReader = null

                stopAudioCapture()

                val projection = mediaProjection
                val projectionCallback = projectionCallback
                // Unregistered before stop() so onStop is not delivered back to this manager for
                // its own stop request.
                if (projection != null && projectionCallback != null) {
                    try {
                        projection.unregisterCallback(projectionCallback)
                    } catch (_: Exception) {}
                }
                if (shouldStopProjection && projection != null) {
                    try {
                        projection.stop()
                    } catch (_: Exception) {}
                }
                mediaProjection = null
                this.projectionCallback = null

                // quitSafely still runs messages already queued, such as pending frame callbacks,
                // and these return early because releasing is set.
                handlerThread?.quitSafely()
                handlerThread = null
                handler = null
            } catch (e: Exception) {
                Log.d(TAG, "停止捕获失败: ${e.message}")
            }
        }

        // Runs inline when there is no handler or the caller is already on its thread (as from
        // onStop), because posting and waiting there would block the thread the post needs.
        if (h == null || Looper.myLooper() === h.looper) {
            runReleaseOnLooper.run()
        } else {
            // Otherwise the teardown is posted and the caller waits; if the post is refused, two
            // seconds pass, or the wait is interrupted, the teardown runs on the calling thread
            // instead.
            val latch = CountDownLatch(1)
            val posted = h.post {
                try {
                    runReleaseOnLooper.run()
                } finally {
                    latch.countDown()
                }
            }
            if (posted) {
                try {
                    if (!latch.await(2, TimeUnit.SECONDS)) {
                        Log.d(TAG, "releaseCapture 等待 handler 超时，同步兜底释放")
                        runReleaseOnLooper.run()
                    }
                } catch (_: InterruptedException) {
                    // Restores the interrupt status so the caller can still see it.
                    Thread.currentThread().interrupt()
                    runReleaseOnLooper.run()
                }
            } else {
                runReleaseOnLooper.run()
            }
        }
    }

    /** 处理 ImageReader 返回的 RGBA 数据，解决 pixelStride > 1 与 rowPadding 的手工拷贝。 */
    private fun rgbaPlaneToArgbBitmap(w: Int, h: Int, plane: Image.Plane): Bitmap? {
        // An RGBA_8888 image has the same byte layout in memory as an ARGB_8888 bitmap, so bytes
        // are copied without swapping channels. Returns null when a stride is invalid or a row
        // would run past the buffer.
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        if (pixelStride <= 0 || rowStride <= 0) return null
        // With width 1080 and pixelStride 4, a row holds 4320 bytes; if rowStride is 4352, each
        // row carries 32 padding bytes and the slow path is taken.
        val rowWidthBytes = w * pixelStride
        // The duplicate has its own position and limit, so the image's buffer is left untouched;
        // clear sets position 0 and limit to capacity.
        val buffer: ByteBuffer = plane.buffer.duplicate()
        buffer.clear()
        // 快速路径：整块像素与 row 都是连续的
        if (rowStride == rowWidthBytes && buffer.remaining() >= w * h * pixelStride) {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(buffer)
            return bitmap
        }
        // 慢速路径：逐行拷贝，丢弃每行尾部的 padding
        val packed = ByteArray(rowWidthBytes * h)
        val tmp = buffer
        val capacity = tmp.capacity()
        var outPos = 0
        for (y in 0 until h) {
            val src = y * rowStride
            // Row y starts at y * rowStride. The last row can be shorter than rowStride, so only
            // rowWidthBytes has to fit within capacity.
            if (src < 0 || src + rowWidthBytes > capacity) return null
            tmp.position(src)
            tmp.get(packed, outPos, rowWidthBytes)
            outPos += rowWidthBytes
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(packed))
        return bitmap
    }

    /**
     * Real metrics cover the whole display including system bar areas, so the default capture size
     * is the full screen.
     */
    private fun getRealDisplayMetrics(): DisplayMetrics {
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    companion object {
        private const val TAG = "ScreenCaptureManager"
    }
}
