/*
 * Splits a wake-audio byte payload into 40-byte Opus frames, recognizing three layouts. The first
 * is 46-byte packets that start with marker 0x3C and length 44, the second is 44-byte packets with
 * a 4-byte header, and the third is bare 40-byte frames. normalize tests the layouts in that order
 * by length and leading bytes. If a packet fails the check partway through, it returns the whole
 * input as one frame with no header. normalizeReportedFrames first uses a caller-reported frame
 * size and count to trim or slice, and the returned header is the one parsed from the first
 * packet.
 */
package com.peltelin.bluetooth_native_core.shared

object WakeAudioPacketNormalizer {
    const val HEADER_SIZE = 4
    const val FRAMED_PACKET_SIZE = 44
    const val LEGACY_OPUS_FRAME_SIZE = 40
    const val RECORDING_CMD_MARKER = 0x3C
    /**
     * The 46 bytes are two prefix bytes (the marker, then the length 44) followed by a 44-byte
     * framed packet.
     */
    const val PREFIXED_FRAMED_PACKET_SIZE = FRAMED_PACKET_SIZE + 2

    data class Header(
        val twsLr: Int,
        val sampleRate: Int,
    )

    data class NormalizedWakeAudio(
        val opusFrames: List<ByteArray>,
        val header: Header?,
    )

    /**
     * Only the first two header bytes are checked. Bytes 2 and 3 are skipped but never inspected.
     */
    fun looksLikeHeader(data: ByteArray, offset: Int = 0): Boolean {
        if (data.size < offset + HEADER_SIZE) return false
        val twsLr = data[offset].toInt() and 0xFF
        val sampleRateType = data[offset + 1].toInt() and 0xFF
        return twsLr in 0..2 && sampleRateType in 0..1
    }

    fun parseHeader(data: ByteArray, offset: Int = 0): Header? {
        if (!looksLikeHeader(data, offset)) return null
        // A type of 1 maps to 32000 Hz and anything else that passed the check, which can only be
        // 0, maps to 16000 Hz.
        val sampleRateType = data[offset + 1].toInt() and 0xFF
        return Header(
            twsLr = data[offset].toInt() and 0xFF,
            sampleRate = if (sampleRateType == 1) 32_000 else 16_000,
        )
    }

    fun looksLikePrefixedFramedPacket(data: ByteArray, offset: Int = 0): Boolean {
        if (data.size < offset + PREFIXED_FRAMED_PACKET_SIZE) return false
        val cmd = data[offset].toInt() and 0xFF
        val payloadLen = data[offset + 1].toInt() and 0xFF
        return cmd == RECORDING_CMD_MARKER &&
            payloadLen == FRAMED_PACKET_SIZE &&
            looksLikeHeader(data, offset + 2)
    }

    fun isLikelyWakeAudioPayload(data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        // Only the first packet is inspected here. normalize checks every packet.
        if (data.size % PREFIXED_FRAMED_PACKET_SIZE == 0 && looksLikePrefixedFramedPacket(data)) return true
        if (data.size % FRAMED_PACKET_SIZE == 0 && looksLikeHeader(data)) return true
        // Any length that is a multiple of 40 counts, with no content check, so an 80-byte payload
        // always qualifies.
        return data.size % LEGACY_OPUS_FRAME_SIZE == 0
    }

    fun normalize(data: ByteArray): NormalizedWakeAudio {
        if (data.isEmpty()) return NormalizedWakeAudio(emptyList(), null)

        if (data.size % PREFIXED_FRAMED_PACKET_SIZE == 0 && looksLikePrefixedFramedPacket(data)) {
            val frames = ArrayList<ByteArray>(data.size / PREFIXED_FRAMED_PACKET_SIZE)
            var firstHeader: Header? = null
            var offset = 0
            while (offset + PREFIXED_FRAMED_PACKET_SIZE <= data.size) {
                // If any later packet lacks the marker or header, framing is abandoned and the raw
                // input is returned as a single frame.
                if (!looksLikePrefixedFramedPacket(data, offset)) {
                    return NormalizedWakeAudio(listOf(data), null)
                }
                val header = parseHeader(data, offset + 2)
                if (firstHeader == null) firstHeader = header
                // This skips the 2 prefix bytes and the 4 header bytes, taking bytes offset+6 up
                // to offset+46, which is 40 bytes.
                frames += data.copyOfRange(offset + HEADER_SIZE + 2, offset + PREFIXED_FRAMED_PACKET_SIZE)
                offset += PREFIXED_FRAMED_PACKET_SIZE
            }
            return NormalizedWakeAudio(frames, firstHeader)
        }

        if (data.size % FRAMED_PACKET_SIZE == 0 && looksLikeHeader(data)) {
            val frames = ArrayList<ByteArray>(data.size / FRAMED_PACKET_SIZE)
            var firstHeader: Header? = null
            var offset = 0
            while (offset + FRAMED_PACKET_SIZE <= data.size) {
                val header = parseHeader(data, offset)
                if (header == null) return NormalizedWakeAudio(listOf(data), null)
                if (firstHeader == null) firstHeader = header
                // This drops the 4-byte header and keeps the 40-byte payload.
                frames += data.copyOfRange(offset + HEADER_SIZE, offset + FRAMED_PACKET_SIZE)
                offset += FRAMED_PACKET_SIZE
            }
            return NormalizedWakeAudio(frames, firstHeader)
        }

        // This branch also catches lengths divisible by both sizes whose headers failed. For
        // example, 880 bytes without a valid header becomes 22 bare frames.
        if (data.size % LEGACY_OPUS_FRAME_SIZE == 0) {
            val frames = ArrayList<ByteArray>(data.size / LEGACY_OPUS_FRAME_SIZE)
            var offset = 0
            while (offset + LEGACY_OPUS_FRAME_SIZE <= data.size) {
                frames += data.copyOfRange(offset, offset + LEGACY_OPUS_FRAME_SIZE)
                offset += LEGACY_OPUS_FRAME_SIZE
            }
            return NormalizedWakeAudio(frames, null)
        }

        return NormalizedWakeAudio(listOf(data), null)
    }

    fun normalizeReportedFrames(
        opusData: ByteArray,
        frameSize: Int,
        frameCount: Int,
    ): NormalizedWakeAudio {
        // If the reported values are missing or invalid, the layout is detected from the content
        // alone.
        if (opusData.isEmpty() || frameSize <= 0 || frameCount <= 0) {
            return normalize(opusData)
        }

        return when (frameSize) {
            FRAMED_PACKET_SIZE, PREFIXED_FRAMED_PACKET_SIZE -> {
                // Example: frameSize 44 and count 3 give 132 bytes, so a 140-byte input is cut to
                // 132. Shorter input is passed through whole, and normalize then detects the
                // layout again by content.
                val expectedLength = frameSize * frameCount
                val aligned =
                    if (opusData.size >= expectedLength) opusData.copyOfRange(0, expectedLength)
                    else opusData
                normalize(aligned)
            }
            LEGACY_OPUS_FRAME_SIZE -> {
                val frames = ArrayList<ByteArray>(frameCount)
                var offset = 0
                repeat(frameCount) {
                    // return@repeat skips only this iteration, so once the data runs out the
                    // result holds fewer than frameCount frames.
                    if (offset + frameSize > opusData.size) return@repeat
                    frames += opusData.copyOfRange(offset, offset + frameSize)
                    offset += frameSize
                }
                NormalizedWakeAudio(frames, null)
            }
            else -> normalize(opusData)
        }
    }
}
