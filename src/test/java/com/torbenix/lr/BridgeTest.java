/*
 * Exercises AndroidHelper's static bridge methods one area at a time. It checks their effects in
 * Robolectric's shadows (started intents, dialogs, alarms, notifications, clipboard, views, media
 * players) and in the engine's "lrgame" log lines or the local HTTP Server's last request. Two
 * shadows apply to every test here: DeviceMemory answers the process memory query, and
 * TestSupport.DeviceRecorder enforces a device recorder's rules on sampling rate, prepare and
 * stop. Each test starts with launch, so singletons, text fields and collected callbacks begin
 * empty. Asynchronous results are awaited with until, engineGets or luaGets, which all keep the
 * main looper running.
 */
package com.torbenix.lr;

import static com.torbenix.lr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * These shadows replace ActivityManager and MediaRecorder for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.DeviceMemory.class, DeviceRecorder.class})
public class BridgeTest {

    /** Plays the device's part in reporting this process's memory. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        /**
         * Returns a single MemoryInfo whatever pids are asked for; its dalvikPss of 1234 is what
         * deviceInfoComesFromTheDevice expects from deviceUsedmemory.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 1234;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    public void openUrlStartsAViewIntent() {
        LRMainActivity activity = launch();
        AndroidHelper.openUrl("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void httpResultsReachTheEngine() throws Exception {
        LRMainActivity activity = launch();
        Server server = new Server();
        // The first argument is the callback id; success arrives as the engine line
        // "nativeOnCallbackSuccess id body", so "hello" is the server's body.
        AndroidHelper.httpGet(1, server.url + "/get");
        engineGets("nativeOnCallbackSuccess 1 hello");
        AndroidHelper.httpPost(2, server.url + "/post", "{\"a\":1}");
        engineGets("nativeOnCallbackSuccess 2 hello");
        assertEquals("{\"a\":1}", new String(server.body));
        File file = new File(activity.getFilesDir(), "down.bin");
        AndroidHelper.httpDownload(3, server.url + "/down", file.getPath());
        // For a download the success line carries the HTTP status 200, not the body, and at least
        // one "nativeOnProgress 3 …" line comes before it.
        engineGets("nativeOnCallbackSuccess 3 200");
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("nativeOnProgress 3 ")));
        AndroidHelper.httpGet(4, server.url + "/404");
        // A 404 answer turns into the fail callback with the status code.
        engineGets("nativeOnCallbackFail 4 404");
    }

    @Test
    public void binaryAndFilePostsDeliverTheirBytes() throws Exception {
        launch();
        Server server = new Server();
        // The body is checked straight after the call, so the post must have completed by the time
        // httpPostBinary returns; the same holds for HttpPostFile below.
        AndroidHelper.httpPostBinary(server.url + "/bin", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, server.body);
        File file = File.createTempFile("upload", ".dat");
        Files.write(file.toPath(), "file body".getBytes());
        Http.HttpPostFile(server.url + "/file", file);
        assertEquals("file body", new String(server.body));
    }

    @Test
    public void upgradeDownloadsTheApkAndStartsTheInstall() throws Exception {
        LRMainActivity activity = launch();
        Server server = new Server();
        // upgradeApp(url, title, id) shows a ProgressDialog right away, then downloads in the
        // background; the install intent appears once the download ends, so it is polled.
        AndroidHelper.upgradeApp(server.url + "/app.apk", "Updating", 5);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The apk lands at a fixed name under external storage's download folder, and the install
        // intent points at that path with the package-archive MIME type.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/lr_upgrade_.apk");
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("hello", new String(Files.readAllBytes(apk.toPath())));
        // A 404 download reports "download_fail" under the given id, and cancelling the progress
        // dialog reports "cancel"; both go through nativeOnCallbackFail.
        AndroidHelper.upgradeApp(server.url + "/404.apk", "Updating", 6);
        engineGets("nativeOnCallbackFail 6 download_fail");
        AndroidHelper.upgradeApp(server.url + "/app.apk", "Updating", 7);
        ShadowDialog.getLatestDialog().cancel();
        engineGets("nativeOnCallbackFail 7 cancel");
        // The download holds a wake lock, and the lock is released after the cancel, possibly
        // later than the callback.
        until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        LRMainActivity activity = launch();
        // getUserID joins model, SDK level and ANDROID_ID with "|", so setting ANDROID_ID to
        // "ab12" fixes the last part.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12");
        assertEquals(Build.MODEL, AndroidHelper.getDeviceID());
        assertEquals(Build.MODEL + "|" + Build.VERSION.SDK_INT + "|ab12", AndroidHelper.getUserID());
        // Level 30 out of scale 50 is 30 * 100 / 50 = 60 percent; the broadcast is delivered
        // through the main looper, so the value is polled.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        until(() -> AndroidHelper.getBattery() == 60);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each active network type maps to a name: WIFI to "wifi", MOBILE to "mobile", and no
        // active network to "none".
        assertEquals("wifi", AndroidHelper.getNetwrok());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("mobile", AndroidHelper.getNetwrok());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", AndroidHelper.getNetwrok());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", AndroidHelper.getProvidersName());
        assertEquals(Locale.getDefault().toString(), AndroidHelper.getDefaultLanguage());
        // Brightness is given on a 0 to 255 scale and stored as a window fraction: 51 / 255 = 0.2.
        AndroidHelper.setScreenBrightness(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // runCmd returns the command's output including its trailing newline, and an empty string
        // when the command cannot run.
        assertEquals("hi\n", AndroidHelper.runCmd("echo hi"));
        assertEquals("", AndroidHelper.runCmd("/no/such/command"));
        assertEquals(1234, AndroidHelper.deviceUsedmemory());
        assertTrue(AndroidHelper.isScreenOn());
        assertEquals("com.albevia.tks.g", AndroidHelper.getPackageName());
        assertEquals("1.0", AndroidHelper.getAppVersionName());
        assertEquals(1, AndroidHelper.getAppVersionCode());
    }

    @Test
    public void alarmNotificationsAreSetFiredAndCancelled() throws Exception {
        LRMainActivity activity = launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        // Arguments are message, delay in seconds, title and id: 60 seconds gives an RTC_WAKEUP
        // alarm at about now + 60000 ms, within the 2-second tolerance.
        AndroidHelper.notificationOnce("Come back", 60, "Game", 7);
        ShadowAlarmManager.ScheduledAlarm once = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, once.getType());
        assertEquals(now + 60000, once.getTriggerAtMs(), 2000);
        Intent fired = shadowOf(once.operation).getSavedIntent();
        assertEquals(EJNotification.NotifyAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // Calling the receiver with the alarm's saved intent does what firing the alarm would do:
        // notification 7 shows the message and the title.
        new EJNotification.NotifyAlarmReceiver().onReceive(activity, fired);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Come back", shadowOf(shadowOf(nm).getNotification(7)).getContentText());
        assertEquals("Game", shadowOf(shadowOf(nm).getNotification(7)).getContentTitle());

        // The chosen time is one minute ago, so today's slot has passed and the first trigger is
        // the same hour and minute tomorrow at second 0; for example, at 10:30:15 the repeat is
        // set for 10:29, so it first fires tomorrow at 10:29:00.000 and then every day.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, -1);
        AndroidHelper.notificationRepeating("Daily", "Game", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE), 8);
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().get(1);
        assertEquals(next.getTimeInMillis(), daily.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // Cancelling id 7 leaves only the daily alarm (id 8); cancelAll then removes that one too.
        AndroidHelper.notificationCancel(7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        AndroidHelper.notificationCancelAll();
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The alarm fires in a new process, where no activity has started.
        Field context = EJNotification.class.getDeclaredField("mContext");
        // Clearing EJNotification's context and the activity instance makes the receiver rely only
        // on the context it is handed.
        context.setAccessible(true);
        context.set(EJNotification.getInstance(), null);
        Field instance = LRMainActivity.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The NOTIFICATION_KEY extra overrides the id, so the notification is posted as 9 with the
        // same message.
        new EJNotification.NotifyAlarmReceiver().onReceive(activity.getApplicationContext(), fired.putExtra(EJNotification.NotifyAlarmReceiver.NOTIFICATION_KEY, 9));
        nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Come back", shadowOf(shadowOf(nm).getNotification(9)).getContentText());
    }

    @Test
    public void timerNotificationsPostAfterTheDelayUnlessCancelled() throws Exception {
        LRMainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Arguments are message bytes, delay and title bytes; cancelAllLocalNotifications drops
        // both pending posts, so only the third one is ever shown, under notification id 0.
        AndroidHelper.scheduleNotificationWithMsg("later".getBytes(), 1, "Title".getBytes());
        AndroidHelper.scheduleNotificationWithMsg("never".getBytes(), 1, "Title".getBytes());
        AndroidHelper.cancelAllLocalNotifications();
        AndroidHelper.scheduleNotificationWithMsg("later".getBytes(), 1, "Title".getBytes());
        // Nothing is posted at once; the post waits for the delay, which until then polls.
        assertNull(shadowOf(nm).getNotification(0));
        until(() -> shadowOf(nm).getNotification(0) != null);
        assertEquals("later", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
        // After a further pause exactly one notification exists, which shows that the cancelled
        // "never" post did not fire.
        Thread.sleep(300);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void dialogsReportTheirButtonsToTheEngine() {
        launch();
        AndroidHelper.createAlertDlg("Hi".getBytes(), "Msg".getBytes(), "OK");
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Msg", shadowOf(plain).getMessage());
        assertEquals("OK", plain.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Arguments are title, message, callback id, then label and value pairs for the positive,
        // negative and neutral buttons; an empty neutral label leaves that button hidden.
        AndroidHelper.createAlertCBDlg("T".getBytes(), "M".getBytes(), 9, "Yes", "y", "No", "n", "", "");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(choice.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        // A click reports the button's value with the id as "nativeMessage 9 y".
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        engineGets("nativeMessage 9 y");
        AndroidHelper.createAlertCBDlg("T".getBytes(), "M".getBytes(), 10, "Yes", "y", "No", "n", "", "");
        // Cancelling the dialog reports the negative button's value.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        engineGets("nativeMessage 10 n");

        // The last argument pre-fills the input; OK reports the typed text, and Cancel reports
        // "nativeMessageNull id" with no text.
        AndroidHelper.createAlertTextInputDlg("Name".getBytes(), 11, "OK", "Cancel", "def".getBytes());
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(input).getView();
        assertEquals("def", field.getText().toString());
        field.setText("typed");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        engineGets("nativeMessage 11 typed");
        AndroidHelper.createAlertTextInputDlg("Name".getBytes(), 12, "OK", "Cancel", "".getBytes());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        engineGets("nativeMessageNull 12");
    }

    @Test
    public void textFieldsFollowTheEngine() {
        LRMainActivity activity = launch();
        // getTextField returns a handle that the other text calls take; the EditText it makes is
        // added as the frame layout's last child, using the given width.
        int idx = AndroidHelper.getTextField(10, 20, 300, 40, "Name?", false);
        EditText field = (EditText) activity.mFrameLayout.getChildAt(activity.mFrameLayout.getChildCount() - 1);
        assertEquals("Name?", field.getHint().toString());
        assertEquals(300, field.getLayoutParams().width);
        AndroidHelper.setTextString(idx, "abc");
        assertEquals("abc", AndroidHelper.getTextString(idx));
        AndroidHelper.setPlaceHolderString(idx, "Other");
        assertEquals("Other", field.getHint().toString());
        AndroidHelper.setPosition(idx, 50, 60);
        assertEquals(55f, field.getTranslationY(), 0.01f);
        // The limit applies to later text: setting "abcdef" with a limit of 2 keeps "ab".
        AndroidHelper.setTextLimit(idx, 2);
        AndroidHelper.setTextString(idx, "abcdef");
        assertEquals("ab", AndroidHelper.getTextString(idx));
        AndroidHelper.setTextColor(idx, 255, 0, 0);
        // Components 255, 0, 0 become the opaque ARGB color 0xffff0000.
        assertEquals(0xffff0000, field.getCurrentTextColor());
        AndroidHelper.setvisible(idx, false);
        assertEquals(android.view.View.INVISIBLE, field.getVisibility());
        AndroidHelper.setvisible(idx, true);

        AndroidHelper.setDelayTriggerTime(10);
        AndroidHelper.pickupKeyboard(idx);
        engineGets("textFieldBegin " + idx);
        assertEquals(0, AndroidHelper.getKeyBoardHeight());
        // The IME done action reports return and then end for the field's handle.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        engineGets("textFieldReturn " + idx);
        engineGets("textFieldEnd " + idx);
        AndroidHelper.clearTextField();
        // clearTextField removes the fields from the layout.
        assertNull(field.getParent());

        int editing = AndroidHelper.getTextField(10, 20, 300, 40, "", false);
        AndroidHelper.pickupKeyboard(editing);
        // Each pass flushes the GL queue before counting, and the wait lasts until two
        // "textFieldBegin" lines for the new handle have been logged.
        until(() -> {
            gl();
            return Collections.frequency(engine(), "textFieldBegin " + editing) == 2;
        });
        AndroidHelper.clearTextField();
        long t = SystemClock.uptimeMillis();
        // A touch on the GL view after the fields are cleared, followed by running the main
        // looper, must not throw.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        int[] handles = new int[2];
        // Two fields made in one task on the GL thread must still get distinct handles.
        view.queueEvent(() -> {
            handles[0] = AndroidHelper.getTextField(0, 0, 9, 9, "", false);
            handles[1] = AndroidHelper.getTextField(0, 0, 9, 9, "", false);
        });
        gl();
        assertNotEquals(handles[0], handles[1]);
    }

    @Test
    public void videoReportsErrorReadyPlayAndEnd() {
        LRMainActivity activity = launch();
        // A missing file yields "videoError" once the surface exists; resetVideo clears that
        // player before the next load.
        AndroidHelper.loadVideo("no_such_video.mp4");
        surfaceCreated(activity);
        engineGets("videoError");
        AndroidHelper.resetVideo();

        // Every source reports a 1000 ms duration so that preparing succeeds, and the create
        // listener keeps the player for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        // A file shipped with the app serves as the video source.
        AndroidHelper.loadVideo("ejoysdk_lua/ejoysdk_loader.lua");
        surfaceCreated(activity);
        engineGets("videoReady");
        AndroidHelper.playVideo();
        until(() -> player[0].isPlaying());
        AndroidHelper.pauseVideo();
        until(() -> !player[0].isPlaying());
        AndroidHelper.resumeVideo();
        until(() -> player[0].isPlaying());
        // Invoking completion by hand is what produces "videoEnd".
        shadowOf(player[0]).invokeCompletionListener();
        engineGets("videoEnd");
    }

    /** Plays the system's part: the video view's surface is created. */
    private static void surfaceCreated(LRMainActivity activity) {
        // Running the main looper first lets the video view be added; it is the layout's last
        // child and holds the SurfaceView first, whose callbacks are then invoked by hand.
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView video = (SurfaceView) ((ViewGroup) activity.mFrameLayout.getChildAt(activity.mFrameLayout.getChildCount() - 1)).getChildAt(0);
        SurfaceHolder holder = video.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
    }

    @Test
    public void voiceRecordsAndPlays() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // The listener is set before launch so that it sees the player that playVoiceRecord
        // creates.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        LRMainActivity activity = launch();
        File file = new File(activity.getFilesDir(), "voice.amr");
        // Starting succeeds and asks for RECORD_AUDIO.
        assertTrue(AndroidHelper.startVoiceRecord(file.getPath()));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AndroidHelper.stopVoiceRecord(); // nothing was recorded: the device's stop fails
        // Even though stop failed, the recorder ends up released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.latest.getState());
        // Media info registered for the recording's path lets the player prepare and start.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        AndroidHelper.playVoiceRecord(file.getPath());
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void clipboardFilesAndExit() throws Exception {
        LRMainActivity activity = launch();
        AndroidHelper.copyToClipboard("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        File file = new File(activity.getFilesDir(), "gone.txt");
        Files.write(file.toPath(), "x".getBytes());
        // clearFile deletes the file at the given path.
        AndroidHelper.clearFile(file.getPath());
        assertFalse(file.exists());
        AndroidHelper.finishActivity();
        assertTrue(activity.isFinishing());
        // terminateProcess kills the current pid.
        AndroidHelper.terminateProcess();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
