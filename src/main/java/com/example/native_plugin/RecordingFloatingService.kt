/*
 * Shows a small pill-shaped overlay bar above other apps while a recording runs, driven entirely
 * by intents sent to this service. The SHOW and UPDATE actions build the bar on first use and then
 * refresh its duration, type label and pause icon, while HIDE removes it and stops the service.
 * Taps on the bar report back through NativePlugin.emitRecordingFloatingAction, and the text area
 * can also be dragged vertically. The view, its window params and its child text views are created
 * together in createFloatingView and cleared together in removeFloatingView, so a later show
 * rebuilds everything.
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

class RecordingFloatingService : Service() {
  private var windowManager: WindowManager? = null
  private var floatingView: View? = null
  private var layoutParams: WindowManager.LayoutParams? = null

  private var durationTextView: TextView? = null
  private var typeTextView: TextView? = null
  private var playPauseTextView: TextView? = null

  /**
   * Shared by the play/pause click handler and updateContent; a local toggle lasts only until the
   * next SHOW or UPDATE intent supplies its own value.
   */
  private var isPaused: Boolean = false

  override fun onCreate() {
    super.onCreate()
    windowManager = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent carries no action, so nothing is shown and the service is not asked to
    // restart.
    if (intent == null) return START_NOT_STICKY
    when (intent.action) {
      ACTION_SHOW, ACTION_UPDATE -> {
        val duration = intent.getStringExtra(EXTRA_DURATION)
        val recordingType = intent.getStringExtra(EXTRA_RECORDING_TYPE)
        val paused = intent.getBooleanExtra(EXTRA_IS_PAUSED, false)
        showOrUpdate(duration, recordingType, paused)
        // SHOW and UPDATE behave the same: whichever arrives first creates the view.
        return START_STICKY
      }
      ACTION_HIDE -> {
        removeFloatingView()
        stopSelf()
        return START_NOT_STICKY
      }
      else -> return START_STICKY
    }
  }

  private fun showOrUpdate(duration: String?, recordingType: String?, paused: Boolean) {
    // The view is built and attached only once; later calls only change its text.
    if (floatingView == null) {
      createFloatingView()
      addFloatingView()
    }
    updateContent(duration, recordingType, paused)
  }

  private fun updateContent(duration: String?, recordingType: String?, paused: Boolean) {
    isPaused = paused
    updatePlayPauseIcon()

    durationTextView?.text = duration ?: ""

    // Blank or whitespace-only type text hides the label with GONE, so it takes no space in the
    // row.
    val typeText = (recordingType ?: "").trim()
    typeTextView?.apply {
      if (typeText.isEmpty()) {
        visibility = View.GONE
      } else {
        visibility = View.VISIBLE
        text = typeText
      }
    }
  }

  private fun updatePlayPauseIcon() {
    playPauseTextView?.text = if (isPaused) "▶" else "⏸"
  }

  private fun createFloatingView() {
    val density = resources.displayMetrics.density
    val touchSlop = ViewConfiguration.get(this).scaledTouchSlop

    val container = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      // Padding is in dp converted to pixels; at density 2.0 this gives 20 px left and right and
      // 12 px top and bottom.
      setPadding((10 * density).toInt(), (6 * density).toInt(), (10 * density).toInt(), (6 * density).toInt())
      background = GradientDrawable().apply {
        setColor(Color.parseColor("#1A1A1A"))
        // A radius far larger than the view's height rounds both ends fully, giving a pill shape.
        cornerRadius = 999f * density
      }
    }

    playPauseTextView = TextView(this).apply {
      layoutParams = LinearLayout.LayoutParams(
        (26 * density).toInt(),
        (26 * density).toInt()
      ).apply {
        rightMargin = (10 * density).toInt()
      }
      setTextColor(Color.WHITE)
      textSize = 12f
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        setColor(Color.parseColor("#FF3B30"))
        cornerRadius = 999f * density
      }
      // The icon flips at once and the plugin is told; the isPaused extra in the next intent then
      // sets the shown state.
      setOnClickListener {
        isPaused = !isPaused
        updatePlayPauseIcon()
        NativePlugin.emitRecordingFloatingAction("togglePause")
      }
    }
    // Sets the icon before the view is attached, since playPauseTextView was null when any earlier
    // update ran.
    updatePlayPauseIcon()
    container.addView(playPauseTextView)

    val textContainer = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        rightMargin = (10 * density).toInt()
      }
      // Makes the text area a click target, so performClick from the touch listener reaches the
      // click listener set below.
      isClickable = true
      isFocusable = true
    }

    durationTextView = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 14f
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        rightMargin = (8 * density).toInt()
      }
      text = "00:00"
    }
    textContainer.addView(durationTextView)

    typeTextView = TextView(this).apply {
      setTextColor(Color.parseColor("#E6E6E6"))
      textSize = 12f
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )
      visibility = View.GONE
    }
    textContainer.addView(typeTextView)

    textContainer.setOnClickListener {
      bringAppToFront()
      NativePlugin.emitRecordingFloatingAction("openMeetingRecord")
    }

    // Vertical drag moves the bar; a touch without movement is passed on as a click.
    textContainer.setOnTouchListener(object : View.OnTouchListener {
      private var initialTouchY = 0f
      private var initialY = 0
      private var dragging = false

      override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Before the view is added, or after it is removed, there are no params, so the touch is
        // not consumed.
        val params = layoutParams ?: return false
        val wm = windowManager ?: return false

        when (event.action) {
          MotionEvent.ACTION_DOWN -> {
            // Stores the window's y and the finger's screen y, so each move is measured from where
            // the gesture started.
            initialY = params.y
            initialTouchY = event.rawY
            dragging = false
            return true
          }
          MotionEvent.ACTION_MOVE -> {
            val dy = (event.rawY - initialTouchY).toInt()
            // Movement counts as a drag only after it passes the system touch slop; smaller jitter
            // still ends as a click.
            if (!dragging && Math.abs(dy) > touchSlop) {
              dragging = true
            }
            if (!dragging) return true

            val desiredY = initialY + dy
            val screenHeight = resources.displayMetrics.heightPixels
            // Height is 0 before the first layout pass, which only widens the allowed range.
            val viewHeight = floatingView?.height ?: 0
            val padding = (24 * density).toInt()
            val minY = 0
            // For example, with a 2000 px screen, a 100 px view and density 2.0 (48 px padding),
            // maxY is 1852; if the view is taller than the space, max keeps maxY at 0.
            val maxY = max(minY, screenHeight - viewHeight - padding)

            params.y = desiredY.coerceIn(minY, maxY)
            wm.updateViewLayout(floatingView, params)
            return true
          }
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            if (!dragging && event.action == MotionEvent.ACTION_UP) {
              // A lift without a drag becomes a click, which runs the text container's click
              // listener.
              v.performClick()
            }
            return true
          }
        }
        // Other actions, such as extra pointers, are not consumed.
        return false
      }
    })

    container.addView(textContainer)

    val closeTextView = TextView(this).apply {
      layoutParams = LinearLayout.LayoutParams(
        (22 * density).toInt(),
        (22 * density).toInt()
      )
      text = "×"
      setTextColor(Color.WHITE)
      textSize = 16f
      gravity = Gravity.CENTER
      setOnClickListener {
        removeFloatingView()
        stopSelf()
        NativePlugin.emitRecordingFloatingAction("closeFloatingBar")
      }
    }
    container.addView(closeTextView)

    floatingView = container
  }

  private fun addFloatingView() {
    val wm = windowManager ?: return
    val viewToAdd = floatingView ?: return
    // NOT_FOCUSABLE keeps keys and input focus with the app underneath, and NOT_TOUCH_MODAL lets
    // touches outside the bar pass through to it.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT
    ).apply {
      // With END gravity, x is the offset from the right edge; drags change only y, which is
      // measured from the top.
      gravity = Gravity.TOP or Gravity.END
      val density = resources.displayMetrics.density
      x = (6 * density).toInt()
      y = (48 * density).toInt()
    }
    // Kept so the touch listener can change y and call updateViewLayout on the same params object.
    layoutParams = params
    wm.addView(viewToAdd, params)
  }

  private fun removeFloatingView() {
    val wm = windowManager ?: return
    val viewToRemove = floatingView ?: return
    // Any removal error is ignored so the references below are always cleared, which forces a full
    // rebuild on the next show.
    try {
      wm.removeView(viewToRemove)
    } catch (_: Exception) {
    }
    floatingView = null
    layoutParams = null
    durationTextView = null
    typeTextView = null
    playPauseTextView = null
  }

  override fun onDestroy() {
    // Takes the overlay down if the service is stopped without a HIDE intent.
    removeFloatingView()
    super.onDestroy()
  }

  companion object {
    const val ACTION_SHOW = "com.example.native_plugin.action.SHOW_RECORDING_FLOATING_BAR"
    const val ACTION_UPDATE = "com.example.native_plugin.action.UPDATE_RECORDING_FLOATING_BAR"
    const val ACTION_HIDE = "com.example.native_plugin.action.HIDE_RECORDING_FLOATING_BAR"

    /**
     * Keys for the extras read in onStartCommand; a missing duration or type becomes empty text
     * and a missing pause flag becomes false.
     */
    const val EXTRA_DURATION = "duration"
    const val EXTRA_RECORDING_TYPE = "recordingType"
    const val EXTRA_IS_PAUSED = "isPaused"
  }
}

/** Brings the app's launcher activity to the front; the overlays' taps use it. */
internal fun Context.bringAppToFront() {
  try {
    val pm = packageManager
    // This is null when the package declares no launcher activity, and then nothing is started.
    val intent = pm.getLaunchIntentForPackage(packageName)
    if (intent != null) {
      intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP
      )
      startActivity(intent)
    }
  } catch (_: Exception) {
  }
}
