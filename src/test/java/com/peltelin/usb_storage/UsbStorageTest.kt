/*
 * Drives the usb_storage plugin from the Dart side under Robolectric, through its methods channel
 * and its events channel. A temporary directory holding Recordings/meeting.wav and notes.txt is
 * registered as volume USB1-2345. Tests set the volume's state with volume(), then send method
 * calls or system broadcasts and check the replies and the order of events. requestAccess answers
 * the folder picker as the user would. pause and idleFor move the main looper forward so the
 * plugin's delayed checks and timeouts run.
 */
package com.peltelin.usb_storage

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.ExternalStorageProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UsbStorageTest {
    private lateinit var dart: DartSide
    private val ch = "com.peltelin.usb_storage/methods"
    private val uuid = "USB1-2345"
    /**
     * Tree URI of the volume's root: document id USB1-2345: with its colon percent-encoded. The
     * last test swaps the uuid for primary to pick the phone's own storage instead.
     */
    private val tree = "content://com.android.externalstorage.documents/tree/USB1-2345%3A"
    private val drive = Files.createTempDirectory("usb").toFile()

    @Before
    fun setUp() {
        File(drive, "Recordings").mkdirs()
        File(drive, "Recordings/meeting.wav").writeText("RIFF meeting")
        File(drive, "notes.txt").writeText("minutes")
        dart = DartSide.start()
    }

    @After
    fun tearDown() = dart.finish()

    /**
     * Registers drive under uuid in the given Environment state; tests call it again to change the
     * state before sending the broadcast that matches it.
     */
    private fun volume(state: String) = ExternalStorageProviderStandIn.setVolume(dart.context, uuid, state, drive)

    /** Dart asks for access and the user picks [picked] in the folder picker (null: cancels). */
    private fun requestAccess(picked: String?): Reply? {
        var reply: Reply? = null
        dart.send(ch, "requestAccess", mapOf("volumeUuid" to uuid)) { reply = it }
        // Runs the main looper, so a refusal the plugin sends straight away is already in reply
        // before the picker is answered.
        dart.idle()
        // The picker is answered only when no reply came yet. When BUSY comes back, the earlier
        // request's picker stays open for its test to answer.
        if (reply == null) dart.answerActivityResult(if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            picked?.let { Intent().setData(Uri.parse(it)) })
        return reply
    }

    @Suppress("UNCHECKED_CAST")
    private fun files(args: Map<String, Any?>) = ((dart.call(ch, "listFiles", args) as Reply.Success).value as List<Map<String, Any?>>)

    private fun events(type: String) = dart.events("com.peltelin.usb_storage/events").map { it as Map<*, *> }.filter { it["type"] == type }

    @Test
    fun volumeFilesAreListedAndCopiedOnceAccessIsGranted() {
        volume(Environment.MEDIA_MOUNTED)
        assertEquals(Reply.Success(true), dart.call(ch, "hasRemovableStorage"))
        @Suppress("UNCHECKED_CAST")
        val volumes = (dart.call(ch, "listRemovableVolumes") as Reply.Success).value as List<Map<String, Any?>>
        assertEquals(listOf(uuid to false), volumes.map { it["volumeUuid"] to it["hasAccess"] })
        requestAccess(tree)
        assertEquals(Reply.Success(true), dart.call(ch, "hasAccess", mapOf("volumeUuid" to uuid)))
        assertEquals(Reply.Success(tree), dart.call(ch, "getRootUri", mapOf("volumeUuid" to uuid)))
        val root = files(mapOf("volumeUuid" to uuid))
        assertEquals(listOf("Recordings" to true, "notes.txt" to false), root.map { it["name"] to it["isDirectory"] })
        val recordings = files(mapOf("directoryUri" to root[0]["uri"], "volumeUuid" to uuid))
        assertEquals(listOf("meeting.wav"), recordings.map { it["name"] })
        val copy = (dart.call(ch, "copyToCache", mapOf("fileUri" to recordings[0]["uri"])) as Reply.Success).value as String
        assertEquals("RIFF meeting", File(copy).readText())
        assertEquals(File(dart.context.cacheDir, "usb_storage/meeting.wav").path, copy)
    }

    @Test
    fun accessIsAskedAtTheVolumeRootPersistedAndReleased() {
        volume(Environment.MEDIA_MOUNTED)
        dart.listen("com.peltelin.usb_storage/events")
        var reply: Reply? = null
        dart.send(ch, "requestAccess", mapOf("volumeUuid" to uuid)) { reply = it }
        val picker = shadowOf(dart.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        @Suppress("DEPRECATION")
        assertEquals(DocumentsContract.buildRootUri(DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY, uuid),
            picker.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        dart.answerActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse(tree)))
        assertEquals(Reply.Success(tree), reply)
        dart.call(ch, "releaseAccess", mapOf("volumeUuid" to uuid))
        assertEquals(Reply.Success(false), dart.call(ch, "hasAccess"))
        // One access_changed event arrives per change: the grant carries the tree as rootUri, and
        // the release carries null.
        assertEquals(listOf(true to tree, false to null), events("access_changed").map { it["hasAccess"] to it["rootUri"] })
    }

    @Test
    fun attachWaitsForTheMountAndARemovalIsReportedOnce() {
        dart.listen("com.peltelin.usb_storage/events")
        dart.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        volume(Environment.MEDIA_MOUNTED)
        dart.pause(900)
        dart.broadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(drive)))
        // Though the mount is also broadcast, only one mounted event arrives, and its action names
        // the wait begun by the attach.
        assertEquals(listOf("wait_removable_mount"), events("mounted").map { it["action"] })
        assertEquals(uuid, events("mounted")[0]["volumeUuid"])
        volume(Environment.MEDIA_REMOVED)
        dart.broadcast(Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(drive)))
        dart.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        // The eject and the detach both arrive within the 400 ms pause and are reported as a
        // single ejected event. It carries the detach action and no removable storage left.
        dart.pause(400)
        assertEquals(listOf(UsbManager.ACTION_USB_DEVICE_DETACHED to false), events("ejected").map { it["action"] to it["hasRemovableStorage"] })
        // The full sequence: a status event first after listen, then attaching, mounted and
        // ejected, each once.
        assertEquals(listOf("status", "attaching", "mounted", "ejected"), dart.events("com.peltelin.usb_storage/events").map { (it as Map<*, *>)["type"] })
    }

    @Test
    fun attachWithoutAMountTimesOutAfterThirtySeconds() {
        dart.listen("com.peltelin.usb_storage/events")
        dart.broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // Exactly 30 s after the attach the timeout has not fired yet; 400 ms more brings one
        // mount_timeout event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(emptyList<Any>(), events("mount_timeout"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(1, events("mount_timeout").size)
        // The attaching events carry attempt null for the attach itself, then 2, 4 and so on up to
        // 60: 31 events in all.
        assertEquals(listOf(null) + (2..60 step 2).toList(), events("attaching").map { it["attempt"] })
    }

    @Test
    fun aMountRightAfterAnUnmountIsNotFollowedByAnEject() {
        dart.listen("com.peltelin.usb_storage/events")
        volume(Environment.MEDIA_UNMOUNTED)
        dart.broadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(drive)))
        volume(Environment.MEDIA_MOUNTED)
        dart.broadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(drive)))
        // The pause leaves time for any delayed eject from the unmount; none comes, because the
        // mount followed it.
        dart.pause(400)
        assertEquals(listOf("status", "mounted"), dart.events("com.peltelin.usb_storage/events").map { (it as Map<*, *>)["type"] })
    }

    @Test
    fun accessIsRefusedWithoutAVolumeWhileBusyAndForPhoneStorage() {
        // No volume is registered yet, so the request is refused during idle and no picker is
        // answered.
        assertEquals("USB_NOT_READY", (requestAccess(tree) as Reply.Error).code)
        volume(Environment.MEDIA_MOUNTED)
        var first: Reply? = null
        dart.send(ch, "requestAccess", mapOf("volumeUuid" to uuid)) { first = it }
        // A second request while the first picker is still open is refused with BUSY.
        assertEquals("BUSY", (requestAccess(tree) as Reply.Error).code)
        dart.answerActivityResult(Activity.RESULT_CANCELED, null)
        assertEquals(Reply.Success(null), first)
        dart.send(ch, "requestAccess", mapOf("volumeUuid" to uuid)) { first = it }
        dart.answerActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse(tree.replace("USB1-2345", "primary"))))
        assertEquals("NOT_USB_STORAGE", (first as Reply.Error).code)
        // With no tree granted for the volume, listFiles fails with USB_STORAGE_ERROR.
        assertEquals("USB_STORAGE_ERROR", (dart.call(ch, "listFiles", mapOf("volumeUuid" to uuid)) as Reply.Error).code)
    }
}
