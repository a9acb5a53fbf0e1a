package com.velriria.multimodal_dialog.video;

/**
 * 视频通话错误回调，code 取 TYVideoError 的值。
 */
public interface IVideoChatCallback {
    void onError(int code, String message);
}
