/*
 * Wraps a native Opus codec (AudioTool) to decode incoming packets into PCM and to encode PCM into
 * Opus packets. Decoding runs in the background: processAudioData queues packets, and one worker
 * thread takes them and decodes them under decodeLock. The worker turns each result into
 * little-endian 16-bit PCM, appends it to an optional WAV file and passes it to the callback.
 * Encoding runs on the caller's thread: writeExternalAudioData cuts PCM into frames and encodes
 * each one under encodeLock. initialize must run before either stream starts. Native handles are
 * kept as Long pointers, and each is zeroed before the stop methods destroy it.
 */
package com.peltelin.bluetooth_native_core.shared

import android.content.Context
import android.util.Log
import com.bluetrum.abaudiotool.AudioTool
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue

/**
 * Opus 音频管理器
 *
 * 负责音频编解码逻辑，包括：
 * - Opus 音频解码和编码
 * - 解码后的音频数据处理
 * - 与 AudioTool 的交互
 *
 * 注意：此类不依赖 Flutter，只处理 Opus 算法相关逻辑
 */
class LXOpusAudioManager(private val context: Context) {
  companion object {
    private const val AUDIO_CHUNK_SIZE = 120
    private const val AUDIO_SEND_INTERVAL = 60L
    private const val MAX_RETRY_COUNT = 1
    private const val RETRY_DELAY = 30L
    /**
     * Tag used for every log line in this class.
     */
    private const val TAG = "LXOpusAudioManager"
  }

  private val audioTool = AudioTool()

  // 编码器相关
  @Volatile private var encoderPtr: Long = 0  // 编码器指针
  /**
   * Held while the encoder is created, while it is destroyed, and for the whole encode loop. A
   * handle therefore cannot be destroyed while writeExternalAudioData is still using it.
   */
  private val encodeLock = Any()              // 编码线程同步锁

  // 编码参数
  private var encodeSampleRate: Int = 16000   // 编码采样率
  private var encodeChannels: Int = 2         // 编码声道数
  /**
   * Samples per channel in one frame, recomputed by startEncodeStream from frameSizeMs; 20 ms at
   * 16000 Hz gives 320.
   */
  private var encodeFrameSize: Int = 320      // 编码帧大小（16k*20ms=320采样点）

  // 生命周期同步保护，防止并发stop导致的悬空指针
  private val lifecycleLock = Any()

  // 音频数据队列
  private val audioDataQueue = LinkedBlockingQueue<ByteArray>()
  /**
   * The single decode worker. It is null once stopAudioSendThread has run, and
   * startAudioQueueProcessing replaces it.
   */
  private var audioQueueProcessorThread: Thread? = null

  // 音频发送队列
  private val audioSendQueue = LinkedBlockingQueue<ByteArray>()

  // 音频缓冲区
  private val audioBuffer: MutableList<Byte> = ArrayList()

  // WAV文件写入器
  private var wavFileWriter: WavFileWriter? = null

  // 回调接口
  private var callback: OpusAudioCallback? = null

  // 初始化状态
  private var initialized = false

  /**
   * onAudioDataDecoded runs on the decode worker thread. onAudioDataEncoded runs on the thread
   * that called writeExternalAudioData, while encodeLock is held.
   */
  interface OpusAudioCallback {
    fun onAudioDataDecoded(data: ByteArray, channel: Int)
    fun onAudioDataEncoded(data: ByteArray)
    fun onDecodeStreamStateChanged(isStarted: Boolean)
    fun onEncodeStreamStateChanged(isStarted: Boolean)
    fun onError(errorType: String, code: Int, message: String?)
  }

