/*
 * Chooses the Android audio mode and output route for realtime voice and PCM playback. It picks
 * either normal media routing or communication mode, and within communication mode sends audio to
 * the speaker, a wired headset, Bluetooth SCO or Bluetooth media, based on activity flags:
 * communication scene, voice capture, microphone, PCM playback and the selected output device.
 * Public entry points set a flag under routeLock and call updateRouteLocked, which applies one of
 * the two routes and then notifies the PCM output refresh listener on the main thread. A Bluetooth
 * broadcast receiver and an AudioDeviceCallback re-run routing on transport changes while any
 * audio activity is on, using routeContext, which is cleared when the device callback is
 * unregistered. Voice capture returns a token carrying the prior mode and focus request so the
 * restore call can undo it.
 */
package com.peltelin.native_system_audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.Locale

internal object AudioRouteController {
  private const val TAG = "AudioRouteController"

  /**
   * Delay of the second, confirming listener notification in notifyPcmOutputRefreshIfNeeded; the
   * first one is posted with no delay.
   */
  private const val PCM_OUTPUT_REFRESH_DELAY_MS = 400L

  /** 起播后暂不触发输出 refresh 的宽限时长 */
  private const val PCM_STARTUP_REFRESH_GRACE_MS = 1200L

  /**
   * Debounce window for Bluetooth broadcasts: each broadcast cancels the pending refresh and
   * restarts this wait, so a burst of adapter and ACL events produces one route update 150 ms
   * after the last of them.
   */
  private const val BLUETOOTH_ROUTE_REFRESH_DELAY_MS = 150L

  /**
   * Produced by applyVoiceCommunicationCaptureRoute and handed back to
   * restoreVoiceCommunicationCaptureRoute; originalAudioMode is what the mode returns to when
   * nothing else still needs communication mode, and a non-null audioFocusRequest is abandoned on
   * restore.
   */
  data class VoiceCommunicationRouteToken(
    val originalAudioMode: Int,
    val audioFocusRequest: AudioFocusRequest?,
    val legacyFocusRequested: Boolean = false,
  )

  /**
   * Guards the routing flags and the AudioManager changes made from them; the public entry points,
   * the posted refresh runnables and the device-change handler take it before calling
   * updateRouteLocked, which expects its caller to hold it.
   */
  private val routeLock = Any()

  /**
   * On its own this flag makes shouldUseCommunicationMode true, but a running non-communication
   * PCM playback still takes the normal route first in updateRouteLocked.
   */
  private var communicationSceneActive = false

  /**
   * True from a successful voice capture route until its restore; it keeps communication mode even
   * during non-communication PCM playback because needsCommunicationRouteAsideFromRealtimeScene
   * checks it.
   */
  private var voiceCommunicationCaptureActive = false

  /**
   * Enables communication mode only together with PCM playback and a non-zero output device; alone
   * it only keeps transport-change refreshes active.
   */
  private var microphoneActive = false

  private var pcmPlaybackActive = false

  /**
   * Cleared when playback stops, so it only counts while pcmPlaybackActive is true.
   */
  private var pcmPlaybackCommunicationMode = false

  /**
   * Focus held for the SCO branches of applyCommunicationRoute; abandonCommunicationFocus releases
   * it and sets it back to null so the next SCO route asks for focus again.
   */
  private var communicationFocusRequest: AudioFocusRequest? = null

  /**
   * When true, abandonCommunicationFocus releases focus through the older abandonAudioFocus call
   * and clears it, and ensureCommunicationFocus requests nothing while it is set.
   */
  private var legacyFocusRequested = false

  /**
   * Ignores focus changes; it is the listener identity passed to abandonAudioFocus.
   */
  private val legacyFocusListener =
    AudioManager.OnAudioFocusChangeListener { _ -> }

  /**
   * Mode recorded by the first applyCommunicationRoute before switching to MODE_IN_COMMUNICATION,
   * reset to null by applyNormalRoute and by the full capture restore.
   */
  private var communicationOriginalAudioMode: Int? = null

  private var bluetoothRouteReceiver: BroadcastReceiver? = null

  /**
   * Becomes true only after registerReceiver succeeds, so a failed registration is tried again on
   * the next ensureBluetoothRouteMonitor call.
   */
  private var bluetoothMonitorRegistered = false

  /**
   * Application context for the asynchronous paths (Bluetooth debounce runnable, device callback)
   * that have no caller context; while it is null those paths return without routing.
   */
  private var routeContext: Context? = null

  /**
   * Set only after registerAudioDeviceCallback succeeds and cleared on unregister, so a non-null
   * value means a callback is registered.
   */
  private var audioDeviceCallback: AudioDeviceCallback? = null

