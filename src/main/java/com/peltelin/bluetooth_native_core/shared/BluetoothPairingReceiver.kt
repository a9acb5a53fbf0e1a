/*
 * Handles Bluetooth pairing broadcasts so that whitelisted devices pair without user interaction.
 * onReceive checks each pairing request with shouldInterceptDevice and aborts the broadcast for
 * matching devices. It then calls handlePairingRequest, which posts an auto-pairing task to the
 * main looper after 100 ms. That task calls performAutoPairing up to three times, 500 ms apart.
 * The default PIN and the enable flag live in the companion object and are shared by every
 * instance, while the address and name-prefix whitelists belong to each receiver instance and must
 * be filled on the registered instance before requests arrive. Bond-state broadcasts are only
 * logged.
 */
package com.peltelin.bluetooth_native_core.shared

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.bluetooth_native_core.protocol.ClsUtils

/**
 * 蓝牙配对接收器
 * 
 * 功能包括：
 * 1. 自动处理BLE设备配对请求，避免弹窗
 * 2. 监听蓝牙配对状态变化
 * 3. 阻止配对请求广播传播
 * 4. 支持设置默认PIN码和自动配对开关
 */
class BluetoothPairingReceiver : BroadcastReceiver() {

    // 用于存储需要自动配对的设备名称前缀（白名单）
    private val targetNamePrefixes: MutableSet<String> = mutableSetOf()

    // 用于存储需要自动配对的设备地址（白名单）
    private val targetDeviceAddresses = mutableSetOf<String>()

    /**
     * Companion state is global to the process, so changing the PIN or the flag affects every
     * receiver instance at once.
     */
    companion object {
        private const val TAG = "BluetoothPairingReceiver"
        
        // 配对类型常量
        private const val PAIRING_VARIANT_PIN = 0
        private const val PAIRING_VARIANT_PASSKEY = 1
        private const val PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2
        private const val PAIRING_VARIANT_CONSENT = 3
        
        // 默认PIN码，可以从外部设置
        private var defaultPin: String = "0512"
        
        // 是否启用自动配对功能
        private var isAutoPairingEnabled: Boolean = true
        
        /**
         * 设置默认PIN码
         * @param pin PIN码字符串
         */
        fun setDefaultPin(pin: String) {
            defaultPin = pin
            Log.d(TAG, "设置默认PIN码")
        }

        /**
         * 获取默认PIN码
         */
        fun getDefaultPin(): String = defaultPin
        
        /**
         * 设置是否启用自动配对功能
         * @param enabled 是否启用
         */
        fun setAutoPairingEnabled(enabled: Boolean) {
            isAutoPairingEnabled = enabled
            Log.d(TAG, "自动配对功能: ${if (enabled) "启用" else "禁用"}")
        }

        /**
         * 是否启用了自动配对功能
         */
        fun isAutoPairingEnabled(): Boolean = isAutoPairingEnabled
    }

