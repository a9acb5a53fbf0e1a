/*
 * Records 16 kHz mono PCM16 from the microphone on a background thread and passes each chunk read
 * to a caller-supplied callback. start always calls stop first. It then may apply a
 * voice-communication route through AudioRouteController, creates and starts an AudioRecord while
 * holding a microphone foreground service, and launches the reading thread. stop and the failure
 * paths undo these in reverse order: thread, recorder, foreground service, route. The recording
 * flag is shared between the caller's thread and the reading thread, and apart from a read error
 * it is what ends the loop.
 */
package com.peltelin.native_system_audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android VoIP-style microphone capture helper.
 *
 * Uses the VOICE_COMMUNICATION audio source together with AudioRouteController
 * when managing the communication route, and VOICE_RECOGNITION otherwise.
 */
class VoiceCommMicCapture(private val context: Context) {
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null
    /**
     * Non-null only while a route applied by start has not been restored; restoreRoute consumes it
     * once.
     */
    private var routeToken: AudioRouteController.VoiceCommunicationRouteToken? = null
    private val recording = AtomicBoolean(false)
    /**
     * Tracks whether acquire was called, so release matches it once even when stop runs
     * repeatedly.
     */
    private val microphoneForegroundHeld = AtomicBoolean(false)

    /**
     * Returns false without starting a thread if the buffer size is invalid, the recorder fails to
     * initialize, or startRecording throws; on each of these paths the applied route is restored.
     */
    fun start(
        manageCommunicationRoute: Boolean = true,
        onPcm16Chunk: (ByteArray) -> Unit,
    ): Boolean {
        // A repeated start first ends the previous session, so its recorder, thread and route are
        // released rather than replaced in place.
        stop()

        routeToken =
            if (manageCommunicationRoute) {
                AudioRouteController.applyVoiceCommunicationCaptureRoute(context)
            } else {
                null
            }
        val minBuffer =
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                CHANNEL_MASK,
                ENCODING,
            )
        if (minBuffer <= 0) {
            Log.d(TAG, "invalid min buffer: $minBuffer")
            restoreRoute()
            return false
        }

        // A recorder that fails to initialize is released here because audioRecord has not been
        // assigned yet.
        val record = createAudioRecord(minBuffer, manageCommunicationRoute)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG, "AudioRecord not initialized")
            record.release()
            restoreRoute()
            return false
        }
        audioRecord = record
        // startRecording does its own cleanup when it fails.
        if (!startRecording(record)) {
            return false
        }

        val thread = createCaptureThread(minBuffer, onPcm16Chunk)
        thread.start()
        captureThread = thread
        return true
    }

    fun stop() {
        recording.set(false)
        try {
            // Waits up to 800 ms for the loop to see the cleared flag before the recorder is
            // stopped under it.
            captureThread?.join(STOP_JOIN_TIMEOUT_MS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (_: Exception) {
        }
        captureThread = null

        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }
        audioRecord?.release()
        audioRecord = null
        releaseMicrophoneForeground()
        restoreRoute()
    }

    private fun createAudioRecord(
        minBuffer: Int,
        manageCommunicationRoute: Boolean,
    ): AudioRecord {
        val source =
            if (manageCommunicationRoute) {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
                MediaRecorder.AudioSource.VOICE_RECOGNITION
            }
        // The internal buffer is twice the minimum while the thread reads minBuffer bytes at a
        // time: a 1280-byte minimum gives a 2560-byte buffer and 40 ms reads.
        return AudioRecord(
            source,
            SAMPLE_RATE_HZ,
            CHANNEL_MASK,
            ENCODING,
            minBuffer * BUFFER_MULTIPLIER,
        )
    }

    private fun startRecording(record: AudioRecord): Boolean {
        // Set before the recorder starts so the thread created afterwards enters its loop; it is
        // cleared again if starting throws.
        recording.set(true)
        try {
            // The microphone foreground service is acquired before recording begins and is held
            // until stop or failure.
            if (microphoneForegroundHeld.compareAndSet(false, true)) {
                ForegroundServices.acquire(context, ForegroundServiceKind.MICROPHONE)
            }
            record.startRecording()
            return true
        } catch (e: Exception) {
            Log.d(TAG, "startRecording failed", e)
            recording.set(false)
            releaseMicrophoneForeground()
            audioRecord?.release()
            audioRecord = null
            restoreRoute()
            return false
        }
    }

    private fun releaseMicrophoneForeground() {
        if (microphoneForegroundHeld.compareAndSet(true, false)) {
            try {
                ForegroundServices.release(context, ForegroundServiceKind.MICROPHONE)
            } catch (_: Exception) {
            }
        }
    }

    private fun createCaptureThread(
        bufferSize: Int,
        onPcm16Chunk: (ByteArray) -> Unit,
    ): Thread =
        Thread(
            Runnable {
                val buffer = ByteArray(bufferSize)
                while (recording.get()) {
                    // A null recorder counts as 0 bytes, so the loop just checks the flag again.
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    if (read > 0) {
                        // The buffer is reused by the next read, so each callback gets its own
                        // array.
                        onPcm16Chunk(buffer.copyFrame(read))
                    } else if (read < 0) {
                        Log.d(TAG, "read failed: $read")
                        break
                    }
                }
            },
            "voice-comm-mic-capture",
        )

    /**
     * Both branches return a new array holding the first size bytes.
     */
    private fun ByteArray.copyFrame(size: Int): ByteArray {
        return if (size == this.size) {
            copyOf(this.size)
        } else {
            copyOf(size)
        }
    }

    /** 恢复已应用的通信音频路由（若有）。 */
    private fun restoreRoute() {
        val currentToken = routeToken
        routeToken = null
        if (currentToken != null) {
            AudioRouteController.restoreVoiceCommunicationCaptureRoute(context, currentToken)
        }
    }

    private companion object {
        private const val TAG = "VoiceCommMicCapture"
        private const val SAMPLE_RATE_HZ = 16000
        private const val CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val BUFFER_MULTIPLIER = 2
        private const val STOP_JOIN_TIMEOUT_MS = 800L
        private const val THREAD_NAME = "voice-comm-mic-capture"
    }
}
