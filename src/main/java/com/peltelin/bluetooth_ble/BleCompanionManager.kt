/*
 * Keeps the paired device's MAC, name, service UUIDs and ID triples in one private
 * SharedPreferences file, and runs a PendingIntent-based BLE scan that is re-checked every 10
 * seconds on the main looper. registerBackgroundScan saves the target, copies it into the cached
 * fields and posts a runnable. On each tick, that runnable starts or stops the system scan
 * depending on shouldScan. Scan hits are broadcast to BleWakeReceiver, and
 * handleBackgroundScanResults narrows them to the paired MAC and name, stores manufacturer IDs and
 * posts a connect to SppService or BleService. Polling stops only through unregisterBackgroundScan
 * or destroyInstance.
 */
package com.peltelin.bluetooth_ble

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.peltelin.bluetooth_native_core.shared.BleConst
import com.peltelin.bluetooth_spp.SppService
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * BLE伴随设备管理器
 * 专门管理BLE伴随设备功能，提供便捷的API接口
 */
class BleCompanionManager private constructor(
    private val context: Context
) {
    private val TAG = "BleCompanionManager"
    
    companion object {
        const val REQUEST_CODE_ASSOCIATE = 42
        private const val PREF_NAME = "ble_companion_prefs"
        private const val KEY_PAIRED_MAC = "paired_mac"
        private const val KEY_PAIRED_NAME = "paired_name"
        private const val KEY_PAIRED_CID = "paired_cid"
        private const val KEY_PAIRED_BID = "paired_bid"
        private const val KEY_PAIRED_PID = "paired_pid"
        private const val KEY_PAIRED_UUID = "paired_uuid"
        private const val KEY_ASSOCIATION_IDS = "association_ids"
        /**
         * Whether this key exists matters: getBackgroundReconnectUseSpp reads the in-memory field
         * only while the key is absent.
         */
        private const val KEY_BACKGROUND_USE_SPP = "background_reconnect_use_spp"
        /**
         * If more than this many distinct valid UUIDs are given, no ScanFilter is passed at all
         * and the scan is unfiltered. For example, 9 UUIDs give an empty filter list, so matching
         * falls entirely to the MAC and name check on delivered results.
         */
        private const val MAX_SCAN_FILTER_UUIDS = 8
        
        // 设备ID信息存储键前缀
        private const val KEY_DEVICE_IDS_PREFIX = "device_ids_"

        // 单例模式
        @Volatile
        private var instance: BleCompanionManager? = null
        
        /**
         * 获取BleCompanionManager实例
         */
        fun getInstance(context: Context): BleCompanionManager {
            // The first volatile read skips the lock once an instance exists. The second check
            // inside the lock stops two racing callers from each creating one. The context passed
            // on any later call is ignored.
            return instance ?: synchronized(this) {
                instance ?: BleCompanionManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /** 获取已初始化的实例，未初始化时返回 null */
        fun getInstanceIfInitialized(): BleCompanionManager? = instance
        
        /** 销毁实例 */
        fun destroyInstance() {
            // cleanup runs before the reference is dropped. Without it, the main-looper runnable
            // would keep the discarded instance polling and scanning.
            synchronized(this) {
                // 取消注册扫描相关的PendingIntent
                instance?.cleanup()
                instance = null
            }
        }
    }
    
    /**
     * SharedPreferences实例（使用lazy确保线程安全）
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 后台扫描PendingIntent（复用实例，避免每次创建新对象）
     */
    private val pendingIntent: PendingIntent by lazy {
        // The explicit component sends the scan broadcast to BleWakeReceiver. The same action,
        // class and request code 0 give the same PendingIntent identity, so stopScan can match the
        // one passed to startScan.
        val intent = Intent("com.peltelin.bluetooth_ble.ACTION_BLE_SCAN")
            .setClass(context, BleWakeReceiver::class.java)
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12+ the PendingIntent must be mutable so the system can add the scan
                // result extras that extractScanResults reads.
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
    }

    /**
     * 释放资源：取消后台扫描并清除待处理的设备MAC
     */
    private fun cleanup() {
        // Errors are only logged, so destroyInstance always goes on to clear the instance.
        try {
            unregisterBackgroundScan()
            pendingMacAddress = null
        } catch (e: Exception) {
            Log.d(TAG, "清理资源时发生错误: ${e.message}", e)
        }
    }
    
    /**
     * 检查设备是否支持CompanionDeviceManager（当前恒为 true）
     */
    fun isCompanionDeviceManagerSupported(): Boolean {
        // Returns true unconditionally; no API level or feature check is made.
        return true
    }
    
    /**
     * 获取CompanionDeviceManager实例
     */
    private fun getCompanionDeviceManager(activity: Activity): CompanionDeviceManager? {
        // The safe cast yields null if the system service is missing or of another type.
        return activity.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager
    }

    /**
     * 获取已配对设备的MAC地址
     * @return 已配对的MAC地址，如果没有则返回null
     */
    fun getPairedMacAddress(): String? {
        val mac = sharedPreferences.getString(KEY_PAIRED_MAC, null)
        // The value is normalized again on read, so a value stored in another format still
        // compares equal to normalized scan addresses.
        return if (mac != null) normalizeMacAddress(mac) else null
    }
    
    /**
     * 获取已保存的设备名称
     * @return 设备名称，如果没有则返回null
     */
    fun getPairedName(): String? {
        return sharedPreferences.getString(KEY_PAIRED_NAME, null)
    }
    
    /**
     * 保存配对设备的UUID列表
     * @param uuids UUID字符串列表（非法项不写入；无有效项时清除）
     */
    fun savePairedUuid(uuids: List<String>) {
        // Entries are trimmed, and only those accepted by BleConst.isValidBleScanUuidFilter are
        // kept. If nothing survives, the key is removed rather than storing an empty array.
        val filtered = uuids.map { it.trim() }.filter { BleConst.isValidBleScanUuidFilter(it) }
        if (filtered.isNotEmpty()) {
            val json = "[" + filtered.joinToString(",") { "\"$it\"" } + "]"
            sharedPreferences.edit().putString(KEY_PAIRED_UUID, json).apply()
            Log.d(TAG, "${filtered}")
        } else {
            sharedPreferences.edit().remove(KEY_PAIRED_UUID).apply()
            Log.d(TAG, "已清除连接设备UUID列表（无有效项）")
        }
    }
    
    /**
     * 获取已配对设备的UUID列表
     * @return UUID列表，如果没有则返回空列表
     */
    fun getPairedUuid(): List<String> {
        val uuidsString = sharedPreferences.getString(KEY_PAIRED_UUID, null)
        // A missing or empty preference gives an empty list. Otherwise the stored text is split on
        // commas, each piece is whitespace-trimmed, and empty pieces are dropped.
        return if (uuidsString.isNullOrEmpty()) {
            emptyList()
        } else {
            try {
                // 按逗号拆分保存的列表字符串
                val cleaned = uuidsString.trim(*charArrayOf())
                if (cleaned.isEmpty()) {
                    emptyList()
                } else {
                    cleaned.split(",")
                        .map { it.trim().trim(*charArrayOf()) }
                        .filter { it.isNotEmpty() }
                }
            } catch (e: Exception) {
                Log.d(TAG, "${e.message}")
                emptyList()
            }
        }
    }
    
    /**
     * 保存已配对设备的MAC地址
     * @param macAddress 设备的MAC地址
     */
    fun savePairedMacAddress(macAddress: String) {
        // Normalizing before storing lets the string equality in isScannedDeviceMatchesPaired and
        // shouldScan work regardless of the caller's format.
        val normalizedMac = normalizeMacAddress(macAddress)
        sharedPreferences.edit().putString(KEY_PAIRED_MAC, normalizedMac).apply()
        Log.d(TAG, "已保存连接设备MAC: $normalizedMac")
    }
    
    /**
     * 保存已配对设备的名称
     * @param name 设备名称
     */
    fun savePairedName(name: String) {
        sharedPreferences.edit().putString(KEY_PAIRED_NAME, name).apply()
        Log.d(TAG, "${name}")
    }
    
    /**
     * 清除已配对设备的UUID
     */
    fun clearPairedUuid() {
        sharedPreferences.edit().remove(KEY_PAIRED_UUID).apply()
        Log.d(TAG, "")
    }
    
    /**
     * 清除已配对设备的MAC地址
     */
    fun clearPairedMacAddress() {
        sharedPreferences.edit().remove(KEY_PAIRED_MAC).apply()
        Log.d(TAG, "已清除连接设备MAC")
    }
    
    /**
     * 清除已保存的设备名称
     */
    fun clearPairedName() {
        sharedPreferences.edit().remove(KEY_PAIRED_NAME).apply()
        Log.d(TAG, "")
    }

    // ---------- 统一后台扫描入口 ----------

    /**
     * 当前已注册的扫描参数（用于 10s 轮询重新发起同一扫描）
     */
    private var cachedMac: String? = null

    /**
     * cachedMac, cachedName and cachedUuids hold the last registerBackgroundScan arguments, and
     * every poll tick reads them. cachedUuids holds only trimmed, validated entries.
     */
    private var cachedName: String? = null

    private var cachedUuids: List<String>? = null

    /** 待处理的设备MAC（释放资源时清除） */
    private var pendingMacAddress: String? = null

    /** 后台重连方式：true 使用 SPP，false 使用 BLE */
    private var cachedUseSppForBackgroundReconnect: Boolean = false

    /** 10s 轮询定时器，用于周期性拉起扫描 */
    private val scanHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * This is replaced on each registration. Because unregister uses
     * removeCallbacksAndMessages(null), it also drops connect tasks that
     * handleBackgroundScanResults posted to scanHandler.
     */
    private var scanRunnable: Runnable? = null
    /**
     * 根据 [cachedMac]（无则用已保存的配对MAC）判断是否应启动后台扫描：
     * 已与该设备建立或正在建立连接则不扫描；蓝牙不可用则不扫描；
     * 仅当 HEADSET 或 A2DP 已连接时返回 true。
     */
    private fun shouldScan(): Boolean {
        try {
            val targetMac = cachedMac ?: getPairedMacAddress()
            // If no target MAC is cached or saved, the connection checks are skipped and only the
            // adapter and profile state decide.
            if (!targetMac.isNullOrEmpty()) {
                val normalizedTarget = normalizeMacAddress(targetMac)

                // 1. 已与该设备建立或正在建立连接 → 不扫描
                if (isBleAlreadyConnectedOrConnectingTo(normalizedTarget)) {
                    // The BLE check runs first, then the SPP check; a match on either suppresses
                    // scanning for this tick.
                    Log.d(TAG, "${normalizedTarget}")
                    return false
                }
                if (isSppAlreadyConnectedOrConnectingTo(normalizedTarget)) {
                    Log.d(TAG, "${normalizedTarget}")
                    return false
                }
            }

            // 2. 仅当 HEADSET 或 A2DP 已连接时扫描
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter: BluetoothAdapter? = bluetoothManager?.adapter
            // A null adapter or a disabled one both give false, so the tick stops any running
            // scan.
            if (adapter?.isEnabled != true) {
                return false
            }

            // On Android 12+ this call needs BLUETOOTH_CONNECT. A SecurityException lands in the
            // catch below and counts as "do not scan".
            val headsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
            val a2dpConnected = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
            // Scanning runs only while a HEADSET or A2DP link is up. When neither is connected,
            // each tick calls stopScanInternal instead.
            return headsetConnected || a2dpConnected
        } catch (e: Exception) {
            Log.d(TAG, "${e.message}")
            return false
        }
    }

    /**
     * 停止 BLE 扫描
     */
    private fun stopScanInternal() {
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
            if (scanner == null) {
                return
            }

            // This uses the same lazily created PendingIntent as startScan, so it stops this
            // manager's registration only.
            scanner.stopScan(pendingIntent)
        } catch (e: Exception) {
            Log.d(TAG, "${e.message}")
        }
    }

    /**
     * 按当前扫描参数启动 BLE 扫描（启动前先停止上一次扫描）
     */
    private fun startScanInternal(macAddress: String?, name: String?, uuids: List<String>?) {
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
            if (scanner == null) {
                Log.d(TAG, "")
                return
            }

            // Stopping first leaves exactly one scan registered per tick, even though every
            // 10-second tick calls startScanInternal again.
            stopScanInternal()

            // Each raw entry is converted by BleConst.uuidForBleScanFilter and lowercased;
            // unconvertible entries are logged and skipped. The set removes duplicates, so two
            // spellings that differ only in case become one filter.
            val cleaned = uuids
                ?.mapNotNull { raw ->
                    val u = BleConst.uuidForBleScanFilter(raw)
                    if (u == null) {
                        Log.d(TAG, "跳过无效扫描UUID（需4位十六进制或36位标准串）: $raw")
                        null
                    } else {
                        u.toString().lowercase(Locale.US)
                    }
                }
                ?.toSet()
                .orEmpty()

            val filters = mutableListOf<ScanFilter>()
            // UUID 数量超过上限时不设置系统过滤器，交由后续逻辑筛选
            val uuidStringsForSystemFilter = if (cleaned.size > MAX_SCAN_FILTER_UUIDS) {
                Log.d(
                    TAG,
                    "后台扫描UUID数量(${cleaned.size})" +
                        "超过硬件过滤建议上限(${MAX_SCAN_FILTER_UUIDS})" +
                        "，将启用系统层不过滤（交由后续逻辑筛选）"
                )
                emptyList()
            } else {
                cleaned
            }
            // The strings come from UUID.toString, so fromString parses them. Any exception would
            // still hit the outer catch and abort the whole start.
            uuidStringsForSystemFilter.forEach { uuidStr ->
                val filter = ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(UUID.fromString(uuidStr)))
                    .build()
                filters.add(filter)
                Log.d(TAG, "添加后台扫描过滤器UUID: $uuidStr")
            }

            // Low-power mode with all-matches and zero report delay delivers each match as it is
            // seen rather than in batches.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0L)
                .build()

            // Results come back as broadcasts to the PendingIntent, not to an in-process callback.
            scanner.startScan(filters, settings, pendingIntent)
            Log.d(
                TAG,
                "${macAddress}，系统过滤器数量: ${filters.size}" +
                    "${cleaned.size}"
            )
        } catch (e: Exception) {
            Log.d(TAG, "启动内部扫描失败: ${e.message}", e)
        }
    }

    /**
     * 注册后台扫描：保存参数并启动周期性扫描（10s轮询）。
     *
     * @param useSppForBackgroundReconnect 后台重连方式：true 使用 SPP，false 使用 BLE；为 null 时不更新，沿用本地保存值或默认值
     */
    fun registerBackgroundScan(
        macAddress: String?,
        name: String?,
        uuids: List<String>?,
        useSppForBackgroundReconnect: Boolean? = null
    ) {
        try {
            Log.d(TAG, "注册后台扫描: $uuids, mac: $macAddress, useSppForBackgroundReconnect=$useSppForBackgroundReconnect")
            // With no MAC, nothing is saved and any existing polling keeps running with the old
            // cached values.
            if (macAddress.isNullOrEmpty()) {
                Log.d(TAG, "")
                return
            }

            // This repeats the validation in savePairedUuid. The raw list is still handed to
            // savePairedUuid below, which filters it again.
            val mcuServiceUuidsNormalized = uuids
                ?.map { it.trim() }
                ?.filter { BleConst.isValidBleScanUuidFilter(it) }
                .orEmpty()

            // This is only a log. Polling still starts, with cachedUuids empty, so the scan has no
            // service filter.
            if (!uuids.isNullOrEmpty() && mcuServiceUuidsNormalized.isEmpty()) {
                Log.d(TAG, "注册后台扫描: 提供的 UUID 均无效，将不按服务 UUID 过滤: $uuids")
            }

            // 仅用最终的 MAC、名称与 UUID 作为当前连接设备配置（null 会在保存时转为 "" / 空列表）
            savePairedMacAddress(macAddress)
            // A null name is stored as "". deviceNamesMatch treats that as empty, so it matches a
            // scan that reports no name.
            savePairedName(name ?: "")
            savePairedUuid(uuids ?: emptyList())

            // A null flag leaves both the stored preference and the field untouched.
            if (useSppForBackgroundReconnect != null) {
                sharedPreferences.edit().putBoolean(KEY_BACKGROUND_USE_SPP, useSppForBackgroundReconnect).apply()
                cachedUseSppForBackgroundReconnect = useSppForBackgroundReconnect
            }

            // 缓存参数供 10s 轮询使用
            cachedMac = normalizeMacAddress(macAddress)
            cachedName = name
            // cachedMac is normalized here, so shouldScan compares normalized addresses even
            // before any preference is read.
            cachedUuids = mcuServiceUuidsNormalized

            // 启动周期性扫描（10秒轮询：每次按 shouldScan 决定是否拉起扫描）
            scanHandler.removeCallbacksAndMessages(null)
            
            // 设置10s轮询周期
            scanRunnable = object : Runnable {
                // Every tick re-evaluates shouldScan, so scanning follows headset/A2DP state and
                // current connections without a new registration.
                override fun run() {
                    if (shouldScan()) {
                        Log.d(TAG, "")
                        startScanInternal(cachedMac, cachedName, cachedUuids)
                    } else {
                        stopScanInternal()
                    }
                    // The runnable reschedules itself on every path, so polling continues until
                    // removeCallbacksAndMessages is called.
                    scanHandler.postDelayed(this, 10_000L)
                }
            }
            // The first tick runs as soon as the main looper gets to it, not after 10 seconds.
            scanHandler.post(scanRunnable!!)

            Log.d(TAG, "已开启周期性后台扫描(10s轮询)")
        } catch (e: Exception) {
            Log.d(TAG, "注册后台扫描失败: ${e.message}", e)
        }
    }

    /**
     * 取消后台扫描注册：停止10s轮询并停止BLE扫描
     */
    fun unregisterBackgroundScan() {
        // Only polling and the scan stop; the saved MAC, name, UUIDs and cached fields are kept.
        try {
            // 停止轮询
            scanHandler.removeCallbacksAndMessages(null)

            // 停止扫描
            stopScanInternal()

            Log.d(TAG, "已取消后台扫描及轮询")
        } catch (e: Exception) {
            Log.d(TAG, "取消后台扫描失败: ${e.message}", e)
        }
    }
    // ---------- 广播接收器处理方法 ----------
    /**
     * 获取保存的后台重连方式：true 使用 SPP，false 使用 BLE。
     */
    fun getBackgroundReconnectUseSpp(): Boolean =
        if (!sharedPreferences.contains(KEY_BACKGROUND_USE_SPP)) {
            // The field applies only when no flag was ever saved. After any registration with a
            // non-null flag, the stored value wins, even across restarts.
            cachedUseSppForBackgroundReconnect
        } else {
            sharedPreferences.getBoolean(KEY_BACKGROUND_USE_SPP, false)
        }

    /**
     * 判断设备名称是否匹配（去除首尾空白后比较，null 视为空）
     * 如果保存的名称和扫描到的名称都为空，视为匹配
     * 否则需要精确匹配
     */
    private fun deviceNamesMatch(saved: String?, scanned: String?): Boolean {
        // Example: saved null and scanned "  " both become "" and match. "Ear" against "ear"
        // fails, because the comparison is case-sensitive.
        val savedEmpty = (saved ?: "").trim()
        val scannedEmpty = (scanned ?: "").trim()
        return savedEmpty == scannedEmpty
    }
    /**
     * 只判断是否匹配本次扫描到的配对设备，不判断连接状态。
     * - MAC 地址：规范化后需与配对设备一致；
     * - 设备名称：若双方都为空视为匹配，否则需精确一致。
     */
    private fun isScannedDeviceMatchesPaired(
        normalizedAddress: String,
        scannedName: String?
    ): Boolean {
        // Without a saved MAC, no scan result can match, so handleBackgroundScanResults ignores
        // all results.
        val pairedMac = getPairedMacAddress() ?: return false
        val macMatch = pairedMac == normalizedAddress
        if (!macMatch) return false
        return deviceNamesMatch(getPairedName(), scannedName)
    }
    /**
     * BLE 是否已与指定设备建立连接或正在连接中。
     * 状态为 1、2、5 时：有已连接设备地址则比较地址；没有地址时仅状态 5 视为是。
     */
    private fun isBleAlreadyConnectedOrConnectingTo(normalizedAddress: String): Boolean {
        // A null state is treated as 0. Only states 1, 2 and 5 can return true.
        val state = BleService.connectionState.value ?: 0
        if (state != 2 && state != 1 && state != 5) return false
        val addr = BleService.getConnectedDeviceAddress()

        if (!addr.isNullOrEmpty()) {
            return normalizeMacAddress(addr) == normalizedAddress
        }
        // Without a known address, state 1 or 2 returns false. State 5 returns true for any target
        // address.
        return state == 5
    }

    /**
     * SPP 是否已与指定设备建立连接或正在连接中。
     * 状态 1 比较正在连接的设备地址；状态 2、5 比较已连接的设备地址。
     */
    private fun isSppAlreadyConnectedOrConnectingTo(normalizedAddress: String): Boolean {
        // A missing address for the relevant state returns false, so the caller treats the device
        // as not connected.
        val state = SppService.connectionState.value ?: 0

        when (state) {
            1 -> {
                val conn = SppService.getSppConnectingDeviceAddress() ?: return false
                return normalizeMacAddress(conn) == normalizedAddress
            }
            2, 5 -> {
                val conn = SppService.getSppConnectedDeviceAddress() ?: return false
                return normalizeMacAddress(conn) == normalizedAddress
            }

            else -> return false
        }
    }

    /**
     * 解析厂商数据，获取前6个字节：Category ID, Brand ID, Product ID
     * 厂商数据格式：前6个字节是 Category ID, Brand ID, Product ID (每个占2个字节)
     * @param scanData BLE 扫描到的原始数据
     * @return Triple<Category ID, Brand ID, Product ID>，如果没有找到长度足够的厂商数据返回 null
     */
    private fun parseManufacturerIdsFromScanData(scanData: ByteArray): Triple<String, String, String>? {
        // 查找厂商数据 (类型值为 0xFF)
        var index = 0
        // Walks the raw advertising record as length-type-data structures, where the length byte
        // covers the type byte plus the data.
        while (index < scanData.size) {
            val fieldLength = scanData[index].toInt() and 0xFF
            // A zero length marks the padding at the end of the record, so parsing stops there.
            if (fieldLength == 0) break

            // This guards the read of the type byte when a length byte is the last byte.
            if (index + 1 >= scanData.size) break

            val type = scanData[index + 1].toInt() and 0xFF
            val dataStart = index + 2
            val dataLength = fieldLength - 1
            // The index advances by the length byte plus fieldLength. Example: field [03, FF, 01,
            // 02] moves the index 4 bytes on to the next structure.
            index += 1 + fieldLength

            if (type == 0xFF && dataLength > 0) {
                val dataEnd = dataStart + dataLength
                // A field whose stated length runs past the record is skipped instead of read out
                // of range.
                if (dataEnd <= scanData.size) {
                    val manufacturerData = scanData.copyOfRange(dataStart, dataEnd)
                    // Only the first manufacturer field with at least 6 bytes is used. A 2-byte
                    // field like the example above is passed over.
                    if (manufacturerData.size >= 6) {
                        // 前6个字节是 Category ID, Brand ID, Product ID
                        val categoryId = String.format("", manufacturerData[0], manufacturerData[1])
                        val brandId = String.format("", manufacturerData[2], manufacturerData[3])
                        val productId = String.format("", manufacturerData[4], manufacturerData[5])

                        return Triple(categoryId, brandId, productId)
                    }
                }
            }
        }

        return null
    }

    /**
     * 保存配对设备MAC与实时获取的设备ID信息
     * 存储格式：device_ids_{mac_address} = "{cid}|{bid}|{pid}"
     * 
     * @param macAddress 设备MAC地址
     * @param cid Category ID（设备类别）
     * @param bid Brand ID（设备品牌）
     * @param pid Product ID（设备型号）
     */
    fun saveDeviceIdsForMac(macAddress: String, cid: String, bid: String, pid: String) {
        val normalizedMac = normalizeMacAddress(macAddress)
        // The key is the prefix plus the normalized MAC. The bare-MAC key is removed in the same
        // edit, so getDeviceIdsForMac falls back to it only if this write never happened.
        val key = "${KEY_DEVICE_IDS_PREFIX}$normalizedMac"
        // The pipe-joined form is split back into exactly 3 parts. A "|" inside any value would
        // make getDeviceIdsForMac return null.
        val value = "$cid|$bid|$pid"
        sharedPreferences.edit()
            .putString(key, value)
            .remove(normalizedMac)  // 清理以 MAC 直接作为键的旧数据
            .apply()
        Log.d(TAG, "${key}$cid$bid pid=$pid")
    }

    /**
     * 获取配对设备对应的ID信息（按MAC地址）
     *
     * @param macAddress 设备MAC地址
     * @return 设备ID信息（含 "pid"），如果不存在或格式不符则返回null
     */
    fun getDeviceIdsForMac(macAddress: String): Map<String, String>? {
        val normalizedMac = normalizeMacAddress(macAddress)
        val trimmedMac = macAddress.trim()
        // Tries the normalized and the trimmed forms, each with and without the prefix. distinct
        // removes repeats when the input is already normalized, and the first stored value wins.
        val keysToTry = listOf(
            "${KEY_DEVICE_IDS_PREFIX}$normalizedMac",
            "${KEY_DEVICE_IDS_PREFIX}$trimmedMac",
            normalizedMac,
            trimmedMac
        ).distinct()
        val stored = keysToTry
            .firstNotNullOfOrNull { key -> sharedPreferences.getString(key, null) }
            ?: return null
        val parts = stored.split("|")
        // Anything other than exactly three pipe-separated parts is treated as missing.
        if (parts.size != 3) return null
        return mapOf("" to parts[0], "" to parts[1], "pid" to parts[2])
    }

    /**
     * 处理后台扫描结果
     * 当系统在后台发现目标设备时，会出现此方法解析
     * @param intent 包含扫描结果的 Intent
     */
    fun handleBackgroundScanResults(intent: Intent) {
        try {
            // 获取回调类型
            val callbackType = intent.getIntExtra(
                BluetoothLeScanner.EXTRA_CALLBACK_TYPE,
                -1
            )

            // 获取扫描结果
            val scanResults = extractScanResults(intent)
            // A broadcast without the result list extra, or with an empty one, ends here.
            if (scanResults.isEmpty()) {
                Log.d(TAG, "${callbackType}")
                return
            }

            // 处理每个扫描结果
            for (result in scanResults) {
                // Results without a device or address are skipped. An exception anywhere else in
                // the loop aborts all remaining results through the outer catch.
                val device = result.device ?: continue
                val macAddress = device.address ?: continue
                val normalizedAddress = normalizeMacAddress(macAddress)

                // 本次扫描到的设备名称 / RSSI / 服务UUID，用于日志与后续匹配
                val deviceName = result.scanRecord?.deviceName?.takeIf { it.isNotEmpty() } ?: device.name
                val displayName = deviceName ?: ""
                val rssi = result.rssi
                val scannedServiceUuids = result.scanRecord?.serviceUuids
                    ?.joinToString(", ") { it.uuid.toString() }
                    .orEmpty()

                // 1) 仅判断是否匹配「本次扫描到的配对设备」：配对 MAC 相同且配对设备名称与扫描到的相同
                if (!isScannedDeviceMatchesPaired(normalizedAddress, deviceName)) {
                    // Because the scan may run unfiltered, this MAC-and-name check is what keeps
                    // other devices out.
                    continue
                }

                // 2) 扫描到的设备是要连的设备，日志记录
                Log.d(
                    TAG,
                    "后台扫描命中已配对设备: 名称=${displayName}" +
                        "${normalizedAddress}, RSSI=${rssi}, " +
                        "服务UUID=[$scannedServiceUuids]"
                )

                // 3) 记录 paired：连接设备 UUID、CID、BID、PID、按 MAC 保存的 device_ids
                Log.d(
                    TAG,
                    "${getPairedUuid()}" +
                        "，已配对设备CID: ${getPairedCid()}" +
                        "，已配对设备BID: ${getPairedBid()}" +
                        "，已配对设备PID: ${getPairedPid()}" +
                        "${getDeviceIdsForMac(macAddress)}"
                )

                // 4) 解析厂商数据前6字节 → 按 MAC 保存 device_ids
                val manufacturerBytes = result.scanRecord?.bytes
                // When manufacturer IDs are found, they replace any per-MAC triple saved earlier
                // for this address.
                if (manufacturerBytes != null) {
                    manufacturerBytes.joinToString("") { String.format("", it) }
                    parseManufacturerIdsFromScanData(manufacturerBytes)?.let { (cid, bid, pid) ->
                        saveDeviceIdsForMac(macAddress, cid, bid, pid)
                    }
                }

                // 5) 匹配到配对设备并解析 pid 后，按 UI 选择触发 SPP 或 BLE（已与该设备连接或连接中则跳过）
                val useSpp = getBackgroundReconnectUseSpp()
                // 优先取按 MAC 保存的 pid，没有则取配对 PID；有则覆盖配对 PID
                val ids = getDeviceIdsForMac(macAddress)
                // Falls back to getPairedPid, which looks up the per-MAC store by the paired MAC
                // and then the global PID. The result can still be null.
                val pid = ids?.get("pid") ?: getPairedPid()
                if (!pid.isNullOrBlank()) {
                    // overwritePairedPid uppercases the PID and writes it to both the global and
                    // the per-MAC keys, so later reads return the uppercase form.
                    overwritePairedPid(pid, macAddress)
                }

                // The connect runs later on the main looper, so connection state is re-checked
                // there. useSpp and pid are captured when the result is handled.
                // unregisterBackgroundScan drops this task if it has not run yet.
                scanHandler.post {
                    try {
                        if (useSpp) {
                            if (isSppAlreadyConnectedOrConnectingTo(normalizedAddress)) {
                                Log.d(TAG, "后台扫描跳过 SPP 连接: 已与该设备连接或连接中 (${normalizedAddress})")
                                return@post
                            }
                            Log.d(TAG, "后台扫描触发 SPP 连接: ${normalizedAddress} pid=${pid}")
                            // The original, un-normalized MAC is passed on, and pid may be null if
                            // no PID was found.
                            SppService.connect(macAddress, pid)
                        } else {
                            if (isBleAlreadyConnectedOrConnectingTo(normalizedAddress)) {
                                Log.d(TAG, "后台扫描跳过 BLE 连接: 已与该设备连接或连接中 (${normalizedAddress})")
                                return@post
                            } else {
                                Log.d(TAG, "后台扫描触发 BLE 连接: ${normalizedAddress}")
                                BleService.connect(macAddress)
                            }
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "后台扫描触发连接失败: ${e.message}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "${e.message}", e)
        }
    }

    /**
     * 从 Intent 中提取扫描结果列表
     * 使用 EXTRA_LIST_SCAN_RESULT，Android 13+ 与旧版本均兼容
     */
    private fun extractScanResults(intent: Intent): List<ScanResult> {
        return try {
            // Android 13+ uses the typed overload; older versions use the deprecated untyped one.
            val list = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                    ScanResult::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
            }
            // A missing extra gives an empty list, and handleBackgroundScanResults then returns
            // early.
            list ?: emptyList()
        } catch (e: Exception) {
            Log.d(TAG, "${e.message}", e)
            emptyList()
        }
    }

    /**
     * 规范 MAC 地址：转为大写；去除非十六进制字符后若恰为 12 位，则每 2 字符一组用冒号连接（XX:XX:XX:XX:XX:XX）；
     * 否则仅转大写并将 '-' 替换为 ':'。
     */
    private fun normalizeMacAddress(macAddress: String): String {
        // Example: "aa-bb-cc-dd-ee-ff" and "aabbccddeeff" both become "AA:BB:CC:DD:EE:FF". "ab-cd"
        // has 4 hex digits and becomes "AB:CD". Blank input comes back as "".
        val trimmed = macAddress.trim()
        if (trimmed.isEmpty()) return trimmed
        val upper = trimmed.uppercase()
        val hexOnly = upper.filter { it in '0'..'9' || it in 'A'..'F' }
        return if (hexOnly.length == 12) {
            hexOnly.chunked(2).joinToString(":")
        } else {
            upper.replace('-', ':')
        }
    }

    private fun isValidMacAddress(macAddress: String): Boolean {
        return Pattern.compile("")
            .matcher(macAddress)
            .matches()
    }
    /**
     * 覆盖已配对设备的 PID（转大写），CID、BID 保持不变
     * @param pid 新的 PID，去除空白后为空则不处理
     * @param macAddress 可选，传了则同时按 MAC 存一份（优先使用该 MAC 已保存的 ID）
     */
    fun overwritePairedPid(pid: String, macAddress: String? = null) {
        // Whitespace-only input changes nothing.
        val pidTrim = pid.trim().uppercase()
        if (pidTrim.isEmpty()) return
        // CID、BID一直按原来值
        val keptCid = getPairedCid() ?: ""
        val keptBid = getPairedBid() ?: ""
        savePairedDeviceIds(keptCid, keptBid, pidTrim)
        val trimmedMac = macAddress?.trim().orEmpty()
        // When a MAC is given, that MAC's per-MAC entry is rewritten with the new PID, so the next
        // getPairedPid for it returns this value.
        if (trimmedMac.isNotEmpty()) {
            val ex = getDeviceIdsForMac(trimmedMac)
            saveDeviceIdsForMac(trimmedMac, ex?.get("") ?: keptCid, ex?.get("") ?: keptBid, pidTrim)
        }
        Log.d(TAG, "覆盖 paired_pid=${pidTrim} mac=${trimmedMac.ifEmpty { "-" }}")
    }
    /**
     * 保存配对设备的ID信息
     * 注意：CID、BID、PID是设备硬件信息，可能在配对过程中逐步获取，因此允许为空字符串
     * 
     * @param cid Category ID（设备类别）
     * @param bid Brand ID（设备品牌）
     * @param pid Product ID（设备型号）
     */
    fun savePairedDeviceIds(cid: String, bid: String, pid: String) {
        // All three values go in one edit. apply updates memory immediately and writes to disk
        // asynchronously, so a following getter sees the new values.
        sharedPreferences.edit()
            .putString(KEY_PAIRED_CID, cid)
            .putString(KEY_PAIRED_BID, bid)
            .putString(KEY_PAIRED_PID, pid)
            .apply()
        Log.d(TAG, "$cid$bid pid=$pid")
    }
    
    /**
     * 获取已配对设备的CID（Category ID）
     * @return CID字符串，如果未配对则返回null
     */
    fun getPairedCid(): String? {
        return sharedPreferences.getString(KEY_PAIRED_CID, null)
    }
    
    /**
     * 获取已配对设备的BID（Brand ID）
     * @return BID字符串，如果未配对则返回null
     */
    fun getPairedBid(): String? {
        return sharedPreferences.getString(KEY_PAIRED_BID, null)
    }
    
    /**
     * 获取已配对设备的PID（Product ID）
     * 优先从设备ID缓存中获取（格式：device_ids_{mac}），如果没有则从配对设备PID中获取
     * @return PID字符串，如果未配对则返回null
     */
    fun getPairedPid(): String? {
        // 优先从设备ID缓存中获取
        val pairedMac = getPairedMacAddress()
        // A per-MAC PID that is blank after trimming counts as absent. The global value returned
        // next may be "" if savePairedDeviceIds stored an empty PID.
        if (!pairedMac.isNullOrBlank()) {
            val deviceIds = getDeviceIdsForMac(pairedMac)
            val pidFromCache = deviceIds?.get("pid")?.trim()
            if (!pidFromCache.isNullOrEmpty()) {
                Log.d(TAG, "获取已配对设备PID(按MAC=${pairedMac}): $pidFromCache")
                return pidFromCache
            }
        }
        
        // 如果设备ID缓存中没有，则从配对设备PID中获取
        val pid = sharedPreferences.getString(KEY_PAIRED_PID, null)
        Log.d(TAG, "获取已配对设备PID(全局): $pid")
        return pid
    }
}
