/*
 * Singleton that drives an RTC engine's local video through a four-state lifecycle (IDLE, INIT,
 * START, PAUSE) and feeds the engine frames supplied by the caller. init() gets the engine and a
 * private handler thread, start() publishes local video and may switch to an external source,
 * set() applies encoder and camera settings, and pause() and release() stop publishing and tear
 * down. sendVideoFrame() posts each frame to the handler thread, which pushes it to the engine
 * only while the state is START. Caller, handler and teardown threads share a queue of pending
 * callbacks, and the thread that removes a callback from it is the one that reports that push.
 */
package com.velriria.multimodal_dialog.video;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alivc.rtc.AliRtcEngine;
import com.velriria.multimodal_dialog.util.ConvLog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class VideoChatManager {
    private final String TAG = VideoChatManager.class.getName();
    /**
     * Volatile so that the double-checked locking in getInstance() never hands out a reference
     * before the constructed object is visible.
     */
    private static volatile VideoChatManager mInstance;
    private Context mContext;
    private AliRtcEngine mAliRtcEngine;

    private TYVideoConfig mTYVideoConfig;
    private TYVideoFrame mVideoFrame;

    private IVideoChatCallback mVideoChatCallback;

    /**
     * Maps each frame format to the engine's raw format, filled by the constructor with all four
     * TYFrameFormat values.
     */
    private HashMap<TYVideoFrame.TYFrameFormat, AliRtcEngine.AliRtcVideoFormat> mFormatMap;

    private HandlerThread mHandlerThread;
    /**
     * Volatile because sendVideoFrame() reads it on caller threads while init() and release()
     * write it on others.
     */
    private volatile Handler mHandler;
    private static final int MSG_PUSH_FRAME = 0X00;
    /**
     * Atomic so that state checks on the handler thread see transitions made on caller threads.
     */
    private final AtomicReference<State> mState = new AtomicReference<>(State.IDLE);
    /**
     * Callbacks whose frames were posted but not yet handled; the handler, pause() and release()
     * each report only the callbacks they manage to remove, so no push is answered twice.
     */
    private final ConcurrentLinkedQueue<IVideoChatPushFrameCallback> mPendingCallbacks = new ConcurrentLinkedQueue<>();

    /**
     * poll() hands each callback to one thread only, so a callback failed here is not also found
     * by handleMessage().
     */
    private void failPendingPushes(String reason) {
        IVideoChatPushFrameCallback pending;
        while ((pending = mPendingCallbacks.poll()) != null) {
            pending.onFinishPushFrame(false, reason);
        }
    }

    /**
     * Counts of frames handed in by callers and of engine push results, written to the debug log
     * in pushExternalVideoFrame().
     */
    private long mCountUserSend = 0;
    private long mCountSendEngineSuccess = 0;
    private long mCountSendEngineFail = 0;
    /**
     * When false, start() switches the camera track to an external source fed through
     * sendVideoFrame(); only start() reads it, so it must be set before start() is called.
     */
    private boolean useInternalVideo = true;
    public void setUseInternalVideo(boolean useInternalVideo) {
        this.useInternalVideo = useInternalVideo;
    }

    private VideoChatManager() {
        mFormatMap = new HashMap<>();
        mFormatMap.put(TYVideoFrame.TYFrameFormat.YUV420P, AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420);
        mFormatMap.put(TYVideoFrame.TYFrameFormat.RGB24, AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatRGB24);
        mFormatMap.put(TYVideoFrame.TYFrameFormat.RGBA8888, AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatRGBA);
        mFormatMap.put(TYVideoFrame.TYFrameFormat.BGRA8888, AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatBGRA);
    }

    public static VideoChatManager getInstance() {
        if (mInstance == null) {
            synchronized (VideoChatManager.class) {

                if (mInstance == null) {
                    mInstance = new VideoChatManager();
                }
            }
        }
        return mInstance;
    }

    private enum State {
        IDLE, //处于idle状态 如果是应用刚启动或release()会进入该状态
        INIT, //初始化后处于init状态  init()
        START, //开始状态 start()
        PAUSE//暂停状态  pause()
    }

    /**
     * Returns the state being replaced.
     */
    private State setState(State state) {

        return mState.getAndSet(state);
    }

    public State getState() {
        return mState.get();
    }


    /**
     * Only IDLE moves to INIT; a repeat call in INIT does nothing, and any other state reports a
     * switch-status error through the callback registered earlier.
     */
    public void init(Context context, IVideoChatCallback callback) {

        if (getState() == State.INIT) {
            ConvLog.w(TAG, "init alredy, return");
            return;
        }

        if (getState() != State.IDLE) {
            ConvLog.e(TAG, "init error, now state is " + getState() + ",can not init!");
            mVideoChatCallback.onError(TYVideoError.TY_VIDEO_ERROR_SWITCH_STATUS_ERROR.getValue(),
                    TYVideoError.TY_VIDEO_ERROR_SWITCH_STATUS_ERROR +
                            "init error, now state is " + getState() + ",can not init!"
                    );
            return;
        }

        ConvLog.i(TAG, "init");
        mContext = context;
        mVideoChatCallback = callback;

        // The default 720x1280 at 2 fps is only stored in mTYVideoConfig; the engine gets an
        // encoder config only when set() is called.
        int width = 720;
        int height = 1280;
        int fps = 2;
        mTYVideoConfig = new TYVideoConfig(width, height, fps);

        mAliRtcEngine = AliRtcEngine.getInstance(mContext, null);


        // The thread and handler are built only when missing, that is on the first init or after
        // release() has cleared them.
        synchronized (VideoChatManager.class) {
            // create handler thread and handler only once
            if (mHandlerThread == null) {
                mHandlerThread = new HandlerThread(VideoChatManager.class.getSimpleName());
                mHandlerThread.start();
            }

            if (mHandler == null) {
                mHandler = new Handler(mHandlerThread.getLooper()) {
                    @Override

                    public void handleMessage(Message msg) {

                        switch (msg.what) {
                            case MSG_PUSH_FRAME: {
                                // args[0] is the frame and args[1] its callback, as
                                // sendVideoFrame() packs them.
                                Object[] args = (Object[]) msg.obj;
                                IVideoChatPushFrameCallback callback = (IVideoChatPushFrameCallback) args[1];
                                // A failed remove means pause() or release() has already drained
                                // and failed this callback, so it is skipped.
                                if (!mPendingCallbacks.remove(callback)) {
                                    break;
                                }
                                // The state is checked on the handler thread because it may have
                                // changed since the frame was posted.
                                if (getState() == State.START) {
                                    // Pushes the frame that came with this callback.
                                    pushExternalVideoFrame((TYVideoFrame) args[0], callback);
                                } else {
                                    callback.onFinishPushFrame(false, "status error! not start!");
                                }

                                break;
                            }
                            default:
                                break;
                        }
                    }
                };
            }
        }
        // Set last, once the engine and handler exist, since start() and set() use the engine.
        setState(State.INIT);
    }


    //初始化拉起后，调用start

    public void start() {
        if (getState() == State.START) {
            ConvLog.w(TAG, "start alredy, return");
            return;
        }
        if (getState() != State.INIT && getState() != State.PAUSE) {
            ConvLog.e(TAG, "start error, now state is " + getState() + ",can not start!");
            mVideoChatCallback.onError(TYVideoError.TY_VIDEO_ERROR_SWITCH_STATUS_ERROR.getValue(),
                    TYVideoError.TY_VIDEO_ERROR_SWITCH_STATUS_ERROR +
                            "start error, now state is " + getState() + ",can not start!"
            );
            return;
        }

        ConvLog.i(TAG, "start");
        setState(State.START);

        //音视频流推送
        mAliRtcEngine.publishLocalVideoStream(true);
        mAliRtcEngine.enableLocalVideo(true);

        if (!useInternalVideo){
            // With an external source on the camera track, frames pushed in
            // pushExternalVideoFrame() take the place of the device camera.
            mAliRtcEngine.setExternalVideoSource(true, false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                    AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto);
        }
    }

    public void switchCamera(){
         mAliRtcEngine.switchCamera();
    }
    public boolean isCameraOn(){
        return mAliRtcEngine.isCameraOn();
    }

    /**
     * Enables, publishes and previews local video directly, without checking or changing the
     * lifecycle state.
     */
    public void publishLocalVideo(){
        mAliRtcEngine.enableLocalVideo(true);
        int ret = mAliRtcEngine.publishLocalVideoStream(true);
        mAliRtcEngine.startPreview();
        Log.i(TAG, "publishLocalVideo with ret " + ret);
    }

    /**
     * Undoes publishLocalVideo() step for step, again leaving the state untouched.
     */
    public void unPublishLocalVideo(){
        mAliRtcEngine.enableLocalVideo(false);
        int ret = mAliRtcEngine.publishLocalVideoStream(false);
        mAliRtcEngine.stopPreview();
        Log.i(TAG, "unPublishLocalVideo with ret " + ret);
    }

    /**
     * Accepted only in INIT or PAUSE; in IDLE or START it logs and returns without calling the
     * error callback.
     */
    public void set(TYVideoConfig config) {
        if (getState() == State.IDLE || getState() == State.START) {
            ConvLog.e(TAG, "set error, now state is " + getState() + ",can not set!");

            return;
        }

        ConvLog.i(TAG, "set videoConfig" + config.toString());

        AliRtcEngine.AliRtcVideoEncoderConfiguration configuration = new AliRtcEngine.AliRtcVideoEncoderConfiguration();
        AliRtcEngine.AliRtcVideoDimensions dimensions = new AliRtcEngine.AliRtcVideoDimensions(config.getWidth(), config.getHeight());
        configuration.dimensions = dimensions;
        configuration.frameRate = config.getFps();
        // Sizes wider than tall fix the encoder to landscape, e.g. 1280x720; 720x1280 or a square
        // size keeps the default orientation mode.
        if (config.getWidth() > config.getHeight()) {

            configuration.orientationMode = AliRtcEngine.AliRtcVideoEncoderOrientationMode.AliRtcVideoEncoderOrientationModeFixedLandscape;
        }
        ConvLog.i(TAG, "set videoConfig,get width " + configuration.dimensions.width + ",height " + configuration.dimensions.height);



        AliRtcEngine.AliEngineCameraCapturerConfiguration capturerConfiguration = new AliRtcEngine.AliEngineCameraCapturerConfiguration();
        // The capturer is set to the rear camera whatever the config holds.
        capturerConfiguration.cameraDirection =AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR;

        mAliRtcEngine.setCameraCapturerConfiguration(capturerConfiguration);
        mAliRtcEngine.setVideoEncoderConfiguration(configuration);
        mTYVideoConfig = config;

    }

    /**
     * Runs on the handler thread; wraps the frame's buffer in an engine raw frame, pushes it on
     * the camera track and reports ret == 0 as success to the callback.
     */
    private void pushExternalVideoFrame(TYVideoFrame videoFrame, IVideoChatPushFrameCallback callback) {
        if (mAliRtcEngine != null && videoFrame != null) {
            int ret = 0;
            ConvLog.d(TAG, "pushExternalvideoFrame:engine send!,width = " + videoFrame.getWidth() + ",height = " + videoFrame.getHeight());
            int width = videoFrame.getWidth();
            int height = videoFrame.getHeight();

            AliRtcEngine.AliRtcVideoFormat format = mFormatMap.get(videoFrame.getFormat());
            // For I420 the Y stride is width and the U and V strides are width / 2, so a width of
            // 720 gives {720, 360, 360, 0}; other formats pass width in all four entries.
            int[] strides = format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420 ? new int[]{width, width / 2, width / 2, 0} :
                    new int[]{width, width, width, width};
            AliRtcEngine.AliRtcRawDataFrame rawDataFrame = new AliRtcEngine.AliRtcRawDataFrame(
                    videoFrame.getData(),
                    format,
                    width,
                    height,
                    strides,
                    0,
                    videoFrame.getFrameLength());
            ret = mAliRtcEngine.pushExternalVideoFrame(rawDataFrame, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            if (ret == 0) {
                mCountSendEngineSuccess++;
            } else {
                mCountSendEngineFail++;
            }

            ConvLog.d(TAG, "pushExternalvideoFrame ret " + ret + ",mCountSendEngineSuccess:" + mCountSendEngineSuccess + ",mCountSendEngineFail:" + mCountSendEngineFail
                    + ",mCountUserSend:" +mCountUserSend
            );
            callback.onFinishPushFrame(ret == 0 ? true : false, "");

        } else {
            ConvLog.w(TAG,"pushExternalvideoFrame error, mAliRtcEngine is null or videoFrame is null");
            callback.onFinishPushFrame(false, "pushExternalvideoFrame error, mAliRtcEngine is null or videoFrame is null");
        }
    }


    /**
     * Pending push messages are removed before the state changes, and their callbacks are called
     * with a failure.
     */
    public void pause() {
        if (getState() == State.PAUSE) {
            ConvLog.w(TAG, "pause alredy, return");
            return;
        } else if (getState() == State.START) {
            ConvLog.i(TAG, "pause");
            // Queued push messages are dropped first, and because dropped messages never reach
            // handleMessage(), their callbacks are then failed from the pending queue.
            mHandler.removeCallbacksAndMessages(null);
            failPendingPushes("status error! not start!");
            setState(State.PAUSE);

            // 不推流

            mAliRtcEngine.setExternalVideoSource(false, false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                    AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto);
            // Together with the external-source switch above, this stops outgoing video; start()
            // publishes again and selects the external source again when internal video is off.
            mAliRtcEngine.publishLocalVideoStream(false);


        } else {
            ConvLog.e(TAG, "pause error, now state is " + getState() + ",can not pause!");
            mVideoChatCallback.onError(TYVideoError.TY_VIDEO_ERROR_SWITCH_STATUS_ERROR.getValue(),
                    TYVideoError.TY_VIDEO_ERROR_SWITCH_STATUS_ERROR +
                            "pause error, now state is " + getState() + ",can not pause!"
            );
        }

    }

    public void release() {


        // Teardown runs on a new thread and the method returns at once; the state becomes IDLE
        // only when that thread ends, so init() called right after release() can still see the old
        // state and be refused.
        new Thread(() -> {
            ConvLog.i(TAG, "release");

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                failPendingPushes("status error! not start!");
            }

            if (mHandlerThread != null) {
                // quitSafely() lets messages already due finish and join() waits for the thread to
                // end, so the fields are nulled only once the handler can no longer run.
                mHandlerThread.quitSafely();
                try {
                    mHandlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandlerThread = null;
            mHandler = null;
            setState(State.IDLE);

        }).start();


    }

    /**
     * Before init() or once release() has cleared the handler, the callback reports a failure. The
     * frame's data array is shared, not copied, so the caller must not reuse it until the callback
     * fires.
     */
    public void sendVideoFrame(TYVideoFrame videoFrame, IVideoChatPushFrameCallback callback) {


        ConvLog.d(TAG, "sendvideoFrame:user send !width:" + videoFrame.getWidth()
                + ",height:" + videoFrame.getHeight() + ",frameLength:" + videoFrame.getFrameLength());
        // Format, size and timestamp go into a new frame object that mVideoFrame also keeps.
        TYVideoFrame frame = mVideoFrame = new TYVideoFrame(videoFrame.getFormat(), videoFrame.getData(),
                videoFrame.getWidth(), videoFrame.getHeight(), videoFrame.getFrameLength(), videoFrame.getTimestamp());
        mCountUserSend++;



        // Read once into a local because release() may null mHandler on another thread between the
        // check and the send.
        Handler handler = mHandler;
        if (handler == null) {
            callback.onFinishPushFrame(false, "status error! not start!");
            return;
        }
        // Added before the message is posted, so handleMessage() finds it when it runs unless
        // pause() or release() has drained it first.
        mPendingCallbacks.add(callback);
        // A handler whose thread release() is quitting refuses the message.
        if (!handler.sendMessage(handler.obtainMessage(MSG_PUSH_FRAME, new Object[]{frame, callback}))
                && mPendingCallbacks.remove(callback)) {
            // Reached only if this thread removed the callback; if the remove fails, a drain has
            // already reported it.
            callback.onFinishPushFrame(false, "status error! not start!");
        }
    }

    /**
     * Does nothing before init() has got the engine, or when either argument is null.
     */
    public void setVideoContainer(ViewGroup container, Handler uiHandler) {
        ConvLog.i(TAG, "[setVideoContainer]");
        if (mAliRtcEngine == null || uiHandler == null || container == null) {
            return;
        }
        // Posted to uiHandler so that the view is created and added on that handler's thread,
        // which for Android views has to be the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Old children are removed so that repeated calls leave a single full-size render
                // view.
                container.removeAllViews();
                AliRtcEngine.AliRtcVideoCanvas view = new AliRtcEngine.AliRtcVideoCanvas();
                view.view = mAliRtcEngine.createRenderSurfaceView(mContext);
                container.addView((SurfaceView) view.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mAliRtcEngine.setLocalViewConfig(view, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            }
        });
    }

    /**
     * True in every state except IDLE, including after pause().
     */
    public boolean isInit(){
        return getState() == State.INIT
                || getState() == State.START
                || getState() == State.PAUSE;
    }


}
