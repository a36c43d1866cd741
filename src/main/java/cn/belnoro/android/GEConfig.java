/*
 * Holds the per-access-token settings that GravityEngineSDK reads. getInstance reloads the
 * manifest settings, then returns the single config for that token from a static map. The setters
 * only store values, and the time of reading differs by field. mode is read on each setupAndStart.
 * multiProcess, androidIdEnabled and clientIdPriorityOrder are read once, when the SDK is built.
 * imeiEnabled and macEnabled are read on each initialize.
 */
package cn.belnoro.android;

import android.content.Context;

import cn.belnoro.android.utils.SdkSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one SDK instance, one per access token.
 */
public class GEConfig {
    public enum ModeEnum {
        NORMAL,
        DEBUG
    }

    public enum ClientIdType {
        CLIENTID_OAID,
        CLIENTID_ANDROID_ID
    }

    /**
     * Entries are never removed. The map is only touched under getInstance's class lock.
     */
    private static final Map<String, GEConfig> instances = new HashMap<String, GEConfig>();

    final Context context;
    final String accessToken;
    ModeEnum mode = ModeEnum.NORMAL;
    boolean multiProcess;
    boolean androidIdEnabled;
    boolean oaidEnabled;
    boolean imeiEnabled;
    boolean macEnabled;
    ArrayList<ClientIdType> clientIdPriorityOrder = new ArrayList<ClientIdType>();

    private GEConfig(Context context, String accessToken) {
        // The config lives in a static map for the whole process, so it keeps the application
        // context rather than the caller's.
        this.context = context.getApplicationContext();
        this.accessToken = accessToken;
    }

    public static synchronized GEConfig getInstance(Context context, String accessToken) {
        // This runs on every call, even when the config already exists, so the manifest values are
        // read again each time.
        SdkSettings.load(context);
        GEConfig config = instances.get(accessToken);
        // A later call with the same token returns the first config and ignores its own context.
        if (config == null) {
            config = new GEConfig(context, accessToken);
            instances.put(accessToken, config);
        }
        return config;
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    public void setMultiProcess(boolean multiProcess) {
        this.multiProcess = multiProcess;
    }

    public void enableAndroidId(boolean enabled) {
        androidIdEnabled = enabled;
    }

    public void enableOAID(boolean enabled) {
        oaidEnabled = enabled;
    }

    public void enableIMEI(boolean enabled) {
        imeiEnabled = enabled;
    }

    public void enableMAC(boolean enabled) {
        macEnabled = enabled;
    }

    public void setClientIdPriorityOrder(ArrayList<ClientIdType> order) {
        // The caller's list itself is kept, so changes to it made later are seen by the SDK.
        clientIdPriorityOrder = order;
    }

    public void setFbAppID(String appId) {
        // The id is stored once for all configs, so the last call wins.
        SdkSettings.setMetaAppId(appId);
    }
}
