/*
 * Buffers little-endian 16-bit mono PCM that the caller pushes into a queue. A single worker
 * thread converts it to samples, cuts it into fixed windows, runs each window through the engine
 * and hands the result to the output callback. Consecutive windows share an overlap: the end of
 * each enhanced window is held back and crossfaded with the start of the next. start must come
 * before offer, and flushAndStop or close ends the worker. If the model fails to load or
 * processing falls too far behind the queue, the audio is passed through raw instead; a window
 * whose enhancement throws is also emitted raw.
 */
package com.peltelin.audio_enhance

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 会议录音侧 PCM16 流式降噪：2s 窗口逐段增强，相邻窗口重叠部分交叉淡化拼接后送入 [onOutput]。
 */
class StreamingPcmDenoiser(
  context: Context,
  private val sampleRate: Int,
) {
  private val appContext = context.applicationContext
  private val engine = GtcrnSherpaEngine(appContext)
  /**
   * Two seconds of samples, but never fewer than 512; at 16000 Hz this is 32000.
   */
  private val windowSamples = (sampleRate * WINDOW_SECONDS).coerceAtLeast(512)
  /**
   * A quarter second, capped at a quarter of the window and at least 1; at 16000 Hz this gives
   * overlap 4000 and hop 28000.
   */
  private val overlapSamples = (sampleRate / 4).coerceIn(1, (windowSamples / 4).coerceAtLeast(1))
  private val hopSamples = windowSamples - overlapSamples
  /**
   * Once the buffered and queued samples exceed this (480000 at 16000 Hz), the stream switches to
   * pass-through.
   */
  private val maxLagSamples = sampleRate * MAX_LAG_SECONDS

  /**
   * Unbounded, so offer never blocks; backlog is policed through maxLagSamples instead.
   */
  private val queue = LinkedBlockingQueue<ByteArray>()
  private val running = AtomicBoolean(false)
  /**
   * Keeps the loop alive after running is cleared, until the FLUSH sentinel is handled.
   */
  private val flushRequested = AtomicBoolean(false)
  /**
   * Counted down once, in the worker's finally block; flushAndStop and close wait on it.
   */
  private val done = CountDownLatch(1)

  private var worker: Thread? = null
  private var onOutput: ((ByteArray) -> Unit)? = null

  /**
   * The worker writes these status flags and flushAndStop reads them on the caller's thread, hence
   * volatile.
   */
  @Volatile
  private var modelReady = false

  @Volatile
  private var chunkFailed = false

  @Volatile
  private var fellBehind = false

  /**
   * Set only when the FLUSH branch has passed the tail through the model.
   */
  @Volatile
  private var flushCompleted = false

  fun start(onEnhancedPcm: (ByteArray) -> Unit) {
    // A second start while already running is ignored.
    if (!running.compareAndSet(false, true)) return
    onOutput = onEnhancedPcm
    flushRequested.set(false)
    flushCompleted = false
    worker = Thread({ runLoop() }, "meeting-live-denoise").also { it.start() }
  }

  fun offer(pcmLe: ByteArray) {
    if (!running.get() || pcmLe.isEmpty()) return
    // Copied because the caller may reuse its buffer once this returns.
    queue.offer(pcmLe.copyOf())
  }

  fun flushAndStop(): Boolean {
    if (worker == null && !running.get()) return false
    flushRequested.set(true)
    queue.offer(FLUSH)
    // If the worker has not finished within 8 s, the tail is given up: with running cleared and
    // fellBehind set, the loop emits the remaining audio raw on the next FLUSH.
    if (!done.await(FLUSH_WAIT_MS, TimeUnit.MILLISECONDS)) {
      Log.w(TAG, "flush timed out, abandoning tail")
      running.set(false)
      fellBehind = true
      queue.offer(FLUSH)
      done.await(2, TimeUnit.SECONDS)
    }
    running.set(false)
    engine.release()
    done.await(2, TimeUnit.SECONDS)
    worker = null
    onOutput = null
    // True only if the model loaded, no window failed, no lag switch occurred and the final flush
    // ran to completion.
    val ok = modelReady && !chunkFailed && !fellBehind && flushCompleted
    Log.i(TAG, "flush done enhanced=$ok model=$modelReady failed=$chunkFailed behind=$fellBehind")
    return ok
  }

  /**
   * Clears running before flushing, so the worker skips the windowed loop and denoises whatever is
   * pending as one final block; it waits at most one second and reports nothing.
   */
  fun close() {
    running.set(false)
    flushRequested.set(true)
    queue.offer(FLUSH)
    done.await(1, TimeUnit.SECONDS)
    worker = null
    onOutput = null
    queue.clear()
    engine.release()
  }

  private fun runLoop() {
    try {
      // The loader's result fixes denoise versus pass-through for the whole session.
      modelReady = try {
        engine.ensureLoaded()
      } catch (e: Exception) {
        Log.w(TAG, "GTCRN load failed: ${e.message}")
        false
      }

      if (!modelReady) {
        Log.w(TAG, "model not ready, pass PCM through")
      }

      val pending = ShortBuffer()
      // Enhanced copy of the last overlap of the previous window, not yet emitted, waiting to be
      // crossfaded with the next window's start.
      var holdTail: ShortArray? = null
      // Carries the byte of an odd-length chunk; it becomes the low byte of the next sample.
      var oddByte: Byte? = null
      var streamStarted = false

      while (running.get() || flushRequested.get()) {
        val chunk = try {
          // The timeout lets flag changes be noticed even when no audio arrives.
          queue.poll(50, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
          break
        }

        if (chunk != null && chunk !== FLUSH) {
          val (shorts, nextOdd) = pcm16ToShorts(chunk, oddByte)
          oddByte = nextOdd
          if (shorts.isNotEmpty()) pending.append(shorts)
        }

        if (chunk === FLUSH) {
          // Pulls in everything queued after the sentinel, so the flush covers audio already
          // offered.
          oddByte = appendQueuedAudio(pending, oddByte)
        }

        // Pass-through path: no model, already behind, or stopped without a flush request; pending
        // is emitted raw on each pass.
        if (!modelReady || fellBehind || (!running.get() && chunk !== FLUSH && !flushRequested.get())) {
          emitShorts(pending.drain())
          if (chunk === FLUSH) break
          continue
        }

        // Only checked after the first window has gone out; past the limit the rest of the session
        // is emitted raw.
        if (streamStarted && pending.size + queuedPcmSamples() > maxLagSamples) {
          Log.w(TAG, "denoise lag exceeded ${MAX_LAG_SECONDS}s, pass rest through")
          fellBehind = true
          // The held tail goes out as is, and the matching overlap at the head of pending is
          // dropped, because those samples are the tail's source.
          holdTail?.let {
            emitShorts(it)
            pending.shift(overlapSamples.coerceAtMost(pending.size))
            holdTail = null
          }
          emitShorts(pending.drain())
          if (chunk === FLUSH) break
          continue
        }

        // Each pass enhances the first windowSamples, emits them, then advances by hop; with 32000
        // and 28000, the next window reuses the last 4000 samples.
        while (pending.size >= windowSamples && running.get() && !fellBehind) {
          val window = pending.copyRange(0, windowSamples)
          val enhanced = denoiseAligned(window)
          holdTail = emitWindow(enhanced, holdTail, streamStarted, finalChunk = false)
          pending.shift(hopSamples)
          streamStarted = true
        }

        if (chunk === FLUSH) {
          if (oddByte != null) {
            // A dangling odd byte is dropped and one zero sample is added in its place.
            pending.append(shortArrayOf(0))
          }
          if (fellBehind || !modelReady) {
            emitShorts(pending.drain())
            holdTail?.let { emitShorts(it) }
            holdTail = null
            break
          }
          // The remainder, which may be shorter than a window or, after close, longer, is enhanced
          // as one final chunk and joined to the held tail.
          if (pending.size > 0) {
            val window = pending.drain()
            val enhanced = denoiseAligned(window)
            holdTail = emitWindow(enhanced, holdTail, streamStarted, finalChunk = true)
          } else {
            holdTail?.let { emitShorts(it) }
            holdTail = null
          }
          flushCompleted = modelReady && !chunkFailed && !fellBehind
          break
        }
      }
    } finally {
      // Runs on every exit, including exceptions, so waiters are always released.
      running.set(false)
      done.countDown()
    }
  }

  /**
   * Drains the queue without blocking, skipping sentinels and carrying the odd byte from chunk to
   * chunk.
   */
  private fun appendQueuedAudio(pending: ShortBuffer, initialOdd: Byte?): Byte? {
    var oddByte = initialOdd
    while (true) {
      val extra = queue.poll() ?: break
      if (extra === FLUSH || extra.isEmpty()) continue
      val (s, nextOdd) = pcm16ToShorts(extra, oddByte)
      oddByte = nextOdd
      if (s.isNotEmpty()) pending.append(s)
    }
    return oddByte
  }

  /**
   * Counts queued bytes through the queue's iterator and halves them to samples.
   */
  private fun queuedPcmSamples(): Int {
    var bytes = 0
    for (chunk in queue) {
      if (chunk !== FLUSH) bytes += chunk.size
    }
    return bytes / 2
  }

  /**
   * Input under 512 samples is zero-padded to 512 and the output is cut or padded back to the
   * input length; on an exception the raw window is returned and chunkFailed is set.
   */
  private fun denoiseAligned(window: ShortArray): ShortArray {
    if (window.isEmpty()) return window
    return try {
      val minSamples = 512
      val padded = if (window.size >= minSamples) window else {
        ShortArray(minSamples).also { window.copyInto(it) }
      }
      val out = engine.enhancePcm16Mono(padded, sampleRate)
      alignLength(out, window.size)
    } catch (e: Exception) {
      Log.e(TAG, "chunk enhance failed, keep raw", e)
      chunkFailed = true
      window
    }
  }

  /**
   * Returns the tail to hold next. A first non-final window emits all but its last overlap; a
   * window with no held tail is emitted whole. Otherwise the held tail is crossfaded with the
   * window's head, then the middle goes out and the last overlap is held. On the final chunk,
   * everything after the crossfade is emitted. Example, 32000 samples with overlap 4000: crossfade
   * 0..4000, emit 4000..28000, hold 28000..32000.
   */
  private fun emitWindow(
    enhanced: ShortArray,
    heldTail: ShortArray?,
    streamStarted: Boolean,
    finalChunk: Boolean,
  ): ShortArray? {
    if (!streamStarted && !finalChunk) {
      val emitEnd = (enhanced.size - overlapSamples).coerceAtLeast(0)
      // A window no longer than the overlap is held entirely.
      if (emitEnd == 0) return enhanced
      emitShorts(enhanced.copyOfRange(0, emitEnd))
      return enhanced.copyOfRange(emitEnd, enhanced.size)
    }

    if (heldTail == null) {
      emitShorts(enhanced)
      return null
    }

    val overlapLen = minOf(heldTail.size, enhanced.size, overlapSamples)
    if (overlapLen > 0) {
      emitShorts(
        crossfade(
          heldTail.copyOfRange(0, overlapLen),
          enhanced.copyOfRange(0, overlapLen),
        )
      )
    }
    // Non-zero only when the new window is shorter than the held tail.
    if (heldTail.size > overlapLen) {
      emitShorts(heldTail.copyOfRange(overlapLen, heldTail.size))
    }

    if (finalChunk) {
      if (enhanced.size > overlapLen) {
        emitShorts(enhanced.copyOfRange(overlapLen, enhanced.size))
      }
      return null
    }

    // Kept at or above overlapLen, so the ranges below stay valid.
    val middleEnd = (enhanced.size - overlapSamples).coerceAtLeast(overlapLen)
    if (middleEnd > overlapLen) {
      emitShorts(enhanced.copyOfRange(overlapLen, middleEnd))
    }
    if (middleEnd < enhanced.size) {
      return enhanced.copyOfRange(middleEnd, enhanced.size)
    }
    return null
  }

  /**
   * Linear ramp: the weight of next rises from 0 to 1; for len 5, t is 0, 0.25, 0.5, 0.75, 1. A
   * single sample takes next, and sums are clamped to the 16-bit range.
   */
  private fun crossfade(previous: ShortArray, next: ShortArray): ShortArray {
    val len = minOf(previous.size, next.size)
    if (len <= 0) return ShortArray(0)
    val out = ShortArray(len)
    for (i in 0 until len) {
      val t = if (len == 1) 1f else i.toFloat() / (len - 1).toFloat()
      val mixed = previous[i] * (1f - t) + next[i] * t
      out[i] = mixed.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
    return out
  }

  private fun alignLength(samples: ShortArray, target: Int): ShortArray {
    if (target <= 0) return ShortArray(0)
    if (samples.size == target) return samples
    if (samples.size > target) return samples.copyOf(target)
    return ShortArray(target).also { samples.copyInto(it) }
  }

  private fun emitShorts(samples: ShortArray) {
    if (samples.isEmpty()) return
    // After stop, onOutput is null and output is dropped.
    val out = onOutput ?: return
    out(shortsToPcm16(samples))
  }

  /**
   * Prepends the carried byte, decodes the even-length prefix and returns any final odd byte.
   * Example: a carry plus 3 bytes gives two samples and no carry; a carry plus 2 bytes gives one
   * sample and carries the last byte.
   */
  private fun pcm16ToShorts(data: ByteArray, leftover: Byte?): Pair<ShortArray, Byte?> {
    val combined = if (leftover == null) data else byteArrayOf(leftover) + data
    val usable = combined.size - (combined.size % 2)
    if (usable <= 0) return ShortArray(0) to (combined.firstOrNull())
    val samples = ShortArray(usable / 2)
    ByteBuffer.wrap(combined, 0, usable).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
    val next = if (combined.size % 2 == 1) combined[combined.size - 1] else null
    return samples to next
  }

  private fun shortsToPcm16(samples: ShortArray): ByteArray {
    val out = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    out.asShortBuffer().put(samples)
    return out.array()
  }

  /**
   * Growable FIFO of samples: append writes at the end, shift drops from the front by copying the
   * rest down; capacity starts at 16000 and doubles.
   */
  private class ShortBuffer {
    private var data = ShortArray(16000)
    var size: Int = 0
      private set

    fun append(src: ShortArray) {
      if (src.isEmpty()) return
      ensure(size + src.size)
      src.copyInto(data, size)
      size += src.size
    }

    /**
     * Reads the backing array directly, so the range must lie within 0..size.
     */
    fun copyRange(from: Int, to: Int): ShortArray = data.copyOfRange(from, to)

    fun shift(count: Int) {
      if (count <= 0) return
      if (count >= size) {
        size = 0
        return
      }
      data.copyInto(data, 0, count, size)
      size -= count
    }

    fun drain(): ShortArray {
      val out = data.copyOfRange(0, size)
      size = 0
      return out
    }

    private fun ensure(needed: Int) {
      if (needed <= data.size) return
      var newSize = data.size
      while (newSize < needed) newSize *= 2
      data = data.copyOf(newSize)
    }

  }

  companion object {
    private const val TAG = "StreamingPcmDenoiser"
    private const val WINDOW_SECONDS = 2
    private const val MAX_LAG_SECONDS = 30
    private const val FLUSH_WAIT_MS = 8000L

    // 空数组哨兵：按引用比较，标记冲刷请求
    private val FLUSH = ByteArray(0)
  }
}
