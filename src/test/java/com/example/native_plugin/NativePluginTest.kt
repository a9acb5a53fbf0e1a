/*
 * Robolectric tests for the native_plugin, floating_window and overlay_permission channels. They
 * cover the platform version, copying an image to the clipboard, a recording bar, a translation
 * overlay and the permission flow. DartSide.overlays renders each overlay as one text line with
 * its position, and tap presses a visible label. listen collects button events from an event
 * channel in arrival order.
 */
package com.example.native_plugin

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativePluginTest {
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        dart = DartSide.start()
    }

    @After
    fun tearDown() = dart.finish()

    /**
     * Looks at the window manager directly, so a hidden overlay is shown to be removed rather than
     * left blank.
     */
    private fun overlays() = dart.windows().filter {
        (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    @Test
    fun platformVersionNamesTheAndroidRelease() {
        assertEquals(Reply.Success("Android 15"), dart.call("native_plugin", "getPlatformVersion"))
    }

    @Test
    fun copiedImageIsOnTheClipboardAsAProviderUri() {
        val image = File.createTempFile("photo", ".png").apply { writeText("PNG bytes") }
        // A real file is shared under the plugin's provider authority and reads back its bytes. A
        // missing file or a non-map argument returns false, not an error.
        assertEquals(Reply.Success(true), dart.call("native_plugin", "copyImageToClipboard", mapOf("filePath" to image.path)))
        val uri = (dart.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).uri
        assertEquals("com.alretro.linglink.native_plugin.fileprovider", uri.authority)
        assertEquals("PNG bytes", dart.context.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        assertEquals(Reply.Success(false), dart.call("native_plugin", "copyImageToClipboard", mapOf("filePath" to "/nonexistent.png")))
        assertEquals(Reply.Success(false), dart.call("native_plugin", "copyImageToClipboard", "not a map"))
    }

    @Test
    fun recordingBarShowsUpdatesReportsTapsAndHides() {
        val actions = dart.listen("native_plugin/recording_floating_actions")
        dart.call("native_plugin", "showRecordingFloatingBar", mapOf("duration" to "00:05", "recordingType" to " "))
        dart.call("native_plugin", "updateRecordingFloatingBar", mapOf("duration" to "00:06", "recordingType" to "Meeting", "isPaused" to true))
        // The update replaced the blank type and the duration, isPaused true shows ▶, and the bar
        // sits at 6,48.
        assertEquals(listOf("overlay at 6,48: ▶ | 00:06 | Meeting | ×"), dart.overlays())
        assertTrue(dart.tap("▶") && dart.tap("00:06"))
        // idle lets pending work run, so tapped actions reach the listener before the check.
        dart.idle()
        assertEquals(listOf("togglePause", "openMeetingRecord"), actions)
        dart.call("native_plugin", "hideRecordingFloatingBar")
        assertEquals(emptyList<Any>(), overlays())
        dart.call("native_plugin", "showRecordingFloatingBar", mapOf("duration" to "00:01"))
        assertTrue(dart.tap("×"))
        dart.idle()
        assertEquals("closeFloatingBar", actions.last())
        assertEquals(emptyList<Any>(), overlays())
    }

    @Test
    fun translationOverlayShowsTheTranslationMovesAndReportsTaps() {
        val actions = dart.listen("native_plugin/translation_pip_actions")
        assertEquals(Reply.Success(true), dart.call("floating_window", "enableFloatingWindow"))
        dart.call("floating_window", "updateContent", mapOf("sourceText" to "Good morning", "translatedText" to "早上好",
            "sourceLanguage" to "en", "targetLanguage" to "zh", "isIntermediate" to true, "showActionButtons" to true, "isRecognizing" to false))
        // x 120.7 becomes 120, truncated rather than rounded, as the rendered line shows.
        dart.call("floating_window", "setPosition", mapOf("x" to 120.7, "y" to 300))
        assertEquals(listOf("overlay at 120,300: en → zh | ▶ | × | Good morning | 早上好"), dart.overlays())
        assertTrue(dart.tap("▶") && dart.tap("Good morning"))
        dart.idle()
        assertEquals(listOf("toggleRecognition", "openApp"), actions)
        assertEquals(Reply.Success(true), dart.call("floating_window", "hideFloatingWindow"))
        // Hiding also clears the service's static instance.
        assertNull(FloatingWindowService.getServiceInstance())
        assertEquals(emptyList<Any>(), overlays())
        dart.call("floating_window", "showFloatingWindow")
        dart.call("floating_window", "updateContent", mapOf("translatedText" to "final"))
        // After re-showing, a partial update leaves both languages and the source empty, drops the
        // ▶ button and uses the default position 16,96.
        assertEquals(listOf("overlay at 16,96:  →  | × |  | final"), dart.overlays())
        assertTrue(dart.tap("×"))
        dart.idle()
        assertEquals("close", actions.last())
        assertEquals(emptyList<Any>(), overlays())
    }

    @Test
    fun overlayPermissionOpensItsSettingsUntilGranted() {
        val ch = "overlay_permission"
        // Before permission is granted, requesting it opens the system overlay settings and still
        // returns true. Once granted, the request returns true without starting anything.
        assertEquals(Reply.Success(false), dart.call(ch, "hasOverlayPermission"))
        assertEquals(Reply.Success(true), dart.call(ch, "requestOverlayPermission"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, dart.nextStartedActivity()!!.action)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(Reply.Success(true), dart.call(ch, "hasOverlayPermission"))
        assertEquals(Reply.Success(true), dart.call(ch, "requestOverlayPermission"))
        assertNull(dart.nextStartedActivity())
    }
}
