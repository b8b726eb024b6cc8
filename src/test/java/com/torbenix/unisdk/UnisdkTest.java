/*
 * Robolectric tests that drive the unisdk adapters the way the game's Lua side does: each call
 * goes by name through LuaCall with a JSON-like argument string. Results come back as UNISDK_EVENT
 * messages, IGAW log lines, or state held by the Play services, games and billing classes. Screens
 * an adapter opens are answered through Robolectric's ShadowActivity, so each flow runs in order:
 * call, started screen, fed-back result, event. GoogleApiClient.failure,
 * AchievementsClient.unlocked and IabHelper's purchases are reached statically, so tests set or
 * clear them around the steps that need them.
 */
package com.torbenix.unisdk;

import static com.torbenix.lr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.AchievementsClient;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.lr.LRMainActivity;
import com.torbenix.unisdk_adapter.googlepay.uitl.IabHelper;
import com.torbenix.unisdk_adapter.googlepay.uitl.Purchase;
import com.torbenix.unisdk_adapter.igaworks.EjoyIgawDeeplinkActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnisdkTest {

    /**
     * Collects, in logged order, the message of every Robolectric log entry under the IGAW tag;
     * the tests only check that lines are present, so earlier entries do not disturb them.
     */
    private static List<String> igaw() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IGAW")) lines.add(item.msg);
        return lines;
    }

    /**
     * Parses as JSON the msg of what luaGets returns for UNISDK_EVENT and the given kind; in these
     * tests kind 1 carries login results, 2 logout, 3 pay answers and 4 server notifications.
     */
    private static JSONObject event(int kind) throws Exception {
        return new JSONObject(luaGets("UNISDK_EVENT", kind).msg);
    }

    /**
     * Starts a Google login and returns the screen it opened for a result, so the caller can
     * answer it with receiveResult; the result is null if the adapter opened nothing.
     */
    private static ShadowActivity.IntentForResult signIn(LRMainActivity activity) {
        LuaCall.invoke("UNISDK_LOGIN", "{channel:'GOOGLE', params:{}}", null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void adaptersLoadFromConfigAndFollowTheLifecycle() throws Exception {
        ActivityController<LRMainActivity> controller = launch(new Intent());
        // The ability lists come from the loaded adapter config: ACCOUNT names GOOGLE, PAY names
        // GOOGLEPAY, AD is a known ability with no adapter, and an unknown ability gives an empty
        // object rather than an empty list.
        assertEquals("{\"sdks\":[\"GOOGLE\"]}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{ability:'ACCOUNT'}", null));
        assertEquals("{\"sdks\":[\"GOOGLEPAY\"]}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{ability:'PAY'}", null));
        assertEquals("{\"sdks\":[]}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{ability:'AD'}", null));
        assertEquals("{}", LuaCall.sync_call("UNISDK_GET_ABILITY", "{ability:'NO_SUCH'}", null));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("init unisdk ok")));
        // The greedy regex strips everything through the last dot, so
        // "com.torbenix.lr.LRMainActivity" becomes "LRMainActivity".
        assertEquals("LRMainActivity", SDKProxy.getInstance().getConfig(SDKProxy.SDKMetaConfig.MAIN_ACTIVITY).replaceAll(".*\\.", ""));
        assertTrue(igaw().contains("startSession LRMainActivity"));
        // Each lifecycle step adds its own IGAW line: the start gave startSession, pause gives
        // endSession, destroy gives protectSessionTracking.
        controller.pause();
        assertTrue(igaw().contains("endSession"));
        controller.destroy();
        assertTrue(igaw().contains("protectSessionTracking LRMainActivity"));
    }

    @Test
    public void googleLoginAndLogout() throws Exception {
        LRMainActivity activity = launch();
        // While failure is set, connect() calls onConnectionFailed instead of onConnected, which
        // the adapter reports as AUTH_FAIL; it is cleared at once so the sign-ins below connect
        // normally.
        GoogleApiClient.failure = new ConnectionResult(9, "no Play services");
        LuaCall.invoke("UNISDK_LOGIN", "{channel:'GOOGLE', params:{}}", null);
        GoogleApiClient.failure = null;
        assertEquals("AUTH_FAIL", event(1).getString("code"));
        ShadowActivity.IntentForResult started = signIn(activity);
        assertEquals(26060, started.requestCode);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, started.intent.getAction());
        // An answer carrying the account extras makes getSignInResultFromIntent return a
        // successful result, which the login event passes on as user_id, token and
        // ext_params.email.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "u1").putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "tok")
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "a@b.c").putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann"));
        JSONObject login = event(1);
        assertTrue(login.getBoolean("succ"));
        assertEquals("u1", login.getString("user_id"));
        assertEquals("tok", login.getString("token"));
        assertEquals("a@b.c", login.getJSONObject("ext_params").getString("email"));

        // A status extra of 7 gives a failed result with that code, which the adapter maps to
        // AUTH_NETWORK_ERROR.
        shadowOf(activity).receiveResult(signIn(activity).intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS, 7));
        assertEquals("AUTH_NETWORK_ERROR", event(1).getString("code"));
        // A cancelled result with null data gives status 16, reported as AUTH_CANCEL with succ
        // false.
        shadowOf(activity).receiveResult(signIn(activity).intent, Activity.RESULT_CANCELED, null);
        JSONObject cancel = event(1);
        assertFalse(cancel.getBoolean("succ"));
        assertEquals("AUTH_CANCEL", cancel.getString("code"));

        LuaCall.invoke("UNISDK_LOGOUT", "{channel:'GOOGLE'}", null);
        assertEquals("GOOGLE", event(2).getString("channel"));
    }

    @Test
    public void achievementsReachTheClientOnlyAfterSignIn() throws Exception {
        ActivityController<LRMainActivity> controller = launch(new Intent());
        LRMainActivity activity = controller.get();
        // Cleared first so only unlocks from this test are counted.
        AchievementsClient.unlocked.clear();
        // Sent before any sign-in, so the unlock must not reach the client.
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLE', type:'CAST_UNLOCK', event:'early'}", null);
        assertTrue(AchievementsClient.unlocked.isEmpty());
        Intent signIn = signIn(activity).intent;
        controller.pause().stop(); // the sign-in screen covers the game
        // The activity goes through stop and restart before the sign-in result arrives, checking
        // that the adapter still accepts that result afterwards.
        controller.restart().start().resume();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "u1"));
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLE', type:'CAST_UNLOCK', event:'first_win'}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLE', type:'CAST_INCREMENT', event:'ten_wins'}", null);
        // Two increments of the same achievement add up, giving 2 steps below.
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLE', type:'CAST_INCREMENT', event:'ten_wins'}", null);
        // Copied into a list so it can be compared with List.of whatever collection unlocked is;
        // "early" is absent because it was sent before sign-in.
        assertEquals(List.of("first_win"), new ArrayList<>(AchievementsClient.unlocked));
        assertEquals(2, (int) AchievementsClient.steps.get("ten_wins"));
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLE', type:'CAST_SHOW_ACHIEVEMENT'}", null);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9003, shown.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        // After logout, casts are dropped again, so "late" never reaches the client.
        LuaCall.invoke("UNISDK_LOGOUT", "{channel:'GOOGLE'}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLE', type:'CAST_UNLOCK', event:'late'}", null);
        assertFalse(AchievementsClient.unlocked.contains("late"));
    }

    @Test
    public void googlePayReportsAndConsumesPurchases() throws Exception {
        LRMainActivity activity = launch();
        // This pay comes before CAST_INIT_GOOGLE, yet it still answers with an event for its order
        // id.
        LuaCall.invoke("UNISDK_PAY", "{channel:'GOOGLEPAY', orderId:'o-', params:{product_id:'gem_10', payload:'p'}}", null);
        assertEquals("o-", event(3).getString("order_id"));
        // Seeds a purchase already owned, which CAST_INIT_GOOGLE then reports in an
        // EVT_NOTIFY_SERVER body keyed by product id.
        IabHelper.addOwnedPurchase(new Purchase("com.albevia.tks.g", "gem_old", "p0"));
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLEPAY', type:'CAST_INIT_GOOGLE'}", null);
        JSONObject old = event(4);
        assertEquals("EVT_NOTIFY_SERVER", old.getString("type"));
        assertEquals("gem_old", old.getJSONObject("body").getJSONObject("gem_old").getString("productId"));
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLEPAY', type:'CAST_CONSUME_OLD', product_id:'gem_old'}", null);
        assertFalse(IabHelper.isOwned("gem_old"));
        // A pay without a payload still answers with an event for its order id.
        LuaCall.invoke("UNISDK_PAY", "{channel:'GOOGLEPAY', orderId:'o0', params:{product_id:'gem_10'}}", null);
        assertEquals("o0", event(3).getString("order_id"));

        String pay = "{channel:'GOOGLEPAY', orderId:'o1', params:{product_id:'gem_10', payload:'p1'}}";
        LuaCall.invoke("UNISDK_PAY", pay, null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The screen returns RESULT_OK, but while purchases are not marked paid the adapter
        // reports PAY_FAIL for order o1.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        JSONObject unpaid = event(3);
        assertFalse(unpaid.getBoolean("succ"));
        assertEquals("PAY_FAIL", unpaid.getString("error_code"));
        assertEquals("o1", unpaid.getString("order_id"));

        // From here purchases count as paid, so the same pay ends in a server notification instead
        // of PAY_FAIL.
        IabHelper.setPurchasesPaid(true);
        LuaCall.invoke("UNISDK_PAY", pay, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        JSONObject paid = event(4).getJSONObject("body").getJSONObject("gem_10");
        assertEquals("com.albevia.tks.g", paid.getString("appId"));
        // The signature data embeds the purchase JSON, which carries the payload sent with the pay
        // call.
        assertTrue(paid.getString("signatureData").contains("\"developerPayload\":\"p1\""));
        // The purchase stays owned until the game sends CAST_CONSUME_NEW for it.
        assertTrue(IabHelper.isOwned("gem_10"));
        LuaCall.invoke("UNISDK_CAST", "{channel:'GOOGLEPAY', type:'CAST_CONSUME_NEW', product_id:'gem_10'}", null);
        assertFalse(IabHelper.isOwned("gem_10"));
    }

    @Test
    public void igaworksCastsReachTheAnalytics() {
        launch();
        LuaCall.invoke("UNISDK_CAST", "{channel:'IGAWORKS', type:'CAST_PAY_LOG', order_id:'o9', product_id:'gem', product_name:'Gem', money:1100}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'IGAWORKS', type:'CAST_FIRST_EXPERIENCE', event:'tutorial'}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'IGAWORKS', type:'CAST_RETENTION', event:'day2'}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'IGAWORKS', type:'CAST_INIT_POPUP'}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'IGAWORKS', type:'CAST_SHOW_POPUP', popup_key:'sale'}", null);
        LuaCall.invoke("UNISDK_CAST", "{channel:'IGAWORKS', type:'CAST_EXIT_RECORD'}", null);
        // Each IGAWORKS cast leaves one IGAW line; the money 1100 is logged as 1100.0, and
        // CAST_EXIT_RECORD ends in protectSessionTracking.
        assertTrue(igaw().containsAll(List.of("purchase o9 gem Gem 1100.0 0.0 1 KR_KRW [] MobilePayment",
                "firstTimeExperience tutorial", "retention day2", "LiveOps initialize", "LiveOps requestPopupResource",
                "LiveOps showPopUp sale", "protectSessionTracking LRMainActivity")));
    }

    @Test
    public void deepLinkOpensABrowsableView() {
        Activity activity = Robolectric.buildActivity(EjoyIgawDeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/promo"))).setup().get();
        // Opening the deep link starts a browsable VIEW intent for the same URI it was given.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/promo", opened.getDataString());
    }

    @Test
    public void activityResultsAndCallsAreRoutedByAdapter() throws Exception {
        LRMainActivity activity = launch();
        // Request code 26070 is claimed by the Google adapter and answered as a cancelled login,
        // while code 0 is claimed by no adapter.
        activity.onActivityResult(26070, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("AUTH_CANCEL", event(1).getString("code"));
        // drain() coming back empty shows the unclaimed code 0 produced no further event.
        assertTrue(drain().isEmpty());
        // The same sync call type fails differently per adapter: GOOGLE throws
        // UnsupportedOperationException, IGAWORKS returns null.
        assertThrows(UnsupportedOperationException.class, () -> LuaCall.sync_call("UNISDK_SYNC_CALL", "{channel:'GOOGLE', type:'X'}", null));
        assertNull(LuaCall.sync_call("UNISDK_SYNC_CALL", "{channel:'IGAWORKS', type:'X'}", null));
    }
}
