/*
 * Records device audio delivered by DeviceToAstAudioIngress into a 16 kHz mono WAV file when a
 * wake event arrives, without needing any UI. install registers a wakeup listener that sends start
 * events to onWakeStart and end events to onWakeEnd. openNewSegment opens a WavFileWriter, starts
 * a StreamingPcmDenoiser whose output goes into that writer, and registers an ingress listener
 * that offers each PCM chunk to the denoiser. stop and cleanupWriter remove the listener, flush or
 * discard the denoiser, and close the writer. The atomic flags recording, rotating and paused are
 * shared with the ingress callback, and the active flag, path and start time are mirrored into
 * SharedPreferences.
 */
package com.peltelin.native_system_audio

import android.content.Context
import android.content.Intent
import android.util.Log
import com.peltelin.audio_enhance.RealtimeEnhanceRegistry
import com.peltelin.audio_enhance.StreamingPcmDenoiser
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE 唤醒会议的 headless 录音器。
 *
 * - 无 UI 也可录制：唤醒开始/结束由本对象统一处理；
 * - PCM 经 [DeviceToAstAudioIngress.addListener] 分发，经 [StreamingPcmDenoiser] 流式降噪后
 *   写入 flutter 文档目录下 MeetingAudio 中的 16kHz 单声道 WAV。
 */
object BleWakeMeetingRecorder {

  private const val TAG = "BleWakeMeetingRecorder"
  /**
   * SharedPreferences file for the three keys below: persist writes all three, clearPrefs wipes
   * the file, and syncFromPrefsIfNeeded only resets KEY_ACTIVE.
   */
  private const val PREFS = "ble_wake_meeting_recorder"
  private const val KEY_PATH = "path"
  private const val KEY_ACTIVE = "active"
  private const val KEY_STARTED_AT = "started_at_ms"

  /**
   * Used for the WAV header, the denoiser and the duration log in stop, which assumes 2 bytes per
   * sample, so 32000 bytes is about one second.
   */
  private const val SAMPLE_RATE = 16000
  private const val CHANNELS = 1

  /**
   * The same key goes to addListener in openNewSegment and to removeListener in cleanupWriter,
   * pairing registration with teardown.
   */
  private const val LISTENER_KEY = "ble_wake_meeting_wav_ingress"
  private const val WAKEUP_LISTENER_KEY = "ble_wake_meeting_wakeup"
  /** 唤醒目标偏好；仅目标为 meeting（或强制会议）时由本录音器处理唤醒。 */
  private const val WAKE_DEST_PREFS = "realtime_bridge_wake_destination"
  private const val WAKE_DEST_KEY = "destination"

  /**
   * Path of the open segment; stop and a failed openNewSegment set it back to null.
   */
  @Volatile
  private var filePath: String? = null

  /**
   * Epoch milliseconds when the current segment opened; 0 when idle.
   */
  @Volatile
  private var startedAtMs: Long = 0L

  /**
   * Counts raw input bytes accepted by the listener before denoising, not bytes written to the
   * file; it is only used for the log in stop.
   */
  @Volatile
  private var bytesWritten: Long = 0L

  /** 最近一次保存成功的 WAV 路径。 */
  @Volatile
  private var lastSavedSegmentPath: String? = null

  /**
   * Becomes true only after openNewSegment has built the writer, the denoiser and the listener, so
   * chunks that arrive earlier are dropped by the listener's check.
   */
  private val recording = AtomicBoolean(false)
  /** 关闭写入期间为 true：暂停下行录入，避免与关闭文件竞态。 */
  private val rotating = AtomicBoolean(false)

  /** 唤醒 pause 标志：true = 不接受音频入库，计时钟冻结。 */
  private val paused = AtomicBoolean(false)

  /** 暂停起始时刻（ms epoch）；非暂停时为 0。用于计算用户可见的会议时长（去除暂停时段）。 */
  @Volatile
  private var pausedAtMs: Long = 0L

  /** 累计暂停时长（ms），resume 时累加到此字段。 */
  @Volatile
  private var totalPausedMs: Long = 0L

  /**
   * Non-null while a segment is open; stop and onWakeEnd treat the recorder as idle only when
   * recording is false and writer is null.
   */
  private var writer: WavFileWriter? = null

  /** 流式降噪，输出写入同一 WAV。 */
  private var denoiser: StreamingPcmDenoiser? = null

  /** 下行 PCM 镜像回调。 */
  @Volatile
  private var audioDataMirror: ((ByteArray) -> Unit)? = null

  /**
   * Guards install so the wakeup listener is added at most once per process.
   */
  private val wakeupInstalled = AtomicBoolean(false)

