/*
 * Checks that starting one DartSide registers the BLE, SPP, unified and opus plugins. It also
 * checks that PCM written on the internal audio channel reaches AstOutputPcmRouter on the side
 * that the method names. These tests skip Earbuds.start, so no earbuds are on. tearDown
 * unregisters the output mirror first and then finishes the DartSide, if one was started.
 */
package com.peltelin.bluetooth_unified

import com.peltelin.bluetooth_ble.BluetoothBlePlugin
import com.peltelin.bluetooth_spp.BluetoothSppPlugin
import com.peltelin.jl_opus.OpusPlugin
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.TestAudio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class InternalAudioTest {
    /**
     * Nullable so that tearDown can run even when a test failed before starting one.
     */
    private var dart: DartSide? = null
    private val ch = "bluetooth_unified/internal_audio"

    @After
    fun tearDown() {
        AstOutputPcmRouter.unregisterOutputMirror()
        dart?.finish()
    }

    @Test
    fun bluetoothPluginsAreRegisteredAndTheRouterAnswers() {
        val dart = DartSide.start().also { dart = it }
        listOf(BluetoothBlePlugin::class.java, BluetoothSppPlugin::class.java, BluetoothUnifiedPlugin::class.java, OpusPlugin::class.java)
            .forEach { assertTrue(it.simpleName, dart.engine.plugins.has(it)) }
        // With nothing connected, the router reports state 0.
        assertEquals(Reply.Success(0), dart.call("com.peltelin.ble_service", "isConnected"))
    }

    @Test
    fun writesReachTheOutputRouterOnTheirSide() {
        val dart = DartSide.start().also { dart = it }
        val seen = CopyOnWriteArrayList<Pair<String, Int>>()
        AstOutputPcmRouter.registerOutputMirror { data, channel, _ -> seen += channel to data.size }
        val pcm = TestAudio.pcm(100)
        assertEquals(Reply.Success(true), dart.call(ch, "writeExternalLeftAudioData", mapOf("data" to pcm)))
        assertEquals(Reply.Success(true), dart.call(ch, "writeExternalRightAudioData", mapOf("data" to pcm.copyOf(640))))
        // A write without data is refused with INVALID_ARGUMENT and never reaches the mirror.
        assertEquals("INVALID_ARGUMENT", (dart.call(ch, "writeExternalRightAudioData", emptyMap<String, Any>()) as Reply.Error).code)
        // TestAudio.pcm(100) comes to 3200 bytes on the left, and the copyOf(640) write arrives as
        // 640 bytes on the right, in call order.
        assertEquals(listOf("left" to 3200, "right" to 640), seen.toList())
    }
}
