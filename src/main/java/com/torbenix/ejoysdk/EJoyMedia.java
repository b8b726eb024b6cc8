/*
 * Records microphone audio into a "records" folder under the app cache directory, and plays back,
 * deletes and locates those files. Each call answers through LuaCall.onAsyncCallResponse with a
 * JSON object tagged with the caller's cbid. One recorder and one player live in static fields
 * shared across calls. startRecord creates or resets the recorder and sets recordFile and
 * recordFormat; stopRecord reads them, frees the recorder, clears them and returns the file bytes
 * as the binary chunk. startPlay and stopPlay manage the player the same way, and every file name
 * is the "filename" param plus "." plus the format.
 */
package com.torbenix.ejoysdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EJoyMedia {
	private static final String defaultFilename = "noname";
	private static final String defaultFormat = "amr";
	private static final int defaultSamplingRate = 44100;
	private static final int defaultEncodingBitRate = 16;
	private static final int defaultChannel = 1;
	private static final int defaultMaxDuration = 180000;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes: the default recorder size limit, and also the cap on
	 * bytes that stopRecord returns.
	 */
	private static final int defaultMaxFilesize = 5 * 1024 * 1024;
	
	private static MediaRecorder recorder = null;
	private static File recordFile = null;
	private static String recordFormat = null;
	
	private static MediaPlayer player = null;
	private static File playFile = null;
	
	/**
	 * Resolves the cache directory's "records" folder and creates it if absent; it needs EjoySDK
	 * to already hold a context.
	 */
	private static File getRecordDir(){
		Context ctx = EjoySDK.getInstance().getCtx();
		File dir = new File(ctx.getCacheDir(), "records");
		if (!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	public static void startRecord(Activity activity, int cbid,
			JSONObject params, byte[] chunk) {
		JSONObject resp = new JSONObject();

		int checked = EjoyPermissionHelper.checkPermission(activity,
				Manifest.permission.RECORD_AUDIO);

		if (checked != PackageManager.PERMISSION_GRANTED) {
			try {
				resp.put("succ", false);
				// "show_permission_request" defaults to true; the code then tells Lua whether the
				// system dialog actually appeared.
				if (params.optBoolean("show_permission_request", true)) {
					int ret = EjoyPermissionHelper.requestPermission(activity,
							Manifest.permission.RECORD_AUDIO);
					if (ret == EjoyPermissionHelper.PERMISSION_STATE_SHOW_REQ) {
						resp.put("code", "PERMISSION_REQUEST_SHOWN");
						resp.put("message", "permission request shown!");
					} else {
						resp.put("code", "PERMISSION_REQUEST_NEVER_SHOW");
						resp.put("message", "permission request never show!");
					}
				} else {
					resp.put("code", "PERMISSION_DENIED");
					resp.put("message", "permission denied!");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			// Answers with succ false and returns without creating or touching the recorder.
			LuaCall.onAsyncCallResponse(cbid, resp, null);
			return;

		}else{
			// A reused recorder is reset to its initial state so the settings below can be applied
			// again.
			if (recorder == null){
				recorder = new MediaRecorder();
			}else{
				recorder.reset();
			}
			try {
	            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	            // Each setting comes from params or falls back to its default, e.g.
	            // {"sampling_rate":8000} records at 8000 Hz with one channel and a 180000 ms
	            // limit.
	            recorder.setAudioSamplingRate(params.optInt("sampling_rate", defaultSamplingRate));
	            recorder.setVideoEncodingBitRate(params.optInt("encoding_bit_rate", defaultEncodingBitRate));
	            recorder.setAudioChannels(params.optInt("channel", defaultChannel));
	            recorder.setMaxDuration(params.optInt("max_duration", defaultMaxDuration));
	            recorder.setMaxFileSize(params.optLong("max_filesize", defaultMaxFilesize));
	        } catch (RuntimeException exception) {
				// Freed, so a later stopRecord finds nothing started.
				recorder.release();
				recorder = null;
	        	try {
					resp.put("succ", false);
					resp.put("message", exception.getLocalizedMessage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LuaCall.onAsyncCallResponse(cbid, resp, null);
				return;
	        }
			// Only "amr" and "m4a" set an output format and encoder.
			recordFormat = params.optString("format", defaultFormat);
			if (recordFormat.equals("amr")){
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}else if (recordFormat.equals("m4a")){
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			// E.g. filename "voice" with format "m4a" gives "voice.m4a"; with no params,
			// "noname.amr". An existing file of that name is removed first.
			String filename = params.optString("filename", defaultFilename) + "." + recordFormat;
			recordFile = new File(getRecordDir(), filename);
			if (recordFile.exists()){
				recordFile.delete();
			}
			boolean succ = true;
			String message = "";
			try{
				// MediaRecorder needs the output file set after the output format and before
				// prepare, then prepare before start.
				recorder.setOutputFile(recordFile.getAbsolutePath());
				recorder.prepare();
				recorder.start();
			} catch (IOException | IllegalStateException exception ){
				// prepare throws IllegalStateException when the format is neither amr nor m4a, as
				// no output format was set.
				exception.printStackTrace();
				succ = false;
				message = exception.getLocalizedMessage();
			}
			try {
				// On success the recording keeps running until stopRecord.
				resp.put("succ", succ);
				resp.put("message", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LuaCall.onAsyncCallResponse(cbid, resp, null);
		}
	}

	public static void stopRecord(Activity activity, int cbid, JSONObject params , byte[] chunk ) {
		JSONObject resp = new JSONObject();

		// With no permission or no recorder, it reports was_recording false and filesize 0.
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED ||
			recorder == null){
			try {
				resp.put("was_recording", false);
				resp.put("filesize", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LuaCall.onAsyncCallResponse(cbid, resp, null);
			return;
		}

		recorder.setOnErrorListener(null);
		// stop throws when nothing was recorded or recording never started; the recorder is
		// released either way.
		try{
			recorder.stop();
			recorder.reset();
			recorder.release();
		}catch(RuntimeException e){
			e.printStackTrace();
			recorder.release();
		}

		int filesize = 0;
		String filename = recordFile.getName();
		byte[] filedata = null;
		if (recordFile.exists()){
			try {
				filesize = (int)recordFile.length();
				// The buffer is capped at defaultMaxFilesize: a 6 MiB file yields its first
				// 5,242,880 bytes, while filesize still reports the full length.
				filedata = new byte[filesize > defaultMaxFilesize ? defaultMaxFilesize : filesize ];
				DataInputStream in = new DataInputStream(new FileInputStream(recordFile));
				try {
					in.readFully(filedata);
				} finally {
					in.close();
				}
			} catch ( IOException e ){
				e.printStackTrace();
			}
		}
		// Clearing both sends the next stopRecord down the not-recording branch until startRecord
		// runs again; recordFormat is kept and reported below.
		recordFile = null;
		recorder = null;
		try {
			resp.put("was_recording", true);
			resp.put("filesize", filesize);
			resp.put("filename", filename);
			resp.put("format", recordFormat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The recorded bytes travel as the binary chunk alongside the JSON.
		LuaCall.onAsyncCallResponse(cbid, resp, filedata);
	}

	public static void startPlay(int cbid, JSONObject params , byte[] chunk){
		if (player == null){
			player = new MediaPlayer();
		}else{
			player.reset();
		}
		String format = params.optString("format", defaultFormat);
		// The name is built the same way as in startRecord, so a recording plays back when given
		// the same filename and format.
		String filename = params.optString("filename", defaultFilename) + "." + format;
		playFile = new File(getRecordDir(), filename);
		boolean succ = true;
		String message = "";
		
		try{
			player.setDataSource(playFile.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (IOException exception ){
			exception.printStackTrace();
			succ = false;
			message = exception.getLocalizedMessage();
		}
		JSONObject resp = new JSONObject();
		try {
			resp.put("succ", succ);
			resp.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LuaCall.onAsyncCallResponse(cbid, resp, null);
	}

	public static void stopPlay(int cbid, JSONObject params , byte[] chunk ){
		if (player == null){
			JSONObject resp = new JSONObject();
			try {
				resp.put("was_playing", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LuaCall.onAsyncCallResponse(cbid, resp, null);
			return;
		}

		// The player is stopped only while playing, then reset and released; nulling it makes the
		// next startPlay create a fresh one.
		if (player.isPlaying()) {
			player.stop();
		}
		player.reset();
		player.release();
		player = null;
		playFile = null;
		JSONObject resp = new JSONObject();
		try {
			resp.put("was_playing", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LuaCall.onAsyncCallResponse(cbid, resp, null);
	}
	
	public static void delete(int cbid, JSONObject params , byte[] chunk ){
		int count = 0;
		// The trailing dot makes "voice" match "voice.amr" and "voice.m4a" but not "voice2.amr". A
		// filename of "*" matches every file, and count rises for each match whether or not the
		// delete succeeds.
		String filename = params.optString("filename", defaultFilename) + ".";
		for (File file : getRecordDir().listFiles()){
			if (filename.equals("*.") || file.getName().startsWith(filename)){
				file.delete();
				count += 1;
			}
		}
		JSONObject resp = new JSONObject();
		try {
			resp.put("deleted_count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LuaCall.onAsyncCallResponse(cbid, resp, null);
	}
	/**
	 * Returns the path directly instead of through an async callback.
	 */
	public static JSONObject get_record_dir() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("path",getRecordDir().getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
