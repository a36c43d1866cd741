package com.jalvidex.dcdownloadworker;

public interface OkDownloadListener {

    /**
     * Receives the unique id of the task, despite the parameter name.
     */
    void onDownloadSuccess(String path);

    void onDownloadFailed(String uniqueId, int code, String msg);

    void onDownloadCanceled(String uniqueId);
}
