/*
 * Foreground service that hosts a ScreenCaptureManager for one media projection session at a time.
 * Callers use the companion startService with the projection result code and data, optional size
 * and dpi, and JPEG quality, all packed as intent extras, and stopService to send the stop action.
 * Each onStartCommand first promotes the service to foreground with a media projection
 * notification, then either stops it or replaces any existing manager with a new one started from
 * the extras. The companion's isCapturing and audioDataListener are process-wide state; the
 * manager's audio callback reads the listener on each call, so it can be set or changed after
 * capture starts.
 */
package com.peltelin.native_system_audio

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.peltelin.native_system_audio.foreground.ForegroundNotificationConfig
import com.peltelin.native_system_audio.foreground.ForegroundNotificationFactory
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServiceLauncher

class ScreenCaptureForegroundService : Service() {
    companion object {
        private const val TAG = "ScreenCaptureService"
        private const val ACTION_START = "com.peltelin.native_system_audio.SCREEN_CAPTURE_START"
        private const val ACTION_STOP = "com.peltelin.native_system_audio.SCREEN_CAPTURE_STOP"

        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_RESULT_DATA = "result_data"
        private const val EXTRA_WIDTH = "width"
        private const val EXTRA_HEIGHT = "height"
        private const val EXTRA_DPI = "dpi"
        private const val EXTRA_QUALITY = "quality"

        /**
         * Volatile so that values written by the service are visible to readers on any thread.
         */
        @Volatile
        var isCapturing: Boolean = false

        @Volatile
        var audioDataListener: ((ByteArray) -> Unit)? = null

        fun startService(
            context: Context,
            resultCode: Int,
            data: Intent,
            width: Int?,
            height: Int?,
            dpi: Int?,
            quality: Int,
        ) {
            val intent = Intent(context, ScreenCaptureForegroundService::class.java)
            intent.action = ACTION_START
            intent.putExtra(EXTRA_RESULT_CODE, resultCode)
            intent.putExtra(EXTRA_RESULT_DATA, data)
            // Optional values are added only when non-null, so onStartCommand can use hasExtra to
            // tell an absent value from zero.
            if (width != null) intent.putExtra(EXTRA_WIDTH, width)
            if (height != null) intent.putExtra(EXTRA_HEIGHT, height)
            if (dpi != null) intent.putExtra(EXTRA_DPI, dpi)
            intent.putExtra(EXTRA_QUALITY, quality)
            ForegroundServiceLauncher.startService(context, intent)
        }

        fun stopService(context: Context) {
            val intent = Intent(context, ScreenCaptureForegroundService::class.java)
            intent.action = ACTION_STOP
            try {
                // The stop request goes through onStartCommand, which handles ACTION_STOP; if the
                // service is not running, this starts it only for it to stop itself.
                context.startService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "stopService failed: ${e.message}")
            }
        }
    }

    private var manager: ScreenCaptureManager? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion comes before any branch, so the stop path and the missing-data path also call
        // startForeground before stopping.
        promoteToForeground()

        if (intent?.action == ACTION_STOP) {
            stopCapture()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        if (intent != null && intent.action == ACTION_START) {
            val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
            val data = intent.getParcelableExtra<Intent?>(EXTRA_RESULT_DATA)
            // Without the projection data no capture can start, so the service removes its
            // notification, stops, and asks not to be restarted.
            if (data == null) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            val width = if (intent.hasExtra(EXTRA_WIDTH)) intent.getIntExtra(EXTRA_WIDTH, 0) else null
            val height = if (intent.hasExtra(EXTRA_HEIGHT)) intent.getIntExtra(EXTRA_HEIGHT, 0) else null
            val dpi = if (intent.hasExtra(EXTRA_DPI)) intent.getIntExtra(EXTRA_DPI, 0) else null
            // startService always puts the quality, so the default of 80 applies only to intents
            // built elsewhere.
            val quality = intent.getIntExtra(EXTRA_QUALITY, 80)

            // Any running capture is stopped before its manager is replaced, so a second start
            // never leaves two managers capturing.
            manager?.stopCapture()
            manager =
                ScreenCaptureManager(this).apply {
                    setAudioCallback { pcm ->
                        audioDataListener?.invoke(pcm)
                    }
                    startCapture(
                        resultCode = resultCode,
                        data = data,
                        targetWidth = width,
                        targetHeight = height,
                        targetDpi = dpi,
                        jpegQuality = quality,
                    )
                }
            isCapturing = true
        }

        // Intents with neither action, including a null intent from a sticky restart, skip both
        // branches and leave the service in the foreground with no manager.
        return START_STICKY
    }

    private fun promoteToForeground() {
        val notification: Notification =
            ForegroundNotificationFactory.buildNotification(
                this,
                ForegroundServiceKind.MEDIA_PROJECTION,
                ForegroundNotificationConfig(),
            )
        // Adding one gives this notification an id different from unifiedNotificationId.
        val notificationId = ForegroundNotificationFactory.unifiedNotificationId() + 1
        // A failure here is only logged, and the service continues with the requested action.
        try {
            ForegroundServiceLauncher.startForegroundSafely(
                this,
                notificationId,
                notification,
                ForegroundServiceKind.MEDIA_PROJECTION.serviceTypeFlags,
            )
        } catch (e: Exception) {
            Log.d(TAG, "startForeground failed: ${e.message}")
        }
    }

    override fun onDestroy() {
        // stopCapture clears the manager, so running it after a stop intent has already stopped
        // capture does nothing more.
        stopCapture()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun stopCapture() {
        manager?.stopCapture()
        manager = null
        isCapturing = false
    }
}
