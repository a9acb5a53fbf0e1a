package com.velriria.multimodal_dialog.alirtc.callback;

/**
 * RTC 过程跟踪日志，level 为日志级别（3 = 信息，6 = 错误）。
 */
public interface IRTCTrackCallback {
    void onConvEventTrackCallback(int level, String message);
}
