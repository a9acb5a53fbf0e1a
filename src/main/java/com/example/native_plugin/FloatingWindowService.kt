/*
 * Shows the translation overlay above other apps: a card with the language pair and time, the
 * recognised source text and its translation, driven by intents from NativePlugin. Any start shows
 * it; UPDATE_CONTENT then shows the extras NativePlugin puts, and SET_POSITION moves it to x, y.
 * Taps report back through NativePlugin.emitTranslationPipAction: the card opens the app
 * ("openApp"), the pause/resume button toggles recognition ("toggleRecognition"), and × closes
 * the overlay and stops the service ("close"). Stopping the service takes the overlay down.
 */
package com.example.native_plugin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FloatingWindowService : Service() {
  private var windowManager: WindowManager? = null
  private var floatingView: View? = null
  private var layoutParams: WindowManager.LayoutParams? = null

  private var languageTextView: TextView? = null
  private var sourceTextView: TextView? = null
  private var translatedTextView: TextView? = null
  private var recognizeTextView: TextView? = null

  override fun onCreate() {
    super.onCreate()
    windowManager = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    serviceInstance = this
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The overlay is built and attached once; later intents only change its content or place.
    if (floatingView == null) {
      createFloatingView()
      addFloatingView()
    }
    when (intent?.action) {
      ACTION_UPDATE_CONTENT -> updateContent(intent)
      ACTION_SET_POSITION -> setPosition(intent)
    }
    return START_STICKY
  }

  /** A missing text becomes empty text and a missing flag false, as in the recording bar. */
  private fun updateContent(intent: Intent) {
    val sourceLanguage = intent.getStringExtra(EXTRA_SOURCE_LANGUAGE) ?: ""
    val targetLanguage = intent.getStringExtra(EXTRA_TARGET_LANGUAGE) ?: ""
    val timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L)
    val time = if (timestamp > 0) " · " + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp)) else ""
    languageTextView?.text = "$sourceLanguage → $targetLanguage$time"
    sourceTextView?.text = intent.getStringExtra(EXTRA_SOURCE_TEXT) ?: ""
    translatedTextView?.apply {
      text = intent.getStringExtra(EXTRA_TRANSLATED_TEXT) ?: ""
      // An intermediate result is shown dimmed until the final one replaces it.
      alpha = if (intent.getBooleanExtra(EXTRA_IS_INTERMEDIATE, false)) 0.6f else 1f
    }
    recognizeTextView?.apply {
      visibility = if (intent.getBooleanExtra(EXTRA_SHOW_ACTION_BUTTONS, false)) View.VISIBLE else View.GONE
      text = if (intent.getBooleanExtra(EXTRA_IS_RECOGNIZING, false)) "⏸" else "▶"
    }
  }

  /** With TOP|START gravity x and y are the offsets from the left and top edges. */
  private fun setPosition(intent: Intent) {
    val params = layoutParams ?: return
    val view = floatingView ?: return
    params.x = intent.getIntExtra(EXTRA_X, params.x)
    params.y = intent.getIntExtra(EXTRA_Y, params.y)
    windowManager?.updateViewLayout(view, params)
  }

  private fun createFloatingView() {
    val density = resources.displayMetrics.density

    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
      background = GradientDrawable().apply {
        setColor(Color.parseColor("#E61A1A1A"))
        cornerRadius = 12f * density
      }
      setOnClickListener {
        bringAppToFront()
        NativePlugin.emitTranslationPipAction("openApp")
      }
    }

    val header = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    languageTextView = TextView(this).apply {
      setTextColor(Color.parseColor("#B3B3B3"))
      textSize = 11f
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    header.addView(languageTextView)
    recognizeTextView = TextView(this).apply {
      layoutParams = LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt())
      setTextColor(Color.WHITE)
      textSize = 12f
      gravity = Gravity.CENTER
      visibility = View.GONE
      setOnClickListener { NativePlugin.emitTranslationPipAction("toggleRecognition") }
    }
    header.addView(recognizeTextView)
    val closeTextView = TextView(this).apply {
      layoutParams = LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt())
      text = "×"
      setTextColor(Color.WHITE)
      textSize = 16f
      gravity = Gravity.CENTER
      setOnClickListener {
        removeFloatingView()
        stopSelf()
        NativePlugin.emitTranslationPipAction("close")
      }
    }
    header.addView(closeTextView)
    container.addView(header)

    sourceTextView = TextView(this).apply {
      setTextColor(Color.parseColor("#E6E6E6"))
      textSize = 13f
    }
    container.addView(sourceTextView)
    translatedTextView = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 15f
    }
    container.addView(translatedTextView)

    floatingView = container
  }

  private fun addFloatingView() {
    val wm = windowManager ?: return
    val viewToAdd = floatingView ?: return
    val density = resources.displayMetrics.density
    val params = WindowManager.LayoutParams(
      (280 * density).toInt(),
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = (16 * density).toInt()
      y = (96 * density).toInt()
    }
    layoutParams = params
    wm.addView(viewToAdd, params)
  }

  private fun removeFloatingView() {
    val wm = windowManager ?: return
    val viewToRemove = floatingView ?: return
    try {
      wm.removeView(viewToRemove)
    } catch (_: Exception) {
    }
    floatingView = null
    layoutParams = null
    languageTextView = null
    sourceTextView = null
    translatedTextView = null
    recognizeTextView = null
  }

  override fun onDestroy() {
    removeFloatingView()
    if (serviceInstance === this) serviceInstance = null
    super.onDestroy()
  }

  companion object {
    const val ACTION_UPDATE_CONTENT = "UPDATE_CONTENT"
    const val ACTION_SET_POSITION = "SET_POSITION"

    const val EXTRA_SOURCE_TEXT = "source_text"
    const val EXTRA_TRANSLATED_TEXT = "translated_text"
    const val EXTRA_SOURCE_LANGUAGE = "source_language"
    const val EXTRA_TARGET_LANGUAGE = "target_language"
    const val EXTRA_TIMESTAMP = "timestamp"
    const val EXTRA_IS_INTERMEDIATE = "is_intermediate"
    const val EXTRA_SHOW_ACTION_BUTTONS = "show_action_buttons"
    const val EXTRA_IS_RECOGNIZING = "is_recognizing"
    const val EXTRA_X = "x"
    const val EXTRA_Y = "y"

    /** The plugin's floating_window channel, set on attach and cleared on detach. */
    private var methodChannel: MethodChannel? = null
    private var serviceInstance: FloatingWindowService? = null

    @JvmStatic
    fun setMethodChannel(channel: MethodChannel?) {
      methodChannel = channel
    }

    /** The running service, so hideFloatingWindow can stop it; null when none runs. */
    @JvmStatic
    fun getServiceInstance(): FloatingWindowService? = serviceInstance
  }
}
