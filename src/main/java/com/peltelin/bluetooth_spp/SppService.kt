/*
 * Runs classic Bluetooth serial links and the audio that flows over them, as one process-wide
 * object that initialize must set up before any other call. A single link goes through connect,
 * ConnectThread and ConnectedThread; bytes read from it are handed to commandSender on the main
 * thread, and its state is published in connectionState and to callbacks. The one- or two-device
 * links made by connectSppByMacAddress go through SppConnectionManager; their received bytes are
 * queued, cut into 161-byte frames by one thread per device, and primary frames lose their first
 * byte and feed the Opus decoder in 80-byte pieces. The first bytes from both devices set the send
 * pacing and pause or resume the stereo mixer. Outgoing audio is cut into 160-byte chunks that a
 * paced thread sends through the connection manager.
 */
package com.peltelin.bluetooth_spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.peltelin.bluetooth_native_core.shared.BlePermissions
import com.peltelin.bluetooth_native_core.shared.BluetoothPairingReceiver
import com.peltelin.bluetooth_native_core.shared.LXOpusAudioManager
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import com.peltelin.bluetooth_native_core.shared.StereoPcmMixer
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import java.io.IOException
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SPP协议服务 - 统一管理SPP连接和功能
 * 自包含设计，直接集成Opus和录音功能
 */
object SppService {
    private const val TAG = "SppService"
    /**
     * Set once in initialize; any method that reads it before a successful initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Makes a repeated initialize a no-op and gates scanning and single-link connects; cleanup
     * clears it so initialize can run again.
     */
    private var isInitialized = false
    
    /**
     * Fallback RFCOMM service UUID, used by sppUuidFromPid whenever the PID is missing or
     * malformed.
     */
    private val DEFAULT_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** SPP PID（4位 HEX）→ 标准 SPP UUID 短码，非法时使用 DEFAULT_SPP_UUID */
    private fun sppUuidFromPid(pidHex: String?): UUID {
        // Longer input is cut to 4 characters and shorter input is rejected. Example: "1a2b5"
        // becomes "1A2B" and yields 00001A2B-0000-1000-8000-00805F9B34FB; "12G4" fails the hex
        // check and "12" fails the length check, and both give DEFAULT_SPP_UUID. No trimming
        // happens here; connect trims before calling.
        val p = pidHex?.uppercase(Locale.ROOT)?.take(4)
        if (p.isNullOrEmpty() || p.length != 4 || !p.all { it in '0'..'9' || it in 'A'..'F' }) {
            return DEFAULT_SPP_UUID
        }
        return UUID.fromString("0000${p}-0000-1000-8000-00805F9B34FB")
    }

    /**
     * 解析到连接 PID 时回调（发起连接时与连接成功时各调用一次）
     * @param addr 目标设备地址
     * @param pid 4位HEX PID
     */
    @Volatile
    var onConnectPidResolved: ((addr: String, pid: String) -> Unit)? = null

    /**
     * Normalized PID of the connect in progress. performConnected reads it on the connecting
     * thread; updateConnectionState clears it on state 0 or 4.
     */
    @Volatile
    private var pendingConnectPidHex: String? = null

    /**
     * Stays null on hardware without Bluetooth; initialize then returns false and the public entry
     * points return early.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Created in initialize but only usable after ensureOpusAudioManagerInitialized has succeeded
     * once.
     */
    internal lateinit var lxOpusAudioManager: LXOpusAudioManager
    /**
     * Receives the payload of each primary frame after its first byte is dropped;
     * startOpusStreamDecoding opens the file and stopOpusStreamDecoding closes it.
     */
    internal var recordfile: RecordingFile? = null
    /**
     * Built in initialize before deviceController, which is constructed with it; disconnect and
     * the end of ConnectedThread reset it.
     */
    lateinit var commandSender: SppCommandSender
    lateinit var deviceController: SppDeviceController

    // 音频合成器
    private lateinit var audioMixer: StereoPcmMixer


    /**
     * Number of connection responses checkSppConnectionCompletion waits for; it counts the
     * responses in sppResponseCount and marks failures in sppConnectionFailed.
     */
    private var expectedSppConnections = 0

    // 扫描相关
    private var isScanning = false
    /**
     * One entry per discovered address, keyed by "id"; startScan empties it. The scan receiver
     * updates it on the main thread.
     */
    private val scanResults = mutableListOf<Map<String, Any>>()
    /**
     * Holds only the scan timeout, so removeCallbacksAndMessages(null) cancels exactly that
     * timeout.
     */
    private val scanHandler = Handler(Looper.getMainLooper())

    // SPP经典蓝牙相关对象
    private var connectThread: ConnectThread? = null
    /**
     * Single-link reader and writer; sendData writes through it and returns false while it is
     * null.
     */
    private var connectedThread: ConnectedThread? = null
    
    // 蓝牙配对广播接收器
    internal var bluetoothPairingReceiver: BluetoothPairingReceiver? = null
    /**
     * Keeps the pairing receiver from being registered twice or unregistered when it was never
     * registered.
     */
    private var isPairingReceiverRegistered = false

    // 状态监听
    val connectionState = MutableLiveData<Int>(0)

    /**
     * Becomes true after the first successful LXOpusAudioManager.initialize call and is cleared
     * only by cleanup.
     */
    private var isOpusAudioManagerReady = false
    /**
     * Set when a single link connects; updateConnectionState clears it, and
     * connectingDeviceAddress with it, on state 0 or 4. connectingDeviceAddress is not cleared on
     * 5, so it still names the device once it is connected.
     */
    private var currentDeviceAddress: String? = null
    private var connectingDeviceAddress: String? = null

    /**
     * A copy-on-write list lets the notify methods iterate on any thread while callbacks are added
     * or removed, with no ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<Callback>()

    /**
     * Primary payload bytes that do not yet fill an 80-byte Opus piece; guarded by its own
     * monitor.
     */
    private val audioDataBuffer = mutableListOf<Byte>()
    /**
     * Send period in milliseconds. It starts at 20 and is recomputed from the latest first bytes
     * under firstByteCompareLock; the send thread and the mixer's interval lambda read it.
     */
    private var AUDIO_SEND_INTERVAL = 20L

    // 通话翻译状态
    private var isCallTranslationMode = false
    /**
     * Stored and returned only; isCallTranslationMode is what actually gates the mixer.
     */
    private var currentCallTranslationMode: Int = 0  // 当前通话翻译模式
    /**
     * Latest first byte of a primary or secondary frame, null until the first frame arrives and
     * after resetFirstByteCompareState.
     */
    private var latestPrimaryFirstByte: Int? = null
    private var latestSecondaryFirstByte: Int? = null
    /**
     * Guards both latest first bytes and mixerPausedByFirstByteDiff; the mixer itself is only
     * paused or resumed after the lock is released.
     */
    private val firstByteCompareLock = Any()
    /**
     * True while a large gap between the two first bytes holds mixing paused;
     * setCallTranslationMode and tryActivateSppReceivePipeline leave the mixer stopped while it is
     * set.
     */
    private var mixerPausedByFirstByteDiff = false
    
    // 音频发送队列与发送线程
    private val audioSendQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Loop condition of the send thread; stopAudioSendThread and disconnect clear it.
     */
    private val isAudioSending = AtomicBoolean(false)
    /**
     * Leftover outgoing bytes short of one 160-byte chunk, carried over to the next
     * addAudioDataToSendQueue call.
     */
    private val audioBuffer = mutableListOf<Byte>()
    private var audioSendThread: Thread? = null
    /**
     * Wall-clock time of the last send-loop pass, used only to log gaps over 45 ms; 0 means no
     * earlier pass.
     */
    private var audioSendLastWallClockMs: Long = 0L


    // 外部音频编码（左右声道）跟踪记录
    private data class ExternalAudioEncodeTrace(
        val channel: String,
        val size: Int,
        val startedAtNs: Long
    )
    /**
     * Guards externalAudioTraceQueue, which both external write methods update.
     */
    private val externalAudioTraceLock = Any()
    private val externalAudioTraceQueue = ArrayDeque<ExternalAudioEncodeTrace>()
    
    // SPP 多设备连接管理（2个连接）
    private lateinit var sppConnectionManager: SppConnectionManager
    
    // 连接状态管理
    private var sppResponseCount = 0  // 收到响应的数量
    /**
     * Set by any failed response and read once all expected responses have arrived.
     */
    private var sppConnectionFailed = false  // 是否有连接失败
    
    // 主副设备地址管理
    var prepareDevice: String? = ""  // 主设备地址
    /**
     * An empty value means the primary receive pipeline has not been started;
     * tryActivateSppReceivePipeline copies prepareDevice into it.
     */
    var currentDevice: String? = ""  // 已启动接收流程的主设备地址

    // SPP 数据接收处理
    private val sppDataReceiveQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * The compareAndSet on isSppDataProcessing ensures that only one primary processing thread is
     * started at a time.
     */
    private var sppDataProcessThread: Thread? = null
    private val isSppDataProcessing = AtomicBoolean(false)

    // 副设备 SPP 数据接收处理
    internal var secondaryDeviceMac: String? = null
    /**
     * Secondary frames wait here until the receive pipeline is ready and its thread starts.
     */
    private val secondarySppDataReceiveQueue = LinkedBlockingQueue<ByteArray>()
    private var secondarySppDataProcessThread: Thread? = null
    private val isSecondarySppDataProcessing = AtomicBoolean(false)
    /**
     * Created lazily by ensureSecondaryOpusAudioManagerInitialized and dropped by
     * releaseSecondaryOpusAudioManager.
     */
    private var secondaryLxOpusAudioManager: LXOpusAudioManager? = null
    private val secondaryAudioDataBuffer = mutableListOf<Byte>()
    private var isSecondaryOpusAudioManagerReady = false
    /**
     * 1 or 2, as set by connectSppByMacAddress. At 2 the receive pipeline and the mixer wait until
     * the manager reports both links.
     */
    private var expectedSppConnectionCount = 1

