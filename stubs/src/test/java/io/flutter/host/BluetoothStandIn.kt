// Stand-in for the phone's Bluetooth and the classic devices connected to it, on Robolectric's
// Bluetooth shadows: the adapter state, the Bluetooth runtime permissions as a user grants them,
// and devices connected over the headset (HFP) and A2DP profiles.
package io.flutter.host

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter

object BluetoothStandIn {
    /** {"state": "on"|"off", "devices": [{"address", "name", "profiles": ["headset", "a2dp"]}]} */
    fun setUp(json: JSONObject) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setState(if (json.optString("state", "on") == "on") BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        val devices = json.optJSONArray("devices")
        for (i in 0 until (devices?.length() ?: 0)) {
            val d = devices!!.getJSONObject(i)
            val device = device(d.getString("address"))
            shadowOf(device).setName(d.optString("name"))
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            val profiles = d.optJSONArray("profiles")?.let { p -> (0 until p.length()).map { p.getString(it) } } ?: emptyList()
            if ("headset" in profiles) shadowOf(headset).addConnectedDevice(device)
            if ("a2dp" in profiles) shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
            if ("headset" in profiles) shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
            if ("a2dp" in profiles) shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
        }
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
    }

    fun device(address: String): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
}

/** The phone's adapter: closing a profile proxy ends only that client's proxy, the profile stays served. */
@Implements(BluetoothAdapter::class)
class ShadowPhoneBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun closeProfileProxy(profile: Int, proxy: BluetoothProfile) {}
}