  /**
   * 初始化 OpusAudioManager
   *
   * @return 初始化是否成功
   */
  fun initialize(): Boolean {
    // Repeat calls return true without starting a second worker.
    if (initialized) {
      return true
    }

    // The worker starts here even before any decoder exists; it blocks on the empty queue until
    // packets arrive.
    return try {
      // 启动音频队列处理线程
      startAudioQueueProcessing()

      initialized = true
      Log.d(TAG, "OpusAudioManager初始化成功")
      true
    } catch (e: Exception) {
      Log.d(TAG, "OpusAudioManager初始化失败: ${e.message}", e)
      false
    }
  }

  /**
   * 设置回调接口
   */
  fun setCallback(callback: OpusAudioCallback?) {
    this.callback = callback
  }

  /**
   * 开始WAV文件录制
   *
   * @param fileName WAV文件名
   * @param sampleRate 采样率
   * @param channels 声道数
   * @param bitsPerSample 位深度
   * @return 是否成功开始录制
   */
  fun startWavRecording(
    fileName: String = "decoded_audio",
    sampleRate: Int = 16000,
    channels: Int = 1,
    bitsPerSample: Int = 16
  ): Boolean {
    return try {
      // The writer is created lazily and reused for later recordings until stopWavRecording drops
      // it.
      if (wavFileWriter == null) {
        wavFileWriter = WavFileWriter(context)
      }

      // A false result from createWavFile and a thrown exception both come back as false.
      val success = wavFileWriter?.createWavFile(fileName, sampleRate, channels, bitsPerSample) ?: false
      if (success) {
        Log.d(TAG, "开始WAV文件录制: $fileName")
      } else {
        Log.d(TAG, "WAV文件录制启动失败")
      }
      success
    } catch (e: Exception) {
      Log.d(TAG, "启动WAV文件录制异常: ${e.message}", e)
      false
    }
  }

  /**
   * 停止WAV文件录制
   */
  fun stopWavRecording() {
    try {
      Log.d(TAG, "WAV文件录制已停止")
      // 确保文件被关闭和完成
      wavFileWriter?.closeWavFile()
      // With the writer gone, writePcmToWav does nothing until a new recording starts.
      wavFileWriter = null
    } catch (e: Exception) {
      Log.d(TAG, "停止WAV文件录制异常: ${e.message}", e)
    }
  }

  /**
   * 将PCM数据写入WAV文件
   */
  private fun writePcmToWav(pcmData: ByteArray) {
    // Called from the decode worker; write errors are logged and swallowed so decoding continues.
    try {
      wavFileWriter?.writePcmData(pcmData)
    } catch (e: Exception) {
      Log.d(TAG, "写入WAV文件异常: ${e.message}", e)
    }
  }

  /**
   * 清理资源
   */
  fun cleanup() {
    // Runs stops in a set order: the decoder (which also stops the worker and the WAV file), then
    // the encoder, the WAV file and the worker. The worker is stopped again here because
    // stopDecodeStream returns early when no decoder exists. Afterwards initialize must run again.
    Log.d(TAG, "开始清理OpusAudioManager资源")

    // 停止解码和编码流
    stopDecodeStream()
    stopEncodeStream()
    stopWavRecording()

    // 停止音频处理线程
    stopAudioSendThread()
    audioQueueProcessorThread?.interrupt()
    audioQueueProcessorThread = null

    // Dropping pending packets keeps a later start from decoding stale data.
    audioDataQueue.clear()
    audioSendQueue.clear()

    callback = null
    initialized = false

    Log.d(TAG, "OpusAudioManager资源清理完成")
  }

  // ========== 解码相关 ==========
  @Volatile private var decoderPtr: Long = 0
  private val decodeLock = Any()
  /**
   * Decode parameters that the worker reads again for every packet; currentFrameSize is the number
   * of samples per channel in 20 ms.
   */
  private var currentSampleRate: Int = 16000
  private var currentChannels: Int = 2
  private var currentFrameSize: Int = 320
  /**
   * Counts failed decodes in a row. It is reset by a successful decode or by stopDecodeStream, and
   * here it only throttles logging.
   */
  private var consecutiveDecodeErrors: Int = 0

