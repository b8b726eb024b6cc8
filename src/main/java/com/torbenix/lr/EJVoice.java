/*
 * Records microphone audio to a file as AMR narrowband and plays audio files back. startVoice
 * makes a new MediaRecorder on each call, and stopVoice must follow to finish the file and free
 * the recorder. Playback reuses one MediaPlayer and runs on the activity's UI thread, so the
 * context must be an LRMainActivity.
 */
package com.torbenix.lr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class EJVoice {
    private static final String TAG = "EJVoice";
    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    private Context mContext = null;

    public EJVoice(Context cxt) {
        this.mContext = cxt;
        initData();
    }

    private void initData() {
        mPlayer = new MediaPlayer();
    }

    /**
     * Returns false only when prepare throws IOException; other exceptions from the recorder reach
     * the caller. The output format is set before the encoder and the file before prepare, the
     * order MediaRecorder requires.
     */
    @SuppressLint("InlinedApi")
    public boolean startVoice(String filename) {
        LRMainActivity instance = LRMainActivity.getInstance();
        // The permission check's outcome is not used here, so recording is attempted either way.
        instance.checkAudioPermission(); //check for Android 6.0 permission

        try {
            mRecorder = new MediaRecorder();

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // 8000 Hz mono is the sample rate and channel count that AMR narrowband uses.
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioEncodingBitRate(8);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setOutputFile(filename);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mRecorder.prepare();
            mRecorder.start();
            Log.d("LR", "startvoice ok!");
        } catch (IOException e) {
            Log.d("LR", "startvoice error:" + e.toString());
            mRecorder.release();
            mRecorder = null;
            return false;
        }

        return true;
    }

    public void stopVoice() {

        try {
            // Must follow a successful startVoice; if the recorder is already null, the exception
            // is caught and nothing is freed.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch (Exception e) {
            // stop throws when nothing was recorded; the recorder is still freed.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    public void playVoice(final String filename) {
        LRMainActivity mainActivity = (LRMainActivity) mContext;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // reset returns the player to idle so each call can set a new source, stopping
                    // any sound still playing; load or play errors are ignored.
                    mPlayer.reset();
                    mPlayer.setDataSource(filename);
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                }
            }
        });
    }
}
