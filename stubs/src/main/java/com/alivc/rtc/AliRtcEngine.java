// Stand-in for AliRTC's AliRtcEngine (com.alivc.rtc, not served). AliRTC is a cloud RTC service
// that cannot be rebuilt here: this engine joins no channel and moves no media. It keeps the
// listeners, observers and publish flags it is given, answers 0 (success) and hands the render view
// on to the platform's SurfaceView, so the code that drives it runs.
package com.alivc.rtc;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

/**
 * The listener, notify and observer objects this engine is handed are only stored and never
 * called, so no join, leave, stats, audio-frame or volume callback ever reaches the app, unlike
 * the live engine.
 */
public class AliRtcEngine {
    private static AliRtcEngine instance;

    private AliRtcEngineNotify notify;
    private AliRtcEngineEventListener eventListener;
    private AliRtcAudioFrameObserver audioFrameObserver;
    private AliRtcVideoObserver videoObserver;
    private AliRtcAudioVolumeObserver volumeObserver;
    private boolean localAudioPublished;
    private boolean localVideoPublished;
    private boolean cameraOn;
    /**
     * Counter behind addExternalAudioStream; it belongs to one engine object, so an instance made
     * after destroy starts again at 1.
     */
    private int nextAudioStreamId = 1;

    /**
     * Context and extras are ignored; every caller gets the same engine until destroy clears it.
     */
    public static synchronized AliRtcEngine getInstance(Context context, String extras) {
        if (instance == null) {
            instance = new AliRtcEngine();
        }
        return instance;
    }

    /**
     * Fixed text, not an SDK version number.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    public int leaveChannel() {
        return 0;
    }

    /**
     * Returns 0 but never fires onJoinChannelResult, through which the real engine reports the
     * join.
     */
    public int joinChannel(String authInfo, String channelId, String userId, String userName) {
        return 0;
    }

    public int publishLocalAudioStream(boolean enable) {
        localAudioPublished = enable;
        return 0;
    }

    public int publishLocalVideoStream(boolean enable) {
        localVideoPublished = enable;
        return 0;
    }

    /**
     * Only echoes the last publishLocalAudioStream argument, false until that is called.
     */
    public boolean isLocalAudioStreamPublished() {
        return localAudioPublished;
    }

    public int setDefaultSubscribeAllRemoteAudioStreams(boolean sub) {
        return 0;
    }

    public int setDefaultSubscribeAllRemoteVideoStreams(boolean sub) {
        return 0;
    }

    public int subscribeRemoteMediaStream(String uid, AliRtcVideoTrack videoTrack, boolean subVideo, boolean subAudio) {
        return 0;
    }

    public int subscribeRemoteAudioStream(String uid, AliRtcAudioTrack audioTrack, boolean sub) {
        return 0;
    }

    public int muteAllRemoteAudioPlaying(boolean mute) {
        return 0;
    }

