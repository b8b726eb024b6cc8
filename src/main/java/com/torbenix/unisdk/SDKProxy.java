/*
 * Loads a list of SDK adapters named in a JSON asset and sends app calls to them through one
 * shared instance. init reads the config, creates each configured class by reflection, and gives
 * each adapter a unique name and a call id. It then starts each adapter's own init and reports one
 * combined result once all of them have answered. Activity events go to every adapter, while
 * login, pay and the json calls go only to the adapter whose name matches. Activity request codes
 * carry the adapter's call id, so results can be routed back to the adapter that started the
 * activity.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK代理
 *
 */

public class SDKProxy {

    static private String TAG = "UniSDK";
    static private SDKProxy _sdkProxy = null;
    /**
     * Call id of the first SDK in the config; each later one gets the next integer, so the third
     * SDK gets 2608.
     */
    static private int SDKCallIdBase = 2606;
    /**
     * Asset path of the config: a JSON object with an "sdks" array, plus top-level keys that
     * getConfig reads.
     */
    static private String SdkConfigPath = "unisdk/sdkconfig.json";

    private SDKProxy(){}
    /**
     * Set once the config parses; init returns early when it is set, and isInited reports it.
     */
    private boolean _inited = false;
    /**
     * Adapters in config order; checkInitedResult replaces this list with one that lacks the SDKs
     * whose init failed.
     */
    private ArrayList<SDKProxyInterface> _proxies = new ArrayList<>();
    /**
     * Keyed by SDK name; entries are never removed, so this map still holds SDKs that were dropped
     * from _proxies.
     */
    private HashMap<String,ProxyCfg> _proxyCfgs = new HashMap<>();
    private JSONObject _sdkConfig;
    /**
     * Each adapter's init outcome by SDK name; when its size matches _proxies, checkInitedResult
     * knows that every adapter has answered.
     */
    private HashMap<String,Boolean> _proxyInited = new HashMap<>();
    /**
     * Pairs an SDK's config entry with the call id used to pack that SDK's activity request codes.
     */
    private class ProxyCfg{
        public ProxyCfg(JSONObject cfg, int callId){
            sdkCfg = cfg;
            this.callId = callId;
        }

        public JSONObject sdkCfg;
        public int callId;
    }

    /**
     * Creates the single instance on first use; later calls return the same object.
     */
    static public SDKProxy getInstance() {
        if (_sdkProxy == null) {
             _sdkProxy = new SDKProxy();
        }
        return  _sdkProxy;
    }

    public enum SDKMetaConfig
    {
        MAIN_ACTIVITY,
    }

