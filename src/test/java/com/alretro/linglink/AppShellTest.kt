/*
 * Robolectric tests that launch the app shell through DartSide. DartSide takes an optional launch
 * intent and records each call made toward Dart as a triple whose second element is the method
 * name and whose third is its arguments. It also lets a test call channels, send intents or
 * broadcasts, and pause. The tests cover plugin registration and engine flags, shared-audio
 * hand-off and retry, deep links, a wake extra, asset copying, alarm and calendar channels, the
 * user-portrait store and contact-change JSON.
 */
package com.alretro.linglink

import android.content.Intent
import android.net.Uri
import android.provider.AlarmClock
import co.lordaria.flutter_contacts.listeners.models.ContactChange
import co.lordaria.flutter_contacts.listeners.models.ContactChangeType
import com.peltelin.user_portrait.UserPortrait
import com.peltelin.user_portrait.UserPortraitPlugin
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * Kept so tearDown can finish the host; it stays null in the one test that never starts one.
     */
    private var dart: DartSide? = null

    @After
    fun tearDown() {
        dart?.finish()
    }

    private fun start(intent: Intent? = null) = DartSide.start(intent).also { dart = it }

    private fun audioFile(text: String) = File.createTempFile("memo", ".wav").apply { writeText(text) }

    /**
     * Returns the arguments of the latest recorded call with this method name. last throws
     * NoSuchElementException if there is none, so asynchronous hand-offs are awaited first.
     */
    @Suppress("UNCHECKED_CAST")
    private fun DartSide.lastCall(method: String) =
        platformCalls.last { it.second == method }.third as Map<String, Any?>

    @Test
    fun startRegistersPluginsAndTurnsImpellerOffOnHuawei() {
        // Set before start so the launch already sees this manufacturer when its shell arguments
        // are chosen.
        ShadowBuild.setManufacturer("HUAWEI")
        val dart = start()
        assertTrue(dart.engine.plugins.has(UserPortraitPlugin::class.java))
        assertEquals(listOf("--enable-impeller=false"), dart.engine.shellArgs.toList())
    }

    @Test
    fun sharedAudioIsCopiedAndHandedToDart() {
        val source = audioFile("RIFF shared")
        val dart = start(Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source)))
        dart.waitUntil { dart.platformCalls.any { it.second == "handleSharedFile" } }
        val copied = File(dart.lastCall("handleSharedFile")["filePath"] as String)
        // The file is copied into shared_audio under filesDir rather than passed on by its
        // original path.
        assertEquals(File(dart.context.filesDir, "shared_audio"), copied.parentFile)
        assertEquals("RIFF shared", copied.readText())
    }

    @Test
    fun sendMultipleAtLaunchHandsOnItsFirstStream() {
        val first = audioFile("first")
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(first), Uri.fromFile(audioFile("second"))))
        val dart = start(intent)
        dart.waitUntil { dart.platformCalls.any { it.second == "handleSharedFile" } }
        assertEquals("first", File(dart.lastCall("handleSharedFile")["filePath"] as String).readText())
    }

    @Test
    fun sharedFileIsRetriedWhileDartHasNoHandler() {
        val dart = start()
        dart.dartAnswers["handleSharedFile"] = Reply.NotImplemented
        // Timeline: Dart refuses for 700 ms, so the shell retries. The count is taken 400 ms after
        // the handler returns, and a further 700 ms must add no call. So at least three attempts
        // happen in all, and retrying stops once one succeeds.
        dart.newIntent(Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audioFile("x"))))
        dart.pause(700)
        dart.dartAnswers.remove("handleSharedFile")
        dart.pause(400)
        val calls = dart.platformCalls.count { it.second == "handleSharedFile" }
        dart.pause(700)
        assertTrue(calls >= 3)
        assertEquals(calls, dart.platformCalls.count { it.second == "handleSharedFile" })
    }

    @Test
    fun deepLinkIsSplitIntoItsParts() {
        val dart = start()
        // Worked case: host meeting and path /join. The repeated id keeps only its first value,
        // 42, and the empty lang stays as an empty string instead of being dropped.
        dart.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("linglink://meeting/join?id=42&id=43&lang=")))
        val args = dart.lastCall("handleDeepLink")
        assertEquals("meeting", args["host"])
        assertEquals("/join", args["path"])
        assertEquals(mapOf("id" to "42", "lang" to ""), args["queryParameters"])
    }

    @Test
    fun bleWakeExtraOpensTheMeetingOnce() {
        val dart = start(Intent().putExtra("com.saitong.voitrans.extra.BLE_WAKE_MEETING", true))
        // The long pause leaves room for a repeat; exactly one open call must still be recorded.
        dart.pause(1500)
        assertEquals(listOf(mapOf("fromBleWake" to true)), dart.platformCalls.filter { it.second == "openBleWakeMeeting" }.map { it.third })
    }

    @Test
    fun copyAssetFileCopiesTheFlutterAsset() {
        val dart = start()
        val target = File(dart.context.filesDir, "a/b/sample.json")
        val ch = "com.saitong.voitrans/asset_manager"
        // Copying creates the missing a/b folders. A call without targetPath fails with
        // INVALID_ARGS, and an asset that does not exist fails with COPY_FAILED.
        assertEquals(Reply.Success(true), dart.call(ch, "copyAssetFile", mapOf("assetPath" to "assets/config/sample.json", "targetPath" to target.path)))
        assertTrue(target.readText().contains("\"sample\": true"))
        assertEquals("INVALID_ARGS", (dart.call(ch, "copyAssetFile", mapOf("assetPath" to "x")) as Reply.Error).code)
        assertEquals("COPY_FAILED", (dart.call(ch, "copyAssetFile", mapOf("assetPath" to "missing", "targetPath" to target.path)) as Reply.Error).code)
    }

    @Test
    fun privacyConsentSkipsTheAbsentFacebookSdk() {
        assertEquals(Reply.Success(true), start().call("com.alretro.linglink/privacy_sdk", "onPrivacyAccepted"))
    }

    @Test
    fun setAlarmStartsTheClockApp() {
        val dart = start()
        dart.call("com.alretro.linglink/system_reminder", "setAlarm", mapOf("hour" to 7, "minute" to 30, "message" to "Stand-up"))
        val alarm = dart.nextStartedActivity()!!
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals("Stand-up", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE))
    }

    @Test
    fun calendarEventIsWrittenThenFoundInItsWindowOnly() {
        val dart = start()
        val ch = "com.alretro.linglink/system_reminder"
        // The event runs one hour, 3,600,000 ms, from start. A query for its second minute finds
        // it, and one starting exactly at its end finds nothing. A query without endMs returns an
        // empty list instead of an error.
        val start = 1_800_000_000_000L
        dart.call(ch, "addCalendarEvent", mapOf("title" to "Review", "startMs" to start, "endMs" to start + 3_600_000))
        @Suppress("UNCHECKED_CAST")
        val running = (dart.call(ch, "queryCalendarEvents", mapOf("startMs" to start + 60_000, "endMs" to start + 120_000)) as Reply.Success).value as List<Map<String, Any>>
        assertEquals(listOf("Review"), running.map { it["title"] })
        assertEquals("Personal", running[0]["calendar"])
        assertEquals(Reply.Success(emptyList<Any>()), dart.call(ch, "queryCalendarEvents", mapOf("startMs" to start + 3_600_000, "endMs" to start + 7_200_000)))
        assertEquals(Reply.Success(emptyList<Any>()), dart.call(ch, "queryCalendarEvents", mapOf("startMs" to start)))
    }

    @Test
    fun userPortraitTakesBroadcastsAndCleans() {
        val dart = start()
        dart.broadcast(Intent("com.peltelin.user_portrait.UPDATE_PORTRAIT").putExtra("key", "nickname").putExtra("value", "Ada"))
        assertEquals("Ada", UserPortrait.getAll()["nickname"])
        dart.call("com.peltelin.user_portrait", "clean")
        assertEquals(emptyMap<String, String>(), UserPortrait.getAll())
    }

    @Test
    fun userPortraitIgnoresAnUpdateWithoutKeyOrValue() {
        val dart = start()
        // Cleaned first so earlier entries cannot hide the result. Each broadcast lacks either key
        // or value, and both must leave the store empty.
        dart.call("com.peltelin.user_portrait", "clean")
        dart.broadcast(Intent("com.peltelin.user_portrait.UPDATE_PORTRAIT").putExtra("key", "nickname"))
        dart.broadcast(Intent("com.peltelin.user_portrait.UPDATE_PORTRAIT").putExtra("value", "Ada"))
        assertEquals(emptyMap<String, String>(), UserPortrait.getAll())
    }

    @Test
    fun contactChangeEncodesItsTypeByValue() {
        assertEquals("{\"type\":\"deleted\",\"contactId\":\"7\"}", ContactChange(ContactChangeType.DELETED, "7").toJson().toString())
    }
}
