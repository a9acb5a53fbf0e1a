/*
 * Polls for one target device with classic Bluetooth discovery, on the main looper.
 * registerBackgroundScan stores the target MAC, registers an ACTION_FOUND receiver once and starts
 * a self-rescheduling round every 15 s. A round is skipped when the adapter is off or SppService
 * reports state 2. The receiver only logs when the target appears. unregisterBackgroundScan clears
 * isRunning, cancels discovery and unregisters the receiver.
 */
package com.peltelin.bluetooth_spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log

class SppScanManager(private val context: Context) {

    private val TAG = "SppScanManager"

    /**
     * Rounds run on the main thread and share isRunning with the public methods.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isRunning = false
    private var targetMac: String? = null
    private var isReceiverRegistered = false

    /**
     * Resolved lazily and null when there is no BluetoothManager; then every adapter call
     * short-circuits and shouldScan returns false.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    private val scanRunnable = object : Runnable {
        override fun run() {
            // A round that was already queued when scanning stopped ends the loop here instead of
            // rescheduling.
            if (!isRunning) return

            if (shouldScan()) {
                startSingleScan()
            } else {
                Log.d(TAG, "跳过扫描: 蓝牙关闭或已连接")
            }

            // Rescheduled even after a skip, so polling continues until stopped; for example,
            // rounds run at 0, 15 and 30 s.
            handler.postDelayed(this, 15000L)
        }
    }

    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothDevice.ACTION_FOUND == intent.action) {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Short.MIN_VALUE stands for an RSSI missing from the intent.
                val rssi = intent.getShortExtra(
                    BluetoothDevice.EXTRA_RSSI,
                    Short.MIN_VALUE
                )

                device?.let {
                    targetMac?.let { target ->
                        if (!target.isNullOrEmpty() && it.address == target) {
                            Log.d(
                                TAG,
                                "SPP后台扫描发现目标设备: ${it.name} [${it.address}] RSSI: $rssi"
                            )
                        }
                    }
                }
            }
        }
    }

    fun registerBackgroundScan(macAddress: String?) {
        // A null or empty MAC returns early and leaves any running scan and target unchanged.
        if (macAddress.isNullOrEmpty()) return

        Log.d(TAG, "开启SPP后台扫描, 目标: $macAddress")
        this.targetMac = macAddress
        this.isRunning = true

        // The flag stops a repeat call from registering the receiver twice; the new call only
        // replaces the target.
        if (!isReceiverRegistered) {
            try {
                val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
                context.registerReceiver(scanReceiver, filter)
                isReceiverRegistered = true
            } catch (e: Exception) {
                Log.d(TAG, "注册广播失败: ${e.message}")
            }
        }

        // Removing first keeps a single pending round chain, so repeat calls do not speed up
        // polling; the first round runs right away.
        handler.removeCallbacks(scanRunnable)
        handler.post(scanRunnable)
    }

    fun unregisterBackgroundScan() {
        Log.d(TAG, "停止SPP后台扫描")

        isRunning = false
        handler.removeCallbacks(scanRunnable)

        if (bluetoothAdapter?.isDiscovering == true) {
            try {
                bluetoothAdapter?.cancelDiscovery()
            } catch (_: Exception) {
            }
        }

        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(scanReceiver)
            } catch (_: Exception) {
            }
            // The flag is cleared even if unregisterReceiver threw.
            isReceiverRegistered = false
        }
    }

    private fun shouldScan(): Boolean {
        if (bluetoothAdapter?.isEnabled != true) return false

        // 2 = connected
        return SppService.isConnected() != 2
    }

    private fun startSingleScan() {
        try {
            // Any discovery in progress is cancelled first so that each round starts a fresh
            // discovery; failures are only logged.
            if (bluetoothAdapter?.isDiscovering == true) {
                bluetoothAdapter?.cancelDiscovery()
            }
            bluetoothAdapter?.startDiscovery()
            Log.d(TAG, "发起单次经典蓝牙扫描...")
        } catch (e: Exception) {
            Log.d(TAG, "扫描启动失败: ${e.message}")
        }
    }
}
