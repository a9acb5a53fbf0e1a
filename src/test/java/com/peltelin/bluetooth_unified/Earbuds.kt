package com.peltelin.bluetooth_unified

import com.peltelin.bluetooth_ble.BleCompanionManager
import com.peltelin.bluetooth_ble.BleService
import com.peltelin.bluetooth_spp.SppService
import io.flutter.host.BluetoothStandIn
import io.flutter.host.DartSide
import io.flutter.host.EarbudStandIn
import org.json.JSONObject

/** The app started with the earbuds on, their main chip connected to the phone over HFP/A2DP (test helper). */
object Earbuds {
    const val UNIFIED = "com.peltelin.ble_service"
    const val STATUS = "$UNIFIED/status_events"
    const val DATA = "$UNIFIED/data_events"
    const val ADDRESS = EarbudStandIn.ADDRESS

    fun start(): DartSide {
        forget()
        BluetoothStandIn.setUp(JSONObject("""{"state": "on", "devices": [{"address": "$ADDRESS", "name": "${EarbudStandIn.NAME}", "profiles": ["headset", "a2dp"]}]}"""))
        EarbudStandIn.powerOn()
        return DartSide.start()
    }

    fun stop(dart: DartSide?) {
        EarbudStandIn.powerOff()
        dart?.pause(50)
        dart?.finish()
        forget()
    }

    /**
     * The Bluetooth services are process-wide objects: each test starts them afresh, as a new process
     * would. Decoding and call translation are ended first: cleanup leaves the recording and mixer
     * files open, and their writer threads spin while a file is open.
     */
    private fun forget() {
        runCatching { BleService.stopOpusStreamDecoding(); BleService.setCallTranslationMode(false) }
        runCatching { SppService.setCallTranslationMode(false) }
        runCatching { BleService.cleanup() }
        runCatching { SppService.cleanup() }
        BleCompanionManager.destroyInstance()
        BleService.connectionState.value = 0
    }

    fun DartSide.connectBle() {
        call(UNIFIED, "connectBle", mapOf("address" to ADDRESS))
        waitUntil { BleService.isConnected() == 5 }
    }

    fun DartSide.connectSpp(pid: String = EarbudStandIn.PID) {
        call(UNIFIED, "connectSpp", mapOf("address" to ADDRESS, "pid" to pid))
        waitUntil { SppService.isConnected() == 5 }
    }

    fun List<Any?>.ofType(type: String) = filterIsInstance<Map<*, *>>().filter { it["type"] == type }

    /** The states of the connectionStateChanged events. */
    fun List<Any?>.states() = ofType("connectionStateChanged").map { it["state"] }

    /** The bodies of the deviceInfo events for [command]. */
    fun List<Any?>.info(command: Int) = ofType("deviceInfo").filter { it["command"] == command }.map { (it["rawData"] as ByteArray).toList() }

    fun bytes(vararg b: Int) = b.map { it.toByte() }
}
