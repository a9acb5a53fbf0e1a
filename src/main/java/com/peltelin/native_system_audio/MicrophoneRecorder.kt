/*
 * Records microphone PCM through an AudioRecord on a background thread, writing each chunk to a
 * WAV file and handing a copy to the audio callback. start tears down any previous run, opens the
 * file, and builds and checks the AudioRecord. It then posts to the main looper to take the
 * microphone foreground hold and, in a second post, begins recording and reports the outcome
 * through onComplete. The read thread and callers share two atomic flags: clearing recording ends
 * the loop, and setting paused makes it sleep and poll. stop clears both flags, joins the thread,
 * releases the record and its own foreground hold, and returns the result of the writer's close.
 */
package com.peltelin.native_system_audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native Android microphone-only recorder.
 */
internal class MicrophoneRecorder(
    private val context: Context,
    private val audioCallback: (ByteArray) -> Unit,
) {
    companion object {
        private const val TAG = "MicrophoneRecorder"
        /**
         * The AudioRecord gets twice the minimum buffer while each read asks for only the minimum,
         * so the record can hold two reads; with a minimum of 1280 bytes the record buffer is 2560
         * and each read chunk is 1280.
         */
        private const val BUFFER_MULTIPLIER = 2
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * While paused, the read loop sleeps in 20 ms steps rather than blocking, so it notices
         * resume or stop within about that time.
         */
        private const val PAUSE_POLL_MS = 20L
        private const val THREAD_NAME = "native-system-microphone-recorder"

        private fun inputChannelMask(channels: Int): Int {
            // Any count above 1 selects stereo and anything else selects mono, so 1, 0 or a
            // negative value all capture mono.
            return if (channels <= 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        }
    }

    private val wavWriter = WavFileWriter()

    private var sampleRate: Int = 16000
    private var channels: Int = 1
    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    private val recording = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    /** Whether this recorder holds a MICROPHONE foreground reference, so stop releases only its own. */
    @Volatile
    private var holdsForeground = false

    fun setAudioConfig(sampleRate: Int, channels: Int) {
        this.sampleRate = sampleRate
        // Channels are clamped to at least 1, so 0 or a negative value becomes mono; the sample
        // rate is taken as given, and an unsupported rate shows up later as a non-positive minimum
        // buffer size in start.
        this.channels = channels.coerceAtLeast(1)
        wavWriter.setAudioConfig(sampleRate, this.channels)
    }

    fun start(
        filePath: String,
        @Suppress("UNUSED_PARAMETER") _acceptAudioData: Boolean,
        onComplete: (Boolean) -> Unit,
    ) {
        // Starting again first tears down any previous run: its thread, AudioRecord and its own
        // foreground hold are released, and its file is closed without saving.
        stop(false)
        // The writer gets the current rate and channel count again just before opening, so the
        // header matches this capture even if setAudioConfig was never called (defaults 16000 Hz,
        // mono).
        wavWriter.setAudioConfig(sampleRate, channels)
        wavWriter.open(filePath)

        val channelMask = inputChannelMask(channels)
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, ENCODING)
        // getMinBufferSize returns a negative error code for an unsupported rate or channel mask,
        // so nothing is constructed in that case.
        if (minBufferSize <= 0) {
            Log.d(TAG, "invalid min buffer size: $minBufferSize")
            wavWriter.close(false)
            onComplete(false)
            return
        }

        audioRecord = createAudioRecord(channelMask, minBufferSize)
        // The AudioRecord constructor reports device or permission failure through its state
        // rather than by throwing, so the state is checked before any foreground hold is taken.
        if (!isAudioRecordReady()) {
            releaseAudioRecord()
            wavWriter.close(false)
            onComplete(false)
            return
        }

        // onComplete is not called here on success; it runs later on the main thread, after the
        // foreground hold and the recording start.
        startForegroundRecording(minBufferSize, onComplete)
    }

    fun pause() {
        paused.set(true)
    }

    fun resume() {
        paused.set(false)
    }

    fun stop(save: Boolean): Boolean {
        recording.set(false)
        paused.set(false)
        try {
            // The join waits at most 500 ms for the read loop to see the cleared recording flag
            // before the record is stopped and released.
            recordThread?.join(500)
        } catch (_: Exception) {
        }
        recordThread = null

        stopAndReleaseAudioRecord()
        // The flag makes the release happen once per successful acquire, so repeated stop calls
        // never release a hold this recorder did not take.
        if (holdsForeground) {
            holdsForeground = false
            try {
                ForegroundServices.release(context, ForegroundServiceKind.MICROPHONE)
            } catch (_: Exception) {
            }
        }

        return wavWriter.close(save)
    }

    fun moveFile(sourcePath: String, destPath: String): Boolean {
        return wavWriter.moveFile(sourcePath, destPath)
    }

    fun renameFile(filePath: String, newName: String): Boolean {
        return wavWriter.renameFile(filePath, newName)
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecord(channelMask: Int, minBufferSize: Int): AudioRecord {
        return AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            channelMask,
            ENCODING,
            minBufferSize * BUFFER_MULTIPLIER,
        )
    }

    private fun isAudioRecordReady(): Boolean {
        return audioRecord?.state == AudioRecord.STATE_INITIALIZED
    }

    private fun startForegroundRecording(minBufferSize: Int, callback: (Boolean) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        val record = audioRecord
        handler.post {
            // The post runs later, so if stop or another start replaced or cleared audioRecord in
            // the meantime, the identity check fails and the callback gets false without taking a
            // foreground hold.
            if (record == null || audioRecord !== record) {
                callback(false)
                return@post
            }
            try {
                // If acquiring fails, stop(false) releases the record and closes the file unsaved
                // before the callback reports false.
                ForegroundServices.acquire(context, ForegroundServiceKind.MICROPHONE)
                holdsForeground = true
            } catch (e: Exception) {
                Log.d(TAG, "acquire microphone foreground failed: ${e.message}")
                stop(false)
                callback(false)
                return@post
            }

            handler.post {
                // The check is repeated because a stop can run between the two posts; in that case
                // the hold has already been released by that stop and recording is not begun.
                if (audioRecord !== record) {
                    callback(false)
                    return@post
                }
                callback(beginRecordingInternal(minBufferSize))
            }
        }
    }

    private fun beginRecordingInternal(minBufferSize: Int): Boolean {
        return try {
            // Both flags are set before the thread starts, so the loop's first check sees
            // recording as true; any exception here runs stop(false), which also releases the
            // foreground hold.
            audioRecord?.startRecording()
            recording.set(true)
            paused.set(false)

            recordThread =
                createRecordThread(minBufferSize).also {
                    it.start()
                }
            true
        } catch (e: Exception) {
            Log.d(TAG, "start microphone failed: ${e.message}")
            stop(false)
            false
        }
    }

    private fun createRecordThread(bufferSize: Int): Thread {
        return Thread(
            {
                val buffer = ByteArray(bufferSize)
                while (recording.get()) {
                    if (paused.get()) {
                        Thread.sleep(PAUSE_POLL_MS)
                        continue
                    }
                    // A null record counts as 0. A negative error code from read() is never
                    // forwarded and ends the loop.
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    if (read > 0) {
                        // The buffer is reused by the next read, so each chunk is copied, and a
                        // short read is trimmed; reading 640 of 1280 bytes gives a 640-byte frame
                        // for both the writer and the callback.
                        val frame = copyFrame(buffer, read)
                        wavWriter.write(frame)
                        audioCallback(frame)
                    } else if (read < 0) {
                        Log.d(TAG, "read failed: $read")
                        break
                    }
                }
            },
            THREAD_NAME,
        )
    }

    private fun stopAndReleaseAudioRecord() {
        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }
        releaseAudioRecord()
    }

    private fun releaseAudioRecord() {
        audioRecord?.release()
        audioRecord = null
    }

    private fun copyFrame(buffer: ByteArray, size: Int): ByteArray {
        return if (size == buffer.size) buffer.copyOf() else buffer.copyOf(size)
    }
}
