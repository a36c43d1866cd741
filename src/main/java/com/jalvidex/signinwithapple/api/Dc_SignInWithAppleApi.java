/*
 * Holds the log tag and the name of the Unity object that receives login results.
 */
package com.jalvidex.signinwithapple.api;

public class Dc_SignInWithAppleApi {
    public static String TAG  = "DcSignInWithAppleSDK";
    public static String MANAGE_TAG  = "DcSignInWithAppleSDKManage";
}
