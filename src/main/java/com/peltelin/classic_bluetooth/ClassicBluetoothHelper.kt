/*
 * Connects to classic Bluetooth devices, lists the devices connected on a profile, and reports
 * adapter and link events through callbacks. Connecting by MAC checks the preconditions first. If
 * the device is not bonded, it starts bonding and lets a bond-state receiver continue. Once
 * bonded, it asks the A2DP proxy to connect through reflection and polls on the main thread; only
 * if that times out does it try HEADSET. Starting monitoring registers one receiver, fills the
 * shared a2dpProxy and headsetProxy fields asynchronously and reports the current adapter state.
 * Device listing reads those cached proxies when they are present and otherwise opens a temporary
 * proxy with a timeout. dispose stops monitoring and closes the cached proxies.
 */
package com.peltelin.classic_bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.peltelin.bluetooth_native_core.shared.ClassicAclDiag

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 经典蓝牙设备连接助手（Android实现）
 * 处理蓝牙设备的连接和查询功能
 */
class ClassicBluetoothHelper(private val context: Context) {
    private val TAG = "ClassicBluetoothHelper"
    /**
     * Set by startBluetoothStateMonitoring and cleared by stopBluetoothStateMonitoring. The
     * receiver reads it at each event, so clearing it silences callbacks even before the receiver
     * is unregistered.
     */
    private var stateCallback: BluetoothStateCallback? = null
    /**
     * Non-null exactly while a receiver registered by startBluetoothStateMonitoring is held. This
     * prevents a second registration on repeated start calls.
     */
    private var bluetoothReceiver: BroadcastReceiver? = null
    /**
     * Filled asynchronously by ensureProfileProxiesCached, and set back to null on service
     * disconnect or by dispose. While non-null, it lets getConnectedBluetoothDevices answer A2DP
     * queries without opening a new proxy. The ACL-disconnect handler also uses it to check
     * profile membership.
     */
    private var a2dpProxy: BluetoothProfile? = null
    /**
     * Same lifecycle as a2dpProxy, for the HEADSET profile.
     */
    private var headsetProxy: BluetoothProfile? = null

    /**
     * The monitoring receiver maps the four adapter broadcast states one to one. UNKNOWN is
     * produced only by reportCurrentBluetoothState when the adapter reports any other value.
     */
    enum class BluetoothState {
        UNKNOWN,
        OFF,
        ON,
        TURNING_ON,
        TURNING_OFF,
    }

    /**
     * onDeviceConnected receives a map with "name" and "address" keys. onDeviceDisconnected
     * receives whatever map ClassicAclDiag.dumpAclDisconnect builds.
     */
    interface BluetoothStateCallback {
        fun onBluetoothStateChanged(state: BluetoothState)
        fun onDeviceConnected(device: Map<String, String>)
        fun onDeviceDisconnected(device: Map<String, String>)
    }

    /**
     * Delegates to the generic query. The result may come synchronously from the cached proxy or
     * later from a temporary one.
     */
    fun getConnectedA2dpDevices(callback: BluetoothDevicesCallback) {
        // A2DP 通常用于音频输出（比如耳机/音响）
        getConnectedBluetoothDevices(BluetoothProfile.A2DP, callback)
    }

    fun getConnectedHeadsetDevices(callback: BluetoothDevicesCallback) {
        // HFP/HEADSET 通常用于麦克风输入（比如对讲类耳机）
        getConnectedBluetoothDevices(BluetoothProfile.HEADSET, callback)
    }

    /**
     * 通过MAC地址连接蓝牙设备
     * @param macAddress 设备MAC地址
     * @param callback 连接结果回调
     */
    fun connectDeviceByMac(
        macAddress: String,
        callback: BluetoothConnectCallback,
    ) {
        // The checks run in a fixed order: adapter, enabled state, permission, then address. The
        // first failing check reports one onError and returns, so later checks never run.
        ClassicAclDiag.mark("classic.connectByMac", macAddress)
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            callback.onError("NO_ADAPTER", "没有找到蓝牙适配器")
            return
        }

        // 检查蓝牙是否开启
        if (!isBluetoothEnabled()) {
            callback.onError("BLUETOOTH_OFF", "蓝牙未开启")
            return
        }

        // 检查蓝牙连接权限
        if (!hasBluetoothConnectPermission()) {
            callback.onError("PERMISSION_DENIED", "缺少蓝牙连接权限")
            return
        }

