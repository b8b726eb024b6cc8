/*
 * A static facade that exposes Android services to a Lua-driven game layer. It forwards calls to
 * helper objects created in init and to LRMainActivity's video methods and text-field manager.
 * init must run first, since most methods dereference a static helper or cast mContext and would
 * throw otherwise. Calls that touch views or the clipboard are posted to the activity's UI thread,
 * while the rest run on the caller's thread. The only state kept between calls is the set of
 * helpers and the two memory-cache fields.
 */
package com.torbenix.lr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class AndroidHelper {
    //获取已经占用的内存
    public static long mLasttime = 0;
    /**
     * Cache for deviceUsedmemory: mMayMemory is the last total PSS in KB, and mLasttime is the
     * time in ms when it was read (0 means never).
     */
    public static int mMayMemory = 0;

    /**
     * Must be an Activity for the calls posted to the UI thread, and an LRMainActivity for the
     * video, clipboard and screen calls, because each of those casts it.
     */
    public static Context mContext;

    private static Http sHttp;
    public static DeviceInfo sDeviceInfo;
    private static FileSystem sFileSystem;
    public static AlertDlg sAlertDlg;
    public static EJVoice mEJVoic;
    private static AppUpdater sAppUpdater;

    /**
     * Every helper receives the same context. mContext is stored last, so the static methods have
     * no context until init has finished.
     */
    public static void init(Context pContext) {
        sHttp = new Http(pContext);
        sDeviceInfo = new DeviceInfo(pContext);
        sFileSystem = new FileSystem(pContext);
        sAlertDlg = new AlertDlg(pContext, LRMainActivity.class, "LR");
        mEJVoic = new EJVoice(pContext);
        sAppUpdater = new AppUpdater(pContext);

        mContext = pContext;
    }

    public static void openUrl(String url) {
        sHttp.OpenUrl(url);
    }

    /**
     * The download and update start from the UI thread; cbid is passed to the updater unchanged.
     */
    public static void upgradeApp(final String apkurl, final String msg, final int cbid) {
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sAppUpdater.downloadAndUpdateApp(apkurl, msg, cbid);
            }
        });
    }

    public static void httpGet(int cbid, String url) {
        sHttp.HttpGet(cbid, url);
    }

    public static void httpDownload(int cbid, String url, String path) {
        sHttp.HttpDownload(cbid, url, path);
    }

    public static void httpPost(int cbid, String url, String jsonParamData) {
        sHttp.HttpPost(cbid, url, jsonParamData);
    }

    /**
     * Failures are only logged, so the caller gets no result and no sign of an error.
     */
    public static void httpPostBinary(String url, byte[] data) {
        try {
            Http.HttpPostBinary(url, data);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads at most once every 2 s. For example, calls at t=1000 and t=2500 make one query and
     * return the cached value for the second, because the difference, 1500, is not above 2000.
     */
    public static int deviceUsedmemory() {
        long cur = System.currentTimeMillis();
        if (mLasttime == 0 || cur-mLasttime > 2000) {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // With a single pid the result has one entry, and the loop returns on that first
            // entry.
            int pids[] = new int[1];
            pids[0] = android.os.Process.myPid();
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for(int i= 0;i < memoryInfoArray.length ; i++) {
                Debug.MemoryInfo pidMemoryInfo = memoryInfoArray[i];
                mMayMemory = pidMemoryInfo.getTotalPss(); //KB
                mLasttime = cur;
                return mMayMemory;
            }
        }
        return mMayMemory;
    }

    public static void notificationOnce(String msg, int afterSecond, String title, int key) {
        // Note the order of the arguments: msg and title arrive as (msg, title) and are forwarded
        // as (title, msg).
        EJNotification.getInstance().pushOnce(title, msg, afterSecond, key);
    }

    public static void notificationCancelAll() {
        EJNotification.getInstance().cancelAll();
    }

    public static void notificationCancel(int key) {
        EJNotification.getInstance().cancel(key);
    }

    public static void notificationRepeating(String msg, String title, int hour_of_day, int minute_of_hour, int key) {
        EJNotification.getInstance().pushRepeating(title, msg, hour_of_day, minute_of_hour, key);
    }

    public static void scheduleNotificationWithMsg(byte[] msg, int second, byte[] title) {
        // This is the Timer-based path in AlertDlg, separate from the EJNotification calls above,
        // and notificationCancelAll does not stop it.
        sAlertDlg.scheduleNotificationWithMsg(msg, second, title);
    }

    public static void cancelAllLocalNotifications() {
        sAlertDlg.cancelAllLocalNotifications();
    }

    /**
     * L is the Lua state handle and is passed unchanged to luaInit together with false.
     */
    public static void initEJSdk(long L) {
        Log.d("LR","initEjSDK!");
        EjoySDK.getInstance().luaInit(L, false);
    }

    public static void freeEJSdk() {
        Log.d("LR","Free Ejoy Sdk!");
        EjoySDK.getInstance().luaFree();
    }

    public static String getDeviceID(){

        // Returns only the device model, so all devices of the same model return the same value.
        return android.os.Build.MODEL ;
    }
    public static String getUserID(){
        // Joins model, SDK level and the DeviceInfo id with "|", giving for example "X1|28|abc".
        return android.os.Build.MODEL+"|"+android.os.Build.VERSION.SDK_INT+"|"+ sDeviceInfo.getDeviceID();
    }
    public static String runCmd(String cmd ){
        return sDeviceInfo.runCmd(cmd);
    }

    public static int getBattery(){
        return sDeviceInfo.getBattery();
    }

    public static void terminateProcess(){
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Killing the process from the UI thread means that, when called from another
                // thread, the kill runs only after the UI work already queued ahead of it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public static void createAlertDlg(byte[] title, byte[] msg, String btn) {
        sAlertDlg.createAlertDlg(mContext, title, msg, btn);
    }

    public static void createAlertCBDlg(byte[] title, byte[] msg, int id, String btn0Title, String btn0Ud,String btn1Title, String btn1Ud,String btn2Title, String btn2Ud) {
        sAlertDlg.createAlertCBDlg(mContext, title, msg, id, btn0Title, btn0Ud, btn1Title, btn1Ud, btn2Title, btn2Ud);
    }

    public static void createAlertTextInputDlg(byte[] title, int id, String btnOk,String btnCancel, byte[] defaultStr) {
        sAlertDlg.createAlertTextInputDlg(mContext, title, id, btnOk, btnCancel, defaultStr);
    }

    public static String getNetwrok() {
        return sDeviceInfo.getNetwork();
    }

    public static String getProvidersName() {
        return sDeviceInfo.getProviderName();
    }

    public static String getAppVersionName() {
        // Returns null when there is no context or the package lookup fails; getAppVersionCode
        // returns 0 in the same cases.
        String appVersionName = null;
        if (mContext != null) {
            PackageManager pkgMgr = mContext.getPackageManager();
            if (pkgMgr != null) {
                PackageInfo info;
                try {
                    info = pkgMgr.getPackageInfo(mContext.getPackageName(), 0);
                    appVersionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return appVersionName;
    }

    public static int getAppVersionCode() {
        int appVersionCode = 0;
        if (mContext != null) {
            PackageManager pkgMgr = mContext.getPackageManager();
            if (pkgMgr != null) {
                PackageInfo info;
                try {
                    info = pkgMgr.getPackageInfo(mContext.getPackageName(), 0);
                    appVersionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return appVersionCode;
    }

    public static String getDefaultLanguage() {
        return sDeviceInfo.getDefaultLanguage();
    }

    public static void setScreenBrightness(int value) {
        sDeviceInfo.setScreenBrightness(value);
    }

    public static boolean startVoiceRecord(String fileName){
        return mEJVoic.startVoice(fileName);
    }

    public static void stopVoiceRecord(){
        mEJVoic.stopVoice();
    }

    public static void playVoiceRecord(String fileName){
        mEJVoic.playVoice(fileName);
    }

    //打开视频文件
    public static boolean loadVideo(String filePath) {
        // Runs on the caller's thread; any switch to the UI thread is left to LRMainActivity, and
        // the same holds for the other video calls.
        LRMainActivity activity = (LRMainActivity) mContext;
        return activity.loadVideo(filePath);
    }

    //开始播放
    public static boolean playVideo() {
        LRMainActivity activity = (LRMainActivity) mContext;
        return activity.playVideo();
    }

    //暂停视频播放
    public static void pauseVideo() {
        LRMainActivity activity = (LRMainActivity) mContext;
        activity.pauseVideo();
    }

    //继续播放视频
    public static void resumeVideo() {
        LRMainActivity activity = (LRMainActivity) mContext;
        activity.resumeVideo();
    }

    //重置视频
    public static void resetVideo() {
        LRMainActivity activity = (LRMainActivity) mContext;
        activity.resetVideo();
    }

    public static void finishActivity() {
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Takes a free text-field slot, sets its bounds and placeholder, and returns the slot index
     * that the setters below expect.
     */
    public static int getTextField(int x, int y, int w, int h, String placeHolderStr, boolean use_full_screen) {
        int idx = LRMainActivity.mTextFieldMgr.getTextfield(use_full_screen);
        LRMainActivity.mTextFieldMgr.setTextField(idx, x, y, w, h, placeHolderStr);
        return idx;
    }

    public static int getKeyBoardHeight() {
        return LRMainActivity.mTextFieldMgr.getKeyBoardHeight();
    }

    public static String getTextString(int idx) {
        return LRMainActivity.mTextFieldMgr.getTextString(idx);
    }

    public static void setTextString(int idx, String str) {
        LRMainActivity.mTextFieldMgr.setTextString(idx, str);
    }

    public static void setPlaceHolderString(int idx, String str) {
        LRMainActivity.mTextFieldMgr.setPlaceHolderString(idx, str);
    }

    public static void setPosition(int idx, int x, int y) {
        LRMainActivity.mTextFieldMgr.setPosition(idx, x, y);
    }

    public static void setvisible(int idx, boolean vi) {
        LRMainActivity.mTextFieldMgr.setvisible(idx, vi);
    }

    public static void setTextLimit(int idx, int maxTextCount) {
        LRMainActivity.mTextFieldMgr.setTextLimit(idx, maxTextCount);
    }

    public static void setTextColor(int idx, int r, int g, int b) {
        LRMainActivity.mTextFieldMgr.setTextColor(idx, r, g, b);
    }

    public static void pickupKeyboard(int idx) {
        // Forwards to the manager's packupKeyBoard for the field at idx.
        LRMainActivity.mTextFieldMgr.packupKeyBoard(idx);
    }

    public static void setDelayTriggerTime(int secondTime) {
        LRMainActivity.mTextFieldMgr.setDelayTriggerTime(secondTime);
    }

    public static void clearTextField() {
        LRMainActivity.mTextFieldMgr.clear();
    }

    /**
     * The clipboard is set on the UI thread, with the label "lr" on the plain-text clip.
     */
    public static void copyToClipboard(final String text) {
        final LRMainActivity activity = (LRMainActivity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("lr", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Casts mContext to LRMainActivity, so this needs init to have received that activity.
     */
    public static boolean isScreenOn() {
        LRMainActivity activity = (LRMainActivity) mContext;
        return activity.isScreenOn();
    }

    public static String getPackageName() {
        return mContext.getPackageName();
    }

    public static void clearFile(String filename){
        // Forwards the file name unchanged to the FileSystem helper created in init.
        sFileSystem.clearFile(filename);

    }

}
