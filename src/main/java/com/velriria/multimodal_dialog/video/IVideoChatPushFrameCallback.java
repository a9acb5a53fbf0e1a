/*
 * Reports each frame push outcome as a boolean plus a message.
 */
package com.velriria.multimodal_dialog.video;

/**
 * 视频帧推送结果：每次 sendVideoFrame 恰好回调一次。
 */
public interface IVideoChatPushFrameCallback {
    void onFinishPushFrame(boolean success, String message);
}
