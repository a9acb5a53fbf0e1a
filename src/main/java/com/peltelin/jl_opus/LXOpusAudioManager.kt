/*
 * Wraps the AudioTool native Opus coder in two pipelines: incoming Opus packets are queued by
 * processAudioData and decoded on a background thread into little-endian 16-bit PCM, while
 * outgoing PCM is cut into fixed frames and encoded synchronously by writeExternalAudioData.
 * initialize must run first, because both stream starts and both data entry points refuse work
 * until it has set isInitialized and launched the queue thread. The decoder and encoder are native
 * handles held as Long values, where 0 means no session, and lifecycleLock guards swapping and
 * destroying them. Results, state changes and encoder start exceptions reach the caller only
 * through the single OpusAudioCallback, which cleanup clears along with the queues and the thread.
 */
package com.peltelin.jl_opus

import android.content.Context
import android.util.Log

import com.bluetrum.abaudiotool.AudioTool

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

/**
 * Opus音频流管理器（基于AudioTool）
 * 封装AudioTool的JNI调用，提供解码音频流和编码音频流功能
 */
class LXOpusAudioManager(private val context: Context) {
    
    companion object {
        /**
         * Every log call in this class goes out at debug level under this tag, failures included.
         */
        private const val TAG = "LXOpusAudioManager"
        
        // 最大重试次数
        private const val MAX_RETRY_COUNT = 1
        
        // 重试延迟时间（毫秒）
        private const val RETRY_DELAY = 30L

        // 极小化设备端最大音频载荷
        private const val AUDIO_CHUNK_SIZE = 120

        // 音频数据发送间隔时间（毫秒）
        private const val AUDIO_SEND_INTERVAL = 60L
    }

    /**
     * Single listener, replaced by setCallback and nulled by cleanup; every notification goes
     * through ?. and is skipped when none is set.
     */
    private var callback: OpusAudioCallback? = null

    // 音频工具实例
    private val audioTool = AudioTool()

    // 解码器实例
    private var decoderPtr: Long = 0L

    // 编码器实例
    private var encoderPtr: Long = 0L

    // 添加生命周期锁，防止竞态条件
    private val lifecycleLock = Any()

    // 音频数据队列，用于存储待播放的音频数据
    private val audioDataQueue = LinkedBlockingQueue<ByteArray>()

    // 音频队列处理线程
    private var audioQueueProcessorThread: Thread? = null

    // 添加解码锁，防止并发解码导致的竞态条件
    private val decodeLock = Any()

    // 音频数据传输队列
    private val audioSendQueue = LinkedBlockingQueue<ByteArray>()
    // 累积缓冲区，避免在发送队列中积压多个小包
    private val audioBuffer = mutableListOf<Byte>()

    // 初始化状态
    private var isInitialized = false

    // 当前编解码参数
    private var currentSampleRate: Int = 16000
    /**
     * Decoder channel count. The queue thread reads it for each packet to size the PCM buffer and
     * interleave the output, and each startDecodeStream overwrites it (its default argument is 1,
     * not this initial 2).
     */
    private var currentChannels: Int = 2  // 使用2个声道
    /**
     * Decoder samples per channel for 20 ms, recomputed by startDecodeStream. It is passed to
     * decode as the frame size and multiplied by 6 for buffer headroom.
     */
    private var currentFrameSize: Int = 320  // 帧大小（采样点数）

    // 编码参数，与解码参数分开保存
    private var encodeChannels: Int = 2
    /**
     * Samples per channel in one encode frame. writeExternalAudioData multiplies it by
     * encodeChannels to slice interleaved PCM.
     */
    private var encodeFrameSize: Int = 320

    // 计数器：连续解码失败次数
    private var consecutiveDecodeErrors: Int = 0

    /**
     * 音频编码回调接口
     */
    interface OpusAudioCallback {
        /**
         * 编码后的音频数据回调
         * @param data 编码后的数据
         */
        fun onAudioDataEncoded(data: ByteArray)
        
