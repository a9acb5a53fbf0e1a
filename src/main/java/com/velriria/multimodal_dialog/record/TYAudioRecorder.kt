/*
 * Runs a small state machine, IDLE to RECORDING, back and forth with PAUSED, then RELEASED,
 * guarded by synchronized public methods. resume builds the AudioRecord lazily and starts a reader
 * thread. The thread reads while the volatile state stays RECORDING, so pause and release stop it
 * by changing state first. A read error makes the thread tear down the record itself, leaving
 * PAUSED so a later resume builds a fresh one.
 */
package com.velriria.multimodal_dialog.record

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.util.ConvLog

/**
 * 麦克风录音：16 kHz、单声道、16 bit PCM，每 100 ms 一包交给 [IRecorderCallback]。
 *
 * audioSource 取 MediaRecorder.AudioSource 的值（7 = VOICE_COMMUNICATION）。
 * MultiModalDialog.wsUseInternalAEC 为 true 时，在录音会话上启用系统回声消除。
 */
class TYAudioRecorder(
    private val name: String,
    context: Context,
    private val callback: IRecorderCallback,
    private val audioSource: Int,
) {
    companion object {
        private const val TAG = "TYAudioRecorder"
        const val SAMPLE_RATE = 16000
        /** 100 ms of 16-bit mono PCM at SAMPLE_RATE */
        const val FRAME_BYTES = SAMPLE_RATE * 2 / 10
    }

    /**
     * RELEASED is terminal: resume returns at once in that state, and no method moves state out of
     * it.
     */
    enum class RecordState {
        IDLE,
        RECORDING,
        PAUSED,
        RELEASED
    }

    /**
     * Volatile because readLoop polls it on the recorder thread while the synchronized methods
     * change it on the caller's thread.
     */
    @Volatile
    private var state = RecordState.IDLE
    private var audioRecord: AudioRecord? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var thread: Thread? = null

    /**
     * 开始（或继续）录音，数据在单独的录音线程上读取；已释放后不再生效。
     */
    @Synchronized
    fun resume() {
        if (state == RecordState.RECORDING || state == RecordState.RELEASED) return
        // If creation fails, resume returns with state unchanged and no callback fired.
        val record = audioRecord ?: createRecord() ?: return
        record.startRecording()
        setState(RecordState.RECORDING)
        callback.onRecorderStart()
        thread = Thread({ readLoop(record) }, "ty-audio-recorder").also { it.start() }
    }

    @Synchronized
    fun pause() {
        if (state != RecordState.RECORDING) return
        // State changes before the join so the reader's loop check fails after its current read.
        // The join waits at most 500 ms. If the reader hits a read error meanwhile, its
        // onReadFailed waits for the lock, then sees PAUSED and returns.
        setState(RecordState.PAUSED)
        thread?.join(500)
        thread = null
        audioRecord?.stop()
        callback.onRecorderStop()
    }

    @Synchronized
    fun release() {
        pause()
        echoCanceler?.release()
        echoCanceler = null
        audioRecord?.release()
        audioRecord = null
        setState(RecordState.RELEASED)
    }

    private fun createRecord(): AudioRecord? {
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, FRAME_BYTES * 2))
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            ConvLog.e(TAG, "[$name] AudioRecord init failed, source=$audioSource")
            record.release()
            return null
        }
        // AEC problems are only logged; recording goes on without echo cancellation, and
        // echoCanceler stays null if create returns null.
        if (MultiModalDialog.wsUseInternalAEC) {
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = true }
                }
            } catch (t: Throwable) {
                ConvLog.w(TAG, "[$name] AcousticEchoCanceler unavailable: ${t.message}")
            }
        }
        audioRecord = record
        return record
    }

    private fun readLoop(record: AudioRecord) {
        // One 3200-byte buffer is reused for every read, which is why each packet is copied to its
        // read length before it is handed out.
        val buffer = ByteArray(FRAME_BYTES)
        var firstPack = true
        while (state == RecordState.RECORDING) {
            val len = record.read(buffer, 0, buffer.size)
            if (len < 0) {
                ConvLog.e(TAG, "[$name] read failed: $len")
                onReadFailed(record)
                break
            }
            // A zero-length read produces no packet and leaves firstPack set.
            if (len == 0) continue
            callback.onRecorderData(buffer.copyOf(len), len, firstPack)
            firstPack = false
        }
    }

    @Synchronized
    private fun onReadFailed(record: AudioRecord) {
        // Skips cleanup when pause or release already ran or the record was replaced, so a stale
        // thread cannot tear down a newer session.
        if (state != RecordState.RECORDING || audioRecord !== record) return
        // Cleared without a join because this method runs on that thread.
        thread = null
        record.stop()
        echoCanceler?.release()
        echoCanceler = null
        record.release()
        audioRecord = null
        setState(RecordState.PAUSED)
        callback.onRecorderStop()
    }

    private fun setState(newState: RecordState) {
        state = newState
        // Runs on the thread that changed the state: the caller's for resume, pause and release,
        // and the recorder thread after a read failure.
        callback.onRecordStateChanged(newState)
    }
}