    /**
     * cb gets onInitFailure for a config or class-loading error, and otherwise one verdict after
     * every loaded adapter has answered its own init.
     */
    public void init(final Activity activity, final InitCallback cb)
    {
        Log.d(TAG, "init start");
        if(_inited)
        {
            cb.onInitSuccess();
            return;
        }

        // The flag is set once the config is read, so a missing or unreadable config is tried
        // again by a later call.
        _sdkConfig = loadSDKConfig(activity.getAssets(),SdkConfigPath);
        if(_sdkConfig == null)
        {
            cb.onInitFailure("SDKConfigFile not Found");
            return;
        }
        _inited = true;
        // Ids follow the position in the "sdks" array, counting only entries that load.
        int callIdBase = SDKCallIdBase;
        // Names seen so far; an adapter that reports a name already in the set fails the whole
        // init.
        Set<String> set = new HashSet<String>();
        ClassLoader loader = activity.getClassLoader();
        try {

            JSONArray sdkConfigs= _sdkConfig.getJSONArray("sdks");
            for(int i=0;i<sdkConfigs.length();i++)
            {
                JSONObject sdkCfg = sdkConfigs.getJSONObject(i);
                // a missing "meta" entry is a format error
                sdkCfg.getJSONObject("meta");
                final SDKProxyInterface proxy_entry;
                String clsName = sdkCfg.getString("class");
                Log.d(TAG, "Try to load: " + clsName);

                String errMsg = "SDKClassName: " + clsName;
                try {
                    // The class needs a public no-argument constructor, and the cast requires it
                    // to implement SDKProxyInterface.
                    Class cls = loader.loadClass(clsName);
                    proxy_entry = (SDKProxyInterface) cls.newInstance();
                    String sdkName = proxy_entry.getSDKName();
                    errMsg += "SDK: " + sdkName;
                    if(set.contains(sdkName))
                    {
                        errMsg += "SDK: " + sdkName + " conflicted";
                        cb.onInitFailure(errMsg);
                        return;
                    }
                    _proxies.add(proxy_entry);
                    set.add(sdkName);
                    // Every later lookup uses the name the adapter reports, not its class name.
                    _proxyCfgs.put(sdkName,new ProxyCfg(sdkCfg,callIdBase));
                    ++callIdBase;

                } catch (IllegalAccessException e) {
                    errMsg += " illegal access error";
                    cb.onInitFailure(errMsg);
                    return;
                } catch (InstantiationException e) {
                    errMsg += " new instance error";
                    cb.onInitFailure(errMsg);
                    return;
                } catch (ClassNotFoundException e) {
                    errMsg += " NotFound";
                    cb.onInitFailure(errMsg);
                    return;
                }
                Log.d(TAG, "loaded: " + clsName);
            }

        } catch (JSONException e) {

            cb.onInitFailure("SDKConfigFile format error");
            return;
        }

        Log.d(TAG, "loaded sdk: " + _proxies.size());
        // With no SDK configured no proxy answers, so the result is reported here.
        if (_proxies.isEmpty()) checkInitedResult(cb);
        for (final SDKProxyInterface proxy: _proxies
             ) {
            // Only the entry's "meta" object is handed to the adapter.
            JSONObject meta = _proxyCfgs.get(proxy.getSDKName()).sdkCfg.optJSONObject("meta");
            // The wrapper records each adapter's outcome and lets checkInitedResult decide when cb
            // is answered.
            proxy.init(activity, meta, new InitCallback() {
                @Override
                public void onInitSuccess() {
                    _proxyInited.put(proxy.getSDKName(),true);
                    checkInitedResult(cb);
                }

                @Override
                public void onInitFailure(String msg) {
                    _proxyInited.put(proxy.getSDKName(),false);
                    String clsName = proxy.getClass().getSimpleName();
                    Log.d(TAG,  "init failed " + clsName);
                    checkInitedResult(cb);
                }

                @Override
                public void onAsyncCallResult(String channelId,String callType, int cbID, String json, byte[] chunk) {
                    // Async results and events skip the init bookkeeping and go straight to the
                    // caller's callback.
                    cb.onAsyncCallResult(channelId,callType,cbID,json,chunk);
                }

                @Override
                public void onEvent(String channelId,String type, String json, byte[] chunk){
                    cb.onEvent(channelId,type,json,chunk);
                }
            });
        }

    }

