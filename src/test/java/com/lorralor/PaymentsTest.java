/*
 * Robolectric tests for the Alipay and WeChat Pay bridges that report back to the Unity game.
 * AlipayManager runs PayTask off the UI thread and posts the joined result back. The alipay helper
 * therefore waits for that thread and then idles the main looper to deliver the single message.
 * WXPayHelper keeps its API and last app ID in static fields, which are reset by reflection before
 * each test. The WeChat tests cover a failed send, the foreground service a pay starts, and a
 * result that arrives through WXPayEntryActivity, goes on to Unity and returns control to the
 * game.
 */
package com.lorralor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.lorralor.alipay.AlipayManager;
import com.lorralor.galnora.WXPayForegroundService;
import com.lorralor.galnora.WXPayHelper;
import com.lorralor.galnora.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.messages.clear();
        // api and lastAppId are static in WXPayHelper, so they are nulled here; otherwise an
        // earlier init would carry over into the next test.
        for (String name : new String[] {"api", "lastAppId"}) {
            Field field = WXPayHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private String[] alipay(boolean sandbox, Map<String, String> answer) throws Exception {
        UnityPlayer.messages.clear();
        // Sets the answer PayTask gives for this pay; with null it gives its default reply.
        PayTask.setAnswer(answer);
        AlipayManager.pay(game, "order", sandbox, "Shop", "OnAlipay");
        // Waits up to 500 × 10 ms = 5 s for pay to start its thread, then up to 5 s more for that
        // thread to end.
        for (int i = 0; i < 500 && PayTask.lastThread == null; i++) {
            Thread.sleep(10);
        }
        PayTask.lastThread.join(5000);
        // The pay must have run on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), PayTask.lastThread);
        assertEquals("order", PayTask.lastOrderInfo);
        // The reply is posted to the main thread, so nothing reaches Unity until the looper is
        // idled.
        assertTrue(UnityPlayer.messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0);
    }

    @Test
    public void alipayPaysInItsEnvironmentOffTheUiThread() throws Exception {
        // The reply joins resultStatus, memo and result with '|'. Here, sandbox with no answer
        // gives status 6001, its memo and an empty result.
        assertArrayEquals(new String[] {"Shop", "OnAlipay", "6001|用戶中途取消|"}, alipay(true, null));
        assertEquals(EnvUtils.EnvEnum.SANDBOX, PayTask.lastEnv);
        Map<String, String> paid = new HashMap<String, String>();
        paid.put("resultStatus", "9000");
        paid.put("memo", "");
        paid.put("result", "{\"trade_no\":\"42\"}");
        // Same layout: 9000, an empty memo and the trade JSON give 9000||{"trade_no":"42"}.
        assertArrayEquals(new String[] {"Shop", "OnAlipay", "9000||{\"trade_no\":\"42\"}"}, alipay(false, paid));
        assertEquals(EnvUtils.EnvEnum.ONLINE, PayTask.lastEnv);
        // Clears the static answer so it does not carry over into later pays.
        PayTask.setAnswer(null);
    }

    @Test
    public void weChatPayStartsTheServiceAndReportsAFailedSend() throws Exception {
        // getAPI is expected to be non-null after a pay made with no init.
        WXPayHelper.pay("wx-a", "p", "prepay", "n", "1", "s");
        assertNotNull(WXPayHelper.getAPI());
        WXPayHelper.init(game, "wx-b");
        WXPayHelper.pay("wx-b", "p", "prepay", "n", "1", "s");
        // The two pay calls leave two messages, and the second one reports the failed sendReq.
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"WeChatPayManager", "OnPayFailed", "WXPay sendReq fail"},
                UnityPlayer.messages.get(1));

        // A pay started WXPayForegroundService; creating and starting it must put it in the
        // foreground.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WXPayForegroundService.class.getName(), started.getComponent().getClassName());
        WXPayForegroundService service =
                Robolectric.buildService(WXPayForegroundService.class, started).create().startCommand(0, 1).get();
        // The foreground notification must use CHANNEL_ID, whose channel must exist, and be marked
        // ongoing; the service must report the data-sync type.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(WXPayForegroundService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
    }

    @Test
    public void weChatResultGoesToUnityAndBackToTheGame() {
        // Started without a WeChat intent, the entry activity finishes at once and sends nothing.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).create().get().isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());

        WXPayHelper.init(game, "wx-b");
        PayResp resp = new PayResp();
        // The errCode is passed to Unity unchanged, as text.
        resp.errCode = -2;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The extras make up an intent as if sent from the com.tencent.mm package: token, content
        // pay and SDK version 1. CHECK_SUM is set from b.a over those same content, version and
        // package values.
        Intent fromWeChat = new Intent(app, WXPayEntryActivity.class).putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, "pay").putExtra(ConstantsAPI.SDK_VERSION, 1)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, b.a("pay", 1, "com.tencent.mm"));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).create().get();

        // The result reaches Unity as OnWeChatPayResult, with -2 as its text.
        assertArrayEquals(new String[] {"WeChatPayManager", "OnWeChatPayResult", "-2"}, UnityPlayer.messages.get(0));
        // Handling the result stops the foreground service that the pay started.
        assertEquals(WXPayForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The entry activity then brings the game activity back with REORDER_TO_FRONT and finishes
        // itself.
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(entry.isFinishing());
    }
}