        /**
         * 解码后的音频数据回调
         * @param data 解码后的PCM数据
         * @param channel 音频通道数
         */
        fun onAudioDataDecoded(data: ByteArray, channel: Int)
        
        /**
         * 错误回调
         * @param errorType 错误发生的操作（encode/decode）
         * @param code 错误码
         * @param message 错误信息
         */
        fun onError(errorType: String, code: Int, message: String?)
        
        /**
         * 解码流状态变化回调
         * @param isStarted 是否开始解码
         */
        fun onDecodeStreamStateChanged(isStarted: Boolean)
        
        /**
         * 编码流状态变化回调
         * @param isStarted 是否开始编码
         */
        fun onEncodeStreamStateChanged(isStarted: Boolean)
    }

    /**
     * 初始化OpusManager
     * @return true, 初始化成功 false,初始化失败
     */
    fun initialize(): Boolean {
        // Repeated calls return true without starting a second queue thread.
        if (isInitialized) {
            return true
        }
        
        // If startAudioQueueProcessing throws, isInitialized stays false and every other entry
        // point keeps refusing work.
        return try {
            // 启动音频队列处理线程
            startAudioQueueProcessing()
            
            isInitialized = true
            Log.d(TAG, "OpusAudioManager初始化成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "OpusAudioManager初始化失败: ${e.message}", e)
            false
        }
    }

    /**
     * 设置回调接口
     * @param callback 回调接口
     * @return 无
     */
    fun setCallback(callback: OpusAudioCallback?) {
        // The field is read at each notification, including from the decode thread, rather than
        // captured once. Passing null silences all notifications.
        this.callback = callback
    }

    /**
     * 清理资源
     * @return 无
     */
    fun cleanup() {
        // Streams are stopped before callback is nulled below, so their stop notifications still
        // reach the listener.
        Log.d(TAG, "开始清理OpusAudioManager资源")
        
        // 停止解码流
        stopDecodeStream()
        
        // 停止编码流
        stopEncodeStream()
        
        // 停止音频发送线程
        stopAudioSendThread()
        
        // 停止音频队列处理线程
        audioQueueProcessorThread?.interrupt()
        audioQueueProcessorThread = null
        
        // 清空音频数据队列
        audioDataQueue.clear()
        
        // 清空音频发送队列
        audioSendQueue.clear()
        
        // 清理回调接口，避免内存泄漏
        callback = null
        
        // After this, initialize must be called again; it starts a fresh queue thread because the
        // old one was interrupted and its reference dropped.
        isInitialized = false
        Log.d(TAG, "OpusAudioManager资源清理完成")
    }

    /**
     * 开始解码音频流
     * @param hasHeader 是否包含头部信息（默认false）
     * @param channel 音频通道数（默认1）
     * @param sampleRate 采样率（默认16000Hz）
     * @param bitrate 比特率（默认16kbps）
     * @return true,解码流已启动，false,操作失败
     */
    fun startDecodeStream(
        hasHeader: Boolean = false,
        channel: Int = 1,
        sampleRate: Int = 16000,
        bitrate: Long = 16L
    ): Boolean {
        // Decoding depends on the queue thread that initialize starts, so it is refused before
        // initialization.
        if (!isInitialized) {
            Log.d(TAG, "OpusManager未初始化，无法开始解码")
            return false
        }
        
        // A running decoder is torn down rather than reused, so a restart with new parameters
        // always gets a fresh native session.
        synchronized(lifecycleLock) {
            // 如果已经在解码中，先停止当前解码流
            if (decoderPtr != 0L) {
                // 停止音频发送线程
                stopAudioSendThread()
                
                // stopAudioSendThread above interrupts and joins the decode queue thread;
                // startAudioQueueProcessing restarts it further down, after the new decoder
                // exists.
                val oldPtr = decoderPtr
                decoderPtr = 0L  // 立即置空，防止新的数据进入
                try {
                    // Destroy failures are only logged; the old handle is dropped either way.
                    AudioTool.destroyDecoder(oldPtr)
                } catch (e: Exception) {
                    Log.d(TAG, "销毁旧解码器异常: ${e.message}")
                }
                Log.d(TAG, "已停止正在进行的Opus解码流")
            }
        }
        
        // currentSampleRate, currentChannels and currentFrameSize belong to the decoder; the
        // encoder keeps its own channel count and frame size.
        currentSampleRate = sampleRate
        // Set before the queue thread restarts, so the first packet of the new session uses the
        // new channel count and frame size.
        currentChannels = channel
        // Integer math: 16000 Hz gives 320 samples, 48000 Hz gives 960 and 8000 Hz gives 160.
        currentFrameSize = (sampleRate * 20) / 1000  // 20ms的采样点数
        
        // 创建解码器会话
        decoderPtr = AudioTool.createDecoder(sampleRate, channel)
        
        // A zero handle means no decoder was created. No state callback fires, although the rate,
        // channel and frame fields already hold the new values.
        if (decoderPtr == 0L) {
            Log.d(TAG, "创建Opus解码器失败")
            return false
        }
        
        // 开始新的数据流前，清理之前的音频数据队列
        synchronized(audioDataQueue) {
            // Packets queued for the previous session are discarded so they are not fed to the new
            // decoder.
            audioDataQueue.clear()
            Log.d(TAG, "开始解码前已清理音频数据缓存")
        }
        
        // 启动音频队列处理线程
        startAudioQueueProcessing()
        
        // hasHeader and bitrate are only logged; createDecoder receives just the sample rate and
        // channel count.
        Log.d(TAG, "准备开始Opus数据流解码, 参数: hasHeader=$hasHeader, channel=$channel, sampleRate=$sampleRate, bitrate=$bitrate")
        
        // 通知解码流启动
        callback?.onDecodeStreamStateChanged(true)
        
        return true
    }
    
    /**
     * 停止解码音频流
     * @return true,解码流已停止，false,操作失败
     */
    fun stopDecodeStream(): Boolean {
        // Runs under lifecycleLock, which the teardown in startDecodeStream, stopEncodeStream and
        // writeExternalAudioData also take.
        synchronized(lifecycleLock) {
            if (decoderPtr == 0L) {
                Log.d(TAG, "Opus数据流未在解码或OpusManager未初始化")
                // Returns false both when no decoder exists and before initialize, so cleanup can
                // call it unconditionally.
                return false
            }
            
            Log.d(TAG, "stopDecodeStream: thread=${Thread.currentThread().name}, decoderPtr=$decoderPtr, queue=${audioDataQueue.size}")
            
            // 停止音频发送线程
            stopAudioSendThread()
            
            // 释放解码器会话
            Log.d(TAG, "停止Opus数据流解码")
            
            // 销毁解码器
            val cur = decoderPtr
            // Zeroed before destroying, so isDecoding and processAudioData see the stream as
            // stopped even if destroyDecoder throws.
            decoderPtr = 0L
            try { AudioTool.destroyDecoder(cur) } catch (e: Exception) { Log.d(TAG, "销毁解码器异常: ${e.message}") }
            
            // 清空音频数据队列
            synchronized(audioDataQueue) {
                // Undecoded packets are dropped so a later startDecodeStream does not replay them.
                audioDataQueue.clear()
                Log.d(TAG, "已清理音频数据缓存")
            }

            // 重置错误计数
            consecutiveDecodeErrors = 0

            Log.d(TAG, "已停止Opus数据流解码")
            
            // 通知解码流停止
            callback?.onDecodeStreamStateChanged(false)
            return true
        }
    }
    
    /**
     * 从外部输入音频数据并进行解码
     * @param data 要解码的音频数据
     * @return 无
     */
    fun processAudioData(data: ByteArray) {
        // Packets are dropped rather than buffered while uninitialized or while no decoder exists,
        // so data arriving before startDecodeStream is lost.
        if (!isInitialized) {
            Log.d(TAG, "OpusAudioManager未初始化，忽略音频数据")
            return
        }
        
        // offer on this unbounded LinkedBlockingQueue never blocks the caller; the queue thread
        // decodes packets later in arrival order.
        if (decoderPtr != 0L) {
            // 将音频数据添加到队列中
            audioDataQueue.offer(data)
        } else {
            Log.d(TAG, "Opus解码流未启动，忽略音频数据")
        }
    }
   
    /**
     * 开始编码音频流
     * @param sampleRate 采样率（默认16000Hz）
     * @param channels 音频通道数（默认2）
     * @param bitrate 比特率（默认16kbps）
     * @param frameSizeMs 帧大小（毫秒，默认20ms）
     * @return true,编码流已启动，false,操作失败
     */
    fun startEncodeStream(sampleRate: Int = 16000, channels: Int = 2, bitrate: Int = 16, frameSizeMs: Int = 20): Boolean {
        if (!isInitialized) {
            Log.d(TAG, "OpusManager未初始化，无法开始编码")
            return false
        }
        
        // A second start while encoding keeps the existing encoder and its old parameters; new
        // arguments are ignored until stopEncodeStream.
        if (encoderPtr != 0L) {
            Log.d(TAG, "Opus编码流已在运行")
            return true
        }
        
        try {
            Log.d(TAG, "准备开始Opus数据流编码 - 采样率: $sampleRate, 声道: $channels, 码率: $bitrate")
            
            // 保存编码参数
            encodeChannels = channels
            // Example: 20 ms at 16000 Hz gives 320 samples per channel, so with 2 channels
            // writeExternalAudioData consumes 640 shorts (1280 bytes) per frame.
            encodeFrameSize = (frameSizeMs * sampleRate) / 1000  // 帧大小（采样点数）
            
            // 创建编码器会话
            encoderPtr = AudioTool.createEncoder(
                sampleRate, 
                channels, 
                bitrate, 
                2051
            )
            
            // Unlike the exception path below, a zero handle is reported only through the return
            // value and the log.
            if (encoderPtr == 0L) {
                Log.d(TAG, "创建Opus编码器失败")
                return false
            }
            
            Log.d(TAG, "Opus编码器创建成功 - 帧大小: ${encodeFrameSize} 采样点")
            
            // 通知编码流启动
            callback?.onEncodeStreamStateChanged(true)
            
            return true
        } catch (e: Exception) {
            Log.d(TAG, "启动Opus编码流失败: ${e.message}", e)
            // Only exceptions thrown while creating the encoder reach onError, always with code
            // -1.
            callback?.onError("encode", -1, e.message)
            return false
        }
    }
    
    /**
     * 停止编码音频流
     * @return true,编码流已停止，false,操作失败
     */
    fun stopEncodeStream(): Boolean {
        synchronized(lifecycleLock) {
            if (encoderPtr == 0L) {
                Log.d(TAG, "Opus数据流未在编码或OpusManager未初始化")
                return false
            }
            val cur = encoderPtr
            // Zeroed before destroying, so isEncoding returns false even if destroyEncoder throws.
            encoderPtr = 0L
            try { AudioTool.destroyEncoder(cur) } catch (e: Exception) { Log.d(TAG, "销毁编码器异常: ${e.message}") }
        }
        // The stop notification is sent after the lock is released, whereas stopDecodeStream
        // notifies while still holding it.
        Log.d(TAG, "已停止Opus数据流编码")
        callback?.onEncodeStreamStateChanged(false)
        return true
    }

    /**
     * 处理外部音频数据并进行编码
     * @param data 要编码的PCM音频数据
     * @return 无
     */
    fun writeExternalAudioData(data: ByteArray) {
        // lifecycleLock is held for the whole encode, so stopEncodeStream or cleanup cannot destroy
        // the encoder while a frame is being encoded.
        synchronized(lifecycleLock) {
            // Returns with no callback when uninitialized or when no encoder exists.
            if (!isInitialized || encoderPtr == 0L) {
                Log.d(TAG, "OpusManager未初始化或编码器未启动")
                return
            }
        
            // 将字节数据转换为short数组 (PCM 16位)
            val shortCount = data.size / 2
            // An odd byte count drops the final byte: 1281 bytes give 640 shorts.
            val pcmShorts = ShortArray(shortCount)
            // Input is read as little-endian 16-bit PCM interleaved by channel, the same byte
            // order the decode thread produces.
            val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        
            for (i in 0 until shortCount) {
                pcmShorts[i] = byteBuffer.short
            }
        
            // 准备编码缓冲区
            val frameSize = encodeFrameSize * encodeChannels  // 帧大小（总样本数）
            // The native encode writes each packet into this 1024-byte array and returns the
            // packet length.
            val encodedData = ByteArray(1024)  // 编码输出缓冲区
        
            // 按帧处理音频数据
            var offset = 0
        
            // 添加编码帧计数器
            var encodedFrameCount = 0
        
            // Each step advances by a full frame, so a trailing partial frame is the last
            // iteration. Example: 1600 shorts with frameSize 640 give two full frames and one of
            // 320 samples padded with 320 zeros.
            while (offset < pcmShorts.size) {
                val remainingSamples = pcmShorts.size - offset
                val samplesToProcess = minOf(frameSize, remainingSamples)
            
                // 如果剩余样本不足一帧，需要填充数据
                val frameData = if (samplesToProcess == frameSize) {
                    pcmShorts.copyOfRange(offset, offset + frameSize)
                } else {
                    // 填充剩余部分
                    val paddedFrame = ShortArray(frameSize)
                    // The zero padding means the last packet carries silence after the real
                    // samples.
                    System.arraycopy(pcmShorts, offset, paddedFrame, 0, samplesToProcess)
                    Log.d(TAG, "处理不完整帧: 实际采样数 $samplesToProcess, 填充到 $frameSize")
                    paddedFrame
                }
            
                // 进行Opus编码
                val encodedLength = AudioTool.encode(encoderPtr, frameData, encodeFrameSize, encodedData)
            
                // Each packet is delivered separately and synchronously on the caller's thread
                // while lifecycleLock is held.
                if (encodedLength > 0) {
                    encodedFrameCount++
                    // 创建实际长度的编码数据
                    val actualEncodedData = ByteArray(encodedLength)
                    System.arraycopy(encodedData, 0, actualEncodedData, 0, encodedLength)
                
                    // 通知回调接口
                    callback?.onAudioDataEncoded(actualEncodedData)
                
                } else {
                    // A zero or negative return ends the loop, so the remaining frames of this
                    // call are dropped without onError; the next call starts fresh.
                    encodedFrameCount++
                    Log.d(TAG, "第${encodedFrameCount}帧编码失败，采样数: $samplesToProcess, 错误码: $encodedLength")
                    break
                }
            
                offset += frameSize
            }
        }
    }

    /**
     * 检查是否正在解码
     * @return true,正在解码，false,未在解码
     */
    fun isDecoding(): Boolean {
        // True from a successful createDecoder until stopDecodeStream or a restart clears the
        // handle; read without taking lifecycleLock.
        return decoderPtr != 0L
    }
    
    /**
     * 检查是否正在编码
     * @return true,正在编码，false,未在编码
     */
    fun isEncoding(): Boolean {
        // True from a successful createEncoder until stopEncodeStream clears the handle.
        return encoderPtr != 0L
    }
    
    /**
     * 检查OpusManager是否已初始化
     * @return true,已初始化，false,未初始化
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * 停止音频发送线程
     */
    private fun stopAudioSendThread() {
        // Stops the decode queue thread started by startAudioQueueProcessing, and does nothing
        // when there is none.
        val t = audioQueueProcessorThread ?: return
        // The interrupt wakes the thread from audioDataQueue.take, and the resulting
        // InterruptedException ends its loop.
        t.interrupt()
        try {
            // 如果当前线程就是处理线程，避免自等待
            if (Thread.currentThread() !== t) {
                // Waits at most one second; if the thread is still busy, its reference is dropped
                // anyway.
                t.join(1000)
            } else {
                // Reached when a listener running on the decode thread calls stopDecodeStream or
                // startDecodeStream; joining there would make the thread wait on itself.
                Log.d(TAG, "stopAudioSendThread: 当前线程即处理线程，跳过join")
            }
        } catch (e: InterruptedException) {
            Log.d(TAG, "等待音频发送线程停止时被中断")
        }
        // With the reference cleared, the next startAudioQueueProcessing creates a new thread.
        audioQueueProcessorThread = null
        // audioBuffer is cleared under its own monitor.
        synchronized(audioBuffer) { audioBuffer.clear() }
        Log.d(TAG, "音频发送线程已停止")
    }

    /**
     * 启动音频队列处理（解码并播放）
     */
    private fun startAudioQueueProcessing() {
        // 如果线程已经在运行，不需要重复启动
        if (audioQueueProcessorThread != null && audioQueueProcessorThread!!.isAlive) {
            // An alive thread is reused, so initialize followed by startDecodeStream runs only one
            // consumer.
            Log.d(TAG, "音频队列处理线程已在运行，跳过启动")
            return
        }
        
        // 停止旧的线程（如果存在）
        if (audioQueueProcessorThread != null) {
            Log.d(TAG, "停止旧的音频队列处理线程")
            // A finished or dying earlier thread is interrupted and joined for up to one second
            // before it is replaced.
            audioQueueProcessorThread?.interrupt()
            try {
                audioQueueProcessorThread?.join(1000)
            } catch (e: InterruptedException) {
                Log.d(TAG, "等待旧线程停止时被中断")
            }
        }
        
        // 启动队列处理线程
        audioQueueProcessorThread = Thread {
            Log.d(TAG, "音频队列处理线程已启动")
            // The loop ends on interrupt, either through this flag or through InterruptedException
            // from take.
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // 从队列中获取音频数据（阻塞）
                    val audioData = audioDataQueue.take()
                    
                    // 添加线程安全保护，防止销毁过程中的竞态条件
                    synchronized(decodeLock) {
                        // 计算解码后的PCM缓冲区长度，预留6倍帧大小的空间
                        val samplesPerFrame = currentFrameSize
                        // Worked size: 2 channels and 320 samples per frame give 2*320*6 = 3840
                        // shorts.
                        val pcmSize = currentChannels * samplesPerFrame * 6
                        // A fresh buffer is allocated for each packet from the current fields, so
                        // a restart with new parameters applies from the next packet.
                        val decodedPcm = ShortArray(pcmSize)
                        
                        // 进行Opus解码
                        val samplesDecoded = AudioTool.decode(
                            decoderPtr, 
                            audioData, 
                            audioData.size, 
                            decodedPcm, 
                            samplesPerFrame, 
                            false
                        )
                        
                        // samplesDecoded counts samples per channel; the interleaved short count
                        // is that value times the channel count.
                        if (samplesDecoded > 0) {
                            consecutiveDecodeErrors = 0
                            val channels = currentChannels
                            val shorts = samplesDecoded * channels
                            // With the 3840-short buffer above, 2 channels and 1921 samples give
                            // 3842 shorts, so the packet is dropped without a callback.
                            if (shorts > pcmSize) {
                                // 防御：避免越界
                                Log.d(TAG, "解码样本越界，丢弃: samplesDecoded=$samplesDecoded channels=$channels frameCap=$pcmSize")
                            } else {
                                // Each short becomes two little-endian bytes, so 320 samples on 2
                                // channels give 1280 bytes of PCM.
                                val pcmByteBuffer = ByteBuffer.allocate(shorts * 2)
                                pcmByteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                                for (i in 0 until shorts) {
                                    pcmByteBuffer.putShort(decodedPcm[i])
                                }
                                val pcmData = pcmByteBuffer.array()
                                Log.d(TAG, "解码完成，样本数: $samplesDecoded, 声道数: ${currentChannels}, PCM数据大小: ${pcmData.size} bytes")
                                // The listener runs on the queue thread while decodeLock is held.
                                callback?.onAudioDataDecoded(pcmData, currentChannels)
                            }
                        } else {
                            // 解码失败，累计失败次数
                            consecutiveDecodeErrors++
                            Log.d(TAG, "解码失败，返回样本数: $samplesDecoded")
                            // Any success resets the counter to zero. The summary line is logged
                            // at every 20th consecutive failure, and failures never reach onError.
                            if (consecutiveDecodeErrors % 20 == 0) {
                                // 避免日志刷屏
                                Log.d(TAG, "解码连续失败${consecutiveDecodeErrors}次，sampleRate=$currentSampleRate channels=$currentChannels frameSize=$currentFrameSize")
                            }
                            // 不直接回调onError
                        }
                    }
                    
                } catch (e: InterruptedException) {
                    Log.d(TAG, "音频队列处理线程被中断")
                    break
                } catch (e: Exception) {
                    // Any other exception, such as one from the native decode, is logged and the
                    // loop moves on to the next packet.
                    Log.d(TAG, "音频队列处理异常: ${e.message}", e)
                }
            }
            Log.d(TAG, "音频队列处理线程已停止")
        }
        