  /** application context 缓存，供原生唤醒监听使用。 */
  @Volatile
  private var appContext: Context? = null

  /**
   * Runs on first access to the object, so the ingress hooks exist only once something has touched
   * BleWakeMeetingRecorder.
   */
  init {
    // 设备侧 live 暂停/继续映射到本录音器的 pause/resume。
    DeviceToAstAudioIngress.meetingLivePauseHook = { isPaused ->
      if (isPaused) onPause() else onResume()
    }
    DeviceToAstAudioIngress.isMeetingWakeRecordingActiveHook = { isActive() }
  }

  /**
   * The mirror gets the raw chunk before denoising, and only for chunks that were accepted while
   * recording, not rotating and not paused.
   */
  @JvmStatic
  fun setAudioDataMirror(mirror: ((ByteArray) -> Unit)?) {
    audioDataMirror = mirror
  }

  @JvmStatic
  fun isActive(): Boolean = recording.get()

  /** 当前会话 WAV 路径（仅录制中有效）。 */
  @JvmStatic
  fun currentFilePath(): String? = if (recording.get()) filePath else null

  /**
   * Returns 0 when idle, matching currentFilePath returning null.
   */
  @JvmStatic
  fun startedAtEpochMs(): Long = if (recording.get()) startedAtMs else 0L

  /** headless 录音状态快照。 */
  @JvmStatic
  fun snapshot(context: Context): Map<String, Any?> {
    // Runs first so a stale active flag left in prefs is reset before the snapshot is read.
    syncFromPrefsIfNeeded(context)
    val now = System.currentTimeMillis()
    val isPaused = paused.get()
    // Adds the pause that is still running. Example: start 1000, earlier pauses 5000, paused since
    // 51000, now 61000 gives effectiveTotal 15000 and elapsed 61000-1000-15000 = 45000.
    val effectiveTotal = totalPausedMs + (if (isPaused && pausedAtMs > 0) now - pausedAtMs else 0L)
    // Clamped at 0 so a clock that moves backwards cannot yield a negative duration.
    val elapsed = if (recording.get() && startedAtMs > 0)
      (now - startedAtMs - effectiveTotal).coerceAtLeast(0L)
    else 0L
    return mapOf(
      "active" to recording.get(),
      "paused" to isPaused,
      "filePath" to filePath,
      "startedAtMs" to startedAtMs,
      "elapsedMs" to elapsed,
      "sampleRate" to SAMPLE_RATE,
      "channels" to CHANNELS,
      "lastSavedSegmentPath" to lastSavedSegmentPath,
    )
  }

  /** 唤醒 pause：停止接受音频，计时钟冻结。 */
  @JvmStatic
  @Synchronized
  fun onPause() {
    // Ignored when idle; compareAndSet makes a repeated pause keep the first pausedAtMs.
    if (!recording.get()) return
    if (!paused.compareAndSet(false, true)) return
    pausedAtMs = System.currentTimeMillis()
    Log.d(TAG, "wake pause → stop accepting audio, freeze timer")
  }

  /** 唤醒 resume：恢复接受音频，计时钟续上，去除暂停时段。 */
  @JvmStatic
  @Synchronized
  fun onResume() {
    if (!recording.get()) return
    // A repeated resume does nothing, so each pause span is added to totalPausedMs only once.
    if (!paused.compareAndSet(true, false)) return
    if (pausedAtMs > 0L) {
      totalPausedMs += System.currentTimeMillis() - pausedAtMs
      pausedAtMs = 0L
    }
    Log.d(TAG, "wake continue → resume accepting audio, timer resumes")
  }

  /**
   * 唤醒开始。
   *
   * - 已在录制：不新建文件，返回 already_recording；
   * - 未录制：新建一段 WAV 开始录制。
   */
  @JvmStatic
  @Synchronized
  fun onWakeStart(context: Context): Map<String, Any?> {
    syncFromPrefsIfNeeded(context)
    // Clears the device's live Opus pause before the branch, so it ends up unpaused even when
    // already recording.
    DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)

    if (recording.get()) {
      Log.d(TAG, "wake start → already recording, skip create path=${filePath}")
      return mapOf("action" to "already_recording", "ok" to true, "filePath" to filePath)
    }

