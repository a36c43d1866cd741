/*
 * Entry point Unity calls to configure and start background downloads on Android 8.0 and above.
 * Init must come first: it sets the progress interval, the resume size handed to each task and the
 * WorkManager, and until it has run the other setters and Run return without effect.
 * AddDownloadTask puts prepared downloaders in DcListenableWorker's static queue, and Run enqueues
 * one DcListenableWorker to drain it; both do nothing while a run is in progress.
 */
package com.jalvidex.dcdownloadworker;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

public class DownloadWorker {

    /**
     * Format string with one floating-point placeholder for the percent; it and the finish and
     * failure texts are read by DcListenableWorker.
     */
    public static String mProgressingContent;
    public static String mFinishedContent;
    public static String mFailedContent;
    /**
     * Milliseconds the progress loop sleeps between updates.
     */
    public static long mProgressingInterval = 500;
    public static DownloadWorker INSTANCE;
    private boolean mIsInit;
    private boolean mIsSupported;
    private WorkManager mWorkManager;
    private long mBreakpointResumeFileSize;

    /**
     * Each construction replaces the object that instance() returns.
     */
    public DownloadWorker() {
        INSTANCE = this;
    }

    public boolean IsSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mIsSupported = true;
        } else {
            mIsSupported = false;
        }
        return mIsSupported;
    }

    /**
     * Runs once; later calls are ignored even with other values. Intervals under 250 ms are raised
     * to 250, so 100 becomes 250.
     */
    public void Init(long progressInterval, long breakpointResumeFileSize) {
        if (mIsInit) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mIsSupported = true;
            if (progressInterval < 250) {
                progressInterval = 250;
            }
            mProgressingInterval = progressInterval;
            mBreakpointResumeFileSize = breakpointResumeFileSize;
            // Taken from the current Unity activity, so Init needs a live activity.
            mWorkManager = WorkManager.getInstance(UnityPlayer.currentActivity);
        } else {
            mIsSupported = false;
        }

        mIsInit = true;
    }

    public void SetProgressNotifications(String progressing, String completed, String failed) {

        if (!mIsInit) {
            return;
        }

        if (!mIsSupported) {
            return;
        }

        mProgressingContent = progressing;
        mFinishedContent = completed;
        mFailedContent = failed;

    }

    public static DownloadWorker instance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadWorker();
        }
        return INSTANCE;
    }

    public void AddDownloadTask(String key, String url, String path, long fileSize) {

        if (!mIsInit) {
            return;
        }

        if (!mIsSupported) {
            return;
        }

        if (DcListenableWorker.IsDownloading) {
            return;
        }

        OkDownloader downloader = new OkDownloader();
        downloader.Prepare(key, url, path, mBreakpointResumeFileSize, fileSize);
        DcListenableWorker.DownloadWaitings.add(downloader);
    }

    public void Run() {

        if (!mIsInit) {
            return;
        }

        if (!mIsSupported) {
            return;
        }

        if (DcListenableWorker.IsDownloading) {
            return;
        }

        if (DcListenableWorker.DownloadWaitings.isEmpty()) {
            return;
        }

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DcListenableWorker.class);
        // No network requirement, so WorkManager does not wait for connectivity before starting
        // the work.
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build());
        OneTimeWorkRequest request = builder.build();
        mWorkManager.enqueue(request);

    }

}
