// Stand-in for AliRTC's AliRtcEngineEventListener (com.alivc.rtc, not served): the local-side
// callbacks, empty by default.
package com.alivc.rtc;

/**
 * Every callback has an empty body, and the AliRtcEngine in these stubs never calls any of them.
 */
public class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }

    public void onLeaveChannelResult(int result, AliRtcEngine.AliRtcStats stats) {
    }

    public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status, AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
    }

    public void onOccurError(int error, String message) {
    }

    public void onNetworkQualityChanged(String userId, AliRtcEngine.AliRtcNetworkQuality upQuality, AliRtcEngine.AliRtcNetworkQuality downQuality) {
    }

    public void OnLocalDeviceException(AliRtcEngine.AliRtcEngineLocalDeviceType deviceType, AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exceptionType, String msg) {
    }

    public void onVideoPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState, AliRtcEngine.AliRtcPublishState newState, int elapseSinceLastState, String channel) {
    }
}
