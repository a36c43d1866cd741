/*
 * Callbacks by which each download reports how it ended, by unique id.
 */
package com.jalvidex.dcdownloadworker;

public interface OkDownloadListener {

    void onDownloadSuccess(String uniqueId);

    void onDownloadFailed(String uniqueId, int code, String msg);

    void onDownloadCanceled(String uniqueId);
}