    /**
     * Must run before any decode or encode starts, so the manager's output has a callback from its
     * first frame.
     */
    private fun setupOpusAudioManagerCallback() {
        lxOpusAudioManager.setCallback(PrimaryOpusAudioCallback())

    }

    /**
     * The native initialize is attempted lazily and retried on every call until it succeeds; it
     * returns false without a retry when initialize() of this object never created the manager.
     */
    internal fun ensureOpusAudioManagerInitialized(): Boolean {
        if (isOpusAudioManagerReady) return true
        if (!::lxOpusAudioManager.isInitialized) {
            Log.d(TAG, "LXOpus音频管理器实例未创建")
            return false
        }
        if (!lxOpusAudioManager.initialize()) {
            Log.d(TAG, "LXOpus音频管理器初始化失败")
            return false
        }
        isOpusAudioManagerReady = true
        Log.d(TAG, "LXOpus音频管理器延迟初始化成功")
        return true
    }

    /**
     * Installs the sender's callback before deviceController starts issuing commands through it.
     */
    private fun setupCommandSenderCallback() {
        commandSender.setCallback(SppCommandSenderCallback())
    }



    /**
     * 初始化SPP服务
     * @param appContext 应用上下文
     * @return 是否初始化成功
     */
    fun initialize(appContext: Context): Boolean {
        // After cleanup has cleared isInitialized, the full setup runs again.
        if (isInitialized) return true

        try {
            // Holding the application context keeps this long-lived object from retaining an
            // activity that was passed in.
            context = appContext.applicationContext

            // 初始化蓝牙适配器
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter

            // Returns with isInitialized still false, so a later call retries the whole setup.
            if (bluetoothAdapter == null) {
                Log.d(TAG, "设备不支持蓝牙")
                return false
            }

            // 初始化Opus音频管理器
            lxOpusAudioManager = LXOpusAudioManager(context)
            setupOpusAudioManagerCallback()

            // 初始化录音文件管理器
            recordfile = RecordingFile(context)
            recordfile?.fileName = "decoded_audio"

            // The mixer gets a lambda rather than a value, so each call reads the current
            // AUDIO_SEND_INTERVAL and first-byte pacing changes reach it without rebuilding it.
            audioMixer = StereoPcmMixer(
                context,
                lxOpusAudioManager,
                { AUDIO_SEND_INTERVAL.toInt() }
            )


            commandSender = SppCommandSender()
            setupCommandSenderCallback()

            deviceController = SppDeviceController(context, commandSender)

            // 注册关闭设备录音回调
            DeviceToAstAudioIngress.closeDeviceRecordingHook = {
                try {
                    // The hook is called later by the audio bridge; any exception is logged here
                    // and does not propagate into the bridge.
                    if (::deviceController.isInitialized) {
                        deviceController.closeCodec()
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "closeDeviceRecordingHook failed: ${e.message}")
                }
            }
            // 注册蓝牙扫描广播接收器
            val filter = IntentFilter().apply {
                // Found devices and the end of discovery are handled in scanReceiver; the start
                // action is registered but matches no branch.
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            }
            // Registered without a handler, so onReceive runs on the main thread; cleanup
            // unregisters it.
            context.registerReceiver(scanReceiver, filter)
            
            // 初始化SPP连接管理器
            initializeSppConnectionManager()
            
            // Reached only when every step above succeeded; an exception anywhere returns false
            // and leaves the flag clear.
            isInitialized = true
            Log.d(TAG, "SPP服务初始化成功")
            return true
        } catch (e: Exception) {
            Log.d(TAG, "SPP服务初始化失败: ${e.message}", e)
            return false
        }
    }
    