  /**
   * 开始Opus数据流解码
   *
   * @param hasHeader 是否有Opus头
   * @param channel 声道数
   * @param sampleRate 采样率
   * @param bitrate 比特率
   * @return 是否成功启动解码
   */
  fun startDecodeStream(
    hasHeader: Boolean = false,
    channel: Int = 1,
    sampleRate: Int = 16000,
    bitrate: Long = 16
  ): Boolean {
    // initialize must come first; without it no decoder is created.
    if (!initialized) {
      Log.d(TAG, "OpusManager未初始化，无法开始解码")
      return false
    }

    // 已在解码且参数一致：不重启，避免清空缓存与句柄重建，避免状态抖动
    synchronized(lifecycleLock) {
      val processorAlive = audioQueueProcessorThread?.isAlive == true
      // The fast path keeps the queue and the handle and does not fire onDecodeStreamStateChanged
      // again. The frame size depends only on the rate, so an equal rate also means an equal frame
      // size.
      if (decoderPtr != 0L && currentSampleRate == sampleRate && currentChannels == channel && processorAlive) {
        Log.d(TAG, "Opus解码流已在运行，跳过重启 sampleRate=$sampleRate channel=$channel")
        return true
      }

      // 若已有解码器但处理线程死亡（脏状态），强制重建
      if (decoderPtr != 0L && !processorAlive) {
        // Only logs; the block below rebuilds the decoder.
        Log.d(TAG, "解码器句柄残留但处理线程已死，强制重启解码流")
      }

      // 若已在解码但参数不同，先停止旧解码，再用新参数重启
      if (decoderPtr != 0L) {
        // The worker is stopped first, waiting up to 1 s, so it is not decoding with a handle that
        // is about to be freed.
        stopAudioSendThread()
        // The pointer is zeroed before destroy so that processAudioData stops queueing packets for
        // the old handle.
        val toDestroy = decoderPtr
        decoderPtr = 0
        try {
          AudioTool.destroyDecoder(toDestroy)
        } catch (e: Exception) {
          Log.d(TAG, "销毁旧解码器异常: ${e.message}")
        }
        Log.d(TAG, "已停止正在进行的Opus解码流")
      }
    }

    currentSampleRate = sampleRate
    currentChannels = channel
    // 20 ms frames: 16000 Hz gives 320, 48000 gives 960 and 8000 gives 160.
    currentFrameSize = sampleRate * 20 / 1000

    // 创建Opus解码器
    decoderPtr = AudioTool.createDecoder(sampleRate, channel)
    // On failure the old decoder is already gone, no worker is restarted and no callback fires.
    if (decoderPtr == 0L) {
      Log.d(TAG, "创建Opus解码器失败")
      return false
    }

    // 清理音频数据缓存，确保停止后重新开始时从空白状态开始
    synchronized(audioDataQueue) {
      // Discards any packets queued before this point, including ones that arrived after the new
      // handle was set.
      audioDataQueue.clear()
      Log.d(TAG, "开始解码前已清理音频数据缓存")
    }

    // 启动音频队列处理线程
    startAudioQueueProcessing()

    Log.d(TAG, "准备开始Opus数据流解码, 参数: hasHeader=$hasHeader, channel=$channel, sampleRate=$sampleRate, bitrate=$bitrate")
    // Fires only after a real (re)start, never on the fast path above.
    callback?.onDecodeStreamStateChanged(true)
    return true
  }

