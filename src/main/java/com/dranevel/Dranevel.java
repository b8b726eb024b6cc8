/*
 * Declares native engine lifecycle entry points; the static block loads the native library through
 * JniProxy when this class is first initialized.
 */
package com.dranevel;

import android.content.res.AssetManager;

import com.torbenix.lr.JniProxy;

public class Dranevel{
	static {
		JniProxy.loadSO();
	}
	
	public static native boolean engineInit(AssetManager am);
	public static native void    engineDestory();
	public static native void    enginePause();
	public static native void    engineResume();
}
