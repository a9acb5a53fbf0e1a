// Stand-in for the system's screen-capture consent (MediaProjection service), which Robolectric
// lacks: the result intent the consent screen returns when the user allows capture, carrying a
// projection token that lets MediaProjection, its virtual display and playback capture start.
package io.flutter.host

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle

/**
 * Gives a consent result whose projection token is granted with no consent screen; the token is
 * valid only between start and stop, returns virtual display flags unchanged, refuses secure video
 * and ignores display creation notices.
 */
object MediaProjectionStandIn {
    private const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"

    fun consentResult(): Intent = Intent().putExtras(Bundle().apply { putBinder(EXTRA_MEDIA_PROJECTION, Token()) })

    private class Token : IMediaProjection.Stub() {
        private val callbacks = mutableListOf<IMediaProjectionCallback>()
        private var running = false
        private var cookie: ActivityOptions.LaunchCookie? = null
        private var taskId = -1

        override fun start(callback: IMediaProjectionCallback) {
            callbacks += callback
            running = true
        }

        override fun stop() {
            running = false
            callbacks.forEach { it.onStop() }
        }

        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
        override fun getLaunchCookie() = cookie
        override fun setLaunchCookie(launchCookie: ActivityOptions.LaunchCookie?) { cookie = launchCookie }
        override fun getTaskId() = taskId
        override fun setTaskId(id: Int) { taskId = id }
        override fun isValid() = running
        override fun notifyVirtualDisplayCreated(displayId: Int) = Unit
    }
}
