/*
 * Immutable value object: the three final fields are set once in the constructor, which accepts
 * any int, including zero or negatives, and are only read afterwards.
 */
package com.velriria.multimodal_dialog.video;

import java.io.Serializable;

/**
 * 视频编码参数：宽、高、帧率。Serializable，因为 MultimodalParams 持有它。
 */
public class TYVideoConfig implements Serializable {
    private final int width;
    private final int height;
    private final int fps;

    public TYVideoConfig(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    @Override
    public String toString() {
        // For example, 640, 480 and 15 give TYVideoConfig{width=640, height=480, fps=15}.
        return "TYVideoConfig{width=" + width + ", height=" + height + ", fps=" + fps + "}";
    }
}
