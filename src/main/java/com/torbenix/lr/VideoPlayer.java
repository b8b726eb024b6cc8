/*
 * Plays one video asset on a SurfaceView through a MediaPlayer, and tracks the player's actual
 * state apart from the state callers want. load only records the asset path. The player is built
 * when the surface is created and prepared asynchronously, then started from onPrepared or
 * surfaceChanged if playback is wanted. Ready, end and error events go to the activity's GL view,
 * and size changes rescale this view to the screen. Losing the surface releases the player but
 * keeps the wanted state and the position saved by pause, so a new surface reopens the video and
 * continues.
 */
package com.torbenix.lr;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

public class VideoPlayer extends SurfaceView {
    private static final String TAG = "VideoPlayer";

    /**
     * The listeners cast this to Activity and LRMainActivity, so each instance must be built with
     * the main activity. Each new instance overwrites it.
     */
    private static Context mContext   = null;

    private SurfaceHolder   mSurfaceHolder = null;
    private MediaPlayer     mMediaPlayer   = null;

    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * mCurrentState is what the player is in now. mTargetState is what callers asked for, and it
     * is acted on once preparation completes.
     */
    private int      mCurrentState  = STATE_IDLE;
    private int      mTargetState   = STATE_IDLE;
    /**
     * Position in milliseconds, saved by pause and sought to after the next prepare; load resets
     * it to 0, which skips the seek.
     */
    private int      mSeekPos;
    private String   mVideoFilePath = null;

    public VideoPlayer(Context pContext) {
        super(pContext);

        mContext = pContext;
        initVideoView();
    }

    private void initVideoView() {
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mCurrentState = STATE_IDLE;
        mTargetState  = STATE_IDLE;
    }

    private boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private int getCurrentPosition() {
        if (isInPlaybackState()) return mMediaPlayer.getCurrentPosition();
        return 0;
    }

    private void seekToPos(int pos) {
        if (isInPlaybackState())
            mMediaPlayer.seekTo(pos);
    }

    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight) {
        // MediaPlayer reports 0 for an unknown size or a file with no video, and both sizes are
        // divisors below.
        if (mp == null || videoWidth == 0 || videoHeight == 0) return;
        int screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams videoParams = this.getLayoutParams();
        // A landscape video fills the screen width; otherwise it fills the height. For example,
        // 1280x720 on a 1920-wide screen gives 1920 by 1920*720/1280 = 1080. A 720x1280 video on a
        // 1080-high screen gives 1080*720/1280 = 607 (integer division) by 1080.
        if (videoWidth > videoHeight) {
            videoParams.width = screenWidth;
            videoParams.height = screenWidth * videoHeight / videoWidth;
        } else {
            videoParams.width = screenHeight * videoWidth / videoHeight;
            videoParams.height = screenHeight;
        }
        this.setLayoutParams(videoParams);
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            // openVideo returns at once if load has not yet set a path.
            openVideo();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // start itself still does nothing unless the player is prepared.
            boolean isValidState = (mTargetState == STATE_PLAYING);
            if (mMediaPlayer != null && isValidState) start();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            // false keeps the wanted state, so a recreated surface reopens the video and resumes
            // it.
            release(false);
        }
    };

    private OnPreparedListener mPreparedListener = new OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            LRMainActivity cxt = (LRMainActivity)mContext;
            cxt.mView.handleVideoReady();
            // Seeks before starting, so a video reopened after pause continues from the saved
            // position.
            if (mSeekPos != 0) seekToPos(mSeekPos);
            if (mTargetState == STATE_PLAYING) start();
        }
    };

    private OnCompletionListener mCompletionListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            // Releasing with true clears the wanted state, so a later surfaceChanged does not
            // restart the finished video.
            release(true);
            LRMainActivity cxt = (LRMainActivity)mContext;
            cxt.mView.handleVideoEnd();
        }
    };

    private OnErrorListener mErrorListener = new OnErrorListener() {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.d(TAG, "error: " + framework_err + "," + impl_err);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            LRMainActivity cxt = (LRMainActivity)mContext;
            cxt.mView.handleVideoError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private OnVideoSizeChangedListener mVideoSizeChangedListener = new OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            setFitToFillAspectRatio(mp, width, height);
        }
    };

    private void openVideo() {
        if (mSurfaceHolder == null || mVideoFilePath == null) return;

        // Drops any earlier player but keeps the wanted state, so it applies to the new one.
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            LRMainActivity cxt = (LRMainActivity)mContext;
            // The path is relative to the APK assets. openFd needs the asset stored uncompressed;
            // otherwise it throws, and the catch below reports an error.
            AssetFileDescriptor afd = cxt.getAssets().openFd(mVideoFilePath);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            // Returns at once; onPrepared or onError fires later.
            mMediaPlayer.prepareAsync();
            // we don't set the target state here either, but preserve the
            // target state that was there before.
            mCurrentState = STATE_PREPARING;

        } catch (IOException ex) {
            Log.w(TAG, "Unable to open 1: " + mVideoFilePath, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            LRMainActivity cxt = (LRMainActivity)mContext;
            cxt.mView.handleVideoError();
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open 2: " + mVideoFilePath, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            LRMainActivity cxt = (LRMainActivity)mContext;
            cxt.mView.handleVideoError();
        }
    }

    /**
     * Does nothing when no player exists. true also resets the wanted state to idle.
     */
    public void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) mTargetState  = STATE_IDLE;
        }
    }

    public boolean isInPlaybackState() {
        // True only for the prepared, playing, paused and completed states.
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
    }

    public void load(String path) {
        mVideoFilePath = path;
        mSeekPos = 0;
        // Opening waits for surfaceCreated, which follows once the view is attached and laid out.
        requestLayout();
        invalidate();
    }

    public void start() {
        // Ignored until preparation completes; an early call leaves the wanted state unchanged, so
        // it does not cause a later auto-start.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            mTargetState = STATE_PLAYING;
        }
    }

    public void pause() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // Saved so that a player reopened after losing its surface seeks back here in
                // onPrepared.
                mSeekPos = getCurrentPosition();
                mCurrentState = STATE_PAUSED;
            }
        }
        // Set even when not yet prepared, so onPrepared will not start playback.
        mTargetState = STATE_PAUSED;
    }

    public void reset() {
        // Releases only while the video is actually playing; a paused or just-prepared player is
        // left as is.
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                release(true);
            }
        }
    }

    public void suspend() {
        release(false);
    }

    public void resume() {
        // Only a paused player is restarted directly. Otherwise setting the wanted state lets
        // onPrepared or surfaceChanged start it later.
        if (mCurrentState == STATE_PAUSED) {
            mMediaPlayer.start();
        }
        mTargetState = STATE_PLAYING;
    }
}
