// Stand-in for AliRTC's AliRtcEngineNotify (com.alivc.rtc, not served): the remote-side callbacks,
// empty by default.
package com.alivc.rtc;

/**
 * All callbacks are empty, and the stub engine never invokes them.
 */
public class AliRtcEngineNotify {
    public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int timeCost) {
    }

    public void onAliRtcStats(AliRtcEngine.AliRtcStats stats) {
    }

    public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
    }

    public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {
    }

    public void onMediaExtensionMsgReceived(String uid, int streamType, byte[] msg) {
    }

    public void onDataChannelMessage(String uid, AliRtcEngine.AliRtcDataChannelMsg msg) {
    }
}
