// Stand-in for the translation earbuds the app drives over Bluetooth. Over BLE it sits behind
// Robolectric's BluetoothLeScanner and BluetoothGatt shadows: it advertises (FDB3 and the
// manufacturer data cid/bid/pid/MAC/license) to the app's active scans, its PendingIntent scans and
// classic discovery, and serves ABC0 (ABC1/ABC2), FDB3 (FF17/FF18, FF20) and FF12 (FF15/FF14), the
// GATT callbacks coming back asynchronously on the main looper as the stack would deliver them.
// Over RFCOMM (BluetoothSocket shadow, see ShadowEarbudSocket) its main chip listens on the UUID
// made from its pid and its two secondary chips, once started, on SPP 1101.
// It speaks the LX protocol as the app writes and reads it: app -> device
// [seq][cmd][01][frag][len][infoType][valueLen][value] or [seq][cmd][01][frag][len][value], device ->
// app [seq][cmd][02 reply | 03 report][frag][len][body]. It answers each 0x27 get with the value it
// holds ([infoType][len][value]), applies each set, keeps recording files for 0x9E, reports 0x93
// (secondary chips), 0x95 (wake), 0x9F (control) and 0x3C (recording: Opus made with Concentus from the
// tone it hears), streams call audio on its chips, decodes the Opus the app sends back to them, and
// takes firmware over LX (0xA0-0xA2, status 0xA3) and AB FOT (handshake, 0x91, 0xA0/0x20, status 0x90).
package io.flutter.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.CRC32
import kotlin.math.abs

/**
 * Simulates a pair of LX earbuds inside Robolectric tests, starting from powerOn(), which resets
 * State, installs a GATT interceptor on the main chip's shadow device and starts the advertiser
 * and streamer loops on the main looper; these repost themselves until powerOff(). A GATT
 * connection passes through attach(), which registers the services and puts a GattLink between the
 * shadow and the app's callback, while RFCOMM connections arrive through accept() and become
 * SppLinks whose reader threads hand bytes to the main looper. LX packets from either link reach
 * lx(), which makes that link the control link, answers from or changes the shared State and posts
 * its reply 10 ms later; reports and recording or wake audio then go out on the control link. The
 * secondary chips accept sockets only after a 0x91 start has been answered.
 */
object EarbudStandIn {
    /** The main chip, dual mode: its BLE peripheral and its classic (RFCOMM) side share this address. */
    const val ADDRESS = "C0:4E:30:12:34:56"
    val SECONDARY_CHIPS = listOf("C0:4E:30:12:34:58", "C0:4E:30:12:34:59")
    const val NAME = "LX Buds"
    const val CID = "A001"
    const val BID = "0B02"
    const val PID = "1A2B"
    const val LICENSE = "LX-1234567"

    private fun uuid16(hex: String) = UUID.fromString("0000$hex-0000-1000-8000-00805F9B34FB")
    private fun uuidAbc(hex: String) = UUID.fromString("0000$hex-0000-1111-2222-123456789ABC")
    private val CCCD = uuid16("2902")
    private val SPP_UUID = uuid16("1101")
    private val AUDIO_NOTIFY = uuidAbc("ABC2")
    private val LX_WRITE = uuid16("FF17")
    private val LX_NOTIFY = uuid16("FF18")
    private val DUAL = uuid16("FF20")
    private val OTA_WRITE = uuid16("FF15")
    private val OTA_NOTIFY = uuid16("FF14")
    private val AUTH_CODE = "ABFOT-AUTH".toByteArray()

    /** What the earbuds hold; each get answers from it and each set changes it. */
    class State {
        var battery = byteArrayOf(80, 76, 95)
        var version = byteArrayOf(1, 2, 0, 3)
        var name = NAME
        var eq = byteArrayOf(5, 0, 5, 5, 5, 5, 5)
        val keys = sortedMapOf(0 to 1, 1 to 2, 2 to 3)
        var workMode = 0
        var ancMode = 0
        var noiseLevel = 2
        var led = 1
        var findEarphones = 0
        var ldac = 0
        var autoShutdown = 30
        var translationStatus = 0
        var callTranslation = false
        var mic = 0
        var avRecording = false
        var wake = false
        var secondaryClosed = false
        /** The link the last command came over: "ble" or "spp". */
        var lastLink = ""
        var mtu = 23
        var phy = "1M"
        val files = linkedMapOf("REC_0001" to 48_000, "REC_0002" to 96_000)
        var firmware: ByteArray? = null
        /** Return-path Opus the chips decoded: frames, frames with sound, frames that failed. */
        var returnFrames = 0
        var returnVoiced = 0
        var returnErrors = 0
        /** GATT faults: the LX notify channel's CCCD writes fail; the dual-connection channel has no CCCD. */
        var lxCccdFails = false
        var dualWithoutCccd = false