    /**
     * This method and the lifecycle methods after it pass the event to every adapter still in
     * _proxies, in list order.
     */
    public void onCreate(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onCreate(activity);
        }
    }

    public void onStop(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onStop(activity);
        }
    }

    public void onDestroy(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onDestroy(activity);
        }
    }
    public void onResume(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onResume(activity);
        }
    }
    public void onPause(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onPause(activity);
        }
    }
    public void onStart(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onStart(activity);
        }
    }
    public void onRestart(Activity activity)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onRestart(activity);
        }
    }
    public void onNewIntent(Activity activity, Intent intent)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onNewIntent(activity,intent);
        }
    }
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Codes built by startActivityForResult are callId*10+sub; for example, 26073 splits into
        // call id 2607 and sub code 3.
        int callId = requestCode / 10;
        int subRequestCode = requestCode % 10;
        String proxyName =  getProxyNameByCallId(callId);

        // Codes that match no call id, such as ones the app chose itself, reach every adapter
        // unchanged.
        if(proxyName == null)//没有识别，广播
        {
            for (SDKProxyInterface proxy: _proxies
                    ) {
                proxy.onActivityResult(activity,requestCode,resultCode,data);
            }
        }
        else//精确转发，第三方使用私有requestCode时生效
        {
            // The matching adapter receives the sub code it passed to startActivityForResult, not
            // the packed code.
            for(SDKProxyInterface proxy : _proxies
                    )
            {
                if(proxy.getSDKName().equals(proxyName))
                {
                    proxy.onActivityResult(activity,subRequestCode,resultCode,data);
                }
            }
        }

    }

    public void onConfigurationChanged(Activity activity,Configuration newConfig)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onConfigurationChanged(activity,newConfig);
        }
    }
    public void onSaveInstanceState(Activity activity, Bundle outState)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onSaveInstanceState(activity, outState);
        }
    }
    public void onWindowFocusChanged(Activity activity, boolean hasFocus)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            proxy.onWindowFocusChanged(activity, hasFocus);
        }
    }

    /**
     * Only adapters whose config "ability" list contains ACCOUNT get the listener; adapters with
     * no ability list are skipped.
     */
    public void setAuthListener(Activity activity,AuthListener listener)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            ProxyCfg cfg = _proxyCfgs.get(proxy.getSDKName());
            if(hasAbility(cfg.sdkCfg,SDKAbility.ACCOUNT))
            {
                Log.d(TAG,"setup auth Listener " +proxy.getSDKName());
                proxy.setAuthListener(activity, listener);
            }
        }
    }

    /**
     * Same filter as setAuthListener, keyed on PAY.
     */
    public void setPayListener(Activity activity,PayListener listener)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            ProxyCfg cfg = _proxyCfgs.get(proxy.getSDKName());
            if(hasAbility(cfg.sdkCfg,SDKAbility.PAY))
            {
                Log.d(TAG,"setup pay Listener " +proxy.getSDKName());
                proxy.setPayListener(activity,listener);
            }
        }
    }

    /**
     * Collects the SDK names whose "ability" list holds the ability's name, in HashMap order
     * rather than config order. It reads _proxyCfgs, so SDKs dropped after a failed init are
     * listed too. A JSON read error ends the scan and returns the names found so far.
     */
    public ArrayList<String> getSDKByAbility(SDKAbility ability)
    {
        String filter = ability.name();
        ArrayList<String> ret = new ArrayList<>();
        try {

            for (Map.Entry<String , ProxyCfg> cfg: _proxyCfgs.entrySet()
                 ) {
                // An SDK without an ability list has none; the others are still checked.
                if (!cfg.getValue().sdkCfg.has("ability")) continue;
                JSONArray abilities = cfg.getValue().sdkCfg.getJSONArray("ability");
                for(int i=0;i<abilities.length();i++)
                {
                    String sdkAbility = abilities.getString(i);
                    if(sdkAbility.equals(filter))
                    {
                        ret.add(cfg.getKey());
                    }
                }
            }

        } catch (JSONException e) {}

        return ret;
    }

    /**
     * Routes the call to the adapter with this name; names are unique after init, so at most one
     * adapter is called, and an unknown name does nothing.
     */
    public void login(String sdkName, Activity activity, JSONObject extParams)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {

            if(proxy.getSDKName().equals(sdkName)) {
                proxy.login(activity, extParams);
            }
        }
    }

    public void logout(String sdkName, Activity activity, JSONObject extParams)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            if(proxy.getSDKName().equals(sdkName)) {
                proxy.logout(activity, extParams);
            }
        }
    }

    public void pay(String sdkName, Activity activity,String orderID, JSONObject order)
    {
        for (SDKProxyInterface proxy: _proxies
                ) {
            if(proxy.getSDKName().equals(sdkName)) {
                proxy.pay(activity,orderID, order);
            }
        }
    }

    /**
     * sdkName must be one registered by init, because its call id is looked up. requestCode must
     * fit in one decimal digit so that onActivityResult can split it back out; for example, call
     * id 2606 with code 4 gives 26064.
     */
    public void startActivityForResult(Activity activity,String sdkName, Intent intent, int requestCode)
    {
        assert(requestCode < 10);
        int id = getCallActivityId(sdkName) * 10 + requestCode;
        activity.startActivityForResult(intent,id);
    }

    /**
     * Returns the adapter with this name, or null when none is loaded.
     */
    public SDKProxyInterface getSDKAdapter(String sdkName) {
        for (SDKProxyInterface sdkpi:
            _proxies ) {
            if(sdkpi.getSDKName().equals(sdkName)) {
                return sdkpi;
            }
        }
        return null;
    }

    public enum SDKAbility
    {
        ACCOUNT,
        PAY,
        AD,
        ANALYSIS
    }

    public boolean isInited()
    {
        return _inited;
    }

    /**
     * Reads a top-level config key named by the enum constant in lower case; for example,
     * MAIN_ACTIVITY reads "main_activity". A missing key prints the exception and returns null.
     */
    public String getConfig(SDKMetaConfig key){
        String ret = null;
        try {
            ret = _sdkConfig.getString(key.toString().toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The adapter can report back through the init callback's onAsyncCallResult, which passes cbID
     * on to the caller's callback.
     */
    public void jsonAsyncCall(String sdkName,String callType, final int cbID, String json,byte[] chunk) {
        for(SDKProxyInterface sdkpi : _proxies)
        {
            if(sdkpi.getSDKName().equals(sdkName))
            {
                sdkpi.jsonAsyncCall(callType,cbID,json,chunk);
            }
        }
    }

    /**
     * Returns the reply of the first adapter with this name, or null when no adapter has it.
     */
    public String jsonSyncCall(String sdkName,String callType, String json, byte[] chunk) {
        for(SDKProxyInterface sdkpi : _proxies)
        {
            if(sdkpi.getSDKName().equals(sdkName))
            {
               return sdkpi.jsonSyncCall(callType,json,chunk);
            }
        }
        return null;
    }

    /**
     * The adapter's reply, if any, is not returned to the caller.
     */
    public void jsonCast(String sdkName,String callType, String json, byte[] chunk) {
        for(SDKProxyInterface sdkpi : _proxies)
        {
            if(sdkpi.getSDKName().equals(sdkName))
            {
                sdkpi.jsonCast(callType,json,chunk);
            }
        }
    }

    private int getCallActivityId(String name)
    {
        return _proxyCfgs.get(name).callId;
     }

    @Nullable
    private String getProxyNameByCallId(int id)
    {
        for (Map.Entry<String , ProxyCfg> pair: _proxyCfgs.entrySet()
                ) {
            if(pair.getValue().callId == id)
            {
                return pair.getKey();
            }
        }

        return null;
    }

    @Nullable
    private JSONObject loadSDKConfig(AssetManager mgr,String filename)
    {
        try {

             InputStream input = mgr.open(filename);
             byte[] data = new byte[input.available()];
            input.read(data);
            input.close();
            String jsonStr = new String(data);
            return new JSONObject(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A config without an "ability" array throws JSONException here, which is caught, so that SDK
     * counts as having no abilities.
     */
    private boolean hasAbility(JSONObject cfg,SDKAbility ability)
    {
        String filter = ability.name();
        try {
            JSONArray abilities = cfg.getJSONArray("ability");
            for(int i=0;i<abilities.length();i++)
            {
                String sdkAbility = abilities.getString(i);
                if(sdkAbility.equals(filter))
                {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns until every adapter has an entry; with three adapters, the first two answers return
     * early and the third gives the verdict. With no adapters both sizes are zero, so success is
     * reported at once.
     */
    private void checkInitedResult(InitCallback cb)
    {
        if(_proxyInited.size() != _proxies.size()) return;
        boolean ret =true;
        String errorSDK = "";
        // Each failed SDK is added with a trailing comma, as in "Error SDK a,b,", and is removed
        // from _proxies so later calls skip it.
        for (Map.Entry<String , Boolean> entry: _proxyInited.entrySet()
             ) {
            if(!entry.getValue())
            {
                String sdkName = entry.getKey();
                errorSDK+=sdkName+",";
                ArrayList<SDKProxyInterface> newProxies = new ArrayList<>();
                for (SDKProxyInterface proxy: _proxies
                     ) {
                    if(!proxy.getSDKName().equals(sdkName))
                    {
                        newProxies.add(proxy);
                    }
                }
                _proxies = newProxies;
            }
            // A single failure makes the overall result a failure.
            ret &= entry.getValue();
        }

        if(ret)
        {
            cb.onInitSuccess();
        }
        else
        {
            cb.onInitFailure("Error SDK "+errorSDK);
        }
    }
}