  /**
   * 停止Opus数据流解码
   *
   * @return 是否成功停止解码
   */
  fun stopDecodeStream(): Boolean {
    // Returns false when no decoder exists, whether or not the manager was initialized.
    synchronized(lifecycleLock) {
      if (decoderPtr == 0L) {
        Log.d(TAG, "Opus数据流未在解码或OpusManager未初始化")
        return false
      }

      // 记录当前线程和状态
      Log.d(TAG, "stopDecodeStream: thread=${Thread.currentThread().name}, decoderPtr=$decoderPtr, queue=${audioDataQueue.size}")
      // Stops the worker before the handle is destroyed. If called from the worker itself, for
      // example inside a callback, the join is skipped.
      stopAudioSendThread()
      Log.d(TAG, "停止Opus数据流解码")

      // 停止WAV文件录制
      stopWavRecording()

      val toDestroy = decoderPtr
      decoderPtr = 0

      try {
        AudioTool.destroyDecoder(toDestroy)
      } catch (e: Exception) {
        Log.d(TAG, "销毁解码器异常: ${e.message}")
      }

      // 清理音频数据缓存和重置错误计数
      synchronized(audioDataQueue) {
        audioDataQueue.clear()
        Log.d(TAG, "已清理音频数据缓存")
      }
      // A later stream starts with a fresh failure count.
      consecutiveDecodeErrors = 0

      Log.d(TAG, "已停止Opus数据流解码")
      // The callback runs while lifecycleLock is still held.
      callback?.onDecodeStreamStateChanged(false)
      return true
    }
  }

  /**
   * 处理音频数据（解码）
   *
   * @param data 音频数据
   */
  fun processAudioData(data: ByteArray) {
    // Packets are dropped, not buffered, until the manager is initialized and a decoder exists.
    if (!initialized) {
      Log.d(TAG, "OpusAudioManager未初始化，忽略音频数据")
      return
    }

    if (decoderPtr != 0L) {
      // The queue is unbounded and stores the array reference, so the caller should not change the
      // array after passing it in.
      audioDataQueue.offer(data)
    } else {
      Log.d(TAG, "Opus解码流未启动，忽略音频数据")
    }
  }

  // ========== 编码相关 ==========

  /**
   * 开始Opus数据流编码
   *
   * @param sampleRate 采样率
   * @param channels 声道数
   * @param bitrate 比特率
   * @param frameSizeMs 帧大小（毫秒）
   * @return 是否成功启动编码
   */
  fun startEncodeStream(
    sampleRate: Int = 16000,
    channels: Int = 2,
    bitrate: Int = 16,
    frameSizeMs: Int = 20
  ): Boolean {
    if (!initialized) {
      Log.d(TAG, "OpusManager未初始化，无法开始编码")
      return false
    }

    // A running encoder is kept as it is, and the new arguments are ignored.
    if (encoderPtr != 0L) {
      Log.d(TAG, "Opus编码流已在运行")
      return true
    }

    return try {
      Log.d(TAG, "准备开始Opus数据流编码 - 采样率: $sampleRate, 声道: $channels, 码率: $bitrate, 帧大小: $frameSizeMs ms")

      // 保存编码参数
      encodeSampleRate = sampleRate
      encodeChannels = channels
      // Integer division: 20 ms at 16000 gives 320, 10 ms at 48000 gives 480, and 2.5 ms cannot be
      // expressed because frameSizeMs is an Int.
      encodeFrameSize = (frameSizeMs * sampleRate) / 1000

      // 创建Opus编码器
      synchronized(encodeLock) {
        encoderPtr = AudioTool.createEncoder(sampleRate, channels, bitrate, 2051)
      }
      // Failure returns false without calling onError; only an exception reports through onError.
      if (encoderPtr == 0L) {
        Log.d(TAG, "创建Opus编码器失败")
        return false
      }

      Log.d(TAG, "Opus编码器创建成功 - 帧大小: $encodeFrameSize 采样点")

      callback?.onEncodeStreamStateChanged(true)
      true
    } catch (e: Exception) {
      Log.d(TAG, "启动Opus编码流失败: ${e.message}", e)
      callback?.onError("encode", -1, e.message)
      false
    }
  }