  /**
   * Main-looper handler on which device callbacks are delivered and Bluetooth refreshes and
   * listener notifications run.
   */
  private val audioDeviceCallbackHandler by lazy { Handler(Looper.getMainLooper()) }

  /**
   * One shared instance so scheduleBluetoothRouteRefresh and shutdownBluetoothRouteMonitor can
   * cancel it with removeCallbacks; activity is rechecked under the lock, so a broadcast while all
   * audio is idle changes no route.
   */
  private val pendingBluetoothRouteRefresh = Runnable {
    val context = routeContext ?: return@Runnable
    synchronized(routeLock) {
      if (shouldRefreshRouteOnTransportChange()) {
        updateRouteLocked(context, "bluetooth transport changed")
      }
    }
  }

  /** route 为 voice_communication / vad 时开启通话场景，否则关闭 */
  fun applyRealtimeRoute(
    context: Context,
    route: String,
  ) {
    // Locale.ROOT keeps the comparison independent of the device locale; for example "VAD" becomes
    // "vad" and enables the scene, while "media" disables it.
    val normalized = route.lowercase(Locale.ROOT)
    val communicationScene =
      normalized == "voice_communication" || normalized == "vad"
    when {
      communicationScene -> {
        setCommunicationSceneActive(context, true, "realtime:$route")
      }
      else -> {
        setCommunicationSceneActive(context, false, "realtime:$route")
      }
    }
  }

  /**
   * The route is recomputed even when the flag does not change, so repeating the call reapplies
   * the current route.
   */
  fun setCommunicationSceneActive(
    context: Context,
    active: Boolean,
    reason: String,
  ) {
    synchronized(routeLock) {
      communicationSceneActive = active
      updateRouteLocked(context, reason)
    }
  }

  /**
   * Starting or stopping the microphone only leads to communication mode when PCM playback is
   * running and a non-zero output device is selected at the same time.
   */
  fun onMicrophoneRecorderStarted(context: Context) {
    synchronized(routeLock) {
      microphoneActive = true
      updateRouteLocked(context, "microphone started")
    }
  }

  fun onMicrophoneRecorderStopped(context: Context) {
    synchronized(routeLock) {
      microphoneActive = false
      updateRouteLocked(context, "microphone stopped")
    }
  }

  /**
   * With communicationMode false, and no capture or device-specific microphone use,
   * updateRouteLocked picks the normal route even if a communication scene is active; with true it
   * forces communication mode with a wired headset or the speaker.
   */
  fun onPcmPlaybackStarted(
    context: Context,
    communicationMode: Boolean,
  ) {
    synchronized(routeLock) {
      pcmPlaybackActive = true
      pcmPlaybackCommunicationMode = communicationMode
      // Example: playback starting at elapsedRealtime 10 000 ms sets the deadline to 11 200 ms, so
      // the notification from the updateRouteLocked call below and from any reroute before then is
      // skipped.
      pcmStartupRefreshSuppressUntilElapsedMs =
        SystemClock.elapsedRealtime() + PCM_STARTUP_REFRESH_GRACE_MS
      Log.d(TAG, "armPcmStartupRefreshGrace grace=${PCM_STARTUP_REFRESH_GRACE_MS}ms reason=onPcmPlaybackStarted")
      updateRouteLocked(context, "pcm playback started")
    }
  }

  fun onPcmPlaybackStopped(context: Context) {
    synchronized(routeLock) {
      pcmPlaybackActive = false
      pcmPlaybackCommunicationMode = false
      // Zero is always in the past for elapsedRealtime, so any remaining grace ends here.
      pcmStartupRefreshSuppressUntilElapsedMs = 0L
      updateRouteLocked(context, "pcm playback stopped")
    }
  }

