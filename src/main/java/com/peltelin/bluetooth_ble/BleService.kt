/*
 * Keeps one process-wide Bluetooth link layer: it scans for BLE devices, opens a single GATT
 * connection, runs SPP links through SppConnectionManager, and moves Opus and PCM audio between
 * the device and listeners. Work starts in initialize, which builds the helper managers; startScan
 * feeds scanCallback, and connect(address) opens GATT so that gattCallback can discover services
 * and enable notifications one characteristic at a time until the link is marked ready with state
 * 5. Notifications are routed by characteristic: LX data goes to commandSender, OTA data goes to
 * deviceController, and audio goes to feedWakeOpusPayload and LXOpusAudioManager. Inbound SPP
 * bytes pass through a queue and a worker thread that cut them into 161-byte packets. All of this
 * shares the connectionState LiveData, the callbacks list, and the characteristic fields that
 * disconnectGatt resets.
 */
package com.peltelin.bluetooth_ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.peltelin.bluetooth_native_core.shared.BleConst
import com.peltelin.bluetooth_native_core.shared.BlePermissions
import com.peltelin.bluetooth_native_core.shared.BluetoothPairingReceiver
import com.peltelin.bluetooth_native_core.shared.ClassicAclDiag
import com.peltelin.bluetooth_native_core.shared.LXOpusAudioManager
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import com.peltelin.bluetooth_native_core.shared.StereoPcmMixer
import com.peltelin.bluetooth_native_core.shared.WakeAudioPacketNormalizer
import com.peltelin.bluetooth_spp.SppConnectionManager
import com.peltelin.bluetooth_spp.SppService
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import com.peltelin.native_system_audio.BleWakeMeetingRecorder

import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The lint suppression covers every Bluetooth call in the object. The permission checks that do
 * exist are made at runtime, in startScan, setupNotifications (through hasBtConnectPermission) and
 * connectSppByMacAddress.
 */
@SuppressLint("MissingPermission")
object BleService {

