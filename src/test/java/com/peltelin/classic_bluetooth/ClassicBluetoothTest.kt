/*
 * Exercises the classic Bluetooth channel against adapter setups handed to BluetoothStandIn as
 * JSON. It covers the connected-device queries, the argument checks of connectByMac, and the
 * events raised by adapter-state and ACL broadcasts. start launches the DartSide before loading
 * the adapter setup, so the plugin reads that setup at call time. tearDown finishes whichever
 * DartSide was started. twoDevices pairs a device with headset and a2dp profiles with one that has
 * a2dp only, which lets the two device queries be told apart.
 */
package com.peltelin.classic_bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import io.flutter.host.BluetoothStandIn
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassicBluetoothTest {
    private var dart: DartSide? = null
    private val ch = "com.peltelin.classic_bluetooth/methods"

    @After
    fun tearDown() {
        dart?.finish()
    }

    private fun start(bluetooth: String): DartSide {
        val dart = DartSide.start().also { dart = it }
        BluetoothStandIn.setUp(JSONObject(bluetooth))
        return dart
    }

    private val twoDevices = """{"state": "on", "devices": [
        {"address": "11:22:33:44:55:66", "name": "Buds", "profiles": ["headset", "a2dp"]},
        {"address": "AA:BB:CC:DD:EE:FF", "name": "Speaker", "profiles": ["a2dp"]}]}"""

    @Test
    fun connectedDevicesComeFromTheHeadsetThenA2dpProfiles() {
        val dart = start(twoDevices)
        assertEquals(Reply.Success(true), dart.call(ch, "isBluetoothEnabled"))
        val headset = (dart.call(ch, "getConnectedDevices") as Reply.Success).value as List<*>
        // getConnectedDevices lists only the device with the headset profile.
        assertEquals(listOf("11:22:33:44:55:66"), headset.map { (it as Map<*, *>)["address"] })
        // getAllConnectedDevices adds the a2dp-only device after the headset one, each given as a
        // name and address map.
        assertEquals(Reply.Success(listOf(mapOf("name" to "Buds", "address" to "11:22:33:44:55:66"),
            mapOf("name" to "Speaker", "address" to "AA:BB:CC:DD:EE:FF"))), dart.call(ch, "getAllConnectedDevices"))
    }

    @Test
    fun bluetoothOffGivesEmptyListsAndConnectChecksItsParameter() {
        val dart = start("""{"state": "off"}""")
        assertEquals(Reply.Success(false), dart.call(ch, "isBluetoothEnabled"))
        assertEquals(Reply.Success(emptyList<Any>()), dart.call(ch, "getAllConnectedDevices"))
        // A blank macAddress is rejected as MISSING_PARAM. When the value is passed under the key
        // "address", that check passes and the call fails on the adapter state instead.
        assertEquals("MISSING_PARAM", (dart.call(ch, "connectByMac", mapOf("macAddress" to " ")) as Reply.Error).code)
        assertEquals("BLUETOOTH_OFF", (dart.call(ch, "connectByMac", mapOf("address" to "11:22:33:44:55:66")) as Reply.Error).code)
    }

    @Test
    fun connectByMacRejectsAMalformedAddressAndConnectsABondedDevice() {
        val dart = start(twoDevices)
        // A malformed address is rejected with INVALID_MAC while Bluetooth is on.
        assertEquals("INVALID_MAC", (dart.call(ch, "connectByMac", mapOf("macAddress" to "not-a-mac")) as Reply.Error).code)
        val events = dart.listen("com.peltelin.classic_bluetooth/events")
        assertEquals(Reply.Success(mapOf("name" to "Speaker", "address" to "AA:BB:CC:DD:EE:FF")),
            dart.call(ch, "connectByMac", mapOf("macAddress" to "AA:BB:CC:DD:EE:FF")))
        // A successful connect also makes deviceConnected the latest event on the stream.
        assertEquals("deviceConnected", (events.last() as Map<*, *>)["type"])
    }

    @Test
    fun stateAndAclBroadcastsBecomeEvents() {
        val dart = start(twoDevices)
        val events = dart.listen("com.peltelin.classic_bluetooth/events")
        val device = BluetoothStandIn.device("11:22:33:44:55:66")
        dart.broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        dart.broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        dart.broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra("android.bluetooth.device.extra.REASON", 0x13))
        val maps = events.map { it as Map<*, *> }
        // Two "on" states must precede the one taken from the TURNING_OFF broadcast.
        assertEquals(listOf("on", "on", "turningOff"), maps.filter { it["type"] == "stateChanged" }.map { it["state"] })
        assertEquals(mapOf("name" to "Buds", "address" to "11:22:33:44:55:66"), maps.single { it["type"] == "deviceConnected" }["device"])
        // ACL reason 0x13 is turned into a readable label and a verdict inside the diag map of the
        // disconnect event.
        val diag = maps.single { it["type"] == "deviceDisconnected" }["diag"] as Map<*, *>
        assertEquals("Remote User Terminated Connection", diag["aclReasonLabel"])
        assertEquals("LIKELY_REMOTE_USER_TERMINATED", diag["verdict"])
    }
}