        fun info(type: Int): ByteArray = when (type) {
            0x01 -> battery
            0x02 -> version
            0x03 -> name.toByteArray()
            0x04, 0x15 -> eq
            0x05 -> keys.flatMap { listOf(it.key.toByte(), it.value.toByte()) }.toByteArray()
            0x08 -> byteArrayOf(workMode.toByte())
            0x0C -> byteArrayOf(ancMode.toByte())
            0x0F -> byteArrayOf(led.toByte())
            0x10 -> le(CRC32().apply { update(firmware ?: version) }.value.toInt(), 4)
            0x11 -> byteArrayOf(noiseLevel.toByte())
            0x16 -> byteArrayOf(3)
            0x24 -> PID.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            0x97 -> byteArrayOf(translationStatus.toByte())
            0x99 -> LICENSE.toByteArray()
            0xFF -> le(512, 2)
            else -> byteArrayOf(1)
        }

        override fun toString() = "battery=${battery.toList()} version=${version.joinToString(".")} name=$name " +
            "eq=${eq.toList()} keys=$keys workMode=$workMode anc=$ancMode noise=$noiseLevel led=$led find=$findEarphones " +
            "ldac=$ldac autoShutdown=$autoShutdown translation=$translationStatus callTranslation=$callTranslation mic=$mic " +
            "av=$avRecording mtu=$mtu phy=$phy files=$files secondaryClosed=$secondaryClosed returnFrames=$returnFrames voiced=$returnVoiced errors=$returnErrors " +
            "pins=" + SECONDARY_CHIPS.map { shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it)).pin?.let { p -> String(p) } }
    }

    @Volatile var state = State()
        private set
    @Volatile private var on = false
    private val main = Handler(Looper.getMainLooper())
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    @Volatile private var gatt: GattLink? = null
    private val links = ConcurrentHashMap<String, SppLink>()
    @Volatile private var chipsUp = false
    private var reportSeq = 0
    private val heard = TestAudio.pcm(2000)
    private val heardStereo = TestAudio.pcm(2000, channels = 2)
    private var heardAt = 0
    private val monoEncoder = encoder(1, 16000)
    private val stereoEncoder = encoder(2, 32000)

    private fun encoder(channels: Int, bitrate: Int) = OpusEncoder(16000, channels, OpusApplication.OPUS_APPLICATION_VOIP)
        .apply { setBitrate(bitrate); setUseVBR(false) }

    /** Fresh earbuds, in the state they leave the factory, switched on. */
    fun powerOn() {
        powerOff()
        state = State()
        on = true
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName(NAME)
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor { attach(it) }
        main.post(advertiser)
        main.post(streamer)
    }

    fun powerOff() {
        if (!on) return
        on = false
        main.removeCallbacks(advertiser)
        main.removeCallbacks(streamer)
        gatt?.let { it.shadow.notifyDisconnection(ADDRESS) }
        gatt = null
        links.values.forEach { it.close() }
        links.clear()
        chipsUp = false
    }

    /** The user presses the earbuds: a wake starts (true) or ends (false). */
    fun wake(started: Boolean) = main.post {
        state.wake = started
        report(0x27, byteArrayOf(0x95.toByte(), 1, if (started) 1 else 0))
    }

    /** A control pressed on the earbuds, reported as 0x9F (1 call translation, 3 live recording: 1 start, 2 pause, 3 resume, 0 end; 5 AI). */
    fun control(sub: Int, value: Int) = main.post {
        if (sub == 3) state.mic = if (value == 3) 1 else value
        report(0x27, byteArrayOf(0x9F.toByte(), 2, sub.toByte(), value.toByte()))
    }

    // ---- advertising and scanning ----

    private fun advertisement(): ByteArray {
        val mac = ADDRESS.split(":").map { (it.toInt(16) xor 0x5A).toByte() }.reversed()
        val mfd = (CID + BID + PID).chunked(2).map { it.toInt(16).toByte() } + listOf<Byte>(0) + mac +
            LICENSE.toByteArray().reversed()
        val name = NAME.toByteArray()
        return byteArrayOf(2, 1, 6, 3, 3, 0xB3.toByte(), 0xFD.toByte(), (mfd.size + 1).toByte(), 0xFF.toByte()) +
            mfd.toByteArray() + byteArrayOf((name.size + 1).toByte(), 9) + name
    }

    private val advertiser = object : Runnable {
        override fun run() {
            if (!on) return
            val app = RuntimeEnvironment.getApplication()
            if (gatt == null) {
                // Every result carries the same payload and a fixed RSSI of -52, whereas a real
                // radio reports an RSSI that varies from one advertisement to the next.
                val result = ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(advertisement()), -52,
                    SystemClock.elapsedRealtimeNanos())
                for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
                    if (scan.scanFilters().isNotEmpty() && scan.scanFilters().none { it.matches(result) }) continue
                    // Each match is delivered at once as CALLBACK_TYPE_ALL_MATCHES, whatever
                    // callback type or report delay the scan's ScanSettings asked for; Android
                    // honours those settings, for example by batching results into
                    // onBatchScanResults when a report delay is set.
                    scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    scan.pendingIntent()?.send(app, 0, Intent()
                        .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
                }
            }
            if (!links.containsKey(ADDRESS) && adapter.isDiscovering) {
                app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
            }
            main.postDelayed(this, 500)
        }
    }

    // ---- GATT ----

    private fun attach(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        fun service(uuid: UUID, vararg chars: Pair<UUID, Int>) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((c, props) in chars) addCharacteristic(BluetoothGattCharacteristic(c, props, 0).also {
                if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 && !(c == DUAL && state.dualWithoutCccd)) {
                    it.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                    shadow.allowCharacteristicNotification(it)
                }
            })
            shadow.addDiscoverableService(this)
        }
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        service(uuidAbc("ABC0"), uuidAbc("ABC1") to write, AUDIO_NOTIFY to notify)
        service(uuid16("FDB3"), LX_WRITE to write, LX_NOTIFY to notify, DUAL to (write or notify))
        service(uuid16("FF12"), OTA_WRITE to write, OTA_NOTIFY to notify)
        val link = GattLink(g, shadow.gattCallback)
        shadow.setGattCallback(link)
        main.postDelayed({ if (on) { gatt = link; control = link; shadow.notifyConnection(ADDRESS) } }, 20)
    }

    /** The stack between the app's GATT client and the earbuds: every callback reaches the app later, on the main looper. */
    private class GattLink(val g: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback(), Link {
        val shadow = shadowOf(g)
        val enabled = ConcurrentHashMap.newKeySet<UUID>()
        val fot = Fot()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && EarbudStandIn.gatt === this) linkDown(this)
            main.post { app.onConnectionStateChange(gatt, status, newState) }
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) { main.post { app.onServicesDiscovered(gatt, status) } }
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            state.mtu = mtu
            main.post { app.onMtuChanged(gatt, mtu, status) }
        }
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) { main.post { app.onPhyRead(gatt, txPhy, rxPhy, status) } }
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            state.phy = if (txPhy == BluetoothDevice.PHY_LE_2M && rxPhy == BluetoothDevice.PHY_LE_2M) "2M" else "tx$txPhy/rx$rxPhy"
            main.post { app.onPhyUpdate(gatt, txPhy, rxPhy, status) }
        }
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the enable value is recorded, so writing DISABLE_NOTIFICATION_VALUE afterwards
            // leaves the characteristic in enabled; a GATT server stops notifying once its CCCD is
            // cleared.
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) enabled += d.characteristic.uuid
            val result = if (state.lxCccdFails && d.characteristic.uuid == LX_NOTIFY) BluetoothGatt.GATT_FAILURE else status
            main.post { app.onDescriptorWrite(gatt, d, result) }
        }
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.copyOf()
            main.post {
                app.onCharacteristicWrite(gatt, c, status)
                when (c.uuid) {
                    LX_WRITE -> lx(value, this)
                    OTA_WRITE -> fot.write(value, this)
                    DUAL -> if (value.firstOrNull() == 2.toByte()) notify(DUAL, byteArrayOf(2, 1))
                }
            }
        }

        /**
         * Values are delivered whole, whatever state.mtu was negotiated; over ATT a peripheral can
         * put at most the MTU minus 3 bytes into one notification.
         */
        fun notify(uuid: UUID, value: ByteArray) = main.post {
            val c = g.services.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid }
            if (c != null && uuid in enabled && EarbudStandIn.gatt === this) {
                c.value = value
                app.onCharacteristicChanged(g, c, value)
            }
        }

        override fun send(packet: ByteArray) { notify(LX_NOTIFY, packet) }
        override fun audio(frames: ByteArray) { notify(AUDIO_NOTIFY, frames) }
    }

    /** A link the LX protocol runs over: the GATT FF17/FF18 pair or the main chip's RFCOMM channel. */
    private interface Link {
        fun send(packet: ByteArray)
        fun audio(frames: ByteArray)
    }

    @Volatile private var control: Link? = null

    private fun linkDown(link: Link) {
        if (gatt === link) gatt = null
        if (control === link) control = null
    }

    // ---- RFCOMM ----

    /** Called by the socket shadow's connect(): refuses sockets nothing listens on; the returned start runs once connected. */
    fun accept(socket: BluetoothSocket, shadow: ShadowBluetoothSocket): Runnable {
        val address = socket.remoteDevice?.address
        val uuid = (BluetoothSocket::class.java.getDeclaredField("mUuid").apply { isAccessible = true }.get(socket) as ParcelUuid?)?.uuid
        val listening = on && ((address == ADDRESS && uuid == uuid16(PID)) || (address in SECONDARY_CHIPS && uuid == SPP_UUID && chipsUp))
        if (!listening || address == null) throw IOException("read failed, socket might closed or timeout, read ret: -1")
        return Runnable { SppLink(address, socket, shadow).also { links.put(address, it)?.close() }.start() }
    }

    private class SppLink(val address: String, val socket: BluetoothSocket, shadow: ShadowBluetoothSocket) : Link {
        private val toApp = shadow.inputStreamFeeder
        private val fromApp = shadow.outputStreamSink
        private val appReads: InputStream = socket.inputStream
        private val writer = Executors.newSingleThreadExecutor { Thread(it, "earbud-rfcomm-out-$address").apply { isDaemon = true } }
        @Volatile private var open = true
        private var pending = ByteArray(0)
        var buffered = 0

        fun start() {
            if (address == ADDRESS) control = this
            Thread({
                val buf = ByteArray(1024)
                while (open && socket.isConnected) {
                    val n = fromApp.available()
                    if (n == 0) { Thread.sleep(5); continue }
                    val data = buf.copyOf(fromApp.read(buf, 0, minOf(n, buf.size)))
                    main.post { received(data) }
                }
                close()
            }, "earbud-rfcomm-in-$address").apply { isDaemon = true }.start()
        }

        private fun received(data: ByteArray) {
            pending += data
            if (address == ADDRESS) {
                while (pending.size >= 5 && pending.size >= 5 + (pending[4].toInt() and 0xFF)) {
                    val size = 5 + (pending[4].toInt() and 0xFF)
                    lx(pending.copyOf(size), this)
                    pending = pending.copyOfRange(size, pending.size)
                }
            } else {
                while (pending.size >= 160) {
                    returnPath(this, pending.copyOf(160))
                    pending = pending.copyOfRange(160, pending.size)
                }
            }
        }

        /** One write per packet, each read by the app on its own, as RFCOMM frames arrive. */
        override fun send(packet: ByteArray) {
            if (open) runCatching {
                writer.execute {
                    // Each packet waits until the app has drained its input, so one read returns
                    // exactly one packet; a real RFCOMM socket is a byte stream that keeps no
                    // write boundaries, and one read there can return several packets or part of
                    // one.
                    while (open && appReads.available() > 0) Thread.sleep(2)
                    try { toApp.write(packet); toApp.flush() } catch (_: IOException) {}
                }
            }
        }

        override fun audio(frames: ByteArray) = send(frames)

        fun close() {
            if (!open) return
            open = false
            links.remove(address, this)
            main.post { linkDown(this) }
            writer.execute { try { toApp.close() } catch (_: IOException) {} }
            writer.shutdown()
        }
    }

    // ---- LX ----

    private fun packet(seq: Byte, cmd: Int, type: Int, body: ByteArray) =
        byteArrayOf(seq, cmd.toByte(), type.toByte(), 0, body.size.toByte()) + body

    private fun report(cmd: Int, body: ByteArray) {
        control?.send(packet((reportSeq++ and 0x0F).toByte(), cmd, 3, body))
    }

    private fun lx(p: ByteArray, link: Link) {
        if (p.size < 5 || p[2].toInt() != 1) return
        control = link
        val cmd = p[1].toInt() and 0xFF
        val body = p.copyOfRange(5, minOf(p.size, 5 + (p[4].toInt() and 0xFF)))
        val s = state
        s.lastLink = if (link is SppLink) "spp" else "ble"
        fun arg(i: Int) = body.getOrElse(i) { 0 }.toInt() and 0xFF
        val chipsStart = cmd == 0x91 && arg(0) == 1 && !s.callTranslation
        val reply: ByteArray? = when (cmd) {
            0x27 -> s.info(arg(0)).let { byteArrayOf(arg(0).toByte(), it.size.toByte()) + it }
            0x9E -> storage(arg(0), String(body.copyOfRange(minOf(2, body.size), body.size)))
            0xA0, 0xA1, 0xA2 -> lxOta(cmd, body)
            else -> {
                when (cmd) {
                    0x20 -> s.eq = body
                    0x22 -> s.keys[arg(0)] = arg(2)
                    0x23 -> s.autoShutdown = arg(0)
                    0x24 -> state = State()
                    0x25 -> s.workMode = arg(0)
                    0x2A -> s.findEarphones = 1 - s.findEarphones
                    0x2C -> s.ancMode = arg(0)
                    0x2D -> s.name = String(body)
                    0x2E -> s.led = 1 - s.led
                    0x30 -> s.noiseLevel = arg(0)
                    0x87 -> s.ldac = 1 - s.ldac
                    0x91 -> s.callTranslation = arg(0) == 1
                    0x94 -> s.secondaryClosed = true
                    0x95 -> s.mic = if (arg(0) == 3) 1 else arg(0)
                    0x96 -> s.avRecording = arg(0) == 1
                    0x97 -> s.translationStatus = arg(0)
                }
                byteArrayOf(0)
            }
        }
        main.postDelayed({
            if (reply != null) link.send(packet(p[0], cmd, 2, reply))
            if (chipsStart) {
                chipsUp = true
                report(0x27, byteArrayOf(0x93.toByte(), 12) + SECONDARY_CHIPS.flatMap { m -> m.split(":").map { it.toInt(16).toByte() } })
            }
        }, 10)
    }

    private fun storage(sub: Int, name: String): ByteArray {
        val files = state.files
        val value = when (sub) {
            0xE1 -> files.keys.joinToString(",").toByteArray()
            0xE2, 0xE5 -> files[name]?.let { le(it, 4) } ?: ByteArray(0)
            0xE3 -> byteArrayOf(if (files.remove(name) != null) 0 else 1)
            0xE4 -> byteArrayOf(0).also { files.clear() }
            else -> ByteArray(0)
        }
        return byteArrayOf(sub.toByte(), value.size.toByte()) + value
    }

    // ---- firmware over LX: 0xA0 request, 0xA1 block start, 0xA2 block data, 0xA3 status ----

    private var image = ByteArray(0)
    private var imageCrc = 0
    private var imageVersion = ByteArray(0)
    private var blockAt = 0
    private var blockLen = 0
    private var block = ByteArray(0)

    private fun lxOta(cmd: Int, body: ByteArray): ByteArray? {
        when (cmd) {
            0xA0 -> {
                imageVersion = body.copyOf(4)
                imageCrc = leInt(body, 4)
                image = ByteArray(leInt(body, 8))
                val allow = if (image.isNotEmpty() && !imageVersion.contentEquals(state.version)) 1 else 0
                return le(0, 4) + le(512, 4) + byteArrayOf(allow.toByte())
            }
            0xA1 -> { blockAt = leInt(body, 0); blockLen = leInt(body, 4); block = body.copyOfRange(8, body.size) }
            else -> block += body
        }
        if (block.size >= blockLen && blockLen > 0) {
            block.copyInto(image, blockAt, 0, minOf(blockLen, image.size - blockAt))
            val last = blockAt + blockLen >= image.size
            blockLen = 0
            main.postDelayed({
                report(0xA3, byteArrayOf(0))
                if (last) {
                    val ok = CRC32().apply { update(image) }.value.toInt() == imageCrc
                    if (ok) { state.version = imageVersion; state.firmware = image }
                    report(0xA3, byteArrayOf(if (ok) 0xFF.toByte() else 0x0B))
                }
            }, 10)
        }
        return null
    }

    // ---- firmware over AB FOT on FF15/FF14 ----

    private class Fot {
        var authorized = false
        var hash = ByteArray(4)
        var version = ByteArray(2)
        val image = ByteArrayOutputStream()
        var blockAt = 0
        var blockLen = 0
        var block = ByteArray(0)

        fun write(p: ByteArray, link: GattLink) {
            if (p.contentEquals(AUTH_CODE)) { authorized = true; return }
            if (!authorized || p.size < 2) return
            fun answer(cmd: Int, payload: ByteArray) = link.notify(OTA_NOTIFY, byteArrayOf(cmd.toByte(), p[1]) + payload)
            val v = state.version
            when (p[0].toInt() and 0xFF) {
                0x91 -> if (p.getOrNull(2)?.toInt() == 1) answer(0x91, byteArrayOf(1, v[1], v[0])) else {
                    hash = p.copyOfRange(5, 9)
                    version = byteArrayOf(p[4], p[3])
                    image.reset()
                    val allow = (p[3].toInt() and 0xFF) != (v[1].toInt() and 0xFF) || (p[4].toInt() and 0xFF) != (v[0].toInt() and 0xFF)
                    answer(0x91, byteArrayOf(2) + le(0, 4) + le(4096, 4) + le(240, 2) + byteArrayOf(if (allow) 1 else 0))
                }
                0xA0 -> { blockAt = leInt(p, 2); blockLen = leInt(p, 6); block = p.copyOfRange(10, p.size) }
                0x20 -> block += p.copyOfRange(2, p.size)
            }
            if (blockLen > 0 && block.size >= blockLen) {
                if (blockAt == image.size()) image.write(block, 0, blockLen)
                blockLen = 0
                val done = MessageDigest.getInstance("MD5").digest(image.toByteArray()).copyOf(4).contentEquals(hash)
                if (done) { state.version = version + byteArrayOf(0, 0); state.firmware = image.toByteArray() }
                answer(0x90, byteArrayOf(if (done) 0xFF.toByte() else 0))
            }
        }
    }

    // ---- audio ----

    private fun frames(encoder: OpusEncoder, pcm: ByteArray, channels: Int, count: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val samples = 320 * channels
        repeat(count) {
            val shorts = ShortArray(samples) { i ->
                val at = ((heardAt + it * 320) * channels + i) * 2 % pcm.size
                ((pcm[at].toInt() and 0xFF) or (pcm[at + 1].toInt() shl 8)).toShort()
            }
            val buf = ByteArray(400)
            out.write(buf, 0, encoder.encode(shorts, 0, 320, buf, 0, buf.size))
        }
        return out.toByteArray()
    }

    /** Every 40 ms: recording reports, wake audio, and call audio on the chips, each two 20 ms Opus frames. */
    private val streamer = object : Runnable {
        override fun run() {
            if (!on) return
            val s = state
            val link = control
            if (link != null && (s.mic == 1 || s.avRecording || s.wake)) {
                val mono = frames(monoEncoder, heard, 1, 2)
                if (s.wake) link.audio(mono) else report(0x3C, byteArrayOf(1, 0, 0, 2, 40) + mono)
            }
            if (s.callTranslation) {
                val stereo = frames(stereoEncoder, heardStereo, 2, 2)
                for (chip in SECONDARY_CHIPS) links[chip]?.let {
                    it.buffered = maxOf(0, it.buffered - 2)
                    it.send(byteArrayOf(minOf(it.buffered, 50).toByte()) + stereo)
                }
            }
            heardAt += 640
            main.postDelayed(this, 40)
        }
    }

    private val returnDecoder = OpusDecoder(16000, 2)

    /** 160 bytes of the app's return path: four 20 ms stereo Opus frames of 40 bytes (16 kbit/s CBR). */
    private fun returnPath(chip: SppLink, chunk: ByteArray) {
        chip.buffered += 4
        if (chip.address != SECONDARY_CHIPS[0]) return
        val s = state
        for (i in 0 until 4) {
            val pcm = ShortArray(640)
            val n = try { returnDecoder.decode(chunk, i * 40, 40, pcm, 0, 320, false) } catch (_: Exception) { -1 }
            if (n <= 0) { s.returnErrors++; continue }
            s.returnFrames++
            if (pcm.take(n * 2).any { abs(it.toInt()) > 2000 }) s.returnVoiced++
        }
    }

    private fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    private fun leInt(b: ByteArray, at: Int) = (0 until 4).sumOf { (b.getOrElse(at + it) { 0 }.toInt() and 0xFF) shl (8 * it) }
}
