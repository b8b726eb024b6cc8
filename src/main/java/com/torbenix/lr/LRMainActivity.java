/*
 * Hosts the game in a full-screen frame layout holding the GL surface view, then starts the native
 * engine on the GL thread with the asset manager, the APK path and the files directory. It also
 * sets up the text field manager and the video manager on the same frame. Every lifecycle, key,
 * result and intent callback is passed to the EjoySDK instance when one exists. Pause and resume
 * also drive the GL view and the engine. The static mInstance lets LuaCallback and VideoPlayer
 * reach this activity and its view, so it is only usable once onCreate has run.
 */
package com.torbenix.lr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbenix.ejoysdk.EjoySDK;
import com.dranevel.Dranevel;

public class LRMainActivity extends Activity {
	/**
	 * Set in onCreate and not cleared elsewhere in this class, so it refers to the most recently
	 * created activity.
	 */
	private static LRMainActivity mInstance;
	private static String TAG = "lr";
	public static EjTextFieldMgr mTextFieldMgr = null;
	/**
	 * Handler() binds to the looper of the thread that first loads this class; onDestroy posts the
	 * process kill through it.
	 */
	public static Handler mHandler = new Handler();
	public AssetManager mAssetManager;
	public LRGLSurfaceView mView;
	protected FrameLayout mFrameLayout = null;

	public static LRMainActivity getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hideSystemBar();
		addHideSystemBarListener();
		mInstance = this;
		Log.i(TAG, "onCreate()");
		EJNotification.getInstance().init(this);

		ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.mFrameLayout = new FrameLayout(this);
		this.mFrameLayout.setLayoutParams(framelayout_params);

		this.mView = new LRGLSurfaceView(getApplication());
		this.mFrameLayout.addView(this.mView);

		setContentView(this.mFrameLayout);

		// Static, so it is built once per process and keeps the frame layout of the first activity
		// that created it.
		if(mTextFieldMgr == null)
			mTextFieldMgr = new EjTextFieldMgr(this, mFrameLayout);

		if(mVideoHelper == null)
			mVideoHelper = new VideoPlayerMgr(this, mFrameLayout);

		AndroidHelper.init(this);

		// Runs on the GL thread. The engine is given the asset manager first, then native code
		// gets the APK path (sourceDir) and the app's private files directory.
		mView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mAssetManager = getResources().getAssets();
				Dranevel.engineInit(mAssetManager);
				PackageManager packMgmr = getApplication().getPackageManager();
				ApplicationInfo applicationInfo;
				try {
					applicationInfo = packMgmr.getApplicationInfo(getApplication().getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// Without the APK path native code has no asset location, so start-up stops
					// here with an exception on the GL thread.
					throw new RuntimeException("Unable to locate assets, aborting...");
				}
				JniProxy.nativeSetPath(applicationInfo.sourceDir, getFilesDir().getPath());
				JniProxy.nativeSetAssetManager(mAssetManager);
			}
		});
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is delivered on each battery change to the receiver held by
		// AndroidHelper's device info, which is registered after AndroidHelper.init above.
		registerReceiver(AndroidHelper.sDeviceInfo.mBatteryReciver, intentFilter);

		//ejoy sdk
		EjoySDK.init(this, new LuaCallback());
		// Every SDK call in this class has the same null guard, so lifecycle forwarding is skipped
		// when the SDK did not produce an instance.
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onCreate(this);
		}
	}

	/**
	 * Keeps the bars hidden: each time a swipe reveals them, the listener reapplies hideSystemBar.
	 */
	private void addHideSystemBarListener() {
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// hide the bars again whenever either of them becomes visible
				if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
						|| (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					hideSystemBar();
				}
			}
		});
	}

	private void hideSystemBar() {
		View decorView = getWindow().getDecorView();
		// API 12 to 18 get one raw visibility flag value. API 19 and up get immersive sticky mode,
		// where a swipe shows the bars only briefly. Older releases are left unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			decorView.setSystemUiVisibility(8);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			Log.w("logger", "hidesystembar!!");
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	public boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to the
		// deprecated isScreenOn.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? pm.isInteractive() : pm.isScreenOn());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, mView is null; LuaCallback checks for that and drops any runnables posted
		// later.
		mView.onDestroy();
		mView = null;
		// Posted rather than run at once, so the kill happens only after this callback, including
		// the SDK onDestroy below, has returned to the looper.
		mHandler.post(new Runnable() {
			public void run() {
				 android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onDestroy(this);
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Set before mView.onPause(), whose GL thread decides there whether to keep the EGL
		// context, so it is kept through this pause. onResume turns it back off once the view has
		// resumed.
		mView.setPreserveEGLContextOnPause(true);
		mView.onPause();
		Dranevel.enginePause();
		
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onPause(this);
		}
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onWindowFocusChanged(this, hasFocus);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// When the SDK exists, Back goes to it and returns false without calling super, so the
			// activity's own back handling is skipped. Without the SDK, the case falls through to
			// super.
			case KeyEvent.KEYCODE_BACK:{
				if (EjoySDK.getInstance() != null){
					EjoySDK.getInstance().onBackPress(null);
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void checkAudioPermission(){
		// Asks only when the permission is not held and no rationale is due; the request code is
		// 1.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onActivityResult(this,  requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onConfigurationChanged(this,  newConfig);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onSaveInstanceState(this,  outState);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onResume(this);
		}
		// Bars are hidden again on every resume, before the GL view and engine restart.
		hideSystemBar();
		mView.onResume();
		Dranevel.engineResume();
		mView.setPreserveEGLContextOnPause(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onStart(this);
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onRestart(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onStop(this);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		if (EjoySDK.getInstance() != null){
			EjoySDK.getInstance().onNewIntent(this,  intent);
		}
	}
	
	/*
	 *video
	 */
	private VideoPlayerMgr mVideoHelper = null;
	/**
	 * Goes through VideoPlayerMgr's static entry, which posts to the handler of the manager built
	 * in onCreate. The work runs later on that handler's thread, so true is returned without
	 * knowing the outcome.
	 */
	public boolean loadVideo(String filePath)
	{
		VideoPlayerMgr.createVideoView(filePath);
		return true;
	}

	/**
	 * Only posts the start; VideoPlayer ignores it until the player has finished preparing.
	 */
	public boolean playVideo()
	{
	    mVideoHelper.startVideo();
	    return true;
	}
	
	public void pauseVideo()
	{
		mVideoHelper.pauseVideo();
	}

	public void resumeVideo()
	{
		mVideoHelper.resumeVideo();
	}

	/**
	 * Detaches the video view and releases its player, clearing the wanted state.
	 */
	public void resetVideo()
	{
		mVideoHelper.removeVideoView();
	}
}
