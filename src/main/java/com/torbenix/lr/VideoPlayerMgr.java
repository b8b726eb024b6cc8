/*
 * Queues video commands onto a Handler, so the VideoPlayer view is created, driven and removed on
 * the thread that built the manager. LRMainActivity builds it in onCreate, so that is the main
 * thread. Each public method posts a message whose code the handler maps to the matching private
 * underscore method. A created player sits in a black, centred RelativeLayout that fills the
 * activity's frame layout. The handler and context are static, so the latest manager built
 * receives every command, including the static createVideoView.
 */
package com.torbenix.lr;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class VideoPlayerMgr {
    private static final int VideoTaskCreate = 0;
    private static final int VideoTaskRemove = 1;
    private static final int VideoTaskStart  = 3;
    private static final int VideoTaskPause  = 4;
    private static final int VideoTaskResume = 5;
    private static final int VideoTaskStop   = 6;

    public static Context mContext = null;

    /**
     * Replaced by each constructor, so static senders always reach the newest manager.
     */
    static VideoHandler mVideoHandler = null;
    private FrameLayout mLayout = null;
    private RelativeLayout mRelativeLayout = null;
    private VideoPlayer mVideoView = null;

    VideoPlayerMgr(Context pContext, FrameLayout layout) {
        mContext = pContext;
        mLayout = layout;
        // Handler() binds to the constructing thread's looper, so every underscore method runs
        // there.
        mVideoHandler = new VideoHandler(this);
    }

    // handler
    static class VideoHandler extends Handler {
        // WeakReference to the outer class's instance.
        WeakReference<VideoPlayerMgr> mReference;

        VideoHandler(VideoPlayerMgr helper) {
            // Weak, so a queued message does not keep the manager alive on its own.
            mReference = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerMgr helper = mReference.get();

            switch (msg.what) {
                case VideoTaskCreate: {
                    helper._createVideoView((String) msg.obj);
                    break;
                }
                case VideoTaskRemove: {
                    helper._removeVideoView();
                    break;
                }
                case VideoTaskStart: {
                    helper._startVideo();
                    break;
                }
                case VideoTaskPause: {
                    helper._pauseVideo();
                    break;
                }
                case VideoTaskResume: {
                    helper._resumeVideo();
                    break;
                }
                case VideoTaskStop:{
                    helper._stopVideo();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public static void createVideoView(String filepath) {
        Message msg = new Message();
        msg.what = VideoTaskCreate;
        msg.obj = filepath;
        mVideoHandler.sendMessage(msg);
    }

    private void _createVideoView(String filepath) {
        mVideoView = new VideoPlayer(mContext);
        // Puts the video surface's window above the GL surface view's window.
        mVideoView.setZOrderOnTop(true);
        // The path is set before the view is attached, so it is already there when surfaceCreated
        // calls openVideo.
        mVideoView.load(filepath);

        mRelativeLayout = new RelativeLayout(mContext);
        mRelativeLayout.setGravity(Gravity.CENTER);
        mRelativeLayout.setBackgroundColor(Color.BLACK);
        mRelativeLayout.addView(mVideoView);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Attaching the view starts surface creation, which opens and prepares the video.
        mLayout.addView(mRelativeLayout, lParams);
    }

    public void removeVideoView() {
        Message msg = new Message();
        msg.what = VideoTaskRemove;
        mVideoHandler.sendMessage(msg);
    }

    private void _removeVideoView() {
        if (mVideoView != null) {
            // The view is detached first. The explicit release(true) below then also clears the
            // wanted state, which losing the surface alone would keep.
            mLayout.removeView(mRelativeLayout);
            mRelativeLayout.removeView(mVideoView);
            mRelativeLayout = null;
            mVideoView.release(true);
            mVideoView = null;
        }
    }

    public void startVideo() {
        Message msg = new Message();
        msg.what = VideoTaskStart;
        mVideoHandler.sendMessage(msg);
    }

    private void _startVideo() {
        if (mVideoView != null)
            mVideoView.start();
    }

    public void pauseVideo() {
        Message msg = new Message();
        msg.what = VideoTaskPause;
        mVideoHandler.sendMessage(msg);
    }

    private void _pauseVideo() {
        if (mVideoView != null)
            mVideoView.pause();
    }

    public void resumeVideo() {
        Message msg = new Message();
        msg.what = VideoTaskResume;
        mVideoHandler.sendMessage(msg);
    }

    private void _resumeVideo() {
        if (mVideoView != null)
            mVideoView.resume();
    }

    public void stopVideo() {
        Message msg = new Message();
        msg.what = VideoTaskStop;
        mVideoHandler.sendMessage(msg);
    }

    private void _stopVideo() {
        // VideoPlayer.reset releases the player only while the video is playing; paused video is
        // left in place.
        if (mVideoView != null)
            mVideoView.reset();
    }
}