    val path = openNewSegment(context, ensureListener = true)
    Log.d(TAG, "wake start → created path=$path")
    return mapOf("action" to "started", "ok" to (path != null), "filePath" to path)
  }

  /** 唤醒录音开始时语音提示。 */
  @JvmStatic
  fun speakStartPrompt(context: Context) {
    BleWakeMeetingPrompt.speakRecordingStarting(context)
  }

  /** 录音停止时语音提示。 */
  @JvmStatic
  fun speakStopPrompt(context: Context) {
    BleWakeMeetingPrompt.speakRecordingStopped(context)
  }

  /**
   * 唤醒会话结束：停止并保存 WAV，请求设备关闭录音，并发出「录音已停止」语音提示。
   */
  @JvmStatic
  @Synchronized
  fun onWakeEnd(context: Context): Map<String, Any?> {
    syncFromPrefsIfNeeded(context)
    DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
    // Pause state is reset before saving so the next segment starts unpaused; stop resets it
    // again.
    paused.set(false)
    pausedAtMs = 0L
    totalPausedMs = 0L

    // A writer left behind while recording is false still goes through stop so it gets closed.
    if (!recording.get() && writer == null) {
      Log.d(TAG, "wake end → not recording, skip save")
      return mapOf(
        "action" to "idle",
        "ok" to true,
        "filePath" to lastSavedSegmentPath,
        "lastSavedSegmentPath" to lastSavedSegmentPath,
      )
    }

    // 停止录制 → 保存 WAV
    val done = filePath
    // filePath was captured just above because stop sets it to null, and the result must still
    // report the saved path.
    val ok = stop(context, save = true)
    // 停止后再请求设备关闭录音。
    DeviceToAstAudioIngress.requestCloseDeviceRecording()
    // The stop prompt is spoken whether or not the save succeeded.
    BleWakeMeetingPrompt.speakRecordingStopped(context)
    Log.d(TAG, "wake end → saved ok=$ok path=$done")
    return mapOf(
      "action" to "stopped",
      "ok" to ok,
      "filePath" to done,
      "lastSavedSegmentPath" to lastSavedSegmentPath,
    )
  }

  /**
   * 唤醒词触发。
   *
   * - 未录制 → [onWakeStart]；
   * - 已录制 → [onWakeEnd]。
   */
  @JvmStatic
  @Synchronized
  fun onWakeToggle(context: Context): Map<String, Any?> {
    syncFromPrefsIfNeeded(context)
    // The choice depends only on recording; pause state does not matter.
    return if (recording.get()) {
      // 已录 → Stop：停止保存 WAV + 语音「录音已停止」。
      onWakeEnd(context)
    } else {
      // 未录 → Start：新建 WAV 段并登记 ingress。
      onWakeStart(context)
    }
  }

  /**
   * 开始接收设备音频并写 WAV；已在录制时返回当前路径。
   */
  @JvmStatic
  @Synchronized
  fun start(context: Context): String? {
    syncFromPrefsIfNeeded(context)
    if (recording.get()) {
      Log.d(TAG, "already recording path=$filePath")
      return filePath
    }

    return openNewSegment(context, ensureListener = true)
  }

  /**
   * 新建一段 WAV + 降噪流水线。
   *
   * @param ensureListener true=登记设备音频 ingress；false=仅新建文件与降噪。
   */
  private fun openNewSegment(context: Context, ensureListener: Boolean): String? {
    // The path is chosen first; a failure while opening lands in the catch, which releases any
    // partial writer and denoiser.
    val path = buildDefaultPath(context)
    return try {
      val w = WavFileWriter().apply {
        setAudioConfig(SAMPLE_RATE, CHANNELS)
        open(path)
      }
      val dn = StreamingPcmDenoiser(context, SAMPLE_RATE)
      // Denoised output is written into this writer, so the WAV holds denoised audio whenever a
      // denoiser exists.
      dn.start { pcm -> w.write(pcm) }
      denoiser = dn
      writer = w
      filePath = path
      startedAtMs = System.currentTimeMillis()
      bytesWritten = 0L
      // 新段从「工作中」起算，不继承上一段的暂停累计。
      totalPausedMs = 0L
      pausedAtMs = 0L
      paused.set(false)
      if (ensureListener) {
        // Each chunk is checked against recording, rotating and paused; with a denoiser it is
        // offered, otherwise it is written raw.
        DeviceToAstAudioIngress.addListener(LISTENER_KEY) { data, _ ->
          if (recording.get() && !rotating.get() && !paused.get()) {
            val d = denoiser
            if (d != null) d.offer(data) else writer?.write(data)
            bytesWritten += data.size.toLong()
            audioDataMirror?.invoke(data)
          }
        }
      }
      // Set only after the listener and fields are ready, and before persist, so prefs never claim
      // an active session that failed to open.
      recording.set(true)
      persist(context, active = true, path = path, startedAt = startedAtMs)
      Log.d(TAG, "started headless meeting wav path=$path")
      // Spoken on every successful open, whether it came from onWakeStart or start.
      BleWakeMeetingPrompt.speakRecordingStarting(context)
      path
    } catch (e: Exception) {
      Log.e(TAG, "start failed: ${e.message}", e)
      // With save false, cleanupWriter removes the listener, closes the denoiser without flushing
      // and closes the writer with save false.
      cleanupWriter(save = false)
      recording.set(false)
      filePath = null
      startedAtMs = 0L
      bytesWritten = 0L
      null
    }
  }

  /** 将应用带到前台，并附带 BLE 唤醒会议标记。 */
  @JvmStatic
  fun bringMeetingUiToForeground(context: Context) {
    try {
      // Returns quietly when the package has no launch intent.
      val launch = context.packageManager
        .getLaunchIntentForPackage(context.packageName)
        ?: return
      // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP with
      // CLEAR_TOP reuses an existing task top instead of stacking a new one.
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )
      launch.putExtra("com.saitong.voitrans.extra.BLE_WAKE_MEETING", true)
      context.startActivity(launch)
      Log.d(TAG, "requested bring app to foreground for ble-wake meeting")
    } catch (e: Exception) {
      Log.d(TAG, "bring UI failed: ${e.message}")
    }
  }

  /**
   * @param save true=停止并保留 WAV（写 wav header），记录为最近保存路径；false=丢弃并清除偏好。
   */
  @JvmStatic
  @Synchronized
  fun stop(context: Context, save: Boolean): Boolean {
    // Idle is reported as success so callers can call stop freely.
    if (!recording.get() && writer == null) return true
    // 置 rotating 挡住关闭文件期间的下行写入；ingress 在 cleanupWriter 中登出。
    rotating.set(true)
    // rotating is cleared in finally so a throwing close cannot leave the listener blocked.
    val ok = try {
      cleanupWriter(save = save)
    } finally {
      rotating.set(false)
    }
    recording.set(false)
    paused.set(false)
    pausedAtMs = 0L
    totalPausedMs = 0L
    val saved = filePath
    val written = bytesWritten
    filePath = null
    startedAtMs = 0L
    bytesWritten = 0L

    // Only a saved, successfully closed, non-blank path becomes lastSavedSegmentPath; otherwise
    // the prefs file is cleared.
    if (save && ok && !saved.isNullOrBlank()) {
      lastSavedSegmentPath = saved
      persist(context, active = false, path = saved, startedAt = 0L)
      val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      sp.edit()
        .putBoolean(KEY_ACTIVE, false)
        .putString(KEY_PATH, saved)
        .apply()
    } else {
      clearPrefs(context)
    }

    // Example: 320000 bytes / (16000 * 2) = 10.00 s.
    val sec = if (written > 0) written / (SAMPLE_RATE * 2.0) else 0.0
    Log.d(TAG, "stopped save=$save ok=$ok path=$saved pcmBytes=$written ≈${"%.2f".format(sec)}s")
    return ok
  }

  /** flutter 文档目录下 MeetingAudio/ble_wake_live_<时间戳>.wav，重名时追加序号。 */
  private fun buildDefaultPath(context: Context): String {
    // Migration runs before every new path so old files sit next to new ones.
    migrateLegacyMeetingAudioIfNeeded(context)
    val meetingDir = File(flutterDocumentsDir(context), "MeetingAudio")
    if (!meetingDir.exists()) meetingDir.mkdirs()
    // Millisecond timestamp; on a name clash suffixes _1 up to _100 are tried, and the last
    // candidate is returned after 100 tries.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
    var file = File(meetingDir, "ble_wake_live_$stamp.wav")
    var seq = 0
    while (file.exists() && seq < 100) {
      seq++
      file = File(meetingDir, "ble_wake_live_${stamp}_$seq.wav")
    }
    return file.absolutePath
  }

  /**
   * getDir creates the directory if missing, under the app data dir with an app_ prefix.
   */
  private fun flutterDocumentsDir(context: Context): File =
    context.getDir("flutter", Context.MODE_PRIVATE)

  /** 将 filesDir/MeetingAudio 下的旧文件迁入 flutter 文档目录。 */
  private fun migrateLegacyMeetingAudioIfNeeded(context: Context) {
    val legacyDir = File(context.filesDir, "MeetingAudio")
    if (!legacyDir.isDirectory) return
    val targetDir = File(flutterDocumentsDir(context), "MeetingAudio")
    if (!targetDir.exists()) targetDir.mkdirs()
    val files = legacyDir.listFiles() ?: return
    for (src in files) {
      if (!src.isFile) continue
      val dst = File(targetDir, src.name)
      try {
        // If the target name already exists, the legacy file is deleted instead of overwriting.
        if (dst.exists()) {
          src.delete()
        } else {
          // renameTo can fail, for example across filesystems; then the file is copied and the
          // source deleted.
          if (!src.renameTo(dst)) {
            src.copyTo(dst, overwrite = false)
            src.delete()
          }
          Log.d(TAG, "migrated legacy wav -> ${dst.absolutePath}")
        }
      } catch (e: Exception) {
        // A failure affects only this file; the loop continues with the rest.
        Log.d(TAG, "migrate legacy wav failed: ${e.message}")
      }
    }
  }

  private fun cleanupWriter(save: Boolean): Boolean {
    // The listener is removed first so no chunks reach the denoiser or writer while they close.
    DeviceToAstAudioIngress.removeListener(LISTENER_KEY)
    val path = filePath
    val dn = denoiser
    denoiser = null
    if (dn != null) {
      try {
        if (save) {
          // flushAndStop drains buffered audio into the writer before it closes; only a true
          // result with a path marks it in RealtimeEnhanceRegistry.
          if (dn.flushAndStop() && !path.isNullOrBlank()) {
            RealtimeEnhanceRegistry.mark(path)
            Log.i(TAG, "headless realtime denoise saved: $path")
          }
        } else {
          dn.close()
        }
      } catch (e: Exception) {
        Log.w(TAG, "headless denoise stop failed: ${e.message}")
        // Fallback close; its errors are swallowed so the writer below still gets closed.
        try {
          dn.close()
        } catch (_: Exception) {
        }
      }
    }
    val w = writer
    writer = null
    return try {
      // Having no writer counts as success; a close failure returns false, which makes stop clear
      // the prefs.
      w?.close(save) ?: true
    } catch (e: Exception) {
      Log.d(TAG, "close writer failed: ${e.message}")
      false
    }
  }

  private fun persist(context: Context, active: Boolean, path: String?, startedAt: Long) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putBoolean(KEY_ACTIVE, active)
      .putString(KEY_PATH, path)
      .putLong(KEY_STARTED_AT, startedAt)
      .apply()
  }

  private fun clearPrefs(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
  }

  private fun syncFromPrefsIfNeeded(context: Context) {
    // When not recording in this process, a stored active flag cannot belong to a live session, so
    // it is reset; path and start time stay.
    if (recording.get()) return
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (sp.getBoolean(KEY_ACTIVE, false)) {
      sp.edit().putBoolean(KEY_ACTIVE, false).apply()
      Log.d(TAG, "cleared stale active flag after process death")
    }
  }

  /** 安装原生唤醒监听（仅安装一次）。 */
  @JvmStatic
  fun install(context: Context) {
    // appContext is refreshed on every call, even when the listener is already installed.
    appContext = context.applicationContext
    if (!wakeupInstalled.compareAndSet(false, true)) return
    DeviceToAstAudioIngress.addWakeupListener(
      WAKEUP_LISTENER_KEY,
    ) { isWakeStart, forceMeeting, skipHeadless ->
      if (skipHeadless) return@addWakeupListener
      val ctx = appContext ?: return@addWakeupListener
      // forceMeeting bypasses the destination preference.
      if (!forceMeeting && !isMeetingWakeDestination(ctx)) {
        return@addWakeupListener
      }
      if (isWakeStart) {
        // Suppression applies only to starts while idle; an active session still handles the
        // start.
        if (DeviceToAstAudioIngress.shouldSuppressMeetingWakeHeadless() && !isActive()) {
          Log.d(TAG, "wake start → skip headless (app-initiated openLiveRecording echo)")
          return@addWakeupListener
        }
        val action = onWakeStart(ctx)["action"]
        Log.d(TAG, "native wake start forceMeeting=$forceMeeting action=$action")
        // The UI is raised unless the start failed without forceMeeting.
        if (action == "started" || action == "already_recording" || forceMeeting) {
          bringMeetingUiToForeground(ctx)
        }
      } else {
        val r = onWakeEnd(ctx)
        Log.d(
          TAG,
          "native wake end action=${r["action"]} path=${r["filePath"]}",
        )
      }
    }
    Log.d(TAG, "installed native meeting wakeup listener")
  }

  /**
   * A missing value defaults to meeting, and the comparison ignores case, so MEETING also matches.
   */
  private fun isMeetingWakeDestination(context: Context): Boolean =
    context.getSharedPreferences(WAKE_DEST_PREFS, Context.MODE_PRIVATE)
      .getString(WAKE_DEST_KEY, "meeting")
      ?.lowercase()
      ?.let { it == "meeting" }
      ?: true
}
