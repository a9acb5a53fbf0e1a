/*
 * Lazily builds one sherpa-onnx GTCRN offline denoiser from an app asset and runs it on 16-bit
 * PCM. WAV files are read, mixed down to mono, denoised and written back as mono at the original
 * sample rate. A single lock guards loading, each run and release, so a release cannot free the
 * model mid-run. A run after release reloads the model on demand.
 */
package com.peltelin.audio_enhance

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig
import java.io.File
import java.io.IOException

/** GTCRN 单模型离线降噪（sherpa-onnx OfflineSpeechDenoiser）。 */
class GtcrnSherpaEngine(private val context: Context) {

    /**
     * Null until a load succeeds, and null again after release. It is only read or written while
     * holding lock.
     */
    private var denoiser: OfflineSpeechDenoiser? = null
    private val lock = Any()

    fun ensureLoaded(): Boolean {
        synchronized(lock) {
            if (denoiser != null) return true
            // Checking the asset first turns a missing model into a plain false instead of a
            // native load failure.
            if (!assetExists(MODEL_ASSET_PATH)) {
                Log.w(TAG, "missing asset: $MODEL_ASSET_PATH")
                return false
            }
            return try {
                val config = OfflineSpeechDenoiserConfig(
                    model = OfflineSpeechDenoiserModelConfig(
                        gtcrn = OfflineSpeechDenoiserGtcrnModelConfig(model = MODEL_ASSET_PATH),
                        numThreads = 2,
                        debug = false,
                        provider = "cpu",
                    ),
                )
                denoiser = OfflineSpeechDenoiser(assets = context.assets, config = config)
                Log.i(TAG, "GTCRN OfflineSpeechDenoiser ready")
                true
            } catch (e: Exception) {
                Log.e(TAG, "failed to load GTCRN denoiser", e)
                denoiser = null
                false
            }
        }
    }

    @Throws(IOException::class)
    fun enhanceWav(input: File, output: File): File {
        synchronized(lock) {
            if (!ensureLoaded()) {
                throw IllegalStateException("GTCRN model not ready")
            }
            denoiser!!
        }
        // Any channel count is accepted. toMono folds it to one channel before denoising, and the
        // file is written with one channel.
        val wav = WavPcm16.read(input)
        val mono = WavPcm16.toMono(wav.samples, wav.channels)
        val outPcm = enhancePcm16Mono(mono, wav.sampleRate)
        WavPcm16.write(output, outPcm, wav.sampleRate, 1)
        return output
    }

    fun enhancePcm16Mono(samples: ShortArray, sampleRate: Int): ShortArray {
        // The instance is captured under the lock so it can be compared again after the lock is
        // dropped for the float conversion.
        val engine = synchronized(lock) {
            if (!ensureLoaded()) {
                throw IllegalStateException("GTCRN model not ready")
            }
            denoiser ?: throw IllegalStateException("GTCRN model not ready")
        }
        val floats = WavPcm16.pcm16ToFloat(samples)
        val audio = synchronized(lock) {
            val current = denoiser ?: throw IllegalStateException("GTCRN released")
            // If release(), or a release followed by a reload, happened while the floats were
            // being prepared, the instance differs or is gone. The run then fails instead of
            // touching a freed model.
            check(current === engine) { "GTCRN released" }
            current.run(floats, sampleRate)
        }
        return WavPcm16.floatToPcm16(audio.samples)
    }

    fun release() {
        synchronized(lock) {
            denoiser?.release()
            denoiser = null
        }
    }

    private fun assetExists(path: String): Boolean {
        return try {
            context.assets.open(path).use { true }
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "GtcrnSherpaEngine"
        private const val MODEL_ASSET_PATH = "gtcrn/gtcrn_simple.onnx"
    }
}
