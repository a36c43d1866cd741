/*
 * Robolectric tests of the MyCard payment chain. MyCardSDK.StartPayment starts PSDKActivity for a
 * result, PSDKActivity queries a version API over HTTPS, and then it starts WebViewActivity. Calls
 * on the page's JavaScript interface end the flow. handBack passes each finished activity's result
 * up the chain by hand, until MyCardSDK sends one Unity message to "Shop". HTTPS to the real hosts
 * goes through a process-wide ProxySelector to a MockWebServer acting as a tunnelling proxy. The
 * server presents a held certificate for the three hostnames, and the default SSL socket factory
 * is set to trust it. tearDown restores both defaults.
 */
package tw.com.beltetia.paymentsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.net.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.*;

import okhttp3.mockwebserver.*;
import okhttp3.tls.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import tw.com.beltetia.paymentsdk.https.WebViewActivity;
import tw.com.beltetia.paymentsdk.https.WebViewActivity.MyJavaScript;
import tw.com.beltetia.paymentsdk.unity.MyCardSDK;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    /**
     * The flow passes this JSON through as PayCompleted. The same JSON with payResult 2 gives
     * PayCancel instead.
     */
    private static final String PAID = "{\"returnCode\":\"1\",\"payResult\":\"3\"}";
    private final MockWebServer server = new MockWebServer();
    /**
     * These are captured when the instance is built so tearDown can put them back. Otherwise,
     * later tests in the JVM would send HTTPS to a server that has been shut down.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private final SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private MyCardSDK sdk;
    private PSDKActivity psdk;
    private Intent psdkReq, pageReq;
    private ActivityController<WebViewActivity> page;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("api.mycard520.com.tw")
                .addSubjectAlternativeName("testapi.mycard520.com.tw")
                .addSubjectAlternativeName("test1api.mycard520.com.tw").build();
        // With true, the server begins in plaintext to take the client's CONNECT, and switches to
        // TLS only after a response marked UPGRADE_TO_SSL_AT_END.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName(), server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            // Only https URIs use the proxy. Everything else, including plain http, connects
            // directly.
            public List<Proxy> select(URI uri) { return List.of("https".equals(uri.getScheme()) ? proxy : Proxy.NO_PROXY); }
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) { }
        });
        UnityPlayer.messages.clear();
        sdk = Robolectric.buildActivity(MyCardSDK.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(proxies);
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        server.shutdown();
    }

    /** StartPayment as Unity calls it, the version API answering version (null: HTTP 500); opens the page if started. */
    private void start(String version) throws Exception {
        // This answers the CONNECT and then switches the tunnel to TLS.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        MockResponse answer = version == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(version);
        // Closing after the version reply makes each start open a new tunnel. Each start's two
        // queued responses then line up with its CONNECT and its version request.
        server.enqueue(answer.setHeader("Connection", "close"));
        // The expected URLs show the auth code percent-encoded: "a+b c" becomes a%2Bb%20c.
        MyCardSDK.StartPayment("Shop", true, "a+b c");
        psdkReq = shadowOf(sdk).getNextStartedActivityForResult().intent;
        psdk = Robolectric.buildActivity(PSDKActivity.class, psdkReq).setup().get();
        ShadowActivity.IntentForResult next = null;
        // Waits up to about 10 s until PSDKActivity either starts the page or finishes itself,
        // which is the version failure path.
        for (int i = 0; i < 1000 && next == null && !psdk.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(psdk).getNextStartedActivityForResult();
        }
        // On the failure path no page is started, so pageReq, page and web are left unset.
        // versionApiFailureCancels expects pageReq to be null.
        if (next == null) return;
        pageReq = next.intent;
        page = Robolectric.buildActivity(WebViewActivity.class, pageReq).setup();
        // The content view's first child holds the WebView at index 1. The group at index 0 beside
        // it holds the view that pageCalls clicks at the end.
        web = (WebView) ((ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(PSDKActivity.url, shadowOf(web).getLastLoadedUrl());
    }

    private MyJavaScript js() {
        return (MyJavaScript) shadowOf(web).getJavascriptInterface("jsInterface");
    }

    /** The host whose version API was asked (through the CONNECT tunnel). */
    private String versionHost() throws Exception {
        // The first recorded request is the CONNECT through the proxy. The second is the version
        // request itself, and its Host header names the target.
        server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest ver = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/MyBillingPaySDKAuthApi/Ver", ver.getPath());
        return ver.getHeader("Host");
    }

    private static void handBack(Activity caller, Intent request, Activity callee) {
        // Robolectric does not deliver activity results by itself, so the callee's result code and
        // data are fed to the caller here.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Hands the page's result to PSDKActivity and PSDKActivity's to MyCardSDK, then checks what Unity got. */
    private void assertUnity(String method, String message) {
        // page is null when no page was opened, and then PSDKActivity's result goes straight to
        // MyCardSDK.
        if (page != null) handBack(psdk, pageReq, page.get());
        handBack(sdk, psdkReq, psdk);
        // Exactly one message is expected, so a duplicate reply to Unity fails the test.
        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"Shop", method, message}, UnityPlayer.messages.remove(0));
    }

    @Test
    public void paymentInTestEnvironment() throws Exception {
        start("7");
        assertEquals("testapi.mycard520.com.tw", versionHost());
        assertEquals("https://testapi.mycard520.com.tw/MyBillingPaySDK/?AuthCode=a%2Bb%20c&Ver=7", PSDKActivity.url);
        js().Call(PAID);
        assertUnity("PayCompleted", PAID);

        start("7");
        js().Call("{\"returnCode\":\"1\",\"payResult\":\"2\"}");
        assertUnity("PayCancel", "Pay Cancel");
    }

    @Test
    public void versionApiFailureCancels() throws Exception {
        start(null);
        // A failed version call still ends with a cancel sent to Unity.
        assertEquals("CheckVersion_API Error", ShadowToast.getTextOfLatestToast());
        assertNull(pageReq);
        assertUnity("PayCancel", "Pay Cancel");
    }

    @Test
    public void betaHostAndParameters() throws Exception {
        // Beta mode moves both the version call and the page to test1api. The parameters are
        // appended by position as Param0 and Param1.
        MyCardSDK.setIsBeta(true);
        MyCardSDK.setParameter("a", "b");
        start("3");
        assertEquals("test1api.mycard520.com.tw", versionHost());
        assertEquals("https://test1api.mycard520.com.tw/MyBillingPaySDK/?AuthCode=a%2Bb%20c&Ver=3&Param0=a&Param1=b",
                PSDKActivity.url);
    }

    @Test
    public void pageCalls() throws Exception {
        start("7");
        js().Call_LinePay("intent://pay#Intent;scheme=line;end");
        // The intent: URI is parsed, and its scheme line becomes the started intent's data.
        assertEquals(Uri.parse("line://pay"), shadowOf(page.get()).getNextStartedActivityForResult().intent.getData());
        shadowOf(page.get().getApplication()).checkActivities(true); // LINE not installed: the page's fallback opens
        js().Call_LinePay("intent://pay#Intent;scheme=line;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fline;end");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/line", shadowOf(web).getLastLoadedUrl());
        // Turning checking back off lets later launches be recorded without resolving an activity.
        shadowOf(page.get().getApplication()).checkActivities(false);
        js().openPrivacyPage("https://example.com/privacy");
        assertEquals(Uri.parse("https://example.com/privacy"), shadowOf(page.get()).getNextStartedActivityForResult().intent.getData());
        // The billing string reaches Unity unchanged as the PayCompleted message.
        js().CostPointsBilling("pts");
        assertUnity("PayCompleted", "pts");

        start("7");
        js().CostPointsBillingCancel();
        assertUnity("PayCancel", "Pay Cancel");

        start("7");
        js().Call_iStyle("istyle");
        assertUnity("PayCancel", "Pay Cancel");

        start("7");
        // The result query parameter is decoded, and Unity gets PAID back as PayCompleted.
        page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://pay?result=" + Uri.encode(PAID))));
        assertUnity("PayCompleted", PAID);

        start("7");
        ((ViewGroup) ((ViewGroup) web.getParent()).getChildAt(0)).getChildAt(0).performClick();
        // The click on the first view beside the WebView ends the payment as a cancel.
        assertUnity("PayCancel", "Pay Cancel");
    }

    @Test
    public void showDialogAndWebViewTest() throws Exception {
        MyCardSDK.ShowDialog("Ver", "boom");
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // The dialog title is the first argument after "Server API:".
        assertEquals("Server API:Ver", dialog.getTitle().toString());
        assertEquals("boom", dialog.getMessage().toString());

        // CreateWebViewTest is called from a thread other than main. The main looper is still not
        // idle after the join, which shows the work was posted to the main thread. idle then runs
        // it.
        Thread unity = new Thread(MyCardSDK::CreateWebViewTest);
        unity.start();
        unity.join();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
