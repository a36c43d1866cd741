import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import cn.belnoro.collector.CollectorServer;

import com.jalvidex.bilibilisdk.Dc_Center;
import com.jalvidex.bilibilisdk.Dc_MainActivity;
import com.jalvidex.dcdownloadworker.DownloadWorker;
import com.jalvidex.signinwithapple.Dc_SignInWithAppleActivity;
import com.lorralor.alipay.AlipayManager;
import com.lorralor.galnora.WXPayHelper;
import com.sun.net.httpserver.HttpServer;
import com.torderio.gravityengine.GravityEngineBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tw.com.beltetia.paymentsdk.PSDKActivity;
import tw.com.beltetia.paymentsdk.unity.MyCardSDK;

/**
 * Does Unity's part, as the host would, and no more: Android starts the app, then the game's C#
 * calls one entry of each plug-in. The Unity stand-in prints every message that Unity receives.
 * Run it with `mvn -q test -Dtest=UnityHostExample`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Android: start WorkManager as the manifest's provider would, and the collector stand-in
        // on the port that the manifest's collector URL names.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lorralor.galnora.androidx-startup");
        HttpServer collector = CollectorServer.start(8787);
        Activity game = Robolectric.buildActivity(Dc_MainActivity.class).setup().get();

        Dc_Center.instance().init("merchant", "app", "server", "key");
        // Each plug-in call answers with one Unity message; waiting for it keeps the printed
        // replies in call order.
        waitForMessages(1);
        Dc_Center.instance().login();
        waitForMessages(1);

        DownloadWorker downloads = DownloadWorker.instance();
        System.out.println("DownloadWorker.IsSupported() = " + downloads.IsSupported());
        downloads.Init(500, 0);
        // Init sends no Unity message, so the main looper is only idled to run whatever it queued.
        ShadowLooper.idleMainLooper();

        Dc_SignInWithAppleActivity.instance().Login(false);
        waitForMessages(1);

        AlipayManager.pay(game, "order-info", true, "AlipayManager", "OnPayResult");
        waitForMessages(1);

        WXPayHelper.init(game, "wx-app-id");
        WXPayHelper.pay("wx-app-id", "partner", "prepay", "nonce", "1700000000", "sign");
        waitForMessages(1);

        GravityEngineBridge.start("token", false, true, false, false, false, false, true, false,
                false, false, false, false, false, "", new String[] {"ANDROID_ID"});
        // start sends no Unity message either; idling runs its queued main-thread work before
        // initialize.
        ShadowLooper.idleMainLooper();
        GravityEngineBridge.initialize("token", "", "player", "example", false,
                "GravityEngineManager", "OnInitSuccess", "OnInitFailed");
        waitForMessages(1);
        System.out.println("trackPayEvent = "
                + GravityEngineBridge.trackPayEvent(6, "CNY", "gems", "order-1", "alipay"));
        GravityEngineBridge.flush();
        for (int i = 0; i < 100 && CollectorServer.events.isEmpty(); i++) {
            Thread.sleep(50);
        }

        // The other Unity activity; the version API of the payment provider can't be had here,
        // so the payment ends cancelled. Android hands PSDKActivity's result back to MyCardSDK.
        MyCardSDK myCard = Robolectric.buildActivity(MyCardSDK.class).setup().get();
        MyCardSDK.StartPayment("MyCardManager", true, "auth-code");
        // Robolectric records started activities without launching them, so the payment activity
        // is built here from the very intent MyCardSDK started.
        Intent request = shadowOf(myCard).getNextStartedActivityForResult().intent;
        PSDKActivity payment = Robolectric.buildActivity(PSDKActivity.class, request).setup().get();
        // At most 200 × 50 ms = 10 s; the looper is idled every turn so the payment activity's
        // main-thread callbacks can run and finish it.
        for (int i = 0; i < 200 && !payment.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Delivers the payment activity's result to MyCardSDK as Android would on return.
        shadowOf(myCard).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        waitForMessages(1);

        collector.stop(0);
    }

    /** Idles the main looper until Unity has received count more messages, for at most 10 s. */
    private static void waitForMessages(int count) throws InterruptedException {
        // Counted from the current size, so messages received earlier don't satisfy the wait; on
        // timeout it returns without failing.
        int wanted = UnityPlayer.messages.size() + count;
        for (int i = 0; i < 200 && UnityPlayer.messages.size() < wanted; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
