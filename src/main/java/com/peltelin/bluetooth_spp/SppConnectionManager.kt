/*
 * Manages classic Bluetooth RFCOMM (SPP) links to several devices at once, keyed by MAC address.
 * connectDevice opens each socket on its own thread and, on success, starts a per-device read
 * thread that counts bytes into DeviceStats and forwards each chunk to the callback on the main
 * thread. sendData only queues bytes. A single send thread takes them once no connect is pending
 * and at least expectedConnectionCount sockets are open, hands each chunk to recordfile when set,
 * and writes it to every open socket in parallel through a cached pool. The synchronized maps and
 * set below are the state every thread reads and prunes; disconnect tears all of it down and waits
 * briefly for threads to exit.
 */
package com.peltelin.bluetooth_spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.bluetooth_native_core.shared.RecordingFile
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * SPP经典蓝牙连接管理器
 * 负责处理SPP连接（附加设备）、数据读写
 */
class SppConnectionManager(private val context: Context) {

    companion object {
        private const val TAG = "SppConnectionManager"
        // SPP标准UUID
        private val SPP_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    // 回调接口
    interface SppConnectionCallback {
        /**
         * state is 2 after a successful connect, 4 after a failed one and 0 when a link is closed.
         * Every callback in this class is posted through mainHandler, so all three methods run on
         * the main thread.
         */
        fun onConnectionStateChanged(state: Int, deviceAddress: String)
        fun onDataReceived(data: ByteArray, deviceAddress: String)
        /**
         * deviceAddress is an empty string when the error comes from the send thread rather than
         * from one device.
         */
        fun onConnectionError(error: String, deviceAddress: String)
    }

    // 录音文件
    var recordfile: RecordingFile? = null
    
    // 数据队列（支持多生产者多消费者）
    private val sppSendQueue = LinkedBlockingQueue<ByteArray>()
    // 并发发送线程池（用于同时写入多个附加设备）
    private val sendExecutor = Executors.newCachedThreadPool()

    // 发送线程
    private var sppSendThread: Thread? = null
    // 期望的附加设备连接数量（默认1）
    var expectedConnectionCount: Int = 1
        set(count) {
            // Values below 1 are clamped, so setting 0 or -3 stores 1. A value of 2 or more also
            // turns on the extra gating in sendData and in
            // stopSendThreadIfBelowExpectedConnections.
            field = if (count < 1) 1 else count
        }

    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    // 数据传输速率统计
    private var lastStatisticsTime = System.currentTimeMillis()
    private var statisticsStartTime = System.currentTimeMillis()

    // 统计Handler和运行状态
    private val statisticsHandler = Handler(Looper.getMainLooper())
    /**
     * Guards against posting statisticsRunnable twice. It is cleared by stopDataRateStatistics and
     * by the runnable itself once deviceStats is empty.
     */
    private var isStatisticsRunning = false

    // 回调接口
    private var callback: SppConnectionCallback? = null

    // --- 多设备支持 ---
    private data class DeviceStats(
        var totalPackets: Long = 0L,
        var totalBytes: Long = 0L,
        var packetsInCurrentSecond: Int = 0,
        var bytesInCurrentSecond: Long = 0L,
        var lastTime: Long = System.currentTimeMillis(),
        var startTime: Long = System.currentTimeMillis()
    )

    /**
     * Per-address receive counters, created when a read thread starts and removed when it ends or
     * the device is disconnected. The statistics getters iterate copies of it.
     */
    private val deviceStats: MutableMap<String, DeviceStats> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Holds only sockets whose connect() returned. Its size is the connected count compared with
     * expectedConnectionCount.
     */
    private val extraSockets: MutableMap<String, BluetoothSocket> = Collections.synchronizedMap(mutableMapOf())
    /**
     * One read thread per address, registered by startExtraReadThread and removed by that thread
     * itself on exit.
     */
    private val extraReadThreads: MutableMap<String, Thread> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Addresses with a connect in flight. While any are present, the send thread is not started
     * and hasReachedExpectedConnections is false.
     */
    private val extraConnectingAddresses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * 设置回调
     */
    fun setCallback(callback: SppConnectionCallback?) {
        this.callback = callback
    }

    /**
     * 添加附加设备（用于SPP连接）
     * @param device 要添加的蓝牙设备
     */
    fun connectDevice(device: BluetoothDevice): Boolean {
        // Returns false only for an address that is already connecting. An already connected
        // address and a newly started attempt both return true, so true does not mean the link is
        // up; the outcome arrives later through the callback.
        val address = device.address
        if (extraConnectingAddresses.contains(address)) {
            Log.d(TAG, "附加设备正在连接中，跳过: $address")
            return false
        }
        // 已有连接则直接返回成功
        if (extraSockets.containsKey(address)) {
            Log.d(TAG, "附加设备已连接，跳过: $address")
            return true
        }
        // 进入异步连接流程
        try {
            // Any active discovery is cancelled before connecting. Failures here, including a
            // missing adapter, are ignored.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter?.isDiscovering == true) {
                try { adapter.cancelDiscovery() } catch (_: Exception) {}
            }
        } catch (_: Exception) { }
        // The address is marked as connecting before the thread starts, so a second call for the
        // same address is rejected at once.
        extraConnectingAddresses.add(address)

        val connectThread = Thread {
            var socket: BluetoothSocket? = null
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_SERVICE_UUID)
                // 阻塞连接，在工作线程执行
                socket.connect()
                // The socket is registered only after connect() returns, so isConnected and
                // sendData never see a half-open socket.
                extraSockets[address] = socket
                startExtraReadThread(address, socket)
                Log.d(TAG, "设备连接成功: $address")
                mainHandler.post { callback?.onConnectionStateChanged(2, address) }
            } catch (e: Exception) {
                // On failure the socket is closed, then the error and state 4 are posted in that
                // order.
                try {
                    socket?.close()
                } catch (closeEx: Exception) { Log.d(TAG, "关闭失败Socket异常: ${closeEx.message}") }
                Log.d(TAG, "设备连接失败: ${e.message}")
                mainHandler.post {
                    callback?.onConnectionError("设备连接失败: ${e.message}", address)
                    callback?.onConnectionStateChanged(4, address)
                }
            } finally {
                // The address leaves the connecting set on both success and failure. The send
                // thread starts only when this was the last pending connect and enough sockets are
                // open. With expectedConnectionCount 2 and two parallel connects, the first to
                // finish does nothing here and the second starts the thread.
                try { extraConnectingAddresses.remove(address) } catch (_: Exception) {}
                // 当没有正在连接的设备且已连接数量达到预期时，启动（或确保）发送线程
                try {
                    if (extraConnectingAddresses.isEmpty() && extraSockets.size >= expectedConnectionCount) {
                        startSppSendThread()
                    }
                } catch (_: Exception) {}
            }
        }
        connectThread.name = "SppConnectThread-$address"
        connectThread.start()
        return true
    }

    /**
     * 移除附加设备连接
     * @param address 设备MAC地址
     */
    fun disconnectDevice(address: String): Boolean {
        // Both entries are removed before the read thread is woken. Its own cleanup then sees
        // removed as false and does not post a second state 0 or re-run the send thread check.
        val sock = extraSockets.remove(address)
        val t = extraReadThreads.remove(address)
        if (t != null) {
            try { t.interrupt() } catch (_: Exception) {}
            joinThreadSafely(t, "SPP读取线程")
        }
        // Returns false when no open socket existed, even if a read thread was stopped. In that
        // case the state 0 callback and the stats cleanup are skipped.
        return if (sock != null) {
            try { sock.close() } catch (_: Exception) {}
            try { extraConnectingAddresses.remove(address) } catch (_: Exception) {}
            mainHandler.post { callback?.onConnectionStateChanged(0, address) }
            // 清理该设备统计
            deviceStats.remove(address)
            if (deviceStats.isEmpty()) {
                stopDataRateStatistics()
            }
            // 如果已连接数量不足预期，停止发送线程
            stopSendThreadIfBelowExpectedConnections()
            true
        } else {
            false
        }
    }

    /**
     * 获取已连接的设备列表（包含正在连接中的）
     */
    fun getConnectedDeviceAddresses(): List<String> {
        // Connecting addresses come first, then connected ones. The LinkedHashSet keeps that order
        // and lists an address that is in both only once.
        val set = LinkedHashSet<String>()
        set.addAll(extraConnectingAddresses)
        set.addAll(extraSockets.keys)
        return set.toList()
    }

    /**
     * 断开SPP连接
     */
    @Synchronized
    fun disconnect() {
        // Runs under the instance lock that startSppSendThread and
        // stopSendThreadIfBelowExpectedConnections also take, so neither can start or stop the
        // send thread during teardown.
        Log.d(TAG, "断开SPP连接...")

        // The send thread reads recordfile for each chunk and skips the recording once it is null.
        recordfile?.closeFile()

        // 清空录音文件
        recordfile = null

        // 停止SPP发送线程
        sppSendThread?.let {
            try {
                // The interrupt wakes the send thread if it is blocked in take() or await(). The
                // join that follows waits at most 800 ms.
                it.interrupt()
            } catch (_: Exception) {
            }
        }
        joinThreadSafely(sppSendThread, "SPP发送线程")
        sppSendThread = null

        // 清理附加设备
        try {
            // Iterates a copy because each read thread removes its own entry from extraReadThreads
            // as it exits.
            ArrayList(extraReadThreads.entries).forEach { (mac, t) ->
                // Removed before the thread is woken, so the exiting read thread finds its socket
                // gone and skips the @Synchronized cleanup that would wait for this lock.
                extraSockets.remove(mac)?.let { sock ->
                    try { sock.close() } catch (_: Exception) {}
                    mainHandler.post { callback?.onConnectionStateChanged(0, mac) }
                }
                try { t.interrupt() } catch (_: Exception) {}
                joinThreadSafely(t, "SPP读取线程")
            }
        } catch (_: Exception) {}
        try {
            // A second pass covers sockets that had no registered read thread. Checking that
            // remove() returned non-null keeps the state 0 callback to once per address.
            ArrayList(extraSockets.entries).forEach { (mac, sock) ->
                try { sock.close() } catch (_: Exception) {}
                if (extraSockets.remove(mac) != null) mainHandler.post { callback?.onConnectionStateChanged(0, mac) }
            }
        } catch (_: Exception) {}
        // The final clears drop entries added by threads that are still finishing. Clearing
        // sppSendQueue discards any unsent data.
        extraReadThreads.clear()
        extraSockets.clear()
        deviceStats.clear()
        sppSendQueue.clear()

        stopDataRateStatistics()
        // Polls for up to 1500 ms. The result is ignored, so disconnect returns even if a thread
        // is still alive.
        waitUntilFullyDisconnected(1500)
        Log.d(TAG, "SPP连接已断开")
    }

    /**
     * 发送数据（添加到SPP发送队列）
     * @param data 要发送的数据
     */
    fun sendData(data: ByteArray): Boolean {
        // 仅当没有任何SPP连接时拒绝
        if (extraSockets.isEmpty()) {
            Log.d(TAG, "SPP未连接，无法发送数据")
            return false
        }
        // 预期连接数>=2时，必须达到预期连接数才允许发送
        if (expectedConnectionCount >= 2 && !hasReachedExpectedConnections()) {
            Log.d(TAG, "未达预期连接数，拒绝SPP发送 (${extraSockets.size}/$expectedConnectionCount)")
            return false
        }
        return try {
            // The queue is unbounded, so offer does not block. The array reference itself is
            // queued, so the caller must not change it afterwards.
            sppSendQueue.offer(data)
            true
        } catch (e: Exception) {
            Log.d(TAG, "SPP数据加入发送队列失败: ${e.message}")
            false
        }
    }

    /**
     * 获取指定设备连接状态
     */
    fun isConnected(mac: String): Boolean {
        return extraSockets.containsKey(mac)
    }

    /**
     * 指定设备是否处于连接中
     */
    fun isConnecting(mac: String): Boolean {
        return extraConnectingAddresses.contains(mac)
    }

    /**
     * 获取待发送数据数量（队列大小）
     */
    fun getPendingSendDataCount(): Int {
        return sppSendQueue.size
    }

    /**
     * 启动SPP数据发送线程
     */
    @Synchronized
    private fun startSppSendThread() {
        // 仅当没有任何设备在连接时才启动，避免过早启动
        if (extraConnectingAddresses.isNotEmpty()) {
            Log.d(TAG, "仍有设备正在连接，延迟启动SPP发送线程")
            return
        }
        // 达到预期数量后才允许启动
        if (extraSockets.size < expectedConnectionCount) {
            Log.d(TAG, "已连接设备不足预期(${extraSockets.size}/$expectedConnectionCount)，延迟启动SPP发送线程")
            return
        }
        // 若已在运行则跳过
        if (sppSendThread?.isAlive == true) {
            Log.d(TAG, "SPP数据发送线程已在运行，跳过再次启动")
            return
        }
        // The loop re-checks that sockets remain and the interrupt flag only between chunks, not
        // while blocked in take().
        sppSendThread = Thread {
            try {
                Log.d(TAG, "SPP数据发送线程已启动")

                while (extraSockets.isNotEmpty() && !Thread.currentThread().isInterrupted) {
                    try {
                        // 阻塞等待队列数据
                        val data = sppSendQueue.take()
                        // Each chunk is recorded before the connection count check, so it is
                        // recorded even when it is not written to any device.
                        recordfile?.saveAudioDataToWav(data)

                        // 将数据并发发送到所有已连接的附加设备
                        val socketSnapshot = ArrayList(extraSockets.values)
                        // 若未达预期连接数，不写入
                        if (socketSnapshot.isEmpty() || socketSnapshot.size < expectedConnectionCount) {
                            continue
                        }

                        // 使用门闩确保所有任务几乎同时开始写入
                        val startGate = CountDownLatch(1)
                        // One count per socket. The finally block counts down on every path of a
                        // task, including the early returns before the gate, so done can reach
                        // zero.
                        val done = CountDownLatch(socketSnapshot.size)
                        for (sock in socketSnapshot) {
                            sendExecutor.submit {
                                try {
                                    if (!sock.isConnected) return@submit
                                    val os = sock.outputStream
                                    if (os == null) {
                                        Log.d(TAG, "SPP OutputStream为空")
                                        return@submit
                                    }
                                    // 等待统一放行
                                    startGate.await()
                                    os.write(data)
                                    os.flush()
                                } catch (e: Exception) {
                                    Log.d(TAG, "并发写入SPP失败: $e")
                                } finally {
                                    done.countDown()
                                }
                            }
                        }
                        // 放行所有写入，尽量对齐开始时间
                        startGate.countDown()
                        // 等待本次广播完成，设置超时避免无限阻塞
                        val completed = done.await(1500, TimeUnit.MILLISECONDS)
                        // After the 1500 ms timeout the thread waits without limit, so the next
                        // chunk is never written before every write of this one has finished. With
                        // 3 sockets, done starts at 3 and must reach 0.
                        if (!completed) {
                            Log.d(TAG, "并发广播等待超时，可能存在慢设备")
                            done.await()
                        }

                    } catch (e: Exception) {
                        Log.d(TAG, "附加设备SPP数据广播错误: $e")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "SPP发送线程异常: ${e.message}", e)
                mainHandler.post { callback?.onConnectionError("发送线程异常: ${e.message}", "") }
            } finally {
                Log.d(TAG, "SPP数据发送线程已停止")
            }
        }.apply {
            name = "SppSendThread"
        }
        sppSendThread?.start()
    }

    /**
     * 获取连接的设备数量（SPP）
     */
    fun getConnectedDeviceCount(): Int {
        return extraSockets.size
    }

    /**
     * 查询当前是否已达预期连接数，用于控制是否允许发送/写入
     */
    fun hasReachedExpectedConnections(): Boolean {
        return extraConnectingAddresses.isEmpty() && extraSockets.size >= expectedConnectionCount
    }

    /**
     * 当已连接数量不足预期时，主动停止SPP发送线程，避免继续向队列或设备写入
     */
    @Synchronized
    fun stopSendThreadIfBelowExpectedConnections() {
        // With one expected connection the send thread is never stopped here and is left to its
        // own loop condition.
        if (expectedConnectionCount < 2) return
        if (hasReachedExpectedConnections()) return
        // 停止线程
        sppSendThread?.let {
            if (it.isAlive) {
                Log.d(TAG, "未达预期连接数，停止SPP发送线程 (${extraSockets.size}/$expectedConnectionCount)")
                try { it.interrupt() } catch (_: Exception) {}
                joinThreadSafely(it, "SPP发送线程")
                sppSendThread = null
            }
        }
        // 清空待发送数据，避免队列堆积
        sppSendQueue.clear()
    }

    /**
     * Called from the connect thread right after the socket is stored. From then on the read
     * thread owns the socket and, on any exit, closes it and removes its own entries.
     */
    private fun startExtraReadThread(address: String, sock: BluetoothSocket) {
        val t = Thread {
            try {
                val input = sock.inputStream
                // Each read returns up to 1024 bytes as the stream delivers them, so chunk
                // boundaries need not match the sender's writes.
                val buffer = ByteArray(1024)
                Log.d(TAG, "附加SPP读取线程启动: $address")
                // Resets this address's stats and starts the shared one-second timer if it is
                // idle.
                startDataRateStatisticsFor(address)
                startDataRateStatistics()
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        val bytes = input.read(buffer)
                        if (bytes > 0) {
                            // The copy is trimmed to the count read, so 37 bytes read gives a
                            // 37-byte array. A copy is required because the next read reuses
                            // buffer while the posted callback may still be pending.
                            val data = buffer.copyOf(bytes)
                            calculateDataRateFor(address, data)
                            processSppReceivedDataFrom(address, data)
                        } else if (bytes == -1) {
                            Log.d(TAG, "附加设备数据流结束: $address")
                            break
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "附加设备读取错误($address): ${e.message}")
                        break
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "附加读取线程异常($address): ${e.message}")
            } finally {
                try { sock.close() } catch (_: Exception) {}
                // removed is true only if nothing else took the socket out first. This way
                // disconnectDevice and disconnect, which remove it before waking the thread, get
                // no duplicate state 0 and no nested call into the synchronized stop method.
                val removed = extraSockets.remove(address) != null
                extraReadThreads.remove(address)
                deviceStats.remove(address)
                if (deviceStats.isEmpty()) stopDataRateStatistics()
                if (removed) {
                    stopSendThreadIfBelowExpectedConnections()
                    mainHandler.post { callback?.onConnectionStateChanged(0, address) }
                }
                Log.d(TAG, "附加SPP读取线程停止: $address")
            }
        }
        // The thread is registered before start, so its entry already exists by the time the
        // thread can remove it.
        extraReadThreads[address] = t
        t.start()
    }

    /**
     * 处理SPP接收数据
     */
    private fun processSppReceivedDataFrom(address: String, data: ByteArray) {
        try {
            // The array is handed over by reference. post only enqueues the runnable, so the catch
            // covers failures of post itself, not of the callback.
            mainHandler.post { callback?.onDataReceived(data, address) }
        } catch (e: Exception) {
            Log.d(TAG, "处理指定设备接收数据失败($address): ${e.message}")
            mainHandler.post { callback?.onConnectionError("处理接收数据失败: ${e.message}", address) }
        }
    }

    /**
     * 开始数据传输速率统计
     */
    private fun startDataRateStatistics() {
        if (!isStatisticsRunning) {
            // removeCallbacks first keeps at most one pending runnable.
            statisticsHandler.removeCallbacks(statisticsRunnable)
            statisticsHandler.postDelayed(statisticsRunnable, 1000)
            isStatisticsRunning = true
            Log.d(TAG, "SPP数据传输速率统计已启动")
        }
    }

    /**
     * 停止数据传输速率统计
     */
    private fun stopDataRateStatistics() {
        statisticsHandler.removeCallbacks(statisticsRunnable)
        isStatisticsRunning = false
        Log.d(TAG, "SPP数据传输速率统计已停止")
    }

    /**
     * 每秒统计回调（多设备）
     */
    private val statisticsRunnable = object : Runnable {
        override fun run() {
            // Every second, per-second counters at least 1000 ms old are zeroed.
            // packetsInCurrentSecond and bytesInCurrentSecond therefore show what arrived since
            // the last reset, so 12 packets in the 800 ms since a reset read as 12.
            val now = System.currentTimeMillis()
            // 重置每设备每秒计数
            val it = ArrayList(deviceStats.entries).iterator()
            while (it.hasNext()) {
                val s = it.next().value
                if ((now - s.lastTime) >= 1000) {
                    s.packetsInCurrentSecond = 0
                    s.bytesInCurrentSecond = 0
                    s.lastTime = now
                }
            }
            // The timer keeps reposting itself only while deviceStats has entries.
            if (deviceStats.isNotEmpty()) {
                statisticsHandler.postDelayed(this, 1000)
            } else {
                isStatisticsRunning = false
            }
        }
    }

    /**
     * 计算单设备数据传输速率
     */
    private fun calculateDataRateFor(address: String, data: ByteArray) {
        try {
            // getOrPut recreates counters if a chunk arrives after the entry was removed. Totals
            // keep accumulating until the entry is removed.
            val s = deviceStats.getOrPut(address) { DeviceStats() }
            s.packetsInCurrentSecond++
            s.totalPackets++
            s.bytesInCurrentSecond += data.size
            s.totalBytes += data.size
        } catch (e: Exception) {
            Log.d(TAG, "计算数据传输速率失败: ${e.message}", e)
        }
    }

    /**
     * 安全等待线程退出，避免无限期阻塞
     */
    private fun joinThreadSafely(thread: Thread?, name: String, timeoutMs: Long = 800) {
        // Waits at most timeoutMs, 800 by default. The elapsed time is logged whether or not the
        // thread is still alive after the wait.
        try {
            if (thread == null) return
            if (thread.isAlive) {
                val start = System.currentTimeMillis()
                thread.join(timeoutMs)
                val cost = System.currentTimeMillis() - start
                Log.d(TAG, "$name"+"已退出，耗时${cost}ms")
            }
        } catch (e: Exception) {
            Log.d(TAG, "$name"+"等待退出异常: ${e.message}")
        }
    }

    /**
     * 等待所有线程与连接就绪状态达到完全断开（阻塞式）。
     * 返回true表示已完成清理，false表示在超时前未完全清理。
     */
    private fun waitUntilFullyDisconnected(timeoutMs: Long = 3000): Boolean {
        // Checks all four conditions every 50 ms until they hold or the deadline passes. An empty
        // extraReadThreads makes the all() check true.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val noExtraSockets = extraSockets.isEmpty()
            val noExtraReaders = extraReadThreads.values.all { !it.isAlive }
            val noSendThread = (sppSendThread?.isAlive != true)
            val noConnecting = extraConnectingAddresses.isEmpty()
            if (noExtraSockets && noExtraReaders && noSendThread && noConnecting) {
                return true
            }
            try { Thread.sleep(50) } catch (_: Exception) {}
        }
        return false
    }

    /**
     * 格式化数据传输速率显示
     */
    private fun formatDataRate(bytesPerSecond: Long): String {
        // Thresholds use 1024. 1536 gives "1.50 KB", 3145728 gives "3.00 MB", and below 1024 the
        // raw count with " B" is returned.
        return when {
            bytesPerSecond >= 1024 * 1024 -> {
                String.format("%.2f MB", bytesPerSecond / (1024.0 * 1024.0))
            }
            bytesPerSecond >= 1024 -> {
                String.format("%.2f KB", bytesPerSecond / 1024.0)
            }
            else -> {
                "$bytesPerSecond B"
            }
        }
    }

    /**
     * 获取数据传输统计信息（多设备聚合）
     */
    fun getDataRateStatistics(): Map<String, Any> {
        // Averages run from the earliest startTime among all devices, and bytes from every device
        // are spread over that whole span. With 10240 bytes in total and the first device started
        // 4 s ago, avgBytesPerSecond is 2560, shown as "2.50 KB". With no devices, every value is
        // zero.
        val now = System.currentTimeMillis()
        // 聚合统计：总包数/总字节数
        var totalPackets = 0L
        var totalBytes = 0L
        var packetsThisSecond = 0
        var bytesThisSecond = 0L
        var minStart = Long.MAX_VALUE
        for (s in ArrayList(deviceStats.values)) {
            minStart = kotlin.math.min(minStart, s.startTime)
            totalPackets += s.totalPackets
            totalBytes += s.totalBytes
            packetsThisSecond += s.packetsInCurrentSecond
            bytesThisSecond += s.bytesInCurrentSecond
        }
        val durationSec = if (minStart != Long.MAX_VALUE) (now - minStart) / 1000.0 else 0.0
        val avgBps = if (durationSec > 0) (totalBytes / durationSec).toLong() else 0L
        val avgPps = if (durationSec > 0) (totalPackets / durationSec).toInt() else 0
        return mapOf(
            "totalPacketsReceived" to totalPackets,
            "totalBytesReceived" to totalBytes,
            "avgBytesPerSecond" to avgBps,
            "avgBytesPerSecondFormatted" to formatDataRate(avgBps),
            "avgPacketsPerSecond" to avgPps,
            "packetsReceivedInCurrentSecond" to packetsThisSecond,
            "bytesReceivedInCurrentSecond" to bytesThisSecond
        )
    }

    /**
     * 获取指定设备的统计
     */
    fun getDeviceDataRateStatistics(address: String): Map<String, Any> {
        // An unknown address gets a fresh DeviceStats, so the result is zeros rather than an
        // error.
        val s = deviceStats[address] ?: DeviceStats()
        val now = System.currentTimeMillis()
        val durationSec = (now - s.startTime) / 1000.0
        val avgBps = if (durationSec > 0) (s.totalBytes / durationSec).toLong() else 0L
        val avgPps = if (durationSec > 0) (s.totalPackets / durationSec).toInt() else 0
        return mapOf(
            "totalPacketsReceived" to s.totalPackets,
            "totalBytesReceived" to s.totalBytes,
            "avgBytesPerSecond" to avgBps,
            "avgBytesPerSecondFormatted" to formatDataRate(avgBps),
            "avgPacketsPerSecond" to avgPps,
            "packetsReceivedInCurrentSecond" to s.packetsInCurrentSecond,
            "bytesReceivedInCurrentSecond" to s.bytesInCurrentSecond
        )
    }

    /**
     * 获取所有设备的统计
     */
    fun getAllDataRateStatistics(): Map<String, Map<String, Any>> {
        val result = mutableMapOf<String, Map<String, Any>>()
        // Iterates a copy of the keys. An address removed meanwhile yields all-zero statistics.
        for (addr in ArrayList(deviceStats.keys)) {
            result[addr] = getDeviceDataRateStatistics(addr)
        }
        return result
    }

    /**
     * 为新设备初始化统计
     */
    private fun startDataRateStatisticsFor(address: String) {
        val now = System.currentTimeMillis()
        // Resets the timing and per-second counters but leaves the totals of an existing entry in
        // place.
        val s = deviceStats.getOrPut(address) { DeviceStats() }
        s.packetsInCurrentSecond = 0
        s.bytesInCurrentSecond = 0
        s.lastTime = now
        s.startTime = now
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        Log.d(TAG, "清理SPP连接管理器资源...")
        // The callback is cleared only after disconnect returns. State 0 callbacks that disconnect
        // posted may find callback already null when they run on the main thread.
        disconnect()
        callback = null
        Log.d(TAG, "SPP连接管理器资源清理完成")
    }
}
