/*
 * Wraps a single RTC engine instance for a voice-and-video dialog session: it configures audio,
 * video, data-channel and network options, joins or leaves a channel, and forwards engine events
 * to three caller-supplied callbacks. The expected order is to construct, then registerCallback,
 * then configParams and setChannelInfo, then joinRTCChannel; setChannelInfo and most engine events
 * call the registered callbacks without null checks, so registration has to come first. During a
 * session, remote tracks are subscribed and bound to one shared SurfaceView, and captured or
 * playback audio and remote video frames are copied into callback frame types. Outgoing audio goes
 * either through the engine's own devices or, when internal audio is off, through
 * pushExternalAudioFrame into an external stream whose id configParams stores.
 */
package com.velriria.multimodal_dialog.alirtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;

import com.alivc.rtc.AliRtcAuthInfo;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import com.aliyun.aio.aio_env.AlivcEnv;
import com.velriria.multimodal_dialog.Constant;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCEventCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCExternalCallback;
import com.velriria.multimodal_dialog.alirtc.callback.IRTCTrackCallback;
import com.velriria.multimodal_dialog.data.request.TYRtcConfig;
import com.velriria.multimodal_dialog.util.ConvLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TYRtcEngine {
    private static final String TAG = "TYRtcEngine";

    /**
     * Process-wide flag read only by composeExtra, which runs inside the constructor, so it must
     * be set before a TYRtcEngine is created to take effect; it is independent of
     * TYRtcConfig.isUseRtcInternalAudio, which configParams reads instead.
     */
    private static boolean useInternalAudio = true;

    public static boolean isUseInternalAudio() {
        return useInternalAudio;
    }

    public static void setUseInternalAudio(boolean useInternalAudio) {
        TYRtcEngine.useInternalAudio = useInternalAudio;
    }

    /**
     * Builds the extra JSON handed to AliRtcEngine.getInstance; internal audio maps both external
     * player and external recorder options to "FALSE", and external audio maps both to "TRUE". All
     * values are strings, not JSON booleans.
     */
    private String composeExtra() {
        JSONObject obj = new JSONObject();
        try {
            if (useInternalAudio) {
                obj.put("user_specified_use_external_audio_player", "FALSE");
                obj.put("user_specified_use_external_audio_record", "FALSE");
            } else {
                obj.put("user_specified_use_external_audio_player", "TRUE");
                obj.put("user_specified_use_external_audio_record", "TRUE");
            }

            // 使用RTC的内置手机DNS
            obj.put("user_specified_force_local_dns", "TRUE");
            // 关闭横竖屏监听
            obj.put("close_orientation_listener", "TRUE");
            // 设置硬编硬解
            obj.put("user_specified_codec_type", "CODEC_TYPE_HARDWARE_ENCODER_HARDWARE_DECODER");
        } catch (Exception e) {
            // A failed put only logs here, so the returned JSON may be partial rather than absent.
            e.printStackTrace();
        }
        return obj.toString();
    }

    private AliRtcEngine _engine;
    /**
     * Stays -1 unless configParams takes the external-audio branch; pushExternalAudioFrame refuses
     * any value not above zero.
     */
    private int audioStreamId = -1;
    /**
     * Agent user id from setChannelInfo; used both to filter subscriptions when only avatar media
     * is wanted and to pre-subscribe audio before joining.
     */
    private String _remote_uid;
    private AliRtcAuthInfo _channelInfo;
    public SurfaceView _remoteView;
    private TYRtcConfig rtcConfig;
    private IRTCTrackCallback _trackCallback;
    private IRTCEventCallback _event_callback;
    private IRTCExternalCallback _external_callback;
    /**
     * Server list from setChannelInfo; joinRTCChannel sends only its first entry.
     */
    private String[] gslb;

    /**
     * Written from the engine's network-quality event and read by getNetworkQuality; starts as
     * unknown until the first event arrives.
     */
    private int networkQuality = Constant.NetworkQuality.NETWORK_UNKNOWN;
    public int getNetworkQuality() {
        return networkQuality;
    }

    public TYRtcEngine(Context context) {
        _engine = AliRtcEngine.getInstance(context.getApplicationContext(), composeExtra());
        ConvLog.w("RTC SDK Version:" + AliRtcEngine.getSdkVersion());
        // Leaving first means a fresh engine does not inherit a channel left joined by an earlier
        // session.
        _engine.leaveChannel();//提前挂断，防止前一次连接未销毁干净。
        _engine.publishLocalAudioStream(true);
        _engine.publishLocalVideoStream(false);

        // Automatic subscription is turned off so that onRemoteTrackAvailableNotify decides per
        // user, and joinRTCChannel pre-subscribes the agent's audio explicitly.
        _engine.setDefaultSubscribeAllRemoteAudioStreams(false);
        _engine.setDefaultSubscribeAllRemoteVideoStreams(false);
        _engine.muteAllRemoteAudioPlaying(false);

        _engine.setChannelProfile(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkCommunication);
        _engine.setAudioProfile(AliRtcEngine.AliRtcAudioProfile.AliRtcEngineHighQualityMode, AliRtcEngine.AliRtcAudioScenario.AliRtcSceneMusicMode);
        _engine.setAudioOnlyMode(false);
        // Enables both sending and receiving on the data channel, which sendDataChannelMessage and
        // onDataChannelMessage rely on.
        _engine.setParameter("{\"data\":{\"enablePubDataChannel\":true,\"enableSubDataChannel\":true}}");

        // One view is created per engine and reused for whichever remote camera track becomes
        // available; placing it on top keeps video above the host window's content.
        _remoteView = _engine.createRenderSurfaceView(context);
        _remoteView.setZOrderOnTop(true);
        _remoteView.setZOrderMediaOverlay(true);
    }

    /**
     * Must run before joining; it stores rtcConfig, which onRemoteTrackAvailableNotify later reads
     * without a null check. The internal branch only optionally observes captured audio, while the
     * external branch disables device capture and playback, tunes network and QoS options, and
     * creates the external stream that pushExternalAudioFrame feeds.
     */
    public void configParams(TYRtcConfig config) {
        this.rtcConfig = config;
        ConvLog.d(TAG, "rtcConfig:" + rtcConfig);
        if (rtcConfig.isUseRtcInternalAudio()) {
            // Captured-frame observation is only enabled when a config is given; otherwise
            // onCapturedAudioFrame is not expected to fire for this source.
            if (rtcConfig.getAudioCaptureObserveConfig() != null) {
                _engine.enableAudioFrameObserver(true,
                        AliRtcEngine.AliRtcAudioSource.AliRtcAudioSourceCaptured,
                        rtcConfig.getAudioCaptureObserveConfig());
            }
        } else {
            //关闭内部采集
            _engine.setParameter("{\"audio\":{\"enable_system_audio_device_record\":\"FALSE\"}}");
            // 关闭内部播放
            _engine.setParameter("{\"audio\":{\"enable_system_audio_device_play\":\"FALSE\"}}");

            // The low-latency and QoS settings apply only when audio is supplied externally.
            _engine.setParameter("{\"net\":{\"enable_ai_low_latency_channel_mode\":true}}");

            _engine.setParameter("{\"qos\":{\"qosBypassBitrateControl\":1,\"qosPushBySub\":0}}");
            // 使用外部音频采集
            audioStreamId = _engine.addExternalAudioStream(rtcConfig.getExternalAudioStreamConfig());

            // A value of zero or below here means later pushExternalAudioFrame calls return -1
            // without pushing.
            ConvLog.d("TYRtcEngine", "audioStreamId:" + audioStreamId);
        }
        // Audio dumping follows the global log setting, not rtcConfig, and applies in both audio
        // modes.
        if (ConvLog.isSaveAudio()) {
            _engine.setParameter("{\"audio\":{\"user_specified_audio_dump_on_call\":\"TRUE\"}}");
        }
        // Playback observation is set up for either audio mode, feeding onPlaybackAudioFrame.
        if (rtcConfig.getAudioPlaybackObserveConfig() != null) {
            _engine.enableAudioFrameObserver(true,
                    AliRtcEngine.AliRtcAudioSource.AliRtcAudioSourcePlayback,
                    rtcConfig.getAudioPlaybackObserveConfig());
        }
        if (rtcConfig.isEnableVolumeDetection()) {
            _engine.enableAudioVolumeIndication(100, 3, 1);
            _engine.registerAudioVolumeObserver(new AliRtcEngine.AliRtcAudioVolumeObserver() {
                @Override
                public void onAudioVolume(List<AliRtcEngine.AliRtcAudioVolume> list, int i) {
                    super.onAudioVolume(list, i);
                    // Forwards only the integer argument, not the per-user list;
                    // _external_callback is read when the event fires, so registerCallback must
                    // have run by then.
                    _external_callback.RTCPlaybackAudioVolumeCallback(i);
                }
            });
        }
    }

    /**
     * Stores join credentials and the agent's user id for joinRTCChannel; it logs through
     * _trackCallback, so calling it before registerCallback throws a NullPointerException.
     */
    public void setChannelInfo(String appid, String channelid, String userid, String nonce, long timestamp,
                               String token, String[] gslb, String agent_userid) {
        _remote_uid = agent_userid;
        this.gslb = gslb;
        _channelInfo = new AliRtcAuthInfo();
        _channelInfo.setAppId(appid);
        _channelInfo.setChannelId(channelid);
        _channelInfo.setUserId(userid);
        _channelInfo.setTimestamp(timestamp);
        _channelInfo.setNonce(nonce);
        _channelInfo.setToken(token);
        _trackCallback.onConvEventTrackCallback(3, "[RTC] setChannelinfo: " + _channelInfo.toString());
    }

    public void registerCallback(IRTCTrackCallback track_callback, IRTCEventCallback event_callback, IRTCExternalCallback external_callback) {
        // A null argument makes the whole call a silent no-op: no callbacks are stored and no
        // engine listeners or observers are registered.
        if (track_callback == null || event_callback == null || external_callback == null) {
            return;
        }
        _trackCallback = track_callback;
        _event_callback = event_callback;
        _external_callback = external_callback;

        // Remote-view binding is posted to the main looper so the SurfaceView is configured on the
        // main thread, whichever thread delivered the engine event.
        Handler localHandler = new Handler(Looper.getMainLooper());
        _engine.setRtcEngineNotify(new AliRtcEngineNotify() {
            @Override
            public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack, int i) {
                super.onFirstVideoFrameReceived(uid, aliRtcVideoTrack, i);
                _trackCallback.onConvEventTrackCallback(3, "[RTC] onFirstVideoFrameReceived timecost=" + i);
                _external_callback.RTCFirstFrameCallback(i);
            }

            @Override
            public void onAliRtcStats(AliRtcEngine.AliRtcStats stats) {
                super.onAliRtcStats(stats);
                ConvLog.i(TAG, "[RTC] onAliRtcStats: " + stats.toString());
                if (_event_callback != null) {
                    _event_callback.RTCErrorCallback("AliRtcStats", 0, stats.toString());
                }
            }

            @Override
            public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {
                super.onRemoteTrackAvailableNotify(uid, aliRtcAudioTrack, aliRtcVideoTrack);
                boolean needSubscribe = false;

                // With avatar-only subscription, a track from uid "guest" while _remote_uid is
                // "agent" leaves needSubscribe false and nothing is subscribed; with the option
                // off every user is subscribed to both camera and screen video.
                if (rtcConfig.isSubscribeAvatarMediaOnly()) {
                    //如果配置了仅订阅形象模型，则需要过滤所有外部用户的uid
                    if (uid.equals(_remote_uid)) {
                        needSubscribe = true;
                    }
                } else {
                    needSubscribe = true;
                }
                _trackCallback.onConvEventTrackCallback(3, "[RTC] onRemoteUserOnLineNotify uid=" + uid + ",aliRtcAudioTrack=" + aliRtcAudioTrack + ",aliRtcVideoTrack=" + aliRtcVideoTrack
                        + ";needSubscribe:" + needSubscribe);
                if (needSubscribe) {
                    _engine.subscribeRemoteMediaStream(uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth, true, true);
                }
                // View binding runs regardless of needSubscribe: a camera or combined video track
                // attaches the shared _remoteView, and any other track, including audio-only,
                // clears the view for that uid.
                localHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera
                                || aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
                            AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
                            canvas.view = _remoteView;
                            _engine.setRemoteViewConfig(canvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                        } else {
                            _engine.setRemoteViewConfig(null, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                        }
                    }
                });
            }

            @Override
            public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason aliRtcUserOfflineReason) {
                super.onRemoteUserOffLineNotify(uid, aliRtcUserOfflineReason);
                _trackCallback.onConvEventTrackCallback(3, "[RTC] onRemoteUserOffLineNotify uid=" + uid + ",reason=" + aliRtcUserOfflineReason.toString());


            }

            @Override
            public void onMediaExtensionMsgReceived(String uid, int streamType, byte[] msg) {
                super.onMediaExtensionMsgReceived(uid, streamType, msg);
                // The payload is Base64 text whose decoded bytes hold two little-endian 64-bit
                // values, read in order as timestamp then duration; fewer than 16 decoded bytes
                // make getLong throw BufferUnderflowException.
                ByteBuffer wrapped = ByteBuffer.wrap(Base64.decode(msg, Base64.DEFAULT));
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                long timestamp = wrapped.getLong();
                long duration = wrapped.getLong();

                _trackCallback.onConvEventTrackCallback(3, "[RTC] onMediaExtensionMsgReceived: " + timestamp + ", " + duration);
                _event_callback.RTCSEICallback(timestamp, duration);
            }

            @Override
            public void onDataChannelMessage(String uid, AliRtcEngine.AliRtcDataChannelMsg msg) {
                super.onDataChannelMessage(uid, msg);
                // Decoded as UTF-8, matching the bytes sendDataChannelMessage produces on Android,
                // where the default charset is UTF-8.
                String body = new String(msg.data, StandardCharsets.UTF_8);
                _trackCallback.onConvEventTrackCallback(3, "RTC onDataChannelMessage:" + body + ";uid:" + uid);

                _event_callback.RTCDataChannelCallback(body);
            }
        });

        _engine.registerAudioFrameObserver(new AliRtcEngine.AliRtcAudioFrameObserver() {
            int audioCaptureCount = 0;
            int audioRefCount = 0;

            @Override
            public boolean onCapturedAudioFrame(AliRtcEngine.AliRtcAudioFrame byteBuffer) {
                IRTCExternalCallback.RTCAudioFrame frame = new IRTCExternalCallback.RTCAudioFrame();
                frame.dataPtr = byteBuffer.dataPtr;
                frame.data = byteBuffer.data;
                frame.numSamples = byteBuffer.numSamples;
                frame.bytesPerSample = byteBuffer.bytesPerSample;
                frame.numChannels = byteBuffer.numChannels;
                frame.samplesPerSec = byteBuffer.samplesPerSec;
                frame.sampleRate = byteBuffer.sampleRate;
                _external_callback.RTCCapturedAudioFrameCallback(frame);
                return false;
            }

            @Override
            public boolean onProcessCapturedAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                return false;
            }

            @Override
            public boolean onPublishAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                return false;
            }

            @Override
            public boolean onPlaybackAudioFrame(AliRtcEngine.AliRtcAudioFrame byteBuffer) {
                IRTCExternalCallback.RTCAudioFrame frame = new IRTCExternalCallback.RTCAudioFrame();
                frame.dataPtr = byteBuffer.dataPtr;
                frame.data = byteBuffer.data;
                frame.numSamples = byteBuffer.numSamples;
                frame.bytesPerSample = byteBuffer.bytesPerSample;
                frame.numChannels = byteBuffer.numChannels;
                frame.samplesPerSec = byteBuffer.samplesPerSec;
                frame.sampleRate = byteBuffer.sampleRate;

                _external_callback.RTCPlaybackAudioFrameCallback(frame);
                return false;
            }

            @Override
            public boolean onRemoteUserAudioFrame(String s, AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                return false;
            }

            @Override
            public boolean onMixedAllAudioFrame(AliRtcEngine.AliRtcAudioFrame aliRtcAudioFrame) {
                return false;
            }
        });

        // Local and pre-encode samples are only logged, while remote samples are copied like the
        // audio frames and then defer to the default return value.
        _engine.registerVideoSampleObserver(new AliRtcEngine.AliRtcVideoObserver() {
            @Override
            public boolean onLocalVideoSample(AliRtcEngine.AliRtcVideoSourceType aliRtcVideoSourceType, AliRtcEngine.AliRtcVideoSample aliRtcVideoSample) {
                ConvLog.v(TAG, "onLocalVideoSample sourceType=" + aliRtcVideoSourceType + ",width=" + aliRtcVideoSample.width + ",height=" + aliRtcVideoSample.height);
                return super.onLocalVideoSample(aliRtcVideoSourceType, aliRtcVideoSample);
            }

            @Override
            public boolean onPreEncodeVideoSample(AliRtcEngine.AliRtcVideoSourceType aliRtcVideoSourceType, AliRtcEngine.AliRtcVideoSample aliRtcVideoSample) {
                ConvLog.v(TAG, "onPreEncodeVideoSample sourceType=" + aliRtcVideoSourceType + ",width=" + aliRtcVideoSample.width + ",height=" + aliRtcVideoSample.height);
                return super.onPreEncodeVideoSample(aliRtcVideoSourceType, aliRtcVideoSample);
            }

            @Override
            public boolean onRemoteVideoSample(String uid, AliRtcEngine.AliRtcVideoSourceType aliRtcVideoSourceType, AliRtcEngine.AliRtcVideoSample sample) {
                IRTCExternalCallback.RTCVideoFrame frame = new IRTCExternalCallback.RTCVideoFrame();
                frame.data = sample.data;
                frame.dataFrameY = sample.dataFrameY;
                frame.dataFrameU = sample.dataFrameU;
                frame.dataFrameV = sample.dataFrameV;
                frame.strideY = sample.strideY;
                frame.strideU = sample.strideU;
                frame.strideV = sample.strideV;
                frame.width = sample.width;
                frame.height = sample.height;
                frame.format = sample.format;
                frame.matrix = sample.matrix;
                frame.rotate = sample.rotate;
                frame.extraData = sample.extraData;
                frame.glContex = sample.glContex;
                _external_callback.RTCVideoFrameCallback(frame);
                return super.onRemoteVideoSample(uid, aliRtcVideoSourceType, sample);
            }
        });
        _engine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
            @Override
            public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
                super.onJoinChannelResult(result, channel, userId, elapsed);
                _trackCallback.onConvEventTrackCallback(3, "[RTC] onJoinChannelResult=" + result + ",channel=" + channel + ",userId=" + userId + ",elapsed=" + elapsed +
                        ";isLocalAudioPublished:" + _engine.isLocalAudioStreamPublished());

                // A non-zero result is reported twice, as an error and as the join result; zero
                // only reaches RTCJoinChannelResult.
                if (result != 0) {
                    _event_callback.RTCErrorCallback("onJoinChannelResult", result, null);
                }
                _external_callback.RTCJoinChannelResult(result);
            }

            @Override
            public void onLeaveChannelResult(int result, AliRtcEngine.AliRtcStats stats) {
                super.onLeaveChannelResult(result, stats);
                ConvLog.i(TAG, "onLeaveChannelResult: " + result + ", " + stats);
            }

            @Override
            public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status, AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
                super.onConnectionStatusChange(status, reason);
                // Only the failed state is surfaced; other connection transitions are ignored
                // here.
                if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) {
                    _event_callback.RTCErrorCallback("AliRtcConnectionStatusFailed", reason.getValue(), null);
                }
            }

            @Override
            public void onOccurError(int error, String message) {
                super.onOccurError(error, message);
                // The engine code and message are folded into the key text, for example
                // "1234|msg", while the reported code is a fixed channel-error constant.
                _event_callback.RTCErrorCallback(error + "|" + message, Constant.TYErrorKey.RTC.ERROR_CODE_CHANNEL_ERROR, null);
            }

            @Override
            public void onNetworkQualityChanged(String userId, AliRtcEngine.AliRtcNetworkQuality upQuality, AliRtcEngine.AliRtcNetworkQuality downQuality) {
                super.onNetworkQualityChanged(userId, upQuality, downQuality);
                // 取上下行中较差的网络质量
                int upInt = Math.max(upQuality.getValue(), downQuality.getValue());
                // Example: an up value equal to Good and a down value equal to Bad give the larger
                // of the two values, which is then mapped to NETWORK_BAD. A value matching none of
                // the branches leaves networkQuality as it was.
                if (upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkUnknow.getValue()) {
                    networkQuality = Constant.NetworkQuality.NETWORK_UNKNOWN;
                } else if (upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkDisconnected.getValue()) {
                    networkQuality = Constant.NetworkQuality.NETWORK_DISCONNECT;
                    _event_callback.RTCErrorCallback("Network is unreachable", Constant.TYErrorKey.RTC.ERROR_CODE_NETWORK_DISCONNECT, null);
                } else if (upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkExcellent.getValue()
                        || upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkGood.getValue()) {
                    networkQuality = Constant.NetworkQuality.NETWORK_GOOD;
                } else if (upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkBad.getValue()
                        || upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkVeryBad.getValue()) {
                    networkQuality = Constant.NetworkQuality.NETWORK_BAD;
                } else if (upInt == AliRtcEngine.AliRtcNetworkQuality.AliRtcNetworkPoor.getValue()) {
                    networkQuality = Constant.NetworkQuality.NETWORK_POOR;
                }
                ConvLog.d(TAG, "onNetworkQualityChanged: " + networkQuality);

                // The current quality is pushed through the error callback after every change,
                // including good networks, so consumers must treat the "networkQuality" key as a
                // status report.
                _event_callback.RTCErrorCallback("networkQuality", networkQuality, null);
            }

            @Override
            public void OnLocalDeviceException(AliRtcEngine.AliRtcEngineLocalDeviceType deviceType, AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exceptionType, String msg) {
                super.OnLocalDeviceException(deviceType, exceptionType, msg);
                // Only the exception type's value is forwarded; deviceType and msg are dropped.
                _event_callback.RTCErrorCallback("LocalDeviceException", exceptionType.getValue(), null);
            }

            @Override
            public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapseSinceLastState, String channel) {
                super.onVideoPublishStateChanged(oldState, newState, elapseSinceLastState, channel);
                ConvLog.d(TAG, "onVideoPublishStateChanged: " + oldState + ", " + newState + ", " + elapseSinceLastState);
                // Both finishing a publish and stopping one report success, so
                // RTCSwitchChatTypeResult(true) fires on a switch in either direction; other
                // transitions report nothing.
                if (oldState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsPublishing) &&
                        newState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished)) {
                    _external_callback.RTCSwitchChatTypeResult(true);
                }
                if (oldState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished) &&
                        newState.equals(AliRtcEngine.AliRtcPublishState.AliRtcStatsNoPublish)) {
                    _external_callback.RTCSwitchChatTypeResult(true);
                }
            }
        });
    }

    public SurfaceView getView() {
        if (_remoteView != null) {
            return _remoteView;
        }
        return null;
    }

    /**
     * Keeps the engine's stats report and the global "aio_stat_switch" option in step.
     */
    public void enableStatsReport(boolean enable) {
        _engine.enableStatsReport(enable);
        if (!enable) {
            AlivcEnv.getInstance().setOption("aio_stat_switch", "false");
        } else {
            AlivcEnv.getInstance().setOption("aio_stat_switch", "true");
        }
    }

    /**
     * Returns false without contacting the engine when setChannelInfo has not run. Otherwise the
     * credentials are packed into JSON, Base64-encoded without line breaks and passed as the
     * token; true means only that joinChannel returned 0, with the outcome arriving later in
     * onJoinChannelResult.
     */
    public Boolean joinRTCChannel() {
        if (_channelInfo != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appid", _channelInfo.appId);
                jsonObject.put("channelid", _channelInfo.channelId);
                jsonObject.put("userid", _channelInfo.userId);
                jsonObject.put("token", _channelInfo.token);
                jsonObject.put("timestamp", _channelInfo.timestamp);
                jsonObject.put("nonce", _channelInfo.nonce);

                if(gslb!=null&&gslb.length>0) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(gslb[0]);
                    jsonObject.put("gslb", jsonArray);
                }
            } catch (JSONException e) {
                // A JSON failure while packing credentials escapes as an unchecked exception
                // instead of a false return.
                throw new RuntimeException(e);
            }
            String authInfoStr = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
            // The agent's audio is subscribed before joining because automatic audio subscription
            // was turned off in the constructor.
            _engine.subscribeRemoteAudioStream(_remote_uid, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackBoth, true);
            // The local user id is passed both as user id and as display name.
            int ret = _engine.joinChannel(authInfoStr, _channelInfo.channelId, _channelInfo.userId, _channelInfo.userId);
            _trackCallback.onConvEventTrackCallback(3, "[RTC] joinChannelResult:" + ret);

            return ret == 0;
        }
        return false;
    }

    /**
     * Leaves first and then stops capture and playback; the engine's leave result is returned,
     * ignoring the stop calls.
     */
    public int leaveChannel() {
        int result = _engine.leaveChannel();
        _engine.stopAudioCapture();
        _engine.stopAudioPlayer();

        _trackCallback.onConvEventTrackCallback(3, "leaveChannel result:" + result);
        return result;
    }


    public int sendDataChannelMessage(String text) {
        AliRtcEngine.AliRtcDataChannelMsg msg = new AliRtcEngine.AliRtcDataChannelMsg();
        // Encoded with the platform default charset, which is UTF-8 on Android.
        msg.data = text.getBytes();
        int result = _engine.sendDataChannelMsg(msg);

        _trackCallback.onConvEventTrackCallback(3, "[RTC] sendDataChannelMessage:result:" + result + ";Message:" + text);

        return result;
    }

    /**
     * Only usable after configParams created an external stream. Data is assumed to be 16-bit
     * interleaved PCM, so numSamples counts samples per channel: 640 bytes in mono give 640 / 1 /
     * 2 = 320 samples, 20 ms at 16000 Hz, while the same bytes in stereo give 160.
     */
    public int pushExternalAudioFrame(byte[] data, int samplesPerSec, int channels) {
        if (audioStreamId <= 0) {
            _trackCallback.onConvEventTrackCallback(6, "[RTC] pushExternalAudioFrame failed without streamId");
            return -1;
        }
        AliRtcEngine.AliRtcAudioFrame audioFrame = new AliRtcEngine.AliRtcAudioFrame();
        audioFrame.data = data;
        audioFrame.bytesPerSample = 2;
        audioFrame.numChannels = channels;
        audioFrame.numSamples = data.length / channels / audioFrame.bytesPerSample;
        audioFrame.samplesPerSec = samplesPerSec;
        int result = _engine.pushExternalAudioStreamRawData(audioStreamId, audioFrame);
        return result;
    }

    public void setAudioMute(boolean enable) {
        // True mutes playback of every remote user, not only the agent.
        _engine.muteAllRemoteAudioPlaying(enable);
    }

    public int setPlayoutVolume(int volume) {
        return _engine.setPlayoutVolume(volume);
    }

    public int muteLocalMic(boolean muted) {
        // Uses the mode that mutes all local audio.
        return _engine.muteLocalMic(muted, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteAllAudioMode);
    }

    public void destroy() {
        _engine.destroy();
    }
}
