/*
 * Receives RTC engine notifications as void calls; none of them returns a value to the engine.
 */
package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * RTC 事件：错误（也承载统计与网络质量）、SEI 时间戳、数据通道消息。
 */
public interface IRTCEventCallback {
    void RTCErrorCallback(String name, int code, String message);

    void RTCSEICallback(long timestamp, long duration);

    void RTCDataChannelCallback(String body);
}
