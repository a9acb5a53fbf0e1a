/*
 * Drives the unified router channel, which carries each command over BLE or SPP. It checks scans
 * and device lookups, that commands go over SPP once both links are ready, the get, set and
 * storage-file commands against what EarbudStandIn holds, and live recording. During live
 * recording the earbuds' audio is turned into PCM, both on the data stream and through
 * DeviceToAstAudioIngress. The call helper sends every request to UNIFIED. tearDown removes the
 * ingress listener keyed "test" before Earbuds.stop, because the listener sits on the
 * DeviceToAstAudioIngress object and would otherwise outlive the test.
 */
package com.peltelin.bluetooth_unified

import com.peltelin.bluetooth_unified.Earbuds.ADDRESS
import com.peltelin.bluetooth_unified.Earbuds.DATA
import com.peltelin.bluetooth_unified.Earbuds.STATUS
import com.peltelin.bluetooth_unified.Earbuds.UNIFIED
import com.peltelin.bluetooth_unified.Earbuds.bytes
import com.peltelin.bluetooth_unified.Earbuds.connectBle
import com.peltelin.bluetooth_unified.Earbuds.connectSpp
import com.peltelin.bluetooth_unified.Earbuds.info
import com.peltelin.bluetooth_unified.Earbuds.ofType
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.EarbudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DeviceCommandsTest {
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        dart = Earbuds.start()
    }

    @After
    fun tearDown() {
        DeviceToAstAudioIngress.removeListener("test")
        Earbuds.stop(dart)
    }

    /**
     * Sends to the router channel; a null args sends the method with no arguments.
     */
    private fun call(method: String, args: Map<String, Any>? = null) = dart.call(UNIFIED, method, args)

    @Test
    fun routerScansConnectsOverTheHintedLinkAndReportsTheReadyOne() {
        val events = dart.listen(STATUS)
        assertEquals(Reply.Success(true), call("startScan", mapOf("uuids" to listOf("fdb3"))))
        assertTrue(dart.waitUntil { events.ofType("scanResult").isNotEmpty() })
        // After the scan, looking the device up by its address yields pid 1A2B.
        assertEquals("1A2B", (call("getDeviceInfo", mapOf("deviceName" to ADDRESS)) as Reply.Success).value.let { (it as Map<*, *>)["pid"] })
        // A lookup by the advertised name finds exactly one device.
        assertEquals(1, ((call("getDeviceList", mapOf("deviceName" to "LX Buds")) as Reply.Success).value as List<*>).size)
        // Both link-specific connects answer Success(false) when no address is given.
        assertEquals(Reply.Success(false), call("connectBle", emptyMap()))
        assertEquals(Reply.Success(false), call("connectSpp", emptyMap()))
        // connect chooses the link itself; isConnected answers 5 once that link is ready.
        call("connect", mapOf("address" to ADDRESS))
        assertTrue(dart.waitUntil { call("isConnected") == Reply.Success(5) })
        // With both links ready, commands go over SPP.
        dart.connectSpp()
        call("getBatteryLevel")
        assertTrue(dart.waitUntil { events.info(0x27).isNotEmpty() })
        // lastLink shows that the battery request went over SPP while BLE was also up.
        assertEquals("spp", EarbudStandIn.state.lastLink)
        call("disconnect")
        // disconnect takes the router state back to 0.
        assertTrue(dart.waitUntil { call("isConnected") == Reply.Success(0) })
    }

    @Test
    fun getsAnswerWhatTheEarbudsHoldAndSetsChangeIt() {
        val events = dart.listen(STATUS)
        dart.connectSpp()
        call("getBatteryLevel")
        call("setEqualizerValue", mapOf("mode" to 2, "values" to listOf(1, 2, 12)))
        call("getEqConfig")
        call("setKeySetting", mapOf("type" to 1, "function" to 7))
        call("getKeyConfig")
        call("getLicense")
        assertTrue(dart.waitUntil { events.ofType("deviceInfo").any { it["license"] != null } })
        // The first three 0x27 bodies must match byte for byte, in the order they arrive.
        assertEquals(listOf(bytes(1, 3, 80, 76, 95), bytes(4, 5, 3, 2, 1, 2, 10), bytes(5, 6, 0, 1, 1, 7, 2, 3)), events.info(0x27).take(3))
        // The license reply is the single deviceInfo event whose result is 0x99.
        assertEquals("LX-1234567", events.ofType("deviceInfo").single { it["result"] == 0x99 }["license"])
        call("getStorageFileList")
        call("getStorageFileSize", mapOf("fileName" to "REC_0002.wav"))
        call("deleteStorageFile", mapOf("fileName" to "REC_0001.wav"))
        call("getStorageFileList")
        // Four 0x9E replies are expected: two lists, one size and one delete.
        assertTrue(dart.waitUntil { events.info(0x9E).size == 4 })
        // Drops the first two bytes of a 0x9E body and reads the rest as text.
        val list = { b: List<Byte> -> String(b.drop(2).toByteArray()) }
        // List replies start with 0xE1; the second list no longer holds REC_0001 after the delete.
        assertEquals(listOf("REC_0001,REC_0002", "REC_0002"), events.info(0x9E).filter { it[0] == 0xE1.toByte() }.map(list))
        // The second 0x9E reply, the size answer for REC_0002, is compared byte for byte.
        assertEquals(bytes(0xE5, 4, 0x00, 0x77, 0x01, 0x00), events.info(0x9E)[1])
    }

    @Test
    fun liveRecordingTurnsTheEarbudsOpusIntoPcmUntilCloseCodec() {
        val data = dart.listen(DATA)
        val ingress = AtomicInteger()
        // Counts the PCM bytes that reach the ingress; the listener is removed in tearDown under
        // the same key.
        DeviceToAstAudioIngress.addListener("test") { pcm, _ -> ingress.addAndGet(pcm.size) }
        dart.connectBle()
        assertEquals(Reply.Success(true), call("openEncoder"))
        assertTrue(dart.waitUntil { data.ofType("audioData").size >= 6 })
        // Decoded blocks are 640 bytes long and arrive on channel 1.
        assertEquals(listOf(1, 640), data.ofType("audioData")[0].let { listOf(it["channel"], (it["data"] as ByteArray).size) })
        // At least 6 blocks of 640 bytes must also have gone to the ingress.
        assertTrue(ingress.get() >= 6 * 640)
        call("pauseLiveRecording")
        dart.pause(200)
        // The pause is given 200 ms to take effect; after that the data stream must not grow for
        // 300 ms.
        val paused = data.size
        dart.pause(300)
        assertEquals(paused, data.size)
        call("resumeLiveRecording")
        assertTrue(dart.waitUntil { data.size > paused })
        call("closeCodec")
        dart.pause(300)
        // A live recording started on the earbuds while the app suppresses meeting wakes is not decoded.
        val closed = data.size
        // Earbud-side control 3 with value 1 starts a recording on the earbuds; no decoded data
        // may follow.
        EarbudStandIn.control(3, 1)
        dart.pause(400)
        assertEquals(closed, data.size)
        call("toggleTranslationStatus", mapOf("status" to 2))
        call("openDecoder")
        dart.pause(100)
        // toggleTranslationStatus with status 2 plus openDecoder must leave the earbuds with
        // translation status 2 and a recording running.
        assertEquals(2 to true, EarbudStandIn.state.let { it.translationStatus to it.avRecording })
        call("closeCodec")
        // closeCodec also stops the recording on the earbuds.
        assertTrue(dart.waitUntil { !EarbudStandIn.state.avRecording })
        // The same over SPP, which carries the commands once both links are ready.
        dart.connectSpp()
        call("openDecoder")
        // The same sequence must now be carried over SPP, as lastLink shows.
        assertTrue(dart.waitUntil { EarbudStandIn.state.avRecording && EarbudStandIn.state.lastLink == "spp" })
        call("closeCodec")
        assertTrue(dart.waitUntil { !EarbudStandIn.state.avRecording })
    }
}