        Log.d(TAG, "启动音频队列处理线程")
        // start runs only after the field is assigned, so stopAudioSendThread can find and
        // interrupt the new thread.
        audioQueueProcessorThread?.start()

    }
    
    /**
     * 打印编码后的音频数据
     * @param encodedData 编码后的数据
     * @param frameNumber 帧编号
     * @return 无
     */
    private fun printEncodedData(encodedData: ByteArray, frameNumber: Int) {
        // Logs a debug dump of one packet: up to 16 bytes as hex in groups of 8, up to 32 bytes as
        // unsigned decimals, then statistics. Any exception is caught and logged.
        try {
            Log.d(TAG, "========== 第${frameNumber}帧编码数据 ==========")
            Log.d(TAG, "数据大小: ${encodedData.size} bytes")
            
            // 以十六进制格式打印数据（每8个字节加一个空格）
            val printLength = minOf(16, encodedData.size) // 只打印前16个字节
            val hexString = StringBuilder()
            for (i in 0 until printLength) {
                hexString.append(String.format("%02X ", encodedData[i]))
                if ((i + 1) % 8 == 0) {
                    hexString.append(" ")
                }
            }
            if (encodedData.size > printLength) {
                hexString.append("...")
            }
            Log.d(TAG, "十六进制预览: $hexString")
            
            // 以字节数组格式打印前32个字节
            val byteArrayPreview = StringBuilder("[")
            val arrayPrintLength = minOf(32, encodedData.size) // 打印前32个字节
            for (i in 0 until arrayPrintLength) {
                // and 0xFF maps the signed byte to 0..255, so -1 prints as 255.
                byteArrayPreview.append(encodedData[i].toInt() and 0xFF)
                if (i < arrayPrintLength - 1) {
                    byteArrayPreview.append(", ")
                }
            }
            if (encodedData.size > arrayPrintLength) {
                byteArrayPreview.append(", ...")
            }
            byteArrayPreview.append("]")
            Log.d(TAG, "字节数组预览: $byteArrayPreview")
            
            // 打印统计信息
            val maxValue = encodedData.maxOrNull() ?: 0
            // Max and min compare signed Byte values from -128 to 127, while the average maps each
            // byte to 0..255; a single byte 0xFF gives max -1 and average 255.00.
            val minValue = encodedData.minOrNull() ?: 0
            val avgValue = if (encodedData.isEmpty()) 0.0 else 
                encodedData.map { it.toInt() and 0xFF }.average()
            Log.d(TAG, "数据统计 - 最大值: $maxValue, 最小值: $minValue, 平均值: %.2f".format(avgValue))
            Log.d(TAG, "==========================================")
            
        } catch (e: Exception) {
            Log.d(TAG, "打印编码数据时发生错误: ${e.message}", e)
        }
    }


}