  /**
   * 停止Opus数据流编码
   *
   * @return 是否成功停止编码
   */
  fun stopEncodeStream(): Boolean {
    // Waiting on encodeLock lets an encode loop that is already running finish before its handle
    // is freed.
    synchronized(encodeLock) {
      if (encoderPtr == 0L) {
        Log.d(TAG, "Opus数据流未在编码或OpusManager未初始化")
        return false
      }

      val toDestroy = encoderPtr
      encoderPtr = 0

      try {
        AudioTool.destroyEncoder(toDestroy)
      } catch (e: Exception) {
        Log.d(TAG, "销毁编码器异常: ${e.message}")
      }
    }

    Log.d(TAG, "已停止Opus数据流编码")
    // Runs outside the lock, and only when a handle was actually destroyed.
    callback?.onEncodeStreamStateChanged(false)
    return true
  }

  /**
   * 写入外部音频数据进行编码
   *
   * @param data 原始音频数据
   */
  fun writeExternalAudioData(data: ByteArray) {
    // The initialized and encoderPtr checks and all the work after them share one lock, so the
    // handle cannot change in the middle of a call.
    synchronized(encodeLock) {
      if (!initialized || encoderPtr == 0L) {
        Log.d(TAG, "OpusManager未初始化或编码器未启动")
        return
      }

      // 将字节数组转换为16位整数数组
      val shortSamples = ShortArray(data.size / 2)
      // Input must be interleaved 16-bit little-endian PCM.
      val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
      for (i in shortSamples.indices) {
        shortSamples[i] = byteBuffer.short
      }

      // 每帧期望的采样数（帧大小 * 声道数）
      val expectedSamples = encodeFrameSize * encodeChannels
      val totalSamples = shortSamples.size

      // 缓存用于接收编码后的数据
      val encodedBuffer = ByteArray(1024)
      var encodedLength: Int
      var frameCount = 0

      // 按帧处理数据
      for (offset in 0 until totalSamples step expectedSamples) {
        val remainingSamples = totalSamples - offset
        val samplesToProcess = minOf(expectedSamples, remainingSamples)

        // 如果剩余样本不足一帧，进行处理
        val frameData = if (samplesToProcess == expectedSamples) {
          // 完整帧
          shortSamples.copyOfRange(offset, offset + expectedSamples)
        } else {
          // 不完整帧 - 创建完整帧并填充剩余部分
          val paddedFrame = ShortArray(expectedSamples)
          System.arraycopy(shortSamples, offset, paddedFrame, 0, samplesToProcess)
          Log.d(TAG, "处理不完整帧: 实际采样数 $samplesToProcess, 填充到 $expectedSamples")
          paddedFrame
        }

        // 编码当前帧
        encodedLength = AudioTool.encode(
          encoderPtr,
          frameData,
          encodeFrameSize,
          encodedBuffer
        )
        frameCount++

        if (encodedLength > 0) {
          // 拷贝编码后的有效数据
          val encodedData = ByteArray(encodedLength)
          // Copied out because the next frame overwrites encodedBuffer.
          System.arraycopy(encodedBuffer, 0, encodedData, 0, encodedLength)

          // 调用回调
          callback?.onAudioDataEncoded(encodedData)
        } else {
          Log.d(TAG, "第${frameCount}帧编码失败，采样数: $samplesToProcess, 错误码: $encodedLength")
          // The remaining frames of this call are dropped after the first failure; the next call
          // starts again at its own first frame.
          break // 编码失败时退出循环
        }
      }
    }
  }

  // ========== 状态查询 ==========

  /**
   * 获取解码状态
   */
  fun isDecoding(): Boolean = decoderPtr != 0L && audioQueueProcessorThread?.isAlive == true

  /**
   * 获取解码采样率
   */
  fun getDecodeSampleRate(): Int = currentSampleRate

  /**
   * 获取解码声道数
   */
  fun getDecodeChannels(): Int = currentChannels

