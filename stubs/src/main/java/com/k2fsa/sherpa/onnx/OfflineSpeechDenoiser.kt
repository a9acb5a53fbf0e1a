// Stand-in for sherpa-onnx's offline speech denoiser (not served by any registry here). It checks
// that the model asset exists, then reduces noise with a plain frame-wise noise gate: the noise
// floor is the quiet end of the frames' levels, and each frame is scaled down the closer its level
// is to that floor. No neural model runs.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class OfflineSpeechDenoiserGtcrnModelConfig(var model: String = "")

data class OfflineSpeechDenoiserModelConfig(
    var gtcrn: OfflineSpeechDenoiserGtcrnModelConfig = OfflineSpeechDenoiserGtcrnModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

data class OfflineSpeechDenoiserConfig(
    var model: OfflineSpeechDenoiserModelConfig = OfflineSpeechDenoiserModelConfig(),
)

class DenoisedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineSpeechDenoiser(assets: AssetManager? = null, config: OfflineSpeechDenoiserConfig) {
    private var released = false

    init {
        assets?.open(config.model.gtcrn.model)?.close()
    }

    fun run(samples: FloatArray, sampleRate: Int): DenoisedAudio {
        check(!released) { "denoiser released" }
        val frame = (sampleRate / 100).coerceAtLeast(1)
        val frames = (samples.size + frame - 1) / frame
        val levels = FloatArray(frames) { f ->
            var sum = 0.0
            val end = minOf(samples.size, (f + 1) * frame)
            for (i in f * frame until end) sum += samples[i] * samples[i]
            sqrt(sum / (end - f * frame).coerceAtLeast(1)).toFloat()
        }
        val floor = levels.sorted().getOrElse(frames / 10) { 0f }
        val out = FloatArray(samples.size)
        for (f in 0 until frames) {
            val ratio = if (levels[f] > 0f) floor / levels[f] else 1f
            val gain = (1f - ratio * ratio).coerceIn(0f, 1f)
            for (i in f * frame until minOf(samples.size, (f + 1) * frame)) out[i] = samples[i] * gain
        }
        return DenoisedAudio(out, sampleRate)
    }

    fun release() {
        released = true
    }
}