    /**
     * Pairing requests go through the whitelist filter twice, once here to decide on aborting and
     * again inside handlePairingRequest to decide on auto-pairing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                // 根据目标设备过滤决定是否中止广播，保证非目标设备走系统默认流程
                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Both the global flag and this instance's whitelist must pass; a null device
                // never matches.
                val interceptable = isAutoPairingEnabled && shouldInterceptDevice(device)
                if (interceptable) {
                    try {
                        // Aborting only stops lower-priority receivers of an ordered broadcast;
                        // any failure is caught and logged so pairing still proceeds.
                        abortBroadcast()
                        Log.d(TAG, "已阻止配对请求广播传播: ${device?.address}")
                    } catch (e: Exception) {
                        // 非有序广播或设备限制等原因导致无法终止广播，记录日志即可
                        Log.d(TAG, "拦截配对广播失败(非有序或设备限制): ${e.message}")
                    }
                } else {
                    Log.d(TAG, "未命中目标设备过滤，放行系统处理: ${device?.address}")
                }
                // 不管是否阻止广播，均尝试自动配对处理
                handlePairingRequest(context, intent)
            }
            // Bond-state changes are only logged and never feed back into the auto-pairing flow.
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                handleBondStateChanged(context, intent)
            }
        }
    }

    /**
     * 处理配对请求
     */
    private fun handlePairingRequest(context: Context, intent: Intent) {
        // The flag is checked again here because this method runs even when the broadcast was not
        // aborted.
        if (!isAutoPairingEnabled) {
            Log.d(TAG, "自动配对功能已禁用，跳过处理")
            return
        }

        try {
            val bluetoothDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // Non-whitelisted devices are left to the system flow; this also returns for a null
            // device, since shouldInterceptDevice rejects null.
            if (!shouldInterceptDevice(bluetoothDevice)) {
                Log.d(TAG, "目标过滤未命中，跳过自动配对: ${bluetoothDevice?.address}")
                return
            }
            Log.d(TAG, "收到配对请求: ${bluetoothDevice?.name ?: "未知设备"} (${bluetoothDevice?.address})")
            
            if (bluetoothDevice == null) {
                Log.d(TAG, "配对请求中未找到蓝牙设备")
                return
            }

            val deviceName = bluetoothDevice.name ?: "未知设备"
            Log.d(TAG, "收到配对请求: $deviceName (${bluetoothDevice.address})")

            val pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1)
            Log.d(TAG, "配对类型: $pairingVariant")

            // 延迟100ms执行自动配对
            Handler(Looper.getMainLooper()).postDelayed({
                // defaultPin is read when this delayed task runs, so a PIN set within the 100 ms
                // delay is used; the enable flag is not checked again from here on.
                performAutoPairingWithRetry(context, bluetoothDevice, defaultPin, pairingVariant)
            }, 100)

        } catch (e: Exception) {
            Log.d(TAG, "处理配对请求失败: ${e.message}", e)
        }
    }

    /**
     * 带重试机制的自动配对处理
     */
    private fun performAutoPairingWithRetry(context: Context, bluetoothDevice: BluetoothDevice, pin: String, pairingVariant: Int) {
        // retryCount is captured by the local function, so every delayed call shares it. With
        // maxRetries 3 there are at most three attempts: the first two failures set the count to 1
        // and 2 and schedule retries, and the third sets it to 3 and stops.
        var retryCount = 0
        val maxRetries = 3

        fun attemptPairing() {
            try {
                val success = performAutoPairing(context, bluetoothDevice, pin, pairingVariant)
                if (!success) {
                    retryCount++
                    if (retryCount < maxRetries) {
                        Log.d(TAG, "自动配对失败，第${retryCount}次重试: ${bluetoothDevice.address}")
                        Handler(Looper.getMainLooper()).postDelayed({
                            attemptPairing()
                        }, 500) // 500ms后重试
                    } else {
                        Log.d(TAG, "自动配对最终失败，已重试${maxRetries}次: ${bluetoothDevice.address}")
                    }
                } else {
                    Log.d(TAG, "自动配对成功: ${bluetoothDevice.address}")
                }
            } catch (e: Exception) {
                // An exception ends the chain without a retry; only a false result schedules
                // another attempt.
                Log.d(TAG, "执行自动配对异常: ${e.message}", e)
            }
        }

        attemptPairing()
    }

    /**
     * 执行自动配对操作
     */
    private fun performAutoPairing(context: Context, bluetoothDevice: BluetoothDevice, pin: String, pairingVariant: Int): Boolean {
        try {
            // The runtime class is passed to ClsUtils together with the device instance for each
            // pairing call.
            val clsDevice: Class<out BluetoothDevice> = bluetoothDevice.javaClass
            Log.d(TAG, "开始自动配对: ${bluetoothDevice.address}, 配对类型: $pairingVariant")

            // The variant comes from EXTRA_PAIRING_VARIANT; a missing extra gives -1, which lands
            // in the else branch and is treated like a PIN request.
            when (pairingVariant) {
                PAIRING_VARIANT_PIN -> {
                    Log.d(TAG, "使用PIN码配对")
                    if (!ClsUtils.setPin(clsDevice, bluetoothDevice, pin)) {
                        Log.d(TAG, "设置PIN码失败")
                        return false
                    }
                    // A failed confirmation is only logged, so this branch still returns true once
                    // the PIN was set.
                    if (canUsePrivilegedPairing(context)) {
                        if (!ClsUtils.setPairingConfirmation(clsDevice, bluetoothDevice, true)) Log.d(TAG, "确认配对失败")
                    } else {
                        Log.d(TAG, "无特权权限，跳过程序化配对确认")
                    }
                }
                PAIRING_VARIANT_PASSKEY -> {
                    Log.d(TAG, "使用密钥配对")
                    try {
                        // The PIN is parsed as a decimal integer, so leading zeros are dropped,
                        // e.g. "0042" becomes 42; a non-numeric PIN returns false, and each retry
                        // fails the same way.
                        val passkey = pin.toInt()
                        if (!ClsUtils.setPasskey(clsDevice, bluetoothDevice, passkey)) {
                            Log.d(TAG, "设置密钥失败")
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        Log.d(TAG, "PIN码格式错误，无法转换为数字")
                        return false
                    }
                }
                // Without the privileged permission nothing is sent, yet the method still returns
                // true, so no retry happens and the request is left to the system.
                PAIRING_VARIANT_PASSKEY_CONFIRMATION, PAIRING_VARIANT_CONSENT -> {
                    Log.d(TAG, "使用确认配对")
                    if (canUsePrivilegedPairing(context)) {
                        if (!ClsUtils.setPairingConfirmation(clsDevice, bluetoothDevice, true)) Log.d(TAG, "确认配对失败")
                    } else {
                        Log.d(TAG, "无特权权限，跳过程序化配对确认")
                    }
                }
                else -> {
                    Log.d(TAG, "未知配对类型: $pairingVariant，尝试默认PIN码配对")
                    if (!ClsUtils.setPin(clsDevice, bluetoothDevice, pin)) {
                        Log.d(TAG, "设置PIN码失败")
                        return false
                    }
                }
            }

            Log.d(TAG, "配对处理完成: ${bluetoothDevice.address}")
            // true means the calls were issued, not that bonding succeeded; the outcome arrives
            // later through handleBondStateChanged.
            return true

        } catch (e: Exception) {
            Log.d(TAG, "执行自动配对失败: ${e.message}", e)
            return false
        }
    }

    private fun canUsePrivilegedPairing(context: Context): Boolean {
        return try {
            // Checks whether this app's own process and uid hold the permission; any exception
            // counts as not granted.
            val perm = "android.permission.BLUETOOTH_PRIVILEGED"
            context.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) { false }
    }

    /**
     * 处理配对状态变化
     */
    private fun handleBondStateChanged(context: Context, intent: Intent) {
        try {
            val bluetoothDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
            val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
            
            if (bluetoothDevice == null) return

            // name may be null and then appears as "null" in the log text.
            val deviceInfo = "${bluetoothDevice.name} (${bluetoothDevice.address})"

            when (bondState) {
                BluetoothDevice.BOND_BONDING -> {
                    Log.d(TAG, "正在配对: $deviceInfo")
                }
                BluetoothDevice.BOND_BONDED -> {
                    Log.d(TAG, "配对成功: $deviceInfo")
                }
                BluetoothDevice.BOND_NONE -> {
                    // BOND_NONE right after BOND_BONDING is logged as a failed attempt; from any
                    // other state, including a missing previous-state extra of -1, it is logged as
                    // a removed bond.
                    if (previousBondState == BluetoothDevice.BOND_BONDING) {
                        Log.d(TAG, "配对失败: $deviceInfo")
                    } else {
                        Log.d(TAG, "配对已移除: $deviceInfo")
                    }
                }
            }

        } catch (e: Exception) {
            Log.d(TAG, "处理配对状态变化失败: ${e.message}", e)
        }
    }

    /**
     * 设置白名单地址集合
     * @param addresses 需要拦截/自动配对的设备地址（大小写不敏感）
     */
    fun setTargetDeviceAddresses(addresses: List<String>) {
        targetDeviceAddresses.clear()
        // Addresses are stored upper-case so they match shouldInterceptDevice, which upper-cases
        // the device address; the set drops duplicates.
        targetDeviceAddresses.addAll(addresses.map { it.uppercase() })
        Log.d(TAG, "设置目标设备地址白名单: ${targetDeviceAddresses}")
    }

    /**
     * 添加单个目标设备地址
     * @param address 设备地址（大小写不敏感）
     */
    fun addTargetDeviceAddress(address: String) {
        // Adds to the existing set instead of replacing it; the log shows the address as passed
        // in.
        targetDeviceAddresses.add(address.uppercase())
        Log.d(TAG, "添加目标设备地址: $address")
    }

    /**
     * 清空目标设备地址白名单
     */
    fun clearTargetDeviceAddresses() {
        targetDeviceAddresses.clear()
        Log.d(TAG, "已清空目标设备地址白名单")
    }

    /**
     * 设置设备名称前缀白名单
     * @param prefixes 需要匹配的名称前缀
     */
    fun setTargetNamePrefixes(prefixes: List<String>) {
        targetNamePrefixes.clear()
        // Prefixes are kept as given and matched case-sensitively.
        targetNamePrefixes.addAll(prefixes)
        Log.d(TAG, "设置目标设备名称前缀白名单: ${targetNamePrefixes}")
    }

    /**
     * 判断是否应拦截/自动配对该设备（地址或名称前缀命中其一即可）
     */
    fun shouldInterceptDevice(device: BluetoothDevice?): Boolean {
        // With both whitelists empty every device returns false, so nothing is intercepted or
        // auto-paired.
        if (device == null) return false
        // A null address becomes empty and can then match only through a name prefix.
        val address = device.address?.uppercase() ?: ""
        val name = device.name ?: ""
        Log.d(TAG, "检查设备是否拦截: address=$address, name=$name")


        // 优先使用地址白名单（如果有的话）
        if (address.isNotEmpty() && targetDeviceAddresses.contains(address)) return true

        // 使用补充的名称前缀白名单
        if (name.isNotEmpty()) {
            for (prefix in targetNamePrefixes) {
                // Any prefix match wins. Name "ABC-01" matches prefix "ABC" but not "abc", and an
                // empty-string prefix matches every device with a non-empty name.
                if (name.startsWith(prefix)) return true
            }
        }

        return false
    }
}