  /**
   * Routes directly from translationOutputDevice and Bluetooth presence instead of going through
   * updateRouteLocked; if any step throws, the capture flag is rolled back and null is returned.
   * The token must be passed to restoreVoiceCommunicationCaptureRoute.
   */
  fun applyVoiceCommunicationCaptureRoute(context: Context): VoiceCommunicationRouteToken? =
    synchronized(routeLock) {
      try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The mode from before any communication route is kept so the token can restore it later.
        val originalMode = communicationOriginalAudioMode ?: audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        voiceCommunicationCaptureActive = true
        registerCommunicationDeviceCallback(context, audioManager)
        val bluetoothRouteAvailable = hasBluetoothRoute(audioManager)
        // 1 forces the speaker; 2 prefers a wired headset, then Bluetooth SCO, then the speaker;
        // any other value uses Bluetooth (media while communication PCM plays, SCO otherwise) or
        // the speaker when no Bluetooth output exists.
        when (translationOutputDevice) {
          // 手机扬声器
          1 -> {
            routeCommunicationToSpeaker(audioManager)
            Log.d(TAG, "voice capture route -> speaker (outputDevice=1)")
          }
          // 耳机
          2 -> {
            if (hasWiredHeadset(audioManager)) {
              clearForcedSpeaker(audioManager)
              audioManager.isSpeakerphoneOn = false
              audioManager.isBluetoothScoOn = false
              audioManager.stopBluetoothSco()
              Log.d(TAG, "voice capture route -> wired headset (outputDevice=2)")
            } else if (bluetoothRouteAvailable) {
              routeCommunicationToBluetooth(audioManager)
              Log.d(TAG, "voice capture route -> bluetooth SCO (outputDevice=2)")
            } else {
              routeCommunicationToSpeaker(audioManager)
              Log.d(TAG, "voice capture route -> speaker fallback (outputDevice=2)")
            }
          }
          else -> {
            if (!bluetoothRouteAvailable) {
              routeCommunicationToSpeaker(audioManager)
              Log.d(TAG, "voice capture route -> speaker")
            } else if (shouldPreferBluetoothMediaRouteForPcm()) {
              routeCommunicationToBluetoothMedia(audioManager)
              Log.d(TAG, "voice capture route -> bluetooth media (A2DP, no SCO)")
            } else {
              routeCommunicationToBluetooth(audioManager)
              Log.d(TAG, "voice capture route -> bluetooth SCO")
            }
          }
        }
        // Focus is requested only when the device is not forced to the speaker, Bluetooth is
        // present and no communication PCM playback is sending Bluetooth to media; for example
        // outputDevice=0 with Bluetooth and no playback goes to SCO and takes focus.
        val focusRequest =
          if (translationOutputDevice != 1 &&
            bluetoothRouteAvailable &&
            !shouldPreferBluetoothMediaRouteForPcm()
          ) {
            requestCommunicationFocusIfNeeded(audioManager)
          } else {
            null
          }
        Log.d(TAG, "voice capture route applied")
        VoiceCommunicationRouteToken(
          originalAudioMode = originalMode,
          audioFocusRequest = focusRequest,
          legacyFocusRequested = legacyFocusRequested,
        )
      } catch (error: Exception) {
        voiceCommunicationCaptureActive = false
        Log.d(TAG, "applyVoiceCommunicationCaptureRoute failed", error)
        null
      }
    }

  /**
   * The token's own focus request is abandoned first and the capture flag cleared; if another
   * activity still needs communication mode, the route is recomputed from the remaining flags and
   * the token's mode is left unused.
   */
  fun restoreVoiceCommunicationCaptureRoute(
    context: Context,
    token: VoiceCommunicationRouteToken?,
  ) {
    synchronized(routeLock) {
      try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        token?.audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        voiceCommunicationCaptureActive = false
        if (shouldUseCommunicationMode()) {
          updateRouteLocked(context, "voice capture restored")
        } else {
          abandonCommunicationFocus(audioManager)
          clearForcedSpeaker(audioManager)
          communicationOriginalAudioMode = null
          // A null token puts the mode back to MODE_NORMAL.
          audioManager.mode = token?.originalAudioMode ?: AudioManager.MODE_NORMAL
          audioManager.isSpeakerphoneOn = false
          audioManager.isBluetoothScoOn = false
          audioManager.stopBluetoothSco()
          // This also clears routeContext, so Bluetooth and device-change refreshes do nothing
          // until some call sets it again.
          unregisterCommunicationDeviceCallback(audioManager)
        }
        Log.d(TAG, "voice capture route restored")
      } catch (error: Exception) {
        Log.d(TAG, "restoreVoiceCommunicationCaptureRoute failed", error)
      }
    }
  }

  /** 0=默认媒体路由 1=手机 2=耳机 */
  private var translationOutputDevice = 0

  /**
   * The listener is read when a notification is scheduled, so replacing it later does not affect
   * calls already posted.
   */
  @Volatile
  private var pcmOutputRefreshListener: ((Context) -> Unit)? = null

  /** 起播宽限截止时刻（elapsedRealtime），在此之前不通知 refresh */
  @Volatile
  private var pcmStartupRefreshSuppressUntilElapsedMs: Long = 0L

  fun setPcmOutputRefreshListener(listener: ((Context) -> Unit)?) {
    synchronized(routeLock) {
      pcmOutputRefreshListener = listener
    }
  }

  /**
   * Fixed media values, unlike the realtime PCM variants below, which follow the live audio mode.
   */
  fun mediaPlaybackUsage(): Int = AudioAttributes.USAGE_MEDIA

  fun mediaPlaybackStreamType(): Int = AudioManager.STREAM_MUSIC

  /**
   * The device callback is ensured on every call, even when the receiver is already registered,
   * because applyNormalRoute may have unregistered it since the last call.
   */
  fun ensureBluetoothRouteMonitor(context: Context) {
    synchronized(routeLock) {
      routeContext = context.applicationContext
      ensureAudioDeviceMonitorLocked(context.applicationContext)
      if (bluetoothMonitorRegistered) {
        return
      }
      val appContext = context.applicationContext
      val receiver =
        object : BroadcastReceiver() {
          override fun onReceive(
            receiverContext: Context,
            intent: Intent,
          ) {
            when (intent.action) {
              BluetoothAdapter.ACTION_STATE_CHANGED,
              BluetoothDevice.ACTION_ACL_CONNECTED,
              BluetoothDevice.ACTION_ACL_DISCONNECTED,
              -> {
                // Every matched action goes through the debounced refresh, which runs only if
                // routeContext is set and some audio activity is on.
                scheduleBluetoothRouteRefresh(intent.action ?: "bluetooth broadcast")
              }
            }
          }
        }
      bluetoothRouteReceiver = receiver
      val filter =
        IntentFilter().apply {
          addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
          addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
          addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
      try {
        // The flagged registerReceiver overload exists from API 33 (TIRAMISU); older levels use
        // the unflagged call with the lint warning suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
          @Suppress("UnspecifiedRegisterReceiverFlag")
          appContext.registerReceiver(receiver, filter)
        }
        bluetoothMonitorRegistered = true
        Log.d(TAG, "bluetooth route monitor registered")
      } catch (error: Exception) {
        Log.d(TAG, "register bluetooth route monitor failed", error)
      }
    }
  }

  /**
   * Cancels any pending debounced refresh before unregistering the receiver; the audio device
   * callback and routeContext are left unchanged, and nothing more happens when no receiver is
   * held.
   */
  fun shutdownBluetoothRouteMonitor(context: Context) {
    synchronized(routeLock) {
      audioDeviceCallbackHandler.removeCallbacks(pendingBluetoothRouteRefresh)
      val receiver = bluetoothRouteReceiver ?: return
      try {
        context.applicationContext.unregisterReceiver(receiver)
      } catch (_: Exception) {
      }
      bluetoothRouteReceiver = null
      bluetoothMonitorRegistered = false
      Log.d(TAG, "bluetooth route monitor unregistered")
    }
  }

  /**
   * Reroutes only when some activity needs a route, but the listener notification is attempted
   * regardless and still needs active playback and an expired grace period.
   */
  fun ensureRealtimeAudioActive(context: Context) {
    synchronized(routeLock) {
      if (shouldUseCommunicationMode() || pcmPlaybackActive || microphoneActive) {
        updateRouteLocked(context, "ensure realtime audio active")
      }
      notifyPcmOutputRefreshIfNeeded(context)
    }
  }

  /** BLE 唤醒后切到媒体音频路由（MODE_NORMAL，关闭 SCO 与扬声器外放） */
  fun applyMediaRouteAfterBleWakeup(context: Context) {
    // Runs without routeLock and changes no flags, so a later updateRouteLocked can switch back to
    // communication mode if the flags still call for it.
    try {
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.mode = AudioManager.MODE_NORMAL
      audioManager.isSpeakerphoneOn = false
      audioManager.isBluetoothScoOn = false
      audioManager.stopBluetoothSco()
      Log.d(TAG, "BLE wakeup: audio route -> media (MODE_NORMAL, SCO off)")
    } catch (error: Exception) {
      Log.d(TAG, "BLE wakeup: apply media route failed: ${error.message}")
    }
  }

  /** 恢复普通媒体路由 */
  fun restoreSystemAudioRoute(
    context: Context,
    reason: String = "restore system",
  ) {
    // Forces the normal route whatever the activity flags say and resets only the output device;
    // the other flags stay, so the next flag change may reapply communication mode.
    synchronized(routeLock) {
      translationOutputDevice = 0
      routeContext = context.applicationContext
      try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        applyNormalRoute(audioManager, reason)
      } catch (error: Exception) {
        Log.d(TAG, "restoreSystemAudioRoute failed: $reason", error)
      }
    }
  }

  /**
   * Takes no lock and touches no flags; with useBluetoothIfAvailable true only MODE_NORMAL is set
   * and the system chooses the output, while false also turns on speakerphone.
   */
  fun applyMediaPlaybackRoute(
    context: Context,
    useBluetoothIfAvailable: Boolean,
  ) {
    try {
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (useBluetoothIfAvailable) {
        audioManager.mode = AudioManager.MODE_NORMAL
        Log.d(TAG, "media playback route -> bluetooth/system")
      } else {
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = true
        Log.d(TAG, "media playback route -> speaker")
      }
    } catch (error: Exception) {
      Log.d(TAG, "applyMediaPlaybackRoute failed", error)
    }
  }

  /**
   * Only the mode and speakerphone are reset; SCO state and audio focus are not touched.
   */
  fun releaseMediaPlaybackRoute(context: Context) {
    try {
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.mode = AudioManager.MODE_NORMAL
      audioManager.isSpeakerphoneOn = false
      Log.d(TAG, "media playback route released")
    } catch (error: Exception) {
      Log.d(TAG, "releaseMediaPlaybackRoute failed", error)
    }
  }

  /**
   * Reads the live AudioManager mode rather than the flags, and returns false when the service is
   * not an AudioManager.
   */
  fun isVoiceCommunicationRouteActive(context: Context): Boolean {
    val audioManager =
      context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
    return audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
  }

  /** 处于通话模式时走通话流，否则走媒体输出 */
  fun realtimePcmPlaybackUsage(context: Context): Int =
    if (isVoiceCommunicationRouteActive(context)) {
      AudioAttributes.USAGE_VOICE_COMMUNICATION
    } else {
      AudioAttributes.USAGE_MEDIA
    }

  /**
   * Like the usage above, the choice is made from the mode at the moment of the call.
   */
  fun realtimePcmPlaybackStreamType(context: Context): Int =
    if (isVoiceCommunicationRouteActive(context)) {
      AudioManager.STREAM_VOICE_CALL
    } else {
      AudioManager.STREAM_MUSIC
    }

  /**
   * 设置实时语音输出路由。 @param deviceType 1=手机 2=耳机 0=默认媒体路由
   */
  fun setTranslationOutputDevice(
    context: Context,
    deviceType: Int,
  ) {
    // Outside communication mode it presets MODE_NORMAL and the speakerphone flag, then
    // updateRouteLocked recomputes the whole route; a non-zero value can itself turn on
    // communication mode while the microphone and PCM playback are both active.
    synchronized(routeLock) {
      try {
        // Stored first, so even the early return below, taken when no AudioManager is available,
        // keeps the new value for later routing.
        translationOutputDevice = deviceType
        routeContext = context.applicationContext
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        when (deviceType) {
          1 -> {
            if (!shouldUseCommunicationMode()) {
              audioManager.mode = AudioManager.MODE_NORMAL
              audioManager.isSpeakerphoneOn = true
            }
          }
          2 -> {
            if (!shouldUseCommunicationMode()) {
              audioManager.mode = AudioManager.MODE_NORMAL
              audioManager.isSpeakerphoneOn = false
            }
          }
          else -> {
            if (!shouldUseCommunicationMode()) {
              audioManager.mode = AudioManager.MODE_NORMAL
              audioManager.isSpeakerphoneOn = false
            }
          }
        }
        updateRouteLocked(context, "translation output device=$deviceType")
        Log.d(TAG, "translation output deviceType=$deviceType")
      } catch (error: Exception) {
        Log.d(TAG, "setTranslationOutputDevice failed", error)
      }
    }
  }

  /**
   * Caller must hold routeLock; a failure is only logged and skips the listener notification.
   */
  private fun updateRouteLocked(
    context: Context,
    reason: String,
  ) {
    try {
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      routeContext = context.applicationContext
      // Non-communication PCM playback takes the media route unless capture or device-specific
      // microphone use needs communication. Example: scene active, playback with
      // communicationMode=false, device 0 gives the normal route; device 1 with the microphone on
      // gives the communication route.
      if (pcmPlaybackActive &&
        !pcmPlaybackCommunicationMode &&
        !needsCommunicationRouteAsideFromRealtimeScene()
      ) {
        applyNormalRoute(audioManager, reason)
      } else if (shouldUseCommunicationMode()) {
        routeContext = context.applicationContext
        applyCommunicationRoute(audioManager, reason)
      } else {
        applyNormalRoute(audioManager, reason)
      }
      notifyPcmOutputRefreshIfNeeded(context)
    } catch (error: Exception) {
      Log.d(TAG, "updateRoute failed: $reason", error)
    }
  }

  /** 通话采集或指定输出设备与朗播并存时仍须通信路由 */
  private fun needsCommunicationRouteAsideFromRealtimeScene(): Boolean =
    voiceCommunicationCaptureActive ||
      (translationOutputDevice != 0 && microphoneActive && pcmPlaybackActive)

  /**
   * Returns early when playback is inactive, during the grace period or without a listener.
   * Otherwise it posts two main-thread calls; the immediate one rechecks only the grace, and the
   * delayed one takes routeLock and rechecks playback too, so a stop within 400 ms cancels it.
   * Example: a notification at 12 000 ms after grace reaches the listener at about 12 000 and 12
   * 400 ms.
   */
  private fun notifyPcmOutputRefreshIfNeeded(context: Context) {
    if (!pcmPlaybackActive) {
      return
    }
    if (SystemClock.elapsedRealtime() < pcmStartupRefreshSuppressUntilElapsedMs) {
      Log.d(TAG, "skip pcm output refresh during startup grace")
      return
    }
    val listener = pcmOutputRefreshListener ?: return
    val appContext = context.applicationContext
    // 在主线程通知监听器：立即一次，延迟后再确认一次
    audioDeviceCallbackHandler.post {
      if (SystemClock.elapsedRealtime() < pcmStartupRefreshSuppressUntilElapsedMs) {
        Log.d(TAG, "skip pcm output refresh post (startup grace)")
        return@post
      }
      listener(appContext)
    }
    audioDeviceCallbackHandler.postDelayed({
      synchronized(routeLock) {
        if (!pcmPlaybackActive) {
          return@postDelayed
        }
        if (SystemClock.elapsedRealtime() < pcmStartupRefreshSuppressUntilElapsedMs) {
          Log.d(TAG, "skip pcm output refresh delayed (startup grace)")
          return@postDelayed
        }
        // The listener runs while routeLock is held; calling back into this object from the same
        // thread re-enters the monitor, since JVM monitors are reentrant.
        listener(appContext)
      }
    }, PCM_OUTPUT_REFRESH_DELAY_MS)
  }

  /**
   * Any one condition is enough; for example output device 2 with the microphone and PCM playback
   * both active needs communication mode even without a scene.
   */
  private fun shouldUseCommunicationMode(): Boolean =
    communicationSceneActive ||
      voiceCommunicationCaptureActive ||
      pcmPlaybackCommunicationMode ||
      (translationOutputDevice != 0 && microphoneActive && pcmPlaybackActive)

  /**
   * Every branch that does not end on Bluetooth SCO abandons communication focus, and the SCO
   * branches request it once through ensureCommunicationFocus.
   */
  private fun applyCommunicationRoute(
    audioManager: AudioManager,
    reason: String,
  ) {
    // Saved only once, so repeated calls do not replace the earlier mode with
    // MODE_IN_COMMUNICATION.
    if (communicationOriginalAudioMode == null) {
      communicationOriginalAudioMode = audioManager.mode
    }
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    // The device callback is registered only when a context is known.
    routeContext?.let { registerCommunicationDeviceCallback(it, audioManager) }

    when (translationOutputDevice) {
      // 手机扬声器
      1 -> {
        abandonCommunicationFocus(audioManager)
        routeCommunicationToSpeaker(audioManager)
        Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION speaker (outputDevice=1 phone)")
      }
      // 耳机
      2 -> {
        if (hasWiredHeadset(audioManager)) {
          abandonCommunicationFocus(audioManager)
          clearForcedSpeaker(audioManager)
          audioManager.isSpeakerphoneOn = false
          audioManager.isBluetoothScoOn = false
          audioManager.stopBluetoothSco()
          Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION wired headset (outputDevice=2)")
        } else if (hasBluetoothRoute(audioManager)) {
          routeCommunicationToBluetooth(audioManager)
          ensureCommunicationFocus(audioManager)
          Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION bluetooth SCO (outputDevice=2)")
        } else {
          abandonCommunicationFocus(audioManager)
          routeCommunicationToSpeaker(audioManager)
          Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION speaker fallback (outputDevice=2)")
        }
      }
      else -> {
        // In this branch Bluetooth is not considered; only a wired headset or the speaker is used.
        if (pcmPlaybackCommunicationMode) {
          // 通信 PCM：有线耳机优先，否则扬声器，不启用 SCO
          abandonCommunicationFocus(audioManager)
          if (hasWiredHeadset(audioManager)) {
            clearForcedSpeaker(audioManager)
            audioManager.isSpeakerphoneOn = false
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
            Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION wired headset")
          } else {
            routeCommunicationToSpeaker(audioManager)
            Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION speaker (forced for communication PCM)")
          }
        } else if (hasBluetoothRoute(audioManager)) {
          if (shouldPreferBluetoothMediaRouteForPcm()) {
            routeCommunicationToBluetoothMedia(audioManager)
            Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION bluetooth media (A2DP, no SCO)")
          } else {
            routeCommunicationToBluetooth(audioManager)
            ensureCommunicationFocus(audioManager)
            Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION bluetooth SCO")
          }
        } else {
          abandonCommunicationFocus(audioManager)
          routeCommunicationToSpeaker(audioManager)
          Log.d(TAG, "$reason -> MODE_IN_COMMUNICATION speaker")
        }
      }
    }
  }

  /** 通信模式的 PCM 播放中时，蓝牙走媒体（A2DP）而非 SCO */
  private fun shouldPreferBluetoothMediaRouteForPcm(): Boolean =
    pcmPlaybackActive && pcmPlaybackCommunicationMode

  /**
   * Focus and the forced communication device are cleared before the mode returns to MODE_NORMAL
   * and SCO is stopped.
   */
  private fun applyNormalRoute(
    audioManager: AudioManager,
    reason: String,
  ) {
    abandonCommunicationFocus(audioManager)
    clearForcedSpeaker(audioManager)
    audioManager.mode = AudioManager.MODE_NORMAL
    audioManager.isBluetoothScoOn = false
    audioManager.isSpeakerphoneOn = false
    audioManager.stopBluetoothSco()
    communicationOriginalAudioMode = null
    // While audio activity still runs, the device callback and routeContext are kept so transport
    // changes refresh the route. Otherwise unregistering also clears routeContext; until something
    // sets it again, scheduled Bluetooth refreshes and device-callback events are dropped.
    if (shouldRefreshRouteOnTransportChange()) {
      routeContext?.let { registerCommunicationDeviceCallback(it, audioManager) }
    } else {
      unregisterCommunicationDeviceCallback(audioManager)
    }
    Log.d(TAG, "$reason -> MODE_NORMAL")
  }

  /**
   * Clearing the forced communication device first keeps a speaker chosen through
   * setCommunicationDevice from overriding SCO.
   */
  private fun routeCommunicationToBluetooth(audioManager: AudioManager) {
    clearForcedSpeaker(audioManager)
    audioManager.isSpeakerphoneOn = false
    audioManager.isBluetoothScoOn = true
    audioManager.startBluetoothSco()
  }

  /**
   * 蓝牙媒体（A2DP）路由，不启动 SCO。
   */
  private fun routeCommunicationToBluetoothMedia(audioManager: AudioManager) {
    abandonCommunicationFocus(audioManager)
    clearForcedSpeaker(audioManager)
    audioManager.isSpeakerphoneOn = false
    audioManager.isBluetoothScoOn = false
    audioManager.stopBluetoothSco()
  }

  /**
   * Sets the older speakerphone flag and, from API 31 (S), also selects the built-in speaker as
   * the communication device; a missing speaker or an exception is only logged.
   */
  private fun routeCommunicationToSpeaker(audioManager: AudioManager) {
    audioManager.isBluetoothScoOn = false
    audioManager.stopBluetoothSco()
    audioManager.isSpeakerphoneOn = true
    if (Build.VERSION.SDK_INT >=
      Build.VERSION_CODES.S
    ) {
      try {
        val speaker =
          audioManager.availableCommunicationDevices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
          }
        if (speaker != null) {
          val ok = audioManager.setCommunicationDevice(speaker)
          Log.d(TAG, "setCommunicationDevice(SPEAKER) ok=$ok")
        } else {
          Log.d(TAG, "setCommunicationDevice(SPEAKER): device not found")
        }
      } catch (error: Exception) {
        Log.d(TAG, "setCommunicationDevice(SPEAKER) failed: ${error.message}")
      }
    }
  }

  /**
   * Available from API 31 only; exceptions are ignored so any route path can call it.
   */
  private fun clearForcedSpeaker(audioManager: AudioManager) {
    if (Build.VERSION.SDK_INT >=
      Build.VERSION_CODES.S
    ) {
      try {
        audioManager.clearCommunicationDevice()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * USB headsets count as wired here, so they also take the wired-headset branches.
   */
  private fun hasWiredHeadset(audioManager: AudioManager): Boolean =
    audioManager
      .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .any {
        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
          it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
          it.type == AudioDeviceInfo.TYPE_USB_HEADSET
      }

  /**
   * Requests focus only when neither a request object nor the legacy flag is held, so repeated SCO
   * routing does not stack requests.
   */
  private fun ensureCommunicationFocus(audioManager: AudioManager) {
    if (communicationFocusRequest == null && !legacyFocusRequested) {
      communicationFocusRequest = requestCommunicationFocusIfNeeded(audioManager)
    }
  }

  /**
   * routeContext is refreshed even when a callback already exists, and at most one callback is
   * registered at a time. The callback reacts only to Bluetooth SCO or A2DP devices being added or
   * removed; other device types do not trigger a reroute.
   */
  private fun registerCommunicationDeviceCallback(
    context: Context,
    audioManager: AudioManager,
  ) {
    routeContext = context.applicationContext
    if (audioDeviceCallback != null) {
      return
    }
    val callback =
      object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
          if (addedDevices.any {
              it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            }
          ) {
            onCommunicationDevicesChanged("bluetooth device added")
          }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
          if (removedDevices.any {
              it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            }
          ) {
            onCommunicationDevicesChanged("bluetooth device removed")
          }
        }
      }
    try {
      audioManager.registerAudioDeviceCallback(callback, audioDeviceCallbackHandler)
      audioDeviceCallback = callback
      Log.d(TAG, "audio device callback registered")
    } catch (error: Exception) {
      Log.d(TAG, "register audio device callback failed: ${error.message}")
    }
  }

  /**
   * The finally block resets both fields even when unregistering throws, and routeContext is
   * cleared even when no callback was registered.
   */
  private fun unregisterCommunicationDeviceCallback(audioManager: AudioManager) {
    val callback = audioDeviceCallback
    if (callback == null) {
      routeContext = null
      return
    }
    try {
      audioManager.unregisterAudioDeviceCallback(callback)
      Log.d(TAG, "audio device callback unregistered")
    } catch (error: Exception) {
      Log.d(TAG, "unregister audio device callback failed: ${error.message}")
    } finally {
      audioDeviceCallback = null
      routeContext = null
    }
  }

  /**
   * Runs on the receiver's thread without taking routeLock and drops broadcasts while routeContext
   * is null.
   */
  private fun scheduleBluetoothRouteRefresh(reason: String) {
    if (routeContext == null) {
      return
    }
    Log.d(TAG, "schedule route refresh: $reason")
    audioDeviceCallbackHandler.removeCallbacks(pendingBluetoothRouteRefresh)
    audioDeviceCallbackHandler.postDelayed(
      pendingBluetoothRouteRefresh,
      BLUETOOTH_ROUTE_REFRESH_DELAY_MS,
    )
  }

  /**
   * Does nothing when a callback is already registered; otherwise it registers one, which also
   * sets routeContext.
   */
  private fun ensureAudioDeviceMonitorLocked(context: Context) {
    if (audioDeviceCallback != null) {
      return
    }
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    registerCommunicationDeviceCallback(context, audioManager)
  }

  /**
   * Runs on the main handler; routeContext is read before taking the lock, then activity is
   * rechecked under it.
   */
  private fun onCommunicationDevicesChanged(reason: String) {
    val context = routeContext ?: return
    synchronized(routeLock) {
      if (!shouldRefreshRouteOnTransportChange()) {
        return
      }
      updateRouteLocked(context, reason)
    }
  }

  /**
   * The microphone flag on its own is enough here, unlike in shouldUseCommunicationMode.
   */
  private fun shouldRefreshRouteOnTransportChange(): Boolean =
    shouldUseCommunicationMode() ||
      pcmPlaybackActive ||
      voiceCommunicationCaptureActive ||
      microphoneActive

  /**
   * The legacy A2DP and SCO flags are checked first; otherwise any Bluetooth A2DP or SCO output
   * device counts as a route.
   */
  private fun hasBluetoothRoute(audioManager: AudioManager): Boolean {
    if (audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn) {
      return true
    }
    return audioManager
      .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .any {
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
      }
  }

  /**
   * Always sends the request and returns it whether or not focus was granted, so the caller can
   * abandon it later.
   */
  private fun requestCommunicationFocusIfNeeded(audioManager: AudioManager): AudioFocusRequest {
    val focusRequest =
      AudioFocusRequest
        .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(
          AudioAttributes
            .Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        ).build()
    audioManager.requestAudioFocus(focusRequest)
    return focusRequest
  }

  /**
   * Once both the request object and the legacy flag are cleared, further calls do nothing.
   */
  private fun abandonCommunicationFocus(audioManager: AudioManager) {
    communicationFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    communicationFocusRequest = null
    if (legacyFocusRequested) {
      audioManager.abandonAudioFocus(legacyFocusListener)
      legacyFocusRequested = false
    }
  }
}
