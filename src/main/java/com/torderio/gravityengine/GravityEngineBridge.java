/*
 * Exposes static entry points that a Unity game calls to configure, start and use the
 * GravityEngineSDK analytics client on Android. start builds a GEConfig on the activity's UI
 * thread and stores the resulting SDK in the shared volatile sdkInstance. initialize, the event
 * and user-property methods and invokeSdkMethod all read that field. Order matters: start must run
 * first, and because its work is posted to the UI thread, calls made right after it can still find
 * no instance. Results reach Unity either as returned strings or, for initialize, as
 * UnitySendMessage callbacks whose target names the caller supplies.
 */
package com.torderio.gravityengine;

import android.app.Activity;
import android.util.Log;

import cn.belnoro.android.GEConfig;
import cn.belnoro.android.GravityEngineSDK;
import cn.belnoro.android.InitializeCallback;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class GravityEngineBridge {
    private static final String TAG = "GravityEngineBridge";
    /**
     * Null until start's UI-thread task has called setupAndStart. Volatile so the synchronous
     * methods, which run on whatever thread Unity calls from, see the write made on the UI thread.
     */
    private static volatile GravityEngineSDK sdkInstance;

    /**
     * The class holds only static state, so the private constructor prevents instances.
     */
    private GravityEngineBridge() {
    }

    /**
     * Every argument is captured into the posted Runnable, so the method returns at once and the
     * setup happens later on the UI thread. If Unity's currentActivity is null, the whole start is
     * dropped with only a log and sdkInstance stays null.
     */
    public static void start(
            final String accessToken,
            final boolean isOverSea,
            final boolean isDebug,
            final boolean isAutoTrack,
            final boolean isMultiProcess,
            final boolean enableImei,
            final boolean enableOaid,
            final boolean enableAndroidId,
            final boolean enableMac,
            final boolean isGdprArea,
            final boolean isCoppaEnabled,
            final boolean isKidsAppEnabled,
            final boolean adPersonalizationEnabled,
            final boolean adUserDataEnabled,
            final String facebookAppId,
            final String[] clientIdPriorityOrder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GEConfig config = GEConfig.getInstance(UnityPlayer.currentActivity.getApplicationContext(), accessToken);
                // Only DEBUG is ever set here; with isDebug false the config keeps whatever mode
                // GEConfig.getInstance gave it.
                if (isDebug) {
                    config.setMode(GEConfig.ModeEnum.DEBUG);
                }
                config.setMultiProcess(isMultiProcess);
                config.enableAndroidId(enableAndroidId);
                config.enableOAID(enableOaid);
                config.enableIMEI(enableImei);
                config.enableMAC(enableMac);
                config.setClientIdPriorityOrder(toClientIdPriorityOrder(clientIdPriorityOrder));
                // The consent, ad and facebookAppId settings are passed on only when isOverSea is
                // true; otherwise those arguments are ignored.
                if (isOverSea) {
                    applyOverseaConfig(
                            config,
                            isGdprArea,
                            isCoppaEnabled,
                            isKidsAppEnabled,
                            adPersonalizationEnabled,
                            adUserDataEnabled,
                            facebookAppId);
                }
                // Assigned before auto-track is enabled because enableAutoTrackInternal reads the
                // instance through requireSdkInstance.
                sdkInstance = GravityEngineSDK.setupAndStart(config);
                if (isAutoTrack) {
                    enableAutoTrackInternal();
                }
                Log.i(TAG, "Gravity Engine SDK started. isOverSea=" + isOverSea);
            }
        });
    }

    /**
     * Posted to the UI thread like start. If it runs before start's task has stored the instance,
     * enableAutoTrackInternal catches the resulting IllegalStateException and only logs it.
     */
    public static void enableAutoTrack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableAutoTrackInternal();
            }
        });
    }

    /**
     * Reports its outcome only through Unity messages, never by return value or exception. Whether
     * the SDK is started is checked when the posted task runs, not at call time.
     */
    public static void initialize(
            final String accessToken,
            final String userClientId,
            final String userClientName,
            final String channel,
            final boolean enableSyncAttribution,
            final String unityCallbackObject,
            final String unitySuccessMethod,
            final String unityFailedMethod) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sdkInstance == null) {
                    Log.e(TAG, "Gravity Engine SDK is not started.");
                    sendUnityMessage(unityCallbackObject, unityFailedMethod, "Gravity Engine SDK is not started.");
                    return;
                }
                sdkInstance.initialize(
                        accessToken,
                        nullToEmpty(userClientId),
                        nullToEmpty(userClientName),
                        channel,
                        new InitializeCallback() {
                            @Override
                            public void onFailed(String accessToken, JSONObject body) {
                                Log.d(TAG, "initialize failed " + accessToken + " with body " + body);
                                // Sends the token argument of onFailed, or an empty string when it
                                // is null, rather than the failure body.
                                sendUnityMessage(unityCallbackObject, unityFailedMethod, nullToEmpty(accessToken));
                            }

                            @Override
                            public void onSuccess(JSONObject result, JSONObject body) {
                                Log.d(TAG, "initialize success with body " + body);
                                // A null result becomes "{}" so the success method receives JSON
                                // text even without data.
                                sendUnityMessage(
                                        unityCallbackObject,
                                        unitySuccessMethod,
                                        result == null ? "{}" : result.toString());
                            }
                        },
                        enableSyncAttribution);
            }
        });
    }

    /**
     * This and the following track, flush and user methods run synchronously on the caller's
     * thread and throw IllegalStateException if start has not yet stored an instance. Apart from
     * nullToEmpty, the SDK's return values pass through unchanged.
     */
    public static String trackRegisterEvent() {
        return requireSdkInstance().trackRegisterEvent();
    }

    public static String trackPayEvent(int count, String currency, String productName, String transactionId, String paymentType) {
        return requireSdkInstance().trackPayEvent(count, currency, productName, transactionId, paymentType);
    }

    public static String trackAdShowEvent(String mediaSource, String systemType, String adType, String adName, String adspaceName, float cpmPrice) {
        return requireSdkInstance().trackAdShowEvent(mediaSource, systemType, adType, adName, adspaceName, cpmPrice);
    }

    public static String trackWithdrawEvent(int count, String currency, String accountName, String paymentType, String transactionId) {
        return requireSdkInstance().trackWithdrawEvent(count, currency, accountName, paymentType, transactionId);
    }

    public static void flush() {
        requireSdkInstance().flush();
    }

    public static String getCurrentClientId() {
        // A null client id becomes an empty string so Unity does not receive null.
        return nullToEmpty(requireSdkInstance().getCurrentClientId());
    }

    public static void userSet(String jsonProperties) {
        // Null, empty or malformed JSON is sent as an empty JSONObject rather than failing; see
        // toJsonObject.
        requireSdkInstance().user_set(toJsonObject(jsonProperties));
    }

    public static void userSetOnce(String jsonProperties) {
        requireSdkInstance().user_setOnce(toJsonObject(jsonProperties));
    }

    public static void userIncrement(String propertyName, double propertyValue) {
        // A null property name is passed on as an empty string.
        requireSdkInstance().user_increment(nullToEmpty(propertyName), propertyValue);
    }

    public static void userMax(String propertyName, double propertyValue) {
        requireSdkInstance().user_max(nullToEmpty(propertyName), propertyValue);
    }

    public static void userMin(String propertyName, double propertyValue) {
        requireSdkInstance().user_min(nullToEmpty(propertyName), propertyValue);
    }

    public static void userAppend(String jsonProperties) {
        requireSdkInstance().user_append(toJsonObject(jsonProperties));
    }

    public static void userUniqAppend(String jsonProperties) {
        requireSdkInstance().user_uniqAppend(toJsonObject(jsonProperties));
    }

    public static void userUnset(String propertyName) {
        requireSdkInstance().user_unset(nullToEmpty(propertyName));
    }

    public static void userDelete() {
        requireSdkInstance().user_delete();
    }

    /**
     * Calls any public GravityEngineSDK method by name. It never throws: any failure, including a
     * missing instance, an unknown method or an unconvertible value, is logged and returns "". A
     * void method or null result also returns "", so "" alone does not show whether the call
     * succeeded.
     */
    public static String invokeSdkMethod(
            String methodName,
            String[] parameterTypes,
            String[] parameterValues) {
        try {
            Object result = invokeSdkMethodInternal(methodName, parameterTypes, parameterValues);
            return result == null ? "" : result.toString();
        } catch (Throwable t) {
            Log.w(TAG, "Gravity Engine invokeSdkMethod failed: " + methodName, t);
            return "";
        }
    }

    /**
     * Enables a fixed set of five auto-tracked event types. Any failure, including a call made
     * before start, is caught and logged.
     */
    private static void enableAutoTrackInternal() {
        try {
            GravityEngineSDK sdk = requireSdkInstance();
            List<GravityEngineSDK.AutoTrackEventType> eventTypes = new ArrayList<GravityEngineSDK.AutoTrackEventType>();
            eventTypes.add(GravityEngineSDK.AutoTrackEventType.APP_INSTALL);
            eventTypes.add(GravityEngineSDK.AutoTrackEventType.APP_END);
            eventTypes.add(GravityEngineSDK.AutoTrackEventType.APP_CRASH);
            eventTypes.add(GravityEngineSDK.AutoTrackEventType.APP_VIEW_SCREEN);
            eventTypes.add(GravityEngineSDK.AutoTrackEventType.APP_CLICK);
            JSONObject autoProperties = new JSONObject();
            JSONObject superProperties = new JSONObject();
            // Both are empty: auto events carry only the super properties that the game sets.
            sdk.setSuperProperties(superProperties);
            sdk.enableAutoTrack(eventTypes, autoProperties);
        } catch (Throwable t) {
            Log.w(TAG, "Gravity Engine enableAutoTrack failed.", t);
        }
    }

    /**
     * Builds an exact signature from the type names and converts each value to match. Example:
     * methodName "flush" with null arrays gets two empty arrays, getMethod finds flush(), and
     * invoke returns null, which invokeSdkMethod turns into "".
     */
    private static Object invokeSdkMethodInternal(
            String methodName,
            String[] parameterTypes,
            String[] parameterValues) throws Exception {
        GravityEngineSDK sdk = requireSdkInstance();
        String[] safeParameterTypes = parameterTypes == null ? new String[] {} : parameterTypes;
        String[] safeParameterValues = parameterValues == null ? new String[] {} : parameterValues;
        // Each type name is paired with the value at the same index, so unequal lengths are
        // rejected before any lookup.
        if (safeParameterTypes.length != safeParameterValues.length) {
            throw new IllegalArgumentException("parameterTypes and parameterValues length mismatch.");
        }

        Class<?>[] parameterTypeClasses = new Class<?>[safeParameterTypes.length];
        Object[] parameterValueObjects = new Object[safeParameterTypes.length];
        for (int i = 0; i < safeParameterTypes.length; i++) {
            parameterTypeClasses[i] = toParameterType(safeParameterTypes[i]);
            parameterValueObjects[i] = toParameterValue(safeParameterTypes[i], safeParameterValues[i]);
        }

        // getMethod matches public methods, inherited ones included, whose parameter types equal
        // the array exactly, so "int" and "Integer" select different overloads. invoke unboxes an
        // Integer value for an int parameter.
        Method method = sdk.getClass().getMethod(methodName, parameterTypeClasses);
        return method.invoke(sdk, parameterValueObjects);
    }

    /**
     * Shared guard for every synchronous path. It throws rather than returning null, so a call
     * made before start fails immediately with a clear message.
     */
    private static GravityEngineSDK requireSdkInstance() {
        if (sdkInstance == null) {
            throw new IllegalStateException("Gravity Engine SDK is not started.");
        }
        return sdkInstance;
    }

    /**
     * Maps the names "ANDROID_ID" and "OAID" in the given order, matching case-sensitively,
     * skipping any other string and keeping duplicates. A null or empty array, or one with no
     * recognised name, falls back to OAID then ANDROID_ID. Example: {"IMEI","ANDROID_ID","OAID"}
     * gives [CLIENTID_ANDROID_ID, CLIENTID_OAID].
     */
    private static ArrayList<GEConfig.ClientIdType> toClientIdPriorityOrder(String[] clientIdPriorityOrder) {
        ArrayList<GEConfig.ClientIdType> result = new ArrayList<GEConfig.ClientIdType>();
        if (clientIdPriorityOrder == null || clientIdPriorityOrder.length == 0) {
            result.add(GEConfig.ClientIdType.CLIENTID_OAID);
            result.add(GEConfig.ClientIdType.CLIENTID_ANDROID_ID);
            return result;
        }

        List<String> names = Arrays.asList(clientIdPriorityOrder);
        for (String value : names) {
            if ("ANDROID_ID".equals(value)) {
                result.add(GEConfig.ClientIdType.CLIENTID_ANDROID_ID);
            } else if ("OAID".equals(value)) {
                result.add(GEConfig.ClientIdType.CLIENTID_OAID);
            }
        }
        if (result.isEmpty()) {
            result.add(GEConfig.ClientIdType.CLIENTID_OAID);
            result.add(GEConfig.ClientIdType.CLIENTID_ANDROID_ID);
        }
        return result;
    }

    /**
     * Each setting goes through callOptionalConfig separately, so a method missing from the config
     * class skips only that one setting. A null facebookAppId is sent as an empty string.
     */
    private static void applyOverseaConfig(
            GEConfig config,
            boolean isGdprArea,
            boolean isCoppaEnabled,
            boolean isKidsAppEnabled,
            boolean adPersonalizationEnabled,
            boolean adUserDataEnabled,
            String facebookAppId) {
        callOptionalConfig(config, "isGDPRArea", Boolean.TYPE, isGdprArea);
        callOptionalConfig(config, "setCoppaEnabled", Boolean.TYPE, isCoppaEnabled);
        callOptionalConfig(config, "setKidsAppEnabled", Boolean.TYPE, isKidsAppEnabled);
        callOptionalConfig(config, "setFbAppID", String.class, nullToEmpty(facebookAppId));
        callOptionalConfig(config, "adPersonalizationEnabled", Boolean.TYPE, adPersonalizationEnabled);
        callOptionalConfig(config, "adUserDataEnabled", Boolean.TYPE, adUserDataEnabled);
    }

    // Called by reflection because not every SDK version has these config methods.
    private static void callOptionalConfig(GEConfig config, String methodName, Class<?> parameterType, Object parameterValue) {
        try {
            // Lookup uses the given class exactly, so Boolean.TYPE finds only a primitive boolean
            // parameter; invoke unboxes the passed Boolean.
            Method method = config.getClass().getMethod(methodName, parameterType);
            method.invoke(config, parameterValue);
        } catch (NoSuchMethodException e) {
            // Only logged, so setup continues. Any other failure, including an exception thrown by
            // the config method itself, is caught below.
            Log.w(TAG, "Gravity Engine config method not available in this SDK: " + methodName);
        } catch (Throwable t) {
            Log.w(TAG, "Gravity Engine optional config failed: " + methodName, t);
        }
    }

    /**
     * Type names are case-sensitive. A null, unknown or lowercase "string" name falls back to
     * String.class, which matches the plain String that toParameterValue returns for the same
     * name.
     */
    private static Class<?> toParameterType(String parameterType) {
        String type = nullToEmpty(parameterType);
        if ("int".equals(type)) {
            return Integer.TYPE;
        }
        if ("Integer".equals(type)) {
            return Integer.class;
        }
        if ("long".equals(type)) {
            return Long.TYPE;
        }
        if ("Long".equals(type)) {
            return Long.class;
        }
        if ("float".equals(type)) {
            return Float.TYPE;
        }
        if ("Float".equals(type)) {
            return Float.class;
        }
        if ("double".equals(type)) {
            return Double.TYPE;
        }
        if ("Double".equals(type)) {
            return Double.class;
        }
        if ("boolean".equals(type)) {
            return Boolean.TYPE;
        }
        if ("Boolean".equals(type)) {
            return Boolean.class;
        }
        if ("JSONObject".equals(type)) {
            return JSONObject.class;
        }
        return String.class;
    }

    /**
     * Uses the same name table as toParameterType. A null value becomes "" first, so numeric types
     * and JSONObject then throw and invokeSdkMethod returns "". Boolean never throws and gives
     * true only for "true" in any letter case, so "1" yields false.
     */
    private static Object toParameterValue(String parameterType, String parameterValue) throws Exception {
        String type = nullToEmpty(parameterType);
        String value = nullToEmpty(parameterValue);
        if ("int".equals(type) || "Integer".equals(type)) {
            return Integer.valueOf(value);
        }
        if ("long".equals(type) || "Long".equals(type)) {
            return Long.valueOf(value);
        }
        if ("float".equals(type) || "Float".equals(type)) {
            return Float.valueOf(value);
        }
        if ("double".equals(type) || "Double".equals(type)) {
            return Double.valueOf(value);
        }
        if ("boolean".equals(type) || "Boolean".equals(type)) {
            return Boolean.parseBoolean(value);
        }
        if ("JSONObject".equals(type)) {
            return new JSONObject(value);
        }
        return value;
    }

    /**
     * Never throws. A null or empty string gives an empty object without logging; malformed JSON
     * gives an empty object and a warning that includes the text.
     */
    private static JSONObject toJsonObject(String jsonProperties) {
        String json = nullToEmpty(jsonProperties);
        if (json.length() == 0) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (Throwable t) {
            Log.w(TAG, "Gravity Engine parse JSON failed: " + json, t);
            return new JSONObject();
        }
    }

    /**
     * Activity.runOnUiThread runs the task immediately when already on the UI thread and posts it
     * otherwise. With no current activity the task is dropped, so start, enableAutoTrack,
     * initialize and Unity callbacks do nothing beyond the error log.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Unity currentActivity is null.");
            return;
        }
        activity.runOnUiThread(runnable);
    }

    /**
     * Also routed through runOnUiThread, so a callback is lost if there is no current activity
     * when it is sent.
     */
    private static void sendUnityMessage(final String callbackObject, final String callbackMethod, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, result);
            }
        });
    }

    /**
     * Maps null to "" for names, values and results; a non-null string is returned unchanged.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
