/*
 * Declares the static native entry points of the lrgame library. Through them the Java side drives
 * the engine's lifecycle, rendering, input and messages, and passes back network, text field and
 * video events. loadSO must run before any native method is called, or the call fails with
 * UnsatisfiedLinkError.
 */
package com.torbenix.lr;

import android.content.res.AssetManager;
import android.util.Log;

public class JniProxy {

	public static void loadSO(){
		System.loadLibrary("lrgame");
		Log.v("====ejoy=====", "load so from: lrgame");
	}
	
	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native void nativeOnDestroy();
	public static native void nativeSetAssetManager(AssetManager asset);
	public static native void nativeSetPath(String apkPath, String extraPath);
	public static native void nativeInit();
	public static native void nativeResize(int width, int height);
	public static native void nativeRender(float delta);
	public static native long nativeGetLuaState();
	
	public static native void nativeTouchBegin(int id, float X, float Y);
	/**
	 * The three arrays are parallel: entry i holds one pointer's id, x and y.
	 */
	public static native void nativeTouchMove(int[] idarray, float[] X, float[] Y);
	public static native void nativeTouchEnd(int id, float X, float Y);
	
	public static native void nativeMessage(int flag, byte[] data);
	public static native void nativeMessageNull(int flag);
	
	public static native void nativeOnCallbackSuccess(int cbid, String response);
	public static native void nativeOnCallbackFail(int cbid, String errMsg);
	public static native void nativeOnProgress(int cbid, String progress_text, float progress);
	
	/**
	 * Uses the same parallel-array layout as nativeTouchMove.
	 */
	public static native void nativeTouchCancel(int[] idarray, float[] X, float[] Y);
	
	public static native void textFieldEnd(int idx);
	public static native void textFieldBegin(int idx);
	public static native void textFieldReturn(int idx);
	public static native void videoReady();
	public static native void videoEnd();
	public static native void videoError();
}
