/*
 * Plays streamed PCM chunks, either raw or wrapped in a WAV header, through one Android AudioTrack
 * in stream mode, and chooses the output device by a fixed priority. start sets the gain and the
 * speaker preference, then opens a track. Each append parses or converts its chunk to 16-bit
 * little-endian PCM, reopens the track when the resolved format changes, may boost quiet audio,
 * and then blocks until every byte is written. rebindOutputDevice rebuilds the track with the same
 * format when the preferred route changes, and stop releases everything. startTrack, releaseTrack
 * and rebindOutputDevice keep the track, the current format and the preferred device id in step
 * with each other.
 */
package com.peltelin.native_system_audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * An instance holds one playback session at a time, and a new start always stops the previous one
 * first.
 */
class PcmStreamPlayer {
    companion object {
        private const val TAG = "PcmStreamPlayer"
        /**
         * Every payload is converted to this depth before writing, so the track is always created
         * with ENCODING_PCM_16BIT.
         */
        private const val NORMALIZED_BITS_PER_SAMPLE = 16
        private const val DEFAULT_SAMPLE_RATE = 16000
        private const val MIN_SAMPLE_RATE = 8000
        private const val MIN_CHANNELS = 1
        private const val MAX_CHANNELS = 2
        /**
         * Peak level, as a fraction of full scale, that the loudness boost aims for.
         */
        private const val LOUDNESS_TARGET_PEAK = 0.92f
        /**
         * How long after a Bluetooth route was last detected the selector keeps deferring to the
         * system default route.
         */
        private const val BLUETOOTH_ROUTE_GRACE_MS = 3000L
        private const val LEGACY_STREAM_TYPE = 3
        /**
         * One channel or fewer maps to mono and anything higher maps to stereo, which matches the
         * clamp to MAX_CHANNELS.
         */
        private fun outputChannelMask(channels: Int): Int =
            if (channels <= 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        private const val AUDIO_USAGE = AudioAttributes.USAGE_MEDIA
    }

    private var track: AudioTrack? = null
    @Volatile private var active = false
    /**
     * Format the current track was built for; append compares each payload's resolved format with
     * it to decide whether to rebuild, and normalizePayload uses it as the fallback for parameters
     * the caller leaves out.
     */
    private var currentFormat: PcmFormat? = null
    /**
     * Upper limit on the loudness boost; values at or below about 1 disable the boost.
     */
    @Volatile private var outputLinearGain: Float = 1f
    @Volatile private var preferBuiltinSpeaker: Boolean = false
    /**
     * Id of the device last set as preferredDevice on the track, or null when the system route is
     * used; rebindOutputDevice compares against it.
     */
    private var preferredOutputDeviceId: Int? = null
    /**
     * Long.MIN_VALUE means no Bluetooth route has been seen yet, which disables the grace check.
     */
    private var lastBluetoothRouteSeenAtMs: Long = Long.MIN_VALUE

    data class PcmFormat(val sampleRateHz: Int, val channels: Int, val bitsPerSample: Int)

    private data class PcmPayload(val data: ByteArray, val format: PcmFormat)

    val isActive: Boolean get() = active

    fun start(
        context: Context,
        sampleRateHz: Int,
        channels: Int,
        bitsPerSample: Int,
        outputLinearGain: Float = 1f,
        preferBuiltinSpeaker: Boolean = false,
    ): Boolean {
        // Stopping first resets the gain and the speaker preference before the new values are
        // stored, so nothing carries over from an earlier session.
        stop()
        // The gain is clamped, so a request of 6 becomes 4 and a request of 0.1 becomes 0.25.
        this.outputLinearGain = outputLinearGain.coerceIn(0.25f, 4f)
        this.preferBuiltinSpeaker = preferBuiltinSpeaker
        // Bit depth is not part of the track format, because appended data is converted to 16
        // bits.
        val format = normalizedFormat(sampleRateHz, channels)
        if (bitsPerSample != NORMALIZED_BITS_PER_SAMPLE) {
            Log.d(TAG, "PCM 播放会将 bitsPerSample=$bitsPerSample 归一化为 16bit")
        }
        return startTrack(context, format)
    }

    private fun startTrack(context: Context, formatInfo: PcmFormat): Boolean {
        // releaseTrack also clears active, so a failed start leaves the player inactive and later
        // appends return false.
        releaseTrack()

        val channelConfig = outputChannelMask(formatInfo.channels)
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minBufferSize = AudioTrack.getMinBufferSize(formatInfo.sampleRateHz, channelConfig, encoding)
        if (minBufferSize <= 0) return false

        // The buffer is at least twice the minimum and at least sampleRateHz bytes; with a
        // 1280-byte minimum at 16000 Hz it is max(2560, 16000) = 16000 bytes, which is half a
        // second of mono 16-bit audio.
        val targetBufferSize = max(minBufferSize * 2, formatInfo.sampleRateHz)
        track = createAudioTrack(
            context = context,
            formatInfo = formatInfo,
            channelConfig = channelConfig,
            encoding = encoding,
            bufferSize = targetBufferSize
        )

        // Only a track that reached STATE_INITIALIZED is played; any other track is released and
        // the player stays inactive.
        if (track?.state == AudioTrack.STATE_INITIALIZED) {
            track?.play()
            active = true
            currentFormat = formatInfo
            return true
        }

        track?.release()
        track = null
        preferredOutputDeviceId = null
        return false
    }

    /**
     * Passes no context and no format, so the payload falls back to the current format; if a WAV
     * header resolves a different format, there is no context to rebuild with and the call returns
     * false.
     */
    fun append(pcm: ByteArray): Boolean = append(
        context = null,
        pcm = pcm,
        sampleRateHz = null,
        channels = null,
        bitsPerSample = null
    )

    fun append(
        context: Context?,
        pcm: ByteArray,
        sampleRateHz: Int? = null,
        channels: Int? = null,
        bitsPerSample: Int? = null
    ): Boolean {
        // Appends made before start, after stop or after a failed rebuild are refused.
        if (!active) return false
        val normalized = normalizePayload(
            input = pcm,
            sampleRateHz = sampleRateHz,
            channels = channels,
            bitsPerSample = bitsPerSample
        )
        // An empty result, such as from an empty input, counts as success without touching the
        // track.
        if (normalized.data.isEmpty()) return true

        val desiredFormat = normalized.format
        // A format change, for example a WAV chunk at 44100 Hz arriving on a 16000 Hz track, tears
        // down and recreates the track, which needs a context.
        if (track == null || currentFormat != desiredFormat) {
            if (context == null) {
                return false
            }
            if (!startTrack(context, desiredFormat)) {
                return false
            }
        }
        // Gain is applied after the format switch, so it acts on the converted 16-bit samples.
        val writeBuffer = applyPeakLoudnessIfNeeded(normalized.data)
        val activeTrack = track ?: return false
        var total = 0
        // In blocking stream mode write may accept only part of the buffer, so the loop resumes
        // from total until all bytes are queued.
        while (total < writeBuffer.size) {
            val written = activeTrack.write(writeBuffer, total, writeBuffer.size - total)
            // A negative result is an AudioTrack error code, and the rest of the chunk is dropped.
            if (written < 0) return false
            if (written == 0) {
                // Zero bytes accepted means the track buffer is full; a short sleep avoids
                // spinning, and the calling thread blocks meanwhile.
                Thread.sleep(2L)
            } else {
                total += written
            }
        }
        return true
    }

    fun stop() {
        active = false
        // Gain and speaker preference return to their defaults, so the next start without those
        // arguments gets plain playback.
        outputLinearGain = 1f
        preferBuiltinSpeaker = false
        releaseTrack()
    }

    private fun releaseTrack() {
        active = false
        // pause, flush and stop can throw on tracks in some states; errors are ignored so that
        // release still runs.
        try {
            track?.pause()
            track?.flush()
            track?.stop()
        } catch (_: Exception) {
        }
        track?.release()
        track = null
        currentFormat = null
        // Clearing the format and the device id makes the next append rebuild a track and the next
        // rebind reselect a device.
        preferredOutputDeviceId = null
    }

    fun rebindOutputDevice(context: Context): Boolean {
        // With nothing playing there is nothing to move, which counts as success.
        if (!active) return true
        val formatInfo = currentFormat ?: return false

        val desiredDeviceId = resolvePreferredOutputDeviceId(context)
        // Rebuilding is skipped only when both ids are known and equal; if either is null, as when
        // the system default route was used, the track is always recreated.
        if (track != null && preferredOutputDeviceId != null && desiredDeviceId != null && preferredOutputDeviceId == desiredDeviceId) {
            Log.d(TAG, "rebindOutputDevice skipped: preferred device unchanged id=$desiredDeviceId")
            return true
        }

        // Buffer sizing repeats startTrack, so the rebuilt track behaves like the original.
        val channelConfig = outputChannelMask(formatInfo.channels)
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minBufferSize = AudioTrack.getMinBufferSize(formatInfo.sampleRateHz, channelConfig, encoding)
        if (minBufferSize <= 0) return false
        val targetBufferSize = max(minBufferSize * 2, formatInfo.sampleRateHz)

        // Unlike releaseTrack, this keeps currentFormat and active, so appends continue on the new
        // track without a restart.
        try {
            track?.pause()
            track?.flush()
            track?.stop()
        } catch (_: Exception) {
        }
        try {
            track?.release()
        } catch (_: Exception) {
        }

        // createAudioTrack also runs device selection, which updates preferredOutputDeviceId for
        // the next comparison.
        track = createAudioTrack(context, formatInfo, channelConfig, encoding, targetBufferSize)
        if (track?.state != AudioTrack.STATE_INITIALIZED) {
            // On this path track is null while active stays true, so the next append sees a null
            // track and rebuilds it through startTrack if it has a context.
            track?.release()
            track = null
            preferredOutputDeviceId = null
            Log.d(TAG, "rebindOutputDevice failed: AudioTrack not initialized")
            return false
        }

        return try {
            track?.play()
            Log.d(TAG, "rebindOutputDevice ok sampleRate=${formatInfo.sampleRateHz}")
            true
        } catch (e: Exception) {
            Log.d(TAG, "rebindOutputDevice play failed", e)
            false
        }
    }

    private fun normalizePayload(
        input: ByteArray,
        sampleRateHz: Int?,
        channels: Int?,
        bitsPerSample: Int?
    ): PcmPayload {
        // Input that parses as a WAV file takes its format from the header and ignores the
        // arguments.
        parseWav(input)?.let { return it }

        // Missing parameters fall back first to the running track's format and then to the
        // defaults; the rate is floored at 8000 Hz, so 4000 becomes 8000.
        val safeSampleRate = (sampleRateHz ?: currentFormat?.sampleRateHz ?: DEFAULT_SAMPLE_RATE)
            .coerceAtLeast(MIN_SAMPLE_RATE)
        // Channels are clamped to 1..2, so 0 becomes 1 and 6 becomes 2.
        val safeChannels = (channels ?: currentFormat?.channels ?: MIN_CHANNELS)
            .coerceIn(MIN_CHANNELS, MAX_CHANNELS)
        val fallbackFormat = PcmFormat(safeSampleRate, safeChannels, NORMALIZED_BITS_PER_SAMPLE)
        // The bytes are treated as raw PCM of the given depth, or 16 bits when none is given.
        val pcm16 = convertPcmTo16Bit(input, bitsPerSample ?: NORMALIZED_BITS_PER_SAMPLE)
        return PcmPayload(pcm16, fallbackFormat)
    }

    private fun parseWav(input: ByteArray): PcmPayload? {
        // 44 bytes is the size of the smallest canonical header with an empty data chunk; shorter
        // input is treated as raw PCM.
        if (input.size < 44) return null
        if (!hasAscii(input, 0, "RIFF") || !hasAscii(input, 8, "WAVE")) return null

        var offset = 12
        var dataStart = -1
        var dataSize = 0
        // These defaults apply if a data chunk appears before any fmt chunk.
        var sampleRate = DEFAULT_SAMPLE_RATE
        var channels = MIN_CHANNELS
        var bitsPerSample = NORMALIZED_BITS_PER_SAMPLE
        var audioFormat = 1

        while (offset + 8 <= input.size) {
            val chunkId = ascii(input, offset, 4)
            val chunkSize = readIntLe(input, offset + 4)
            // A negative size, or one that runs past the buffer, stops the scan; if no data chunk
            // was found by then, the caller handles the whole input, header included, as raw PCM.
            if (chunkSize < 0 || chunkSize > input.size - offset - 8) break
            val chunkDataStart = offset + 8

            when (chunkId) {
                "fmt " -> {
                    // Fields are read at their fixed fmt offsets: format code at 0, channels at 2,
                    // sample rate at 4 and bits per sample at 14.
                    if (chunkSize >= 16) {
                        audioFormat = readShortLe(input, chunkDataStart)
                        channels = readShortLe(input, chunkDataStart + 2)
                        sampleRate = readIntLe(input, chunkDataStart + 4)
                        bitsPerSample = readShortLe(input, chunkDataStart + 14)
                        // The extensible tag carries the real format code at the start of its
                        // sub-format at offset 24.
                        if (audioFormat == 0xFFFE && chunkSize >= 26 &&
                            readShortLe(input, chunkDataStart + 24) == 3
                        ) {
                            audioFormat = 3
                        }
                    }
                }
                "data" -> {
                    dataStart = chunkDataStart
                    dataSize = chunkSize
                    // Scanning stops at the first data chunk, so any chunks after it are ignored.
                    break
                }
            }

            // Chunks are padded to an even length, so a 7-byte chunk advances the offset by its
            // 8-byte header plus 8 data bytes.
            offset = chunkDataStart + chunkSize + (chunkSize and 1)
        }

        if (dataStart < 0 || dataSize <= 0) return null
        // Only format codes 1, 3 and 0xFFFE are accepted; any other code returns null, and the
        // caller then plays the bytes as raw PCM.
        if (audioFormat != 1 && audioFormat != 3 && audioFormat != 0xFFFE) {
            Log.d(TAG, "不支持的 WAV audioFormat=$audioFormat")
            return null
        }

        val pcmBytes = input.copyOfRange(dataStart, dataStart + dataSize)
        // Code 3 with 32 bits is decoded as floats; every other accepted combination, including
        // 0xFFFE whose sub-format is not 3, goes through the integer converter.
        val normalizedData = if (audioFormat == 3 && bitsPerSample == 32) {
            convertFloat32PcmTo16Bit(pcmBytes)
        } else {
            convertPcmTo16Bit(pcmBytes, bitsPerSample)
        }
        // Header rate and channels are clamped with the same limits as raw payloads, so both paths
        // produce formats that compare alike.
        val resolved = PcmFormat(
            sampleRateHz = sampleRate.coerceAtLeast(MIN_SAMPLE_RATE),
            channels = channels.coerceIn(MIN_CHANNELS, MAX_CHANNELS),
            bitsPerSample = NORMALIZED_BITS_PER_SAMPLE
        )
        return PcmPayload(normalizedData, resolved)
    }

    private fun createAudioTrack(
        context: Context,
        formatInfo: PcmFormat,
        channelConfig: Int,
        encoding: Int,
        bufferSize: Int
    ): AudioTrack {
        // Content type is speech and usage is media; the track uses stream mode, so data arrives
        // through write calls.
        val format = AudioFormat.Builder()
            .setSampleRate(formatInfo.sampleRateHz)
            .setEncoding(encoding)
            .setChannelMask(channelConfig)
            .build()
        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AUDIO_USAGE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // The preferred device is set before play, so the track starts on the chosen route.
        applyPreferredOutputDevice(context, audioTrack)
        try {
            // Track volume is pinned to unity, and loudness changes come only from the boost
            // applied in append.
            audioTrack.setVolume(1f)
        } catch (_: Exception) {
        }
        return audioTrack
    }

    /**
     * Boosts quiet chunks toward LOUDNESS_TARGET_PEAK without going beyond outputLinearGain,
     * treating each chunk on its own.
     */
    private fun applyPeakLoudnessIfNeeded(pcm: ByteArray): ByteArray {
        val gain = outputLinearGain
        if (gain <= 1.001f) return pcm
        if (pcm.size < 2) return pcm

        var peak = 0f
        var index = 0
        // The first pass finds the chunk's peak; samples are little-endian, and the high byte is
        // left signed so the value is sign-extended.
        while (index + 1 < pcm.size) {
            val sample = (
                (pcm[index].toInt() and 0xFF) or
                    (pcm[index + 1].toInt() shl 8)
                ).toShort().toFloat()
            peak = max(peak, abs(sample) / 32768f)
            index += 2
        }
        // Silent chunks are returned unchanged, which also avoids dividing by zero below.
        if (peak <= 1e-8f) return pcm

        val targetPeak = LOUDNESS_TARGET_PEAK
        // With peak 0.23 the desired gain is 4, so a gain limit of 2 applies 2. With peak 0.5 and
        // limit 4 it applies 1.84, so the peak lands at 0.92. With peak 0.95 the desired gain is
        // 1, and the chunk is left untouched.
        val desiredGain = max(1f, targetPeak / peak)
        val appliedGain = min(gain, desiredGain)
        if (appliedGain <= 1.001f) return pcm

        // The result goes into a new array, and the input array is not modified.
        val output = ByteArray(pcm.size)
        var readIndex = 0
        var writeIndex = 0
        while (readIndex + 1 < pcm.size) {
            val sample = (
                (pcm[readIndex].toInt() and 0xFF) or
                    (pcm[readIndex + 1].toInt() shl 8)
                ).toShort().toFloat() / 32768f
            val boosted = softLimitSample(sample * appliedGain)
            // Scaling uses 32767 while decoding used 32768, and the clamp keeps any value over
            // full scale within 16 bits.
            val boostedInt = (boosted * 32767f).toInt().coerceIn(-32768, 32767)
            output[writeIndex] = (boostedInt and 0xFF).toByte()
            output[writeIndex + 1] = ((boostedInt shr 8) and 0xFF).toByte()
            readIndex += 2
            writeIndex += 2
        }
        return output
    }

    /**
     * Leaves values up to 0.98 in magnitude unchanged and compresses the excess e as e/(1+e); for
     * 1.2 the excess 0.22 gives 0.98 + 0.22/1.22 ≈ 1.16, which the caller then clamps.
     */
    private fun softLimitSample(x: Float): Float {
        val absValue = abs(x)
        if (absValue <= 0.98f) return x
        val sign = if (x >= 0f) 1f else -1f
        val compressed = 0.98f + ((absValue - 0.98f) / (1f + (absValue - 0.98f)))
        return sign * compressed
    }

    /**
     * Selection order is: a wired or USB device, then the built-in speaker when forced, then a
     * Bluetooth media device, then the system default while any Bluetooth route is active or
     * within its grace period, and finally the built-in speaker. resolvePreferredOutputDeviceId
     * follows the same order and must change with it.
     */
    private fun applyPreferredOutputDevice(context: Context, audioTrack: AudioTrack) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val wired = findWiredOutputDevice(outputs)
            if (wired != null) {
                audioTrack.preferredDevice = wired
                preferredOutputDeviceId = wired.id
                Log.d(TAG, "preferred output -> wired headset")
                return
            }
            // A forced speaker overrides Bluetooth but not a wired device; if no built-in speaker
            // exists, the system route is left in place.
            if (preferBuiltinSpeaker) {
                val forcedSpeaker = outputs.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                if (forcedSpeaker != null) {
                    audioTrack.preferredDevice = forcedSpeaker
                    preferredOutputDeviceId = forcedSpeaker.id
                    Log.d(TAG, "preferred output -> builtin speaker (forced)")
                } else {
                    preferredOutputDeviceId = null
                    Log.d(TAG, "preferred output -> forced speaker unavailable")
                }
                return
            }
            val bluetoothMedia = findBluetoothMediaOutputDevice(outputs)
            if (bluetoothMedia != null) {
                audioTrack.preferredDevice = bluetoothMedia
                preferredOutputDeviceId = bluetoothMedia.id
                // Recording the time here lets the grace period cover brief gaps while the
                // Bluetooth device is re-enumerated.
                markBluetoothRouteSeen()
                Log.d(TAG, "preferred output -> bluetooth type=${bluetoothMedia.type}")
                return
            }
            // Leaving preferredDevice unset lets the system route to Bluetooth outputs such as
            // SCO, which this code does not pick explicitly.
            if (hasBluetoothRouteHint(context, audioManager, outputs)) {
                preferredOutputDeviceId = null
                Log.d(TAG, "preferred output -> system default (bluetooth active/recovering)")
                return
            }
            val speaker = outputs.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            if (speaker != null) {
                audioTrack.preferredDevice = speaker
                preferredOutputDeviceId = speaker.id
                Log.d(TAG, "preferred output -> builtin speaker")
            } else {
                // With no known device, the system default applies.
                preferredOutputDeviceId = null
            }
        } catch (e: Exception) {
            // Any failure, such as a missing audio service, falls back to the system route.
            preferredOutputDeviceId = null
            Log.d(TAG, "applyPreferredOutputDevice failed", e)
        }
    }

    /**
     * Returns the id applyPreferredOutputDevice would pick, or null where it would leave the
     * system route, without touching a track; hasBluetoothRouteHint may still update the Bluetooth
     * timestamp.
     */
    private fun resolvePreferredOutputDeviceId(context: Context): Int? {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val wired = findWiredOutputDevice(outputs)
            if (wired != null) return wired.id
            if (preferBuiltinSpeaker) {
                return outputs.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }?.id
            }
            val bluetoothMedia = findBluetoothMediaOutputDevice(outputs)
            if (bluetoothMedia != null) return bluetoothMedia.id
            if (hasBluetoothRouteHint(context, audioManager, outputs)) return null
            return outputs.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }?.id
        } catch (_: Exception) {
        }
        return null
    }

    private fun findBluetoothMediaOutputDevice(outputs: Array<AudioDeviceInfo>): AudioDeviceInfo? {
        // A2DP wins over LE Audio devices, and the LE types are only checked on Android 12 (S) and
        // later, where those constants exist.
        val bluetoothA2dp = outputs.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }
        if (bluetoothA2dp != null) return bluetoothA2dp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val bluetoothLe = outputs.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
            if (bluetoothLe != null) return bluetoothLe
            return outputs.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
        }
        return null
    }

    /**
     * Returns true when any Bluetooth route is active now, refreshing the timestamp, or when one
     * was seen within BLUETOOTH_ROUTE_GRACE_MS.
     */
    private fun hasBluetoothRouteHint(
        context: Context,
        audioManager: AudioManager,
        outputs: Array<AudioDeviceInfo>
    ): Boolean {
        if (audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn) {
            markBluetoothRouteSeen()
            return true
        }
        if (outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
            markBluetoothRouteSeen()
            return true
        }
        if (isBluetoothProfileConnected(context)) {
            markBluetoothRouteSeen()
            return true
        }
        // A recently seen Bluetooth route still counts for a short grace period.
        val lastSeenAt = lastBluetoothRouteSeenAtMs
        // If a route was last seen at 10000 ms and now is 12500 ms, the gap of 2500 is at most
        // 3000, so the hint is still true; at 13500 ms it has expired.
        return lastSeenAt != Long.MIN_VALUE &&
            (SystemClock.elapsedRealtime() - lastSeenAt) <= BLUETOOTH_ROUTE_GRACE_MS
    }

    private fun isBluetoothProfileConnected(context: Context): Boolean {
        // Without BLUETOOTH_CONNECT on Android 12 and later, the adapter query is skipped and
        // reported as not connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            // The A2DP or headset profile counts when it is connected or still connecting.
            listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET).any { profile ->
                when (bluetoothAdapter.getProfileConnectionState(profile)) {
                    BluetoothProfile.STATE_CONNECTED,
                    BluetoothProfile.STATE_CONNECTING -> true
                    else -> false
                }
            }
        } catch (_: SecurityException) {
            false
        }
    }

    private fun markBluetoothRouteSeen() {
        // Uses elapsedRealtime, which is monotonic, so wall-clock changes do not affect the grace
        // period.
        lastBluetoothRouteSeenAtMs = SystemClock.elapsedRealtime()
    }

    /**
     * Returns the first output in array order that is wired headphones, a wired or USB headset, or
     * a generic USB device.
     */
    private fun findWiredOutputDevice(outputs: Array<AudioDeviceInfo>): AudioDeviceInfo? {
        for (device in outputs) {
            when (device.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET -> return device
            }
            if (device.type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                return device
            }
        }
        return null
    }

    /**
     * Applies the same limits as normalizePayload and always reports 16 bits.
     */
    private fun normalizedFormat(sampleRateHz: Int, channels: Int): PcmFormat {
        return PcmFormat(
            sampleRateHz = sampleRateHz.coerceAtLeast(MIN_SAMPLE_RATE),
            channels = channels.coerceIn(MIN_CHANNELS, MAX_CHANNELS),
            bitsPerSample = NORMALIZED_BITS_PER_SAMPLE
        )
    }

    private fun convertPcmTo16Bit(input: ByteArray, bitsPerSample: Int): ByteArray {
        // Returns little-endian 16-bit samples; 16-bit input and unknown depths pass the same
        // array through unchanged.
        return when (bitsPerSample) {
            16 -> input
            8 -> {
                val output = ByteArray(input.size * 2)
                for (i in input.indices) {
                    // 8-bit samples are unsigned and centred on 128, so 128 maps to 0, 255 to
                    // 32512 and 0 to -32768.
                    val centered = ((input[i].toInt() and 0xFF) - 128) shl 8
                    output[i * 2] = (centered and 0xFF).toByte()
                    output[i * 2 + 1] = ((centered shr 8) and 0xFF).toByte()
                }
                output
            }
            24 -> {
                // Trailing bytes that do not fill a whole sample are dropped.
                val sampleCount = input.size / 3
                val output = ByteArray(sampleCount * 2)
                for (i in 0 until sampleCount) {
                    val source = i * 3
                    // The top byte is left signed so the 24-bit value is sign-extended; keeping
                    // bits 8..23 drops the lowest byte, so 0x123456 becomes 0x1234.
                    val sample24 = (
                        (input[source].toInt() and 0xFF) or
                            ((input[source + 1].toInt() and 0xFF) shl 8) or
                            (input[source + 2].toInt() shl 16)
                    )
                    output[i * 2] = ((sample24 shr 8) and 0xFF).toByte()
                    output[i * 2 + 1] = ((sample24 shr 16) and 0xFF).toByte()
                }
                output
            }
            32 -> {
                val sampleCount = input.size / 4
                val output = ByteArray(sampleCount * 2)
                for (i in 0 until sampleCount) {
                    val source = i * 4
                    val sample32 = (
                        (input[source].toInt() and 0xFF) or
                            ((input[source + 1].toInt() and 0xFF) shl 8) or
                            ((input[source + 2].toInt() and 0xFF) shl 16) or
                            ((input[source + 3].toInt() and 0xFF) shl 24)
                    )
                    // Keeps the upper 16 bits of each 32-bit integer sample and drops the lower
                    // half.
                    output[i * 2] = ((sample32 shr 16) and 0xFF).toByte()
                    output[i * 2 + 1] = ((sample32 shr 24) and 0xFF).toByte()
                }
                output
            }
            else -> {
                Log.d(TAG, "未知 PCM 位深 $bitsPerSample，按 16bit 处理")
                input
            }
        }
    }

    private fun convertFloat32PcmTo16Bit(input: ByteArray): ByteArray {
        val sampleCount = input.size / 4
        val output = ByteArray(sampleCount * 2)
        for (i in 0 until sampleCount) {
            val source = i * 4
            val floatBits = (
                (input[source].toInt() and 0xFF) or
                    ((input[source + 1].toInt() and 0xFF) shl 8) or
                    ((input[source + 2].toInt() and 0xFF) shl 16) or
                    ((input[source + 3].toInt() and 0xFF) shl 24)
            )
            // Floats are clamped to -1..1 first, so 1.5 plays as 1.0.
            val floatSample = Float.fromBits(floatBits).coerceIn(-1f, 1f)
            // Scaling by 32767 maps 0.5 to 16383 and -1 to -32767.
            val sample16 = (floatSample * Short.MAX_VALUE).toInt()
            output[i * 2] = (sample16 and 0xFF).toByte()
            output[i * 2 + 1] = ((sample16 shr 8) and 0xFF).toByte()
        }
        return output
    }

    private fun hasAscii(input: ByteArray, offset: Int, text: String): Boolean {
        // Returns false rather than reading past the end when the input is too short.
        if (offset + text.length > input.size) return false
        for (i in text.indices) {
            // Each byte is compared with one character, which fits the ASCII chunk tags.
            if (input[offset + i].toInt().toChar() != text[i]) return false
        }
        return true
    }

    /**
     * Callers must make sure that length bytes exist from offset; parseWav only calls it when at
     * least 8 bytes remain.
     */
    private fun ascii(input: ByteArray, offset: Int, length: Int): String {
        val sb = StringBuilder(length)
        for (i in 0 until length) {
            sb.append(input[offset + i].toInt().toChar())
        }
        return sb.toString()
    }

    /**
     * Returns an unsigned 16-bit value in 0..65535, so a code such as 0xFFFE compares directly.
     */
    private fun readShortLe(input: ByteArray, offset: Int): Int {
        return (input[offset].toInt() and 0xFF) or ((input[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * The top byte is not masked, so sizes of 2^31 or more come out negative, and parseWav rejects
     * them.
     */
    private fun readIntLe(input: ByteArray, offset: Int): Int {
        return (
            (input[offset].toInt() and 0xFF) or
                ((input[offset + 1].toInt() and 0xFF) shl 8) or
                ((input[offset + 2].toInt() and 0xFF) shl 16) or
                (input[offset + 3].toInt() shl 24)
        )
    }
}