    /**
     * 初始化蓝牙配对广播接收器
     */
    internal fun initializeBluetoothPairingReceiver() {
        // Needs context, so it must run after initialize. The receiver is registered once at
        // priority 1000 for pairing requests and bond changes, and auto pairing is switched on in
        // the shared receiver.
        try {
            if (!isPairingReceiverRegistered) {
                bluetoothPairingReceiver = BluetoothPairingReceiver()
                
                // 配置广播过滤器
                val pairingFilter = IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    priority = 1000 // 设置优先级
                }
                
                // 注册广播接收器
                context.registerReceiver(bluetoothPairingReceiver, pairingFilter)
                isPairingReceiverRegistered = true
                
                // 设置自动配对模式
                BluetoothPairingReceiver.setAutoPairingEnabled(true)
                
                Log.d(TAG, "蓝牙配对广播接收器注册成功，优先级: ${pairingFilter.priority}")
            }
        } catch (e: Exception) {
            Log.d(TAG, "注册蓝牙配对广播接收器失败: ${e.message}", e)
        }
    }
    
    /**
     * 注销蓝牙配对广播接收器
     */
    private fun unregisterBluetoothPairingReceiver() {
        try {
            // Auto pairing is switched off before the receiver is removed; nothing happens unless
            // a receiver was registered here.
            if (isPairingReceiverRegistered && bluetoothPairingReceiver != null) {
                // 禁用自动配对模式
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
     * 将音频数据按固定块大小放入发送队列
     */
    internal fun addAudioDataToSendQueue(data: ByteArray) {
        // Bytes accumulate across calls and leave only in whole 160-byte chunks. Example: a
        // 100-byte call queues nothing; a following 250-byte call makes 350 bytes, queues two
        // chunks and keeps 30.
        if (data.isEmpty()) return
        try {
            synchronized(audioBuffer) {
                for (b in data) audioBuffer.add(b)
                while (audioBuffer.size >= AUDIO_CHUNK_SIZE) {
                    val chunk = ByteArray(AUDIO_CHUNK_SIZE)
                    for (i in 0 until AUDIO_CHUNK_SIZE) {
                        chunk[i] = audioBuffer.removeAt(0)
                    }
                    // The unbounded LinkedBlockingQueue accepts every offer; if one were refused,
                    // splitting stops and the remaining bytes stay buffered.
                    if (!audioSendQueue.offer(chunk)) {
                        Log.d(TAG, "音频发送队列已满，丢弃 ${AUDIO_CHUNK_SIZE} 字节块")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "处理音频数据异常: ${e.message}", e)
        }
        // Runs even when no chunk was produced, so the sender is up before the first full chunk
        // arrives.
        startAudioSendThreadIfNeeded()
    }
    
    /**
     * 启动音频发送线程（未运行时）
     */
    private fun startAudioSendThreadIfNeeded() {
        // A live thread is reused; a finished or never-started one is replaced by a new thread.
        val thread = audioSendThread
        if (thread != null && thread.isAlive) return
        isAudioSending.set(true)
        // Each tick waits until nextTickElapsedMs for one chunk and then sends up to
        // AUDIO_SEND_BURST_MAX more without waiting, so at most five chunks of 160 bytes leave per
        // tick.
        audioSendThread = Thread {
            val minPollTimeoutMs = 5L
            var nextTickElapsedMs = SystemClock.elapsedRealtime()
            while (isAudioSending.get() && !Thread.currentThread().isInterrupted) {
                try {
                    val intervalMs = AUDIO_SEND_INTERVAL.coerceAtLeast(minPollTimeoutMs)
                    val nowElapsedMs = SystemClock.elapsedRealtime()
                    val waitMs = (nextTickElapsedMs - nowElapsedMs).coerceAtLeast(0L)
                    // With waitMs at 0 the poll returns at once, so a late tick neither blocks nor
                    // sleeps.
                    val chunk = if (waitMs > 0) {
                        audioSendQueue.poll(waitMs, TimeUnit.MILLISECONDS)
                    } else {
                        audioSendQueue.poll()
                    }

                    if (chunk != null) {
                        sendAudioChunkWithCallback(chunk)
                        // 每拍最多追补发送 AUDIO_SEND_BURST_MAX 块
                        var burstCount = 0
                        while (burstCount < AUDIO_SEND_BURST_MAX &&
                            isAudioSending.get() && !Thread.currentThread().isInterrupted) {
                            val more = audioSendQueue.poll() ?: break
                            sendAudioChunkWithCallback(more)
                            burstCount++
                        }
                    }

                    // Logs only when more than 45 ms of wall-clock time separate two loop passes.
                    val currentTimeMillis = System.currentTimeMillis()
                    if (audioSendLastWallClockMs > 0  && currentTimeMillis - audioSendLastWallClockMs > 45L) {
                        Log.d(TAG, "当前系统时间: ${currentTimeMillis - audioSendLastWallClockMs}")
                    }
                    audioSendLastWallClockMs = currentTimeMillis

                    // 按 elapsedRealtime 对齐下一次发送时间：包含“发送耗时”的补偿
                    val afterSendElapsedMs = SystemClock.elapsedRealtime()
                    // Ticks advance by the interval even when nothing was sent. Example with 20
                    // ms: next tick 1000, send done at 1002, next tick 1020; if sending lasted
                    // until 1030, the schedule restarts from there and the next tick is 1050, so
                    // missed ticks are not sent in a rush.
                    nextTickElapsedMs += intervalMs
                    if (afterSendElapsedMs > nextTickElapsedMs) {
                        // 发送耗时超过间隔：整体顺延
                        nextTickElapsedMs = afterSendElapsedMs + intervalMs
                    }

                } catch (e: InterruptedException) {
                    // disconnect and stopAudioSendThread interrupt the thread while it waits in
                    // poll; other exceptions are logged and the loop continues.
                    Log.d(TAG, "音频发送线程被中断")
                    break
                } catch (e: Exception) {

                    Log.d(TAG, "音频发送线程异常: ${e.message}", e)
                }
            }
            Log.d(TAG, "音频发送线程已停止")
        }
        // The thread is started only after audioSendThread holds it, so a concurrent caller of
        // this method sees a live thread.
        audioSendThread!!.name = "AudioSendThread"
        audioSendThread!!.start()
    }
    
    /**
     * 发送单个音频数据块
     */
    private fun sendAudioChunkWithCallback(chunk: ByteArray) {
        try {
            // Goes through the connection manager, not the single-link ConnectedThread; its
            // Boolean result is not checked and exceptions are logged so the send loop keeps
            // running.
            sendSppData(chunk)
        } catch (e: Exception) {
            Log.d(TAG, "发送音频数据块异常: ${e.message}", e)
        }
    }
    
    /**
     * 停止音频发送线程
     */
    private fun stopAudioSendThread() {
        // Unlike disconnect, it keeps the thread reference; startAudioSendThreadIfNeeded replaces
        // it once the thread has ended. Queued chunks and leftover bytes are discarded, and the
        // gap log restarts.
        isAudioSending.set(false)
        audioSendThread?.interrupt()
        audioSendQueue.clear()
        synchronized(audioBuffer) { audioBuffer.clear() }
        audioSendLastWallClockMs = 0L
        Log.d(TAG, "音频发送线程已停止，队列与攒包缓冲区已清空")
    }

    /**
     * 设置通话翻译模式
     */
    fun setCallTranslationMode(enabled: Boolean) {
        // Disabling stops the mixer and ignores its exceptions. Enabling starts it only when no
        // first-byte pause is active and the single-link state is 2 or 5.
        isCallTranslationMode = enabled
        if (!enabled) {
            if (::audioMixer.isInitialized) {
                try {
                    audioMixer.stop()
                } catch (_: Exception) {
                }
            }
        } else {
            // 首字节差值超过阈值期间保持停止，降到阈值及以下后再恢复开始合成
            if (::audioMixer.isInitialized && !mixerPausedByFirstByteDiff && (isConnected() == 2 || isConnected() == 5)) {
                // isConnected reads the single-link LiveData, so a call made while it is 0, 1 or 4
                // leaves the mixer stopped; tryActivateSppReceivePipeline starts it later once the
                // pipeline is ready.
                audioMixer.start()
            }
        }
    }

    /**
     * 设置通话翻译模式类型
     */
    fun setCallTranslationMode(mode: Int) {
        // Only the mode number is stored; it does not start or stop anything.
        currentCallTranslationMode = mode
    }

    fun getCallTranslationMode(): Int {
        return currentCallTranslationMode
    }



    /**
     * 连接设备回调接口
     */
    interface Callback {
        // 音频数据接收
        fun onAudioDataReceived(data: ByteArray, channel: Int)

        // 唤醒信号接收
        fun onWakeupSignalReceived()

        // 结束唤醒
        fun onWakeupEnded() {}

        // 设备信息接收
        fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>)

        // 会议助手现场录音请求
        fun onMeetingLiveRecordingRequested(status: Int) {}

        // 通话翻译请求
        fun onCallTranslationRequested(started: Boolean) {}

        // AI 唤醒请求
        fun onAiWakeRequested(started: Boolean) {}

        // SPP扫描结果
        fun onScanResult(devices: List<Map<String, Any>>)

        // SPP连接状态改变（状态码：1=连接中，5=已连接）
        fun onConnectionStateChanged(state: Int)

        // SPP连接数量变化回调
        fun onSecondaryChipConnectionsCountChanged(count: Int, addresses: List<String>)

        // SPP连接状态详细变化回调（状态、设备地址、原因）
        fun onSecondaryChipConnectionStateChangedDetail(state: Int, deviceAddress: String?, reason: String?)
    }

    /**
     * 注册回调接口
     */
    fun addCallback(callback: Callback) {
        // The membership check makes repeated registration of the same instance a no-op.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
            Log.d(TAG, "SppService: 添加回调 ${callback.javaClass.simpleName}")
        }
    }

    /**
     * 移除回调接口
     */
    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
        Log.d(TAG, "SppService: 移除回调 ${callback.javaClass.simpleName}")
    }

    /**
     * 清空所有回调
     */
    fun clearCallbacks() {
        callbacks.clear()
        Log.d(TAG, "SppService: 清空所有回调")
    }

    /**
     * 开始扫描
     */
    fun startScan(timeout: Long = 10000L): Boolean {
        // A scan already running is left as it is and reported as started. Otherwise any ongoing
        // discovery is cancelled, earlier results are dropped, and stopScan is scheduled after
        // timeout, 10 s by default.
        if (!isInitialized || bluetoothAdapter == null) {
            return false
        }
        if (isScanning) {
            return true
        }
        try {
            val adapter = bluetoothAdapter!!
            
            val discovering = adapter.isDiscovering
            if (discovering) adapter.cancelDiscovery()
            scanResults.clear()
            
            // 使用经典蓝牙扫描
            val result = adapter.startDiscovery()
            // Any earlier timeout is removed before the new one is posted, so only this scan's
            // timeout fires.
            if (result) {
                isScanning = true
                Log.d(TAG, "SppService: 开始经典蓝牙扫描... timeout=$timeout")
                
                // 设置超时
                scanHandler.removeCallbacksAndMessages(null)
                scanHandler.postDelayed({
                    Log.d(TAG, "SppService: 扫描超时停止")
                    stopScan()
                }, timeout)
            } else {
                Log.d(TAG, "SppService: 启动经典蓝牙扫描失败")
            }
            return result
        } catch (e: Exception) {
            Log.d(TAG, "SppService: 启动扫描异常: ${e.message}", e)
            return false
        }
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        // Also cancels the pending timeout. A discovery that ends on its own only clears
        // isScanning in scanReceiver, and its timeout stays queued until it fires.
        if (!isInitialized || bluetoothAdapter == null) return
        try {
            val adapter = bluetoothAdapter!!
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            isScanning = false
            // As in startScan, this drops the pending scan timeout.
            scanHandler.removeCallbacksAndMessages(null)
            Log.d(TAG, "SppService: 停止经典蓝牙扫描")
        } catch (e: Exception) {
            Log.d(TAG, "SppService: 停止扫描异常: ${e.message}", e)
        }
    }

    /**
     * 连接设备
     * @param address 设备MAC地址
     * @param pidHexOverride 4 位 HEX PID；合法时映射为 SPP SDP UUID：0000XXXX-0000-1000-8000-00805F9B34FB，为空或非法时使用 DEFAULT_SPP_UUID
     */
    fun connect(address: String, pidHexOverride: String? = null) {
        // State codes used here: 1 while connecting, 5 once connected, 4 after a failure, 0 when
        // idle. A request for the device already connected or connecting is not repeated; any
        // other link is dropped before the new attempt.
        Log.d(TAG, "SppService: 请求连接 $address pidOverride=$pidHexOverride")
        if (!isInitialized || bluetoothAdapter == null) return

        // 若已连接同一设备则无需重复连接
        if (connectionState.value == 5 && currentDeviceAddress == address) {
            // Callbacks still receive 5, so a repeated request gets the same notification as a
            // fresh success.
            Log.d(TAG, "SppService: 已连接到目标设备，无需重复连接")
            notifyConnectionStateChanged(5)
            return
        }
        // 若正在连接同一设备则无需重复发起
        if (connectionState.value == 1 && connectingDeviceAddress == address) {
            Log.d(TAG, "SppService: 正在连接目标设备，无需重复发起")
            return
        }

        // 若已连接或正在连接其他设备则先断开
        val currentState = connectionState.value
        // disconnect sets state 0, which also clears the old addresses and PID before this attempt
        // sets new ones.
        if (currentState == 1 || currentState == 5) {
            Log.d(TAG, "SppService: 正在连接或已连接其他设备，先断开")
            disconnect()
        }

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
            // below reports state 4.
            val remoteDevice = bluetoothAdapter!!.getRemoteDevice(address)

            connectingDeviceAddress = address
            updateConnectionState(1)

            // Example: " 1a2b " becomes "1A2B"; blank or null input becomes null, so no PID
            // callback runs and the default UUID is used.
            val paired = pidHexOverride?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            pendingConnectPidHex = paired
            if (paired != null) {
                try {
                    onConnectPidResolved?.invoke(address, paired)
                } catch (e: Exception) {
                    Log.d(TAG, "SppService: onConnectPidResolved(发起)失败: ${e.message}")
                }
            }
            val uuidToUse = sppUuidFromPid(paired)
            Log.d(TAG, "SppService: 使用 PID=$paired 生成 SPP UUID: $uuidToUse")
            // The blocking socket connect runs on ConnectThread, so this call returns while the
            // state is still 1.
            connectThread = ConnectThread(remoteDevice, uuidToUse)
            connectThread?.start()
        } catch (e: Exception) {
            Log.d(TAG, "SppService: 获取远程设备失败: ${e.message}")
            connectingDeviceAddress = null
            pendingConnectPidHex = null
            updateConnectionState(4)
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        // Only the single link is closed here; links held by SppConnectionManager stay open. OTA
        // state, the command sender and the outgoing audio queue are cleared first.
        Log.d(TAG, "SppService: 请求断开连接")
        resetOtaStateOnDisconnect("主动断开SPP")

        // 重置命令发送器
        try {
            if (::commandSender.isInitialized) {
                commandSender.reset()
            }
        } catch (e: Exception) {
            // 忽略异常
        }

        // 停止音频发送线程并清空队列/攒包缓冲区
        try {
            isAudioSending.set(false)
            audioSendThread?.interrupt()
            audioSendThread = null
            audioSendQueue.clear()
            synchronized(audioBuffer) { audioBuffer.clear() }
        } catch (_: Exception) {
        }

        // cancel marks the attempt as cancelled and closes its socket, which makes a blocking
        // connect throw, so neither success nor state 4 follows.
        connectThread?.cancel()
        connectThread = null

        // Closing the socket makes the reader's blocking read throw and end the thread; its
        // closing post finds state 0 and changes nothing.
        connectedThread?.cancel()
        connectedThread = null

        // State 0 also clears currentDeviceAddress, connectingDeviceAddress and
        // pendingConnectPidHex.
        updateConnectionState(0)
    }

    /**
     * 在SPP断开时清除OTA状态
     */
    private fun resetOtaStateOnDisconnect(reason: String) {
        // Called by disconnect and by handleSppDeviceDisconnected; failures are logged so
        // disconnect handling continues.
        try {
            if (::deviceController.isInitialized) {
                deviceController.stopOtaUpgrade()
                Log.d(TAG, "已清除OTA状态: $reason")
            }
        } catch (e: Exception) {
            Log.d(TAG, "清除OTA状态失败: ${e.message}", e)
        }
    }

    /**
     * 发送数据
     */
    fun sendData(data: ByteArray): Boolean {
        // Writes synchronously on the caller's thread over the single link only; a write error
        // returns false without changing the state.
        return connectedThread?.write(data) ?: run {
            Log.d(TAG, "SppService: 发送失败，未连接")
            false
        }
    }

    /**
     * 获取连接状态
     */
    fun isConnected(): Int {
        // A null LiveData value counts as 0. After postValue from a background thread, the value
        // read here can lag until the main thread applies it.
        return connectionState.value ?: 0
    }

    /**
     * 获取当前已连接的SPP设备地址
     */
    fun getSppConnectedDeviceAddress(): String? {
        return currentDeviceAddress
    }

    /**
     * 获取当前正在连接的SPP设备地址
     */
    fun getSppConnectingDeviceAddress(): String? {
        return connectingDeviceAddress
    }

    /**
     * 扫描广播接收器
     */
    private val scanReceiver = object : BroadcastReceiver() {
        // Each found device replaces any earlier entry with the same address, but callbacks
        // receive only that one device, not the whole list. An RSSI missing from the intent is
        // reported as Short.MIN_VALUE, and "uuids" is always an empty list.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val rssi: Short = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                    device?.let { d ->
                        Log.d(TAG, "SppService: 发现设备 ${d.name} [${d.address}] rssi=$rssi")
                        val info = mutableMapOf<String, Any>(
                            "id" to (d.address ?: ""),
                            "name" to (d.name ?: "未知"),
                            "rssi" to rssi.toInt(),
                            "uuids" to emptyList<String>()
                        )
                        val idx = scanResults.indexOfFirst { it["id"] == d.address }
                        if (idx >= 0) scanResults[idx] = info else scanResults.add(info)
                        notifyScanResult(listOf(info))
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Ends the scan flag only; the timeout posted by startScan remains queued.
                    isScanning = false
                    Log.d(TAG, "SppService: 扫描完成")
                }
            }
        }
    }

    /**
     * SPP经典蓝牙连接线程
     */
    private class ConnectThread(
        private val device: BluetoothDevice,
        private val sppUuid: UUID
    ) : Thread() {
        /**
         * Volatile because cancel reads it from another thread while run is blocked in connect.
         */
        @Volatile
        private var socket: BluetoothSocket? = null
        @Volatile
        private var cancelled = false

        /**
         * An ongoing discovery is cancelled first, as inquiry and connection setup compete for the
         * radio.
         */
        override fun run() {
            Log.d(TAG, "SppService: ConnectThread 开始运行 ${device.address}, UUID=$sppUuid")
            try {
                bluetoothAdapter?.let { adapter ->
                    if (adapter.isDiscovering) adapter.cancelDiscovery()
                }
            } catch (_: Exception) {
            }

            // An insecure RFCOMM socket is tried first, then a secure one; each connect blocks
            // until it succeeds or throws IOException.
            var tmp: BluetoothSocket? = null
            try {
                Log.d(TAG, "SppService: 尝试不安全连接...")
                tmp = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                socket = tmp
                tmp?.connect()
                Log.d(TAG, "SppService: 不安全连接成功")
            } catch (e1: IOException) {
                Log.d(TAG, "SppService: 不安全连接失败: ${e1.message}, 尝试安全连接...")
                try { tmp?.close() } catch (_: IOException) {}
                // A cancel between the two attempts ends the thread quietly, without a second
                // attempt or an error state.
                if (cancelled) return
                try {
                    tmp = device.createRfcommSocketToServiceRecord(sppUuid)
                    socket = tmp
                    tmp?.connect()
                    Log.d(TAG, "SppService: 安全连接成功")
                } catch (e2: IOException) {
                    Log.d(TAG, "SppService: 安全连接也失败: ${e2.message}")
                    try { tmp?.close() } catch (_: IOException) {}
                    // A cancelled attempt reports nothing, so a disconnect's state 0 is not
                    // overwritten by 4.
                    if (!cancelled) handleConnectError()
                    return
                }
            }

            // Reached only after a successful connect; the fallback to handleConnectError covers a
            // null socket.
            socket = tmp
            socket?.let { validSocket -> handleConnectSuccess(validSocket, device) }
                ?: handleConnectError()
        }

        private fun handleConnectError() {
            // Posted so that the state change and its callbacks run on the main thread, as for a
            // success.
            Handler(Looper.getMainLooper()).post {
                updateConnectionState(4)
            }
        }

        /**
         * Shares the SppService lock with cancel: either cancel wins and this socket is closed
         * here, or the link is published first. Clearing connectThread inside the lock means a
         * later disconnect cancels only the ConnectedThread.
         */
        private fun handleConnectSuccess(socket: BluetoothSocket, device: BluetoothDevice) {
            synchronized(SppService) {
                if (cancelled) {
                    try { socket.close() } catch (_: IOException) {}
                    return
                }
                connectThread = null
                performConnected(socket, device)
            }
        }

        fun cancel() {
            // Setting the flag under the lock orders it against handleConnectSuccess; the socket
            // close happens outside the lock so a blocked connect can be woken.
            synchronized(SppService) { cancelled = true }
            try {
                socket?.close()
            } catch (e: IOException) {
                Log.d(TAG, "取消连接关闭Socket失败: ${e.message}")
            }
        }
    }

    /**
     * Runs on the connecting thread while holding the SppService lock. Any earlier reader is
     * closed and replaced, the PID callback fires before the state change, and state 5 is posted
     * to the main thread.
     */
    private fun performConnected(socket: BluetoothSocket, device: BluetoothDevice) {
        connectedThread?.cancel()
        connectedThread = null

        connectedThread = ConnectedThread(socket)
        connectedThread?.start()

        currentDeviceAddress = device.address
        pendingConnectPidHex?.let { pid ->
            if (pid.isNotBlank()) {
                try {
                    onConnectPidResolved?.invoke(device.address, pid)
                    Log.d(TAG, "SppService: 连接成功覆盖 paired_pid=$pid addr=${device.address}")
                } catch (e: Exception) {
                    Log.d(TAG, "SppService: onConnectPidResolved(成功)失败: ${e.message}")
                }
            }
        }

        Handler(Looper.getMainLooper()).post {
            updateConnectionState(5)
        }
    }

    /**
     * SPP经典蓝牙数据传输线程
     */
    private class ConnectedThread(private val socket: BluetoothSocket) : Thread() {
        /**
         * The streams are taken at construction, on the connecting thread, before run starts.
         */
        private val inputStream = socket.inputStream
        private val outputStream = socket.outputStream
        /**
         * Reused for every read; each read is copied before posting because the next read
         * overwrites the buffer before the main thread runs the post.
         */
        private val buffer = ByteArray(1024)

        override fun run() {

            Log.d(TAG, "SppService: ConnectedThread 数据传输线程启动")

            var bytes: Int

            // The loop ends on EOF or on an IOException, which cancel triggers by closing the
            // socket.
            while (!Thread.interrupted()) {
                try {
                    bytes = inputStream.read(buffer)
                    if (bytes > 0) {
                        val receivedData = buffer.copyOf(bytes)
                        Handler(Looper.getMainLooper()).post {

                            // Main-thread handling keeps received chunks in read order, since the
                            // main Looper runs posts in FIFO order.
                            commandSender.processReceivedData(receivedData)
                        }
                    } else if (bytes == -1) {
                        Log.d(TAG, "SppService: InputStream读取到EOF，连接断开")
                        break
                    }
                } catch (e: IOException) {

                    Log.d(TAG, "SppService: 读取数据异常，连接可能已断开: ${e.message}")
                    break

                }
            }

            // Only an established state (2 or 5) drops to 0, so a state set meanwhile by
            // disconnect or a new connect is kept. As on disconnect, commands still queued for the
            // dropped link are discarded, so the next link starts with an idle sender.
            Handler(Looper.getMainLooper()).post {
                if (connectionState.value == 2 || 
                    connectionState.value == 5) {
                    commandSender.reset()
                    updateConnectionState(0)
                }
            }
        }

        /**
         * Called on the sender's thread; the flush pushes each write out at once.
         */
        fun write(data: ByteArray): Boolean {
            return try {
                outputStream.write(data)
                outputStream.flush()
                true
            } catch (e: IOException) {
                Log.d(TAG, "SppService: 写入数据失败: ${e.message}")
                false
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw and end the loop.
         */
        fun cancel() {
            try {
                socket.close()
                Log.d(TAG, "SppService: Socket已关闭")
            } catch (e: IOException) {
                Log.d(TAG, "SppService: 关闭已连接Socket失败: ${e.message}")
            }
        }
    }

    /**
     * On the main thread the value is set directly and is visible at once; elsewhere postValue
     * applies it later. Callbacks are told on the calling thread either way, before addresses are
     * cleared, so during a 0 or 4 callback the address getters still return the old values.
     */
    private fun updateConnectionState(state: Int) {
        Log.d(TAG, "SppService: 更新连接状态 $state")
        if (Looper.myLooper() == Looper.getMainLooper()) {
            connectionState.value = state
        } else {
            connectionState.postValue(state)
        }
        notifyConnectionStateChanged(state)
        if (state == 0 || state == 4) {
            currentDeviceAddress = null
            pendingConnectPidHex = null
            connectingDeviceAddress = null
        }
    }

    private fun notifyScanResult(devices: List<Map<String, Any>>) {
        // Each callback is called in its own try, so one failing listener does not stop the rest.
        callbacks.forEach { callback ->
            try { callback.onScanResult(devices) } catch (e: Exception) { Log.d(TAG, "回调onScanResult异常", e) }
        }
    }

    private fun notifyConnectionStateChanged(state: Int) {
        callbacks.forEach { callback ->
            try { callback.onConnectionStateChanged(state) } catch (e: Exception) { Log.d(TAG, "回调onConnectionStateChanged异常", e) }
        }
    }

    internal fun notifyWakeupSignalReceived() {
        // The audio bridge hears of the wakeup before the registered callbacks do.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(true)
        callbacks.forEach { callback ->
            try {
                callback.onWakeupSignalReceived()
            } catch (e: Exception) {
                Log.d(TAG, "SppService 分发唤醒信号回调异常", e)
            }
        }
    }

    /**
     * 会议助手现场录音请求：0/1 开始录音，2 暂停，3 恢复
     */
    internal fun notifyMeetingLiveRecordingRequested(status: Int) {
        // Status 0 and 1 unpause live Opus and signal the bridge with false or true; 2 pauses; 3
        // resumes. Any other status is logged and dropped without notifying callbacks.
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
                Log.w(TAG, "SppService 未知现场录音 status=$status，忽略")
                return
            }
        }
        callbacks.forEach { callback ->
            try {
                callback.onMeetingLiveRecordingRequested(status)
            } catch (e: Exception) {
                Log.d(TAG, "SppService 分发会议助手现场录音回调异常", e)
            }
        }
    }

    internal fun notifyCallTranslationRequested(started: Boolean) {
        callbacks.forEach { callback ->
            try {
                callback.onCallTranslationRequested(started)
            } catch (e: Exception) {
                Log.d(TAG, "SppService 分发通话翻译回调异常", e)
            }
        }
    }

    internal fun notifyAiWakeRequested(started: Boolean) {
        // The bridge is notified with the started flag before the callbacks.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(started, false, true)
        callbacks.forEach { callback ->
            try {
                callback.onAiWakeRequested(started)
            } catch (e: Exception) {
                Log.d(TAG, "SppService 分发 AI 唤醒回调异常", e)
            }
        }
    }

    internal fun notifyWakeupEnded() {
        // The bridge is told the wakeup ended before the callbacks hear of it.
        DeviceToAstAudioIngress.deliverWakeupSignalReceived(false)
        callbacks.forEach { callback ->
            try {
                callback.onWakeupEnded()
            } catch (e: Exception) {
                Log.d(TAG, "SppService 分发结束唤醒回调异常", e)
            }
        }
    }

    internal fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        // Each listener is called in its own try, so one failure does not stop the others.
        callbacks.forEach { callback ->
            try {
                callback.onDeviceInfoReceived(infoType, infoData)
            } catch (e: Exception) {
                Log.d(TAG, "SppService 分发设备信息回调异常", e)
            }
        }
    }
    
    // ========== SPP多设备连接管理方法 ==========

    /**
     * 初始化SPP连接管理器
     */
    private fun initializeSppConnectionManager() {
        // Created once in initialize; sendSppData and the other manager-backed calls throw
        // UninitializedPropertyAccessException before then.
        sppConnectionManager = SppConnectionManager(context).apply {
            setCallback(SppConnectionStateCallback())
        }
    }

    /**
     * 检查主副双设备SPP连接完成状态
     * 收齐全部响应且存在失败时，断开全部SPP连接
     */
    internal fun checkSppConnectionCompletion(success: Boolean) {
        // expectedSppConnections holds the expected count set by connectSppByMacAddress. 0 means no request is
        // pending, so responses are ignored.
        val expected = expectedSppConnections
        if (expected <= 0) return

        // Example with 2 expected: a failed first response only sets the flag; the second
        // response, successful or not, brings the count to 2 and drops every link. With 1
        // expected, a single failure drops it at once.
        sppResponseCount++
        if (!success) {
            sppConnectionFailed = true
        }
        Log.d(
            TAG,
            "SPP连接响应: $sppResponseCount / $expected, 失败标记: $sppConnectionFailed"
        )
        // The equality check fires only once, when the last expected response arrives; extra
        // responses count past it without another disconnect.
        if (sppResponseCount == expectedSppConnections && sppConnectionFailed) {
            Log.d(TAG, "SPP连接部分失败，触发整体断开")
            sppConnectionManager.disconnect()
        }
    }
    

    /**
     * 通知SPP连接状态详细变化
     */
    internal fun notifySppConnectionStateChangedDetail(
        state: Int,
        deviceAddress: String?,
        reason: String?
    ) {
        // Each listener is called in its own try, so one failure does not stop the others.
        callbacks.forEach { callback ->
            try {
                callback.onSecondaryChipConnectionStateChangedDetail(state, deviceAddress, reason)
            } catch (e: Exception) {
                Log.d(TAG, "分发SPP详细状态回调异常", e)
            }
        }
    }



    /**
     * 通知音频数据接收
     */
    internal fun notifyAudioDataReceived(data: ByteArray, channel: Int) {
        // 先投递给原生音频桥
        DeviceToAstAudioIngress.deliverStereoPcm(data, channel)
        // 分发给已注册回调
        if (callbacks.isNotEmpty()) {
            // The bridge has already received the PCM; the emptiness check only skips iterating
            // when no listener is registered.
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
     * 更新SPP连接数量并分发回调
     */
    internal fun notifySppConnectionsCountChangedInternal() {
        // If listing the addresses throws, the error is logged and no count callback is sent.
        try {
            val connectedDevices = sppConnectionManager.getConnectedDeviceAddresses()
            val connectionsCount = connectedDevices.size

            callbacks.forEach { callback ->
                try {
                    callback.onSecondaryChipConnectionsCountChanged(connectionsCount, connectedDevices)
                } catch (e: Exception) {
                    Log.d(TAG, "分发SPP连接数量变化回调异常", e)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "统计SPP连接数量失败", e)
        }
    }

    /**
     * 发送SPP数据（使用SppConnectionManager）
     */
    fun sendSppData(data: ByteArray): Boolean {
        // Used by the paced audio sender; throws if initialize never built the manager.
        return sppConnectionManager.sendData(data)
    }

    /**
     * 检查指定SPP设备是否已连接
     */
    fun isSppConnected(mac: String): Boolean {
        return sppConnectionManager.isConnected(mac)
    }

    /**
     * 检查指定SPP设备是否正在连接
     */
    fun isConnecting(mac: String): Boolean {
        return sppConnectionManager.isConnecting(mac)
    }

    /**
     * 断开SPP连接（mac 为空时断开全部）
     */
    fun disconnectSpp(mac: String) {
        // An empty string drops every managed link; any other value drops only the link with that
        // address.
        if (mac == "") {
            sppConnectionManager.disconnect()
        } else {
            sppConnectionManager.disconnectDevice(mac)
        }
    }

    /**
     * 获取所有已连接的SPP设备地址
     */
    fun getConnectedDeviceAddresses(): List<String> {
        return sppConnectionManager.getConnectedDeviceAddresses()
    }

    /**
     * Addresses match case-insensitively; null or empty on either side never matches, so a cleared
     * currentDevice matches nothing.
     */
    internal fun matchesDeviceAddress(address: String?, target: String?): Boolean {
        if (address.isNullOrEmpty() || target.isNullOrEmpty()) return false
        return address.equals(target, ignoreCase = true)
    }

    private fun requiresAllExpectedConnectionsBeforePipeline(): Boolean {
        // Two expected devices mean receive threads and the mixer wait until both links are up.
        return expectedSppConnectionCount >= 2
    }

    /**
     * False before initialize; true at once in single-device mode; otherwise it follows the
     * manager's own count of links against expectedConnectionCount.
     */
    internal fun isSppReceivePipelineReady(): Boolean {
        if (!::sppConnectionManager.isInitialized) return false
        if (!requiresAllExpectedConnectionsBeforePipeline()) return true
        return sppConnectionManager.hasReachedExpectedConnections()
    }

    /**
     * Starts the receive side once readiness holds. prepareDevice is promoted to currentDevice,
     * the primary thread starts, the secondary thread starts only when a secondary MAC is set, and
     * the mixer starts in translation mode unless a first-byte pause holds it.
     */
    internal fun tryActivateSppReceivePipeline() {
        if (!isSppReceivePipelineReady()) {
            if (::sppConnectionManager.isInitialized && requiresAllExpectedConnectionsBeforePipeline()) {
                Log.d(
                    TAG,
                    "SPP接收流程等待全部连接: ${sppConnectionManager.getConnectedDeviceCount()}/$expectedSppConnectionCount"
                )
            }
            return
        }
        if (currentDevice.isNullOrEmpty() && !prepareDevice.isNullOrEmpty()) {
            currentDevice = prepareDevice
            Log.d(TAG, "全部设备已连接，启动主设备接收流程: $currentDevice")
        }
        startSppDataProcessThreadIfNeeded()
        if (!secondaryDeviceMac.isNullOrEmpty()) {
            startSecondarySppDataProcessThreadIfNeeded()
        }
        if (isCallTranslationMode && ::audioMixer.isInitialized && !mixerPausedByFirstByteDiff) {
            audioMixer.start()
        }
    }

    internal fun handleSppDeviceDisconnected(deviceAddress: String) {
        // OTA state is cleared for every dropped device, before any pipeline decision.
        resetOtaStateOnDisconnect("SPP设备断开: $deviceAddress")

        // In two-device mode a drop that leaves fewer links than expected tears the pipeline down;
        // the address-matching branch below is not used in this mode.
        if (requiresAllExpectedConnectionsBeforePipeline()) {
            if (!isSppReceivePipelineReady()) {
                forceStopDualConnectPipeline(
                    "设备断开($deviceAddress)，当前${sppConnectionManager.getConnectedDeviceCount()}/$expectedSppConnectionCount"
                )
            }
            return
        }

        // In single-device mode only a drop of the prepared or active primary stops the mixer and
        // the primary thread.
        if (matchesDeviceAddress(deviceAddress, prepareDevice) ||
            matchesDeviceAddress(deviceAddress, currentDevice)
        ) {
            Log.d(TAG, "单设备SPP断开，清理: $deviceAddress")
            if (::audioMixer.isInitialized) {
                audioMixer.stop()
            }
            currentDevice = ""
            stopSppDataProcessThread()
        }
    }

    /**
     * Stops the mixer, the sender, both receive threads and their buffers, and resets first-byte
     * state. prepareDevice is kept, so tryActivateSppReceivePipeline can restart everything once
     * all links return.
     */
    private fun forceStopDualConnectPipeline(reason: String) {
        Log.d(TAG, "暂停双连SPP流程: $reason")
        // Cleared first so that a resume posted earlier cannot restart mixing after the stop
        // below.
        synchronized(firstByteCompareLock) { mixerPausedByFirstByteDiff = false }
        if (::audioMixer.isInitialized) {
            audioMixer.stop()
        }
        stopAudioSendThread()
        currentDevice = ""
        stopSppDataProcessThread()
        stopSecondarySppDataProcessThread()
        resetFirstByteCompareState()
        if (::sppConnectionManager.isInitialized) {
            sppConnectionManager.stopSendThreadIfBelowExpectedConnections()
        }
    }

    /**
     * 将接收到的SPP数据添加到处理队列
     */
    internal fun addSppDataToReceiveQueue(data: ByteArray) {
        // Data is queued even before the pipeline is ready; it waits until
        // tryActivateSppReceivePipeline starts the thread.
        try {
            if (!sppDataReceiveQueue.offer(data)) {
                Log.d(TAG, "SPP数据接收队列已满，丢弃数据")
                return
            }
            if (isSppReceivePipelineReady()) {
                startSppDataProcessThreadIfNeeded()
            }
        } catch (e: Exception) {
            Log.d(TAG, "处理SPP接收数据异常: ${e.message}", e)
        }
    }

    /**
     * Secondary data is held the same way until the pipeline is ready.
     */
    internal fun addSecondarySppDataToReceiveQueue(data: ByteArray) {
        try {
            if (!secondarySppDataReceiveQueue.offer(data)) {
                Log.d(TAG, "副设备SPP数据接收队列已满，丢弃数据")
                return
            }
            if (isSppReceivePipelineReady()) {
                startSecondarySppDataProcessThreadIfNeeded()
            }
        } catch (e: Exception) {
            Log.d(TAG, "处理副设备SPP接收数据异常: ${e.message}", e)
        }
    }

    /**
     * 启动主设备SPP数据处理线程
     */
    private fun startSppDataProcessThreadIfNeeded() {
        // compareAndSet lets exactly one caller create the thread; the flag is also the loop
        // condition in processSppReceiveQueue.
        if (isSppDataProcessing.compareAndSet(false, true)) {
            sppDataProcessThread = Thread {
                processSppDataQueue()
            }.apply {
                name = "SppDataProcessThread"
                start()
            }
            Log.d(TAG, "SPP数据处理线程已启动")
        }
    }

    /**
     * 停止 SPP 数据处理线程
     */
    private fun stopSppDataProcessThread() {
        // Queued data and partial Opus bytes are discarded. The exiting thread still passes its
        // own partial frame to processAudioData after the loop, which can be after this clear.
        if (isSppDataProcessing.compareAndSet(true, false)) {
            sppDataProcessThread?.interrupt()
            sppDataProcessThread = null
            sppDataReceiveQueue.clear()
            synchronized(audioDataBuffer) { audioDataBuffer.clear() }
            Log.d(TAG, "SPP数据处理线程已停止")
        }
    }

    /**
     * Only one secondary thread is created at a time, as with the primary.
     */
    private fun startSecondarySppDataProcessThreadIfNeeded() {
        if (isSecondarySppDataProcessing.compareAndSet(false, true)) {
            secondarySppDataProcessThread = Thread {
                processSecondarySppDataQueue()
            }.apply {
                name = "SppSecondaryDataProcessThread"
                start()
            }
            Log.d(TAG, "副设备SPP数据处理线程已启动")
        }
    }

    /**
     * Also resets the first-byte comparison, since without secondary frames there is nothing to
     * compare.
     */
    private fun stopSecondarySppDataProcessThread() {
        if (isSecondarySppDataProcessing.compareAndSet(true, false)) {
            secondarySppDataProcessThread?.interrupt()
            secondarySppDataProcessThread = null
            secondarySppDataReceiveQueue.clear()
            synchronized(secondaryAudioDataBuffer) {
                secondaryAudioDataBuffer.clear()
            }
            resetFirstByteCompareState()
            Log.d(TAG, "副设备SPP数据处理线程已停止")
        }
    }

    /**
     * Clearing both values stops any further comparison until both devices send a frame again.
     */
    private fun resetFirstByteCompareState() {
        synchronized(firstByteCompareLock) {
            latestPrimaryFirstByte = null
            latestSecondaryFirstByte = null
            mixerPausedByFirstByteDiff = false
        }
    }

    /**
     * Resume needs a gap of 10 or less, or up to 20 while the secondary reports 0. Example:
     * primary 18, secondary 0 gives a gap of 18 and resumes; primary 30, secondary 0 stays paused.
     */
    private fun shouldResumeMixerByFirstByteDiff(primary: Int, secondary: Int, diff: Int): Boolean {
        if (diff <= FIRST_BYTE_DIFF_MIXER_RESUME_THRESHOLD) return true
        if (secondary == 0 && diff <= FIRST_BYTE_DIFF_MIXER_PAUSE_THRESHOLD + FIRST_BYTE_DIFF_SECONDARY_IDLE_RESUME_SLACK) return true
        return primary == 0 && secondary == 0
    }

    /**
     * The smaller of the two values drives pacing. Example: primary 60 and secondary 40 use 40,
     * giving 29 ms. With only one device reported, its value is used; with none, the interval is
     * unchanged.
     */
    private fun updateAudioSendIntervalFromLatestFirstBytes() {
        val primary = latestPrimaryFirstByte
        val secondary = latestSecondaryFirstByte
        val firstByteForInterval = when {
            primary != null && secondary != null -> minOf(primary, secondary)
            primary != null -> primary
            secondary != null -> secondary
            else -> return
        }
        AUDIO_SEND_INTERVAL = calculateAudioSendInterval(firstByteForInterval)
    }

    /**
     * 根据首字节计算音频发送间隔（ms），结果限制在 10~60
     */
    private fun calculateAudioSendInterval(firstByteValue: Int): Long {
        // Example values: 0 gives 13 ms, 25 gives 23, 50 to 79 give 33, exactly 80 falls through
        // to the proportional branch and gives 45, and 81 or more give 53. Negative input counts
        // as 0.
        val factor = when {
            firstByteValue > 50 && firstByteValue < 80 -> 1.0
            firstByteValue > 80 -> 2.0
            else -> firstByteValue.coerceAtLeast(0) / 50.0
        }
        return (factor * 20.0 + 13.0).toLong().coerceIn(10L, 60L)
    }

    /**
     * Each frame updates its device's value and the pacing, even with one device. The comparison
     * needs a secondary MAC and both values; it pauses when the gap exceeds 15 and resumes via
     * shouldResumeMixerByFirstByteDiff. Example: 40 vs 20 pauses; a later 30 vs 22 resumes. The
     * mixer work is posted to the main thread after the lock is released.
     */
    private fun recordAndCompareFirstByte(isPrimary: Boolean, firstByte: Int) {
        var shouldPauseMixer = false
        var shouldResumeMixer = false
        var logPrimary = 0
        var logSecondary = 0
        var logDiff = 0
        var shouldLogLegacyDiff = false
        synchronized(firstByteCompareLock) {
            if (isPrimary) {
                latestPrimaryFirstByte = firstByte
            } else {
                latestSecondaryFirstByte = firstByte
            }
            updateAudioSendIntervalFromLatestFirstBytes()
            // The return leaves the whole function, so without a secondary device only pacing is
            // updated.
            if (secondaryDeviceMac.isNullOrEmpty()) return

            val primary = latestPrimaryFirstByte ?: return
            val secondary = latestSecondaryFirstByte ?: return
            val diff = kotlin.math.abs(primary - secondary)
            logPrimary = primary
            logSecondary = secondary
            logDiff = diff
            shouldLogLegacyDiff = diff > FIRST_BYTE_DIFF_LOG_THRESHOLD
            Log.d(TAG, "主副首字节: 主=$primary, 副=$secondary, 差值=$diff, 间隔取=${minOf(primary, secondary)}, 发送间隔=${AUDIO_SEND_INTERVAL}ms")
            when {
                diff > FIRST_BYTE_DIFF_MIXER_PAUSE_THRESHOLD && !mixerPausedByFirstByteDiff -> {
                    mixerPausedByFirstByteDiff = true
                    shouldPauseMixer = true
                }
                mixerPausedByFirstByteDiff && shouldResumeMixerByFirstByteDiff(primary, secondary, diff) -> {
                    mixerPausedByFirstByteDiff = false
                    shouldResumeMixer = true
                }
            }
        }
        if (shouldLogLegacyDiff) {
            Log.d(TAG, "主副首字节差值过大: 主=$logPrimary, 副=$logSecondary, 差值=$logDiff, 发送间隔=${AUDIO_SEND_INTERVAL}ms")
        }
        when {
            shouldPauseMixer -> Handler(Looper.getMainLooper()).post {
                pauseMixerDueToFirstByteDiff(logDiff, logPrimary, logSecondary)
            }
            shouldResumeMixer -> Handler(Looper.getMainLooper()).post {
                resumeMixerAfterFirstByteDiff()
            }
        }
    }

    /**
     * pauseMixing is skipped only when the mixer is not running and isAcceptingInputWhilePaused is
     * already true.
     */
    private fun pauseMixerDueToFirstByteDiff(diff: Int, primary: Int, secondary: Int) {
        // The two receive threads post after releasing the lock, so a pause can run after the
        // resume decided later; it then finds the flag cleared and leaves the mixer running.
        if (isCallTranslationMode && ::audioMixer.isInitialized && mixerPausedByFirstByteDiff) {
            // 首字节差值超阈值：Opus 仍解码入队，暂停 PCM 合成拉取
            if (audioMixer.isRunning) {
                audioMixer.pauseMixing()
            } else if (!audioMixer.isAcceptingInputWhilePaused) {
                audioMixer.pauseMixing()
            }
            Log.d(
                TAG,
                "主副首字节差值>$FIRST_BYTE_DIFF_MIXER_PAUSE_THRESHOLD，已暂停合成(翻译PCM继续入队): 主=$primary, 副=$secondary, 差值=$diff"
            )
        }
    }

    /**
     * If links are still short of the expected count, the pause flag is set again, so a later
     * frame's resume decision retries.
     */
    private fun resumeMixerAfterFirstByteDiff() {
        if (isCallTranslationMode && ::audioMixer.isInitialized) {
            if (!isSppReceivePipelineReady()) {
                synchronized(firstByteCompareLock) {
                    mixerPausedByFirstByteDiff = true
                }
                Log.d(TAG, "SPP未达预期连接，暂不恢复合成线程")
                return
            }
            // A running mixer is left alone; a stopped one is resumed if it still accepts input,
            // and started fresh otherwise.
            if (!audioMixer.isRunning) {
                if (audioMixer.isAcceptingInputWhilePaused) {
                    audioMixer.resumeMixing()
                } else {
                    audioMixer.start()
                }
            }
            Log.d(TAG, "主副首字节差值已回落，已恢复合成线程")
        }
    }

    /**
     * Primary frames go to the Opus decoder after their first byte is recorded.
     */
    private fun processSppDataQueue() {
        processSppReceiveQueue(
            receiveQueue = sppDataReceiveQueue,
            isProcessing = isSppDataProcessing,
            logTag = "主设备",
            onChunkReady = { chunk -> processAudioData(chunk, forwardToOpusDecoder = true) },
        )
    }

    /**
     * Secondary frames only contribute their first byte to pacing and the mixer gap check.
     */
    private fun processSecondarySppDataQueue() {
        processSppReceiveQueue(
            receiveQueue = secondarySppDataReceiveQueue,
            isProcessing = isSecondarySppDataProcessing,
            logTag = "副设备",
            onChunkReady = { chunk -> processAudioData(chunk, forwardToOpusDecoder = false) },
        )
    }

    /**
     * Frames are 161 bytes: one marker byte plus 160 payload bytes. Example: reads of 100 and 300
     * bytes give 400, so two frames go out and 78 bytes wait. The 100 ms poll lets the loop notice
     * a cleared flag, and after the loop any remainder is passed on as one short frame.
     */
    private fun processSppReceiveQueue(
        receiveQueue: LinkedBlockingQueue<ByteArray>,
        isProcessing: AtomicBoolean,
        logTag: String,
        onChunkReady: (ByteArray) -> Unit,
    ) {
        Log.d(TAG, "开始处理${logTag}SPP数据队列")
        val audioDataList = mutableListOf<Byte>()
        while (isProcessing.get() && !Thread.currentThread().isInterrupted) {
            try {
                val receivedData = receiveQueue.poll(100, TimeUnit.MILLISECONDS)
                if (receivedData != null) {
                    audioDataList.addAll(receivedData.toList())
                    while (audioDataList.size >= 161) {
                        val audioChunk = audioDataList.take(161).toByteArray()
                        repeat(161) {
                            if (audioDataList.isNotEmpty()) audioDataList.removeAt(0)
                        }
                        onChunkReady(audioChunk)
                    }
                }
            } catch (e: InterruptedException) {
                Log.d(TAG, "${logTag}SPP数据处理线程被中断")
                break
            } catch (e: Exception) {
                Log.d(TAG, "处理${logTag}SPP数据队列异常: ${e.message}", e)
            }
        }
        if (audioDataList.isNotEmpty()) {
            Log.d(TAG, "处理${logTag}剩余SPP数据: ${audioDataList.size} 字节")
            onChunkReady(audioDataList.toByteArray())
        }
        Log.d(TAG, "${logTag}SPP数据队列处理结束")
    }

    /**
     * 根据MAC地址连接SPP经典蓝牙设备（使用SppConnectionManager）
     * 直接连接，无需扫描
     */
    fun connectSppByMacAddress(macAddress1: String, macAddress2: String): Boolean {
        // Both addresses are required; an all-zero address leaves that slot empty. Example: mac2
        // "00-00-00-00-00-00" sets no secondary and expects one link. Before connecting, old
        // secondary processing and first-byte state are cleared and the response counters are
        // reset; primary is requested before secondary.
        if (!BlePermissions.hasBluetoothConnectPermission(context)) {
            Log.d(TAG, "连接SPP设备失败: 缺少 BLUETOOTH_CONNECT 权限")
            return false
        }
        
        if (bluetoothAdapter == null) {
            Log.d(TAG, "蓝牙适配器未初始化，无法连接SPP设备")
            return false
        }
        
        if (!bluetoothAdapter!!.isEnabled) {
            Log.d(TAG, "蓝牙未启用，无法连接SPP设备")
            return false
        }
        
        if (!isValidMacAddress(macAddress1) || !isValidMacAddress(macAddress2)) {
            Log.d(TAG, "无效的MAC地址格式: $macAddress1 or $macAddress2")
            return false
        }
        
        return try {
            Log.d(TAG, "开始直接连接SPP设备: $macAddress1,$macAddress2")
            stopSecondarySppDataProcessThread()
            // Example: "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", the form stored and
            // compared elsewhere.
            val mac1 = macAddress1.uppercase(Locale.ROOT).replace('-', ':')
            val mac2 = macAddress2.uppercase(Locale.ROOT).replace('-', ':')
            prepareDevice = mac1
            secondaryDeviceMac = mac2.takeIf { it != "00:00:00:00:00:00" }
            val primaryDevice = mac1
                .takeIf { it != "00:00:00:00:00:00" }
                ?.let { bluetoothAdapter!!.getRemoteDevice(it) }
            val secondaryDevice = mac2
                .takeIf { it != "00:00:00:00:00:00" }
                ?.let { bluetoothAdapter!!.getRemoteDevice(it) }
            val expectedCount = if (secondaryDevice != null) 2 else 1
            expectedSppConnectionCount = expectedCount
            sppConnectionManager.expectedConnectionCount = expectedCount
            currentDevice = ""
            sppResponseCount = 0
            sppConnectionFailed = false
            expectedSppConnections = expectedCount
            primaryDevice?.let { sppConnectionManager.connectDevice(it) }
            secondaryDevice?.let { sppConnectionManager.connectDevice(it) }
            true
        } catch (e: Exception) {
            Log.d(TAG, "连接SPP设备失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 验证MAC地址格式
     */
    private fun isValidMacAddress(macAddress: String): Boolean {
        // MAC地址格式：XX:XX:XX:XX:XX:XX 或 XX-XX-XX-XX-XX-XX
        return Regex("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$").matches(macAddress)
    }

    /**
     * 音频处理逻辑 - 处理接收到的音频数据
     * @param data 接收到的数据（首字节为标记，其余为音频数据）
     * @param forwardToOpusDecoder 是否送入主设备Opus解码（副设备只记录首字节）
     */
    private fun processAudioData(data: ByteArray, forwardToOpusDecoder: Boolean) {
        // The first byte of each frame feeds pacing; secondary frames stop there. Primary frames
        // also give up their remaining bytes to the recording file and the decoder.
        if (data.isEmpty()) {
            Log.d(TAG, "接收到空的音频数据")
            return
        }

        // 分离首字节与音频数据
        val commandType = data[0].toInt() and 0xFF
        Log.d(TAG, "SppService: 收到数据 size=${data.size} 首字节=$commandType")

        if (!forwardToOpusDecoder) {
            recordAndCompareFirstByte(isPrimary = false, firstByte = commandType)
            return
        }

        recordAndCompareFirstByte(isPrimary = true, firstByte = commandType)
        // A one-byte frame holds only the marker, so nothing is decoded or recorded.
        if (data.size <= 1) return
        val processedData = data.sliceArray(1 until data.size)

        // 保存到录音文件
        recordfile?.saveAudioDataToWav(processedData)
        feedOpusAudioChunks(
            processedData = processedData,
            buffer = audioDataBuffer,
            opusManager = lxOpusAudioManager,
        )
    }

    private fun feedOpusAudioChunks(
        processedData: ByteArray,
        buffer: MutableList<Byte>,
        opusManager: LXOpusAudioManager?,
    ) {
        // Decoding starts on demand: for the primary manager only while opusDecodeWanted is true,
        // and a secondary manager is started on its own. Payload is then fed in 80-byte pieces.
        // Example: 160 bytes give two pieces; a flushed 77-byte remainder waits for the next
        // frame.
        if (opusManager == null) return
        if (!opusManager.isDecoding()) {
            if (opusManager === lxOpusAudioManager) {
                if (!opusDecodeWanted) {
                    Log.d(TAG, "SppService: feedOpus 跳过自动启动 (!opusDecodeWanted)")
                    return
                }
                // 启动解码器
                if (!ensureOpusAudioManagerInitialized()) return
                // Also marks decoding as wanted and opens the recording file if the decoder was
                // idle.
                startOpusStreamDecoding(false, 1, 16000, 40)

            } else {
                if (!ensureSecondaryOpusAudioManagerInitialized()) return
                startSecondaryOpusStreamDecoding(false, 1, 16000)
            }

        }
        synchronized(buffer) {
            buffer.addAll(processedData.toList())
            while (buffer.size >= AUDIO_CHUNK_SIZE_80) {
                val opusChunk = buffer.take(AUDIO_CHUNK_SIZE_80).toByteArray()
                for (i in 0 until AUDIO_CHUNK_SIZE_80) {
                    buffer.removeAt(0)
                }
                opusManager.processAudioData(opusChunk)
            }
        }
    }

    // 指示是否启用Opus解码的标志（受主动开关控制）
    @Volatile
    internal var opusDecodeWanted: Boolean = false

    /**
     * 启动OPUS流解码
     */
    fun startOpusStreamDecoding(hasHeader: Boolean = false, channel: Int = 1, sampleRate: Int = 16000, packetSize: Int = 40): Boolean {
        // 标记希望开启解码
        opusDecodeWanted = true
        // The wanted flag is set before the readiness check, so even after a failure here later
        // frames try to start decoding again.
        if (!ensureOpusAudioManagerInitialized()) {
            Log.d(TAG, "LXOpus音频管理器未就绪，无法开始解码")
            return false
        }

        Log.d(TAG, "SppService: 开始Opus数据流解码 hasHeader=$hasHeader, channel=$channel, sampleRate=$sampleRate, packetSize=$packetSize, translationEnabled=$isCallTranslationMode")

        // 未在解码时创建录音文件
        if (!lxOpusAudioManager.isDecoding()) {
            // Only an idle decoder gets a new recording file, so a repeated start keeps writing to
            // the open one.
            recordfile?.creatingFiles()
        }
        return lxOpusAudioManager.startDecodeStream(hasHeader, channel, sampleRate, 16L)
    }

    /**
     * 停止OPUS流解码
     */
    fun stopOpusStreamDecoding(): Boolean {
        // Clearing the flag stops feedOpusAudioChunks from restarting the decoder. The secondary
        // decoder is stopped too, but the result returned is the primary's.
        opusDecodeWanted = false
        //  关闭解码的时候关闭录音文件
        recordfile?.closeFile()
        stopSecondaryOpusStreamDecoding()

        return lxOpusAudioManager.stopDecodeStream()
    }

    private fun ensureSecondaryOpusAudioManagerInitialized(): Boolean {
        // With no secondary device configured this reports success without creating a manager.
        if (secondaryDeviceMac.isNullOrEmpty()) return true
        if (isSecondaryOpusAudioManagerReady) return true
        if (secondaryLxOpusAudioManager == null) {
            secondaryLxOpusAudioManager = LXOpusAudioManager(context).apply {
                setCallback(SecondaryOpusAudioCallback())
            }
        }
        // The manager is created once and kept; the ready flag skips repeated native
        // initialization.
        val manager = secondaryLxOpusAudioManager ?: return false
        if (!manager.initialize()) {
            Log.d(TAG, "副设备 LXOpus 音频管理器初始化失败")
            return false
        }
        isSecondaryOpusAudioManagerReady = true
        return true
    }

    private fun startSecondaryOpusStreamDecoding(hasHeader: Boolean, channel: Int, sampleRate: Int): Boolean {
        // A missing secondary device counts as success, so primary decoding proceeds alone.
        if (secondaryDeviceMac.isNullOrEmpty()) return true
        if (!ensureSecondaryOpusAudioManagerInitialized()) return false
        return secondaryLxOpusAudioManager?.startDecodeStream(hasHeader, channel, sampleRate, 16L)
            ?: false
    }

    private fun stopSecondaryOpusStreamDecoding(): Boolean {
        // Reports success when no secondary manager was ever created.
        return secondaryLxOpusAudioManager?.stopDecodeStream() ?: true
    }

    private fun releaseSecondaryOpusAudioManager() {
        // The next ensureSecondaryOpusAudioManagerInitialized call builds and initializes a new
        // manager.
        stopSecondaryOpusStreamDecoding()
        secondaryLxOpusAudioManager = null
        isSecondaryOpusAudioManagerReady = false
    }

    /**
     * 开始Opus编码流
     */
    fun startOpusEncodeStream(hasHeader: Boolean = false, channel: Int = 2, sampleRate: Int = 16000, bitrate: Int = 16000, frameSizeMs: Int = 20): Boolean {
        // Fails when the manager cannot be initialized; the sender thread starts before the
        // encoder, so queued output always has a consumer.
        if (!ensureOpusAudioManagerInitialized()) {
            Log.d(TAG, "LXOpus音频管理器未就绪，无法开始编码")
            return false
        }
        startAudioSendThreadIfNeeded()
        return lxOpusAudioManager.startEncodeStream(sampleRate, channel, bitrate, frameSizeMs)
    }
    
    /**
     * 停止Opus编码流
     */
    fun stopOpusEncodeStream(): Boolean {
        // The sender stops first and its queued chunks are discarded, then the encoder stops.
        stopAudioSendThread()
        return lxOpusAudioManager.stopEncodeStream()
    }
    
    /**
     * 将右声道音频数据写入合成器
     * @param data 右声道音频数据
     */
    fun writeExternalRightAudioData(data: ByteArray) {
        // Empty data, a mixer not built yet, and a mixer that neither runs nor accepts input while
        // paused are all skipped, the last one without a log line.
        if (data.isEmpty()) {
            Log.d(TAG, "右声道音频数据为空，跳过处理")
            return
        }

        if (!::audioMixer.isInitialized) {
            Log.d(TAG, "音频合成器未初始化，无法写入右声道音频")
            return
        }
        val mixer = audioMixer
        if (!mixer.isRunning && !mixer.isAcceptingInputWhilePaused) {
            return
        }

        // Each accepted write records its channel, its size and its start time on the
        // elapsedRealtime nanosecond clock. Nothing reads a trace back, so only the latest
        // MAX_EXTERNAL_AUDIO_TRACES are kept.
        synchronized(externalAudioTraceLock) {
            externalAudioTraceQueue.addLast(
                ExternalAudioEncodeTrace(
                    channel = "right",
                    size = data.size,
                    startedAtNs = SystemClock.elapsedRealtimeNanos(),
                )
            )
            if (externalAudioTraceQueue.size > MAX_EXTERNAL_AUDIO_TRACES) externalAudioTraceQueue.removeFirst()
        }
        Log.d(TAG, "externalAudioEncodeStart: channel=right inputSize=${data.size}")
        // Writes only after the trace is recorded, so every accepted write has an entry.
        mixer.writeRight(data)
    }

    /**
     * 将左声道音频数据写入合成器
     * @param data 左声道音频数据
     */
    fun writeExternalLeftAudioData(data: ByteArray) {
        // Mirrors writeExternalRightAudioData for the left channel, and also logs when the mixer
        // refuses input.
        if (data.isEmpty()) {
            Log.d(TAG, "左声道音频数据为空，跳过处理")
            return
        }

        if (!::audioMixer.isInitialized) {
            Log.d(TAG, "音频合成器未初始化，无法写入左声道音频")
            return
        }
        val mixer = audioMixer
        if (!mixer.isRunning && !mixer.isAcceptingInputWhilePaused) {
            Log.d(TAG, "合成未运行，跳过左声道入队 size=${data.size}")
            return
        }

        synchronized(externalAudioTraceLock) {
            externalAudioTraceQueue.addLast(
                ExternalAudioEncodeTrace(
                    channel = "left",
                    size = data.size,
                    startedAtNs = SystemClock.elapsedRealtimeNanos(),
                )
            )
            // Keeps the shared trace queue at no more than MAX_EXTERNAL_AUDIO_TRACES, dropping the
            // oldest entry.
            if (externalAudioTraceQueue.size > MAX_EXTERNAL_AUDIO_TRACES) externalAudioTraceQueue.removeFirst()
        }
        Log.d(TAG, "externalAudioEncodeStart: channel=left inputSize=${data.size}")
        mixer.writeLeft(data)
    }



    /**
     * 清理资源
     */
    fun cleanup() {
        // Exceptions from unregistering are ignored. The single link and then the managed links
        // are closed before the threads, receivers and codecs stop.
        try { context.unregisterReceiver(scanReceiver) } catch (e: Exception) { }
        stopScan()
        disconnect()
        if (::sppConnectionManager.isInitialized) {
            sppConnectionManager.disconnect()
        }
        if (::audioMixer.isInitialized) {
            audioMixer.stop()
        }
        stopSppDataProcessThread()
        unregisterBluetoothPairingReceiver()

        stopOpusStreamDecoding()

        stopOpusEncodeStream()

        stopSecondarySppDataProcessThread()
        releaseSecondaryOpusAudioManager()
        resetFirstByteCompareState()
        secondaryDeviceMac = null
        
        // 重置Opus音频管理器状态
        isOpusAudioManagerReady = false
        
        // Callbacks are cleared last, so listeners still receive the state 0 sent by disconnect
        // above.
        callbacks.clear()
        // Cleared so that a later initialize performs the full setup again.
        isInitialized = false
    }

    private const val DEFAULT_SPP_UUID_4_BYTES = "1101"

    // 音频发送块参数
    private const val AUDIO_CHUNK_SIZE = 160
    /**
     * Size of each payload piece handed to the Opus decoder.
     */
    private const val AUDIO_CHUNK_SIZE_80 = 80
    /**
     * Up to 4 extra chunks per tick, so at most 5 chunks leave in one tick.
     */
    private const val AUDIO_SEND_BURST_MAX = 4
    /**
     * Bound on the external-write trace queue.
     */
    private const val MAX_EXTERNAL_AUDIO_TRACES = 64

    /**
     * Gap above which both first bytes and the gap are logged, independent of pausing.
     */
    private const val FIRST_BYTE_DIFF_LOG_THRESHOLD = 10
    /**
     * A gap above 15 pauses mixing; resuming needs 10 or less, or 20 or less while the secondary
     * reports 0, so gaps from 11 to 15 change nothing.
     */
    private const val FIRST_BYTE_DIFF_MIXER_PAUSE_THRESHOLD = 15
    private const val FIRST_BYTE_DIFF_MIXER_RESUME_THRESHOLD = 10
    private const val FIRST_BYTE_DIFF_SECONDARY_IDLE_RESUME_SLACK = 5
}
