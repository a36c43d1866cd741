/*
 * Robolectric tests for Dc_Center, which passes Unity requests to GSCPubCommon and sends the
 * answers back. GSCPubCommon records each call in its calls list, and the tests set its fields and
 * answers map to shape what it returns. Each reply reaches Unity as an onCallback message to
 * DcBilibiliSDKManage whose JSON carries Event, Code and Data. call() runs an action, idles the
 * main looper and parses the latest such message. Most tests start with a successful init, while
 * one shows that after a failed init only showToast does anything.
 */
package com.jalvidex.bilibilisdk;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.os.Bundle;

import com.gsc.pub.GSCPubCommon;
import com.jalvidex.bilibilisdk.wxapi.WXPayEntryActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Dc_CenterTest {
    private ActivityController<Dc_MainActivity> controller;
    private Dc_MainActivity activity;
    private GSCPubCommon sdk;
    private Dc_Center center;

    @Before
    public void setUp() {
        // The message list and both singletons are static, so they are reset before the activity
        // is built. The activity's setup reports appOnline to the GSCPubCommon instance that
        // getInstance then returns, which the lifecycle test relies on.
        UnityPlayer.messages.clear();
        Dc_Center.INSTANCE = null;
        GSCPubCommon.INSTANCE = null;
        controller = Robolectric.buildActivity(Dc_MainActivity.class).setup();
        activity = controller.get();
        sdk = GSCPubCommon.getInstance();
        center = Dc_Center.instance();
    }

    /**
     * Runs the action and idles the main looper so replies posted to it are sent. It then checks
     * that the latest message targets DcBilibiliSDKManage.onCallback and parses its JSON.
     */
    private JSONObject call(Runnable r) throws Exception {
        r.run();
        ShadowLooper.idleMainLooper();
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("DcBilibiliSDKManage", m[0]);
        assertEquals("onCallback", m[1]);
        return new JSONObject(m[2]);
    }

    private void assertEvent(JSONObject j, String event, int code) throws Exception {
        assertEquals(event, j.getString("Event"));
        assertEquals(code, j.getInt("Code"));
    }

    private void init() throws Exception {
        // 10010 is the code every success reply in these tests carries.
        assertEvent(call(() -> center.init("m1", "a1", "s1", "k1")), "init", 10010);
    }

    private Object[] lastCall() {
        // Each recorded call is an Object[] with the method name first and its arguments after it.
        return sdk.calls.get(sdk.calls.size() - 1);
    }

    @Test
    public void initSucceedsAndForwardsSdkReports() throws Exception {
        init();
        assertEquals("a1", sdk.appId);
        // init passes the app ID on to the SDK, and the last call it makes is activate.
        assertEquals("activate", lastCall()[0]);
        // The listeners registered during init forward to Unity: an invalid account arrives as
        // AccountInvalid and the SDK's own exit as quit.
        assertEvent(call(() -> sdk.accountListener.onAccountInvalid()), "AccountInvalid", 10010);
        assertEvent(call(() -> sdk.exitListener.onExit()), "quit", 10010);
    }

    @Test
    public void onlyToastRunsBeforeInitSucceeds() throws Exception {
        // showToast works before init and sends no Unity message, as the single message counted
        // below shows.
        center.showToast("hello");
        // An empty app ID makes init fail with code 10012.
        assertEvent(call(() -> center.init("m1", "", "s1", "k1")), "init", 10012);
        int before = sdk.calls.size();
        // After the failed init, these three calls neither reach the SDK nor reply: the only
        // message is the init reply and the call count is unchanged.
        center.login();
        center.start();
        center.showGeetestView();
        ShadowLooper.idleMainLooper();
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(before, sdk.calls.size());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSendsSdkErrorOrAccount() throws Exception {
        init();
        JSONObject j = call(() -> center.login());
        // With no account, the reply carries ERROR_NOT_LOGIN and a plain-text Data.
        assertEvent(j, "login", GSCPubCommon.ERROR_NOT_LOGIN);
        assertEquals("not signed in", j.getString("Data"));
        sdk.account = new Bundle();
        sdk.account.putString("uid", "42");
        j = call(() -> center.login());
        assertEvent(j, "login", 10010);
        // On success, Data is itself a JSON string of the account. Keys absent from the Bundle,
        // such as nickname, are left out rather than sent empty.
        JSONObject data = new JSONObject(j.getString("Data"));
        assertEquals("42", data.getString("uid"));
        assertFalse(data.has("nickname"));
    }

    @Test
    public void paySendsUnpaidOrTradeNumbers() throws Exception {
        init();
        // o1 is the value every pay reply echoes back as out_trade_no.
        Runnable pay = () -> center.pay(7, "u", "r", "s1", 600, 60, "o1", "sub", "b", "e", "n", "sig");
        JSONObject j = call(pay);
        // With no trade number from the SDK, the reply is ERROR_NOT_PAID but still names o1.
        assertEvent(j, "pay", GSCPubCommon.ERROR_NOT_PAID);
        assertEquals("o1", new JSONObject(j.getString("Data")).getString("out_trade_no"));
        sdk.tradeNo = "BS9";
        j = call(pay);
        assertEvent(j, "pay", 10010);
        // Compared as exact text, so the key order bs_trade_no then out_trade_no is part of the
        // expected reply.
        assertEquals("{\"bs_trade_no\":\"BS9\",\"out_trade_no\":\"o1\"}", j.getString("Data"));
    }

    @Test
    public void roleAndHeartbeatCallsReachSdk() throws Exception {
        init();
        // n counts the calls init made, so the next four indices must be exactly these calls, in
        // the order they were made.
        int n = sdk.calls.size();
        center.notifyZone("s1", "S", "r1", "R");
        center.createRole("R", "r1");
        center.stop();
        center.start();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new Object[] {"notifyZone", "s1", "S", "r1", "R"}, sdk.calls.get(n));
        assertArrayEquals(new Object[] {"createRole", "R", "r1"}, sdk.calls.get(n + 1));
        // stop and start reach the SDK as stopHeart and startHeart, each passed the main activity.
        assertArrayEquals(new Object[] {"stopHeart", activity}, sdk.calls.get(n + 2));
        assertArrayEquals(new Object[] {"startHeart", activity}, sdk.calls.get(n + 3));
    }

    @Test
    public void gettersAndExitAnswer() throws Exception {
        init();
        sdk.sdkType = "1";
        sdk.channelId = "c2";
        sdk.fingerprint = "f3";
        // Each getter replies with the SDK's value as a plain string in Data.
        assertEquals("1", call(() -> center.getSdkType()).getString("Data"));
        assertEquals("c2", call(() -> center.getChannelId()).getString("Data"));
        assertEquals("f3", call(() -> center.getFingerprint()).getString("Data"));
        // exit replies with the event exit, which differs from the quit event sent when the SDK's
        // exit listener fires.
        assertEvent(call(() -> center.exit()), "exit", 10010);
    }

    @Test
    public void accountQueriesFollowSignIn() throws Exception {
        init();
        sdk.account = new Bundle();
        sdk.account.putString("last_login_time", "99");
        // sdk.account and realNameAuth drive checkLogin and isRealNameAuth, both answered as JSON
        // booleans.
        sdk.realNameAuth = true;
        assertTrue(call(() -> center.checkLogin()).getBoolean("Data"));
        assertTrue(call(() -> center.isRealNameAuth()).getBoolean("Data"));
        JSONObject info = new JSONObject(call(() -> center.getUserInfo()).getString("Data"));
        // last_login_time from the account Bundle appears in getUserInfo as lastLoginTime.
        assertEquals("99", info.getString("lastLoginTime"));
        Bundle protect = new Bundle();
        protect.putString("result", "bound");
        // answers maps a method name to the Bundle the SDK returns for it; accountProtect replies
        // with that Bundle's result string.
        sdk.answers.put("accountProtect", protect);
        assertEquals("bound", call(() -> center.accountProtect()).getString("Data"));
        // After logout, checkLogin is expected to answer false.
        assertEquals("signed out", call(() -> center.logout()).getString("Data"));
        assertFalse(call(() -> center.checkLogin()).getBoolean("Data"));
    }

    @Test
    public void viewsSendTheirAnswers() throws Exception {
        init();
        // Empty answer Bundles are enough for both agreement views to reply with 10010.
        sdk.answers.put("showAgreementWithLicence", new Bundle());
        sdk.answers.put("showAgreementWithPrivacy", new Bundle());
        assertEvent(call(() -> center.showAgreementWithLicence()), "agreementWithLicence", 10010);
        assertEvent(call(() -> center.showAgreementWithPrivacy()), "agreementWithPrivacy", 10010);
        Bundle gee = new Bundle();
        gee.putString("challenge", "ch");
        sdk.answers.put("showGeetestView", gee);
        JSONObject data = new JSONObject(call(() -> center.showGeetestView()).getString("Data"));
        // Data is expected to have 8 fields. Only challenge was supplied, so absent fields such as
        // seccode come back as empty strings.
        assertEquals(8, data.length());
        assertEquals("ch", data.getString("challenge"));
        assertEquals("", data.getString("seccode"));
    }

    @Test
    public void mainActivityReportsAppStateAndWxEntryIsDeclared() throws Exception {
        // Activity setup alone, with no init, reports appOnline to the SDK along with the
        // activity.
        assertArrayEquals(new Object[] {"appOnline", activity}, lastCall());
        // pause followed by stop reports appOffline, and destroy reports appDestroy.
        controller.pause().stop();
        assertArrayEquals(new Object[] {"appOffline", activity}, lastCall());
        controller.destroy();
        assertArrayEquals(new Object[] {"appDestroy", activity}, lastCall());
        // WXPayEntryActivity must be declared exported so that other apps can start it.
        assertTrue(activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, WXPayEntryActivity.class), 0).exported);
    }
}