    public int muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        return 0;
    }

    public int setPlayoutVolume(int volume) {
        return 0;
    }

    public int setChannelProfile(AliRTCSdkChannelProfile profile) {
        return 0;
    }

    public int setAudioProfile(AliRtcAudioProfile profile, AliRtcAudioScenario scenario) {
        return 0;
    }

    public int setAudioOnlyMode(boolean audioOnly) {
        return 0;
    }

    public int setParameter(String parameter) {
        return 0;
    }

    public SurfaceView createRenderSurfaceView(Context context) {
        return new SurfaceView(context);
    }

    public int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        return 0;
    }

    public int setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        return 0;
    }

    public int enableAudioFrameObserver(boolean enable, AliRtcAudioSource source, AliRtcAudioFrameObserverConfig config) {
        return 0;
    }

    /**
     * Hands out 1, 2, 3 and so on, whatever the config, and never returns a failure code.
     */
    public int addExternalAudioStream(AliRtcExternalAudioStreamConfig config) {
        return nextAudioStreamId++;
    }

    public int pushExternalAudioStreamRawData(int streamId, AliRtcAudioFrame frame) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, int reportVad) {
        return 0;
    }

    public void registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer) {
        volumeObserver = observer;
    }

    public void registerAudioFrameObserver(AliRtcAudioFrameObserver observer) {
        audioFrameObserver = observer;
    }

    public void registerVideoSampleObserver(AliRtcVideoObserver observer) {
        videoObserver = observer;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        eventListener = listener;
    }

    public void enableStatsReport(boolean enable) {
    }

    public int stopAudioCapture() {
        return 0;
    }

    public int stopAudioPlayer() {
        return 0;
    }

    public int sendDataChannelMsg(AliRtcDataChannelMsg msg) {
        return 0;
    }

    public int enableLocalVideo(boolean enable) {
        cameraOn = enable;
        return 0;
    }

    public int setExternalVideoSource(boolean enable, boolean useTexture, AliRtcVideoTrack track, AliRtcRenderMode renderMode) {
        return 0;
    }

    public int pushExternalVideoFrame(AliRtcRawDataFrame frame, AliRtcVideoTrack track) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    /**
     * Only echoes the last enableLocalVideo argument; no camera is opened.
     */
    public boolean isCameraOn() {
        return cameraOn;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int setCameraCapturerConfiguration(AliEngineCameraCapturerConfiguration config) {
        return 0;
    }

    public int setVideoEncoderConfiguration(AliRtcVideoEncoderConfiguration config) {
        return 0;
    }

    /**
     * Only clears the shared instance if it is this object; the stored listeners stay on it and
     * nothing else is released.
     */
    public void destroy() {
        synchronized (AliRtcEngine.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public enum AliRTCSdkChannelProfile { AliRTCSdkCommunication, AliRTCSdkInteractiveLive }

    public enum AliRtcAudioProfile { AliRtcEngineLowQualityMode, AliRtcEngineBasicQualityMode, AliRtcEngineHighQualityMode }

    public enum AliRtcAudioScenario { AliRtcSceneDefaultMode, AliRtcSceneMusicMode }

    public enum AliRtcAudioSource { AliRtcAudioSourceCaptured, AliRtcAudioSourcePlayback }

    public enum AliRtcAudioTrack { AliRtcAudioTrackNo, AliRtcAudioTrackMic, AliRtcAudioTrackBoth }

    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth }

    public enum AliRtcUserOfflineReason { AliRtcUserOfflineQuit, AliRtcUserOfflineDropped }

    public enum AliRtcConnectionStatus { AliRtcConnectionStatusInit, AliRtcConnectionStatusConnected, AliRtcConnectionStatusFailed }

    public enum AliRtcMuteLocalAudioMode { AliRtcMuteAllAudioMode }

    public enum AliRtcRenderMode { AliRtcRenderModeAuto }

    public enum AliRtcVideoEncoderOrientationMode { AliRtcVideoEncoderOrientationModeAdaptive, AliRtcVideoEncoderOrientationModeFixedLandscape }

    public enum AliRtcCameraDirection { CAMERA_REAR, CAMERA_FRONT }

    public enum AliRtcVideoFormat { AliRtcVideoFormatI420, AliRtcVideoFormatRGB24, AliRtcVideoFormatRGBA, AliRtcVideoFormatBGRA }

    public enum AliRtcVideoSourceType { AliRtcVideosourceCameraType, AliRtcVideosourceScreenShareType }

    public enum AliRtcPublishState { AliRtcStatsNoPublish, AliRtcStatsPublishing, AliRtcStatsPublished }

    public enum AliRtcEngineLocalDeviceType { AliRtcEngineLocalDeviceTypeMic, AliRtcEngineLocalDeviceTypeCamera }

    public enum AliRtcConnectionStatusChangeReason {
        AliRtcConnectionChangedDummyReason(0);

        private final int value;

        AliRtcConnectionStatusChangeReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcEngineLocalDeviceExceptionType {
        AliRtcEngineLocalDeviceExceptionTypeUnknown(0);

        private final int value;

        AliRtcEngineLocalDeviceExceptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AliRtcNetworkQuality {
        AliRtcNetworkExcellent(0), AliRtcNetworkGood(1), AliRtcNetworkPoor(2), AliRtcNetworkBad(3),
        AliRtcNetworkVeryBad(4), AliRtcNetworkDisconnected(5), AliRtcNetworkUnknow(6);

        private final int value;

        AliRtcNetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class AliRtcStats {
        @Override
        public String toString() {
            return "AliRtcStats{}";
        }
    }

    public static class AliRtcAudioFrameObserverConfig {
    }

    public static class AliRtcExternalAudioStreamConfig {
    }

    public static class AliRtcAudioVolume {
        public String mUserId;
        public int mVolume;
    }

    public static class AliRtcAudioVolumeObserver {
        public void onAudioVolume(List<AliRtcAudioVolume> volumes, int totalVolume) {
        }
    }

    public static class AliRtcDataChannelMsg {
        public byte[] data;
    }

    public static class AliRtcVideoCanvas {
        public View view;
    }

    public static class AliRtcAudioFrame {
        public long dataPtr;
        public byte[] data;
        public int numSamples;
        public int bytesPerSample;
        public int numChannels;
        public int samplesPerSec;
        public int sampleRate;
    }

    public interface AliRtcAudioFrameObserver {
        boolean onCapturedAudioFrame(AliRtcAudioFrame frame);

        boolean onProcessCapturedAudioFrame(AliRtcAudioFrame frame);

        boolean onPublishAudioFrame(AliRtcAudioFrame frame);

        boolean onPlaybackAudioFrame(AliRtcAudioFrame frame);

        boolean onRemoteUserAudioFrame(String uid, AliRtcAudioFrame frame);

        boolean onMixedAllAudioFrame(AliRtcAudioFrame frame);
    }

    public static class AliRtcVideoSample {
        public byte[] data;
        public long dataFrameY;
        public long dataFrameU;
        public long dataFrameV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int width;
        public int height;
        public AliRtcVideoFormat format;
        public float[] matrix;
        public int rotate;
        public long extraData;
        public long glContex;
    }

    public static class AliRtcVideoObserver {
        public boolean onLocalVideoSample(AliRtcVideoSourceType sourceType, AliRtcVideoSample sample) {
            return false;
        }

        public boolean onPreEncodeVideoSample(AliRtcVideoSourceType sourceType, AliRtcVideoSample sample) {
            return false;
        }

        public boolean onRemoteVideoSample(String uid, AliRtcVideoSourceType sourceType, AliRtcVideoSample sample) {
            return false;
        }
    }

    public static class AliRtcVideoDimensions {
        public int width;
        public int height;

        public AliRtcVideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class AliRtcVideoEncoderConfiguration {
        public AliRtcVideoDimensions dimensions;
        public int frameRate;
        public AliRtcVideoEncoderOrientationMode orientationMode;
    }

    public static class AliEngineCameraCapturerConfiguration {
        public AliRtcCameraDirection cameraDirection;
    }

    public static class AliRtcRawDataFrame {
        public byte[] frame;
        public AliRtcVideoFormat format;
        public int frameWidth;
        public int frameHeight;
        public int[] lineSize;
        public int rotation;
        public int videoFrameLength;

        public AliRtcRawDataFrame(byte[] frame, AliRtcVideoFormat format, int frameWidth, int frameHeight, int[] lineSize, int rotation, int videoFrameLength) {
            this.frame = frame;
            this.format = format;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.lineSize = lineSize;
            this.rotation = rotation;
            this.videoFrameLength = videoFrameLength;
        }
    }
}
