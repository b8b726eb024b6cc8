/*
 * Robolectric tests that drive the script bridge as Lua would, through LuaCall.invoke, sync_call
 * and async_call with JSON parameters, then check the shadowed Android services and the replies.
 * Each test starts with launch(), and helpers from the statically imported TestSupport read queued
 * Lua callbacks and engine calls. The DeviceRecorder shadow exposes the latest recorder's state.
 * Parameters use single quotes and unquoted keys, a lenient form that org.json accepts.
 */
package com.torbenix.ejoysdk;

import static com.torbenix.lr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torbenix.lr.AndroidHelper;
import com.torbenix.lr.LRMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceRecorder.class)
public class ScriptTest {

    /**
     * Parses the reply string of a synchronous call as JSON.
     */
    private static JSONObject sync(String type, String json) throws Exception {
        return new JSONObject(LuaCall.sync_call(type, json, null));
    }

    @Test
    public void keystoreKeepsValuesPerService() throws Exception {
        launch();
        LuaCall.invoke("KEYSTORE_SET", "{service:'a', key:'k', value:'v'}", null);
        LuaCall.invoke("KEYSTORE_SET", "{service:'a', key:'k2', value:'v2'}", null);
        assertEquals("v", sync("KEYSTORE_GET", "{service:'a', key:'k'}").getString("value"));
        // Keys are scoped by service, so the same key under service b finds nothing.
        assertFalse(sync("KEYSTORE_GET", "{service:'b', key:'k'}").has("value"));
        LuaCall.invoke("KEYSTORE_DELETE", "{service:'a', key:'k'}", null);
        assertFalse(sync("KEYSTORE_GET", "{service:'a', key:'k'}").has("value"));
        // Clearing service a removes k2 too, though only k was deleted on its own.
        LuaCall.invoke("KEYSTORE_CLEAR", "{service:'a'}", null);
        assertFalse(sync("KEYSTORE_GET", "{service:'a', key:'k2'}").has("value"));
    }