    /**
     * 分发设备信息到所有回调
     */
    internal fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        Log.i(TAG, "[BleCmd] 分发设备信息到Flutter infoType=0x${(infoType and 0xFF).toString(16)} listeners=${callbacks.size} success=${infoData["success"]} command=${infoData["command"]} keys=${infoData.keys}")
        // Each listener is called inside its own try/catch, so one that throws does not stop
        // delivery to the rest. callbacks is a CopyOnWriteArrayList, so forEach walks a snapshot,
        // and listeners may be added or removed from another thread while a dispatch is running.
        callbacks.forEach { callback ->
            try {
                callback.onDeviceInfoReceived(infoType, infoData)
            } catch (e: Exception) {
                Log.e(TAG, "[BleCmd] 分发设备信息回调异常", e)
            }
        }
    }

    /**
     * 通知SPP详细连接状态
     */
    internal fun notifySppConnectionStateChangedDetail(state: Int, deviceAddress: String?, reason: String?) {
        callbacks.forEach { callback ->
            try {
                callback.onSecondaryChipConnectionStateChangedDetail(state, deviceAddress, reason)
            } catch (e: Exception) {
                Log.d(TAG, "分发SPP详细状态回调异常", e)
            }
        }
    }

    /**
     * 初始化SPP连接管理器
     */
    private lateinit var sppConnectionManager: SppConnectionManager
    
    /**
     * Set only by startSppDataProcessThreadIfNeeded and cleared by stopSppDataProcessThread. The
     * isSppDataProcessing flag, not this reference, decides whether a new worker may start.
     */
    private var sppDataProcessThread: Thread? = null
    /**
     * Created in initialize. The left and right writers check ::audioMixer.isInitialized and
     * isRunning first, so calls made before initialize, or while the mixer is stopped, are dropped
     * instead of throwing.
     */
    internal lateinit var audioMixer: StereoPcmMixer
    
    /**
     * Needs context to be set first, which is why initialize calls it last. Every SPP method below
     * dereferences the lateinit sppConnectionManager, so calling one before initialize throws
     * UninitializedPropertyAccessException.
     */
    private fun initializeSppConnectionManager() {
        sppConnectionManager = SppConnectionManager(context)
        sppConnectionManager.setCallback(BleServiceSppConnectionCallback())
    }

    /**
     * 统计当前已连接设备数量并通知回调
     */
    internal fun notifySppConnectionsCountChangedInternal() {
        // The outer try also catches an uninitialized manager. count is taken from the same list
        // that is sent to listeners, so the number and the addresses always agree.
        try {
            val addresses = sppConnectionManager.getConnectedDeviceAddresses()
            val count = addresses.size
            callbacks.forEach { callback ->
                try {
                    callback.onSecondaryChipConnectionsCountChanged(count, addresses)
                } catch (e: Exception) {
                    Log.d(TAG, "分发SPP连接数量变化回调异常", e)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "统计SPP连接数量失败", e)
        }
    }

    internal const val TAG = "BleService"
    /**
     * initialize stores the application context here, so the singleton never holds an Activity.
     * Every registerReceiver, getSystemService and manager constructor uses this context.
     */
    private lateinit var context: Context
    private lateinit var bluetoothManager: BluetoothManager
    // 远程设备配对广播接收器
    internal var bluetoothPairingReceiver: BluetoothPairingReceiver? = null
    /**
     * Null on hardware without Bluetooth. Only initialize and reinitializeBle replace it; other
     * classes can read it but not set it.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
        private set
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * The one GATT connection this object drives. connect(address) replaces it, and disconnectGatt
     * closes it and sets it to null. getConnectedDeviceAddress, updateConnectionState and
     * ensureMtuAtLeast read the device through it.
     */
    var bluetoothGatt: BluetoothGatt? = null
    /**
     * Main-looper handler that holds only the scan timeout. stopScan calls
     * removeCallbacksAndMessages(null) on it, so any other work posted here would also be dropped
     * when a scan stops.
     */
    private lateinit var scanHandler: Handler
    
    // 音频通信特征
    private var notifyChar: BluetoothGattCharacteristic? = null
    /**
     * Filled in onServicesDiscovered with WRITE_TYPE_NO_RESPONSE, and set back to null by
     * disconnectGatt. Code outside this object must expect null whenever no GATT link is up.
     */
    internal var writeChar: BluetoothGattCharacteristic? = null
    // LX服务特征
    private var lxnotifyChar: BluetoothGattCharacteristic? = null
    internal var lxwriteChar: BluetoothGattCharacteristic? = null
    // OTA专用通道
    private var otaNotifyChar: BluetoothGattCharacteristic? = null
    /**
     * hasOtaChannel reports whether this was found. It is set to WRITE_TYPE_NO_RESPONSE, and only
     * successful writes to it are forwarded to deviceController.onAbFotWriteComplete.
     */
    internal var otaWriteChar: BluetoothGattCharacteristic? = null
    // 配对设备管理器
    private var companionManager: BleCompanionManager? = null

    // 一键双连通道（写 0x02 触发上报）
    private var dualConnectionNotifyChar: BluetoothGattCharacteristic? = null

    // 设备控制模块
    lateinit var deviceController: BleDeviceController

    // 命令发送模块
    private val commandSender = BleCommandSender()
    
    // SPP连接延迟处理
    private var sppResponseCount = 0  // SPP连接响应计数
    /**
     * Once any response in a connect round reports failure, this stays true until
     * connectSppByMacAddress starts the next round.
     */
    private var sppConnectionFailed = false  // SPP连接是否失败
    /**
     * Doubles as the switch for response counting: while it is 0, checkSppConnectionCompletion
     * ignores every response.
     */
    private var expectedSppConnections = 0  // 是否需要等待SPP连接（0=不需要，1=等待一个，2=等待两个）
    /**
     * When false, wake-up signals reach only the BluetoothBlePlugin callback.
     */
    var isWakeup = true
    /**
     * disconnectGatt resets this to true each time a GATT link is torn down.
     */
    var isReply = true //是否是单次请求 false 非单次 true 单次
    // 公共状态
    /** 当前连接状态（0=未连接，1=连接中，2=已连接，3=断开中，4=连接错误，5=等待应答） */
    val connectionState = MutableLiveData<Int>(0)

    // 回调列表
    private val callbacks = CopyOnWriteArrayList<Callback>()

    // 音频发送管理
    private val audioSendQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Loop condition for AudioSendThread. stopAudioSendThread clears it and also interrupts the
     * thread, which is what wakes a thread blocked in take().
     */
    private val isAudioSending = AtomicBoolean(false)
    /**
     * addAudioDataToSendQueue cuts its byte stream at this size. For example, 400 bytes in yields
     * two 160-byte chunks on audioSendQueue, and 80 bytes wait in audioBuffer for the next call.
     */
    private const val AUDIO_CHUNK_SIZE = 160  // 每次拿160个数据进行发送
    /**
     * processAudioData rewrites this from the first byte of every SPP packet. The mixer reads it
     * through a lambda, so each new value takes effect on the mixer's next read.
     */
    var AUDIO_SEND_INTERVAL = Modules.Audio.DEFAULT_SEND_INTERVAL  // 默认20ms，会根据哨兵值动态调整
    private var audioSendThread: Thread? = null
    /**
     * Only touched inside synchronized(audioBuffer) by the producer. Leftover bytes stay here
     * until enough arrive to complete a chunk.
     */
    private val audioBuffer = mutableListOf<Byte>()

    // MTU配置
    var currentMtu = Modules.BLE.DEFAULT_MTU
        /**
         * Starts at DEFAULT_MTU and changes only in onMtuChanged with GATT_SUCCESS.
         * ensureMtuAtLeast and getAvailableDataSize read it.
         */
        private set
    /**
     * Used as the request in requestMaxMtu and as the floor of ensureMtuAtLeast's request, so any
     * raise asks for at least this much.
     */
    private var maxMtu = Modules.BLE.MAX_MTU  // 优先协商高MTU
    // 存储区相关功能要求MTU≥252，仅在需要时按需发起提升
    private const val minStorageFileMtu = 252
    // MTU协商同步：确保在发送关键数据前已达到最小可用MTU
    private val mtuEnsureLock = Object()
    /**
     * Holds at most one waiter at a time. A newer ensureMtuAtLeast call counts down the previous
     * latch, which wakes the older caller early.
     */
    private var pendingMtuLatch: CountDownLatch? = null
    /**
     * 0 means nobody is waiting. onMtuChanged only releases the latch when this is positive and
     * currentMtu has reached it.
     */
    private val pendingMtuTarget = AtomicInteger(0)
    /**
     * Named decoded_audio in initialize. Opus frames from feedWakeOpusPayload and SPP payloads
     * from processAudioData are appended to it. creatingFiles runs when decoding starts, closeFile
     * runs when either stream stops, and cleanup sets the field to null.
     */
    var recordfile: RecordingFile? = null
    var recordfile1: RecordingFile? = null
    
    // 音频数据处理
    private val audioDataBuffer = mutableListOf<Byte>()
    /**
     * processAudioData hands LXOpusAudioManager exactly this many bytes per call and keeps the
     * rest buffered.
     */
    private const val AUDIO_CHUNK_SIZE_80 = 80  // 每次取出80个字节处理
    

    // 前台服务管理器
    private var foregroundServiceManager: BleForegroundServiceManager? = null
    
    /**
     * 启动前台服务
     */
    fun startForegroundService(deviceName: String? = null, deviceAddress: String? = null) {
        // Every foreground-service wrapper below only delegates. Before initialize creates the
        // manager they log and do nothing.
        if (foregroundServiceManager != null) {
            foregroundServiceManager?.startForegroundService(deviceName, deviceAddress)
        } else {
            Log.d(TAG, "前台服务管理器未初始化")
        }
    }
    
    /**
     * 停止前台服务
     */
    fun stopForegroundService() {
        if (foregroundServiceManager != null) {
            foregroundServiceManager?.stopForegroundService()
        } else {
            Log.d(TAG, "前台服务管理器未初始化")
        }
    }
    
    /**
     * 启动设备连接时的前台服务
     */
    private fun startForegroundServiceForConnection() {
       if (foregroundServiceManager != null) {
            foregroundServiceManager?.startForegroundServiceForConnection(
                getConnectedDeviceAddress(),
                connectionState.value
            )
        } else {
            Log.d(TAG, "前台服务管理器未初始化")
        }
    }
    
    /**
     * 停止设备连接时的前台服务
     */
    private fun stopForegroundServiceForConnection() {
        if (foregroundServiceManager != null) {
            foregroundServiceManager?.stopForegroundServiceForConnection()
        } else {
            Log.d(TAG, "前台服务管理器未初始化")
        }
    }
    
    /**
     * 更新连接设备通知
     */
    fun updateNotification(deviceName: String?, deviceAddress: String?, isConnected: Boolean) {
        if (foregroundServiceManager != null) {
            foregroundServiceManager?.updateNotification(deviceName, deviceAddress, isConnected)
        } else {
            Log.d(TAG, "前台服务管理器未初始化")
        }
    }

    // 初始化状态
    private var isInitialized = false
    private var isPairingReceiverRegistered = false
    /**
     * While true, connect() returns before reading or touching the stored pairing, so no SPP
     * reconnect is started.
     */
    var isEnterOta = false

    /**
     * connectSppByMacAddress sets this to its first address, even when that address is all zeros.
     */
    var prepareDevice = ""
    //当前蓝牙链接设备
    var currentDevice = ""
    var callTranslationMode = 0
    @Volatile
    internal var isCallTranslationMode = false
    
    // OPUS 音频编解码管理器
    private lateinit var lxOpusAudioManager: LXOpusAudioManager
    /**
     * Lazy-initialization flag for lxOpusAudioManager: ensureOpusAudioManagerInitialized sets it
     * after the first successful initialize(), and cleanup clears it.
     */
    private var isOpusAudioManagerReady = false

    /**
     * Set true by startOpusStreamDecoding and false by stopOpusStreamDecoding. feedWakeOpusPayload
     * will not start or restart a decoder while it is false, so packets that arrive after a stop
     * are dropped.
     */
    @Volatile
    internal var opusDecodeWanted = false
    /**
     * Volatile because scan callbacks, the timeout runnable and updateConnectionState can touch it
     * from different threads.
     */
    @Volatile
    private var isScanning = false

    // 通话字节数统计（计算每秒接收和发送的字节数，不输出）
    private var bytesReceivedInCurrentSecond = 0
    private var bytesSentInCurrentSecond = 0
    private var lastStatisticsTime = System.currentTimeMillis()
    private val statisticsHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and reposts itself every 1000 ms. Once at least a second has passed
     * since lastStatisticsTime, it zeroes both counters and starts a new window. For example, with
     * lastStatisticsTime 0 and now 1500, elapsed is 1500, which is at least 1000, so the counters
     * reset and the window starts at 1500.
     */
    private val statisticsRunnable = object : Runnable {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            val elapsed = currentTime - lastStatisticsTime
            if (elapsed >= 1000) {
                bytesReceivedInCurrentSecond = 0
                bytesSentInCurrentSecond = 0
                lastStatisticsTime = currentTime
            }
            statisticsHandler.postDelayed(this, 1000)
        }
    }
    
    /**
     * 开始统计字节数
     */
    private fun startBytesStatistics() {
        // Resets the received counter and the window start, then posts the first run at once. The
        // runnable keeps itself alive from then on.
        bytesReceivedInCurrentSecond = 0
        lastStatisticsTime = System.currentTimeMillis()
        statisticsHandler.post(statisticsRunnable)
        Log.d(TAG, "开始统计每秒接收字节数")
    }
    
    /**
     * 停止统计字节数
     */
    private fun stopBytesStatistics() {
        // removeCallbacks drops every pending post of the runnable, so one stop ends the loop
        // however many times start was called.
        statisticsHandler.removeCallbacks(statisticsRunnable)
        Log.d(TAG, "停止统计每秒接收字节数")
    }

    /**
     * FIFO of characteristics whose CCCD still has to be written. The head is the one being
     * written. Writes are issued one at a time because an Android GATT connection accepts only one
     * outstanding operation.
     */
    private val notificationSetupQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * Retry count per characteristic UUID. Both request failures in
     * processNextNotificationDescriptor and failed callbacks in onDescriptorWrite increase it, so
     * they share one budget.
     */
    private val notificationAttempts = mutableMapOf<UUID, Int>()
    /**
     * Gate that stops processNextNotificationDescriptor from issuing a second write before
     * onDescriptorWrite arrives for the first.
     */
    private var isDescriptorWriteInProgress = false
    /**
     * Set only when a non-OTA channel fails in onDescriptorWrite past the attempt limit. When the
     * queue drains, it makes the link report state 4 instead of 5.
     */
    private var notificationSetupFailed = false
    /**
     * With the count starting at 0, a channel that keeps failing in
     * processNextNotificationDescriptor goes 0→1→2→3 and is dropped on the fourth failure. That
     * means four tries, spaced notificationRetryDelayMs apart.
     */
    private const val maxNotificationAttempts = 3
    private const val notificationRetryDelayMs = 400L
    /** 服务发现后首次写 CCCD 前的延迟 */
    private const val initialNotificationDelayMs = 2000L

    // SPP数据轮询队列
    private val sppDataReceiveQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Guard for the SPP worker. Its compareAndSet calls make start and stop happen at most once
     * per transition.
     */
    private val isSppDataProcessing = AtomicBoolean(false)

    /**
     * 设置连接状态并通知回调
     */
    private fun updateConnectionState(state: Int) {
        // 确保在主线程中更新LiveData
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the value is set at once. From other threads postValue applies it
            // later on the main thread, so reads of connectionState.value made right after this
            // call off the main thread can still return the old state.
            connectionState.value = state
        } else {
            connectionState.postValue(state)
        }
        Log.d(TAG, "fdp--------- 更新连接状态: ${connectionState.value.toString()}")
        // Listeners get the new state directly, on the calling thread, without waiting for the
        // posted LiveData update.
        notifyConnectionStateChanged(state)
          // 连接/就绪：停止扫描
          if (state == 1 || state == 2 || state == 5) {
              // Any active or ready link (1, 2 or 5) ends a running scan, so scanning never runs
              // alongside a connection.
              if (isScanning) {
                  stopScan()
              }
          }
          // 获取当前连接设备信息
          val gatt = bluetoothGatt
          // In onConnectionStateChange this method runs before disconnectGatt, so for state 0 the
          // GATT and its device are still set, and the notification can name the device that
          // dropped.
          val currentDeviceAddress = gatt?.device?.address
          val currentDeviceName = gatt?.device?.name
          
          // States 3 and 5 change neither the notification nor the byte statistics.
          when (state) {
              1 -> { // CONNECTING
                  // 启动连接时的前台服务
                  startForegroundService(currentDeviceName,currentDeviceAddress)
              }
              2 -> { // CONNECTED
                  // 更新连接时的前台通知
                  updateNotification(currentDeviceName, currentDeviceAddress, true)
                  // 开始统计每秒接收的字节数
                  startBytesStatistics()
              }
              0, 4 -> { // DISCONNECTED or FAILED
                  // 更新断开时的前台通知
                  updateNotification(currentDeviceName, currentDeviceAddress, false)
                  // 停止统计每秒接收的字节数
                  stopBytesStatistics()
              }
          }
    }


    // 配置相关
    private val REPLY_TIMEOUT_MS = 1000L
    
    // MTU协商
    private fun requestMaxMtu(gatt: BluetoothGatt) {
        // true only means the request was queued. The MTU that is actually granted arrives later
        // in onMtuChanged.
        try {
            val granted = gatt.requestMtu(maxMtu)
            if (granted) {
                Log.d(TAG, "请求MTU $maxMtu 成功")
            } else {
                Log.d(TAG, "请求MTU $maxMtu 失败")
            }
        } catch (e: Exception) {
            Log.d(TAG, "请求MTU异常: ${e.message}", e)
        }
    }
    
    /**
     * 确保当前MTU至少达到给定值；若不足则尝试协商更高值并等待回调确认。
     * @param minMtu 目标最小MTU（包含ATT头的字节数）
     * @param timeoutMs 等待协商结果的超时时间（毫秒）
     * @return true 表示当前MTU已满足或协商成功；false 表示失败或超时
     */
    fun ensureMtuAtLeast(minMtu: Int = minStorageFileMtu, timeoutMs: Long = 3000): Boolean {
        // Blocks the calling thread for up to timeoutMs while onMtuChanged is awaited. It returns
        // true at once when the MTU is already large enough and false at once when there is no
        // GATT.
        if (currentMtu >= minMtu) {
            Log.d(TAG, "当前 MTU=$currentMtu 已满足 >= $minMtu")
            return true
        }
        val gatt = bluetoothGatt
        if (gatt == null) {
            Log.d(TAG, "ensureMtuAtLeast 失败: GATT 未连接")
            return false
        }
        val latch: CountDownLatch
        // Counting down the old latch releases any earlier waiter. That caller then returns
        // currentMtu >= its own target. The new latch and target are published together under the
        // lock.
        synchronized(mtuEnsureLock) {
            // 释放之前挂起的等待
            pendingMtuLatch?.countDown()
            latch = CountDownLatch(1)
            pendingMtuLatch = latch
            pendingMtuTarget.set(minMtu)
        }

        // 请求最高的目标（不低于 maxMtu），统一通过 onMtuChanged 流程处理
        val targetMtu = maxOf(minMtu, maxMtu).coerceIn(23, Modules.BLE.MAX_MTU)
        return try {
            Log.d(TAG, "当前 MTU=$currentMtu < $minMtu，请求协商 MTU=$targetMtu")
            val granted = gatt.requestMtu(targetMtu)
            // On a rejected request the latch is removed only if it is still this call's latch.
            // The identity check keeps a newer caller's latch in place.
            if (!granted) {
                synchronized(mtuEnsureLock) {
                    if (pendingMtuLatch === latch) {
                        pendingMtuLatch = null
                        pendingMtuTarget.set(0)
                    }
                }
                return currentMtu >= minMtu
            }
            val ok = try {
                // await returns false on timeout and the interrupt is turned into false. Either
                // way the result is decided by currentMtu, not by whether the latch fired.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) { false }
            synchronized(mtuEnsureLock) {
                if (pendingMtuLatch === latch) {
                    pendingMtuLatch = null
                    pendingMtuTarget.set(0)
                }
            }
            Log.d(TAG, "ensureMtuAtLeast 结束: waited=$ok currentMtu=$currentMtu target=$minMtu")
            currentMtu >= minMtu
        } catch (e: Exception) {
            Log.d(TAG, "ensureMtuAtLeast requestMtu 异常: ${e.message}", e)
            synchronized(mtuEnsureLock) {
                if (pendingMtuLatch === latch) {
                    pendingMtuLatch = null
                    pendingMtuTarget.set(0)
                }
            }
            // 即使异常也返回当前结果
            currentMtu >= minMtu
        }
    }

    /**
     * The only GATT callback passed to connectGatt. Its handlers run on a thread chosen by the
     * system, while the notification-queue retries run on the main looper.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val txPhyStr = getPhyString(txPhy)
                val rxPhyStr = getPhyString(rxPhy)
                Log.d(TAG, "当前PHY状态: TX=$txPhyStr, RX=$rxPhyStr")
            } else {
                Log.d(TAG, "读取PHY状态失败: status=$status")
            }
        }

        // Three outcomes: success with STATE_CONNECTED reports state 2 and starts service
        // discovery; any STATE_DISCONNECTED, whatever the status, reports 0, closes the GATT and
        // re-arms the background scan; every other combination reports 4 and closes the GATT.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {

            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                updateConnectionState(2)
                Log.d(TAG, "成功连接Ble蓝牙设备:${g.device.name}")
                companionManager?.unregisterBackgroundScan()
                // Discovery results arrive in onServicesDiscovered, which sets up characteristics
                // and notifications. Until then, writers see the characteristic fields still null.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                updateConnectionState(0)
                Log.d(TAG, "监听到已断开连接")
                disconnectGatt()
                val uuid = companionManager?.getPairedUuid()
                val mac = companionManager?.getPairedMacAddress()
                val name = companionManager?.getPairedName()
                // Re-arms background scanning from the stored pairing. Null values from the
                // companion manager are passed on unchanged.
                companionManager?.registerBackgroundScan(mac, name, uuid) //重连的时候
            } else {
                updateConnectionState(4)
                Log.d(TAG, "监听到连接错误")
                disconnectGatt()
            }


        }

        // Logs only. A failed PHY update leaves the link running on whatever PHY is in use.
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            Log.d(TAG, "PHY更新回调: status=$status, txPhy=$txPhy, rxPhy=$rxPhy")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val txPhyStr = getPhyString(txPhy)
                val rxPhyStr = getPhyString(rxPhy)
                Log.d(TAG, "PHY更新成功: TX=$txPhyStr, RX=$rxPhyStr")
            } else {
                // PHY更新失败的具体原因分析
                when (status) {
                    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> {
                        Log.d(TAG, "设备不支持PHY更新，将继续使用1M PHY进行通信")
                    }

                    133 -> {
                        Log.d(TAG, "PHY更新出现一般性错误，可能是设备兼容性问题")
                    }

                    else -> Log.d(TAG, "PHY更新失败: status=$status，设备可能不支持2M PHY")
                }
            }
        }

        // Any non-success status reports state 4 and stops here, so no characteristic is set up
        // and the notification queue stays as it was.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // 服务发现失败
                updateConnectionState(4)
                return
            }
            // Each lookup is null-safe. A missing service leaves its characteristics null, and
            // null characteristics are simply left out of the notification queue below.
            val audioService = g.getService(BleConst.AUDIO_PRIMARY_SERVICE_UUID)
            notifyChar = audioService?.getCharacteristic(BleConst.AUDIO_NOTIFY_CHAR_UUID)
            writeChar = audioService?.getCharacteristic(BleConst.AUDIO_WRITE_CHAR_UUID)

            val lxService = g.getService(BleConst.LX_SERVICE_UUID)
            lxnotifyChar = lxService?.getCharacteristic(BleConst.LX_AUDIO_CHAR_UUID)
            lxwriteChar = lxService?.getCharacteristic(BleConst.LX_WRITE_AUDIO_CHAR_UUID)

            // OTA：独立发现 OTA 服务下的通知/写特征
            val otaService = g.getService(BleConst.OTA_SERVICE_UUID)
            otaNotifyChar = otaService?.getCharacteristic(BleConst.OTA_NOTIFY_CHAR_UUID)
            otaWriteChar = otaService?.getCharacteristic(BleConst.OTA_WRITE_CHAR_UUID)
            if (otaWriteChar != null) {
                Log.d(TAG, "发现 OTA 专用通道 FF12/FF15，OTA 将使用 AB FOT 新协议（与 LX 隔离）")
            }

            // 先在音频服务中查找一键双连特征，找不到再查 LX 服务
            dualConnectionNotifyChar =
                listOf(audioService, lxService)
                    .asSequence()
                    .mapNotNull { svc ->
                        svc?.characteristics?.firstOrNull {
                            // The audio service is searched first and the LX service second. The
                            // first characteristic whose UUID matches becomes the dual-connection
                            // channel.
                            BleConst.isDualConnectionCharacteristicUuid(it.uuid)
                        }
                    }
                    .firstOrNull()

            Log.d(TAG, "找到通话音频服务所需特征")

            // 启动字节数统计（每秒统计接收的字节数）
            startBytesStatistics()

            // 设置写入类型
            writeChar?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // All three write channels use write-without-response. Command and OTA writes
            // therefore get no per-write acknowledgement, except the OTA write callback handled in
            // onCharacteristicWrite.
            lxwriteChar?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            otaWriteChar?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

            // 设置通知
            notificationSetupQueue.clear()
            // The queue order sets the CCCD write order: audio notify, LX notify, OTA notify, then
            // the dual-connection channel.
            notifyChar?.let { notificationSetupQueue.add(it) }
            lxnotifyChar?.let { notificationSetupQueue.add(it) }
            otaNotifyChar?.let { notificationSetupQueue.add(it) }
            // The dual-connection channel is queued only if it can notify or indicate. Otherwise
            // setupNotifications would reject it on every try and use up its retries for nothing.
            dualConnectionNotifyChar?.let { c ->
                if ((c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                    (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ) {
                    notificationSetupQueue.add(c)
                }
            }
            // Counts start at 0 for each channel of the new connection, so retries left over from
            // an earlier connection do not carry over.
            notificationAttempts.clear()
            notifyChar?.let { notificationAttempts[it.uuid] = 0 }
            lxnotifyChar?.let { notificationAttempts[it.uuid] = 0 }
            otaNotifyChar?.let { notificationAttempts[it.uuid] = 0 }
            dualConnectionNotifyChar?.let { c ->
                if ((c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                    (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ) {
                    notificationAttempts[c.uuid] = 0
                }
            }
            // Both flags are cleared so that an interrupted or failed setup on an earlier link
            // cannot block or fail this one.
            isDescriptorWriteInProgress = false
            notificationSetupFailed = false
            // 延迟开始写 CCCD
            Handler(Looper.getMainLooper()).postDelayed(
                { processNextNotificationDescriptor(g) },
                initialNotificationDelayMs
            )
        }

        // Routing is checked in order: LX, then OTA, then audio; the dual-connection channel is
        // only logged, and unknown UUIDs are logged. A null value is ignored.
        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic
        ) {
            val value = c.value ?: return
            if (c.uuid == BleConst.LX_AUDIO_CHAR_UUID) {
                Log.i(
                    TAG,
                    "[BleCmd] LX通知 uuid=${c.uuid} len=${value.size} head=${value.take(8).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }}"
                )
                // LX notifications carry command replies and are parsed by commandSender, which
                // also owns the reply timeout started when the link becomes ready.
                commandSender.processLXDeviceNotification(value)
                return
            }
            if (c.uuid == BleConst.OTA_NOTIFY_CHAR_UUID) {
                Log.i(
                    TAG,
                    "[AbFot] FF14通知 len=${value.size} head=${value.take(8).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }}"
                )
                // The lateinit check stops an early notification from throwing
                // UninitializedPropertyAccessException.
                if (::deviceController.isInitialized) {
                    deviceController.onAbFotNotification(value)
                }
                return
            }
            when (c.uuid) {
                BleConst.AUDIO_NOTIFY_CHAR_UUID -> {
                    // 统计接收的字节数（用于每秒统计）
                    bytesReceivedInCurrentSecond += value.size
                    // The whole payload is logged in hex on every audio notification, before it
                    // goes to the decoder.
                    Log.d(TAG, "收到音频数据: ${value.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }} 长度: ${value.size}")
                    feedWakeOpusPayload(value)
                }
                else -> {
                    // Reports on the dual-connection channel are only logged here and go no
                    // further.
                    if (BleConst.isDualConnectionCharacteristicUuid(c.uuid)) {
                        Log.d(
                            TAG,
                            "一键双连通道通知: ${
                                value.joinToString(" ") { b -> "0x%02X".format(b) }
                            }"
                        )
                        return
                    }
                    Log.d(
                        TAG,
                        "收到未知特征数据: ${c.uuid}, 数据=${
                            value.joinToString(", ") { b ->
                                "0x%02X".format(b)
                            }
                        }"
                    )
                }
            }
        }

        // Only successful writes to the OTA write characteristic are forwarded. Failed OTA writes
        // and writes on other channels produce nothing.
        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) {
            if (c.uuid == BleConst.OTA_WRITE_CHAR_UUID &&
                status == BluetoothGatt.GATT_SUCCESS &&
                ::deviceController.isInitialized
            ) {
                deviceController.onAbFotWriteComplete()
            }
        }

        // For example, if the audio notify CCCD fails in this callback four times, the count goes
        // 0→1→2→3, each failure rewriting the same head through processNextNotificationDescriptor.
        // The fourth failure finds the count at 3 and, because the channel is not OTA, marks the
        // setup failed and drops it.
        override fun onDescriptorWrite(
            g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int
        ) {
            Log.d(TAG, "通知描述符")
            // Cleared first so that the call to processNextNotificationDescriptor at the end can
            // issue the next write.
            isDescriptorWriteInProgress = false
            // A channel leaves the queue once its write succeeds or has failed past the attempt
            // limit.
            var channelDone = status == BluetoothGatt.GATT_SUCCESS
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "通知描述符写入成功: ${d.characteristic.uuid}")
            } else {
                Log.d(TAG, "通知描述符写入失败($status): ${d.characteristic.uuid}")
                val characteristicUuid = d.characteristic.uuid
                val attempts = notificationAttempts[characteristicUuid] ?: 0
                if (attempts < maxNotificationAttempts) {
                    notificationAttempts[characteristicUuid] = attempts + 1
                } else if (characteristicUuid == BleConst.OTA_NOTIFY_CHAR_UUID) {
                    // OTA 通知开启失败不影响连接就绪
                    Log.d(TAG, "OTA 通知 FF14 开启失败，跳过（不影响连接就绪）")
                    channelDone = true
                } else {
                    // Past the attempt limit on any other channel, the whole setup is marked
                    // failed and the channel is dropped, so state 4 is reported instead of 5 once
                    // the queue drains.
                    notificationSetupFailed = true
                    channelDone = true
                }
            }

            // The head is removed only when the callback belongs to it, so a callback for another
            // characteristic cannot pop the wrong entry.
            if (channelDone &&
                notificationSetupQueue.isNotEmpty() &&
                notificationSetupQueue.first().uuid == d.characteristic.uuid
            ) {
                notificationSetupQueue.removeFirst()
                notificationAttempts.remove(d.characteristic.uuid)
            }

            // Called after every result. On a retry the same head is rewritten at once, without
            // the notificationRetryDelayMs pause used for request failures.
            processNextNotificationDescriptor(g)
        }
        // currentMtu changes only on success. Whatever the status, a pending ensureMtuAtLeast
        // waiter is then checked against its target.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                currentMtu = mtu
                Log.d(TAG, "MTU协商成功: $mtu 字节")
                // Used only for the log line: mtu 247 gives 242, and mtu 517 gives 512, the cap.
                val dataSize = (mtu - 5).coerceAtMost(512)
                
                Log.d(TAG, "更新音频块大小为: $dataSize 字节")
            } else {
                Log.d(TAG, "MTU协商失败: status=$status，使用默认MTU: $currentMtu")
            }
            // 通知等待中的调用方（若已达到目标即可唤醒）
            val target = pendingMtuTarget.get()
            // The waiter is released only once its target is reached. If the peer grants 247
            // against a target of 252, the latch stays up and ensureMtuAtLeast returns false after
            // its timeout.
            if (target > 0 && currentMtu >= target) {
                synchronized(mtuEnsureLock) {
                    pendingMtuLatch?.countDown()
                    pendingMtuLatch = null
                    pendingMtuTarget.set(0)
                }
            }
        }
    }

    /**
     * 检查所有SPP连接是否都完成（成功或失败）
     */
    internal fun checkSppConnectionCompletion(isSuccess: Boolean) {
        // Responses are counted only while SPP connections are awaited; connectSppByMacAddress
        // sets expectedSppConnections.
        if (this.expectedSppConnections > 0) {
            // With two channels expected, a success makes the count 1 and a later failure makes it
            // 2. The count then equals 2 with the failure flag set, so all SPP links are closed
            // and openCallTranslation runs.
            sppResponseCount++
            if (!isSuccess) {
                sppConnectionFailed = true
            }

            Log.d(TAG, "SPP连接响应: $sppResponseCount / ${this.expectedSppConnections}, 失败标记: $sppConnectionFailed")

            // 如果所有通道都完成，检查结果
            if (sppResponseCount == this.expectedSppConnections) {
                // This acts once, when the last expected response arrives. Any single failure
                // disconnects every SPP link and opens call translation. Responses past expectedSppConnections
                // never match the count again.
                if (sppConnectionFailed) {
                    Log.d(TAG, "SPP连接部分失败，触发断开与CallTranslation")
                    sppConnectionManager.disconnect()
                    deviceController.openCallTranslation()
                }
            }
        }
    }

    /**
     * 回调接口
     */
    interface Callback {
        /**
         * 扫描结果回调
         * @param devices 设备列表
         */
        fun onScanResult(devices: List<Map<String, Any>>)

        /**
         * 连接状态变化回调
         * @param state 连接状态
         */
        fun onConnectionStateChanged(state: Int)

        /**
         * 音频数据接收回调
         * @param data 音频数据
         * @param channel 通道
         */
        fun onAudioDataReceived(data: ByteArray, channel: Int)

        /**
         * 第二芯片详细连接状态变化回调
         */
        fun onSecondaryChipConnectionStateChangedDetail(state: Int, deviceAddress: String?, reason: String?)

        /**
         * 第二芯片连接数量变化回调
         */
        fun onSecondaryChipConnectionsCountChanged(count: Int, addresses: List<String>)
        
        /**
         * 唤醒信号回调
         */
        fun onWakeupSignalReceived()

        /**
         * The last four hooks have empty default bodies, so implementers may skip them. The other
         * seven methods must be implemented.
         */
        fun onWakeupEnded() {}

        fun onCallTranslationRequested(started: Boolean) {}

        fun onMeetingLiveRecordingRequested(status: Int) {}

        /** 后台 AI 语音助手唤醒 */
        fun onAiWakeRequested(started: Boolean) {}


        /**
         * 接收到设备信息回调
         * @param infoType 信息类型
         * @param infoData 设备信息数据
         */
        fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>)
    }

    /**
     * 初始化BLE服务
     */
    fun initialize(appContext: Context): Boolean {
        // Returns true at once after a successful run. When a step throws, isInitialized stays
        // false and a later call repeats every step, creating new managers.
        if (isInitialized) return true

        return try {
            this.context = appContext.applicationContext
            
            // 初始化前台服务管理器
            foregroundServiceManager = BleForegroundServiceManager(this.context)
            // A failed foreground-manager setup is only logged. Initialization continues, and the
            // foreground wrappers then delegate to a manager that reported failure.
            if (foregroundServiceManager?.initialize() != true) {
                Log.d(TAG, "前台服务管理器初始化失败")
            }
            
            BleWakeMeetingRecorder.install(this.context)
            
            bluetoothManager =
                this.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // adapter is null without Bluetooth hardware, and the LE scanner is null while
            // Bluetooth is off. startScan deals with a null scanner by calling reinitializeBle.
            bluetoothAdapter = bluetoothManager.adapter
            bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
            scanHandler = Handler(Looper.getMainLooper())
            recordfile = RecordingFile(this.context)
            recordfile!!.fileName = "decoded_audio"
            recordfile1 = RecordingFile(this.context)
            recordfile1!!.fileName = "decoded_audio_repack"
            
            // 创建 OPUS 音频管理器（资源在首次使用时初始化）
            lxOpusAudioManager = LXOpusAudioManager(this.context)
            setupOpusAudioManagerCallback()
            // The interval lambda reads AUDIO_SEND_INTERVAL each time it runs, so updates from
            // processAudioData reach the mixer without rebuilding it.
            audioMixer = StereoPcmMixer(this.context, lxOpusAudioManager) { AUDIO_SEND_INTERVAL.toInt() }
            
            // 初始化命令发送管理器
            initializeCommandSender()
            // 初始化设备控制模块
            deviceController = BleDeviceController(this.context, this@BleService, commandSender)
            // The hook may be called from the audio ingress at any time, so it checks
            // deviceController and catches errors instead of letting them escape.
            DeviceToAstAudioIngress.closeDeviceRecordingHook = {
                try {
                    if (::deviceController.isInitialized) deviceController.closeCodec()
                } catch (e: Exception) {
                    Log.d(TAG, "closeDeviceRecordingHook failed: ${e.message}")
                }
            }
            // 初始化SPP连接管理器
            initializeSppConnectionManager()
            // Set only after every step above has finished without throwing.
            isInitialized = true
            true
        } catch (e: Exception) {
            Log.d(TAG, "BLE服务初始化失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 初始化命令发送管理器
     */
    private fun initializeCommandSender() {
        commandSender.setCallback(BleServiceCommandSenderCallback())
    }

    /**
     * 注册远程设备配对广播接收器
     */
    internal fun initializeBluetoothPairingReceiver() {
        // Registered at most once, guarded by isPairingReceiverRegistered. Registering also
        // switches auto-pairing on.
        try {
            if (!isPairingReceiverRegistered) {
                bluetoothPairingReceiver = BluetoothPairingReceiver()
                val filter = IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    priority = 1000  // 设置最高优先级
                }
                context.registerReceiver(bluetoothPairingReceiver, filter)
                isPairingReceiverRegistered = true
                
                // 默认启用自动配对
                BluetoothPairingReceiver.setAutoPairingEnabled(true)
                Log.d(TAG, "蓝牙配对广播接收器注册成功，优先级: ${filter.priority}")
            }
        } catch (e: Exception) {
            Log.d(TAG, "注册蓝牙配对广播接收器失败: ${e.message}", e)
        }
    }
    
    /**
     * 注销远程设备配对广播接收器
     */
    private fun unregisterBluetoothPairingReceiver() {
        // Auto-pairing is switched off before the receiver is unregistered, and the flag and
        // reference are cleared only after unregisterReceiver returns.
        try {
            if (isPairingReceiverRegistered && bluetoothPairingReceiver != null) {
                // 禁用自动配对
                BluetoothPairingReceiver.setAutoPairingEnabled(false)
                
                context.unregisterReceiver(bluetoothPairingReceiver)
                isPairingReceiverRegistered = false
                bluetoothPairingReceiver = null
                Log.d(TAG, "蓝牙配对广播接收器注销成功")
            }
        } catch (e: Exception) {
            Log.d(TAG, "注销蓝牙配对广播接收器失败: ${e.message}", e)
        }
    }

    /**
     * 添加回调
     */
    fun addCallback(callback: Callback): Boolean {
        // Listeners are compared with equals. A second add of the same listener returns false and
        // leaves the list unchanged.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
            Log.d(TAG, "已添加BLE回调, 当前回调数: ${callbacks.size}")
            return true
        }
        return false
    }

    /**
     * 移除回调
     */
    fun removeCallback(callback: Callback): Boolean {
        val removed = callbacks.remove(callback)
        if (removed) {
            Log.d(TAG, "已移除BLE回调, 当前回调数: ${callbacks.size}")
        }
        return removed
    }

    /**
     * 清除所有回调
     */
    fun clearCallbacks() {
        callbacks.clear()
        Log.d(TAG, "已清除所有BLE回调")
    }


    /**
     * Right-channel PCM is dropped, not buffered, while the mixer is missing or stopped, so audio
     * sent before the mixer starts is lost.
     */
    fun writeExternalRightAudioData(data: ByteArray) {
        Log.d(TAG, "writeExternalRightAudioData (右声道), data size: ${data.size}")
        if (data.isEmpty()) {
            Log.d(TAG, "右声道音频数据为空，跳过处理")
            return
        }
        if (!::audioMixer.isInitialized || !audioMixer.isRunning) {
            Log.d(TAG, "合成线程未启动，跳过右声道入队 size=${data.size}")
            return
        }
        audioMixer.writeRight(data)
    }
    
    /**
     * 接收外部左声道音频数据，在音频合成模块中与右声道合成为立体声
     * @param data PCM 16bit 原始音频数据
     */
    fun writeExternalLeftAudioData(data: ByteArray) {
        if (data.isEmpty()) {
            Log.d(TAG, "左声道音频数据为空，跳过处理")
            return
        }
        if (!::audioMixer.isInitialized || !audioMixer.isRunning) {
            Log.d(TAG, "合成线程未启动，跳过左声道入队 size=${data.size}")
            return
        }
        Log.d(TAG, "writeExternalLeftAudioData (左声道), data size: ${data.size}")
        // 只入队给合成线程
        audioMixer.writeLeft(data)
    }
    /**
     * Turning the mode off also stops the mixer, and errors from stop are ignored. Turning it on
     * only sets the flag; the mixer is not started here.
     */
    fun setCallTranslationMode(enabled:Boolean) {
        isCallTranslationMode = enabled
        if (!enabled) {
            if (::audioMixer.isInitialized) {
                try { audioMixer.stop() } catch (_: Exception) {}
            }
        }
    }

    /**
     * True when either the volatile flag or the separate integer mode is set. Any non-zero
     * callTranslationMode counts as active.
     */
    fun isCallTranslationActive(): Boolean {
        return isCallTranslationMode || (callTranslationMode != 0)
    }

    /**
     * 重新获取蓝牙适配器与BLE扫描器
     */
    fun reinitializeBle() {
        // Fetches the adapter and LE scanner again. This is needed after Bluetooth was off at
        // initialize time, when the scanner came back null.
        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
    }

    /**
     * States 1, 2 and 5 on either BLE or SPP count as busy; 0, 3 and 4 do not. A null LiveData
     * value is read as 0.
     */
    private fun isTransportConnectedOrConnecting(): Boolean {
        val bleState = connectionState.value ?: 0
        if (bleState == 1 ||
            bleState == 2 ||
            bleState == 5
        ) {
            return true
        }
        val sppState = SppService.connectionState.value ?: 0
        return sppState == 1 ||
            sppState == 2 ||
            sppState == 5
    }

    /**
     * 开始扫描BLE设备
     * @param uuids 服务UUID列表
     * @param timeout 扫描持续时间（毫秒）
     * @param force 已连接或正在扫描时是否仍强制扫描
     * @return 是否成功开始扫描
     */
    fun startScan(
        uuids: List<String>,
        timeout: Long = Modules.BLE.ACTIVE_SCAN_DURATION_MS,
        force: Boolean = false
    ): Boolean {
        // Each guard returns false without scanning. A forced call goes past the busy-link check
        // and restarts a scan that is already running.
        if (!isInitialized) {
            Log.d(TAG, "BLE服务未初始化")
            return false
        }
        // App 已连接/连接中时跳过 BLE 主动扫描，除非强制扫描
        if (!force && isTransportConnectedOrConnecting()) {
            Log.d(TAG, "App 已连接或连接中，跳过 BLE 主动扫描")
            return false
        }
        if (force && isTransportConnectedOrConnecting()) {
            Log.d(TAG, "强制扫描：已连接状态下仍启动 BLE 主动扫描")
        }

        if (!BlePermissions.hasBluetoothScanPermission(context)) {
            Log.d(TAG, "开始扫描失败: 缺少 BLUETOOTH_SCAN 权限")
            return false
        }
        // A null scanner triggers reinitializeBle, but this call still returns false, so the
        // caller has to call startScan again.
        val scanner = bluetoothLeScanner ?: run {
            Log.d(TAG, "bluetoothLeScanner == null，尝试重启蓝牙")
            reinitializeBle()
            return false
        }
        if (isScanning) {
            if (force) {
                Log.d(TAG, "强制扫描：停止当前会话后重启")
                stopScan()
            } else {
                Log.d(TAG, "已在扫描中，跳过重复 startScan")
                return false
            }
        }

        Log.d(TAG, "开始主动扫描BLE设备...")
        // The cache is emptied on each new scan, so getDeviceInfo and getDeviceInfos only see
        // devices reported since the latest start.
        scanResults.clear()

        // 规范化扫描UUID，无效的跳过
        val normalizedScanUuids = uuids
            .mapNotNull { raw ->
                val uuid = BleConst.uuidForBleScanFilter(raw)
                // UUIDs are lowercased so they match the lowercased strings built in
                // matchesActiveScanServiceUuid. toSet removes duplicates, so the same UUID given
                // twice counts once against the filter limit.
                when {
                    uuid != null -> uuid.toString().lowercase()
                    else -> {
                        Log.d(TAG, "跳过无效扫描UUID（需4位十六进制或36位标准串）: $raw")
                        null
                    }
                }
            }
            .toSet()
        // Stored before the scan starts because scanCallback filters against it. An empty set
        // turns application-side filtering off.
        activeScanServiceUuids = normalizedScanUuids
        val scanFilters = mutableListOf<ScanFilter>()
        // 超过硬件过滤建议上限时不设系统过滤器，改用应用层 matchesActiveScanServiceUuid
        if (normalizedScanUuids.isNotEmpty() &&
            normalizedScanUuids.size <= Modules.BLE.MAX_SCAN_FILTER_UUIDS
        ) {
            // Three UUIDs give three system filters. Nine, which is more than
            // MAX_SCAN_FILTER_UUIDS, give none, so every advertisement is delivered and filtered
            // in matchesActiveScanServiceUuid. An empty list also gives no filters, and then every
            // result passes.
            normalizedScanUuids.forEach { uuidStr ->
                val builder = ScanFilter.Builder()
                val uuid = UUID.fromString(uuidStr)
                builder.setServiceUuid(ParcelUuid(uuid))
                scanFilters.add(builder.build())
                Log.d(TAG, "添加扫描过滤器UUID: $uuidStr")
            }
        } else if (normalizedScanUuids.size > Modules.BLE.MAX_SCAN_FILTER_UUIDS) {
            Log.d(
                TAG,
                "扫描UUID数量(${normalizedScanUuids.size})超过硬件过滤建议上限(${Modules.BLE.MAX_SCAN_FILTER_UUIDS})，" +
                    "将启用应用层UUID过滤（系统层不过滤）"
            )
        }


        // Low-power mode with immediate, per-advertisement reports. scanCallback sees repeated
        // results for the same device and updates the cached entry each time.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)  // 低功耗模式
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)  // 立即报告，不延迟
            .build()

        return try {
            scanner.startScan(scanFilters, scanSettings, scanCallback)
            // Set only after startScan returns without throwing. The catch path undoes both scan
            // fields, so a failed start leaves no state behind.
            isScanning = true
            // 设置扫描超时
            scanHandler.postDelayed({
                // The timeout runs on scanHandler, so a stopScan before then removes it, and a
                // stale timeout cannot end a later scan.
                Log.d(TAG, "扫描超时，停止扫描")
                stopScan()
            }, timeout)
            Log.d(
                TAG,
                "已启动BLE扫描，系统过滤器数量: ${scanFilters.size}，应用层过滤UUID数量: ${activeScanServiceUuids.size}"
            )
            true
        } catch (e: Exception) {
            Log.d(TAG, "启动扫描失败: ${e.message}", e)
            isScanning = false
            activeScanServiceUuids = emptySet()
            false
        }
    }

    /**
     * 停止扫描
     * @return 是否成功停止扫描
     */
    fun stopScan(): Boolean {
        // Returns false when there is no scanner or no scan is running. Both branches clear
        // isScanning and the UUID set, even when stopScan throws.
        val scanner = bluetoothLeScanner ?: return false
        if (!isScanning) return false
        Log.d(TAG, "停止主动扫描")
        return try {
            scanner.stopScan(scanCallback)
            // Drops the pending timeout runnable along with everything else queued on scanHandler.
            scanHandler.removeCallbacksAndMessages(null)
            isScanning = false
            activeScanServiceUuids = emptySet()
            true
        } catch (e: Exception) {
            Log.d(TAG, "停止扫描失败: ${e.message}", e)
            isScanning = false
            activeScanServiceUuids = emptySet()
            false
        }
    }

    /**
     * 扫描结果缓存
     */
    private val scanResults = mutableListOf<ScanResult>()
    /**
     * Holds uppercased addresses. The scan callback and getDeviceInfos uppercase before looking
     * up, so the case of the stored address does not matter.
     */
    private val hiddenPairedAddresses = mutableSetOf<String>()

    // 当前扫描请求的服务UUID（小写）
    private var activeScanServiceUuids: Set<String> = emptySet()

    // 设备ID字段缓存（KEY=设备地址，VALUE=字段名到值的映射）
    private val deviceIdFields: MutableMap<String, Map<String, String>> = mutableMapOf()

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return

            // 先做扫描 UUID 过滤
            if (!matchesActiveScanServiceUuid(result)) return
            printDeviceInfo(result)
           
            try {
                // Addresses are uppercased before the hidden-set check. A device without an
                // address is skipped.
                val addr = device.address?.uppercase() ?: return
                if (hiddenPairedAddresses.contains(addr)) {
                    Log.d(TAG, "忽略已隐藏设备的扫描结果: ${device.address}")
                    return
                }
                
                // 服务UUID列表（为空返回 []）
                val uuids = result.scanRecord?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
                
                // 解析设备信息包含 cid、bid、mac 等
                val deviceInfo = printDeviceInfo(result)
           
                // Always carries id, name (defaulting to 未知), rssi and uuids. The advertisement
                // fields below are added only when printDeviceInfo parsed them.
                val finalDevice = mutableMapOf<String, Any>(
                    "id" to device.address,
                    "name" to (device.name ?: "未知"),
                    "rssi" to result.rssi,
                    "uuids" to uuids,
                )
                // 添加 hex 字段
                deviceInfo["hex"]?.let { finalDevice["hex"] = it }
                // 添加 cid、bid、pid 字段（若有）
                deviceInfo["cid"]?.let { finalDevice["cid"] = it }
                deviceInfo["bid"]?.let { finalDevice["bid"] = it }
                deviceInfo["pid"]?.let { finalDevice["pid"] = it }
                // 添加 mac、license 字段（若有）
                deviceInfo["mac"]?.let { finalDevice["mac"] = it }
                deviceInfo["license"]?.let { finalDevice["license"] = it }
                
                // 直接上报扫描结果
                notifyScanResult(listOf(finalDevice))
                
                // 添加到设备列表
                val index = scanResults.indexOfFirst { it.device.address == device.address }
                // The cache holds one entry per address, always the latest result, so RSSI and
                // advertisement data stay current.
                if (index >= 0) {
                    scanResults[index] = result
                } else {
                    scanResults.add(result)
                }
            } catch (e: Exception) {
                Log.d(TAG, "上报扫描结果异常: ${e.message}", e)
            }
        }

        // A failed scan goes through stopScan, which tries to stop and clears the active UUID set.
        // isScanning is then forced false in case stopScan returned early.
        override fun onScanFailed(errorCode: Int) {
            Log.d(TAG, "扫描失败 error=$errorCode")
            stopScan()
            isScanning = false
        }
    }

    /**
     * 扫描回调结果是否命中当前扫描请求的服务 UUID（与系统过滤器、应用层过滤共用同一集合）
     */
    private fun matchesActiveScanServiceUuid(result: ScanResult): Boolean {
        // With active UUIDs {a, b}, an advertisement listing [b] passes and one listing [c] fails.
        // An advertisement with no service UUIDs fails whenever any UUID is active.
        if (activeScanServiceUuids.isEmpty()) return true
        val serviceUuids = result.scanRecord?.serviceUuids
            ?.map { it.uuid.toString().lowercase() }
            .orEmpty()
        if (serviceUuids.isEmpty()) return false
        return serviceUuids.any { it in activeScanServiceUuids }
    }

    /**
     * 根据设备地址获取设备信息
     */
    fun getDeviceInfo(address: String): Map<String, Any?>? {
        // Address matching is exact and case-sensitive. A hit also stops the running scan as a
        // side effect, and a miss returns null.
        val idx = scanResults.indexOfFirst { it.device.address == address }
        Log.d(TAG, "获取设备信息:$address idx:$idx")
        if (idx >= 0) {
            stopScan()
            val result = scanResults[idx]
            return printDeviceInfo(result)
        }
        return null
    }

    // 获取设备名称为deviceName的所有广播包
    fun getDeviceInfos(deviceName: String): List<Map<String, Any?>> {
        // 从已扫描到的设备列表中，过滤出名称为deviceName的设备（忽略已隐藏的配对设备）
        val targetDevices = scanResults.filter {
            // Matches the exact advertised name and skips hidden addresses. Each match is parsed
            // again, which also refreshes deviceIdFields.
            it.device.name == deviceName &&
                !hiddenPairedAddresses.contains(it.device.address.uppercase())
        }

        Log.d(TAG, "找到 ${targetDevices.size} 个名称为 $deviceName 的设备")

        // 如果没找到设备，返回空列表
        if (targetDevices.isEmpty()) {
            return emptyList()
        }

        // 逐个解析广播信息
        val deviceInfo = mutableListOf<Map<String, Any?>>()
        for (result in targetDevices) {
            val info = printDeviceInfo(result)
            deviceInfo.add(info)
        }
        return deviceInfo
        
    }

    /**
     * 从配对列表中隐藏设备（当设备已配对时调用）
     * @param address 设备地址
     */
    fun hideDeviceFromPairList(address: String) {
        // Later scan results from this address are ignored as well. The cache keeps one entry per
        // address, so removing the first match removes it completely.
        try {
            hiddenPairedAddresses.add(address.uppercase())
            
            // 从扫描结果中移除该设备
            val index = scanResults.indexOfFirst { it.device.address.equals(address, ignoreCase = true) }
            if (index >= 0) {
                scanResults.removeAt(index)
                Log.d(TAG, "已从配对列表隐藏设备: $address")
            } else {
                Log.d(TAG, "设备已标记隐藏（当前不在扫描缓存）: $address")
            }
        } catch (e: Exception) {
            Log.d(TAG, "隐藏设备失败: ${e.message}", e)
        }
    }

    /**
     * 从扫描记录的制造商数据字段中提取 cid/bid/pid 以及 MAC、License 原始字节
     */
    private data class ManufacturerInfo(
        val cidHex: String,
        val bidHex: String,
        val pidHex: String,
        val macBytes: ByteArray,        // mfd[7..12]：6字节 MAC 地址
        val licenseBytes: ByteArray,    // mfd[13..22]：10字节 License
    )

    /**
     * Walks the advertising data as length/type/data structures, where the length covers the type
     * byte. With bytes 02 01 06 followed by 18 FF and 23 data bytes, the first structure is
     * skipped (i becomes 3), and the second has dataLen 0x18−1 = 23, so it is parsed. A zero
     * length or a truncated structure ends the walk, and the result is null.
     */
    private fun parseManufacturerIdsFromScanData(scanData: ByteArray): ManufacturerInfo? {
        var i = 0
        while (i < scanData.size) {
            val len = (scanData[i].toInt() and 0xFF)
            if (len == 0) break
            if (i + 1 >= scanData.size) break
            val type = (scanData[i + 1].toInt() and 0xFF)
            val dataStart = i + 2
            val dataLen = len - 1
            // 0xFF is the manufacturer-specific data type. The first such structure with at least
            // 23 bytes is parsed; shorter ones are skipped and the walk continues.
            if (type == 0xFF && dataLen > 0 && dataStart + dataLen <= scanData.size) {
                val mfd = scanData.copyOfRange(dataStart, dataStart + dataLen)
                if (mfd.size >= 23) {
                    // mfd[0..1] = cid, mfd[2..3] = bid, mfd[4..5] = pid
                    val cidHex = "%02X%02X".format(mfd[0], mfd[1])
                    val bidHex = "%02X%02X".format(mfd[2], mfd[3])
                    val pidHex = "%02X%02X".format(mfd[4], mfd[5])
                    // MAC: mfd[7..12] 6字节
                    val mac = mfd.sliceArray(7..12)
                    // License: mfd[13..22] 10字节
                    val license = mfd.sliceArray(13..22)
                    return ManufacturerInfo(cidHex, bidHex, pidHex, mac, license)
                }
            }
            i += 1 + len
        }
        return null
    }

    // 结果打印并解析广播字段
    private fun printDeviceInfo(result: ScanResult): Map<String, Any?> {
        // Returns name and address, plus hex, cid, bid, pid, mac and license when the
        // advertisement holds them. It also stores the three IDs in deviceIdFields by address,
        // which processNextNotificationDescriptor reads once the link is ready.
        val device = result.device
        val scanRecord = result.scanRecord

        val serviceUuids = scanRecord?.serviceUuids?.joinToString(", ") { it.uuid.toString() } ?: "无"

        Log.d(TAG, "tester--------- 扫描到设备: 名称=${device.name ?: "未知"}, 地址=${device.address}, RSSI=${result.rssi}, 服务UUID=[${serviceUuids}]")
        
        val info = mutableMapOf<String, Any?>()
        info["name"] = device.name ?: "未知"
        info["address"] = device.address
        
        val scanData = scanRecord?.bytes

        if (scanData != null) {
            val hexString = scanData.joinToString("") { "%02X".format(it) }
            Log.d(TAG, "tester------------ 广播数据: $hexString")
            info["hex"] = hexString
            
            // 解析 cid/bid/pid 和 mac/license 并赋值给设备信息
            parseManufacturerIdsFromScanData(scanData)?.let { idInfo ->
                info["cid"] = idInfo.cidHex
                info["bid"] = idInfo.bidHex
                info["pid"] = idInfo.pidHex
                // 解码 MAC 地址: 每字节 XOR 0x5A，然后按字节逆序
                val mac = decodeMacFromManufacturer(idInfo.macBytes)
                if (mac != null) {
                    info["mac"] = mac
                    Log.d(TAG, "解析MAC: $mac, addr=${device.address}")
                }
                // 解码 License: 字节逆序
                val license = decodeLicenseFromManufacturer(idInfo.licenseBytes)
                if (license != null) {
                    info["license"] = license
                    Log.d(TAG, "解析License: $license, addr=${device.address}")
                }
                deviceIdFields[device.address] = mapOf("cid" to idInfo.cidHex, "bid" to idInfo.bidHex, "pid" to idInfo.pidHex)
                Log.d(TAG, "解析IDs: cid=${idInfo.cidHex}, bid=${idInfo.bidHex}, pid=${idInfo.pidHex}, addr=${device.address}")
            }
            
            // 遍历服务数据（如果有）
            val serviceDataMap = scanRecord.serviceData
            if (serviceDataMap != null) {
                for ((uuid, data) in serviceDataMap) {
                    val dataHex = data.joinToString("") { "%02X".format(it) }
                }
            }
        }
        return info
    }

    /**
     * 解码 MAC 地址：每字节 XOR 0x5A，然后按字节逆序以冒号拼接
     */
    private fun decodeMacFromManufacturer(mfd: ByteArray): String? {
        // For the bytes 00 01 02 03 04 05, the XOR gives 5A 5B 58 59 5E 5F, and reversing it gives
        // "5F:5E:59:58:5B:5A". Fewer than six bytes returns null.
        if (mfd.size < 6) return null
        val decoded = mfd.map { (it.toInt() xor 0x5A).toByte() }
        return decoded.reversed().joinToString(":") { "%02X".format(it) }
    }

    /**
     * 解码 License：字节逆序拼接（不做 XOR）
     */
    private fun decodeLicenseFromManufacturer(mfd: ByteArray): String? {
        // Ten bytes reversed become 20 uppercase hex digits with no separators. Fewer than ten
        // bytes returns null.
        if (mfd.size < 10) return null
        return mfd.reversed().joinToString("") { "%02X".format(it) }
    }

    /**
     * 通过 SPP 连接存储的已配对设备
     */
    fun connect() {
        
        // Reconnects to the stored pairing over SPP through SppService, not over GATT. It returns
        // early when no MAC is stored or OTA is running.
        try {
            Log.d(TAG, "设备连接与通信: 自动连接已配对的BLE设备")
            
            // 获取存储的已配对设备地址
            companionManager = BleCompanionManager.getInstance(context)
            val pairedAddress = companionManager?.getPairedMacAddress()
            
            if (pairedAddress.isNullOrEmpty()) {
                Log.d(TAG, "未找到已配对的设备 MAC 地址")
                return
            }
            
            if (isEnterOta) {
                return
            }else {
                Log.d(TAG, "检测到已配对设备，MAC: $pairedAddress，尝试连接")

                // 先读取 MAC 对应的缓存 pid，然后覆盖保存（以 mac 为主键）
                val pid = companionManager?.getDeviceIdsForMac(pairedAddress)?.get("pid")
                    ?: companionManager?.getPairedPid() // 回退到当前保存的配对 pid（可能为空）
                
                // The PID cached for this MAC wins. The current paired PID is only the fallback,
                // and a blank result is still passed to SppService.connect.
                Log.d(TAG, "尝试使用 PID=$pid 进行 SPP 连接")

                // 使用 pid 覆盖保存到主键 mac 的记录中
                if (!pid.isNullOrBlank()) {
                    companionManager?.overwritePairedPid(pid, pairedAddress)
                }

                // 根据 mac + pid 进行 SPP 连接
                SppService.connect(pairedAddress, pid)
            }


        } catch (e: Exception) {
            Log.d(TAG, "自动连接已配对设备失败: ${e.message}", e)
            // Any exception on this path reports BLE state 4 to listeners, even though the
            // attempted link was SPP.
            updateConnectionState(4)
        }

    }

    /**
     * 连接到指定设备
     * @param address 设备地址
     */
    fun connect(address: String) {
        // Only states 2 and 1 short-circuit. In any other state the old GATT is closed and a new
        // connection is opened.
        if (connectionState.value == 2) {
            Log.d(TAG, "已经连接，忽略连接请求")
            return
        }

        if (connectionState.value == 1) {
            Log.d(TAG, "连接中，忽略连接请求")
            return
        }
        
        val adapter = bluetoothAdapter ?: run {
            updateConnectionState(4)
            return
        }

        // The previous GATT is closed first so that only one GATT and one set of characteristics
        // exist at a time.
        disconnectGatt()

        try {
            val device = adapter.getRemoteDevice(address)
            updateConnectionState(1) // CONNECTING
            // A direct connection (autoConnect false) over the LE transport. The result arrives
            // through gattCallback.onConnectionStateChange.
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.d(TAG, "连接设备失败: ${e.message}", e)
            updateConnectionState(4)
        }
    }


    /**
     * 断开连接
     */
    fun disconnect() {
        // Only requests the disconnect and reports state 3. Closing the GATT and clearing the
        // characteristics happen when onConnectionStateChange reports the disconnect.
        Log.d(TAG, "主动断开当前连接")
        ClassicAclDiag.mark("ble.disconnect", "gatt=${bluetoothGatt?.device?.address ?: "null"}")
        bluetoothGatt?.disconnect()
        updateConnectionState(3)
    }

    /**
     * Does nothing when no GATT is held. Otherwise it resets isReply, empties the command queue
     * and clears every characteristic, so later writers find null channels.
     */
    private fun disconnectGatt() {
        bluetoothGatt?.let { gatt ->
            try {
                gatt.disconnect()
                gatt.close()
            } catch (e: Exception) {
                Log.d(TAG, "关闭GATT连接异常: ${e.message}", e)
            }
            isReply = true
            commandSender.clearCommandQueue()
            bluetoothGatt = null
            notifyChar = null
            writeChar = null
            lxnotifyChar = null
            lxwriteChar = null
            otaNotifyChar = null
            otaWriteChar = null
            dualConnectionNotifyChar = null
        }
    }

    /**
     * 配置GATT连接参数
     */
    private fun configureGattLinkParams(g: BluetoothGatt) {
        // 1. 请求最大MTU
        try {
            // Runs only after notification setup has drained, so the MTU and PHY requests do not
            // compete with pending CCCD writes.
            requestMaxMtu(g)
        } catch (e: Exception) {
            Log.d(TAG, "请求最大MTU失败: ${e.message}")
        }

        // 2. 读取当前PHY状态并尝试设置PHY
        try {
            // 先读取当前PHY状态
            g.readPhy()
            Log.d(TAG, "读取PHY状态请求结果: $Unit")

            // 延迟后尝试设置2M PHY
            Handler(Looper.getMainLooper()).postDelayed({
                // The 2M PHY is requested 500 ms after the PHY read. The outcome shows up only in
                // onPhyUpdate's log.
                try {
                    g.setPreferredPhy(
                        BluetoothDevice.PHY_LE_2M_MASK, // 发送数据使用2M PHY
                        BluetoothDevice.PHY_LE_2M_MASK, // 接收数据使用2M PHY
                        BluetoothDevice.PHY_OPTION_NO_PREFERRED // 无编码偏好
                    )
                    Log.d(TAG, "设置PHY为2M请求结果: $Unit")
                } catch (e: Exception) {
                    Log.d(TAG, "设置PHY失败: ${e.message}")
                }
            }, 500) // 延迟500ms再设置PHY

        } catch (e: Exception) {
            Log.d(TAG, "读取PHY失败: ${e.message}，将使用默认1M PHY")
        }
    }
    
    /**
     * 将PHY整数值转换为可读字符串
     */
    private fun getPhyString(phy: Int): String {
        // Maps the three LE PHY constants to short labels. Any other value is shown as Unknown
        // with its number.
        return when (phy) {
            BluetoothDevice.PHY_LE_1M -> "1M"
            BluetoothDevice.PHY_LE_2M -> "2M"
            BluetoothDevice.PHY_LE_CODED -> "Coded"
            else -> "Unknown($phy)"
        }
    }

    /**
     * 设置通知
     * 检查权限和特征，确保通知设置安全
     */
    private fun setupNotifications(
        g: BluetoothGatt, characteristic: BluetoothGattCharacteristic?
    ): Boolean {
        // 1. 验证特征是否存在
        if (characteristic == null) {
            // Returns true only when a descriptor write was actually queued. Every false result is
            // treated by processNextNotificationDescriptor as a failed attempt.
            Log.d(TAG, "特征为空，无法设置通知")
            return false
        }

        if (!hasBtConnectPermission()) {
            Log.d(TAG, "缺少蓝牙连接权限，延后设置通知: ${characteristic.uuid}")
            return false
        }
        // 2. 验证特征是否支持通知
        val hasNotify =
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val hasIndicate =
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

        if (!hasNotify && !hasIndicate) {
            Log.d(TAG, "特征不支持通知/指示功能: ${characteristic.uuid}")
            return false
        }

        // 3. 设置本地通知
        if (!g.setCharacteristicNotification(characteristic, true)) {
            Log.d(TAG, "本地通知设置失败: ${characteristic.uuid}")
            return false
        }

        Log.d(TAG, "本地通知设置成功: ${characteristic.uuid}")

        // 4. 写入描述符
        val descriptor =
            characteristic.getDescriptor(BleConst.CLIENT_CHAR_CONFIG_UUID)
        if (descriptor == null) {
            Log.d(TAG, "未找到客户端配置描述符: ${characteristic.uuid}")
            return false
        }

        // When a characteristic supports both, notification is chosen over indication.
        val success = if (hasNotify) {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(descriptor)
        } else {  // hasIndicate
            descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            g.writeDescriptor(descriptor)
        }

        if (success) {
            Log.d(TAG, "开始写入通知描述符: ${characteristic.uuid}")
            return true
        } else {
            Log.d(TAG, "通知描述符写入请求失败(可能GATT忙): ${characteristic.uuid}")
            return false
        }
    }

    /**
     * 写入一键双连通道初始化命令（0x02），触发双连上报。
     */
    private fun writeDualConnectionInitCommand(g: BluetoothGatt) {
        // Write-without-response is preferred when both write types are offered. Without a
        // writable property, nothing is sent.
        val c = dualConnectionNotifyChar ?: return
        val writeNoResponse = (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        val writeWithResponse = (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
        val writeType = when {
            writeNoResponse -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            writeWithResponse -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else -> {
                Log.d(TAG, "一键双连通道无可写属性，跳过 0x02")
                return
            }
        }
        c.writeType = writeType
        c.value = byteArrayOf(0x02)
        val ok = g.writeCharacteristic(c)
        Log.d(TAG, "一键双连通道写入 0x02: ${if (ok) "已提交" else "失败"}")
    }

    /**
     * Issues at most one CCCD write at a time. When the queue is empty it settles the result:
     * state 5 plus link setup, or state 4 when a channel failed in the callback.
     */
    private fun processNextNotificationDescriptor(g: BluetoothGatt) {
        if (isDescriptorWriteInProgress) return
        val c = notificationSetupQueue.firstOrNull()
        // Readiness is judged once nothing is in flight and the queue is empty, that is, after the
        // last channel has been written or dropped, or when there was none to set up.
        if (c == null) {
            if (!notificationSetupFailed) {
                // State 5 and the dual-connection command happen once per ready link. The reply
                // timeout and link configuration run whenever the empty-queue branch is reached.
                if (connectionState.value != 5) {
                    updateConnectionState(5)
                    writeDualConnectionInitCommand(g)
                }
                commandSender.startReplyTimeout()
                configureGattLinkParams(g)
                // 将此次连接成功的 cid/bid/pid 与 mac 对齐保存（以 mac 为主键）
                try {
                    val mac = g.device?.address
                    val manager = this@BleService.companionManager ?: BleCompanionManager.getInstance(context)
                    // IDs parsed from this session's scan take priority. Otherwise the IDs stored
                    // for the MAC are used, and with no MAC nothing is saved.
                    val idsByMac = if (mac != null && deviceIdFields.containsKey(mac)) {
                        deviceIdFields[mac]
                    } else if (mac != null) {
                        manager.getDeviceIdsForMac(mac)
                    } else {
                        null
                    }
                    if (idsByMac != null) {
                        // Missing IDs are saved as empty strings, while a blank PID is not written
                        // to the record kept by MAC.
                        manager.savePairedDeviceIds(idsByMac["cid"] ?: "", idsByMac["bid"] ?: "", idsByMac["pid"] ?: "")
                        val pid = idsByMac["pid"] ?: ""
                        if (pid.isNotBlank() && mac != null) {
                            manager.overwritePairedPid(pid, mac)
                        }
                        Log.d(TAG, "已保存设备IDs: addr=$mac cid=${idsByMac["cid"]} bid=${idsByMac["bid"]} pid=${idsByMac["pid"]}")
                    } else {
                        Log.d(TAG, "连接成功但未找到设备IDs缓存，addr=$mac")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "保存设备IDs失败: ${e.message}", e)
                }
                Log.d(TAG, "所有通知描述符写入完成，标记连接成功")
            } else {
                updateConnectionState(4)
                Log.d(TAG, "通知通道写入存在失败，标记连接错误")
            }
            return
        }
        // A queued write waits for onDescriptorWrite, which clears the gate and moves the queue
        // on.
        if (setupNotifications(g, c)) {
            isDescriptorWriteInProgress = true
            return
        }
        val uuid = c.uuid
        val attempts = notificationAttempts[uuid] ?: 0
        // Request failures are retried after notificationRetryDelayMs and share the attempt budget
        // with callback failures for the same UUID.
        if (attempts < maxNotificationAttempts) {
            notificationAttempts[uuid] = attempts + 1
            Handler(Looper.getMainLooper()).postDelayed({ processNextNotificationDescriptor(g) }, notificationRetryDelayMs)
            return
        }
        // A channel that runs out of attempts here is dropped without setting
        // notificationSetupFailed, so request-level failures never turn the link into state 4.
        notificationSetupQueue.removeFirst()
        notificationAttempts.remove(uuid)
        Handler(Looper.getMainLooper()).postDelayed({ processNextNotificationDescriptor(g) }, 0)
    }

    /**
     * An exception while checking counts as permission granted, and the setup goes on to make the
     * GATT calls.
     */
    private fun hasBtConnectPermission(): Boolean {
        return try {
            BlePermissions.hasBluetoothConnectPermission(context)
        } catch (e: Exception) {
            Log.d(TAG, "蓝牙权限检查异常: ${e.message}")
            true
        }
    }

    /**
     * For example, ("AA:BB:CC:DD:EE:FF", "00:00:00:00:00:00") connects one channel and waits for
     * one response. Two all-zero addresses expect zero, which turns response counting off.
     */
    fun connectSppByMacAddress(macAddress1: String, macAddress2: String): Boolean {
        if (!BlePermissions.hasBluetoothConnectPermission(context)) {
            Log.d(TAG, "连接SPP设备失败: 缺少 BLUETOOTH_CONNECT 权限")
            return false
        }
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.d(TAG, "蓝牙适配器未初始化，无法连接SPP设备")
            return false
        }

        if (!adapter.isEnabled) {
            Log.d(TAG, "蓝牙未启用，无法连接SPP设备")
            return false
        }

        if (!isValidMacAddress(macAddress1) || !isValidMacAddress(macAddress2)) {
            Log.d(TAG, "无效的MAC地址格式: $macAddress1 or $macAddress2")
            return false
        }

        return try {
            Log.d(TAG, "开始直接连接SPP设备: $macAddress1,$macAddress2")

      
            prepareDevice = macAddress1
            val primaryDevice = if(macAddress1 == "00:00:00:00:00:00") {
                null
            } else {
                adapter.getRemoteDevice(macAddress1)
            }
            val secondaryDevice = if(macAddress2 == "00:00:00:00:00:00") {
                null
            } else {
                adapter.getRemoteDevice(macAddress2)
            }
            // 预期连接数与实际尝试连接的通道数一致：全零地址表示该通道不连接
            val expectedConnections = listOfNotNull(primaryDevice, secondaryDevice).size
            // The expected count is the number of addresses that are not all zeros.
            // checkSppConnectionCompletion waits for the same number.
            sppConnectionManager.expectedConnectionCount = expectedConnections
            
            // 重置计数和标志，准备接收新的连接响应
            sppResponseCount = 0
            // The counters are reset before the connect calls so that responses to this round are
            // counted against this round's expected number.
            sppConnectionFailed = false
            expectedSppConnections = expectedConnections

            if (primaryDevice != null) {
                sppConnectionManager.connectDevice(primaryDevice)
            }
            
            if (secondaryDevice != null) {
                sppConnectionManager.connectDevice(secondaryDevice)
            }

            // true means the connect calls were issued. Success or failure arrives later through
            // the SPP callback and checkSppConnectionCompletion.
            true
        } catch (e: Exception) {
            Log.d(TAG, "连接SPP设备失败: ${e.message}", e)
            false
        }
    }

    /**
     * 通过SPP发送数据
     * @param data 数据
     * @return 是否发送成功
     */
    fun sendSppData(data: ByteArray): Boolean {
        return sppConnectionManager.sendData(data)
    }

    fun isSppConnected(mac: String): Boolean {
        return sppConnectionManager.isConnected(mac)
    }

    fun isConnecting(mac: String): Boolean {
        return sppConnectionManager.isConnecting(mac)
    }

    /**
     * 断开SPP连接，mac 为空时断开全部
     */
    fun disconnectSpp(mac: String) {
        // The list of connected addresses is used only for the diagnostic mark and becomes "?" if
        // reading it throws.
        val connected = try {
            sppConnectionManager.getConnectedDeviceAddresses().joinToString(",")
        } catch (e: Exception) {
            "?"
        }
        ClassicAclDiag.mark("disconnectSpp", "target=${if (mac.isEmpty()) "ALL" else mac} connected=[$connected]")
        // An empty address disconnects every SPP link. Any other value disconnects only that
        // device.
        if (mac == "") {
            sppConnectionManager.disconnect()
        } else {
            sppConnectionManager.disconnectDevice(mac)
        }
    }

    fun getConnectedDeviceAddresses(): List<String> {
        return sppConnectionManager.getConnectedDeviceAddresses()
    }

    /**
     * 检查MAC地址格式是否有效
     * @param mac MAC地址
     * @return 是否为有效格式
     */
    private fun isValidMacAddress(mac: String): Boolean {
        // Accepts six hex pairs separated by ':' or '-'. Each separator is matched on its own, so
        // "AA:BB-CC:DD-EE:FF" passes too.
        val macPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$".toRegex()
        return macPattern.matches(mac)
    }

    /**
     * 设置蓝牙配对PIN码
     * @param pin PIN码
     */
    fun setBluetoothPairingPin(pin: String) {
        BluetoothPairingReceiver.setDefaultPin(pin)
        Log.d(TAG, "设置蓝牙配对PIN码")
    }
    
    /**
     * 获取当前蓝牙配对PIN码
     * @return 当前PIN码
     */
    fun getBluetoothPairingPin(): String {
        return BluetoothPairingReceiver.getDefaultPin()
    }
    

    /**
     * 启用蓝牙自动配对，未注册广播接收器时先注册
     */
    fun enableBluetoothAutoPairing() {
        // Registering the receiver also switches auto-pairing on. When it is already registered,
        // only the flag is set again.
        if (!isPairingReceiverRegistered) {
            initializeBluetoothPairingReceiver()
            Log.d(TAG, "蓝牙自动配对功能已启用")
        } else {
            // 如果已经注册，只需要启用自动响应
            BluetoothPairingReceiver.setAutoPairingEnabled(true)
            Log.d(TAG, "蓝牙自动配对功能已启用")
        }
    }
    
    /**
     * 禁用蓝牙自动配对功能（但保持广播接收器注册）
     */
    fun disableBluetoothAutoPairing() {
        BluetoothPairingReceiver.setAutoPairingEnabled(false)
        Log.d(TAG, "蓝牙自动配对功能已禁用")
    }
    
    /**
     * 完全移除蓝牙配对广播接收器
     */
    fun removeBluetoothPairingReceiver() {
        if (isPairingReceiverRegistered) {
            unregisterBluetoothPairingReceiver()
            Log.d(TAG, "蓝牙配对接收器已移除")
        } else {
            Log.d(TAG, "蓝牙配对接收器未注册")
        }
    }
    

    
    /**
     * 检查蓝牙配对接收器是否已注册
     * @return true 表示已注册，false 表示未注册
     */
    fun isBluetoothAutoPairingEnabled(): Boolean {
        // Reports only whether the receiver is registered. disableBluetoothAutoPairing keeps it
        // registered, so this still returns true after that call.
        return isPairingReceiverRegistered
    }

    /**
     * Returns the raw LiveData state (0 to 5), not a boolean. A value posted from another thread
     * may not be visible yet.
     */
    fun isConnected(): Int? {
        return connectionState.value
    }

    /**
     * Refreshes companionManager as a side effect, so connect and the disconnect handler use the
     * same instance afterwards.
     */
    fun getPairedMacAddress(): String? {
        companionManager = BleCompanionManager.getInstance(context)
        return companionManager?.getPairedMacAddress()
    }

    fun getConnectedDeviceAddress(): String? {
        return bluetoothGatt?.device?.address
    }

    /** 是否存在 OTA 专用写通道 */
    fun hasOtaChannel(): Boolean =
        otaWriteChar != null

    /**
     * 获取可用音频数据大小
     * @return 可用数据大小（字节）
     */
    fun getAvailableDataSize(): Int {
        // Subtracts 5 bytes of overhead from the MTU: 188 gives 183, and 517 gives 512.
        return currentMtu - 5
    }


    /**
     * 手动设置MTU
     * @param mtu MTU值
     * @return 是否成功请求MTU
     */
    fun requestMtu(mtu: Int): Boolean {
        // The value is clamped to 23..MAX_MTU, so 600 asks for 517 and 10 asks for 23. The return
        // value only says the request was queued, and false is also returned when there is no
        // GATT.
        bluetoothGatt?.let { g ->
            try {
                val targetMtu = mtu.coerceIn(23, Modules.BLE.MAX_MTU)
                val requested = g.requestMtu(targetMtu)
                Log.d(TAG, "手动请求MTU $mtu: $requested")
                return requested
            } catch (e: Exception) {
                Log.d(TAG, "手动请求MTU异常: ${e.message}", e)
            }
        }
        return false
    }

    // 统一的资源清理
    fun cleanup() {
        // disconnect runs before clearCallbacks, so listeners still receive state 3. isInitialized
        // is cleared last, and the next initialize call rebuilds everything.
        Log.d(TAG, "清理BLE服务资源...")
        // 1. 清理命令发送相关资源
        commandSender.reset()
        // 2. 停止扫描
        stopScan()
        // 3. 断开连接
        disconnect()
        unregisterBluetoothPairingReceiver()
        // 4. 停止字节数统计
        stopBytesStatistics()
        // 5. 停止音频发送线程
        stopAudioSendThread()
        // 6. 清除回调
        clearCallbacks()
        // 7. 清理 SPP 连接管理器
        if (::sppConnectionManager.isInitialized) {
            sppConnectionManager.cleanup()
        }
        // 8. 清理前台服务管理器
        foregroundServiceManager?.cleanup()
        // 9. 停止音频发送线程与 Opus 编解码
        stopAudioSendThread()
        stopOpusStreamDecoding()
        stopOpusEncodeStream()
        // 清理文件（解码与编码停止时已关闭录音文件）
        recordfile = null
        recordfile1 = null
        // 10. 标记OPUS管理器为未初始化状态
        isOpusAudioManagerReady = false
        isInitialized = false
        Log.d(TAG, "BLE服务资源清理完成")
    }
    
    /**
     * 通知扫描结果到所有回调
     */
    private fun notifyScanResult(devices: List<Map<String, Any>>) {
        // Each listener is wrapped separately, so a listener that throws does not stop the others
        // from getting the scan result.
        callbacks.forEach { callback ->
            try {
                callback.onScanResult(devices)
            } catch (e: Exception) {
                Log.d(TAG, "分发扫描结果回调异常", e)
            }
        }
    }
    
    /**
     * 通知连接状态变化到所有回调
     */
    private fun notifyConnectionStateChanged(state: Int) {
        callbacks.forEach { callback ->
            try {
                callback.onConnectionStateChanged(state)
            } catch (e: Exception) {
                Log.d(TAG, "分发连接状态回调异常", e)
            }
        }
    }
    
    /**
     * 通知音频数据接收到所有回调
     */
    internal fun notifyAudioDataReceived(data: ByteArray, channel: Int) {
        // The ingress receives the data first and always, even when no listener is registered.
        DeviceToAstAudioIngress.deliverStereoPcm(data, channel)
        if (callbacks.isNotEmpty()) {
            callbacks.forEach { callback ->
                try {
                    callback.onAudioDataReceived(data, channel)
                } catch (e: Exception) {
                    Log.d(TAG, "分发音频数据回调异常", e)
                }
            }
        }
    }
    
    /**
     * 通知唤醒信号接收到所有回调
     */
    internal fun notifyWakeupSignalReceived() {
        // isWakeup is read for every listener. When it is false, only BluetoothBlePlugin instances
        // hear the wake-up, while the ingress is always told.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(true)
        callbacks.forEach { callback ->
            try {
                if (isWakeup) {
                    callback.onWakeupSignalReceived()
                } else {
                    // isWakeup 关闭时只通知 BluetoothBlePlugin
                    val isServicePlugin = callback is BluetoothBlePlugin
                    if(isServicePlugin) {
                        callback.onWakeupSignalReceived()
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "分发唤醒信号回调异常", e)
            }
        }
    }
    
    /**
     * 会议助手「现场录音」：0=暂停录音 1=开始录音 2=暂停码流 3=继续码流
     */
    internal fun notifyMeetingLiveRecordingRequested(status: Int) {
        // Statuses 0 and 1 resume the stream and report the wake state as meeting audio, 2 pauses
        // the stream, and 3 resumes it. Any other value returns before listeners are called.
        when (status) {
            0 -> {
                DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
                DeviceToAstAudioIngress.deliverWakeupSignalReceived(false, true)
            }
            1 -> {
                DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
                DeviceToAstAudioIngress.deliverWakeupSignalReceived(true, true)
            }
            2 -> DeviceToAstAudioIngress.setMeetingLiveOpusPaused(true)
            3 -> DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
            else -> {
                Log.w(TAG, "未知现场录音 status=$status，忽略")
                return
            }
        }
        callbacks.forEach { callback ->
            try {
                callback.onMeetingLiveRecordingRequested(status)
            } catch (e: Exception) {
                Log.d(TAG, "分发会议助手现场录音回调异常", e)
            }
        }
    }

    internal fun notifyCallTranslationRequested(started: Boolean) {
        callbacks.forEach { callback ->
            try {
                callback.onCallTranslationRequested(started)
            } catch (e: Exception) {
                Log.d(TAG, "分发通话翻译回调异常", e)
            }
        }
    }

    /** 后台 AI 语音助手唤醒，先交给 [DeviceToAstAudioIngress] 再通知回调 */
    internal fun notifyAiWakeRequested(started: Boolean) {
        // The ingress hears about the AI wake before the listeners, with flags that set it apart
        // from ordinary and meeting wake-ups.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(started, false, true)
        callbacks.forEach { callback ->
            try {
                callback.onAiWakeRequested(started)
            } catch (e: Exception) {
                Log.d(TAG, "分发 AI 唤醒回调异常", e)
            }
        }
    }

    /**
     * 通知结束唤醒信号到所有回调
     */
    internal fun notifyWakeupEnded() {
        // The ingress is told the wake-up ended before listeners are, mirroring the order in
        // notifyWakeupSignalReceived.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(false)
        callbacks.forEach { callback ->
            try {
                callback.onWakeupEnded()
            } catch (e: Exception) {
                Log.d(TAG, "分发结束唤醒回调异常", e)
            }
        }
    }

    object Modules {
        /**
         * 全局系统相关常量
         */
        object Core {
            const val TAG = "BleService"
        }
        
        /**
         * 蓝牙低功耗(BLE)相关常量
         */
        object BLE {
            /**
             * Starting value of currentMtu, used until onMtuChanged reports a successful
             * negotiation.
             */
            const val DEFAULT_MTU = 188
            /**
             * 517 is the largest ATT MTU allowed by the Bluetooth specification, and every MTU
             * request in this object is clamped to it.
             */
            const val MAX_MTU = 517
            // 主动扫描持续时间（毫秒）
            const val ACTIVE_SCAN_DURATION_MS = 15_000L
            /** 超过该数量改用应用层 UUID 过滤 */
            const val MAX_SCAN_FILTER_UUIDS = 8
        }
        
        /**
         * 音频相关常量
         */
        object Audio {
            const val AUDIO_CHUNK_SIZE = 160
            const val AUDIO_CHUNK_SIZE_80 = 80
            const val DEFAULT_SEND_INTERVAL = 20L // 默认发送间隔（毫秒）
        }
        
        /**
         * 命令相关常量
         */
        object Command {
            // Reply超时时间（毫秒）
            const val REPLY_TIMEOUT_MS = 1_000L
            // 重试延迟（毫秒）
            const val RETRY_DELAY = 30L
            // 最大重试次数
            const val MAX_RETRY_COUNT = 1
        }
    }

    /**
     * 启动SPP数据处理线程（如果需要）
     */
    internal fun startSppDataProcessThreadIfNeeded() {
        // compareAndSet lets only one caller start the worker, so however many packets arrive,
        // only one thread consumes the queue.
        if (isSppDataProcessing.compareAndSet(false, true)) {
            sppDataProcessThread = Thread(::processSppDataQueue).apply {
                name = "SppDataProcessThread"
                start()
            }
            Log.d(TAG, "SPP数据处理线程已启动")
        }
    }

    /**
     * 停止SPP数据处理线程
     */
    internal fun stopSppDataProcessThread() {
        // Stopping also drops queued packets and the shared 80-byte decode buffer. The worker's
        // own partial packet is flushed when it leaves its loop.
        if (isSppDataProcessing.compareAndSet(true, false)) {
            sppDataProcessThread?.interrupt()
            sppDataProcessThread = null
            sppDataReceiveQueue.clear()
            synchronized(audioDataBuffer) { audioDataBuffer.clear() }
            Log.d(TAG, "SPP数据处理线程已停止")
        }
    }

    /**
     * 处理SPP数据队列
     * 轮询处理SPP接收的数据，按固定包长切分
     */
    private fun processSppDataQueue() {
        // dataBuffer belongs to the worker thread. Polling with a 100 ms timeout lets the loop
        // notice the stop flag. For example, 100 bytes and then another 100 bytes give 200, so one
        // 161-byte packet is processed and 39 bytes wait.
        Log.d(TAG, "开始处理SPP数据队列")
        val dataBuffer = mutableListOf<Byte>()
        Log.d(TAG, "SPP数据接收队列大小: ${sppDataReceiveQueue.size}")
        while (isSppDataProcessing.get() && !Thread.currentThread().isInterrupted) {
            try {
                val sppData = sppDataReceiveQueue.poll(100, TimeUnit.MILLISECONDS)
                if (sppData != null) {
                    // 将SPP数据添加到缓冲区
                    dataBuffer.addAll(sppData.toList())
                    
                    // 每161字节处理一次
                    val packetSize = 161
                    while (dataBuffer.size >= packetSize) {
                        val packetData = dataBuffer.take(packetSize).toByteArray()
                        // 从缓冲区中移除已处理的数据
                        for (i in 0 until packetSize) {
                            if (dataBuffer.isNotEmpty()) {
                                dataBuffer.removeAt(0)
                            }
                        }
                        
                        // 处理完整数据块
                        processAudioData(packetData)
                    }
                }
            } catch (e: InterruptedException) {
                Log.d(TAG, "SPP数据处理线程被中断")
                break
            } catch (e: Exception) {
                Log.d(TAG, "处理SPP数据队列异常: ${e.message}", e)
            }
        }
        
        // 处理剩余的缓冲区数据
        if (dataBuffer.isNotEmpty()) {
            // Leftover bytes shorter than a packet are processed as one final, short packet when
            // the worker exits.
            Log.d(TAG, "处理剩余的SPP数据: ${dataBuffer.size} 字节")
            processAudioData(dataBuffer.toByteArray())
        }
        Log.d(TAG, "SPP数据队列处理结束")
    }

    internal fun addSppDataToReceiveQueue(data: ByteArray) {
        try {
            // A packet that is accepted also makes sure the worker runs, so the first packet
            // starts the thread.
            if (!sppDataReceiveQueue.offer(data)) {
                Log.d(TAG, "SPP数据接收队列已满，丢弃数据")
            } else {
                // 确保处理线程在运行
                startSppDataProcessThreadIfNeeded()
            }
        } catch (e: Exception) {
            Log.d(TAG, "处理SPP接收数据异常: ${e.message}", e)
        }
    }

    /**
     * 添加音频数据到发送队列
     */
    internal fun addAudioDataToSendQueue(data: ByteArray) {
        // 按固定块长出队，每满 AUDIO_CHUNK_SIZE 出队一块
        try {
            // Chunks are taken while the buffer holds 160 bytes or more. If the queue refuses one,
            // that chunk is lost and the remaining bytes stay buffered for the next call.
            synchronized(audioBuffer) {
                audioBuffer.addAll(data.toList())
                while (audioBuffer.size >= AUDIO_CHUNK_SIZE) {
                    val one = ByteArray(AUDIO_CHUNK_SIZE) { audioBuffer.removeAt(0) }
                    val accepted = audioSendQueue.offer(one)
                    if (!accepted) {
                        Log.d(TAG, "音频发送队列已满，丢弃数据块")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "处理音频数据异常: ${e.message}", e)
        }
    }

    private fun startAudioSendThread() {
        // A live thread is reused. The stop flag is set to true only when a new thread is created.
        if (audioSendThread?.isAlive == true) return

        isAudioSending.set(true)
        audioSendThread = Thread {
            while (isAudioSending.get() && !Thread.currentThread().isInterrupted) {
                try {
                    // 阻塞读取，直到拿到一段完整数据块
                    val chunk = audioSendQueue.take()

                    // Chunks are sent as soon as take returns, with no sleep, so the pace is set
                    // by the producer. Send errors are caught inside sendAudioChunkWithCallback.
                    sendAudioChunkWithCallback(chunk)
                    // 添加时间统计
                    val currentTime = System.currentTimeMillis()
                    // Measures the gap between consecutive sends and logs only gaps over 35 ms.
                    // time is a field, so the first gap is measured from 0.
                    if (currentTime - time > 35) {
                            Log.d(TAG,  "当前系统时间: ${currentTime - time}")
                    }
                    time = currentTime
                } catch (e: InterruptedException) {
                    Log.d(TAG, "音频发送线程被中断")
                    break
                } catch (e: Exception) {
                    Log.d(TAG, "音频发送线程异常: ${e.message}", e)
                }
            }
            Log.d(TAG, "音频发送线程已停止")
        }.apply {
            name = "AudioSendThread"
            start()
        }
    }

    /**
     * 停止音频发送线程
     */
    private fun stopAudioSendThread() {
        // Clears the flag, then interrupts the thread to wake a blocked take. Queued and partly
        // built chunks are thrown away.
        isAudioSending.set(false)
        audioSendThread?.interrupt()
        audioSendQueue.clear()
        audioBuffer.clear()  // 清空音频缓冲区
        Log.d(TAG, "音频发送线程已停止，队列和缓冲区已清空")
    }

    /**
     * 发送指定的音频数据块
     */
    private fun sendAudioChunkWithCallback(chunk: ByteArray) {
        // Exceptions are logged here so one failed send does not end AudioSendThread's loop.
        try {
            sendSppData(chunk)
        } catch (e: Exception) {
            Log.d(TAG, "发送音频数据块异常: ${e.message}", e)
        }
    }

    /**
     * 根据第一个字节哨兵值计算发送间隔
     * @param firstByteValue 第一个字节的整数值
     * @return 发送间隔（毫秒）
     */
    private fun calculateAudioSendInterval(firstByteValue: Int): Long {
        // 将第一个字节的值（0-50）线性映射到 12ms - 37ms
        val minInterval = 12L
        // 0 maps to 12 ms and 25 maps to 12 + 12.5 = 24.5, truncated to 24 ms. 50 maps to 37 ms,
        // which is capped to 35. 200 is first clamped to 50, so it also gives 35.
        val intervalRange = 25L
        val maxValue = 50
        
        // 将第一个字节值限制在0到maxValue之间
        val clampedValue = firstByteValue.coerceIn(0, maxValue)
        
        // 线性映射到时间间隔
        val interval = minInterval + (clampedValue.toDouble() / maxValue) * intervalRange
        
        // 限制在10-35ms
        return interval.toLong().coerceIn(10L, 35L)
    }
    
    /**
     * 处理音频数据，使用简单的哨兵值机制
     * @param data 原始音频数据，第一个字节为哨兵值（速度标识），后续为音频数据
     */
    private fun processAudioData(data: ByteArray) {
        // The first byte only sets the send interval. It is stripped before the payload is saved
        // and decoded.
        if (data.isEmpty()) {
            Log.d(TAG, "接收到空的音频数据")
            return
        }
        
        // 第1个字节为速度哨兵值，根据其值动态调整发送间隔
        val firstByte = data[0].toInt() and 0xFF
        // Every packet, including one with no payload, updates the shared interval that the mixer
        // reads.
        AUDIO_SEND_INTERVAL = calculateAudioSendInterval(firstByte)
        
        // 去除第1个字节的数据，保留后续的音频数据
        val processedData = if (data.size > 1) {
            data.sliceArray(1 until data.size)
        } else {
            ByteArray(0)
        }

        if (processedData.isEmpty()) {
            return
        }
        

        // The raw payload is written to the recording before it is cut into decoder chunks.
        recordfile?.saveAudioDataToWav(processedData)
        
        // 将处理后的数据添加到缓冲区
        synchronized(audioDataBuffer) {
            audioDataBuffer.addAll(processedData.toList())
            
            // 提取完整的80字节数据块并解码
            while (audioDataBuffer.size >= AUDIO_CHUNK_SIZE_80) {
                // A 160-byte payload yields two 80-byte chunks. A 100-byte payload yields one,
                // with 20 bytes held for the next packet.
                val chunk = audioDataBuffer.take(AUDIO_CHUNK_SIZE_80).toByteArray()
                
                // 从缓冲区中移除已处理的数据
                for (i in 0 until AUDIO_CHUNK_SIZE_80) {
                    audioDataBuffer.removeAt(0)
                }
                
                lxOpusAudioManager.processAudioData(chunk)
            }
      
        }
  
    }

    // 音频发送时间统计（调试用）
    private var time = 0L
    
    // ======================== LXOpus 音频管理器 ========================
    
    /**
     * 处理唤醒音频上行数据：规范化后写入文件并送入 Opus 解码
     */
    internal fun feedWakeOpusPayload(opusData: ByteArray) {
        // Empty data and data that arrives while meeting audio is paused are dropped before
        // normalization, so none of it is recorded or decoded.
        if (opusData.isEmpty()) return
        // 现场录音暂停码流时不处理
        if (DeviceToAstAudioIngress.isMeetingLiveOpusPaused()) return

        val parsed = WakeAudioPacketNormalizer.normalize(opusData)
        if (parsed.opusFrames.isEmpty()) return
        val header = parsed.header
        val packetSampleRate = header?.sampleRate
        if (header != null) {
            Log.d(
                TAG,
                "BleService: 唤醒音频头 TWS_LR=${header.twsLr} sampleRate=$packetSampleRate frames=${parsed.opusFrames.size}",
            )
        }
        parsed.opusFrames.forEach { recordfile?.saveAudioDataToWav(it) }

        if (!ensureOpusAudioManagerInitialized()) {
            Log.d(TAG, "BleService: OpusAudioManager 未初始化，无法解码录音数据")
            return
        }

        val isDecoding = lxOpusAudioManager.isDecoding()
        // A restart is needed only when the packet header gives a sample rate that differs from
        // the one the running decoder uses.
        val needRestart = packetSampleRate != null &&
            lxOpusAudioManager.isDecoding() &&
            lxOpusAudioManager.getDecodeSampleRate() != packetSampleRate
        if (!isDecoding || needRestart) {
            // As on SPP, packets arriving while decoding is not wanted (e.g. after closeCodec) start nothing.
            if (!opusDecodeWanted) return
            // Without a header the decoder starts at 16000 Hz. A packet with a header picks its
            // own rate, and a later packet with a different rate restarts the decoder.
            val effectiveSampleRate = packetSampleRate ?: 16_000
            Log.d(
                TAG,
                "BleService: 启动/切换 Opus 解码 sampleRate=$effectiveSampleRate needRestart=$needRestart",
            )
            startOpusStreamDecoding(false, 1, effectiveSampleRate, 40)
        }

        parsed.opusFrames.forEach(lxOpusAudioManager::processAudioData)
    }

    /**
     * 开始 Opus 流解码
     * @param hasHeader 是否包含头
     * @param channel 通道数
     * @param sampleRate 采样率
     * @param packetSize 包大小
     * @return 是否启动成功
     */
    fun startOpusStreamDecoding(
        hasHeader: Boolean = false,
        channel: Int = 1,
        sampleRate: Int = 16000,
        packetSize: Int = 40
    ): Boolean {
        // opusDecodeWanted is set before the readiness check, so a failed start still lets
        // feedWakeOpusPayload try again on later packets.
        opusDecodeWanted = true
        if (!ensureOpusAudioManagerInitialized()) {
            Log.d(TAG, "LXOpus音频管理器未就绪，无法开始解码")
            return false
        }
        
        Log.d(TAG, "开始Opus数据流解码: hasHeader=$hasHeader, channel=$channel, sampleRate=$sampleRate, packetSize=$packetSize")
        // The recording file is created only when no decoding is running, so a restart for a new
        // sample rate keeps writing to the same file.
        if (!lxOpusAudioManager.isDecoding()) {
            recordfile?.creatingFiles()
        }
        return lxOpusAudioManager.startDecodeStream(hasHeader, channel, sampleRate, 16L)
    }
    
    /**
     * 停止 Opus 流解码
     * @return 是否停止成功
     */
    fun stopOpusStreamDecoding(): Boolean {
        // Clearing the flag first means that packets arriving during shutdown cannot start the
        // decoder again.
        opusDecodeWanted = false
        recordfile?.closeFile()
        return lxOpusAudioManager.stopDecodeStream()
    }

    /**
     * 开始 Opus 流编码
     * @param hasHeader 是否包含头
     * @param channel 通道数
     * @param sampleRate 采样率
     * @param bitrate 码率
     * @param frameSizeMs 帧时长（毫秒）
     * @return 是否启动成功
     */
    fun startOpusEncodeStream(
        hasHeader: Boolean = false,
        channel: Int = 2,
        sampleRate: Int = 16000,
        bitrate: Int = 16000,
        frameSizeMs: Int = 20
    ): Boolean {
        if (!ensureOpusAudioManagerInitialized()) {
            Log.d(TAG, "LXOpus音频管理器未就绪，无法开始编码")
            return false
        }

        // The send thread is started before the encoder, so encoded chunks always have a consumer.
        startAudioSendThread()
        return lxOpusAudioManager.startEncodeStream(sampleRate, channel, bitrate, frameSizeMs)
    }

    /**
     * 停止 Opus 流编码
     * @return 是否停止成功
     */
    fun stopOpusEncodeStream(): Boolean {
        // The send thread is stopped and its queue cleared before the encoder stops.
        stopAudioSendThread()
        recordfile?.closeFile()
        return lxOpusAudioManager.stopEncodeStream()
    }

    /**
     * 设置 OPUS 音频管理器回调，用于处理编解码后的数据
     */
    private fun setupOpusAudioManagerCallback() {
        lxOpusAudioManager.setCallback(BleServiceOpusAudioCallback())
    }
    
    /**
     * 确保 OPUS 音频管理器已延迟初始化（仅在首次使用时初始化）
     */
    private fun ensureOpusAudioManagerInitialized(): Boolean {
        // Initialization is tried again on every call until it succeeds once. Returns false when
        // initialize never created the manager.
        if (isOpusAudioManagerReady) {
            return true
        }

        if (!::lxOpusAudioManager.isInitialized) {
            Log.d(TAG, "LXOpus音频管理器实例未创建")
            return false
        }

        val success = lxOpusAudioManager.initialize()
        return if (success) {
            isOpusAudioManagerReady = true
            Log.d(TAG, "LXOpus音频管理器延迟初始化成功")
            true
        } else {
            Log.d(TAG, "LXOpus音频管理器初始化失败")
            false
        }
    }
}
