/*
 * Exposes the GTCRN denoiser to Flutter over a method channel. Availability checks and WAV
 * enhancement run one at a time on a background thread and reply on the main thread.
 * Realtime-enhanced lookups are answered directly from the shared registry. Attachment must happen
 * first, because it creates the engine and channel that every later call and the detach use.
 */
package com.peltelin.audio_enhance

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

class AudioEnhancePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var engine: GtcrnSherpaEngine
    /**
     * A single worker thread keeps model loading and file enhancement from overlapping, and queued
     * requests run in the order they arrive.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Method channel results must be delivered on the platform main thread, so background work
     * posts its reply through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        engine = GtcrnSherpaEngine(context)
        channel = MethodChannel(binding.binaryMessenger, "com.peltelin.audio_enhance")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        engine.release()
        executor.shutdownNow()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> {
                executor.execute {
                    val ok = try {
                        engine.ensureLoaded()
                    } catch (e: Exception) {
                        // A load failure reaches Dart as false, not as an error.
                        Log.w(TAG, "isAvailable failed: ${e.message}")
                        false
                    }
                    mainHandler.post { result.success(ok) }
                }
            }
            "enhanceWavFile" -> {
                val inputPath = call.argument<String>("inputPath")
                if (inputPath.isNullOrBlank()) {
                    result.error("ARG", "inputPath required", null)
                    return
                }
                // Without an outputPath, the enhanced mono WAV overwrites the input file.
                val outputPath = call.argument<String>("outputPath") ?: inputPath
                executor.execute {
                    try {
                        // A missing model asset or a failed load produces MODEL_NOT_READY rather
                        // than an exception.
                        if (!engine.ensureLoaded()) {
                            mainHandler.post {
                                result.error("MODEL_NOT_READY", "gtcrn_simple.onnx missing or sherpa-onnx failed to load", null)
                            }
                            return@execute
                        }
                        val out = engine.enhanceWav(File(inputPath), File(outputPath))
                        mainHandler.post { result.success(out.absolutePath) }
                    } catch (e: Exception) {
                        Log.e(TAG, "enhanceWavFile failed", e)
                        mainHandler.post { result.error("ENHANCE_FAILED", e.message, null) }
                    }
                }
            }
            "consumeRealtimeEnhanced" -> {
                val path = call.argument<String>("path") ?: ""
                // Answers synchronously. A missing path becomes an empty string, for which the
                // registry returns false.
                result.success(RealtimeEnhanceRegistry.consume(path))
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "AudioEnhancePlugin"
    }
}
