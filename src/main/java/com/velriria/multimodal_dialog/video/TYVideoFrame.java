/*
 * Holds one raw video frame: its pixel format, byte buffer, width, height, payload length and
 * timestamp, all set by the constructor and read back through getters.
 */
package com.velriria.multimodal_dialog.video;

public class TYVideoFrame {

    public enum TYFrameFormat{
        YUV420P,
        RGB24,
        RGBA8888,
        BGRA8888
    }

    TYFrameFormat format;
    byte[] data;
    int width;
    int height;
    /**
     * Byte count of the frame payload, kept separately from data.length.
     */
    int frameLength;

    long timestamp;


    public TYVideoFrame(TYFrameFormat format, byte[] data, int width, int height, int frameLength,long timestamp) {
        this.format = format;
        this.data = data;
        this.width = width;
        this.height = height;
        this.frameLength = frameLength;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public TYFrameFormat getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