  /**
   * 获取编码状态
   */
  fun isEncoding(): Boolean = encoderPtr != 0L

  /**
   * 获取初始化状态
   */
  fun isInitialized(): Boolean = initialized

  // ========== 私有方法 ==========

  /**
   * 停止音频发送线程
   */
  private fun stopAudioSendThread() {
    // Stops the decode worker; if there is no worker it returns at once.
    val t = audioQueueProcessorThread ?: return
    // The interrupt makes the worker's blocking take() throw, which breaks its loop.
    t.interrupt()
    try {
      // A thread cannot wait for itself to finish, so the join only happens from other threads.
      if (Thread.currentThread() != t) {
        t.join(1000) // 最多等待1秒
      } else {
        Log.d(TAG, "stopAudioSendThread: 当前线程即处理线程，跳过join")
      }
    } catch (e: InterruptedException) {
      Log.d(TAG, "等待音频发送线程停止时被中断")
    }
    // The field is cleared even if the thread is still alive after the 1 s timeout.
    audioQueueProcessorThread = null
    synchronized(audioBuffer) { audioBuffer.clear() }
    Log.d(TAG, "音频发送线程已停止")
  }

  /**
   * 启动音频队列处理线程
   */
  private fun startAudioQueueProcessing() {
    // 如果线程已在运行，直接返回，避免重复启动
    if (audioQueueProcessorThread?.isAlive == true) {
      // A live worker is kept, so repeated starts do not create duplicates.
      Log.d(TAG, "音频队列处理线程已在运行，跳过启动")
      return
    }

    // 如果存在旧线程，先停止它
    if (audioQueueProcessorThread != null) {
      Log.d(TAG, "停止旧的音频队列处理线程")
      audioQueueProcessorThread?.interrupt()
      try {
        // Waits up to 1 s for a worker that was interrupted but has not died yet.
        audioQueueProcessorThread?.join(1000) // 最多等待1秒
      } catch (e: InterruptedException) {
        Log.d(TAG, "等待旧线程停止时被中断")
      }
    }

    // The worker handles one packet per loop pass and exits only through an interrupt.
    audioQueueProcessorThread = Thread {
      Log.d(TAG, "音频队列处理线程已启动")

      while (!Thread.currentThread().isInterrupted) {
        try {
          // Blocks until a packet arrives; an interrupt here throws and ends the loop.
          val audioData = audioDataQueue.take()

          // The parameters are read per packet under the lock, so after a restart the new rate and
          // channel count apply to the next packet.
          synchronized(decodeLock) {
            // 解码缓冲区按当前帧大小 * 声道数的6倍分配
            val maxSamplesPerFrame = currentFrameSize * currentChannels * 6
            val shortBuffer = ShortArray(maxSamplesPerFrame)

            val samplesDecoded = AudioTool.decode(
              decoderPtr,
              audioData,
              audioData.size,
              shortBuffer,
              currentFrameSize,
              false
            )
            // Zero or a negative result counts as a failure.
            if (samplesDecoded > 0) {
              // 成功解码时重置错误计数
              consecutiveDecodeErrors = 0

              // 解码后的采样点总数（跨声道采样数 * 通道数）
              val channels = currentChannels
              // decode returns samples per channel; 320 × 2 channels gives 640 shorts, or 1280
              // bytes.
              val pcmSamples = samplesDecoded * channels

              // 容量检查：若超过缓冲容量，丢弃异常包，避免崩溃
              if (pcmSamples > shortBuffer.size) {
                Log.d(TAG, "解码样本越界，丢弃: samplesDecoded=$samplesDecoded channels=$channels frameCap=${shortBuffer.size}")
              } else {
                // 转换为字节数组
                val byteBuffer = ByteBuffer.allocate(pcmSamples * 2)
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)

                // 写入原始 PCM（短整型转换为字节）
                for (i in 0 until pcmSamples) {
                  byteBuffer.putShort(shortBuffer[i])
                }

                // The array is exactly pcmSamples × 2 bytes and is passed to both the WAV writer
                // and the callback.
                val pcmData = byteBuffer.array()

                // 写入 WAV 文件
                writePcmToWav(pcmData)

                // 回调已解码的音频数据
                callback?.onAudioDataDecoded(pcmData, currentChannels)
              }
            } else {
              // 增加连续解码错误计数
              consecutiveDecodeErrors++
              Log.d(TAG, "解码失败，返回样本数: $samplesDecoded")

              // 仅输出关键诊断信息，避免过多日志
              if (consecutiveDecodeErrors % 20 == 0) {
                // Logs on the 20th, 40th and later consecutive failures.
                Log.d(TAG, "解码连续失败${consecutiveDecodeErrors}次，sampleRate=$currentSampleRate channels=$currentChannels frameSize=$currentFrameSize")
              }
            }
          }

        } catch (e: InterruptedException) {
          Log.d(TAG, "音频队列处理线程被中断")
          // Leaving the loop lets the thread log that it stopped and end.
          break
        } catch (e: Exception) {
          // Any other exception, including one thrown from a callback, is logged and the loop
          // moves on to the next packet.
          Log.d(TAG, "音频队列处理异常: ${e.message}", e)
        }
      }

      Log.d(TAG, "音频队列处理线程已停止")
    }

