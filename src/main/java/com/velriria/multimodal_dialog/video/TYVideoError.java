/*
 * Holds a single error constant mapped to the integer 1, which callers pass on through getValue.
 */
package com.velriria.multimodal_dialog.video;

/**
 * 视频通话错误码。
 */
public enum TYVideoError {
    TY_VIDEO_ERROR_SWITCH_STATUS_ERROR(1);

    private final int value;

    TYVideoError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
