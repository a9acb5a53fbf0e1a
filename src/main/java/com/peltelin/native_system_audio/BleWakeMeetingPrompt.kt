package com.peltelin.native_system_audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * 唤醒会议录音的语音提示（系统 TextToSpeech）。播报只入队、不阻塞调用方；引擎未就绪时记下最后一条，
 * 就绪后补播；任何失败只记日志。
 */
object BleWakeMeetingPrompt {
  private const val TAG = "BleWakeMeetingPrompt"
  private const val TEXT_RECORDING_STARTING = "开始会议录音"
  private const val TEXT_RECORDING_STOPPED = "会议录音已结束"

  private var tts: TextToSpeech? = null
  private var ready = false
  private var pendingText: String? = null

  /** 提前创建 TTS 引擎，首次播报无需等待初始化。 */
  @Synchronized
  fun warmUp(context: Context) {
    try {
      ensureEngine(context)
    } catch (e: Exception) {
      Log.w(TAG, "warmUp failed: ${e.message}")
    }
  }

  fun speakRecordingStarting(context: Context) = speak(context, TEXT_RECORDING_STARTING)

  fun speakRecordingStopped(context: Context) = speak(context, TEXT_RECORDING_STOPPED)

  @Synchronized
  private fun speak(context: Context, text: String) {
    try {
      val engine = ensureEngine(context)
      if (ready) {
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
      } else {
        pendingText = text
      }
    } catch (e: Exception) {
      Log.w(TAG, "speak failed: ${e.message}")
    }
  }

  private fun ensureEngine(context: Context): TextToSpeech {
    tts?.let { return it }
    return TextToSpeech(context.applicationContext) { status -> onInit(status) }.also { tts = it }
  }

  @Synchronized
  private fun onInit(status: Int) {
    ready = status == TextToSpeech.SUCCESS
    if (!ready) {
      Log.w(TAG, "TextToSpeech init failed: $status")
      // 释放失败的引擎，下次播报时重新创建。
      try {
        tts?.shutdown()
      } catch (e: Exception) {
        Log.w(TAG, "shutdown failed: ${e.message}")
      }
      tts = null
    } else {
      tts?.language = Locale.CHINESE
      pendingText?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, it) }
    }
    pendingText = null
  }
}
