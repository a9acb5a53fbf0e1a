/*
 * Connects Flutter method and event channels to Android audio capture, PCM playback,
 * screen-capture consent, audio routing and foreground services. Calls enter through onMethodCall,
 * which stores settings in fields and starts or stops microphone, voice-communication,
 * screen-capture or external-ingress capture. Captured PCM goes to DeviceToAstAudioIngress, is
 * optionally written to WAV writers or a live denoiser, and is optionally posted to the Dart event
 * sink through the main-thread handler. All player work goes through one single-thread executor,
 * and replies are posted back on the main looper. dispose tears all of this down; a Dart-side
 * dispose rebuilds the executor and listeners so the plugin can keep serving calls.
 */
package com.peltelin.native_system_audio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.peltelin.audio_enhance.RealtimeEnhanceRegistry
import com.peltelin.audio_enhance.StreamingPcmDenoiser
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import com.peltelin.native_system_audio.foreground.ForegroundNotificationConfig
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Flutter 插件与原生能力的入口。
 *
 * - 按 Flutter 层传入的参数启动麦克风录音或系统媒体投屏。
 * - 通过离散方法和 [Map] 事件通道传递音频分片。
 * - 管理 PCM 播放、媒体投影 Activity 回调和系统播放路由状态。
 *
 * Flutter 状态通过 Method Channel 下发，系统 Intent 和音频回调在各自平台线程推进；原生录音、
 * 前台服务和 PCM 播放属于副作用，由这个编排入口启动和释放。
 */
class NativeSystemAudioPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Both channels are created in onAttachedToEngine, so touching them before attach throws for
     * an uninitialized lateinit.
     */
    private lateinit var methods: MethodChannel
    private lateinit var audioEvents: EventChannel

    /**
     * Set by onListen and cleared by onCancel. Events posted while it is null are dropped by the
     * safe call in sendAudioDataEvent.
     */
    private var audioEventSink: EventChannel.EventSink? = null
    /**
     * Kept so onDetachedFromActivity can remove this plugin as an activity-result listener from
     * the same binding it was added to.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Replies and events are posted through this handler because many of them come from the PCM
     * executor or from capture callbacks rather than the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A var because dispose shuts it down and the Dart "dispose" branch installs a fresh one. Its
     * single thread keeps start, append, stop and rebind calls in submission order.
     */
    private var pcmExecutor = newPcmExecutor()
    /**
     * One player shared by all playback calls. It is driven from pcmExecutor, except for the
     * direct stop in dispose.
     */
    private val player = PcmStreamPlayer()
    @Volatile
    private var externalIngressPaused = false
    /**
     * Gates whether microphone PCM is also posted to the Dart event stream. It is reset to false
     * by stopCurrentRecord.
     */
    private var microphoneAcceptAudioData = false
    /**
     * True only for an EXTERNAL enableRecord that asked for audio data. It gates events from the
     * ingress listener.
     */
    private var externalAcceptAudioData = false
    /**
     * Gates events from the voice-communication capture callback. It is cleared on every stop of
     * that capture.
     */
    private var voiceCommCaptureAcceptAudioData = false
    /**
     * The application context from the engine binding. It is used for services, routing and
     * recorders, so it outlives activity changes.
     */
    private lateinit var context: Context
    /**
     * Only needed to launch the screen-capture consent intent. It is null between detach and
     * reattach, which makes requestScreenCapture fail with NO_ACTIVITY.
     */
    private var activity: Activity? = null
    /**
     * Created at attach with handleMicrophoneAudioData as its PCM callback. It stays non-null
     * afterwards, so calls through it normally go to this recorder.
     */
    private var microphoneRecorder: MicrophoneRecorder? = null
    private var voiceCommMicCapture: VoiceCommMicCapture? = null
    /**
     * Writer for non-microphone sources. It is replaced by every non-microphone enableRecord and
     * nulled after an EXTERNAL stop.
     */
    private var systemAudioWriter: WavFileWriter? = null
    /**
     * Present only when startVoiceCommMicCapture received a non-blank path.
     */
    private var voiceCommCaptureWriter: WavFileWriter? = null
    /**
     * True only when systemAudioWriter was opened on a non-blank path. It gates writes, denoiser
     * start, listener attach and the close branch in stopCurrentRecord.
     */
    private var isSystemAudioRecording = false
    /**
     * The capture size, dpi and quality are stored here because consent arrives later, in
     * onActivityResult, which reads them to start the service.
     */
    private var captureWidth: Int? = null
    private var captureHeight: Int? = null
    private var captureDpi: Int? = null
    private var captureQuality: Int = 80
    /**
     * Shared recording rate. setAudioConfig resets a missing value to 16000, while the start
     * methods keep the previous value when the argument is missing.
     */
    private var sampleRate: Int = 16000

    /** 录音参数 */
    private var channels: Int = 1
    /**
     * Non-null only while an EXTERNAL mono recording with realtime denoise is open. While set,
     * ingress PCM is offered to it instead of being written directly.
     */
    private var liveDenoiser: StreamingPcmDenoiser? = null
    /**
     * Path from the last non-microphone enableRecord. releaseLiveDenoiser marks it once a denoised
     * file has been saved.
     */
    private var externalRecordPath: String? = null

    /**
     * Last selected source. It decides which branch pauseRecord, resumeRecord and
     * stopCurrentRecord take, and a setAudioSource call only stores it without restarting
     * anything.
     */
    private var sourceType: AudioSourceType = AudioSourceType.MICROPHONE

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methods = MethodChannel(binding.binaryMessenger, "native_system_audio/methods")
        methods.setMethodCallHandler(this)
        audioEvents = EventChannel(binding.binaryMessenger, "native_system_audio/audio_data_events")
        audioEvents.setStreamHandler(this)
        // The recorder gets a function reference, so its PCM enters the same ingress and event
        // path as other sources.
        microphoneRecorder = MicrophoneRecorder(context = context, audioCallback = ::handleMicrophoneAudioData)
        voiceCommMicCapture = VoiceCommMicCapture(context)
        registerAudioListeners()
        BleWakeMeetingPrompt.warmUp(context)
        BleWakeMeetingRecorder.install(context)
        // BLE meeting audio is mirrored into the same Dart event stream as the other sources;
        // onDetachedFromEngine clears this mirror first.
        BleWakeMeetingRecorder.setAudioDataMirror { data -> sendAudioDataEvent(data) }
    }

    /** Set up at attach, and again after a Dart-side dispose, which clears them. */
    private fun registerAudioListeners() {
        // The screen-capture service pushes each chunk into handleSystemAudioData. Clearing this
        // in dispose stops that flow.
        ScreenCaptureForegroundService.audioDataListener = { data -> handleSystemAudioData(data) }
        // A route refresh is queued on pcmExecutor so the rebind is ordered after pending start
        // and append work. It is skipped when no playback is active.
        AudioRouteController.setPcmOutputRefreshListener { appContext ->
            pcmExecutor.execute {
                if (player.isActive) {
                    player.rebindOutputDevice(appContext)
                }
            }
        }
        AudioRouteController.ensureBluetoothRouteMonitor(context)
    }

    /**
     * The mirror is cleared before dispose so the BLE recorder no longer posts into this plugin
     * while it is being torn down; the channel handlers are removed last.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        BleWakeMeetingRecorder.setAudioDataMirror(null)
        dispose()
        methods.setMethodCallHandler(null)
        audioEvents.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        // Without this listener the consent result never reaches onActivityResult and screen
        // capture cannot start.
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change is handled as a full detach followed by a reattach, so the result
     * listener is removed and then added again on the new binding.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        audioEventSink = events
    }

    override fun onCancel(arguments: Any?) {
        audioEventSink = null
    }

    /**
     * Most branches reply before returning. The playback branches reply later from pcmExecutor
     * through mainHandler, and startMicrophoneRecord replies from the recorder's start callback.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "enableRecord" -> enableRecord(call = call, result = result)
            "setAudioSource" -> {
                /** @设置音频输入源 0:麦克风 1:系统音频 2:系统音频+麦克风 */
                val audioSourceType = call.argument<Int>("audioSourceType")
                // A missing argument becomes 0, which is MICROPHONE. Any value outside 0 to 2, for
                // example 3, becomes EXTERNAL.
                sourceType = AudioSourceType.fromIndex(audioSourceType ?: 0)
                result.success(true)
            }
            "getBleWakeMeetingRecording" -> {
                result.success(BleWakeMeetingRecorder.snapshot(context))
            }
            "speakBleWakeMeetingStartPrompt" -> {
                BleWakeMeetingRecorder.speakStartPrompt(context)
                result.success(true)
            }
            "speakBleWakeMeetingStopPrompt" -> {
                BleWakeMeetingRecorder.speakStopPrompt(context)
                result.success(true)
            }
            "stopBleWakeMeetingRecording" -> {
                // Here save defaults to true, whereas stopRecord and stopVoiceCommMicCapture read
                // "isSave" with a default of false.
                val save = call.argument<Boolean>("save") ?: true
                result.success(BleWakeMeetingRecorder.stop(context, save))
            }
            "startMicrophoneRecord" -> startMicrophoneRecord(call = call, result = result)
            "startVoiceCommMicCapture" -> startVoiceCommMicCapture(call = call, result = result)
            "requestScreenCapture" -> requestScreenCapture(call = call, result = result)
            "startScreenCapture" -> {
                // Only asks for consent, the same as requestScreenCapture. Capture itself begins
                // in onActivityResult once the user accepts.
                requestScreenCapture(call = call, result = result)
            }
            "stopScreenCapture" -> {
                ScreenCaptureForegroundService.stopService(context = context)
                result.success(true)
            }
            "isScreenCapturing" -> {
                result.success(ScreenCaptureForegroundService.isCapturing)
            }
            "pauseRecord" -> {
                // The microphone is always paused. For EXTERNAL the local flag and the ingress
                // pause are both set, so the WAV listener drops chunks until resume.
                microphoneRecorder?.pause()
                if (sourceType == AudioSourceType.EXTERNAL) {
                    externalIngressPaused = true
                    DeviceToAstAudioIngress.setMeetingLiveOpusPaused(true)
                }
                result.success(true)
            }
            "resumeRecord" -> {
                microphoneRecorder?.resume()
                if (sourceType == AudioSourceType.EXTERNAL) {
                    externalIngressPaused = false
                    DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
                }
                result.success(true)
            }
            "stopRecord" -> {
                val save = call.argument<Boolean>("isSave") ?: false
                result.success(stopCurrentRecord(save = save))
            }
            "stopVoiceCommMicCapture" -> {
                val save = call.argument<Boolean>("isSave") ?: false
                result.success(stopVoiceCommMicCapture(save = save))
            }
            "setAudioConfig" -> {
                // sampleRate 默认 16000，channels 默认 1
                sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: 16000
                channels = call.argument<Number>("channels")?.toInt() ?: 1

                microphoneRecorder?.setAudioConfig(sampleRate = sampleRate, channels = channels)
                // Only reconfigures a writer that already exists. enableRecord builds a new writer
                // from the stored fields anyway.
                systemAudioWriter?.setAudioConfig(sampleRate = sampleRate, channels = channels)

                result.success(true)
            }

            "renameFile" -> {
                val filePath = call.argument<String>("filePath").orEmpty()
                val newName = call.argument<String>("newName").orEmpty()
                // The first call in the chain that yields a non-null value decides the result, and
                // false is returned when none does. moveFile below resolves its result the same
                // way.
                val success = microphoneRecorder?.renameFile(filePath = filePath, newName = newName)
                    ?: systemAudioWriter?.renameFile(filePath = filePath, newName = newName)
                    ?: false
                result.success(success)
            }
            "moveFile" -> {
                val sourcePath = call.argument<String>("sourcePath").orEmpty()
                val destPath = call.argument<String>("destPath").orEmpty()
                val success = microphoneRecorder?.moveFile(sourcePath = sourcePath, destPath = destPath)
                    ?: systemAudioWriter?.moveFile(sourcePath = sourcePath, destPath = destPath)
                    ?: false
                result.success(success)
            }
            "startPcmPlayback" -> startPcmPlayback(call = call, result = result)
            "acquireForegroundService" -> {
                val kindName = call.argument<String>("kind").orEmpty()
                // Unknown or missing kind names give INVALID_KIND and nothing is acquired. The
                // update and release branches repeat this check.
                val kind = ForegroundServiceKind.fromWireName(kindName)
                if (kind == null) {
                    result.error(
                        "INVALID_KIND",
                        "Unknown foreground service kind: $kindName",
                        null,
                    )
                    return
                }
                // When no notification fields are passed, this is a default config rather than
                // null.
                val config = toForegroundNotificationConfig(call)
                ForegroundServices.acquire(context, kind, config)
                result.success(true)
            }
            "updateForegroundService" -> {
                val kindName = call.argument<String>("kind").orEmpty()
                val kind = ForegroundServiceKind.fromWireName(kindName)
                if (kind == null) {
                    result.error(
                        "INVALID_KIND",
                        "Unknown foreground service kind: $kindName",
                        null,
                    )
                    return
                }
                val config = toForegroundNotificationConfig(call)
                if (config == null) {
                    result.error("INVALID_CONFIG", "Notification config required", null)
                    return
                }
                result.success(ForegroundServices.update(context, kind, config))
            }
            "releaseForegroundService" -> {
                val kindName = call.argument<String>("kind").orEmpty()
                val kind = ForegroundServiceKind.fromWireName(kindName)
                if (kind == null) {
                    result.error(
                        "INVALID_KIND",
                        "Unknown foreground service kind: $kindName",
                        null,
                    )
                    return
                }
                ForegroundServices.release(context, kind)
                result.success(true)
            }
            "startKeepAliveCard" -> {
                // Acquired without a config argument, unlike acquireForegroundService.
                ForegroundServices.acquire(context, ForegroundServiceKind.KEEP_ALIVE)
                result.success(true)
            }
            "stopKeepAliveCard" -> {
                ForegroundServices.release(context, ForegroundServiceKind.KEEP_ALIVE)
                result.success(true)
            }
            "resampleBroadcastPcmForAst" -> result.notImplemented()
            "setMeetingLiveOpusPaused" -> {
                val paused = call.argument<Boolean>("paused") ?: false
                // The local flag is kept in step with the ingress pause, so both checks in the
                // external WAV listener agree. This branch replies null rather than true.
                externalIngressPaused = paused
                DeviceToAstAudioIngress.setMeetingLiveOpusPaused(paused)
                result.success(null)
            }
            "setAstInputTarget" -> {
                val serviceId = call.argument<String>("serviceId") ?: "A"
                Log.d("NativeSystemAudio", "setAstInputTarget: $serviceId")
                // Falls back to "A" when the argument is absent.
                DeviceToAstAudioIngress.monoTargetServiceId = serviceId
                result.success(true)
            }
            "stopPcmPlayback" -> {
                // The mirror is removed first so the router stops queuing appends. The stop is
                // then queued behind any appends already waiting, and the reply comes after it
                // finishes.
                AstOutputPcmRouter.unregisterOutputMirror()
                pcmExecutor.execute {
                    player.stop()
                    AudioRouteController.onPcmPlaybackStopped(context)
                    mainHandler.post { result.success(true) }
                }
            }
            "appendPcm" -> appendPcm(call = call, result = result)
            "setTranslationAudioOutput" -> {
                val type = call.argument<Int>("type") ?: 0
                AudioRouteController.setTranslationOutputDevice(context, type)
                result.success(true)
            }
            "ensureRealtimeAudioActive" -> {
                AudioRouteController.ensureRealtimeAudioActive(context)
                result.success(true)
            }
            "applyMediaRouteAfterBleWakeup" -> {
                AudioRouteController.applyMediaRouteAfterBleWakeup(context)
                result.success(true)
            }
            "restoreSystemAudioRoute" -> {
                val reason = call.argument<String>("reason") ?: "flutter restore"
                AudioRouteController.restoreSystemAudioRoute(context, reason)
                result.success(true)
            }
            "setRealtimeAudioRoute" -> {
                val route = call.argument<String>("route") ?: "media"
                AudioRouteController.applyRealtimeRoute(context, route)
                result.success(true)
            }
            "dispose" -> {
                // dispose shuts down pcmExecutor, so without the new executor later playback
                // submissions would be rejected.
                dispose()
                // The plugin stays attached after a Dart-side dispose, so later playback calls get
                // a fresh PCM thread.
                pcmExecutor = newPcmExecutor()
                registerAudioListeners()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false so other listeners can handle them.
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return false
        }

        // On cancel or missing data nothing is started, but the request is still reported as
        // handled. The Dart call already got true when the intent launched, so a denial shows only
        // through isScreenCapturing.
        if (data != null && resultCode == Activity.RESULT_OK) {
            ScreenCaptureForegroundService.startService(
                context = context,
                resultCode = resultCode,
                data = data,
                width = captureWidth,
                height = captureHeight,
                dpi = captureDpi,
                quality = captureQuality,
            )
        }

        return true
    }

    /**
     * Missing sampleRate or channels keep the previous values. The config is applied before the
     * null check on the recorder.
     */
    private fun startMicrophoneRecord(call: MethodCall, result: Result) {
        val filePath = call.argument<String>("filePath").orEmpty()
        val acceptAudioData = call.argument<Boolean>("acceptAudioData") ?: false
        microphoneAcceptAudioData = acceptAudioData
        sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: sampleRate
        channels = call.argument<Number>("channels")?.toInt() ?: channels
        microphoneRecorder?.setAudioConfig(sampleRate = sampleRate, channels = channels)

        val recorder = microphoneRecorder
        if (recorder == null) {
            result.success(false)
            return
        }

        // The result is answered from the start callback. On failure the route controller is told
        // the recorder stopped, so its route state matches.
        recorder.start(
            filePath = filePath,
            _acceptAudioData = acceptAudioData,
        ) { started ->
            if (started) {
                AudioRouteController.onMicrophoneRecorderStarted(context)
            } else {
                AudioRouteController.onMicrophoneRecorderStopped(context)
            }
            result.success(started)
        }
    }

    private fun startVoiceCommMicCapture(call: MethodCall, result: Result) {
        val filePath = call.argument<String>("filePath").orEmpty()
        val acceptAudioData = call.argument<Boolean>("acceptAudioData") ?: false
        val manageCommunicationRoute = call.argument<Boolean>("manageCommunicationRoute") ?: true
        // Any earlier capture is stopped and its file discarded first, so the old writer is closed
        // before the new one replaces it.
        stopVoiceCommMicCapture(save = false)
        voiceCommCaptureAcceptAudioData = acceptAudioData
        voiceCommCaptureWriter = if (filePath.isNotBlank()) {
            WavFileWriter().apply {
                // The file format is fixed at VOICE_COMM_SAMPLE_RATE and VOICE_COMM_CHANNELS,
                // independent of the shared sampleRate and channels fields.
                setAudioConfig(sampleRate = VOICE_COMM_SAMPLE_RATE, channels = VOICE_COMM_CHANNELS)
                open(filePath = filePath)
            }
        } else {
            null
        }
        // Each chunk is written to the file when one is open, delivered to ingress as channel 1,
        // and posted as an event only when requested. A null capture counts as not started.
        val started = voiceCommMicCapture?.start(
            manageCommunicationRoute = manageCommunicationRoute,
        ) { pcm ->
        voiceCommCaptureWriter?.write(pcm)
        DeviceToAstAudioIngress.deliverStereoPcm(
            pcm,
            channel = VOICE_COMM_CHANNELS,
        )
        if (voiceCommCaptureAcceptAudioData) {
            sendAudioDataEvent(pcm)
        }
        } ?: false
        if (!started) {
            // On failure, the writer opened above is closed without saving.
            stopVoiceCommMicCapture(save = false)
        }
        result.success(started)
    }

    /**
     * The MICROPHONE source delegates wholly to startMicrophoneRecord. Other sources replace
     * systemAudioWriter, and EXTERNAL can also attach the ingress WAV listener and a live
     * denoiser.
     */
    private fun enableRecord(call: MethodCall, result: Result) {
        /** @片段录制开关 0:麦克风 1:系统音频 2:系统音频+麦克风 */
        val audioSourceType = call.argument<Int>("audioSourceType") ?: 0
        sourceType = AudioSourceType.fromIndex(audioSourceType)

        if(sourceType == AudioSourceType.MICROPHONE) {
            externalAcceptAudioData = false
            startMicrophoneRecord(call = call, result = result)
            return
        }

        val filePath = call.argument<String>("filePath").orEmpty()
        val acceptAudioData = call.argument<Boolean>("acceptAudioData") ?: false
        val realtimeDenoise = call.argument<Boolean>("realtimeDenoise") ?: false
        // Only EXTERNAL uses this flag. System-audio chunks are posted by handleSystemAudioData
        // regardless of acceptAudioData.
        externalAcceptAudioData = acceptAudioData && sourceType == AudioSourceType.EXTERNAL
        sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: sampleRate
        channels = call.argument<Number>("channels")?.toInt() ?: channels

        // A recording already in progress is discarded, not saved, before the new writer takes its
        // place.
        if (isSystemAudioRecording) {
            releaseLiveDenoiser(save = false)
            systemAudioWriter?.close(save = false)
            isSystemAudioRecording = false
        }
        // Removed before the possible re-add so only one listener exists under the key. The pause
        // is cleared so a new session starts unpaused.
        removeExternalWavIngressListener()
        externalIngressPaused = false
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        externalRecordPath = filePath
        systemAudioWriter = WavFileWriter().apply {
            setAudioConfig(sampleRate = sampleRate, channels = channels)
        }

        // With a blank path the writer is created but never opened and isSystemAudioRecording
        // stays false. As a result no file is written, no denoiser starts and no listener is
        // attached.
        if(!filePath.isNullOrBlank()) {
            // 打开文件
            systemAudioWriter?.open(filePath = filePath)
            isSystemAudioRecording = true
        }
        // The denoiser is set up before the listener, so the first ingress chunks already go
        // through it.
        startLiveDenoiserIfNeeded(realtimeDenoise)
        attachExternalWavIngressListenerIfNeeded()
        result.success(true)
    }

    private fun requestScreenCapture(call: MethodCall, result: Result) {
        // Without an attached activity the consent intent cannot be launched, so the call fails
        // with NO_ACTIVITY.
        val currentActivity = activity ?: run {
            result.error("NO_ACTIVITY", "Activity 未附着，无法请求屏幕捕获权限", null)
            return
        }

        // The parameters are stored before launching so onActivityResult can pass them to the
        // service. Quality falls back to 80.
        captureWidth = call.argument<Int>("width")
        captureHeight = call.argument<Int>("height")
        captureDpi = call.argument<Int>("dpi")
        captureQuality = call.argument<Int>("quality") ?: 80

        try {
            val projectionManager =
                currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            currentActivity.startActivityForResult(
                projectionManager.createScreenCaptureIntent(),
                REQUEST_SCREEN_CAPTURE,
            )
            // Success means only that the consent screen was launched, not that the user accepted.
            result.success(true)
        } catch (error: Exception) {
            result.error("REQUEST_CAPTURE_ERROR", error.message, null)
        }
    }

    private fun startPcmPlayback(call: MethodCall, result: Result) {
        // Playback defaults are 24000 Hz, mono and 16-bit. They are local values and do not touch
        // the recording fields.
        val sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: 24000
        val channels = call.argument<Number>("channels")?.toInt() ?: 1
        val bitsPerSample = call.argument<Number>("bitsPerSample")?.toInt() ?: 16
        val communicationMode = call.argument<Boolean>("communicationMode") ?: false
        /** @字面用词：mirrorChannels 为「镜像到哪些声道」的集合，默认右声道 */
        val mirrorChannels = call.argument<List<String>>("mirrorChannels")?.toSet() ?: setOf("right")
        pcmExecutor.execute {
            // A mirror left by an earlier playback is removed and the route reset before starting,
            // so repeated starts do not stack mirrors or route state.
            AstOutputPcmRouter.unregisterOutputMirror()
            AudioRouteController.onPcmPlaybackStopped(context)
            AudioRouteController.onPcmPlaybackStarted(
                context,
                communicationMode = communicationMode,
            )
            val volume = if (communicationMode) 4.0f else 1.0f
            val started = player.start(
                context = context,
                sampleRateHz = sampleRate,
                channels = channels,
                bitsPerSample = bitsPerSample,
                outputLinearGain = volume,
                preferBuiltinSpeaker = communicationMode,
            )
            if (started) {
                // Mirrored chunks are copied and queued on the executor. The isActive check drops
                // chunks queued after a stop. A null format falls back to 16000 Hz, mono, 16-bit.
                AstOutputPcmRouter.registerOutputMirror(
                    writer = { pcm, channel, format ->
                        if (channel !in mirrorChannels) return@registerOutputMirror
                        pcmExecutor.execute {
                            if (!player.isActive) return@execute
                            player.append(
                                context = context,
                                pcm = pcm.copyOf(),
                                sampleRateHz = format?.sampleRateHz ?: 16000,
                                channels = format?.channels ?: 1,
                                bitsPerSample = format?.bitsPerSample ?: 16,
                            )
                        }
                    },
                )
            }
            // On failure the route state set by onPcmPlaybackStarted is rolled back.
            if (!started) {
                AudioRouteController.onPcmPlaybackStopped(context)
            }
            mainHandler.post { result.success(started) }
        }
    }

    private fun appendPcm(call: MethodCall, result: Result) {
        val audio = call.argument<ByteArray>("data")
        // Missing data answers false at once without touching the executor.
        if (audio == null) {
            result.success(false)
            return
        }
        pcmExecutor.execute {
            // The copy means the queued append does not depend on the channel's array after this
            // call returns. The reply carries the player's own append result.
            val appended = player.append(context, audio.copyOf())
            mainHandler.post { result.success(appended) }
        }
    }

    private fun handleSystemAudioData(data: ByteArray) {
        // Every system chunk is delivered as channel 1 and is always posted as an event. It is
        // written to the file only while a file is open.
        DeviceToAstAudioIngress.deliverStereoPcm(data, 1)
        if (isSystemAudioRecording) {
            systemAudioWriter?.write(data)
        }
        sendAudioDataEvent(data)
    }

    private fun handleMicrophoneAudioData(data: ByteArray) {
        // The current channels value is passed with each microphone chunk, so a later
        // setAudioConfig changes what ingress receives.
        DeviceToAstAudioIngress.deliverStereoPcm(data, channels)
        if (microphoneAcceptAudioData) {
            sendAudioDataEvent(data)
        }
    }

    private fun sendAudioDataEvent(data: ByteArray) {
        // The timestamp is taken when this is called, before the post. A chunk is lost if no
        // listener is attached when the post runs.
        val packet = mapOf(
            "type" to "audioData",
            "data" to data,
            "timestamp" to System.currentTimeMillis(),
            "size" to data.size,
        )
        mainHandler.post { audioEventSink?.success(packet) }
    }

    private fun stopCurrentRecord(save: Boolean): Boolean {
        // For EXTERNAL, ingress is paused and the listener removed first, so no chunks arrive
        // while the denoiser flushes and the writer closes.
        if (sourceType == AudioSourceType.EXTERNAL) {
            externalIngressPaused = true
            DeviceToAstAudioIngress.setMeetingLiveOpusPaused(true)
            removeExternalWavIngressListener()
        }
        // The denoiser is flushed or closed before the writer is closed, so any denoised tail
        // reaches the file first.
        releaseLiveDenoiser(save)
        // The microphone is stopped whatever the source. The method returns true when either the
        // microphone or the system writer reports a stop.
        val microphoneStopped = microphoneRecorder?.stop(save) ?: false
        AudioRouteController.onMicrophoneRecorderStopped(context)
        microphoneAcceptAudioData = false
        externalAcceptAudioData = false
        if (sourceType != AudioSourceType.EXTERNAL) {
            removeExternalWavIngressListener()
        }
        // An open file is closed with the save flag. For EXTERNAL without an open file, a writer
        // is still closed, and with no writer the result is !save: save=false gives true,
        // save=true gives false. Other cases give false.
        val systemAudioStopped = if (isSystemAudioRecording) {
            systemAudioWriter?.close(save = save) ?: false
        } else if (sourceType == AudioSourceType.EXTERNAL) {
            systemAudioWriter?.let {
                val stopped = it.close(save = save)
                systemAudioWriter = null
                stopped
            } ?: !save
        } else {
            false
        }
        isSystemAudioRecording = false
        // An EXTERNAL writer is dropped so the next session starts clean. For system sources the
        // closed writer stays referenced for the rename and move fallbacks.
        if (sourceType == AudioSourceType.EXTERNAL) {
            systemAudioWriter = null
        }
        // The ingress pause set at the top is cleared at the end so the next session starts
        // unpaused.
        externalIngressPaused = false
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        return microphoneStopped || systemAudioStopped
    }

    /** 监听外部音频输入的 PCM，实时写入输出 WAV（开启实时降噪时先交给降噪器）。 */
    private fun attachExternalWavIngressListenerIfNeeded() {
        // Attached only for EXTERNAL sessions that opened a file.
        if (sourceType != AudioSourceType.EXTERNAL || !isSystemAudioRecording) return
        DeviceToAstAudioIngress.addListener(
            EXTERNAL_WAV_INGRESS_LISTENER_KEY,
        ) { pcm, _ ->
            if (!isSystemAudioRecording || externalIngressPaused) return@addListener
            if (DeviceToAstAudioIngress.isMeetingLiveOpusPaused()) return@addListener
            // With a denoiser, its start callback writes the output, so each chunk reaches the
            // file once either way.
            liveDenoiser?.offer(pcm) ?: systemAudioWriter?.write(pcm)
            if (externalAcceptAudioData) sendAudioDataEvent(pcm)
        }
    }

    private fun removeExternalWavIngressListener() {
        DeviceToAstAudioIngress.removeListener(EXTERNAL_WAV_INGRESS_LISTENER_KEY)
    }

    private fun startLiveDenoiserIfNeeded(realtimeDenoise: Boolean) {
        // Live denoise runs only for mono EXTERNAL recordings. For example, channels=2 falls back
        // to plain writes.
        if (!realtimeDenoise || sourceType != AudioSourceType.EXTERNAL || channels != 1) {
            return
        }
        val writer = systemAudioWriter ?: return
        if (!isSystemAudioRecording) {
            return
        }
        val denoiser = StreamingPcmDenoiser(context, sampleRate)
        // The callback captures this writer rather than reading the field, so denoised output
        // keeps going to the file that was open at start.
        denoiser.start { pcm ->
            writer.write(pcm)
        }
        liveDenoiser = denoiser
        Log.i("NativeSystemAudio", "live realtime denoise on sr=$sampleRate")
    }

    private fun releaseLiveDenoiser(save: Boolean) {
        val denoiser = liveDenoiser ?: return
        // The field is cleared first, so repeated calls return at once and the ingress listener
        // falls back to direct writes.
        liveDenoiser = null
        val path = externalRecordPath
        try {
            if (save) {
                // The path is marked only when the flush reports success and a path exists.
                // Without save, the denoiser is closed and its pending output discarded.
                if (denoiser.flushAndStop() && !path.isNullOrBlank()) {
                    RealtimeEnhanceRegistry.mark(path)
                    Log.i("NativeSystemAudio", "live realtime denoise saved: $path")
                }
            } else {
                denoiser.close()
            }
        } catch (e: Exception) {
            // Stop failures are logged, and a best-effort close follows so the denoiser is not
            // left running.
            Log.w("NativeSystemAudio", "live denoise stop failed: ${e.message}")
            try {
                denoiser.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Can be called when nothing is running; it then returns false.
     */
    private fun stopVoiceCommMicCapture(save: Boolean): Boolean {
        voiceCommMicCapture?.stop()
        voiceCommCaptureAcceptAudioData = false
        val stopped = voiceCommCaptureWriter?.close(save = save) ?: false
        voiceCommCaptureWriter = null
        return stopped
    }

    private fun dispose() {
        AudioRouteController.shutdownBluetoothRouteMonitor(context)
        AudioRouteController.setPcmOutputRefreshListener(null)
        // In-progress recordings are saved, not discarded, during teardown.
        stopVoiceCommMicCapture(save = true)
        stopCurrentRecord(save = true)
        AstOutputPcmRouter.unregisterOutputMirror()
        ScreenCaptureForegroundService.audioDataListener = null
        // Service stops are wrapped so that a failure does not skip the player and executor
        // teardown below.
        try {
            ScreenCaptureForegroundService.stopService(context = context)
        } catch (e: Exception) {
        }
        try {
            ForegroundServices.stopAll(context)
        } catch (e: Exception) {
        }
        player.stop()
        AudioRouteController.onPcmPlaybackStopped(context)
        // Queued tasks get up to one second to finish before shutdownNow interrupts them.
        // Afterwards the executor rejects work until it is replaced.
        pcmExecutor.shutdown()
        try {
            if (!pcmExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                pcmExecutor.shutdownNow()
            }
        } catch (e: Exception) {
            pcmExecutor.shutdownNow()
        }
    }

    /**
     *  通⽤的⾳频输⼊源类型
     *  0 = 麦克⻛
     *  1 = 系统⾳频
     *  2 = 系统⾳频 + 麦克⻛
     *  其他 = 外部输入
     */
    private enum class AudioSourceType {
        MICROPHONE,
        SYSTEM_AUDIO,
        SYSTEM_AUDIO_PLUS_MICROPHONE,
        EXTERNAL;

        companion object {
            /**
             * Any index outside 0 to 2, including negative values, maps to EXTERNAL.
             */
            fun fromIndex(index: Int): AudioSourceType {
                return when (index) {
                    0 -> MICROPHONE
                    1 -> SYSTEM_AUDIO
                    2 -> SYSTEM_AUDIO_PLUS_MICROPHONE
                    else -> EXTERNAL
                }
            }
        }
    }

    private fun toForegroundNotificationConfig(call: MethodCall): ForegroundNotificationConfig? {
        val title = call.argument<String>("title")
        val content = call.argument<String>("content")
        val channelId = call.argument<String?>("channelId")
        val channelName = call.argument<String?>("channelName")
        val channelDescription = call.argument<String?>("channelDescription")
        val smallIcon = call.argument<Int?>("smallIcon")
        // If title, content, channelId and smallIcon are all absent, a default config is returned
        // and channelName and channelDescription are ignored. For example, a call passing only
        // channelName gets the default.
        if (
            title == null &&
            content == null &&
            channelId == null &&
            smallIcon == null
        ) {
            return ForegroundNotificationConfig()
        }
        return ForegroundNotificationConfig(
            title = title,
            content = content,
            channelId = channelId,
            channelName = channelName,
            channelDescription = channelDescription,
            smallIconResId = smallIcon,
        )
    }

    /**
     * The single named thread gives FIFO ordering of playback work and makes the thread easy to
     * identify.
     */
    private fun newPcmExecutor() =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "native-system-audio-pcm") }

    companion object {
        /**
         * onActivityResult matches this code to recognize the consent result.
         */
        private const val REQUEST_SCREEN_CAPTURE = 9101
        /**
         * One fixed key, so add and remove always address the same single listener.
         */
        private const val EXTERNAL_WAV_INGRESS_LISTENER_KEY = "native_system_audio_external_wav_ingress"
        private const val VOICE_COMM_SAMPLE_RATE = 16000
        private const val VOICE_COMM_CHANNELS = 1
    }
}