    @Test
    public void sysinfoComesFromTheDevice() throws Exception {
        LRMainActivity activity = launch();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000;
        info.availMem = 1000;
        info.threshold = 500;
        // The shadowed memory info is what the memory query reads; lowMemory stays false.
        shadowOf(am).setMemoryInfo(info);
        // The exact string follows the order of the puts: total, avail, threshold, low.
        assertEquals("{\"total\":4000,\"avail\":1000,\"threshold\":500,\"low\":false}", LuaCall.sync_call("SYSINFO_MEMORY", "{}", null));
        JSONObject screen = sync("SYSINFO_SCREEN", "{}");
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, screen.getInt("width"));
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi, screen.getInt("dpi"));
        assertEquals(am.getDeviceConfigurationInfo().getGlEsVersion(), sync("SYSINFO_OPENGL", "{}").getString("version"));
        // The id is written first so the IDFA query returns it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", sync("SYSINFO_IDFA", "{}").getString("idfa"));
        LuaCall.invoke("SYSINFO_OPEN_URL", "{url:'https://example.com/x'}", null);
        // Robolectric records the started intent instead of launching anything.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/x", opened.getDataString());
    }

    @Test
    public void toastLogAndSettings() {
        LRMainActivity activity = launch();
        LuaCall.invoke("TOAST_OPEN", "{text:'hello'}", null);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        LuaCall.invoke("LOG_PARAMS", "{a:1}", null);
        LuaCall.invoke("GOTO_APPLICATION_SETTINGS", "{}", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package-scheme URI naming the app itself, as Uri.fromParts builds it.
        assertEquals("package:com.albevia.tks.g", settings.getDataString());
    }

    @Test
    public void modalRepliesWithTheButtonPressed() throws Exception {
        launch();
        // The three labels fill positive, negative and neutral in order, so no is the negative
        // button, and pressing it replies index 1 to callback 5.
        LuaCall.async_call("MODAL_OPEN", 5, "{title:'T', message:'M', buttons:['yes','no','later']}", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("M", shadowOf(dialog).getMessage());
        // A non-cancelable dialog can end only through a button, so a reply always follows.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("no", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, reply(5).getInt("index"));
    }

    @Test
    public void webviewOpensReportsAndCloses() throws Exception {
        LRMainActivity activity = launch();
        LuaCall.invoke("WEBVIEW_OPEN", "{url:'https://example.com/'}", null);
        assertTrue(sync("WEBVIEW_IS_OPENED", "{}").getBoolean("opened"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view was added last to the content view, so it is the final child.
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/");
        // org.json writes each slash in the URL as an escaped slash, hence the escapes in the
        // expected string.
        assertEquals("{\"type\":\"PAGE_FINISHED\",\"url\":\"https:\\/\\/example.com\\/\"}", luaGets("WEBVIEW_EVENT", 0).msg);
        LuaCall.invoke("WEBVIEW_CLOSE", "{}", null);
        assertEquals("CLOSED", new JSONObject(luaGets("WEBVIEW_EVENT", 0).msg).getString("type"));
        assertFalse(sync("WEBVIEW_IS_OPENED", "{}").getBoolean("opened"));
        // Close removed the view from its parent, so the old reference has none.
        assertNull(web.getParent());
    }

    @Test
    public void checkPermissionGrantedOrDeniedWithoutAsking() throws Exception {
        LRMainActivity activity = launch();
        // With show_permission_request false no request may be made, which the null last-requested
        // permission confirms.
        LuaCall.async_call("CHECK_PERMISSION", 1, "{permission:'android.permission.CAMERA', show_permission_request:false}", null);
        assertEquals("{\"succ\":false,\"code\":\"PERMISSION_DENIED\"}", luaGets("ASYNC_CALL", 1).msg);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Once granted, the check answers at once even with the default flag to show a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LuaCall.async_call("CHECK_PERMISSION", 2, "{permission:'android.permission.CAMERA'}", null);
        assertEquals("{\"succ\":true,\"code\":\"PERMISSION_GRANTED\"}", luaGets("ASYNC_CALL", 2).msg);
    }

    @Test
    public void checkPermissionAsksThenAnswersOnResumeAndNeverShowsAfterNeverAskAgain() throws Exception {
        ActivityController<LRMainActivity> controller = launch(new Intent());
        LRMainActivity activity = controller.get();
        // The first check shows the dialog; the reply for 3 comes only from the resume after the
        // grant.
        LuaCall.async_call("CHECK_PERMISSION", 3, "{permission:'android.permission.CAMERA'}", null);
        assertEquals(EjoyPermissionHelper.REQUEST_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals("PERMISSION_GRANTED", reply(3).getString("code"));

        // READ_CONTACTS is never granted, so this first ask is remembered in preferences and the
        // resume answers denied.
        LuaCall.async_call("CHECK_PERMISSION", 4, "{permission:'android.permission.READ_CONTACTS'}", null);
        controller.pause().resume();
        assertEquals("PERMISSION_DENIED", reply(4).getString("code"));
        // Asked before but with a rationale to show means the user only declined, so the dialog is
        // requested again and the resume answers.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        LuaCall.async_call("CHECK_PERMISSION", 5, "{permission:'android.permission.READ_CONTACTS'}", null);
        controller.pause().resume();
        assertEquals("PERMISSION_DENIED", reply(5).getString("code"));
        // Asked before with no rationale reads as never ask again, answered at once without a
        // resume.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        LuaCall.async_call("CHECK_PERMISSION", 6, "{permission:'android.permission.READ_CONTACTS'}", null);
        assertEquals("PERMISSION_REQUEST_NEVER_SHOW", reply(6).getString("code"));
    }

    @Test
    public void mediaRecordsPlaysAndDeletes() throws Exception {
        LRMainActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Recordings live in a records folder under the cache dir, which MEDIA_RECORD_DIR reports.
        File dir = new File(activity.getCacheDir(), "records");
        assertEquals(dir.getAbsolutePath(), sync("MEDIA_RECORD_DIR", "{}").getString("path"));
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{filename:'voice', format:'m4a'}", null);
        assertTrue(reply(1).getBoolean("succ"));
        Files.write(new File(dir, "voice.m4a").toPath(), "sound".getBytes()); // what the microphone recorded
        LuaCall.async_call("MEDIA_STOP_RECORD", 2, "{}", null);
        EjoySDK.LuaCallbackAction stop = luaGets("ASYNC_CALL", 2);
        // filesize 5 is the length of the bytes written, and the reply chunk carries those bytes.
        assertEquals("{\"was_recording\":true,\"filesize\":5,\"filename\":\"voice.m4a\",\"format\":\"m4a\"}", stop.msg);
        assertEquals("sound", new String(stop.chunk));

        String path = new File(dir, "voice.m4a").getAbsolutePath();
        // Registering media info for the path, a 1000 ms duration with no preparation delay, lets
        // the shadowed player accept the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        LuaCall.async_call("MEDIA_START_PLAY", 3, "{filename:'voice', format:'m4a'}", null);
        assertTrue(reply(3).getBoolean("succ"));
        LuaCall.async_call("MEDIA_STOP_PLAY", 4, "{}", null);
        assertTrue(reply(4).getBoolean("was_playing"));
        LuaCall.async_call("MEDIA_DELETE", 5, "{filename:'voice'}", null);
        // Deleting by name alone removed the one recording and its file.
        assertEquals(1, reply(5).getInt("deleted_count"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void failedRecordingsReplyAndFreeTheRecorder() throws Exception {
        LRMainActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A wav format fails to start, and the stop after it still replies.
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{format:'wav'}", null);
        assertFalse(reply(1).getBoolean("succ"));
        LuaCall.async_call("MEDIA_STOP_RECORD", 2, "{}", null);
        reply(2);
        // A zero sampling rate also fails, and the stop after it reports that nothing was
        // recording.
        LuaCall.async_call("MEDIA_START_RECORD", 3, "{sampling_rate:0}", null);
        assertFalse(reply(3).getBoolean("succ"));
        LuaCall.async_call("MEDIA_STOP_RECORD", 4, "{}", null);
        assertFalse(reply(4).getBoolean("was_recording"));
        LuaCall.async_call("MEDIA_START_RECORD", 5, "{}", null);
        assertTrue(reply(5).getBoolean("succ"));
        LuaCall.async_call("MEDIA_STOP_RECORD", 6, "{}", null); // nothing was recorded yet
        assertEquals(0, reply(6).getInt("filesize"));
        // After the last stop the latest recorder is in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.latest.getState());
    }

    @Test
    public void recordWithoutPermissionGivesPermissionCodes() throws Exception {
        LRMainActivity activity = launch();
        // Without RECORD_AUDIO, an explicit false answers PERMISSION_DENIED; the default asks and
        // answers PERMISSION_REQUEST_SHOWN at once rather than waiting for a resume as
        // CHECK_PERMISSION does.
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{show_permission_request:false}", null);
        assertEquals("PERMISSION_DENIED", reply(1).getString("code"));
        LuaCall.async_call("MEDIA_START_RECORD", 2, "{}", null);
        assertEquals("PERMISSION_REQUEST_SHOWN", reply(2).getString("code"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void timerRepliesAfterTheInterval() throws Exception {
        launch();
        long start = System.currentTimeMillis();
        // interval counts seconds: 1 means the reply, an empty object, comes no sooner than 1000
        // ms after the call.
        LuaCall.async_call("TIMER_ONCE", 9, "{interval:1}", null);
        assertEquals(0, reply(9).length());
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void callbacksQueueUntilLuaAttachesAndAfterItIsFreed() throws Exception {
        launch();
        // With no Lua state attached the three responses queue, and LuaCall.tick hands back the
        // oldest, cbid 1.
        for (int i = 1; i <= 3; i++) LuaCall.onAsyncCallResponse(i, new JSONObject().put("n", i), null);
        assertEquals(1, LuaCall.tick().cbid);
        // After attaching state 42 the engine gets response 2, and the tick for state 42 delivers
        // 3.
        AndroidHelper.initEJSdk(42);
        engineGets("luaCallback 42 ASYNC_CALL 2 {\"n\":2} null");
        EjoySDK.getInstance().tick(42, false);
        engineGets("luaCallback 42 ASYNC_CALL 3 {\"n\":3} null");
        // The chunk reaches the engine as ok: the bytes from the zero on do not appear.
        LuaCall.onAsyncCallResponse(4, new JSONObject(), new byte[]{'o', 'k', 0, 'x'});
        engineGets("luaCallback 42 ASYNC_CALL 4 {} ok");
        // Attaching also initialized the SDK in the engine with state 42 and the activity's
        // assets.
        assertTrue(engine().contains("ejoySDKinit 42 " + EjoySDK.getInstance().getCtx().getAssets()));
        // After freeing, responses queue again for LuaCall.tick, and an empty queue yields null.
        AndroidHelper.freeEJSdk();
        LuaCall.onAsyncCallResponse(5, new JSONObject(), null);
        assertEquals(5, LuaCall.tick().cbid);
        assertNull(LuaCall.tick());
    }

    @Test
    public void launchUrlReachesLua() throws Exception {
        // A view intent carrying a custom-scheme URL at launch reaches Lua as an APP_EVENT of type
        // handleOpenUrl with that URL.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lr://open?id=7")));
        JSONObject event = new JSONObject(luaGets("APP_EVENT", 0).msg);
        assertEquals("handleOpenUrl", event.getString("type"));
        assertEquals("lr://open?id=7", event.getString("url"));
    }

    @Test
    public void luaLoaderRunsInTheLuaState() {
        launch();
        // The loader runs its code through nativeDoString in state 7; only the start of that call
        // is checked.
        AndroidHelper.initEJSdk(7);
        EjoySDK.getInstance().initLuaLoader();
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("nativeDoString 7 -- ")));
    }
}
