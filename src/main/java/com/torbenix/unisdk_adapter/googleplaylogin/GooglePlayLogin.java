/*
 * Connects Google Sign-In, and optionally Google Play Games achievements, to the SDK proxy
 * interface. init reads client_id and use_games, and onCreate builds a GoogleApiClient from them,
 * so init must come before onCreate. login and logout connect the client first when it is not
 * connected. They record the pending action in connectTodo, and onConnected or onConnectionFailed
 * completes it. Sign-in runs in an activity started through SDKProxy with request code
 * LoginCallId. Its result comes back in onActivityResult and is turned into a UserInfo for the
 * AuthListener. The signed-in account backs a lazily created AchievementsClient used by the
 * achievement casts. setPayListener, pay and both JSON call methods throw
 * UnsupportedOperationException.
 */
package com.torbenix.unisdk_adapter.googleplaylogin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.InitCallback;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.SDKProxyInterface;
import com.torbenix.unisdk.UserInfo;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayLogin implements SDKProxyInterface,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GOOGLE";

    private Activity mActivity;

    /**
     * Request code for the sign-in activity; onActivityResult handles only this code.
     */
    private static final int LoginCallId = 0;
    /**
     * The three achievement casts read the achievement id from the "event" key of their JSON,
     * except CAST_SHOW_ACHIEVEMENT, which reads no JSON.
     */
    private final String CAST_UNLOCK = "CAST_UNLOCK";
    private final String CAST_INCREMENT = "CAST_INCREMENT";
    private final String CAST_SHOW_ACHIEVEMENT = "CAST_SHOW_ACHIEVEMENT";
    /**
     * Used for requestIdToken in onCreate and reported as channelProductCode on login.
     */
    private String _clientId = null;
    private AuthListener _authListener = null;

    private final int CONNECT_TO_LOGIN = 1;
    private final int CONNECT_TO_LOGOUT = 2;

    /**
     * -1 means no pending action. login and logout set it only when the client is disconnected,
     * and onConnected or onConnectionFailed reset it. If both are called before the connection
     * completes, the later call wins.
     */
    private int connectTodo = -1;
    /**
     * Set by a successful sign-in and cleared by logoutGoogle; checkAchievementsClient returns
     * false while it is null.
     */
    private GoogleSignInAccount mAccount;

    private boolean useGames = false;

    private GoogleApiClient mGoogleApiClient;
    private AchievementsClient mAchievementsClient;
    /** Whether onStop disconnected a connected client, which onStart then connects again. */
    private boolean reconnectOnStart = false;


    @Override
    public String getSDKName() {
        return "GOOGLE";
    }

    @Override
    public void init(Activity main, JSONObject meta, InitCallback cb) {
        // Stored for loginGoogle, checkAchievementsClient and the achievements UI.
        mActivity = main;
        try {
            _clientId = meta.getString("client_id");
            // use_games is optional and defaults to false; a missing client_id or a use_games that
            // is not a boolean fails the whole init.
            if (meta.has("use_games") && meta.getBoolean("use_games")) {
                useGames = true;
            }
            cb.onInitSuccess();
        } catch (JSONException e) {
            cb.onInitFailure("SDKconfig: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Activity main) {
        // Every other method uses mGoogleApiClient without a null check, except
        // checkAchievementsClient, so this must run before login, logout, onStop and onStart.
        Log.d(TAG,"client id: "+_clientId);
        // Starts from the games sign-in defaults and adds an ID token for _clientId plus the
        // account email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(_clientId)
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        if (useGames) {
            // Adds the Games API and scope only when use_games was true; the achievement calls are
            // built on this.
            mGoogleApiClient = new GoogleApiClient.Builder(main)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(main)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Disconnects on every stop; a client that was connected is connected again on start.
     */
    @Override
    public void onStop(Activity activity) {
        reconnectOnStart = mGoogleApiClient.isConnected();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {
        if (reconnectOnStart) {
            // Cleared so a later start without a matching stop does not reconnect again.
            reconnectOnStart = false;
            // This reconnect leaves connectTodo untouched, so onConnected does nothing unless a
            // login or logout is pending.
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    @Override
    public void onRestart(Activity activity) {

    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginCallId) {
            // Other request codes, such as the achievements UI code, are ignored.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void setAuthListener(Activity activity, AuthListener listener) {
        // The listener must be non-null, because toString is called on it; it receives every login
        // and logout result.
        Log.d(TAG,"setup auth listener "+listener.toString());
        _authListener = listener;
    }

    @Override
    public void setPayListener(Activity activity, PayListener listener) {
        // Pay is not offered by this adapter, so both pay entry points throw.
        throw new UnsupportedOperationException("GOOGLE not implemented pay");

    }

    @Override
    public void login(Activity activity, JSONObject extParams) {
        // A connection is needed before getSignInIntent; when it is missing, login is deferred to
        // onConnected.
        if (!mGoogleApiClient.isConnected()) {
            connectTodo = CONNECT_TO_LOGIN;
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else {
            loginGoogle();
        }

    }

    private void loginGoogle() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // Started through SDKProxy under this SDK's name and LoginCallId, so the result is routed
        // back to onActivityResult.
        SDKProxy.getInstance().startActivityForResult(mActivity, getSDKName(), signInIntent, LoginCallId);
    }

    private void logoutGoogle() {
        Log.d(TAG, "google logout");
        // signOut is asynchronous: onLogout fires from the callback, but the account and
        // achievements client below are cleared at once.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.d(TAG, "google logout result: " + status);
                        _authListener.onLogout(getSDKName(), null);
                    }
                });
        mAccount = null;
        mAchievementsClient = null;
    }

    @Override
    public void logout(Activity activity, JSONObject extParams) {
        // Same deferral as login: a disconnected client is connected first, and onConnected runs
        // logoutGoogle.
        if (!mGoogleApiClient.isConnected()) {
            connectTodo = CONNECT_TO_LOGOUT;
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else {
            logoutGoogle();
        }

    }

    @Override
    public void pay(Activity activity, String orderId, JSONObject order) {
        throw new UnsupportedOperationException("GOOGLE not implemented pay");
    }

    @Override
    public void jsonAsyncCall(String callType, int cbID, String json, byte[] chunk) {
        // Only jsonCast is handled; the other JSON entry points throw.
        throw new UnsupportedOperationException("GOOGLE not implemented json call");
    }

    @Override
    public String jsonSyncCall(String callType, String json, byte[] chunk) {
        throw new UnsupportedOperationException("GOOGLE not implemented json call");
    }

    @Override
    public void jsonCast(String callType, String json, byte[] chunk) {
        try {
            // Each cast does nothing when checkAchievementsClient returns false. Malformed JSON or
            // a missing "event" is logged.
            if(CAST_UNLOCK.equals(callType)){
                if (checkAchievementsClient()) {
                    String event = new JSONObject(json).getString("event");
                    mAchievementsClient.unlock(event);
                }
            } else if (CAST_INCREMENT.equals(callType)) {
                if (checkAchievementsClient()) {
                    String event = new JSONObject(json).getString("event");
                    // Advances an incremental achievement by one step per cast.
                    mAchievementsClient.increment(event,1);
                }

            } else if (CAST_SHOW_ACHIEVEMENT.equals(callType)) {
                if (checkAchievementsClient()) {
                    mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Result code for the achievements UI; onActivityResult does not act
                            // on it.
                            final int RC_ACHIEVEMENT_UI = 9003;
                            mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // Kept for checkAchievementsClient, which makes a new AchievementsClient for this
            // account; logout clears both.
            mAccount = acct;
            // Reset so the next achievement call builds a client for this account, not for a
            // previous one.
            mAchievementsClient = null;
            Log.d(TAG, "account name: " + acct.getDisplayName());
            UserInfo user = new UserInfo();
            user.channel = getSDKName();
            // The ID token requested for _clientId in onCreate; the account id serves as userId.
            user.token = acct.getIdToken();
            user.userId = acct.getId();
            user.channelProductCode = _clientId;
            try {
                JSONObject extParams = new JSONObject();
                extParams.put("email", acct.getEmail());
                extParams.put("display_name", acct.getDisplayName());
                _authListener.onLoginSuccess(user, extParams);
            } catch (JSONException e) {
                Log.d(TAG,"NEVER REACH!");
            }
        } else {
            // Any status code not listed below stays AUTH_UNKNOWN_ERROR. For example, code 7 gives
            // AUTH_NETWORK_ERROR with the message "errorCode: 7", and code 5 gives AUTH_FAIL.
            AuthListener.AUTH_ERROR error = AuthListener.AUTH_ERROR.AUTH_UNKNOWN_ERROR;
            int errCode = result.getStatus().getStatusCode();
            switch(errCode){
                case 16://登录被取消
                    error = AuthListener.AUTH_ERROR.AUTH_CANCEL;
                    break;
                case 4:
                case 5:
                    error = AuthListener.AUTH_ERROR.AUTH_FAIL;
                    break;
                case 7:
                case 15:
                    error = AuthListener.AUTH_ERROR.AUTH_NETWORK_ERROR;
                    break;
                default:
                    break;
            }
            _authListener.onLoginFailure(getSDKName(), error,"errorCode: "+errCode,null);
        }
    }

    /**
     *
     * @return  true if mAchievementsClient is ready
     */
    private boolean checkAchievementsClient() {
        boolean ret = false;
        // Returns false when the client is missing or disconnected, or when no account is signed
        // in. Otherwise the client is created on first use and cached until the next sign-in or
        // logout.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (mAchievementsClient == null) {
                if (mAccount == null) return false;
                mAchievementsClient = Games.getAchievementsClient(mActivity, mAccount);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG,"onConnectionFailed: "+connectionResult.getErrorCode()+" "+connectionResult.getErrorMessage()+" "+connectionResult.hasResolution());
        // A pending login fails with the connection; a pending logout has no failure to report.
        if (connectTodo == CONNECT_TO_LOGIN) {
            _authListener.onLoginFailure(getSDKName(), AuthListener.AUTH_ERROR.AUTH_FAIL, "errorCode: "+connectionResult.getErrorCode(), null);
        }
        // Reset so a later connection does not replay the abandoned action.
        connectTodo = -1;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG,"onConnected: "+bundle);
        // A connection started by onStart has no pending action and falls through to default.
        switch(connectTodo) {
            case CONNECT_TO_LOGIN:
                loginGoogle();
                break;
            case CONNECT_TO_LOGOUT:
                logoutGoogle();
                break;
            default:
                break;
        }
        // Cleared after dispatch so each login or logout runs at most once per connection.
        connectTodo = -1;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; any pending connectTodo is left as it is.
        Log.d(TAG,"onConnectionSuspended: "+cause);
    }
}