    Log.d(TAG, "启动音频队列处理线程")
    // The thread has no daemon flag set here, so it runs until it is interrupted.
    audioQueueProcessorThread?.start()
  }

  /**
   * 打印编码后的音频数据用于调试
   *
   * @param encodedData 编码后的Opus数据
   * @param frameNumber 帧编号
   */
  private fun printEncodedData(encodedData: ByteArray, frameNumber: Int) {
    try {
      // 打印基本信息
      Log.d(TAG, "========== 第${frameNumber}帧编码数据 ==========")
      Log.d(TAG, "数据大小: ${encodedData.size} bytes")

      // 打印十六进制预览（前16字节）
      val previewSize = minOf(16, encodedData.size)
      val hexStringBuilder = StringBuilder()
      for (i in 0 until previewSize) {
        hexStringBuilder.append(String.format("%02X ", encodedData[i]))
        if ((i + 1) % 8 == 0) {
          hexStringBuilder.append(" ")
        }
      }
      if (encodedData.size > previewSize) {
        hexStringBuilder.append("...")
      }
      Log.d(TAG, "十六进制预览: $hexStringBuilder")

      // 打印字节数组预览（前32字节）
      val byteArrayStringBuilder = StringBuilder("[")
      val byteArrayPreviewSize = minOf(32, encodedData.size)
      for (i in 0 until byteArrayPreviewSize) {
        // Masking with 0xFF prints the bytes as 0–255 instead of −128–127.
        byteArrayStringBuilder.append(encodedData[i].toInt() and 0xFF) // 转换为无符号
        if (i < byteArrayPreviewSize - 1) {
          byteArrayStringBuilder.append(", ")
        }
      }
      if (encodedData.size > byteArrayPreviewSize) {
        byteArrayStringBuilder.append(", ...")
      }
      byteArrayStringBuilder.append("]")
      Log.d(TAG, "字节数组预览: $byteArrayStringBuilder")

      // 打印数据统计信息
      val max = encodedData.maxOrNull() ?: 0
      val min = encodedData.minOrNull() ?: 0
      val avg = if (encodedData.isEmpty()) 0.0 else encodedData.map { it.toInt() and 0xFF }.average()
      Log.d(TAG, "数据统计 - 最大值: $max, 最小值: $min, 平均值: ${String.format("%.2f", avg)}")

      Log.d(TAG, "==========================================")

    } catch (e: Exception) {
      Log.d(TAG, "打印编码数据时发生错误: ${e.message}", e)
    }
  }

}
