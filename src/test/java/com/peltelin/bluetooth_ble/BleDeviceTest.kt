/*
 * Drives the BLE plugin through its method channel, as the Dart side would, with EarbudStandIn
 * powered on as the remote device. It checks the status events, stored state and files that
 * result. Each test gets a fresh DartSide from Earbuds.start in setUp and hands it to Earbuds.stop
 * in tearDown, which powers the earbuds off and resets the process-wide services, so no connection
 * state carries from one test to the next. Checks that depend on background work poll with
 * waitUntil or sleep with pause. The lists returned by listen keep filling while a test reads
 * them.
 */
package com.peltelin.bluetooth_ble

import android.content.Intent
import com.peltelin.bluetooth_unified.Earbuds
import com.peltelin.bluetooth_unified.Earbuds.ADDRESS
import com.peltelin.bluetooth_unified.Earbuds.STATUS
import com.peltelin.bluetooth_unified.Earbuds.UNIFIED
import com.peltelin.bluetooth_unified.Earbuds.connectBle
import com.peltelin.bluetooth_unified.Earbuds.ofType
import com.peltelin.bluetooth_unified.Earbuds.states
import com.peltelin.native_system_audio.foreground.NativeConnectedForegroundService
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.EarbudStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BleDeviceTest {
    /**
     * Assigned in setUp rather than at construction, so it is lateinit and must not be read before
     * setUp runs.
     */
    private lateinit var dart: DartSide
    /**
     * Channel of the BLE plugin itself; the later tests that go through the router use UNIFIED
     * instead.
     */
    private val ch = "com.peltelin.bluetooth/ble/methods"

    @Before
    fun setUp() {
        dart = Earbuds.start()
    }

    @After
    fun tearDown() = Earbuds.stop(dart)

    @Test
    fun scanFindsTheEarbudsWithTheIdsTheyAdvertise() {
        val events = dart.listen("com.peltelin.bluetooth/ble/status_events")
        // The earbuds advertise only fdb3, so a scan filtered on 180d must stay silent. Its 3000
        // ms timeout outlasts the 700 ms pause, so the scan is still running when the empty result
        // list is checked.
        assertEquals(Reply.Success(true), dart.call(ch, "startScan", mapOf("uuids" to listOf("180d"), "timeout" to 3000)))
        dart.pause(700)
        assertTrue(events.ofType("scanResult").isEmpty())
        dart.call(ch, "stopScan")
        assertEquals(Reply.Success(true), dart.call(ch, "startScan", mapOf("uuids" to listOf("fdb3"), "timeout" to 3000)))
        assertTrue(dart.waitUntil { events.ofType("scanResult").isNotEmpty() })
        val found = (events.ofType("scanResult")[0]["devices"] as List<*>)[0] as Map<*, *>
        // The first found device must carry the address as both id and mac, the advertised name,
        // the cid, bid and pid codes, and the license field as hex text, compared in this key
        // order.
        assertEquals(listOf(ADDRESS, "LX Buds", "A001", "0B02", "1A2B", ADDRESS, "4C582D31323334353637"),
            listOf("id", "name", "cid", "bid", "pid", "mac", "license").map { found[it] })
        assertEquals(Reply.Success(true), dart.call(ch, "stopScan"))
    }

    @Test
    fun connectWalksTheStatesToReadyThenAsksForMtuAndPhy() {
        val events = dart.listen("com.peltelin.bluetooth/ble/status_events")
        // Without deviceId, connect answers Success(false), not an error.
        assertEquals(Reply.Success(false), dart.call(ch, "connect", emptyMap<String, Any>()))
        assertEquals(Reply.Success(true), dart.call(ch, "connect", mapOf("deviceId" to ADDRESS)))
        assertTrue(dart.waitUntil { events.states().contains(5) })
        // Exactly the states 1, 2 and then 5 (ready), with no failure state in between.
        assertEquals(listOf(1, 2, 5), events.states())
        // MTU and PHY requests are sent after the link is ready, so the test waits before reading
        // what the earbuds received: 517 and 2M.
        dart.pause(600)
        assertEquals(517 to "2M", EarbudStandIn.state.let { it.mtu to it.phy })
        assertEquals(Reply.Success(true), dart.call(ch, "disconnect"))
        // A disconnect must end with 3 and then 0 as the last two states.
        assertTrue(dart.waitUntil { events.states().takeLast(2) == listOf(3, 0) })
    }

    @Test
    fun notifySetupEndsReadyWithoutAChannelThatCannotBeSetUpAndFailedWhenAWriteKeepsFailing() {
        val events = dart.listen("com.peltelin.bluetooth/ble/status_events")
        // First round: a channel without a CCCD is skipped, and the link still reaches 5.
        EarbudStandIn.state.dualWithoutCccd = true
        dart.call(ch, "connect", mapOf("deviceId" to ADDRESS))
        assertTrue(dart.waitUntil { events.states().contains(5) })
        dart.call(ch, "disconnect")
        assertTrue(dart.waitUntil { events.states().last() == 0 })
        // Second round: dualWithoutCccd is still set from the first round, so both faults are
        // active, and a CCCD write that keeps failing must drive the state to 4.
        EarbudStandIn.state.lxCccdFails = true
        dart.call(ch, "connect", mapOf("deviceId" to ADDRESS))
        assertTrue(dart.waitUntil { events.states().contains(4) })
    }

    @Test
    fun cleanupClosesTheOpenDecodeRecording() {
        dart.connectBle()
        assertEquals(Reply.Success(true), dart.call(UNIFIED, "openDecoder"))
        val dir = dart.context.getExternalFilesDir(null)!!
        // Sums the sizes of the decoded_audio_ files in the external files directory; growth shows
        // that the recorder is writing.
        fun recorded() = dir.listFiles { f -> f.name.startsWith("decoded_audio_") }!!.sumOf { it.length() }
        assertTrue(dart.waitUntil { recorded() > 0 })
        // Captured before cleanup so that the same recording can be written to afterwards.
        val file = BleService.recordfile!!
        BleService.cleanup()
        val closed = recorded()
        // A write after cleanup must not grow the files, which shows that cleanup closed the
        // recording itself.
        file.saveAudioDataToWav(ByteArray(64))
        dart.pause(200)
        assertEquals(closed, recorded())
    }

    @Test
    fun firmwareGoesOverAbFotWithProgressTo100() {
        val image = File(dart.context.cacheDir, "fw.bin").apply { writeBytes(Random(7).nextBytes(9000)) }
        val events = dart.listen(STATUS)
        dart.connectBle()
        // Without a version, the upgrade is refused with INVALID_PARAM.
        assertEquals("INVALID_PARAM", (dart.call(UNIFIED, "startOtaUpgrade", mapOf("filePath" to image.path)) as Reply.Error).code)
        assertEquals(Reply.Success(true), dart.call(UNIFIED, "startOtaUpgrade", mapOf("filePath" to image.path, "version" to "1.4")))
        // Upgrade progress arrives as deviceInfo events for command 0xA3, and status 255 marks the
        // end; the lambda rereads the growing list on each call.
        val ota = { events.ofType("deviceInfo").filter { it["command"] == 0xA3 } }
        assertTrue(dart.waitUntil(15_000) { ota().any { it["status"] == 255 } })
        val progress = ota().map { it["otaProgress"] as Double }
        // More than 10 progress values, never decreasing, ending at exactly 100.0.
        assertTrue(progress.size > 10 && progress.zipWithNext().all { (a, b) -> a <= b } && progress.last() == 100.0)
        assertArrayEquals(image.readBytes(), EarbudStandIn.state.firmware)
        // The version "1.4" reaches the earbuds as the four bytes 1, 4, 0, 0, with the missing
        // parts filled with zeros.
        assertEquals(listOf<Byte>(1, 4, 0, 0), EarbudStandIn.state.version.toList())
    }

    @Test
    fun backgroundScanDialsTheUuidOfAnEmptyPidWhichTheEarbudsDoNotAnswer() {
        val events = dart.listen(STATUS)
        // savePairedMacAddress with no arguments is rejected with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", (dart.call(UNIFIED, "savePairedMacAddress", emptyMap<String, Any>()) as Reply.Error).code)
        // The scan reads cid/bid/pid with empty formats (as written), so the SPP reconnect dials the UUID
        // of an empty pid, where the earbuds do not listen: each scan result tries again and fails.
        dart.call(UNIFIED, "registerBackgroundScan", mapOf("macAddress" to ADDRESS.lowercase(), "name" to "LX Buds", "uuids" to listOf("fdb3"),
            "useSppForBackgroundReconnect" to true))
        // Waits for two failures; each retry shows as 1 followed by 4, and 5 never appears.
        assertTrue(dart.waitUntil { events.states().count { it == 4 } >= 2 })
        assertEquals(listOf(1, 4, 1, 4), events.states().take(4))
        assertFalse(events.states().contains(5))
        // Answers with the ADDRESS constant, even though the registration passed the address
        // lowercased.
        assertEquals(Reply.Success(ADDRESS), dart.call(UNIFIED, "getPairedMacAddress"))
        // The empty pid read by the scan is what the router reports.
        assertEquals(Reply.Success(""), dart.call(UNIFIED, "getProductPid"))
        dart.call(UNIFIED, "clearAssociations")
        // After clearAssociations the stored address is gone, so the getter answers null.
        assertEquals(Reply.Success(null), dart.call(UNIFIED, "getPairedMacAddress"))
    }

    @Test
    fun bootStartsTheConnectedDeviceForegroundService() {
        // A boot-completed broadcast on its own must be enough to start the connected-device
        // foreground service.
        dart.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(dart.service(NativeConnectedForegroundService::class.java))
    }
}
