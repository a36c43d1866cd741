/*
 * Log tag, plus the Unity object name that receives download callbacks.
 */
package com.jalvidex.dcdownloadworker;

public class DcUtil {

    public static final String TAG = "DcDownloadInBackground";

    public static String MANAGE_TAG = TAG + "Manage";

}
