/*
 * Exercises the com.peltelin.opus channel: stream decoding of Opus packets with its start and stop
 * events, and real-time playback of PCM delivered to DeviceToAstAudioIngress. Decoded PCM comes
 * back as onDecodeStream maps on "$ch/events", which decoded() filters out of everything received.
 * peak measures the loudness of little-endian 16-bit samples. ShadowAudioTrack data listeners show
 * what was actually played.
 */
package com.peltelin.jl_opus

import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import io.flutter.host.TestAudio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class OpusPluginTest {
    private var dart: DartSide? = null
    private val ch = "com.peltelin.opus"

    @After
    fun tearDown() {
        dart?.finish()
    }

    private fun start() = DartSide.start().also { dart = it }

    @Suppress("UNCHECKED_CAST")
    private fun DartSide.decoded() = events("$ch/events").map { it as Map<String, Any?> }.filter { it["event"] == "onDecodeStream" }

    /**
     * Reads pcm.size / 2 samples, so an odd trailing byte is ignored; maxOf throws on empty input,
     * so it must get non-empty PCM.
     */
    private fun peak(pcm: ByteArray): Int {
        val shorts = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        return shorts.maxOf { abs(it.toInt()) }
    }

    @Test
    fun opusPacketsAreDecodedToPcmOfTheirFrameLength() {
        val dart = start()
        dart.listen("$ch/events")
        // 200 ms of stereo becomes ten packets, as the size list below expects.
        val packets = TestAudio.opusPackets(TestAudio.pcm(200, channels = 2), channels = 2)
        assertEquals(Reply.Success(true), dart.call(ch, "initOpusDecoder"))
        assertEquals(Reply.Success(true), dart.call(ch, "startDecodeStream", mapOf("channel" to 2, "sampleRate" to 16000)))
        assertEquals(Reply.Success(true), dart.call(ch, "isDecoding"))
        packets.forEach { dart.call(ch, "writeAudioStream", mapOf("data" to it)) }
        dart.waitUntil { dart.decoded().size == packets.size }
        val pcm = dart.decoded().map { it["data"] as ByteArray }
        // Each packet decodes to 320 samples per channel (20 ms at 16 kHz) × 2 channels × 2 bytes,
        // which is 1280 bytes.
        assertEquals(List(10) { 320 * 2 * 2 }, pcm.map { it.size })
        // The tone of the first 200 ms comes back (the codec's first frame is its warm-up).
        assertTrue(peak(pcm.drop(2).reduce { a, b -> a + b }) > 4000)
        assertEquals(Reply.Success(true), dart.call(ch, "stopDecodeStream"))
        assertEquals(Reply.Success(false), dart.call(ch, "isDecoding"))
        // Apart from decoded data, the events are exactly one onStart and one onComplete, in that
        // order.
        assertEquals(listOf("onStart", "onComplete"), dart.events("$ch/events").map { (it as Map<*, *>)["event"] }.filter { it != "onDecodeStream" })
    }

    @Test
    fun packetsBeforeTheStreamStartsAreDroppedAndEmptyDataIsRejected() {
        val dart = start()
        dart.listen("$ch/events")
        dart.call(ch, "initOpusDecoder")
        // writeAudioStream before startDecodeStream still answers true, but nothing is decoded
        // from it.
        assertEquals(Reply.Success(true), dart.call(ch, "writeAudioStream", mapOf("data" to TestAudio.opusPackets(TestAudio.pcm(20))[0])))
        assertEquals("INVALID_ARGS", (dart.call(ch, "writeAudioStream", emptyMap<String, Any>()) as Reply.Error).code)
        dart.pause(200)
        assertEquals(0, dart.decoded().size)
        // stopDecodeStream answers false when no stream is running.
        assertEquals(Reply.Success(false), dart.call(ch, "stopDecodeStream"))
    }

    @Test
    fun realtimeDecodePlaysIngressPcmWithItsGain() {
        val dart = start()
        val played = AtomicLong()
        var loudest = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size.toLong()); loudest = maxOf(loudest, peak(data)) }
        dart.listen("$ch/events")
        val pcm = TestAudio.pcm(40)
        DeviceToAstAudioIngress.deliverStereoPcm(pcm, 1)
        dart.idle()
        // The first delivery comes before setRealtimeDecodeEnabled, so nothing is played.
        assertEquals(0L, played.get())
        dart.call(ch, "setRealtimePlaybackGain", mapOf("gain" to 24.0))
        dart.call(ch, "setRealtimeDecodeEnabled", mapOf("enabled" to true, "sampleRate" to 16000, "channel" to 1))
        DeviceToAstAudioIngress.deliverStereoPcm(pcm, 1)
        dart.waitUntil { played.get() >= pcm.size }
        assertEquals(pcm.size.toLong(), played.get())
        // A gain of 24.0 yields exactly twice the input's peak in what is played.
        assertEquals(2 * peak(pcm), loudest)
        val ingress = dart.decoded().filter { it["source"] == "device_ingress" }
        // There are two device_ingress events of pcm.size: the delivery made before enabling is
        // reported too, although only the second one is played.
        assertEquals(listOf(pcm.size, pcm.size), ingress.map { (it["data"] as ByteArray).size })
    }
}
