// Stand-in for Bluetrum's AudioTool (vendor JNI Opus codec, not served): the static codec calls
// LXOpusAudioManager makes, handing on to Concentus (pure-Java Opus). Handles are keys into a table.
package com.bluetrum.abaudiotool;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AudioTool {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private static final Map<Long, OpusEncoder> encoders = new ConcurrentHashMap<>();

    /** Returns a decoder handle, 0 on failure. */
    public static long createDecoder(int sampleRate, int channels) {
        try {
            long handle = nextHandle.getAndIncrement();
            decoders.put(handle, new OpusDecoder(sampleRate, channels));
            return handle;
        } catch (OpusException e) {
            return 0;
        }
    }

    /** Decodes one packet into pcm; returns samples per channel, or a negative error. */
    public static int decode(long handle, byte[] data, int length, short[] pcm, int frameSize, boolean fec) {
        OpusDecoder decoder = decoders.get(handle);
        if (decoder == null) return -1;
        try {
            return decoder.decode(data, 0, length, pcm, 0, frameSize, fec);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public static void destroyDecoder(long handle) {
        decoders.remove(handle);
    }

    /**
     * Returns an encoder handle, 0 on failure. The bitrate is in bit/s, as the callers pass it (16000), and
     * constant, so each 20 ms frame has the same size the earbuds split the stream by; application is
     * Opus's 2048/2049/2051.
     */
    public static long createEncoder(int sampleRate, int channels, int bitrate, int application) {
        try {
            OpusApplication app = application == 2048 ? OpusApplication.OPUS_APPLICATION_VOIP
                : application == 2049 ? OpusApplication.OPUS_APPLICATION_AUDIO
                : OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY;
            OpusEncoder encoder = new OpusEncoder(sampleRate, channels, app);
            encoder.setBitrate(bitrate);
            encoder.setUseVBR(false);
            long handle = nextHandle.getAndIncrement();
            encoders.put(handle, encoder);
            return handle;
        } catch (OpusException e) {
            return 0;
        }
    }

    /** Encodes one frame of frameSize samples per channel into out; returns its length, or a negative error. */
    public static int encode(long handle, short[] pcm, int frameSize, byte[] out) {
        OpusEncoder encoder = encoders.get(handle);
        if (encoder == null) return -1;
        try {
            return encoder.encode(pcm, 0, frameSize, out, 0, out.length);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public static void destroyEncoder(long handle) {
        encoders.remove(handle);
    }
}
