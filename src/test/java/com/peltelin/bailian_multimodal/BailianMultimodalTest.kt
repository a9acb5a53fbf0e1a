/*
 * Runs the multimodal dialog plugin against servers from StandInServers.start, with MicStandIn
 * supplying microphone speech and ShadowAudioTrack counting played bytes. start() configures the
 * plugin and begins collecting its events. startTalking() then opens a session and waits for the
 * greeting's final aiText and the next listening state, which most tests need before sending text
 * or speech. Assertions read the event list through eventsOf and finalText, and the stored chat
 * through loadChatHistory. tearDown disposes the session, clears history and config, and resets
 * the bridge's static storage field.
 */
package com.peltelin.bailian_multimodal

import android.app.Notification
import android.content.Intent
import com.peltelin.native_system_audio.foreground.ForegroundServiceKind
import com.peltelin.native_system_audio.foreground.ForegroundServices
import com.peltelin.native_system_audio.foreground.NativeForegroundService
import com.velriria.multimodal_dialog.video.TYVideoFrame
import com.velriria.multimodal_dialog.video.VideoChatManager
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.MicStandIn
import io.flutter.host.StandInServers
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class BailianMultimodalTest {
    private val ch = "com.peltelin.bailian_multimodal"
    /**
     * Nullable so tearDown makes the plugin calls only when a test started a DartSide.
     */
    private var dart: DartSide? = null
    private lateinit var events: List<Any?>
    private val played = AtomicLong()
    /**
     * A single listener instance, so tearDown removes exactly what start added; AtomicLong because
     * writes may be counted off the test thread.
     */
    private val playedListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size.toLong()) }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(playedListener)
        // dispose runs before the clears and finish, while the channel is still up.
        dart?.let {
            it.call(ch, "dispose")
            it.call(ch, "clearChatHistory")
            it.call(ch, "clearConfig")
            it.finish()
        }
        // Each test is a new process: the bridge's chat store belongs to this test's app data.
        BailianNativeBridge::class.java.getDeclaredField("storage").apply { isAccessible = true }.set(null, null)
    }

    /** MainActivity with the plugin configured against a fresh dialog stand-in, listening to its events. */
    private fun start(url: String = StandInServers.start("bailian_dialog")): DartSide {
        val d = DartSide.start().also { dart = it }
        MicStandIn.speak(0)
        events = d.listen("$ch/events")
        ShadowAudioTrack.addAudioDataListener(playedListener)
        assertEquals(Reply.Success(true), d.call(ch, "configure", mapOf("apiKey" to "sk-test", "workspaceId" to "ws-1",
            "appId" to "app-1", "url" to url, "downstreamSampleRate" to 24000)))
        return d
    }

    @Suppress("UNCHECKED_CAST")
    private fun eventsOf(type: String) = events.filterIsInstance<Map<String, Any?>>().filter { it["type"] == type }

    /**
     * Only final events count; partial aiText events sent while streaming are left out.
     */
    private fun finalText(type: String) = eventsOf(type).filter { it["final"] == true }.map { it["text"] }

    private fun DartSide.awaitState(state: String, after: Int = 0) =
        assertTrue("state $state", waitUntil(8_000) { eventsOf("state").drop(after).any { it["state"] == state } })

    private fun DartSide.startTalking(greeting: String? = "Hi") {
        // A null greeting sends an empty map, leaving the plugin to choose one.
        assertEquals(Reply.Success(true), call(ch, "startSession", greeting?.let { mapOf("greeting" to it) } ?: emptyMap<String, Any>()))
        assertTrue(waitUntil(8_000) { finalText("aiText").isNotEmpty() })
        // States are counted after the greeting, so the wait needs a listening state emitted after
        // it.
        val states = eventsOf("state").size
        awaitState("listening", after = states)
    }

    @Suppress("UNCHECKED_CAST")
    private fun DartSide.history(): List<Pair<Any?, Any?>> {
        val json = JSONArray((call(ch, "loadChatHistory", emptyMap<String, Any>()) as Reply.Success).value as String)
        return (0 until json.length()).map { json.getJSONObject(it).let { m -> m.get("role") to m.get("text") } }
    }

    @Test
    fun configureAndStartAnswerAsCodedWithoutAConfig() {
        val d = start()
        d.call(ch, "clearConfig")
        // With the config cleared, startSession answers NOT_CONFIGURED instead of starting.
        assertEquals("NOT_CONFIGURED", (d.call(ch, "startSession", emptyMap<String, Any>()) as Reply.Error).code)
        // An apiKey of only spaces counts as blank, so configure answers INVALID_CONFIG.
        val blank = mapOf("apiKey" to "  ", "workspaceId" to "ws-1", "appId" to "app-1", "url" to "ws://127.0.0.1:1")
        assertEquals("INVALID_CONFIG", (d.call(ch, "configure", blank) as Reply.Error).code)
    }

    @Test
    fun spokenRoundIsRecognisedAnsweredPlayedAndSaved() {
        val d = start()
        d.startTalking(greeting = "Hello there")
        assertEquals(listOf("Hello there"), finalText("aiText"))
        // 1000 ms of speech comes back as the user transcript and is echoed in the second reply.
        MicStandIn.speak(1000)
        assertTrue(d.waitUntil(10_000) { finalText("aiText").size == 2 })
        assertEquals(listOf("heard 1000 ms of speech"), finalText("userText"))
        // The greeting has 11 characters and this reply 33; at 2400 bytes per character (24000 × 2
        // × 0.05) that gives the 105600 bytes awaited below.
        assertEquals("You said: heard 1000 ms of speech", finalText("aiText")[1])
        // A MIC soundLevel above 0.1 shows levels are reported while speaking.
        assertTrue(eventsOf("soundLevel").any { (it["level"] as Double) > 0.1 && it["source"] == "MIC" })
        // 24 kHz 16-bit PCM, 50 ms per character of both replies
        assertTrue(d.waitUntil { played.get() >= 2400L * (11 + 33) })
        // The AI's rows are saved with the empty role the code writes.
        assertEquals(listOf("" to "Hello there", "user" to "heard 1000 ms of speech", "" to "You said: heard 1000 ms of speech"), d.history())
        assertEquals(Reply.Success(true), d.call(ch, "isSessionRunning"))
        d.call(ch, "stopSession")
        // stopSession ends in idle, after which isSessionRunning answers false.
        d.awaitState("idle")
        assertEquals(Reply.Success(false), d.call(ch, "isSessionRunning"))
    }

    @Test
    fun sentTextIsSpokenAndInterruptCutsAReplyShort() {
        val d = start()
        d.startTalking()
        d.call(ch, "sendText", mapOf("text" to "Short"))
        assertTrue(d.waitUntil { finalText("aiText").contains("Short") })
        // Waits for the listening state that follows the Short reply before sending more text.
        d.awaitState("listening", after = eventsOf("state").size - 1)
        val long = "A rather long answer about the sea and its tides"
        d.call(ch, "sendText", mapOf("text" to long))
        // Interrupt is sent once a partial aiText equals the first half of the long text, so the
        // reply is still streaming.
        assertTrue(d.waitUntil { eventsOf("aiText").any { it["text"] == long.take(long.length / 2) } })
        val states = eventsOf("state").size
        d.call(ch, "interrupt")
        d.awaitState("listening", after = states)
        // The 3000 ms pause gives a late final for the long reply time to appear; none may.
        d.pause(3000)
        assertEquals(listOf("Hi", "Short"), finalText("aiText"))
    }

    @Test
    fun greetingComesFromThePoolWhenNoneIsGiven() {
        val d = start()
        // The expected "Pooled hello" shows the blank entry is passed over and the chosen greeting
        // is trimmed.
        d.call(ch, "setGreetingPool", mapOf("pool" to listOf(" ", "Pooled hello ")))
        d.startTalking(greeting = null)
        assertEquals(listOf("Pooled hello"), finalText("aiText"))
    }

    @Test
    fun musicCommandSearchesBuildsThePlaylistAndStopsTheSession() {
        val d = start()
        // Music search uses its own server and token.
        d.call(ch, "setMusicSearchConfig", mapOf("serverUrl" to StandInServers.start("bailian_music"), "token" to "music-token"))
        d.startTalking()
        d.call(ch, "sendText", mapOf("text" to "play Blue Moon"))
        // A play command leads to a musicPlaylist event whose tracksJson holds the found tracks.
        assertTrue(d.waitUntil(10_000) { eventsOf("musicPlaylist").isNotEmpty() })
        val tracks = JSONArray(eventsOf("musicPlaylist")[0]["tracksJson"] as String)
        // The track id is kept under an empty key, as 0 (as written), so no track plays and no index is sent.
        assertEquals(listOf(0L, 0L, 0L), (0 until tracks.length()).map { tracks.getJSONObject(it).getLong("") })
        assertEquals("Blue Moon (live)", tracks.getJSONObject(1).getString("name"))
        d.awaitState("idle")
        // The session stops on its own after the playlist, and the last saved history row has role
        // music-card.
        assertEquals("music-card", d.history().last().first)
        assertEquals(Reply.Success(false), d.call(ch, "playMusicAtIndex", mapOf("index" to 2)))
        assertTrue(eventsOf("musicIndex").isEmpty())
        // The music_url body carries no id, so the music server refuses it.
        assertEquals(Reply.Success(null), d.call(ch, "fetchMusicUrl", mapOf("id" to "102")))
        // An id passed as a number rather than a string is rejected with INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", (d.call(ch, "fetchMusicUrl", mapOf("id" to 0)) as Reply.Error).code)
    }

    @Test
    fun unreachableServiceEndsTheSessionAndANewConfigAfterClearingReachesTheNewService() {
        val d = start(url = "ws://127.0.0.1:1/api-ws/v1/inference")
        // startSession still answers true; the failure arrives later as an error event.
        assertEquals(Reply.Success(true), d.call(ch, "startSession", mapOf("greeting" to "Hi")))
        assertTrue(d.waitUntil { eventsOf("error").isNotEmpty() })
        assertEquals("40000004", eventsOf("error")[0]["code"])
        d.awaitState("idle")
        assertEquals(Reply.Success(false), d.call(ch, "isSessionRunning"))
        d.call(ch, "clearConfig")
        d.call(ch, "configure", mapOf("apiKey" to "sk-2", "workspaceId" to "ws-2", "appId" to "app-2",
            "url" to StandInServers.start("bailian_dialog")))
        d.startTalking()
        // The error count stays at one: the new config reaches the new server without another
        // failure.
        assertEquals(1, eventsOf("error").size)
    }

    @Test
    fun chatHistoryPagesNewestFirstAndClearsPerSession() {
        val d = start()
        d.startTalking(greeting = "One")
        d.call(ch, "sendText", mapOf("text" to "Two"))
        assertTrue(d.waitUntil { finalText("aiText").contains("Two") })
        @Suppress("UNCHECKED_CAST")
        val page = JSONArray((d.call(ch, "loadChatHistory", mapOf("limit" to 1)) as Reply.Success).value as String)
        assertEquals("Two", page.getJSONObject(0).getString("text"))
        // Clearing another sessionId leaves this session's two rows in place.
        d.call(ch, "clearChatHistory", mapOf("sessionId" to "other"))
        assertEquals(2, d.history().size)
        d.call(ch, "clearChatHistory")
        assertEquals(emptyList<Any>(), d.history())
    }

    @Test
    fun startForegroundServiceRunsTheMediaServiceInTheForeground() {
        val d = start()
        assertEquals(Reply.Success(true), d.call(ch, "startForegroundService"))
        // The service may start after the call returns, hence the wait.
        assertTrue(d.waitUntil { d.service(NativeForegroundService::class.java) != null })
        assertTrue(BailianMediaService.isServiceRunning())
        // Starting the service marks the MICROPHONE_AND_CONNECTED_DEVICE kind active.
        assertTrue(ForegroundServices.isActive(ForegroundServiceKind.MICROPHONE_AND_CONNECTED_DEVICE))
        val notification = shadowOf(d.service(NativeForegroundService::class.java)).lastForegroundNotification
        assertEquals("Lumi", notification.extras.getString(Notification.EXTRA_TITLE))
        // The app has no stop call: the system stops the service, and its onDestroy releases the kind.
        d.context.stopService(Intent(d.context, BailianMediaService::class.java))
        assertTrue(d.waitUntil { !ForegroundServices.isActive(ForegroundServiceKind.MICROPHONE_AND_CONNECTED_DEVICE) })
    }

    @Test
    fun videoFramesArePushedOnceStartedAndRefusedAfterRelease() {
        val d = DartSide.start().also { dart = it }
        val video = VideoChatManager.getInstance()
        val results = LinkedBlockingQueue<Boolean>()
        // ByteArray(6) fits a 2×2 YUV420P image: 4 luma bytes plus one byte each for U and V.
        val frame = TYVideoFrame(TYVideoFrame.TYFrameFormat.YUV420P, ByteArray(6), 2, 2, 6, 0L)
        video.init(d.context) { _, _ -> }
        video.start()
        // The callback's first argument reports whether the frame was taken. poll with a timeout
        // makes the test fail rather than hang.
        video.sendVideoFrame(frame) { ok, _ -> results.put(ok) }
        assertEquals(true, results.poll(5, TimeUnit.SECONDS))
        video.release()
        // release may finish asynchronously, so the test waits for isInit to turn false.
        assertTrue(d.waitUntil { !video.isInit() })
        video.sendVideoFrame(frame) { ok, _ -> results.put(ok) }
        // After release, the same frame is refused.
        assertEquals(false, results.poll(5, TimeUnit.SECONDS))
    }
}
