/*
 * Connects an Android activity, the UniSDK proxy and a native Lua state. A singleton made by init
 * registers UniSDK init, auth and pay listeners. Their results are packed as JSON and sent through
 * onLuaCallback, and some lifecycle methods also raise app events there. While luaState is zero,
 * these callbacks wait in a concurrent queue. Once a state is set, they go straight to the native
 * luaCallback, posted through the handler when one was given. tick and LuaCall.tick drain the
 * queue, and doString runs Lua source natively and keeps its result for getLastResult.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.InitCallback;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoySDK {

    /**
     * Singleton replaced on every init call; getInstance only asserts that it is set, so it must
     * be created before any other class uses EjoySDK.getInstance().
     */
    private static EjoySDK _gSDK = null;

    private Activity ctx = null;
    private Queue<LuaCallbackAction> actionQueue  = null;
    /**
     * Zero means no Lua state is attached and callbacks are queued. Being volatile, a value
     * written by luaInit or luaFree on one thread is seen by threads that call onLuaCallback.
     */
    private volatile long luaState = 0;
    /**
     * When non-null, every native callback is posted through this handler instead of running on
     * the thread that raised it.
     */
    private LuaCallbackHandler handler = null;
    /**
     * Holds the string returned by the latest doString that ran; it starts empty and is left
     * unchanged when doString(String) is skipped.
     */
    private String lastRet = "";

    /**
     * Each callback to Lua is a type string plus an integer id. For APP_EVENT and UNISDK_EVENT the
     * id selects the event kind, while ASYNC_CALL uses it as the caller's callback id.
     */
    private static final String APP_EVENT = "APP_EVENT";
    private static final int APP_ON_URL = 0;
    private static final int APP_ON_STOP = 1;
    private static final int APP_ON_BACK_PRESS = 2;

    private static final String UNISDK_EVENT = "UNISDK_EVENT";
    private static final int UNISDK_EVENT_LOGIN = 1;
    private static final int UNISDK_EVENT_LOGOUT = 2;
    private static final int UNISDK_EVENT_PAY = 3;
    private static final int UNISDK_EVENT_EVENT = 4;

    private static final String UNISDK = "UNISDK";

    private static final String TAG = "EjoySDK";

    /**
     * All listener results go through onLuaCallback, so events raised before Lua is ready wait in
     * actionQueue instead of being lost.
     */
    private EjoySDK(Activity ctx, LuaCallbackHandler handler) {
        this.ctx = ctx;
        this.actionQueue =  new ConcurrentLinkedQueue<>();
        this.handler = handler;

        //初始化 UniSDK
        SDKProxy.getInstance().init(ctx, new InitCallback() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "init unisdk ok");
            }

            @Override
            public void onInitFailure(String msg) {
                // An init failure reaches Lua under the UNISDK type with id 0 and the raw message,
                // not wrapped in JSON.
                onLuaCallback(UNISDK, 0, msg, null);
            }
            /* Async call 回调 */
            @Override
            public void onAsyncCallResult(String _Channel, String _callType, int cbId, String json, byte[] chunk) {
                // The cbId chosen by the caller is passed back unchanged, so Lua can match this
                // result to its request.
                onLuaCallback("ASYNC_CALL", cbId, json, chunk);
            }
            /* Event 上抛的消息 */
            @Override
            public void onEvent(String channel, String type, String json, byte[] chunk) {
                // If json cannot be parsed, the JSONException is caught and the event is dropped
                // without any callback to Lua.
                JSONObject body = null;
                try {
                    body = new JSONObject(json);
                    JSONObject ret = new JSONObject();
                    ret.put("channel", channel);
                    ret.put("type", type);
                    ret.put("body", body);
                    onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EVENT, ret.toString(), chunk);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        SDKProxy.getInstance().setAuthListener(ctx, new AuthListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo, JSONObject jsonObject) {
                Log.d(TAG, "unisdk login success");
                // If a put throws, the object built so far is still sent to Lua.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("succ", true);
                    ret.put("channel", userInfo.channel);
                    ret.put("channel_product_code", userInfo.channelProductCode);
                    ret.put("user_id", userInfo.userId);
                    ret.put("token", userInfo.token);
                    ret.put("ext_params", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The login success and login failure results share the same id; Lua tells them
                // apart by the succ field.
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGIN, ret, null);
            }

            @Override
            public void onLoginFailure(String channel, AUTH_ERROR auth_error, String msg, JSONObject jsonObject) {
                Log.d(TAG, "unisdk login failure");
                JSONObject ret = new JSONObject();
                try {
                    ret.put("succ", false);
                    ret.put("channel", channel);
                    ret.put("code", auth_error);
                    ret.put("msg", msg);
                    ret.put("ext_params", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGIN, ret, null);
            }

            @Override
            public void onLogout(String channel, JSONObject jsonObject) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("channel", channel);
                    ret.put("ext_params", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGOUT, ret, null);
            }
        });
        // Pay success and pay failure both arrive as UNISDK_EVENT_PAY and are told apart by succ.
        // A failure also carries error_code as the enum constant's name.
        SDKProxy.getInstance().setPayListener(ctx, new PayListener() {
            @Override
            public void onSuccess(String channel, String orderId, JSONObject jsonObject) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("succ", true);
                    ret.put("channel", channel);
                    ret.put("order_id", orderId);
                    ret.put("ext", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_PAY, ret, null);
            }

            @Override
            public void onFailure(String channel, String orderId, PAY_ERROR pay_error, String msg, JSONObject jsonObject) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("succ", false);
                    ret.put("channel", channel);
                    ret.put("order_id", orderId);
                    ret.put("error_code", pay_error.name());
                    ret.put("error_message", msg);
                    ret.put("ext", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_PAY, ret, null);
            }
        });
    }

    /**
     * Must run before getInstance is used. Calling it again builds a new instance and registers
     * fresh listeners with SDKProxy.
     */
    static public void init(Activity ctx, LuaCallbackHandler handler) {
        _gSDK = new EjoySDK(ctx, handler);
    }

    /**
     * Native ejoySDKinit receives the given state and the asset manager and returns the main state
     * pointer. In passive mode that pointer is not stored, so callbacks keep queueing until
     * someone drains them with tick. Otherwise it becomes luaState and tick delivers only the
     * oldest queued callback; the rest stay queued until another tick.
     */
    public void luaInit(long luaStatePtr, boolean passive){
        AssetManager mgr = this.ctx.getAssets();
        long mainStatePtr = ejoySDKinit(luaStatePtr, mgr);
        if (!passive) {
            assert(handler != null);
            this.luaState = mainStatePtr;
            Log.d(TAG, "setup luaState: " + (this.luaState) + "/" + (luaStatePtr));
            tick(mainStatePtr, true);
        }
    }

    /**
     * Only resets the pointer so that later callbacks queue again. It does not close the state;
     * luaClose does that.
     */
    public void luaFree() {
        this.luaState = 0;
    }


    static public EjoySDK getInstance() {
        assert(_gSDK != null);
        return _gSDK;
    }

    /**
     * A launch URI is sent to Lua as APP_ON_URL. If no Lua state is attached yet, it waits in the
     * queue.
     */
    public void onCreate(Activity activity) {
        SDKProxy.getInstance().onCreate(activity);
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            String url = uri.toString();
            Log.d(TAG, url);
            handleOpenUrl(url);
        }
    }

    public void onStop(Activity activity) {
        SDKProxy.getInstance().onStop(activity);
        // Lua is notified only after UniSDK has handled the stop.
        onLuaCallback(APP_EVENT, APP_ON_STOP, "{}", null);
    }

    public void onDestroy(Activity activity) {
        SDKProxy.getInstance().onDestroy(activity);
    }

    public void onResume(Activity activity) {
        // GrantDelegate is resumed before UniSDK sees the resume.
        GrantDelegate.onResume();
        SDKProxy.getInstance().onResume(activity);
    }

    public void onPause(Activity activity) {
        SDKProxy.getInstance().onPause(activity);
    }

    public void onStart(Activity activity) {
        SDKProxy.getInstance().onStart(activity);
    }

    public void onRestart(Activity activity) {
        SDKProxy.getInstance().onRestart(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        SDKProxy.getInstance().onNewIntent(activity, intent);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SDKProxy.getInstance().onConfigurationChanged(activity, newConfig);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        SDKProxy.getInstance().onSaveInstanceState(activity, outState);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        SDKProxy.getInstance().onWindowFocusChanged(activity, hasFocus);
    }

    /**
     * The intent is not used; only the APP_ON_BACK_PRESS event is raised.
     */
    public void onBackPress(Intent intent) {
        onLuaCallback(APP_EVENT, APP_ON_BACK_PRESS, "{}",  null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results of the permission request code are not forwarded to UniSDK.
        if (requestCode != EjoyPermissionHelper.REQUEST_PERMISSION_CODE ) {
            SDKProxy.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public String getLastResult() {
        return this.lastRet;
    }

    /**
     * With no state attached this does nothing, and getLastResult keeps returning the previous
     * result.
     */
    public void doString(String luaCode) {
        if ( luaState != 0 ) {
            this.lastRet = nativeDoString(luaState, luaCode);
        }
    }

    /**
     * Uses the given pointer without checking it for zero.
     */
    public void doString(long luaState, String luaCode) {
        this.lastRet = nativeDoString(luaState, luaCode);
    }


    public static void output(String output) {
        Log.d(TAG, output);
    }

    /**
     * Reads the loader script from assets into one buffer and runs it through doString(String). It
     * therefore has no effect until a non-passive luaInit has set luaState. An IOException is only
     * printed.
     */
    public void initLuaLoader() {
        try {
            InputStream input = this.ctx.getAssets().open("ejoysdk_lua/ejoysdk_loader.lua");
            int size = input.available();
            byte[] data = new byte[size];
            input.read(data);
            input.close();
            String lua_string = new String(data );
            this.doString(lua_string);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Activity getCtx() {
        return this.ctx;
    }

    /**
     * Serializes the object and delegates to the string overload, so a null jobj throws here.
     */
    public void onLuaCallback(String cb_type, int cbid, JSONObject jobj, byte[] chunk) {
        this.onLuaCallback(cb_type, cbid, jobj.toString(), chunk);
    }

    /**
     * Queued actions do not record a state: each is later delivered to whatever pointer tick
     * receives.
     */
    public void onLuaCallback(String cb_type, int cbid, String msg, byte[] chunk) {
        if ( luaState == 0 ) {
            this.actionQueue.add(new LuaCallbackAction(cb_type, cbid, msg, chunk));
        } else {
            onLuaCallback(luaState, cb_type, cbid, msg, chunk);
        }
    }

    /**
     * The pointer is captured when the callback is raised. With a handler, luaCallback runs later
     * on the handler's thread; without one, it runs at once on the calling thread, for example a
     * timer or UI thread.
     */
    private void onLuaCallback(final long luaStatePtr, final String cb_type, final int cbid, final String msg, final byte[] chunk) {
        if (this.handler != null) {
            this.handler.post(new Runnable(){
                @Override
                public void run() {
                    luaCallback(luaStatePtr, cb_type, cbid, msg, chunk);
                }
            });
        } else {
            luaCallback(luaStatePtr, cb_type, cbid, msg, chunk);
        }
    }

    public LuaCallbackAction pollAction() {
        return actionQueue.poll();
    }

    /**
     * Delivers queued callbacks in FIFO order. With once, it stops after the first and returns
     * true; it returns false when the queue was already empty. Example: with three queued and once
     * true, one is delivered, true is returned and two remain. With once false, it empties the
     * queue and always returns false.
     */
    public boolean tick(long luaStatePtr, boolean once){
        LuaCallbackAction cb;
        while ((cb = pollAction()) != null) {
            onLuaCallback(luaStatePtr, cb.cb_type, cb.cbid, cb.msg, cb.chunk);
            if (once == true) {
                return true;
            }
        }
        return false;
    }

    private void handleOpenUrl(String url) {
        // Lua receives {"type":"handleOpenUrl","url":url} under APP_EVENT with id APP_ON_URL.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", "handleOpenUrl");
            jobj.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onLuaCallback(APP_EVENT, APP_ON_URL, jobj, null);
    }


    /**
     * Implemented in the app's native library; ejoySDKinit returns the pointer that luaInit stores
     * as the main state.
     */
    private static native long ejoySDKinit(long luaStatePtr, AssetManager assets);
    public static native long luaNewState();
    public static native void luaClose(long ptr);
    private static native void luaCallback(long luaStatePtr, String callType, int cbid, String msg, byte[] chunk);
    private static native String nativeDoString(long luaStatePtr, String luaCode);

    /**
     * Holds the arguments of one deferred callback until tick or LuaCall.tick polls it; chunk may
     * be null. As a non-static inner class, each instance keeps a reference to its EjoySDK.
     */
    public class LuaCallbackAction {

        public String cb_type;
        public int cbid;
        public String msg;
        public byte[] chunk;

        public LuaCallbackAction( String cb_type, int cbid, String msg, byte[] chunk ) {
            this.cb_type = cb_type;
            this.cbid = cbid;
            this.msg = msg;
            this.chunk = chunk;
        }
    }
}
