/*
 * Queues tracked events and user operations in memory and posts them as one batch to the collector
 * URL from SdkSettings. setupAndStart keeps one SDK per config, and the constructor picks the
 * client id. initialize may replace that id, and it posts the registration on the same
 * single-thread executor that flush uses, so a flush issued after initialize is sent after it. A
 * batch leaves the queue only after the collector accepts it, so a failed batch is posted again on
 * the next flush. enableAutoTrack adds the install, crash, screen, click and background events.
 */
package cn.belnoro.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import cn.belnoro.android.referrer.GoogleReferrerUtil;
import cn.belnoro.android.referrer.MetaReferrerUtil;
import cn.belnoro.android.storage.ReferrerStorage;
import cn.belnoro.android.utils.GELog;
import cn.belnoro.android.utils.SdkSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics SDK: queues events and user operations and posts them to the collector on
 * flush; initialize registers the user. Network work runs on one background thread per SDK.
 */
public class GravityEngineSDK {
    public enum AutoTrackEventType {
        APP_INSTALL,
        APP_END,
        APP_CRASH,
        APP_VIEW_SCREEN,
        APP_CLICK
    }

    private static final String TAG = "GravityEngineSDK";
    private static final String CLIENT_ID = "client_id";
    private static final String APP_INSTALL_TRACKED = "app_install_tracked";
    /**
     * The key is the GEConfig object itself. GEConfig.getInstance hands out one per token, so
     * there is one SDK per token.
     */
    private static final Map<GEConfig, GravityEngineSDK> instances = new HashMap<GEConfig, GravityEngineSDK>();

