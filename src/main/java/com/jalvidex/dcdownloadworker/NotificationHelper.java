/*
 * Posts the separate, user-visible download notification and handles the notification permission,
 * all through the current Unity activity. init must run first: it asks for permission or opens
 * settings, registers the channel, clears the app's existing notifications and only then enables
 * Builder and Notify. Builder prepares a fresh notification, and Notify updates and posts it when
 * notifications are allowed.
 */
package com.jalvidex.dcdownloadworker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class NotificationHelper {


    /**
     * Shared with DcListenableWorker's foreground notification, so both appear in one channel.
     */
    public static String NOTIFY_CHANNEL_ID = "Dc download in background";

    public static String NOTIFY_CHANNEL_NAME = "背景下載";

    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * Apart from the worker's foreground id 2.
     */
    private final int mNotify_Id = 1;
    /**
     * Last progress posted; starting at -1 keeps a first Notify with 0 from being skipped.
     */
    private int mLastProgress = -1;
    private boolean mEnabled = false;
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat mNotifyManager;

    public void init() {

        requestNotificationPermission();
        createNotificationChannel();

        // Clears every notification this app has posted, not just this helper's.
        mNotifyManager.cancelAll();

        mEnabled = true;
    }

    /**
     * Does nothing before init; tapping the notification reopens the Unity activity with its
     * current intent.
     */
    public void Builder() {

        if (!mEnabled) {
            return;
        }

        mBuilder = new NotificationCompat.Builder(UnityPlayer.currentActivity, NOTIFY_CHANNEL_ID);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        PendingIntent pending = PendingIntent.getActivity(
                UnityPlayer.currentActivity, 0, UnityPlayer.currentActivity.getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pending);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ApplicationInfo appInfo = UnityPlayer.currentActivity.getApplicationInfo();
            Drawable appIcon = UnityPlayer.currentActivity.getPackageManager().getApplicationIcon(appInfo);

            Bitmap iconBitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(),
                    appIcon.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            appIcon.draw(canvas);

            mBuilder.setLargeIcon(iconBitmap);
        }

        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setAutoCancel(true);
    }

    public void Notify(String contentText, int max, int progress, boolean indeterminate) {

        if (!mEnabled) {
            return;
        }

        // A repeated progress value is skipped even when the text differs, so only progress
        // changes are posted.
        if (mLastProgress == progress) return;

        // Progress equal to max brings the done icon, including the 0 of 0 the worker uses for its
        // finish notice.
        if (max == progress) {
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        }

        mLastProgress = progress;
        mBuilder.setProgress(max, progress, indeterminate);
        mBuilder.setContentText(contentText);
        checkAndNotify();
    }

    /**
     * Posting is skipped silently while notifications are not allowed.
     */
    private void checkAndNotify() {

        if (!checkPermission()) return;
        mNotifyManager.notify(mNotify_Id, mBuilder.build());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The worker registers the same id under NOTIFY_CHANNEL_NAME, so the name shown
            // depends on which registration ran last.
            CharSequence name = "Download Progress Result";
            NotificationChannel mChannel = new NotificationChannel(NOTIFY_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = UnityPlayer.currentActivity.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Must be set before init and checkAndNotify use mNotifyManager.
        mNotifyManager = NotificationManagerCompat.from(UnityPlayer.currentActivity);
    }

    /**
     * From Android 13 the runtime permission decides; earlier, the app-level notification switch
     * does.
     */
    private static boolean checkPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return UnityPlayer.currentActivity.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED;
        }

        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * On Android 13 and above acts only while the permission is denied; below that, opens settings
     * when notifications are turned off.
     */
    public static void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (UnityPlayer.currentActivity.checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // Asked through the dialog the first time; once the user has declined it, sent to
                // settings instead.
                if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) {
                    enableNotification();
                } else {
                    UnityPlayer.currentActivity.requestPermissions(new String[]{POST_NOTIFICATIONS}, 100);
                }

            }

        } else {

            boolean userHasAborted = !NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();

            if (userHasAborted) {
                enableNotification();
            }
        }
    }

    public static void enableNotification() {

        try {
            Intent localIntent = new Intent();
            // Opens this app's notification settings, passing the package and channel under the
            // android.provider extra keys and also under app_package and app_uid keys.
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("android.provider.extra.APP_PACKAGE", UnityPlayer.currentActivity.getPackageName());
            localIntent.putExtra("android.provider.extra.CHANNEL_ID", NOTIFY_CHANNEL_ID);
            localIntent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
            localIntent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
            UnityPlayer.currentActivity.startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();

            // If that settings screen cannot be opened, falls back to the app's details page.
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
            intent.setData(uri);
            UnityPlayer.currentActivity.startActivity(intent);
        }

    }

}
