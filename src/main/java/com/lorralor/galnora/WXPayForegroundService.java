/*
 * start and stop only send intents to the platform. Each start leads to onStartCommand, which
 * creates the channel on Android 8 and later and promotes the service with an ongoing,
 * low-priority notification. stopService ends the service, and its notification goes with it.
 * Binding is not supported.
 */
package com.lorralor.galnora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

// 微信支付前台服務：微信打開付款時讓遊戲進程留在前台，WXPayHelper.pay 啟動，WXPayEntryActivity.onResp 停止
public class WXPayForegroundService extends Service {
    /**
     * Creating a channel that already exists keeps that channel, so doing this on every start is
     * harmless.
     */
    public static final String CHANNEL_ID = "WXPay foreground";
    /**
     * The id is fixed, so repeated starts replace the one notification instead of adding more.
     */
    private static final int NOTIFY_ID = 3;

    public static void start(Context context) {
        // From Android 8 a service started this way must call startForeground soon after, or the
        // system stops the app. onStartCommand does so on every start.
        ContextCompat.startForegroundService(context, new Intent(context, WXPayForegroundService.class));
    }

    public static void stop(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, WXPayForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8; below that, the builder ignores the channel id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "微信支付", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("微信支付")
                .setContentText("等待微信支付結果")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
        // dataSync 類型與 manifest 的 foregroundServiceType 一致（Android 10 起）
        ServiceCompat.startForeground(this, NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // The service is not recreated if the process is killed while it runs.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