    private final GEConfig config;
    private final SharedPreferences preferences;
    /**
     * A single thread runs initialize, each send and the crash send one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * This list is guarded by its own lock, because track can be called from any thread while send
     * runs.
     */
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    /**
     * One shared Runnable is reused by flush and by the crash handler.
     */
    private final Runnable sender = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };
    /**
     * The object is replaced whole, never changed in place, so track always reads a complete set.
     */
    private volatile JSONObject superProperties = new JSONObject();
    private volatile String currentClientId;

    @SuppressWarnings("deprecation")
    private GravityEngineSDK(GEConfig config) {
        this.config = config;
        // Opens the same preferences file as ReferrerStorage, so the client id, the install flag
        // and the referrers share one file.
        preferences = config.context.getSharedPreferences(
                ReferrerStorage.PREFERENCES_NAME, config.multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        // Reads the config as it stands at the first setupAndStart; changing the id settings later
        // has no effect on this id.
        currentClientId = deviceClientId();
    }

    /** Returns the SDK of this config, started on the first call. */
    public static synchronized GravityEngineSDK setupAndStart(GEConfig config) {
        // GELog has one global flag, so the most recent setupAndStart decides logging for every
        // SDK.
        GELog.setDebug(config.mode == GEConfig.ModeEnum.DEBUG);
        GravityEngineSDK sdk = instances.get(config);
        if (sdk == null) {
            sdk = new GravityEngineSDK(config);
            instances.put(config, sdk);
            // Starts the referrer lookups, so that their results are stored by initialize time.
            GoogleReferrerUtil.getGoogleReferrer(config.context);
            MetaReferrerUtil.getMetaReferrer(config.context);
            GELog.i(TAG, "started, client id " + sdk.currentClientId);
        }
        return sdk;
    }

    public void initialize(final String accessToken, String clientId, String name, String channel,
            final InitializeCallback callback, boolean enableSyncAttribution) {
        // A null or empty clientId keeps the device id. A given id replaces it here and in every
        // later send.
        if (!TextUtils.isEmpty(clientId)) {
            currentClientId = clientId;
        }
        // put drops null values, so a null name or channel is left out of the body.
        final JSONObject body = json("client_id", currentClientId, "name", name, "channel", channel, "device", device());
        if (enableSyncAttribution) {
            // The referrers are read on the calling thread at call time. Any that are still
            // unknown are null and left out.
            put(body, "referrer", json(
                    "google", GoogleReferrerUtil.getGoogleReferrer(config.context),
                    "meta", MetaReferrerUtil.getMetaReferrer(config.context)));
        }
        // The post and the callback both run on the executor thread, not on the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = post("initialize", accessToken, body);
                // Success needs HTTP 200, a JSON reply, and a "code" of 0; a missing code counts
                // as -1. onSuccess gets the "data" object, or null if the reply has none.
                if (reply != null && reply.optInt("code", -1) == 0) {
                    callback.onSuccess(reply.optJSONObject("data"), body);
                } else {
                    callback.onFailed(accessToken, body);
                }
            }
        });
    }

    public String getCurrentClientId() {
        return currentClientId;
    }

    public void setSuperProperties(JSONObject properties) {
        // merge builds a new object, and later names win. For example, {"a":1} followed by setting
        // {"a":2,"b":3} gives {"a":2,"b":3}. properties must not be null, because merge walks its
        // keys.
        superProperties = merge(superProperties, properties);
    }

    public String trackRegisterEvent() {
        // Returns the event's random id, like every track call.
        return track("register", new JSONObject());
    }

    public String trackPayEvent(int count, String currency, String productName, String transactionId, String paymentType) {
        // For example, trackPayEvent(6, "CNY", "gems", "order-1", "alipay") queues {"event":"pay",
        // "event_id":<uuid>, "time":<ms>, "properties":{super properties plus count 6 …}} and
        // returns that uuid.
        return track("pay", json("count", count, "currency", currency, "product_name", productName,
                "transaction_id", transactionId, "payment_type", paymentType));
    }

    public String trackAdShowEvent(String mediaSource, String systemType, String adType, String adName, String adspaceName, float cpmPrice) {
        return track("ad_show", json("media_source", mediaSource, "system_type", systemType, "ad_type", adType,
                "ad_name", adName, "adspace_name", adspaceName, "cpm_price", cpmPrice));
    }

    public String trackWithdrawEvent(int count, String currency, String accountName, String paymentType, String transactionId) {
        return track("withdraw", json("count", count, "currency", currency, "account_name", accountName,
                "payment_type", paymentType, "transaction_id", transactionId));
    }

    public void user_set(JSONObject properties) {
        // User operations have no event_id or time. They go out in the same batch as the events,
        // in queue order.
        enqueue(json("type", "user_set", "properties", properties));
    }

    public void user_setOnce(JSONObject properties) {
        enqueue(json("type", "user_setOnce", "properties", properties));
    }

    public void user_increment(String name, Number value) {
        enqueue(json("type", "user_increment", "properties", json(name, value)));
    }

    public void user_max(String name, Number value) {
        enqueue(json("type", "user_max", "properties", json(name, value)));
    }

    public void user_min(String name, Number value) {
        enqueue(json("type", "user_min", "properties", json(name, value)));
    }

    public void user_append(JSONObject properties) {
        enqueue(json("type", "user_append", "properties", properties));
    }

    public void user_uniqAppend(JSONObject properties) {
        enqueue(json("type", "user_uniqAppend", "properties", properties));
    }

    public void user_unset(String name) {
        // JSONObject.NULL is used because a plain null would make put drop the name, leaving an
        // empty properties object.
        enqueue(json("type", "user_unset", "properties", json(name, JSONObject.NULL)));
    }

    public void user_delete() {
        enqueue(json("type", "user_delete", "properties", new JSONObject()));
    }

    /** Posts the queue off the calling thread; what was sent leaves it only on a code-0 reply. */
    public void flush() {
        // Returns at once and gives no signal when, or whether, the batch was sent.
        executor.execute(sender);
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypes, final JSONObject properties) {
        final Set<AutoTrackEventType> types = EnumSet.noneOf(AutoTrackEventType.class);
        // Duplicate types collapse in the EnumSet. Every call also registers one more AutoTracker,
        // so calling this twice doubles the activity events. config.context must be an
        // Application.
        types.addAll(eventTypes);
        // The flag is written before the event is queued, so app_install is tracked once per
        // install, even if that event is never sent.
        if (types.contains(AutoTrackEventType.APP_INSTALL) && !preferences.getBoolean(APP_INSTALL_TRACKED, false)) {
            preferences.edit().putBoolean(APP_INSTALL_TRACKED, true).apply();
            track("app_install", properties);
        }
        if (types.contains(AutoTrackEventType.APP_CRASH)) {
            // The earlier handler is kept and called afterwards, so the app's or the platform's
            // usual crash handling still runs.
            final Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    track("app_crash", merge(properties, json("crash_reason", Log.getStackTraceString(error))));
                    try {
                        // The process ends after this, so the queue is sent now, waiting a little.
                        executor.submit(sender).get(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // On a timeout or failure the crash event stays only in memory and is lost
                        // when the process ends.
                        GELog.w(TAG, "app_crash not sent: " + e);
                    }
                    if (earlier != null) {
                        earlier.uncaughtException(thread, error);
                    }
                }
            });
        }
        ((Application) config.context).registerActivityLifecycleCallbacks(new AutoTracker(types, properties));
    }

    private String track(String eventName, JSONObject properties) {
        // The id is random per event and is the value that the public track methods return.
        String eventId = UUID.randomUUID().toString();
        // Super properties go first, so an event property with the same name overrides them. time
        // is the call time in milliseconds, not the send time.
        enqueue(json("event", eventName, "event_id", eventId, "time", System.currentTimeMillis(),
                "properties", merge(superProperties, properties)));
        return eventId;
    }

    private void enqueue(JSONObject item) {
        GELog.d(TAG, "queued " + item);
        synchronized (queue) {
            queue.add(item);
        }
    }

    /**
     * The method is synchronized and runs on the single executor. It copies the queue under the
     * lock, then posts outside the lock, so track can keep adding items during the network call.
     */
    private synchronized void send() {
        JSONArray events;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // Items queued after this copy are not in this batch.
            events = new JSONArray(queue);
        }
        JSONObject reply = post("collect", config.accessToken, json("client_id", currentClientId, "events", events));
        if (reply != null && reply.optInt("code", -1) == 0) {
            synchronized (queue) {
                // New items are only appended at the end, so the first events.length() items are
                // exactly the ones sent. Example: 3 items are sent and 2 more arrive during the
                // post; after a code-0 reply only those 2 remain.
                queue.subList(0, events.length()).clear();
            }
        }
    }

    /** Posts body as JSON to the collector; returns its JSON reply, or null on any failure. */
    private JSONObject post(String path, String accessToken, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            // With no collector URL in the manifest the string starts with "null", and the URL
            // constructor throws. That is caught below and returns null. path is "initialize" or
            // "collect".
            URL url = new URL(SdkSettings.getCollectorUrl() + "/" + path + "?access_token=" + URLEncoder.encode(accessToken, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each allow 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                GELog.w(TAG, path + " answered HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            // The "\\A" delimiter reads the whole body as one token. An empty body makes next
            // throw, which is caught below and returns null.
            String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            GELog.d(TAG, path + " answered " + reply);
            // A reply that is not JSON throws JSONException, which is caught below.
            return new JSONObject(reply);
        } catch (Exception e) {
            GELog.w(TAG, path + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The first enabled and available kind of the priority order, else a random id kept for this install. */
    private String deviceClientId() {
        // Types are tried in list order. An empty list, or a list with no usable entry, falls
        // through to the stored random id.
        for (GEConfig.ClientIdType type : config.clientIdPriorityOrder) {
            // CLIENTID_OAID needs a phone maker's service that this platform lacks: never available.
            if (type == GEConfig.ClientIdType.CLIENTID_ANDROID_ID && config.androidIdEnabled) {
                String androidId = Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // An empty ANDROID_ID is skipped in favour of the next type.
                if (!TextUtils.isEmpty(androidId)) {
                    return androidId;
                }
            }
        }
        // The random id is written once and reused on each start until the app's data is cleared.
        String clientId = preferences.getString(CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            preferences.edit().putString(CLIENT_ID, clientId).apply();
        }
        return clientId;
    }

    /** The IMEI and the MAC, each when enabled and given by the platform. */
    @SuppressWarnings("deprecation")
    private JSONObject device() {
        JSONObject device = new JSONObject();
        if (config.imeiEnabled) {
            try {
                TelephonyManager telephony = (TelephonyManager) config.context.getSystemService(Context.TELEPHONY_SERVICE);
                // getImei exists from Android 8. Without the phone permission the call throws a
                // SecurityException, which is caught below. A null result is left out.
                put(device, "imei", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony.getImei() : telephony.getDeviceId());
            } catch (RuntimeException e) {
                GELog.d(TAG, "IMEI not given: " + e);
            }
        }
        if (config.macEnabled) {
            try {
                NetworkInterface wifi = NetworkInterface.getByName("wlan0");
                // With no wlan0 interface, or no address on it, mac stays empty, and the "mac"
                // name is left out.
                byte[] address = wifi == null ? null : wifi.getHardwareAddress();
                StringBuilder mac = new StringBuilder();
                for (int i = 0; address != null && i < address.length; i++) {
                    // Each byte is printed as two lowercase hex digits, negative bytes included,
                    // joined by colons. Example: bytes 2 and -85 give "02:ab".
                    mac.append(i == 0 ? "" : ":").append(String.format("%02x", address[i]));
                }
                put(device, "mac", mac.length() == 0 ? null : mac.toString());
            } catch (Exception e) {
                GELog.d(TAG, "MAC not given: " + e);
            }
        }
        return device;
    }

    private static JSONObject json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        // Names sit at even indexes and each value follows its name. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(object, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static JSONObject merge(JSONObject... objects) {
        JSONObject merged = new JSONObject();
        // Objects are copied in argument order, so a name in a later object overwrites the same
        // name from an earlier one.
        for (JSONObject object : objects) {
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                put(merged, name, object.opt(name));
            }
        }
        return merged;
    }

    /** A null value leaves the name out. */
    private static void put(JSONObject object, String name, Object value) {
        try {
            // org.json rejects NaN and infinite numbers, which are then logged and dropped. For
            // example, a NaN cpmPrice leaves cpm_price out of ad_show.
            object.put(name, value);
        } catch (JSONException e) {
            GELog.e(TAG, "property " + name + " dropped: " + e.getMessage());
        }
    }

    /** Auto-tracked activity events; runs on the UI thread. */
    private final class AutoTracker implements Application.ActivityLifecycleCallbacks {
        private final Set<AutoTrackEventType> types;
        private final JSONObject properties;
        /**
         * Holds the last resumed activity, and is null between a pause and the next resume.
         */
        private Activity resumed;

        AutoTracker(Set<AutoTrackEventType> types, JSONObject properties) {
            this.types = types;
            this.properties = properties;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = activity;
            if (types.contains(AutoTrackEventType.APP_VIEW_SCREEN)) {
                track("app_view_screen", merge(properties, json("screen_name", activity.getClass().getName())));
            }
            if (types.contains(AutoTrackEventType.APP_CLICK)) {
                watchClicks(activity.getClass().getName(), activity.getWindow().getDecorView());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // When one activity opens another, the new one resumes before the old one stops. So
            // resumed is null at onActivityStopped only when nothing came forward.
            resumed = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // No activity resumed in between: the app went to the background.
            if (resumed == null && !activity.isChangingConfigurations() && types.contains(AutoTrackEventType.APP_END)) {
                track("app_end", properties);
            }
        }

        /** A clicked view sends TYPE_VIEW_CLICKED through its accessibility delegate. */
        private void watchClicks(final String screenName, View view) {
            // getAccessibilityDelegate exists only from Android 10. From there on, views that
            // already have a delegate, including one set on an earlier resume, are left alone.
            // Below Android 10 a new delegate is set on every resume.
            if (view.isClickable() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || view.getAccessibilityDelegate() == null)) {
                view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void sendAccessibilityEvent(View host, int eventType) {
                        // The default sending still runs first, so accessibility services keep
                        // getting their events.
                        super.sendAccessibilityEvent(host, eventType);
                        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                            track("app_click", merge(properties, json("screen_name", screenName, "element_type", host.getClass().getName())));
                        }
                    }
                });
            }
            // The tree is walked only at resume, so views added later are not watched until the
            // next resume.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    watchClicks(screenName, ((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /**
         * The remaining callbacks are required by the interface and do nothing.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
