/*
 * Robolectric tests of GravityEngineBridge's static API, with a MockWebServer as the collector
 * whose URL goes into the app's metadata under SdkSettings.COLLECTOR_URL. Before each test, setUp
 * nulls the bridge's static sdkInstance, clears the recorded Unity messages and sets up a
 * UnityPlayerActivity. Tests call start first, then drive the bridge, then read what the server
 * received through received or flushed. Replies to Unity arrive in UnityPlayer.messages and are
 * checked with assertMessage. Every request gets a code 0 reply with user u1, unless refuseNext
 * queued a code 1 reply for the next one.
 */
package com.torderio.gravityengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import cn.belnoro.android.storage.ReferrerStorage;
import cn.belnoro.android.utils.SdkSettings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GravityEngineBridgeTest {
    private static int tokens;
    private final MockWebServer collector = new MockWebServer();
    /**
     * JUnit makes a new instance for each test, so the pre-increment gives token-1, then token-2,
     * and so on. initializeAnswersUnity expects this token as the failure message.
     */
    private final String token = "token-" + ++tokens;
    private Application app;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // The field is static, so set takes a null target. Resetting it means every test starts
        // with the bridge not started, which initializeAnswersUnity's first call depends on.
        Field sdk = GravityEngineBridge.class.getDeclaredField("sdkInstance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        QueueDispatcher answers = new QueueDispatcher();
        // With a fail-fast response set, QueueDispatcher answers with it whenever nothing is
        // enqueued. An enqueued response still takes precedence, for one request only.
        answers.setFailFast(new MockResponse().setBody("{\"code\":0,\"data\":{\"user\":\"u1\"}}"));
        collector.setDispatcher(answers);
        collector.start();
        app = RuntimeEnvironment.getApplication();
        // This is written before any test calls start, so the SDK is pointed at this server's
        // random port.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString(SdkSettings.COLLECTOR_URL, "http://localhost:" + collector.getPort());
        // startAppliesTheConfig expects this value back as the client id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        collector.shutdown();
    }

    /**
     * The positional flags stay fixed, and only debug and the identifier order vary. "fb-7" comes
     * back from SdkSettings.getMetaAppId. Idling the main looper runs whatever start posted there
     * before a test asserts.
     */
    private void start(boolean debug, String... order) {
        GravityEngineBridge.start(token, true, debug, false, false, true, true, true, true,
                false, false, false, true, true, "fb-7", order);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize(String clientId, boolean attribution) {
        // The test class later checks the channel "store" in the request and "GE" as the Unity
        // object in every message.
        GravityEngineBridge.initialize(token, clientId, "Ann", "store", attribution, "GE", "OnOk", "OnFail");
    }

    private void refuseNext() {
        collector.enqueue(new MockResponse().setBody("{\"code\":1}"));
    }

    private void assertMessage(String method, String message) throws InterruptedException {
        // Polls for up to about 5 s (500 × 10 ms), idling the main looper each round so replies
        // posted there get delivered. If nothing arrives, remove(0) fails the test with an
        // IndexOutOfBoundsException.
        for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removing the message lets the next assertMessage see the reply that follows it.
        assertArrayEquals(new String[] {"GE", method, message}, UnityPlayer.messages.remove(0));
    }

    private JSONObject received() throws Exception {
        // takeRequest gives null after 5 s with no request, so a missing request fails here with a
        // NullPointerException.
        return new JSONObject(collector.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
    }

    private JSONArray flushed() throws Exception {
        GravityEngineBridge.flush();
        return received().getJSONArray("events");
    }

    private static String names(JSONArray items, String key) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // For example, [{event:"pay"},{event:"ad_show"}] gives "pay,ad_show", and an empty
            // array gives "".
            names.append(i == 0 ? "" : ",").append(items.getJSONObject(i).getString(key));
        }
        return names.toString();
    }

    @Test
    public void startAppliesTheConfig() {
        // With debug on, logs are expected under the GravityEngineSDK tag.
        start(true, "IMEI", "ANDROID_ID");
        assertEquals("android-7", GravityEngineBridge.getCurrentClientId());
        assertEquals("fb-7", SdkSettings.getMetaAppId());
        assertFalse(ShadowLog.getLogsForTag("GravityEngineSDK").isEmpty());
    }

    @Test
    public void initializeAnswersUnity() throws Exception {
        // This call runs before start, so it fails with the not-started message.
        initialize("", false);
        assertMessage("OnFail", "Gravity Engine SDK is not started.");
        start(false);
        initialize("", false);
        assertMessage("OnOk", "{\"user\":\"u1\"}");
        assertEquals("store", received().getString("channel"));
        refuseNext();
        // The collector refuses with code 1, and Unity gets OnFail with the token.
        initialize("", false);
        assertMessage("OnFail", token);
        // The request now fails to connect, and the expected reply is the same OnFail as for a
        // refusal.
        collector.shutdown();
        initialize("", false);
        assertMessage("OnFail", token);
    }

    @Test
    public void trackedEventsReachTheCollector() throws Exception {
        start(false);
        GravityEngineBridge.enableAutoTrack();
        shadowOf(Looper.getMainLooper()).idle();
        String[] ids = {
            GravityEngineBridge.trackRegisterEvent(),
            GravityEngineBridge.trackPayEvent(3, "USD", "gems", "tx-1", "card"),
            GravityEngineBridge.trackAdShowEvent("admob", "android", "reward", "ad", "slot", 1.5f),
            GravityEngineBridge.trackWithdrawEvent(2, "USD", "acct", "bank", "tx-2")};
        JSONArray events = flushed();
        // app_install comes before the four tracked events in the flushed batch.
        assertEquals("app_install,register,pay,ad_show,withdraw", names(events, "event"));
        // The ids returned by the track calls are the last four event_ids, in call order.
        assertTrue(names(events, "event_id").endsWith(String.join(",", ids)));
        JSONObject pay = events.getJSONObject(2).getJSONObject("properties");
        assertEquals("gems", pay.getString("product_name"));
        assertFalse(pay.has("key1"));
        assertFalse(events.getJSONObject(0).getJSONObject("properties").has("key1"));
    }

    @Test
    public void clientIdIsTheDevicesOrTheInitializedOne() throws Exception {
        start(false, "OAID");
        // The id must be 36 characters, so it is not the 9-character ANDROID_ID set up in setUp.
        assertEquals(36, GravityEngineBridge.getCurrentClientId().length());
        initialize("user-9", false);
        assertMessage("OnOk", "{\"user\":\"u1\"}");
        assertEquals("user-9", GravityEngineBridge.getCurrentClientId());
    }

    @Test
    public void userOperationsStayQueuedUntilTheCollectorTakesThem() throws Exception {
        start(false);
        GravityEngineBridge.userSet("{\"level\":5}");
        GravityEngineBridge.userSetOnce("{\"first\":\"x\"}");
        GravityEngineBridge.userIncrement("coins", 2);
        GravityEngineBridge.userMax("best", 9);
        GravityEngineBridge.userMin("worst", 1);
        GravityEngineBridge.userAppend("{\"tags\":[\"a\"]}");
        GravityEngineBridge.userUniqAppend("{\"tags\":[\"b\"]}");
        GravityEngineBridge.userUnset("level");
        GravityEngineBridge.userDelete();
        // The first flush is refused, so all nine operations stay queued. The second flush sends
        // the same nine in order, and it is accepted. The flush after that carries only the new
        // userDelete.
        refuseNext();
        assertEquals(9, flushed().length());
        assertEquals("user_set,user_setOnce,user_increment,user_max,user_min,user_append,user_uniqAppend,user_unset,user_delete",
                names(flushed(), "type"));
        GravityEngineBridge.userDelete();
        assertEquals(1, flushed().length());
    }

    @Test
    public void invokeSdkMethodCallsByTypedSignature() {
        start(false);
        String[] types = {"int", "String", "String", "String", "String"};
        String[] values = {"3", "USD", "gems", "tx-1", "card"};
        // The id from trackPayEvent is 36 characters. Naming "Integer" where the method takes an
        // int finds no match, and neither does an unknown name with null arrays; both give "".
        assertEquals(36, GravityEngineBridge.invokeSdkMethod("trackPayEvent", types, values).length());
        types[0] = "Integer";
        assertEquals("", GravityEngineBridge.invokeSdkMethod("trackPayEvent", types, values));
        assertEquals("", GravityEngineBridge.invokeSdkMethod("noSuchMethod", null, null));
    }

    @Test
    public void autoTrackSeesAnActivityComeAndGo() throws Exception {
        start(false);
        GravityEngineBridge.enableAutoTrack();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity goes through create, start, resume, pause and stop. The expected results
        // are a view event named after its class and then app_end.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        JSONArray events = flushed();
        assertEquals("app_install,app_view_screen,app_end", names(events, "event"));
        assertEquals("android.app.Activity", events.getJSONObject(1).getJSONObject("properties").getString("screen_name"));
    }

    @Test
    public void initializeWithAttributionSendsTheStoredReferrers() throws Exception {
        // The referrers are stored before start. The initialize call with attribution on must send
        // them as referrer.google and referrer.meta.
        ReferrerStorage.getInstance(app).setGoogleReferrer(new JSONObject("{\"referrer\":\"g\"}"));
        ReferrerStorage.getInstance(app).setMetaReferrer(new JSONObject("{\"referrer\":\"m\"}"));
        start(false);
        initialize("", true);
        JSONObject referrer = received().getJSONObject("referrer");
        assertEquals("g", referrer.getJSONObject("google").getString("referrer"));
        assertEquals("m", referrer.getJSONObject("meta").getString("referrer"));
    }
}
