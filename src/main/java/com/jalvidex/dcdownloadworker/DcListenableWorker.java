/*
 * Runs the queued downloads as a WorkManager job kept in the foreground. startWork drains the
 * shared waiting list, starts each download on one OkHttp client and tracks it by unique id; a
 * background loop then polls byte counts every progress interval until all expected bytes are in
 * or no download remains. Each download's outcome and a periodic progress JSON go to Unity through
 * UnitySendMessage, and progress is also shown in a foreground notification. The static
 * IsDownloading flag stays true from draining the queue until the loop ends, and DownloadWorker
 * checks it to refuse new tasks and runs meanwhile.
 */
package com.jalvidex.dcdownloadworker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class DcListenableWorker extends ListenableWorker {

    /**
     * Queue filled by DownloadWorker.AddDownloadTask and emptied here when the work starts; it is
     * static, so every worker instance shares it.
     */
    public static final List<OkDownloader> DownloadWaitings = new ArrayList<>();
    public static boolean IsDownloading = false;
    /**
     * Only the progress loop is submitted here, and the loop shuts the pool down itself when it
     * ends.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Id of the foreground notification, apart from the id 1 that NotificationHelper posts under,
     * so neither replaces the other.
     */
    private final int mNotify_Id = 2;
    /**
     * Downloads still in flight, keyed by unique id; callbacks remove entries while the progress
     * loop iterates the values, hence a concurrent map.
     */
    private final Map<String, OkDownloader> mDownloadings = new ConcurrentHashMap<>();
    private Context context;
    private OkHttpClient mOkHttpClient;
    /**
     * Sum of the expected sizes of every task in this run, used as the progress denominator.
     */
    private long mTotalDownloadBytes;
    /**
     * Bytes of downloads that already succeeded, added once each as they leave mDownloadings so
     * the loop keeps counting them.
     */
    private final AtomicLong DownloadCompletedDownloadedBytes = new AtomicLong();
    private NotificationCompat.Builder mBuilder;
    private NotificationHelper mNotifyHelper;

    public DcListenableWorker(@NonNull Context context,
                              @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The listener returned at the end only serves as the future's debug tag; the result comes
        // from completer.set in the progress loop or in the empty-queue branch.
        return CallbackToFutureAdapter.getFuture(completer -> {
            OkDownloadListener listener = new OkDownloadListener() {
                @Override
                public void onDownloadSuccess(String uniqueId) {
                    // Removal hands back the task so its file size moves into the completed total;
                    // failed or canceled tasks are dropped without adding bytes.
                    OkDownloader downloader = mDownloadings.remove(uniqueId);
                    if (downloader != null) {
                        DownloadCompletedDownloadedBytes.addAndGet(downloader.GetFileSize());
                    } else {
                        Log.e(DcUtil.TAG, "[onDownloadSuccess]" + uniqueId + "should never get here ! ");
                    }
                    UnityPlayer.UnitySendMessage(DcUtil.MANAGE_TAG, "onDownloadSuccess", uniqueId);
                }

                @Override
                public void onDownloadFailed(String uniqueId, int code, String msg) {
                    mDownloadings.remove(uniqueId);
                    // Failure goes out as JSON with UniqueId, Code and Msg keys; if a put throws,
                    // the partial object is still sent.
                    JSONObject jsonO = new JSONObject();
                    try {
                        jsonO.put("UniqueId", uniqueId);
                        jsonO.put("Code", code);
                        jsonO.put("Msg", msg);
                    } catch (JSONException ex) {
                        Log.e(DcUtil.TAG, ex.getMessage());
                    }
                    UnityPlayer.UnitySendMessage(DcUtil.MANAGE_TAG, "onDownloadFailed", jsonO.toString());
                }

                @Override
                public void onDownloadCanceled(String uniqueId) {
                    mDownloadings.remove(uniqueId);
                    UnityPlayer.UnitySendMessage(DcUtil.MANAGE_TAG, "onDownloadCanceled", uniqueId);
                }
            };

            if (!DownloadWaitings.isEmpty()) {
                mNotifyHelper = new NotificationHelper();
                mNotifyHelper.init();
                // Set before the queue is drained so AddDownloadTask and Run stop touching it
                // during this run.
                IsDownloading = true;
                mTotalDownloadBytes = 0;
                // One client for all tasks, with 30 s timeouts and up to 32 idle connections kept
                // five minutes, so tasks against the same host can reuse connections.
                mOkHttpClient = new OkHttpClient().newBuilder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectionPool(new ConnectionPool(32, 5, TimeUnit.MINUTES))
                        .build();

                // Each task is in mDownloadings before it starts, so its callback always finds and
                // removes it.
                while (!DownloadWaitings.isEmpty()) {
                    OkDownloader downloader = DownloadWaitings.remove(0);
                    mDownloadings.put(downloader.GetUniqueId(), downloader);
                    downloader.Request(mOkHttpClient, listener);
                    // These are the sizes given to AddDownloadTask, so progress is only as exact
                    // as those values.
                    mTotalDownloadBytes += downloader.GetFileSize();
                }

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        createChannel();
                        Builder();
                        // Shows 0% at once so the job is in the foreground before the first sleep.
                        setForegroundAsync(Notify(String.format(DownloadWorker.mProgressingContent, 0.0f), 100, 0, false));

                        boolean finished = false;
                        while (!finished) {

                            try {
                                Thread.sleep(DownloadWorker.mProgressingInterval);
                            } catch (InterruptedException e) {
                                Log.e(DcUtil.TAG, e.getMessage());
                            }


                            // Progress is completed bytes plus live counts of tasks still running;
                            // three 100-byte files with one done and another at 50 bytes give 150
                            // of 300, which is 50.0%.
                            long totalDownloaded = DownloadCompletedDownloadedBytes.get();
                            for (OkDownloader downloader : mDownloadings.values()) {
                                if (downloader.GetDownloadedBytes() == 0) {
                                    continue;
                                }
                                totalDownloaded += downloader.GetDownloadedBytes();
                            }

                            // Ends when counted bytes reach the expected total or when no task is
                            // left, which also covers runs where tasks failed or were canceled;
                            // both cases report success.
                            if (mTotalDownloadBytes <= totalDownloaded ||
                                    mDownloadings.isEmpty()) {
                                IsDownloading = false;
                                // NotificationHelper posts its own finish notice with max and
                                // progress both 0, which gives it the done icon.
                                mNotifyHelper.Builder();
                                mNotifyHelper.Notify(DownloadWorker.mFinishedContent, 0, 0, false);
                                // The foreground notification is set to 100 of 100 so it too
                                // switches to the done icon.
                                setForegroundAsync(Notify(DownloadWorker.mFinishedContent, 100, 100, false));
                                completer.set(Result.success());
                                finished = true;
                            } else {
                                double progress = (double) totalDownloaded / mTotalDownloadBytes * 100;
                                setForegroundAsync(Notify(String.format(DownloadWorker.mProgressingContent, progress), 100, (int) progress, false));
                            }


                            // Progress JSON is sent on every tick, including the final one after
                            // completion.
                            JSONObject jsonO = new JSONObject();
                            try {
                                jsonO.put("DownloadedBytes", totalDownloaded);
                                jsonO.put("TotalBytes", mTotalDownloadBytes);
                            } catch (JSONException ex) {
                                Log.e(DcUtil.TAG, ex.getMessage());
                            }
                            UnityPlayer.UnitySendMessage(DcUtil.MANAGE_TAG, "onDownloadProgress", jsonO.toString());
                        }
                        executor.shutdown();
                    }
                });

            } else {
                // With nothing queued, a notification with the failed text is still shown before
                // failure is reported.
                createChannel();
                Builder();
                setForegroundAsync(Notify(DownloadWorker.mFailedContent, 0, 0, false));
                completer.set(Result.failure());
            }
            return listener;
        });

    }


    /**
     * Registers the foreground notification's channel on Android 8.0 and above, where channels
     * exist; low importance keeps it silent.
     */
    private void createChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotificationHelper.NOTIFY_CHANNEL_ID, NotificationHelper.NOTIFY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Rebuilds the mBuilder that Notify updates, so it must run before the first Notify call.
     */
    private void Builder() {

        mBuilder = new NotificationCompat.Builder(context, NotificationHelper.NOTIFY_CHANNEL_ID);
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        PendingIntent pendingIntent = null;
        // With no live Unity activity, tapping the notification cancels this work through
        // WorkManager; otherwise it reopens the activity with its current intent.
        if (UnityPlayer.currentActivity == null) {
            pendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(getId());
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, UnityPlayer.currentActivity.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        mBuilder.setContentIntent(pendingIntent);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The app icon is drawn onto a bitmap at its intrinsic size because setLargeIcon takes
            // a Bitmap.
            ApplicationInfo appInfo = context.getApplicationInfo();
            Drawable appIcon = context.getPackageManager().getApplicationIcon(appInfo);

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
        // Ongoing stops the user from swiping the progress notification away.
        mBuilder.setOngoing(true);

    }

    /**
     * Updates mBuilder and wraps it for setForegroundAsync; progress equal to max switches to the
     * done icon, which then stays for later calls because mBuilder is reused.
     */
    private ForegroundInfo Notify(String contentText, int max, int progress, boolean indeterminate) {

        if (max == progress) {
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        }

        mBuilder.setProgress(max, progress, indeterminate);
        mBuilder.setContentText(contentText);

        // Below Android 13 the type-less constructor is used; from 13 on the notification is
        // tagged as a data sync foreground service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new ForegroundInfo(mNotify_Id, mBuilder.build());
        }

        return new ForegroundInfo(mNotify_Id, mBuilder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
