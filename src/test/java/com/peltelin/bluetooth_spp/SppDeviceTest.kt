/*
 * Exercises the SPP plugin, and the unified router over SPP, against EarbudStandIn. It covers
 * discovery, connecting by pid, recovery after the earbuds drop, call translation with the
 * secondary chips and their pairing, and a firmware upgrade. setUp and tearDown go through
 * Earbuds.start and Earbuds.stop, so every test begins with the earbuds on and the services reset.
 * Results are read from the status and data event streams and from EarbudStandIn.state, polled
 * with waitUntil.
 */
package com.peltelin.bluetooth_spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.peltelin.bluetooth_unified.Earbuds
import com.peltelin.bluetooth_unified.Earbuds.ADDRESS
import com.peltelin.bluetooth_unified.Earbuds.DATA
import com.peltelin.bluetooth_unified.Earbuds.STATUS
import com.peltelin.bluetooth_unified.Earbuds.UNIFIED
import com.peltelin.bluetooth_unified.Earbuds.connectSpp
import com.peltelin.bluetooth_unified.Earbuds.info
import com.peltelin.bluetooth_unified.Earbuds.ofType
import com.peltelin.bluetooth_unified.Earbuds.states
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.EarbudStandIn
import io.flutter.host.TestAudio
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SppDeviceTest {
    private lateinit var dart: DartSide
    /**
     * Channel of the SPP plugin; the later tests in this class go through UNIFIED.
     */
    private val ch = "com.peltelin.bluetooth/spp/methods"

    @Before
    fun setUp() {
        dart = Earbuds.start()
    }

    @After
    fun tearDown() = Earbuds.stop(dart)

    @Test
    fun discoveryFindsTheEarbudsWhichListenOnTheirPidUuidOnly() {
        val events = dart.listen("com.peltelin.bluetooth/spp/status_events")
        assertEquals(Reply.Success(true), dart.call(ch, "startScan", mapOf("timeout" to 3000)))
        assertTrue(dart.waitUntil { events.ofType("scanResult").isNotEmpty() })
        // The first discovered device's id is the earbuds' address.
        assertEquals(ADDRESS, ((events.ofType("scanResult")[0]["devices"] as List<*>)[0] as Map<*, *>)["id"])
        dart.call(ch, "stopScan")
        // Without an address, connect answers Success(false).
        assertEquals(Reply.Success(false), dart.call(ch, "connect", mapOf("pid" to "1A2B")))
        // A pid the earbuds do not listen on fails, giving the states 1 and then 4.
        dart.call(ch, "connect", mapOf("address" to ADDRESS, "pid" to "BEEF"))
        assertTrue(dart.waitUntil { events.states() == listOf(1, 4) })
        // The lowercase form of pid 1A2B still connects, so the states go on with 1 and then 5.
        dart.call(ch, "connect", mapOf("address" to ADDRESS, "pid" to "1a2b"))
        assertTrue(dart.waitUntil { events.states() == listOf(1, 4, 1, 5) })
        assertEquals(Reply.Success(true), dart.call(ch, "disconnect"))
        // The state 0 is checked right after disconnect returns, with no wait, so it must already
        // have been emitted.
        assertEquals(0, events.states().last())
    }

    @Test
    fun commandsQueuedWhenTheEarbudsDropDoNotBlockTheNextLink() {
        val events = dart.listen(STATUS)
        dart.connectSpp()
        // Three battery requests are queued and then left unanswered when the earbuds power off.
        repeat(3) { dart.call(UNIFIED, "getBatteryLevel") }
        EarbudStandIn.powerOff()
        assertTrue(dart.waitUntil { SppService.isConnected() == 0 })
        // Advances the main looper by 2 s, so that main-thread work posted for the dropped link
        // runs before the earbuds come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        EarbudStandIn.powerOn()
        dart.connectSpp()
        dart.call(UNIFIED, "getDeviceVersion")
        // The version request on the new link must get a 0x27 answer starting with 2 within 3000
        // ms, despite the three requests left from the dropped link.
        assertTrue(dart.waitUntil(3000) { events.info(0x27).any { it[0] == 2.toByte() } })
    }

    @Test
    fun callTranslationLinksTheSecondaryChipsBothWays() {
        val status = dart.listen(STATUS)
        val data = dart.listen(DATA)
        dart.connectSpp()
        dart.call(UNIFIED, "openA2DPDecoder")
        // openA2DPDecoder must end up linking both secondary chips, reported as a count of 2.
        assertTrue(dart.waitUntil { status.ofType("secondaryChipConnectionsCountChanged").lastOrNull()?.get("count") == 2 })
        assertTrue(dart.waitUntil { data.ofType("audioData").size >= 5 && EarbudStandIn.state.secondaryClosed })
        // Audio from the chips arrives on channel 2 in blocks of 1280 bytes.
        assertEquals(listOf(2, 1280), data.ofType("audioData")[0].let { listOf(it["channel"], (it["data"] as ByteArray).size) })
        assertEquals(Reply.Success(true), dart.call("bluetooth_unified/internal_audio", "writeExternalLeftAudioData", mapOf("data" to TestAudio.pcm(400))))
        // At least 8 returned blocks must reach the earbuds, with no errors counted.
        assertTrue(dart.waitUntil { EarbudStandIn.state.returnVoiced >= 8 })
        assertEquals(0, EarbudStandIn.state.returnErrors)
        // The chips asked to pair get the PIN; other devices are left to the system.
        val chip = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(EarbudStandIn.SECONDARY_CHIPS[0])
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
        // Pairing requests with variant 0, one for a secondary chip and one for an unrelated
        // device.
        for (device in listOf(chip, other)) dart.broadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0))
        assertTrue(dart.waitUntil { shadowOf(chip).pin != null })
        // Only the chip gets the PIN "0512"; the other device's PIN stays null.
        assertEquals("0512", String(shadowOf(chip).pin))
        assertNull(shadowOf(other).pin)
    }

    @Test
    fun firmwareOverLxReachesTheEarbudsWithProgress() {
        val image = File(dart.context.cacheDir, "fw.bin").apply { writeBytes(Random(3).nextBytes(3000)) }
        val events = dart.listen(STATUS)
        dart.connectSpp()
        assertEquals(Reply.Success(true), dart.call(UNIFIED, "startOtaUpgrade", mapOf("filePath" to image.path, "version" to "1.3.0.0")))
        // The upgrade is done when a 0xA3 body consisting of the single byte 0xFF arrives.
        assertTrue(dart.waitUntil { events.info(0xA3).contains(Earbuds.bytes(0xFF)) })
        // Exactly one 0xA0 event is sent, and it allows the upgrade.
        assertEquals(1, events.ofType("deviceInfo").single { it["command"] == 0xA0 }["allowUpgrade"])
        assertEquals(100.0, events.ofType("deviceInfo").filter { it["command"] == 0xA3 }.last()["otaProgress"])
        assertArrayEquals(image.readBytes(), EarbudStandIn.state.firmware)
        // Other commands flow again once the upgrade is done.
        dart.call(UNIFIED, "getDeviceVersion")
        assertTrue(dart.waitUntil { events.info(0x27).contains(Earbuds.bytes(2, 4, 1, 3, 0, 0)) })
    }
}