        // 验证MAC地址格式
        val device =
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
                // "AA:BB". That case becomes INVALID_MAC.
                bluetoothAdapter.getRemoteDevice(macAddress)
            } catch (e: IllegalArgumentException) {
                callback.onError("INVALID_MAC", "无效的MAC地址")
                return
            }

        // 1) 确保配对/绑定（避免连接时弹窗或连接失败）
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            // Flips once, so at most one of connectProfiles or BOND_FAILED runs, even if several
            // terminal bond broadcasts arrive.
            val bonded = AtomicBoolean(false)
            val bondReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(
                        ctx: Context?,
                        intent: Intent?,
                    ) {
                        // The receiver is registered only for this action, but the check also
                        // guards against a null intent.
                        if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                        val newState =
                            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                        // API 33 and later use the typed getParcelableExtra overload; older
                        // versions use the deprecated untyped one.
                        val changed =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            }
                        // Ignores bond changes of other devices. A missing device extra gives
                        // null, which also fails the comparison.
                        if (changed?.address != device.address) return
                        // BOND_BONDING and any other intermediate value fall to the empty branch
                        // and keep the receiver waiting.
                        when (newState) {
                            BluetoothDevice.BOND_BONDED -> {
                                try {
                                    // The receiver unregisters itself through the delivering
                                    // context before continuing. An exception, for example on a
                                    // second removal, is swallowed.
                                    ctx?.unregisterReceiver(this)
                                } catch (_: Exception) {
                                }
                                if (bonded.compareAndSet(false, true)) {
                                    // Runs on the thread that delivers the broadcast. The profile
                                    // connection then proceeds exactly as for an already bonded
                                    // device.
                                    connectProfiles(bluetoothAdapter, device, callback)
                                }
                            }
                            BluetoothDevice.BOND_NONE -> {
                                try {
                                    ctx?.unregisterReceiver(this)
                                } catch (_: Exception) {
                                }
                                if (bonded.compareAndSet(false, true)) {
                                    // BOND_NONE after this receiver was registered is treated as a
                                    // failed or cancelled pairing.
                                    callback.onError("BOND_FAILED", "设备未配对或配对失败")
                                }
                            }
                            else -> {}
                        }
                    }
                }

            // Registered before createBond so that the first bond-state change cannot be missed. A
            // registration exception is swallowed.
            try {
                context.registerReceiver(
                    bondReceiver,
                    IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                )
            } catch (_: Exception) {
            }

            // createBond returns false when bonding cannot start; an exception is treated the same
            // way.
            val started =
                try {
                    device.createBond()
                } catch (_: Exception) {
                    false
                }
            // When bonding never started, no broadcast will follow. The receiver is removed here
            // and the error is reported directly.
            if (!started) {
                try {
                    context.unregisterReceiver(bondReceiver)
                } catch (_: Exception) {
                }
                callback.onError("BOND_START_FAILED", "无法启动设备配对")
            }
            // connectDeviceByMac returns at once in the unbonded case. The rest of the flow,
            // success or BOND_FAILED, happens later inside bondReceiver.
            return
        }

        // 2) 已绑定：尽量保证各 profile 已连接（A2DP/HEADSET）
        connectProfiles(bluetoothAdapter, device, callback)
    }

    /**
     * 确保目标设备已绑定（配对）。
     *
     * 重要：该方法会阻塞等待用户完成系统配对弹窗，因此必须在后台线程调用。
     * 超时设置为 15 秒，避免长时间卡死。
     */
    private fun ensureBond(device: BluetoothDevice): Boolean {
        // Blocks the caller until bonding ends, 15 seconds pass, or createBond fails. It returns
        // true at once when the device is already bonded, and false without permission.
        if (!hasBluetoothConnectPermission()) return false
        if (device.bondState == BluetoothDevice.BOND_BONDED) return true

        // Count 1: released by the first terminal bond event for this device.
        val latch = CountDownLatch(1)
        // Written on the broadcast thread and read after await. The latch countDown/await pair
        // makes the write visible to the waiting thread.
        var result = false

        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    ctx: Context?,
                    intent: Intent?,
                ) {
                    if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                    val state =
                        intent.getIntExtra(
                            BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.ERROR,
                        )
                    // The previous state separates a real failure (BONDING to NONE) from a NONE
                    // broadcast that did not follow a bonding attempt.
                    val prev =
                        intent.getIntExtra(
                            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                            BluetoothDevice.ERROR,
                        )
                    val changed =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                    if (changed?.address != device.address) return
                    // BOND_BONDED ends the wait with success whatever the previous state was.
                    if (state == BluetoothDevice.BOND_BONDED) {
                        result = true
                        latch.countDown()
                    } else if (prev == BluetoothDevice.BOND_BONDING &&
                        state == BluetoothDevice.BOND_NONE
                    ) {
                        result = false
                        latch.countDown()
                    }
                }
            }

        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        try {
            context.registerReceiver(receiver, filter)
        } catch (_: Exception) {
        }

        try {
            val started =
                try {
                    device.createBond()
                } catch (_: Exception) {
                    false
                }
            if (!started) {
                try {
                    context.unregisterReceiver(receiver)
                } catch (_: Exception) {
                }
                return false
            }
            // 最长等待 15 秒，避免长时间卡死
            try {
                // On timeout, await returns false and that value is ignored. An interrupt is
                // swallowed as well, so the code falls through to the recheck below.
                latch.await(15, TimeUnit.SECONDS)
            } catch (_: Exception) {
            }
            // Reading bondState again covers a bond that finished after the timeout or whose
            // broadcast was not received. For example, result false with bondState BONDED still
            // returns true.
            return result || device.bondState == BluetoothDevice.BOND_BONDED
        } finally {
            try {
                // Always unregisters. On the not-started path the receiver was already removed,
                // and the exception from the second removal is swallowed.
                context.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 依次尝试 A2DP/HEADSET profile 连接。
     * 说明：某些设备只支持其中一个 profile，因此两个都会尝试。
     */
    private fun connectProfiles(
        bluetoothAdapter: BluetoothAdapter,
        device: BluetoothDevice,
        callback: BluetoothConnectCallback,
    ) {
        // Used only on the A2DP success path: it sets A2DP active and reports name and address,
        // with "未知设备" when the name is null.
        fun success() {
            // A2DP 连接成功后，显式设为“当前音频设备”
            ensureActiveA2dp(bluetoothAdapter, device)
            callback.onSuccess(
                mapOf(
                    "name" to (device.name ?: "未知设备"),
                    "address" to device.address,
                ),
            )
        }

        // A2DP is tried first and HEADSET only after A2DP times out. Each attempt first checks 600
        // ms after its proxy connects, then every 500 ms until 5000 ms have passed. One failed
        // attempt therefore ends at about 5100 ms, and both together at about 10.2 s before
        // CONNECT_FAILED.
        tryConnectProfile(
            bluetoothAdapter,
            device,
            BluetoothProfile.A2DP,
            object : InternalConnectCallback {
                override fun onProfileConnectedSuccess() = success()

                override fun onProfileConnectedFailed() {
                    tryConnectProfile(
                        bluetoothAdapter,
                        device,
                        BluetoothProfile.HEADSET,
                        object : InternalConnectCallback {
                            override fun onProfileConnectedSuccess() {
                                // Asks the A2DP proxy to make this device active even though
                                // HEADSET connected. The returned Boolean is not checked, so
                                // onSuccess follows either way.
                                setActiveDevice(BluetoothProfile.A2DP, device)
                                callback.onSuccess(
                                    mapOf(
                                        "name" to (device.name ?: "未知设备"),
                                        "address" to device.address,
                                    ),
                                )
                            }

                            override fun onProfileConnectedFailed() {
                                // Reached only after both the A2DP and the HEADSET polling timed
                                // out.
                                callback.onError("CONNECT_FAILED", "连接设备失败")
                            }
                        },
                    )
                }
            },
        )
    }

    /**
     * 确保系统将该设备设为 A2DP 的“活跃设备”（当前音频输出）。
     *
     * 说明：这里采用反射调用 A2DP 代理上的隐藏方法 `setActiveDevice(device)`，属于尽力而为的实现。
     */
    private fun ensureActiveA2dp(
        bluetoothAdapter: BluetoothAdapter,
        device: BluetoothDevice,
    ) {
        // 如果当前已经是活跃设备则跳过，避免不必要调用。
        try {
            // Opens a temporary A2DP proxy just to read the active device. setActiveDevice opens a
            // second proxy of its own. Every exception is swallowed, so the caller's success
            // report never depends on this step.
            bluetoothAdapter.getProfileProxy(
                context,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(
                        profile: Int,
                        proxy: BluetoothProfile,
                    ) {
                        // getProfileProxy was asked only for A2DP; the check keeps the handler
                        // from acting on another profile id.
                        if (profile != BluetoothProfile.A2DP) return
                        try {
                            val active = getActiveDevice(proxy, BluetoothProfile.A2DP)
                            // A null active device also counts as a mismatch. For example, when
                            // reflection and the fallback both yield null, setActiveDevice is
                            // still attempted.
                            if (active?.address != device.address) {
                                setActiveDevice(BluetoothProfile.A2DP, device)
                            }
                        } catch (_: Exception) {
                        } finally {
                            try {
                                // The temporary proxy is closed in finally, whether or not the
                                // active device was changed.
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy)
                            } catch (_: Exception) {
                            }
                        }
                    }

                    override fun onServiceDisconnected(profile: Int) {}
                },
                BluetoothProfile.A2DP,
            )
        } catch (_: Exception) {
        }
    }

    /**
     * 通过 A2DP/HFP proxy 调用隐藏方法 setActiveDevice。
     */
    private fun setActiveDevice(
        profile: Int,
        device: BluetoothDevice,
    ): Boolean {
        // Returns true only when the hidden setActiveDevice(BluetoothDevice) on the proxy returns
        // Boolean true and the result arrives within the wait window. All other outcomes,
        // including a missing adapter, give false.
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            // Released in the listener's finally block, so a reflective failure still frees the
            // waiting thread.
            val latch = CountDownLatch(1)
            // Set inside the listener. Its value is read only after the optional latch wait.
            var ok = false
            adapter.getProfileProxy(
                context,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(
                        p: Int,
                        proxy: BluetoothProfile,
                    ) {
                        // Only the requested profile's proxy is used; callbacks for another
                        // profile id leave the latch untouched.
                        if (p != profile) return
                        try {
                            // getDeclaredMethod finds only methods declared on the proxy's runtime
                            // class. Any lookup or invocation failure is logged and gives false.
                            val method =
                                proxy.javaClass.getDeclaredMethod(
                                    "setActiveDevice",
                                    BluetoothDevice::class.java,
                                )
                            method.isAccessible = true
                            val r = method.invoke(proxy, device)
                            // A null or non-Boolean return value compares unequal to true and
                            // gives false.
                            ok = (r == true)
                        } catch (e: Exception) {
                            Log.d(TAG, "设为活跃设备失败: ${e.message}")
                            ok = false
                        } finally {
                            try {
                                adapter.closeProfileProxy(profile, proxy)
                            } catch (_: Exception) {
                            }
                            // Counted down after the proxy is closed, whatever the outcome.
                            latch.countDown()
                        }
                    }

                    override fun onServiceDisconnected(p: Int) {}
                },
                profile,
            )
            // 稍等一下，避免阻塞过久
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // The wait happens only off the main thread and lasts at most 1.5 s. On the main
                // thread the method returns immediately, usually with ok still false. A result
                // that arrives after the wait is not returned.
                latch.await(1500, TimeUnit.MILLISECONDS)
            }
            ok
        } catch (e: Exception) {
            Log.d(TAG, "设为活跃设备过程异常: ${e.message}")
            false
        }
    }

    // 检查蓝牙连接权限
    private fun hasBluetoothConnectPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, BLUETOOTH_CONNECT must be granted at runtime. Every entry point that
            // touches devices checks it before acting.
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 31 no runtime connect permission is checked, so this always reports true.
            true
        }

    /**
     * 检查蓝牙是否已开启
     * @return 蓝牙是否开启
     */
    fun isBluetoothEnabled(): Boolean =
        try {
            // A missing adapter or any exception reads as disabled.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                false
            } else {
                bluetoothAdapter.isEnabled
            }
        } catch (e: Exception) {
            false
        }

    /**
     * 获取各种类型已连接的蓝牙设备
     * @param profile 蓝牙配置文件类型：
     * - BluetoothProfile.HEADSET (1) - 音频设备（如耳机）
     * - BluetoothProfile.HEALTH (3) - 健康设备
     * - BluetoothProfile.HID_HOST (4) - 人机接口设备（如键盘、鼠标）
     * - BluetoothProfile.PAN (5) - 个人区域网络
     * - BluetoothProfile.A2DP (2) - 高质量音频
     * @param callback 操作结果回调
     */
    fun getConnectedBluetoothDevices(
        profile: Int,
        callback: BluetoothDevicesCallback,
    ) {
        // Errors go to the callback and the method returns. The callback fires exactly once per
        // call whether it succeeds, fails or times out.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            callback.onError("NO_ADAPTER", "没有找到蓝牙适配器")
            return
        }

        if (!hasBluetoothConnectPermission()) {
            callback.onError("PERMISSION_DENIED", "缺少蓝牙连接权限")
            return
        }

        try {
            // HEADSET and A2DP queries use the cached proxy when it exists. Other profiles, or an
            // uncached proxy, fall through to opening a temporary proxy.
            when (profile) {
                BluetoothProfile.HEADSET -> {
                    // 检查 HEADSET 代理是否已获取
                    val proxy = headsetProxy
                    if (proxy != null) {
                        // On this path the callback runs synchronously on the caller's thread,
                        // before getConnectedBluetoothDevices returns.
                        processDeviceList(proxy, profile, callback)
                        return
                    }
                }
                BluetoothProfile.A2DP -> {
                    // 检查 A2DP 代理是否已获取
                    val proxy = a2dpProxy
                    if (proxy != null) {
                        processDeviceList(proxy, profile, callback)
                        return
                    }
                }
            }

            // 如果代理未获取，使用传统方式获取
            val handler = Handler(Looper.getMainLooper())
            // Whichever of the timeout and the proxy listener claims this flag first is the only
            // one that calls back.
            val responded = AtomicBoolean(false)
            val timeoutRunnable =
                Runnable {
                    if (responded.compareAndSet(false, true)) {
                        callback.onError("TIMEOUT", "获取蓝牙设备超时")
                    }
                }
            // After 3000 ms without a matching proxy, TIMEOUT is reported on the main thread.
            handler.postDelayed(timeoutRunnable, 3000)

            bluetoothAdapter.getProfileProxy(
                context,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(
                        profileId: Int,
                        proxy: BluetoothProfile,
                    ) {
                        // Other profile ids neither cancel the timeout nor produce a result.
                        if (profileId != profile) return
                        handler.removeCallbacks(timeoutRunnable)
                        try {
                            // If the timeout already fired, the list is dropped. The finally block
                            // still closes the proxy.
                            if (responded.compareAndSet(false, true)) {
                                processDeviceList(proxy, profile, callback)
                            }
                        } finally {
                            try {
                                // Temporary proxies are always closed; the cached proxies in the
                                // fields are never closed here.
                                bluetoothAdapter.closeProfileProxy(profile, proxy)
                            } catch (_: Exception) {
                            }
                        }
                    }

                    override fun onServiceDisconnected(profileId: Int) {}
                },
                profile,
            )
        } catch (e: Exception) {
            // Covers the synchronous part, including processDeviceList on the cached path.
            // Exceptions thrown later inside the listener are not caught here.
            callback.onError("BLUETOOTH_ERROR", "获取蓝牙设备失败")
        }
    }

    // 处理设备列表并返回结果
    internal fun processDeviceList(
        proxy: BluetoothProfile,
        profile: Int,
        callback: BluetoothDevicesCallback,
    ) {
        // Builds one map per device with "name", "address" and "isActive". For example, with two
        // connected devices where the second is active, the result is [{.., isActive=false}, {..,
        // isActive=true}].
        val connectedDevices = proxy.connectedDevices
        // Looked up once for the whole list, by reflection or by the first-connected-device
        // fallback.
        val activeDevice = getActiveDevice(proxy, profile)
        // Each device is also checked with getConnectionState. For profiles other than HEADSET and
        // A2DP that check always passes, so the proxy's list is kept unchanged.
        val result =
            connectedDevices
                .filter { device ->
                    // 更准确地判断profile连接状态
                    isProfileDeviceConnected(proxy, profile, device)
                }.map { device ->
                    val isActive = activeDevice?.address == device.address
                    // isActive is stored as "true" or "false" because the map values are Strings.
                    mapOf(
                        "name" to (device.name ?: "未知设备"),
                        "address" to device.address,
                        "isActive" to isActive.toString(),
                    )
                }
        callback.onSuccess(result)
    }

    private fun tryConnectProfile(
        bluetoothAdapter: BluetoothAdapter,
        device: BluetoothDevice,
        profile: Int,
        callback: InternalConnectCallback,
    ) {
        // All polling runs on the main looper, so success and failure callbacks from this method
        // arrive on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())

        // Checks the connection state once and then does exactly one of three things: reports
        // success, schedules itself again in 500 ms, or reports failure once the timeout has
        // passed since startTime.
        fun checkProfileConnected(
            profileType: Int,
            profileProxy: BluetoothProfile,
            device: BluetoothDevice,
            adapter: BluetoothAdapter,
            callback: InternalConnectCallback,
            startTime: Long,
            timeout: Long,
            handler: Handler,
        ) {
            // A proxy of the wrong class gives null from the safe cast; null never equals
            // STATE_CONNECTED, so it counts as not connected.
            val connected =
                try {
                    when (profileType) {
                        BluetoothProfile.HEADSET ->
                            (profileProxy as? android.bluetooth.BluetoothHeadset)?.getConnectionState(device) ==
                                BluetoothProfile.STATE_CONNECTED
                        BluetoothProfile.A2DP ->
                            (profileProxy as? android.bluetooth.BluetoothA2dp)?.getConnectionState(device) ==
                                BluetoothProfile.STATE_CONNECTED
                        else -> false
                    }
                } catch (e: Exception) {
                    false
                }

            // The proxy stays open across all polls and is closed only on the final success or
            // failure.
            if (connected) {
                try {
                    adapter.closeProfileProxy(profileType, profileProxy)
                } catch (_: Exception) {
                }
                callback.onProfileConnectedSuccess()
            } else if (System.currentTimeMillis() - startTime < timeout) {
                // 没连上，继续轮询
                handler.postDelayed({
                    // The original startTime is passed on, so the 5000 ms limit covers all polls
                    // together, not each one separately.
                    checkProfileConnected(
                        profileType,
                        profileProxy,
                        device,
                        adapter,
                        callback,
                        startTime,
                        timeout,
                        handler,
                    )
                }, 500)
            } else {
                try {
                    adapter.closeProfileProxy(profileType, profileProxy)
                } catch (_: Exception) {
                }
                // Failure is reported once, after the proxy is closed.
                callback.onProfileConnectedFailed()
            }
        }

        bluetoothAdapter.getProfileProxy(
            context,
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(
                    profileId: Int,
                    proxy: BluetoothProfile,
                ) {
                    // Other profile ids are ignored, so neither polling nor callbacks start for
                    // them.
                    if (profileId != profile) return
                    try {
                        // Invokes the proxy's declared connect(BluetoothDevice) through
                        // reflection. A failure is only logged and polling continues, so a device
                        // that is already connected still ends in success.
                        val connectMethod =
                            proxy.javaClass.getDeclaredMethod(
                                "connect",
                                BluetoothDevice::class.java,
                            )
                        connectMethod.isAccessible = true
                        // The return value of connect is not used; success is decided solely by
                        // polling.
                        connectMethod.invoke(proxy, device)
                    } catch (e: Exception) {
                        Log.d(TAG, "调用connect方法失败: ${e.message}")
                    }

                    // 轮询检测连接成功，最多等5秒
                    val timeout = 5000L
                    // The timeout is counted from the moment the proxy connected.
                    val startTime = System.currentTimeMillis()
                    // The first check waits 600 ms after connect is invoked.
                    mainHandler.postDelayed({
                        checkProfileConnected(
                            profile,
                            proxy,
                            device,
                            bluetoothAdapter,
                            callback,
                            startTime,
                            timeout,
                            mainHandler,
                        )
                    }, 600)
                }

                override fun onServiceDisconnected(profileId: Int) {}
            },
            profile,
        )
    }

    // 改进的活动设备检测，支持不同版本
    private fun getActiveDevice(
        proxy: BluetoothProfile,
        profile: Int,
    ): BluetoothDevice? {
        // Only HEADSET and A2DP have an active device here; any other profile returns null without
        // using reflection.
        if (profile != BluetoothProfile.HEADSET && profile != BluetoothProfile.A2DP) {
            return null
        }

        return try {
            // 使用反射获取活动设备（适用于某些厂商）
            val getActiveDeviceMethod = proxy.javaClass.getDeclaredMethod("getActiveDevice")
            getActiveDeviceMethod.isAccessible = true
            // A null or non-device return value gives null without trying the fallback, which runs
            // only when an exception is thrown.
            getActiveDeviceMethod.invoke(proxy) as? BluetoothDevice
        } catch (e: Exception) {
            Log.d(TAG, "无法获取活动设备: ${e.message}")
            getActiveDeviceFallback(proxy)
        }
    }

    // 判断设备是否已连接指定的profile（用官方API，无法判断时视为已连接）
    private fun isProfileDeviceConnected(
        profileProxy: BluetoothProfile,
        profile: Int,
        device: BluetoothDevice,
    ): Boolean {
        // For HEADSET and A2DP, the result is true only when a proxy of the matching class reports
        // STATE_CONNECTED. A proxy of the wrong class gives false.
        try {
            when (profile) {
                BluetoothProfile.HEADSET -> {
                    val headset = profileProxy as? android.bluetooth.BluetoothHeadset
                    return headset?.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
                }
                BluetoothProfile.A2DP -> {
                    val a2dp = profileProxy as? android.bluetooth.BluetoothA2dp
                    return a2dp?.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
                }
            }
        } catch (_: Exception) {
            // ignore
        }

        // 兜底：认为已连接
        return true
    }

    // 备用方法获取活动设备
    private fun getActiveDeviceFallback(proxy: BluetoothProfile): BluetoothDevice? =
        try {
            // Both branches give the first listed device, or null when the list is empty. With two
            // connected devices, the first one in the proxy's list is chosen.
            val connectedDevices = proxy.connectedDevices
            // 简单逻辑：如果只有一个设备，那么它就是活动设备
            if (connectedDevices.size == 1) connectedDevices.first() else connectedDevices.firstOrNull()
        } catch (e: Exception) {
            Log.d(TAG, "备用方法获取活动设备失败: ${e.message}")
            null
        }

    /**
     * 启动蓝牙状态监听
     * @param callback 蓝牙状态回调
     */
    fun startBluetoothStateMonitoring(callback: BluetoothStateCallback) {
        // The callback is replaced on every call. The receiver, the proxy caching and the initial
        // state report run only when no receiver is registered, so a repeated call does not report
        // the current state again.
        stateCallback = callback

        // 注册蓝牙状态和设备连接监听
        if (bluetoothReceiver == null) {
            bluetoothReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context?,
                        intent: Intent?,
                    ) {
                        // A null intent is ignored.
                        intent ?: return

                        when (intent.action) {
                            // 蓝牙状态变化
                            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                                // ERROR or any value outside the four listed states produces no
                                // callback.
                                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                                    BluetoothAdapter.STATE_OFF ->
                                        stateCallback?.onBluetoothStateChanged(
                                            BluetoothState.OFF,
                                        )
                                    BluetoothAdapter.STATE_ON ->
                                        stateCallback?.onBluetoothStateChanged(
                                            BluetoothState.ON,
                                        )
                                    BluetoothAdapter.STATE_TURNING_ON ->
                                        stateCallback?.onBluetoothStateChanged(
                                            BluetoothState.TURNING_ON,
                                        )
                                    BluetoothAdapter.STATE_TURNING_OFF ->
                                        stateCallback?.onBluetoothStateChanged(
                                            BluetoothState.TURNING_OFF,
                                        )
                                }
                            }

                            // 设备已连接
                            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                                // 设备物理连接成功
                                extractBluetoothDevice(intent)?.let { device ->
                                    ClassicAclDiag.mark(
                                        "classic.aclConnected",
                                        "${device.name ?: "?"} ${device.address}",
                                    )
                                    // Logged after the diagnostic mark and before the callback,
                                    // including the bond state at connect time.
                                    Log.i(
                                        TAG,
                                        "ACL_CONNECTED name=${device.name} mac=${device.address} bond=${device.bondState}",
                                    )
                                    // The connected map carries only "name" (with "未知设备" when
                                    // null) and "address".
                                    stateCallback?.onDeviceConnected(
                                        mapOf(
                                            "name" to (device.name ?: "未知设备"),
                                            "address" to device.address,
                                        ),
                                    )
                                }
                            }

                            // A2DP / HEADSET 连接状态变化（比 ACL_DISCONNECTED 具体）
                            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                                // Profile changes are only logged and marked; no callback is
                                // invoked for them.
                                logProfileStateChanged("HFP", intent)
                            }
                            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                                logProfileStateChanged("A2DP", intent)
                            }

                            // 设备已断开
                            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                                // 设备物理连接断开
                                extractBluetoothDevice(intent)?.let { device ->
                                    val reason = intent.getIntExtra(EXTRA_ACL_REASON, -1)
                                    // The reason is -1 when the extra is missing. Profile
                                    // membership comes from the cached proxies and is null when a
                                    // proxy is not cached or cannot be read.
                                    val map =
                                        ClassicAclDiag.dumpAclDisconnect(
                                            device.name,
                                            device.address,
                                            device.bondState,
                                            reason,
                                            isProfileConnected(device, a2dpProxy),
                                            isProfileConnected(device, headsetProxy),
                                        )
                                    // Passes the map built by ClassicAclDiag through unchanged.
                                    stateCallback?.onDeviceDisconnected(map)
                                }
                            }
                        }
                    }
                }

            // 注册广播接收器
            val filter =
                IntentFilter().apply {
                    // Adapter state changes.
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                    // ACL links made and lost; both directions are handled above.
                    addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                    addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    // Per-profile changes, used only for logging.
                    addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                }

            // Registered on the helper's context; stopBluetoothStateMonitoring unregisters it.
            context.registerReceiver(bluetoothReceiver, filter)

            // Proxies arrive asynchronously. Until they do, device queries use temporary proxies
            // and disconnect diagnostics report null membership.
            ensureProfileProxiesCached()

            // 立即报告当前状态
            reportCurrentBluetoothState()
        }
    }

    private fun ensureProfileProxiesCached() {
        // Does nothing without an adapter or connect permission; the proxies then remain uncached.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (!hasBluetoothConnectPermission()) return

        try {
            // Requested only when absent, so repeated calls do not replace a cached proxy.
            if (a2dpProxy == null) {
                adapter.getProfileProxy(
                    context,
                    object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(
                            profile: Int,
                            proxy: BluetoothProfile,
                        ) {
                            // The field is assigned from the listener. Readers see null until the
                            // proxy has connected.
                            if (profile == BluetoothProfile.A2DP) a2dpProxy = proxy
                        }

                        override fun onServiceDisconnected(profile: Int) {
                            // Cleared on service disconnect so that the dead proxy is not used for
                            // later queries.
                            if (profile == BluetoothProfile.A2DP) a2dpProxy = null
                        }
                    },
                    BluetoothProfile.A2DP,
                )
            }

            if (headsetProxy == null) {
                adapter.getProfileProxy(
                    context,
                    object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(
                            profile: Int,
                            proxy: BluetoothProfile,
                        ) {
                            if (profile == BluetoothProfile.HEADSET) headsetProxy = proxy
                        }

                        override fun onServiceDisconnected(profile: Int) {
                            if (profile == BluetoothProfile.HEADSET) headsetProxy = null
                        }
                    },
                    BluetoothProfile.HEADSET,
                )
            }
        } catch (e: Exception) {
            // Failures here are only logged; listing still works through temporary proxies.
            Log.d(TAG, "预热 profile proxy 失败: ${e.message}")
        }
    }

    private fun reportCurrentBluetoothState() {
        // With no adapter, nothing is reported.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val state =
            when (adapter.state) {
                BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
                BluetoothAdapter.STATE_ON -> BluetoothState.ON
                BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
                BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
                else -> BluetoothState.UNKNOWN
            }
        // Called synchronously inside startBluetoothStateMonitoring, so the new callback sees the
        // current state before any broadcast.
        stateCallback?.onBluetoothStateChanged(state)
    }

    /**
     * 停止蓝牙状态监听
     */
    fun stopBluetoothStateMonitoring() {
        // Unregisters and clears the receiver reference, so a later start registers again. The
        // cached proxies are kept; only dispose closes them.
        bluetoothReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
            bluetoothReceiver = null
        }
        // Cleared after unregistering, so broadcasts still in flight find no callback.
        stateCallback = null
    }

    /**
     * 停止监听并释放 profile 代理资源
     */
    fun dispose() {
        stopBluetoothStateMonitoring()
        // With no adapter this returns before any proxy is closed.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return

        // Each proxy is closed separately. A failure is logged and the field is still cleared.
        a2dpProxy?.let {
            try {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, it)
            } catch (e: Exception) {
                Log.d(TAG, "关闭A2DP代理失败", e)
            }
            a2dpProxy = null
        }

        headsetProxy?.let {
            try {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, it)
            } catch (e: Exception) {
                Log.d(TAG, "关闭HEADSET代理失败", e)
            }
            headsetProxy = null
        }
    }

    /**
     * Signals the result of one profile's connect-and-poll attempt; exactly one method is called
     * per attempt.
     */
    private interface InternalConnectCallback {
        fun onProfileConnectedSuccess()

        fun onProfileConnectedFailed()
    }

    /**
     * onSuccess receives "name" and "address". Error codes from connectDeviceByMac are NO_ADAPTER,
     * BLUETOOTH_OFF, PERMISSION_DENIED, INVALID_MAC, BOND_FAILED, BOND_START_FAILED and
     * CONNECT_FAILED.
     */
    interface BluetoothConnectCallback {
        fun onSuccess(device: Map<String, String>)

        fun onError(
            code: String,
            message: String,
        )
    }

    /**
     * Each item has "name", "address" and "isActive". Error codes are NO_ADAPTER,
     * PERMISSION_DENIED, TIMEOUT and BLUETOOTH_ERROR.
     */
    interface BluetoothDevicesCallback {
        fun onSuccess(devices: List<Map<String, String>>)

        fun onError(
            code: String,
            message: String,
        )
    }

    /**
     * Returns null when the intent has no device extra; callers then skip the event or log "?".
     */
    private fun extractBluetoothDevice(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    /** 在 [proxy] 的 [BluetoothProfile.getConnectedDevices] 中按 MAC 判断。 */
    private fun isProfileConnected(
        device: BluetoothDevice,
        proxy: BluetoothProfile?,
    ): Boolean? {
        // Null means unknown (no cached proxy or a failed read) and is kept apart from a definite
        // false.
        if (proxy == null) return null
        return try {
            // Addresses are compared without regard to case, so "aa:bb:cc:dd:ee:ff" matches
            // "AA:BB:CC:DD:EE:FF".
            proxy.connectedDevices.any { it.address.equals(device.address, ignoreCase = true) }
        } catch (e: Exception) {
            Log.d(TAG, "读 profile 连接状态失败: ${e.message}")
            null
        }
    }

    private fun logProfileStateChanged(
        profileName: String,
        intent: Intent,
    ) {
        val device = extractBluetoothDevice(intent)
        // A missing state gives -1, which is logged as "STATE_-1".
        val state =
            intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
        val prev =
            intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)
        val stateStr =
            when (state) {
                BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                else -> "STATE_$state"
            }
        val mac = device?.address ?: "?"
        val name = device?.name ?: "?"
        // For example: "A2DP CONNECTED prev=1 mac=… name=…". The same line goes to ClassicAclDiag
        // and to logcat.
        val line = "$profileName $stateStr prev=$prev mac=$mac name=$name"
        ClassicAclDiag.mark("classic.profile.$profileName", line)
        Log.i(TAG, "PROFILE_STATE $line")
        // When a profile goes down with a known device, the recent diagnostic entries from
        // ClassicAclDiag.formatRecent(8) are logged, to show what happened before the ACL link
        // dropped.
        if (state == BluetoothProfile.STATE_DISCONNECTED && device != null) {
            Log.i(
                "ClassicAclDiag",
                "PROFILE_DOWN_BEFORE_ACL? profile=$profileName mac=${device.address} recent=${ClassicAclDiag.formatRecent(
                    8,
                )}",
            )
        }
    }

    /**
     * Holds the extra key that the ACL-disconnect handler reads, with -1 as the default.
     */
    companion object {
        /** ACL 断开原因的 extra 键。 */
        private const val EXTRA_ACL_REASON = "android.bluetooth.device.extra.REASON"
    }
}
