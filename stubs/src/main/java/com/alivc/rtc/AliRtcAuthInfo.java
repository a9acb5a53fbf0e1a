// Stand-in for AliRTC's AliRtcAuthInfo (com.alivc.rtc, not served): the channel credentials.
package com.alivc.rtc;

/**
 * Public fields hold the credentials; setters only store, and toString leaves out nonce and token.
 */
public class AliRtcAuthInfo {
    public String appId;
    public String channelId;
    public String userId;
    public String nonce;
    public String token;
    public long timestamp;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "AliRtcAuthInfo{appId=" + appId + ", channelId=" + channelId + ", userId=" + userId + ", timestamp=" + timestamp + "}";
    }
}
