package com.alipay.sdk.app;

/** Stand-in for the Alipay SDK's EnvUtils (see PayTask): keeps the environment it was given. */
public class EnvUtils {
    public enum EnvEnum { SANDBOX, ONLINE }

    static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }
}
