/*
 * Declares the callbacks the RTC layer raises toward its user, plus two frame holders passed to
 * the frame callbacks. The holders are public-field classes with no constructors or logic, so
 * every field keeps its Java default (0, null or false) until whoever builds the frame sets it.
 */
package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * RTC 对外回调：音量、首帧、音视频帧、入会结果、切换通话类型结果。
 */
public interface IRTCExternalCallback {
    void RTCPlaybackAudioVolumeCallback(int volume);

    void RTCFirstFrameCallback(int timeCost);

    void RTCCapturedAudioFrameCallback(RTCAudioFrame frame);

    void RTCPlaybackAudioFrameCallback(RTCAudioFrame frame);

    void RTCVideoFrameCallback(RTCVideoFrame frame);

    void RTCJoinChannelResult(int result);

    void RTCSwitchChatTypeResult(boolean success);

    class RTCAudioFrame {
        public long dataPtr;
        public byte[] data;
        public int numSamples;
        public int bytesPerSample;
        public int numChannels;
        public int samplesPerSec;
        public int sampleRate;
    }

    /**
     * Pixels can come as one byte array or as separate long values per Y, U and V plane, each with
     * its own stride, and format is the AliRtcEngine video format enum.
     */
    class RTCVideoFrame {
        public byte[] data;
        public long dataFrameY;
        public long dataFrameU;
        public long dataFrameV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int width;
        public int height;
        public com.alivc.rtc.AliRtcEngine.AliRtcVideoFormat format;
        public float[] matrix;
        public int rotate;
        public long extraData;
        public long glContex;
    }
}
